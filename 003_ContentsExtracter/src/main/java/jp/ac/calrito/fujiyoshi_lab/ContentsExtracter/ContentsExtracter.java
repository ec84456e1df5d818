/*
 * Loads a PDF page range with PDFBox, runs a CustomGraphicsStreamEngine over each page to collect
 * its characters, images and paths, and then writes whichever outputs the command line asks for.
 * The constructor must run first: it sets doc, render and pages, and every output method reads
 * these shared fields. In pages, list index 0 holds PDF page start, so each method adds start back
 * when it looks up or renders a page. The outputs are an XML description, the raw embedded
 * bitmaps, plain page renders and previews that outline every collected element over the render.
 * main closes doc after all requested outputs are written.
 */
package jp.ac.calrito.fujiyoshi_lab.ContentsExtracter;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;
import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import jp.ac.calrito.fujiyoshi_lab.PDFcontentExtracter.ContentExtracter;
import jp.ac.calrito.fujiyoshi_lab.PDFcontentExtracter.CustomGraphicsStreamEngine;
import jp.ac.calrito.fujiyoshi_lab.PDFcontentExtracter.Element.CharacterData;
import jp.ac.calrito.fujiyoshi_lab.PDFcontentExtracter.Element.Element;
import jp.ac.calrito.fujiyoshi_lab.PDFcontentExtracter.Element.Image;
import jp.ac.calrito.fujiyoshi_lab.PDFcontentExtracter.Element.PathElement;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.io.FilenameUtils;
import org.apache.pdfbox.io.MemoryUsageSetting;
import org.apache.pdfbox.pdfparser.PDFParser;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;

/**
 * Main class.
 */
public class ContentsExtracter {

	/**
	 * Input PDF; its file name also becomes the name attribute of the XML root.
	 */
	private File pdfFile;
	protected PDFParser pp;
	protected PDDocument doc;
	protected PDFRenderer render;
	/**
	 * One element list per extracted page, in the order the engine recorded them; filled once in
	 * InitPDF and only read afterwards.
	 */
	private List<List<Element>> pages;

	/**
	 * Zero-based PDF page indices, end inclusive; InitPDF turns a negative start into 0 and a
	 * negative end into the last page.
	 */
	private int start, end;

	/**
	 * Preview colours: image outlines, character boxes, actual glyph bounds and path outlines.
	 */
	private final Paint colorImage = Color.BLUE;
	private final Paint colorChar = Color.CYAN;
	private final Paint colorActualChar = Color.GREEN;
	private final Paint colorPath = Color.orange;

	/**
	 * @param pdfFile Input File
	 * @param start starting page begin from 0
	 * @param end the last page(inclusive)
	 * @throws IOException
	 */
	public ContentsExtracter(File pdfFile, int start, int end) throws IOException {

		this.pdfFile = pdfFile;
		this.start = start;
		this.end = end;

		// The existence check comes before any PDFBox call, so a missing input fails with
		// FileNotFoundException before loading.
		if (!pdfFile.exists()) {
			throw new FileNotFoundException();
		}

		// All pages in the range are parsed here, so construction does the heavy work and the
		// output methods only read the results.
		InitPDF();
	}

	/**
	 * Returns the same list the class uses, so changes made by the caller also show in the XML and
	 * image outputs.
	 */
	public List<List<Element>> getPdfData() {
		return pages;
	}

	/**
	 * One image per extracted page; with start 2 and end 4 the array has 3 entries and images[0]
	 * is PDF page 2.
	 */
	public BufferedImage[] getPageImages(int dpi) throws IOException {
		BufferedImage[] images = new BufferedImage[end - start + 1];
		for (int i = start; i < end + 1; i++) {
			images[i - start] = render.renderImageWithDPI(i, dpi);
		}
		return images;
	}

	private void InitPDF() throws IOException {
		long max = Runtime.getRuntime().freeMemory();
		// PDFBox keeps up to 80% of the heap that is free right now in main memory and spills the
		// rest to a temporary file; with 500 MB free the limit is 400 MB.
		MemoryUsageSetting memoryUsageSetting = MemoryUsageSetting.setupMixed((long) (max * 0.8));
		doc = PDDocument.load(pdfFile, memoryUsageSetting);

		// main passes -1 for an omitted -s or -e, so by default the whole document is extracted.
		if (start < 0) {
			start = 0;
		}
		if (end < 0) {
			end = doc.getNumberOfPages() - 1;
		}

		// A single renderer is shared by getPageImages and every image-writing method.
		render = new PDFRenderer(doc);

		// The engine records paths and keeps image pixels only with these set.
		ContentExtracter.quick = false;
		ContentExtracter.outputRawImage = true;
		pages = new ArrayList<>();
		for (int i = start; i < end + 1; i++) {
			// The empty list is added first because the engine is handed pages.get(i - start) and
			// fills it in place.
			pages.add(new ArrayList<Element>());
			CustomGraphicsStreamEngine customGraphicsStreamEngine = new CustomGraphicsStreamEngine(doc.getPage(i), pages.get(i - start));
			customGraphicsStreamEngine.run();
		}
	}

	/**
	 * Create XML file
	 *
	 * @param xmlFile XML File
	 * @throws XMLStreamException
	 */
	private void createXML(File xmlFile) throws XMLStreamException {
		// try-with-resources closes the file stream; an open or write failure is rethrown wrapped
		// in XMLStreamException, while a FactoryConfigurationError is only printed.
		try (OutputStream out = new FileOutputStream(xmlFile)) {
			XMLOutputFactory outputFactory = XMLOutputFactory.newInstance();
			XMLStreamWriter writer = outputFactory.createXMLStreamWriter(out, "utf-8");

			writer.writeStartDocument();

			writer.writeStartElement("PDF");

			writer.writeAttribute("name", pdfFile.getName());

			writer.writeStartElement("pages");
			// pageNum is the page count of the whole document, not of the range: a 10-page PDF
			// extracted with -s 2 -e 3 reports 10 but writes two page elements.
			writer.writeAttribute("pageNum", String.valueOf(doc.getNumberOfPages()));

			// Index i runs over the extracted pages from 0, while PDF page numbers begin at start;
			// the page lookups here and in the image writers add start back.
			for (int i = 0; i < pages.size(); i++) {
				writer.writeStartElement("page");

				// Number counts from the first extracted page, so with start 2 the first page
				// element gets Number 1.
				writer.writeAttribute("Number", String.valueOf(i + 1));

				PDPage page = doc.getPage(i + start);
				PDRectangle rect = page.getCropBox();
				// cropBox is written as lower-left X, lower-left Y, width and height,
				// comma-separated.
				writer.writeAttribute("cropBox", String.format("%s,%s,%s,%s",
						String.valueOf(rect.getLowerLeftX()),
						String.valueOf(rect.getLowerLeftY()),
						String.valueOf(rect.getWidth()),
						String.valueOf(rect.getHeight()))
				);

				List<Element> elements = pages.get(i);
				// The counter starts at 1, so the first image is numbered 1; AtomicInteger gives
				// the lambda a mutable counter, and only an image whose elements all wrote without
				// error moves it on.
				AtomicInteger n = new AtomicInteger();
				n.incrementAndGet();
				// Each element is written in its own try block, so an error is printed and the
				// loop goes on with the next element.
				elements.forEach((element) -> {
					if (element instanceof CharacterData) {
						CharacterData c = (CharacterData) element;
						try {
							writer.writeStartElement("char");
							writer.writeAttribute("unicode", c.getUnicode());
							writer.writeAttribute("fontName", c.getFontName());
							// The vertical attribute appears only for vertical characters;
							// horizontal ones carry no such attribute.
							if (c.isVertical()) {
								writer.writeAttribute("vertical", String.valueOf(c.isVertical()));
							}

							// Both boxes are written as the X, Y, Width and Height of their
							// Rectangle2D.
							writer.writeStartElement("boundingBox");
							writer.writeAttribute("X", String.valueOf(c.getBoundingBox().getX()));
							writer.writeAttribute("Y", String.valueOf(c.getBoundingBox().getY()));
							writer.writeAttribute("Width", String.valueOf(c.getBoundingBox().getWidth()));
							writer.writeAttribute("Height", String.valueOf(c.getBoundingBox().getHeight()));
							writer.writeEndElement();

							writer.writeStartElement("actualGlyphBounds");
							writer.writeAttribute("X", String.valueOf(c.getActualGlyphBounds().getX()));
							writer.writeAttribute("Y", String.valueOf(c.getActualGlyphBounds().getY()));
							writer.writeAttribute("Width", String.valueOf(c.getActualGlyphBounds().getWidth()));
							writer.writeAttribute("Height", String.valueOf(c.getActualGlyphBounds().getHeight()));
							writer.writeEndElement();

							writer.writeEndElement();
						} catch (Exception e) {
							e.printStackTrace();
						}

					} else if (element instanceof Image) {
						Image image = (Image) element;
						try {
							writer.writeStartElement("image");
							writer.writeAttribute("Number", String.valueOf(n));

							// The four corner points are written in index order 0 to 3.
							writer.writeStartElement("position");
							writer.writeStartElement("point");
							writer.writeAttribute("X", String.valueOf(image.getPositonX(0)));
							writer.writeAttribute("Y", String.valueOf(image.getPositonY(0)));
							writer.writeEndElement();
							writer.writeStartElement("point");
							writer.writeAttribute("X", String.valueOf(image.getPositonX(1)));
							writer.writeAttribute("Y", String.valueOf(image.getPositonY(1)));
							writer.writeEndElement();
							writer.writeStartElement("point");
							writer.writeAttribute("X", String.valueOf(image.getPositonX(2)));
							writer.writeAttribute("Y", String.valueOf(image.getPositonY(2)));
							writer.writeEndElement();
							writer.writeStartElement("point");
							writer.writeAttribute("X", String.valueOf(image.getPositonX(3)));
							writer.writeAttribute("Y", String.valueOf(image.getPositonY(3)));
							writer.writeEndElement();
							writer.writeEndElement();

							writer.writeStartElement("displayedSize");
							writer.writeAttribute("Width", String.valueOf(image.getDisplayedSizeWidth()));
							writer.writeAttribute("Height", String.valueOf(image.getDisplayedSizeHeight()));
							writer.writeEndElement();

							// rawSize is kept next to displayedSize so the pixel size of the
							// bitmap can be told apart from the size it takes on the page.
							writer.writeStartElement("rawSize");
							writer.writeAttribute("Width", String.valueOf(image.getRawSizeWidth()));
							writer.writeAttribute("Height", String.valueOf(image.getRawSizeHeight()));
							writer.writeEndElement();

							writer.writeEndElement();

							n.incrementAndGet();

						} catch (Exception e) {
							e.printStackTrace();
						}
					} else if (element instanceof PathElement) {
						try {
							PathElement pathElement = (PathElement) element;
							// A null transform yields the path coordinates as stored; the array
							// has 6 slots because one segment can carry up to three points.
							PathIterator pathIterator = pathElement.getPath().getPathIterator(null);
							double[] c = new double[6];
							writer.writeStartElement("path");
							while (!pathIterator.isDone()) {
								// Only move and line segments are written; curve and close
								// segments are skipped, so curved outlines lose their curve parts.
								switch (pathIterator.currentSegment(c)) {
									case PathIterator.SEG_MOVETO:
										writer.writeStartElement("MOVE_TO");
										writer.writeAttribute("X", String.valueOf(c[0]));
										writer.writeAttribute("Y", String.valueOf(c[1]));
										writer.writeEndElement();
										break;
									case PathIterator.SEG_LINETO:
										writer.writeStartElement("LINE_TO");
										writer.writeAttribute("X", String.valueOf(c[0]));
										writer.writeAttribute("Y", String.valueOf(c[1]));
										writer.writeEndElement();
										break;
								}
								pathIterator.next();
							}
							writer.writeEndElement();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});

				// Closes the page element; the two calls after the loop close pages and then PDF.
				writer.writeEndElement();
			}
			writer.writeEndElement();
			writer.writeEndElement();
			writer.writeEndDocument();
			writer.flush();
			// An XMLStreamWriter does not close the stream it writes to; the try-with-resources
			// block closes the file.
			writer.close();
		} catch (FileNotFoundException e) {
			throw new XMLStreamException(e);
		} catch (FactoryConfigurationError e) {
			e.printStackTrace();
		} catch (IOException e) {
			throw new XMLStreamException(e);
		}

	}

	/**
	 * Extract only Raw Bitmap data.
	 *
	 * @param output Output Directory
	 * @throws IOException
	 */
	private void extractRawImage(File output) throws IOException {
		// Each extracted page gets its own directory under output, e.g. 001, even when it holds no
		// images.
		for (int i = 0; i < pages.size(); i++) {
			AtomicInteger n = new AtomicInteger();
			File dir = new File(output.getCanonicalPath() + File.separator + String.format("%03d", i + 1));
			dir.mkdirs();
			List<Element> elements = pages.get(i);
			final int pageNum = i + 1;
			// Files are named page_image, e.g. 001_0001.png; incrementAndGet runs before first
			// use, so numbering starts at 1.
			elements.stream().filter((e) -> (e instanceof Image)).forEach((e) -> {
				Image image = (Image) e;
				File file1 = new File(dir + File.separator + String.format("%03d_%04d", pageNum, n.incrementAndGet()) + ".png");
				try {
					// A failed write is printed and the next image is still tried.
					ImageIO.write(image.getImageData(), "png", file1);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			});
		}
	}

	/**
	 * Render pages as images.
	 *
	 * @param dpi DPI of images.
	 * @param output Output directory
	 * @throws IOException
	 */
	private void writeRenderingImage(int dpi, File output) throws IOException {
		// Renders land in output/image as 001.png, 002.png and so on, numbered from the first
		// extracted page.
		File dir = new File(output + File.separator + "image");
		// mkdirs also creates the output directory when it is missing.
		dir.mkdirs();
		for (int i = 0; i < pages.size(); i++) {
			File file = new File(dir + File.separator + String.format("%03d", i + 1) + ".png");
			// i + start maps the list index back to the PDF page index.
			BufferedImage img = render.renderImageWithDPI(i + start, dpi);
			ImageIO.write(img, "png", file);
		}
	}

	/**
	 * Create preview.(Draw bounding boxes etc.. on images)
	 * @param dpi DPI of images.
	 * @param output Output directory
	 * @throws IOException
	 */
	private void writeImage(int dpi, File output) throws IOException {

		// Previews go to output/preview with the same numbering as the plain renders.
		File dir = new File(output + File.separator + "preview");
		dir.mkdirs();

		for (int i = 0; i < pages.size(); i++) {
			// The page is rendered first and the overlays are drawn onto that same bitmap.
			BufferedImage img = render.renderImageWithDPI(i + start, dpi);
			Graphics2D gc = img.createGraphics();
			// The page box is the reference for mapping PDF coordinates onto the rendered image;
			// its lower-left corner may be non-zero.
			// A page turned by 90 or 270 degrees is rendered, and its elements placed, with width
			// and height swapped.
			final PDPage page = doc.getPage(i + start);
			final PDRectangle box = page.getBBox();
			final PDRectangle size = page.getRotation() % 180 == 0 ? box
					: new PDRectangle(box.getLowerLeftY(), box.getLowerLeftX(), box.getHeight(), box.getWidth());
			// The stroke width is in user space, so under the page-to-pixel scaling used for
			// images and paths a line is one PDF unit wide, about 4 pixels at 300 dpi.
			gc.setStroke(new BasicStroke(1f));

			List<Element> elements = pages.get(i);
			elements.forEach((e) -> {

				// Draw BoundingBox of character
				if (e instanceof CharacterData) {
					CharacterData c = (CharacterData) e;

					Rectangle2D actualGlyphBounds = c.getActualGlyphBounds();
					// PDF units map to pixels by the page-box ratio; for a 612-wide box rendered
					// 2550 pixels wide, x = 72 gives 2550 * 72 / 612 = 300.
					int x = (int) (img.getWidth() * ((actualGlyphBounds.getX() - size.getLowerLeftX()) / size.getWidth()));
					int y = (int) (img.getHeight() * ((actualGlyphBounds.getY() - size.getLowerLeftY()) / size.getHeight()));
					int w = (int) (img.getWidth() * (actualGlyphBounds.getWidth() / size.getWidth()));
					int h = (int) (img.getHeight() * (actualGlyphBounds.getHeight() / size.getHeight()));
					gc.setPaint(colorActualChar);
					// PDF y grows upward and image y downward, so the top edge is height - y - h;
					// in a 3300-pixel-high render of a 792-high box, y 416 and h 41 give a top of
					// 2843.
					gc.drawRect(x, img.getHeight() - y - h, w, h);

					Rectangle2D boundignBox = c.getBoundingBox();
					x = (int) (img.getWidth() * ((boundignBox.getX() - size.getLowerLeftX()) / size.getWidth()));
					y = (int) (img.getHeight() * ((boundignBox.getY() - size.getLowerLeftY()) / size.getHeight()));
					w = (int) (img.getWidth() * (boundignBox.getWidth() / size.getWidth()));
					h = (int) (img.getHeight() * (boundignBox.getHeight() / size.getHeight()));
					// Actual glyph bounds are drawn first and the bounding box second, so where
					// they overlap the bounding box colour is the one shown.
					gc.setPaint(colorChar);
					gc.drawRect(x, img.getHeight() - y - h, w, h);
				} else if (e instanceof Image) {

					// Draw image blocks
					Image image = (Image) e;
					gc.setPaint(colorImage);
					// These four steps move the origin to the bottom-left and flip y, then scale
					// so one PDF unit becomes imgWidth/boxWidth pixels; a point (X, Y) lands at (X
					// * imgW / w, imgH - Y * imgH / h).
					gc.translate(0, img.getHeight());
					gc.scale(1, -1);
					gc.scale(1.0 / size.getWidth(), 1.0 / size.getHeight());
					gc.scale(img.getWidth(), img.getHeight());
					// The corners are joined 0-1-2-3-0, so a rotated or skewed image shows its
					// actual outline; the int casts snap corners to whole PDF units.
					gc.drawLine(
							(int) (image.getPositonX(0) - size.getLowerLeftX()),
							(int) (image.getPositonY(0) - size.getLowerLeftY()),
							(int) (image.getPositonX(1) - size.getLowerLeftX()),
							(int) (image.getPositonY(1) - size.getLowerLeftY())
					);
					gc.drawLine(
							(int) (image.getPositonX(1) - size.getLowerLeftX()),
							(int) (image.getPositonY(1) - size.getLowerLeftY()),
							(int) (image.getPositonX(2) - size.getLowerLeftX()),
							(int) (image.getPositonY(2) - size.getLowerLeftY())
					);
					gc.drawLine(
							(int) (image.getPositonX(2) - size.getLowerLeftX()),
							(int) (image.getPositonY(2) - size.getLowerLeftY()),
							(int) (image.getPositonX(3) - size.getLowerLeftX()),
							(int) (image.getPositonY(3) - size.getLowerLeftY())
					);
					gc.drawLine(
							(int) (image.getPositonX(3) - size.getLowerLeftX()),
							(int) (image.getPositonY(3) - size.getLowerLeftY()),
							(int) (image.getPositonX(0) - size.getLowerLeftX()),
							(int) (image.getPositonY(0) - size.getLowerLeftY())
					);
					// The transforms are undone in reverse order; otherwise the next element would
					// be drawn with the scaling applied twice.
					gc.scale(1.0 / img.getWidth(), 1.0 / img.getHeight());
					gc.scale(size.getWidth(), size.getHeight());
					gc.scale(1, -1);
					gc.translate(0, -img.getHeight());
				} else if (e instanceof PathElement) {
					gc.setPaint(colorPath);
					PathElement pathElement = (PathElement) e;
					gc.translate(0, img.getHeight());
					gc.scale(1, -1);
					gc.scale(1.0 / size.getWidth(), 1.0 / size.getHeight());
					gc.scale(img.getWidth(), img.getHeight());
					// The extra translate lets path coordinates be used as they are, with no
					// per-point subtraction of the box corner.
					gc.translate(-size.getLowerLeftX(), -size.getLowerLeftY());

					PathIterator pathIterator = pathElement.getPath().getPathIterator(null);
					// A line segment with no move before it starts from the origin.
					double currentX = 0;
					double currentY = 0;
					double[] c = new double[6];
					while (!pathIterator.isDone()) {
						switch (pathIterator.currentSegment(c)) {
							case PathIterator.SEG_MOVETO:
								currentX = c[0];
								currentY = c[1];
								break;
							case PathIterator.SEG_LINETO:
								// width is the segment length and atan2(dx, dy) its angle from the
								// y axis; for (0,0) to (10,0), dx = -10 and dy = 0 give -90
								// degrees, and together with the extra -90 the rotation is 0, so a
								// 14 by 4 rectangle is drawn along the x axis.
								double width = Math.sqrt(Math.pow((currentX - c[0]), 2) + Math.pow((currentY - c[1]), 2));
								double angle = Math.atan2(currentX - c[0], currentY - c[1]);

								gc.rotate(-angle, currentX, currentY);
								gc.rotate(Math.toRadians(-90), currentX, currentY);
								// Shifts the outline back so the 4-unit-wide rectangle, extended 4
								// units in length, is centred on the segment with 2 units of
								// margin on each side; undone right after drawing.
								gc.translate(-2, -2);
								gc.drawRect(((int) currentX), ((int) currentY), ((int) width + 4), 4);
								gc.translate(2, 2);
								// The two rotations are undone in reverse order before the current
								// point moves to the segment end.
								gc.rotate(-Math.toRadians(-90), currentX, currentY);
								gc.rotate(angle, currentX, currentY);
								currentX = c[0];
								currentY = c[1];
								break;
						}
						pathIterator.next();
					}
					// Reverses every transform step in the opposite order they were applied.
					gc.translate(size.getLowerLeftX(), size.getLowerLeftY());
					gc.scale(1.0 / img.getWidth(), 1.0 / img.getHeight());
					gc.scale(size.getWidth(), size.getHeight());
					gc.scale(1, -1);
					gc.translate(0, -img.getHeight());
				}
			});

			// One preview per extracted page, written after all its overlays are drawn.
			ImageIO.write(img, "png", new File(dir + File.separator + String.format("%03d", i + 1) + ".png"));
		}
	}

	public static void main(String[] args) throws IOException, XMLStreamException {
		Options options = new Options();
		// Only -i is required; every other option has a default or is a flag.
		options.addOption(Option.builder("i").required().longOpt("input").hasArg().argName("Input PDF file").desc("Input File(PDF)").build());
		options.addOption(Option.builder("o").longOpt("output").hasArg().argName("Output Directory").desc("Output Directory").build());
		options.addOption(Option.builder("s").longOpt("start").hasArg().argName("Start Page").desc("Start Page").build());
		options.addOption(Option.builder("e").longOpt("end").hasArg().argName("End Page").desc("End Page").build());
		options.addOption(Option.builder("x").longOpt("xml").argName("XML").desc("create XML file").build());
		options.addOption(Option.builder("r").longOpt("rawImage").argName("rawImage").desc("Extract Raw Image").build());
		options.addOption(Option.builder("p").longOpt("preview").argName("Preview").desc("Create Preview File").build());
		options.addOption(Option.builder("c").longOpt("createRenderingImage").argName("createRenderingImage").desc("create Rendering Image File").build());
		options.addOption(Option.builder("d").hasArg().longOpt("dpi").argName("DPI of image files").desc("DPI of image files").build());
		HelpFormatter helpFormatter = new HelpFormatter();
		// A null comparator keeps the options in the order they were added in the help text.
		helpFormatter.setOptionComparator(null);

		CommandLineParser parser = new DefaultParser();
		try {
			CommandLine cmd = parser.parse(options, args);
			File file = new File(cmd.getOptionValue("i"));
			// Without -o, output goes to the input file's directory, because getFullPath returns
			// the path up to the file name.
			File output = new File(cmd.getOptionValue("o", FilenameUtils.getFullPath(file.getAbsolutePath())));
			// -s and -e are zero-based page indices passed straight to the constructor; -1 stands
			// for first and last page, and the dpi defaults to 300.
			int start = Integer.valueOf(cmd.getOptionValue("s", "-1"));
			int end = Integer.valueOf(cmd.getOptionValue("e", "-1"));
			int dpi = Integer.valueOf(cmd.getOptionValue("d", "300"));

			boolean xml = cmd.hasOption("x");
			boolean rawImage = cmd.hasOption("r");
			boolean preview = cmd.hasOption("p");
			boolean createRenderImage = cmd.hasOption("c");

			System.out.println("Parsing PDF....");
			// The PDF is parsed before the flags are checked, so a run with no action flag still
			// loads and parses it before printing help.
			ContentsExtracter contentsExtracter = new ContentsExtracter(file, start, end);
			if (xml || rawImage || preview || createRenderImage) {
				if (xml) {
					System.out.println("Creating XML file....");
					String baseName = FilenameUtils.getBaseName(file.getName());
					String xmlFileName = baseName + ".xml";
					// The XML is named after the input, e.g. paper.pdf gives paper.xml, placed
					// directly in output.
					File xmlFile = new File(output + File.separator + xmlFileName);
					contentsExtracter.createXML(xmlFile);
				}
				if (rawImage) {
					System.out.println("Extracting image file....");
					contentsExtracter.extractRawImage(output);
				}
				// Previews and plain renders use the same dpi.
				if (preview) {
					System.out.println("Creating preview image file....");
					contentsExtracter.writeImage(dpi, output);
				}
				if (createRenderImage) {
					System.out.println("Creating image of pages....");
					contentsExtracter.writeRenderingImage(dpi, output);
				}
			} else {
				// The document is closed before help is printed, as on the normal path.
				contentsExtracter.doc.close();
				helpFormatter.printHelp("contentsExtracter", options);
				return;
			}
			contentsExtracter.doc.close();

			System.out.println("Finished");

		} catch (ParseException | NumberFormatException ex) {
			helpFormatter.printHelp("contentsExtracter", options, true);
		}
	}

}
