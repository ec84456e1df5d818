/*
 * Reads a range of pages from a PDF, gathers each page's characters, images, vector paths and
 * shadings into element lists, and writes them out as intermediate XML, PNG files, per-page SVG
 * with an HTML index, and a rebuilt PDF. Construction does all the parsing. It fills three lists
 * that share one index, the page's offset from start, holding elements, rotated media box and
 * rotated crop box. Each writer reads those lists and the open document. main turns options into
 * static flags and calls the writers in a fixed order, extracting raw PNGs before SVG and PDF
 * output, which refer to those files by name.
 */
package jp.ac.calrito.fujiyoshi_lab.PDFcontentExtracter;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;
import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import jp.ac.calrito.fujiyoshi_lab.PDFcontentExtracter.Element.CharacterData;
import jp.ac.calrito.fujiyoshi_lab.PDFcontentExtracter.Element.Element;
import jp.ac.calrito.fujiyoshi_lab.PDFcontentExtracter.Element.Image;
import jp.ac.calrito.fujiyoshi_lab.PDFcontentExtracter.Element.PathElement;
import jp.ac.calrito.fujiyoshi_lab.PDFcontentExtracter.Element.Shading;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.io.FilenameUtils;
import org.apache.fontbox.ttf.TrueTypeCollection;
import org.apache.pdfbox.io.MemoryUsageSetting;
import org.apache.pdfbox.jbig2.Bitmap;
import org.apache.pdfbox.pdfparser.PDFParser;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.util.Matrix;

/**
 * Instance state is built once by the constructor. The static flags and svg_dpi are shared by all
 * instances and are set by main before any writer runs.
 */
public class ContentExtracter {
	protected File pdfFile;
	protected PDFParser pp;
	public PDDocument doc;
	public PDFRenderer render;
	/**
	 * One element list per extracted page. Index i holds page number i+start, and pageMediaRect
	 * and pageCropRect use the same index.
	 */
	public List<List<Element>> pages;
	public List<PDRectangle> pageMediaRect;
	public List<PDRectangle> pageCropRect;
	/**
	 * One-based, inclusive page range after InitPDF clamps it. Writers convert back with i+start
	 * for page numbers and i+start-1 for zero-based PDFBox page indices.
	 */
	protected int start, end;
	/**
	 * Decides where extractRawImage writes (under svg/ when true) and which folder createPDF reads
	 * raw images from, so both must see the same value.
	 */
	public static boolean outputSVG = false;
	public static boolean outputPDF = false;
	/**
	 * When false, createPDF draws no image and no bitmap glyph instead of reading their PNG files.
	 */
	public static boolean outputRawImage = false;
	public static boolean quick = true;
	public static boolean precisely = false;	//default:false
	public static boolean processShading = false;
	/**
	 * Resolution used by pt2px for all SVG sizes and coordinates. main sets it from the sd option,
	 * with a default of 96.
	 */
	protected static float svg_dpi;

	/**
	 * Outline colours for writePreviewImage: images blue, character font boxes cyan, actual glyph
	 * bounds green, and paths orange.
	 */
	private final Paint colorImage = Color.BLUE;
	private final Paint colorChar = Color.CYAN;
	private final Paint colorActualChar = Color.GREEN;
	private final Paint colorPath = Color.orange;

	public ContentExtracter() {
	}

	/**
	 * Checks that the file exists, then parses the pages at once. A start below 1 becomes page 1,
	 * and an end below 1 or past the last page becomes the last page.
	 */
	public ContentExtracter(File pdfFile, int start, int end) throws IOException {
		this.pdfFile = pdfFile;
		this.start = start;
		this.end = end;

		// Fails before PDFBox is touched, so a missing file gives FileNotFoundException rather
		// than a library error.
		if(!pdfFile.exists()) throw new FileNotFoundException();

		InitPDF();
	}
	
	/**
	 * Returns the live list held by this object, not a copy, so changes a caller makes are seen by
	 * every writer.
	 */
	public List<List<Element>> getPdfData() {
		return pages;
	}

	/**
	 * Loads the document and clamps the range. For each page it runs the stream engine and records
	 * the page's media and crop boxes rotated into the displayed orientation. If start ends up
	 * greater than end, the loop never runs, all lists stay empty, and the writers produce no
	 * pages.
	 */
	protected void InitPDF() throws IOException {
		// Mixed memory mode keeps up to 80% of the heap's currently free bytes in memory, and
		// PDFBox spills the rest to temporary files. For example, 500 MB free gives a 400 MB
		// in-memory limit.
		long max = Runtime.getRuntime().freeMemory();
		MemoryUsageSetting memoryUsageSetting = MemoryUsageSetting.setupMixed((long)(max*0.8));
		doc = PDDocument.load(pdfFile, memoryUsageSetting);

				// Clamping happens after loading because it needs the page count. For example,
				// main's defaults of -1 and -1 become 1 and the last page.
				if(start < 1) start = 1;
				if(end <1 || end > doc.getNumberOfPages()) end = doc.getNumberOfPages();

		render = new PDFRenderer(doc);
		pages = new ArrayList<List<Element>>();
		pageMediaRect = new ArrayList<PDRectangle>();
		pageCropRect = new ArrayList<PDRectangle>();

		// pages.get(i-start) is the list just added, since one list is appended per iteration in
		// page order.
		for(int i = start; i<= end; i++) {
			PDPage page = doc.getPage(i-1);
			pages.add(new ArrayList<Element>());
			// The engine gets the page and its empty list. After run returns, this list is what
			// every writer reads for this page.
			CustomGraphicsStreamEngine customGraphicsStreamEngine
			= new CustomGraphicsStreamEngine(page, pages.get(i-start));
			customGraphicsStreamEngine.run();

			{
				PDRectangle box = new PDRectangle();
				PDRectangle mediaBox = page.getMediaBox();
				// Rotates the media box so its width and height match the page as displayed. For
				// 90 degrees, a box (10,20)-(110,220), width 100 and height 200, becomes
				// (20,-10)-(220,90): width 200 and height 100, so the sides are swapped.
				switch (page.getRotation()) {
				case 90:
					box.setLowerLeftX(mediaBox.getLowerLeftY());
					box.setLowerLeftY(-mediaBox.getLowerLeftX());
					box.setUpperRightX(mediaBox.getHeight()+mediaBox.getLowerLeftY());
					box.setUpperRightY(mediaBox.getWidth()-mediaBox.getLowerLeftX());
					break;

				// Keeps width and height but negates the lower-left corner. A box at the origin,
				// (0,0)-(595,842), comes out unchanged.
				case 180:
					box.setLowerLeftX(-mediaBox.getLowerLeftX());
					box.setLowerLeftY(-mediaBox.getLowerLeftY());
					box.setUpperRightX(mediaBox.getWidth()-mediaBox.getLowerLeftX());
					box.setUpperRightY(mediaBox.getHeight()-mediaBox.getLowerLeftY());
					break;

				// Works like the 90 degree case with the signs of the lower-left offsets
				// exchanged. For example, (10,20)-(110,220) becomes (-20,10)-(180,110).
				case 270:
					box.setLowerLeftX(-mediaBox.getLowerLeftY());
					box.setLowerLeftY(mediaBox.getLowerLeftX());
					box.setUpperRightX(mediaBox.getHeight()-mediaBox.getLowerLeftY());
					box.setUpperRightY(mediaBox.getWidth()+mediaBox.getLowerLeftX());
					break;

				case 0:
				default:
					// Any other rotation value, including one that is not a multiple of 90, keeps
					// the page's own rectangle object with no adjustment.
					box = mediaBox;
					break;
				}
				pageMediaRect.add(box);
			}
			{
				PDRectangle box = new PDRectangle();
				PDRectangle cropBox = page.getCropBox();
				// Applies the same rotation rules as the media box above, this time to the crop
				// box. These rectangles define the visible area used by the preview, the SVG and
				// the rebuilt PDF.
				switch (page.getRotation()) {
				case 90:
					box.setLowerLeftX(cropBox.getLowerLeftY());
					box.setLowerLeftY(-cropBox.getLowerLeftX());
					box.setUpperRightX(cropBox.getHeight()+cropBox.getLowerLeftY());
					box.setUpperRightY(cropBox.getWidth()-cropBox.getLowerLeftX());
					break;

				case 180:
					box.setLowerLeftX(-cropBox.getLowerLeftX());
					box.setLowerLeftY(-cropBox.getLowerLeftY());
					box.setUpperRightX(cropBox.getWidth()-cropBox.getLowerLeftX());
					box.setUpperRightY(cropBox.getHeight()-cropBox.getLowerLeftY());
					break;

				case 270:
					box.setLowerLeftX(-cropBox.getLowerLeftY());
					box.setLowerLeftY(cropBox.getLowerLeftX());
					box.setUpperRightX(cropBox.getHeight()-cropBox.getLowerLeftY());
					box.setUpperRightY(cropBox.getWidth()+cropBox.getLowerLeftX());
					break;

				case 0:
				default:
					box = cropBox;
					break;
				}
				pageCropRect.add(box);
			}
		}
	}

	// 中間XMLフォーマット。
	public void createXML(File xmlFile) throws XMLStreamException {
		// Writes the full intermediate XML: a PDF root, a pages element, and one page per
		// extracted page with its cropBox and Rotation. Inside each page come char, image and path
		// entries in element order, and shading elements get no entry. An error inside one element
		// is printed and the loop moves on to the next element.
		try (OutputStream out = new FileOutputStream(xmlFile)) {
			XMLOutputFactory outputFactory = XMLOutputFactory.newInstance();
			XMLStreamWriter writer = outputFactory.createXMLStreamWriter(out, "utf-8");
			writer.writeStartDocument();
			writer.writeStartElement("PDF");
			writer.writeAttribute("name", pdfFile.getName());

			writer.writeStartElement("pages");
			// pageNum is the document's total page count, not the number of extracted pages. Each
			// page element's Number gives its actual page.
			writer.writeAttribute("pageNum", String.valueOf(doc.getNumberOfPages()));
			for(int i = 0; i< pages.size(); i++) {
				writer.writeStartElement("page");
				writer.writeAttribute("Number", String.valueOf(i+start));
				PDPage page = doc.getPage(i+start-1);

					// Written as lower-left x, lower-left y, width and height of the rotated crop
					// box. For example, a 595 by 842 page rotated 90 degrees gives
					// "0.0,0.0,842.0,595.0".
					PDRectangle rect = pageCropRect.get(i);
					writer.writeAttribute("cropBox", String.format("%s,%s,%s,%s",
							String.valueOf(rect.getLowerLeftX()),
							String.valueOf(rect.getLowerLeftY()),
							String.valueOf(rect.getWidth()),
							String.valueOf(rect.getHeight())));

				writer.writeAttribute("Rotation", String.valueOf(page.getRotation()));
				List<Element> elements = pages.get(i);
				// An AtomicInteger is used because the lambda below can only capture effectively
				// final locals. It starts at 1, so the first image on each page is numbered 1.
				AtomicInteger imageNumber = new AtomicInteger();
				imageNumber.incrementAndGet();
				// The checked XMLStreamException cannot leave the lambda, so each branch catches
				// it and prints the trace rather than stopping the file.
				elements.forEach(element -> {
					if(element instanceof CharacterData) {
						CharacterData c = (CharacterData) element;
						try {
							writer.writeStartElement("char");

							writer.writeAttribute("unicode", c.getUnicode());
							writer.writeAttribute("fontName", c.getFontName());
							// bitmapFont and vertical are written only when true, so readers must
							// treat a missing attribute as false.
							if (c.getBitmap() != null) {
								writer.writeAttribute("bitmapFont", String.valueOf(true));
							}
							if (c.isVertical()) {
								writer.writeAttribute("vertical", String.valueOf(c.isVertical()));
							}
							writer.writeAttribute("fontSize", String.valueOf(c.getFontSize()));

							writer.writeStartElement("boundingBox");
							writer.writeAttribute("X", String.valueOf((float) c.getBoundingBox().getX()));
							writer.writeAttribute("Y", String.valueOf((float) c.getBoundingBox().getY()));
							writer.writeAttribute("Width", String.valueOf((float) c.getBoundingBox().getWidth()));
							writer.writeAttribute("Height", String.valueOf((float) c.getBoundingBox().getHeight()));
							writer.writeEndElement();

							writer.writeStartElement("actualGlyphBounds");
							writer.writeAttribute("X", String.valueOf((float) c.getActualGlyphBounds().getX()));
							writer.writeAttribute("Y", String.valueOf((float) c.getActualGlyphBounds().getY()));
							writer.writeAttribute("Width", String.valueOf((float) c.getActualGlyphBounds().getWidth()));
							writer.writeAttribute("Height", String.valueOf((float) c.getActualGlyphBounds().getHeight()));
							writer.writeEndElement();

							writer.writeEndElement();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}else if(element instanceof Image) {
						Image image = (Image)element;
						try {
							AffineTransform at = image.getAffineTransform();
							// Treats the matrix as mirrored when scaleX and scaleY have opposite
							// signs, or when shearX and shearY have the same sign. A pure rotation
							// has equal-signed scales and opposite-signed shears, so it is not
							// flipped. scaleY = -1 on its own is flipped.
							boolean flipped = at.getScaleX()*at.getScaleY() < 0 || at.getShearX()*at.getShearY() > 0;
							double scaleX = at.getScaleX();
							double shearY = at.getShearY();
							// The angle is the negated direction of the matrix's first column, in
							// degrees. For example, scaleX 0 and shearY 1 give atan2(1,0) = 90, so
							// angle is -90.
							double angle = -1 * Math.toDegrees(Math.atan2(shearY, scaleX));

							writer.writeStartElement("image");
							// Uses the counter's current value, which advances only after an image
							// is written completely, so an image that fails does not use up a
							// number.
							writer.writeAttribute("Number", String.valueOf(imageNumber));

							writer.writeStartElement("boundingBox");
							writer.writeAttribute("X", String.valueOf((float) image.getBoundingBox().getMinX()));
							writer.writeAttribute("Y", String.valueOf((float) image.getBoundingBox().getMinY()));
							writer.writeAttribute("Width", String.valueOf((float) image.getBoundingBox().getWidth()));
							writer.writeAttribute("Height", String.valueOf((float) image.getBoundingBox().getHeight()));
							writer.writeEndElement();

							writer.writeStartElement("imageBox");
							writer.writeAttribute("X", String.valueOf((float) image.getImageRect().getMinX()));
							writer.writeAttribute("Y", String.valueOf((float) image.getImageRect().getMinY()));
							writer.writeAttribute("Width", String.valueOf((float) image.getImageRect().getWidth()));
							writer.writeAttribute("Height", String.valueOf((float) image.getImageRect().getHeight()));
							// A flipped image always carries RotateAngle, even when it is 0. An
							// unflipped image carries it only when it is non-zero.
							if (flipped) {
								writer.writeAttribute("Flip", String.valueOf(true));
								writer.writeAttribute("RotateAngle", String.valueOf((float) angle));
							} else if (angle != 0) {
								writer.writeAttribute("RotateAngle", String.valueOf((float) angle));
							}
							writer.writeEndElement();

							writer.writeStartElement("rawSize");
							writer.writeAttribute("Width", String.valueOf(image.getRawSizeWidth()));
							writer.writeAttribute("Height", String.valueOf(image.getRawSizeHeight()));
							writer.writeEndElement();

							writer.writeEndElement();
							imageNumber.incrementAndGet();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}else if(element instanceof PathElement) {
						try {
							PathElement path = (PathElement) element;
							writer.writeStartElement("path");
							writer.writeStartElement("boundingBox");
							writer.writeAttribute("X", String.valueOf((float) path.getBoundingBox().getMinX()));
							writer.writeAttribute("Y", String.valueOf((float) path.getBoundingBox().getMinY()));
							writer.writeAttribute("Width", String.valueOf((float) path.getBoundingBox().getWidth()));
							writer.writeAttribute("Height", String.valueOf((float) path.getBoundingBox().getHeight()));
							writer.writeEndElement();

							// drawingBox and clippingBox appear only for clipped paths whose
							// bounding box has both non-zero width and non-zero height. Any other
							// path gets only its boundingBox.
							Area clipping = path.getClipping();
							if (clipping != null) {
								if(path.getBoundingBox().getWidth() != 0 && path.getBoundingBox().getHeight() != 0) {
									writer.writeStartElement("drawingBox");
									writer.writeAttribute("X", String.valueOf((float) path.getPath().getBounds2D().getMinX()));
									writer.writeAttribute("Y", String.valueOf((float) path.getPath().getBounds2D().getMinY()));
									writer.writeAttribute("Width", String.valueOf((float) path.getPath().getBounds2D().getWidth()));
									writer.writeAttribute("Height", String.valueOf((float) path.getPath().getBounds2D().getHeight()));
									writer.writeEndElement();

									writer.writeStartElement("clippingBox");
									writer.writeAttribute("X", String.valueOf((float) clipping.getBounds2D().getMinX()));
									writer.writeAttribute("Y", String.valueOf((float) clipping.getBounds2D().getMinY()));
									writer.writeAttribute("Width", String.valueOf((float) clipping.getBounds2D().getWidth()));
									writer.writeAttribute("Height", String.valueOf((float) clipping.getBounds2D().getHeight()));
									writer.writeEndElement();
								}
							}
							writer.writeEndElement();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				});
				writer.writeEndElement();
			}
			// Closes pages and then PDF, in the reverse order they were opened, before ending the
			// document.
			writer.writeEndElement();

			writer.writeEndElement();
			writer.writeEndDocument();
			writer.flush();
			writer.close();
		} catch (FileNotFoundException ex) {
			throw new XMLStreamException(ex);
		} catch (FactoryConfigurationError ex) {
			ex.printStackTrace();
		} catch (IOException ex) {
			throw new XMLStreamException(ex);
		}
	}
	// 中間XMLフォーマット。
	private void createQuickXML(File xmlFile) throws XMLStreamException {
		// Characters-only variant of createXML with the same document and page layout. It writes
		// no Rotation attribute and no actualGlyphBounds, and it leaves images and paths out.
		try (OutputStream out = new FileOutputStream(xmlFile)) {
			XMLOutputFactory outputFactory = XMLOutputFactory.newInstance();
			XMLStreamWriter writer = outputFactory.createXMLStreamWriter(out, "utf-8");
			writer.writeStartDocument();
			writer.writeStartElement("PDF");
			writer.writeAttribute("name", pdfFile.getName());

			writer.writeStartElement("pages");
			writer.writeAttribute("pageNum", String.valueOf(doc.getNumberOfPages()));
			for(int i = 0; i< pages.size(); i++) {
				writer.writeStartElement("page");
				writer.writeAttribute("Number", String.valueOf(i+start));

				PDRectangle rect = pageCropRect.get(i);
				writer.writeAttribute("cropBox", String.format("%s,%s,%s,%s",
						String.valueOf(rect.getLowerLeftX()),
						String.valueOf(rect.getLowerLeftY()),
						String.valueOf(rect.getWidth()),
						String.valueOf(rect.getHeight())));

				List<Element> elements = pages.get(i);
				AtomicInteger imageNumber = new AtomicInteger();
				imageNumber.incrementAndGet();
				elements.forEach(element -> {
					if(element instanceof CharacterData) {
						CharacterData c = (CharacterData) element;
						try {
							writer.writeStartElement("char");

							writer.writeAttribute("unicode", c.getUnicode());
							writer.writeAttribute("fontName", c.getFontName());
							if (c.getBitmap() != null) {
								writer.writeAttribute("bitmapFont", String.valueOf(true));
							}
							if (c.isVertical()) {
								writer.writeAttribute("vertical", String.valueOf(c.isVertical()));
							}
							writer.writeAttribute("fontSize", String.valueOf(c.getFontSize()));

							writer.writeStartElement("boundingBox");
							writer.writeAttribute("X", String.valueOf((float) c.getBoundingBox().getX()));
							writer.writeAttribute("Y", String.valueOf((float) c.getBoundingBox().getY()));
							writer.writeAttribute("Width", String.valueOf((float) c.getBoundingBox().getWidth()));
							writer.writeAttribute("Height", String.valueOf((float) c.getBoundingBox().getHeight()));
							writer.writeEndElement();

							writer.writeEndElement();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				});
				writer.writeEndElement();
			}
			writer.writeEndElement();

			writer.writeEndElement();
			writer.writeEndDocument();
			writer.flush();
			writer.close();
		} catch (FileNotFoundException ex) {
			throw new XMLStreamException(ex);
		} catch (FactoryConfigurationError ex) {
			ex.printStackTrace();
		} catch (IOException ex) {
			throw new XMLStreamException(ex);
		}
	}

	// 中間ファイルで切り出された画像ファイルを取り出す。
	public void extractRawImage(File output) throws IOException {
		// Writes each page's images and bitmap glyphs as PNG files named by page number and
		// per-page index, with a c prefix for glyphs. createSVG and createPDF build the same names
		// from their own counters. All three must therefore walk the element list in the same
		// order and count each element of a kind once.
		for(int i = 0; i< pages.size(); i++) {
			AtomicInteger imageIndex = new AtomicInteger();
			AtomicInteger bitmapCharIndex = new AtomicInteger();

			File dir;
			// With SVG output, the folder sits inside svg/, which matches the relative rawImages/
			// links in the SVG files. createPDF picks the same folder from outputSVG.
			if(!outputSVG) {
				dir = new File(output.getCanonicalPath() + File.separator + "rawImages");
			}
			else {
				dir = new File(output.getCanonicalPath() + File.separator + "svg" + File.separator + "rawImages");
			}
			dir.mkdirs();
			List<Element> elements = pages.get(i);
			int pageNum = i+start;

			elements.stream().forEach(element -> {
				if(element instanceof Image) {
					Image image = (Image) element;
					// The index is incremented while the name is built, before the try, so a
					// failed write still uses up its number and later names stay in step with the
					// other writers. For example, page 3's second image becomes 003_0002.png.
					File imageFile = new File(dir + File.separator +
							String.format("%03d_%04d", pageNum, imageIndex.incrementAndGet()) + ".png"); //fileNo

					try {
						// A stencil image is recoloured into a new ARGB image of the same size.
						// Pixels that are exactly opaque white become fully transparent, and every
						// other pixel takes the element's colour.
						if(image.isStencil()){
							BufferedImage ibi = image.getImageData();
							int w = ibi.getWidth();
							int h = ibi.getHeight();
							int type = BufferedImage.TYPE_4BYTE_ABGR;
							BufferedImage obi = new BufferedImage(w, h, type);
							for (int x = 0; x < w; x++) {
								for (int y = 0; y < h; y++) {
									if(ibi.getRGB(x, y)==0xFFFFFFFF) obi.setRGB(x, y, 0x00FFFFFF);
									else obi.setRGB(x, y, image.getColor());
								}
							}
							ImageIO.write(obi, "png", imageFile);
						}
						else{
							// Non-stencil images are written as getImageData returns them, with no
							// conversion.
							ImageIO.write(image.getImageData(), "png", imageFile);
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				} else if(element instanceof CharacterData) {
					CharacterData c = (CharacterData) element;
					Bitmap bmp = c.getBitmap();
					if (bmp != null) {
						// Only characters that carry a bitmap get a file. The counter counts just
						// those, as the bmpCharCount counters in createSVG and createPDF do.
						File charFile = new File(dir + File.separator +
								String.format("c%03d_%04d", pageNum, bitmapCharIndex.incrementAndGet()) + ".png"); //fileNo
						int w = bmp.getWidth();
						int h = bmp.getHeight();
						int type = BufferedImage.TYPE_4BYTE_ABGR;
						BufferedImage bmpImage = new BufferedImage(w, h, type);
						for (int x = 0; x < w; x++) {
							for (int y = 0; y < h; y++) {
								// Pixel value 0 becomes opaque black and any other value becomes
								// transparent, so the glyph can be laid over the page.
								if (bmp.getPixel(x, y) == 0) {
									bmpImage.setRGB(x, y, 0xFF000000);
								} else {
									bmpImage.setRGB(x, y, 0x00FFFFFF);
								}
							}
						}
						try {
							ImageIO.write(bmpImage, "png", charFile);
						} catch (IOException ex) {
							ex.printStackTrace();
						}
					}
				}
			});
		}
	}

	// PDFのページをpng画像として保存する。
	public void writeRenderingImage(int dpi, File output) throws IOException {
		// Renders every extracted page at the given DPI to a PNG in image/, named by page number,
		// so page 7 becomes 007.png. mkdir creates only the last folder, so output must already
		// exist.
		File dir = new File(output + File.separator + "image");
		dir.mkdir();
		for(int i = 0; i< pages.size(); i++) {
			File file = new File(dir + File.separator + String.format("%03d", i+start) + ".png");
			// Rendering takes the zero-based page index, hence the -1.
			BufferedImage img = render.renderImageWithDPI(i+start-1, dpi);
			ImageIO.write(img, "png", file);
		}
	}
	// PDFのページと中間情報を合わせた画像ファイルを出力する。
	private void writePreviewImage(int dpi, File output) throws IOException {
		// Renders each page, draws element outlines on top and saves the result in preview/.
		// Coordinates are mapped from the rotated crop box onto the rendered pixels.
		File dir = new File(output + File.separator + "preview");
		dir.mkdir();
		for(int i = 0; i< pages.size(); i++) {
			BufferedImage img = render.renderImageWithDPI(i+start-1, dpi);
			Graphics2D gc = img.createGraphics();
			gc.setStroke(new BasicStroke(1f));
			PDRectangle rect = pageCropRect.get(i);
			List<Element> elements = pages.get(i);
			elements.forEach(element -> {
				if(element instanceof CharacterData) {
					CharacterData c = (CharacterData) element;
					Rectangle2D rect2D = c.getActualGlyphBounds();
					// Points map to pixels in proportion to the crop box, and y is flipped because
					// PDF y rises upward. Take a 612 by 792 crop box rendered at 300 DPI, which
					// gives 2550 by 3300 pixels. A glyph at (72,700) sized 10 by 12 gives x 300, y
					// 2916, w 41 and h 50, so its top edge is drawn at 3300-2916-50 = 334.
					int x = (int)(img.getWidth() * ((rect2D.getX()-rect.getLowerLeftX())/rect.getWidth() ));
					int y = (int)(img.getHeight() * ((rect2D.getY()-rect.getLowerLeftY())/rect.getHeight() ));
					int w = (int)(img.getWidth() * (rect2D.getWidth() / rect.getWidth()));
					int h = (int)(img.getHeight() * (rect2D.getHeight() / rect.getHeight()));
					gc.setPaint(colorActualChar);
					gc.setStroke(new BasicStroke(2f));
					gc.drawRect(x, img.getHeight()-y-h, w, h);

					rect2D = c.getBoundingBox();
					x = (int)(img.getWidth() * ((rect2D.getX()-rect.getLowerLeftX())/rect.getWidth() ));
					y = (int)(img.getHeight() * ((rect2D.getY()-rect.getLowerLeftY())/rect.getHeight() ));
					w = (int)(img.getWidth() * (rect2D.getWidth() / rect.getWidth()));
					h = (int)(img.getHeight() * (rect2D.getHeight() / rect.getHeight()));

					gc.setPaint(colorChar);
					gc.drawRect(x, img.getHeight()-y-h, w, h);
					gc.setStroke(new BasicStroke(1f));
				} else if(element instanceof Image) {
					Image image = (Image) element;
					Rectangle2D imageRect = image.getImageRect();
					Shape imageClipping = image.getClipping();
					// Builds the image outline in crop-relative points. The clip is only shifted
					// to the crop origin. The image rectangle is also rotated by the image's angle
					// around its lower-left corner and, when mirrored, reflected, and then the two
					// areas are intersected.
					AffineTransform at = new AffineTransform();
					at.translate(-rect.getLowerLeftX(), -rect.getLowerLeftY());
					Shape clippingShape = at.createTransformedShape(imageClipping);
					AffineTransform imgAt = image.getAffineTransform();
					double scaleX = imgAt.getScaleX();
					double shearY = imgAt.getShearY();
					double angle = -1 * Math.toDegrees(Math.atan2(shearY, scaleX));
					at.rotate(Math.toRadians(-angle), imageRect.getMinX(), imageRect.getMinY());
					boolean flipped = imgAt.getScaleX()*imgAt.getScaleY() < 0 || imgAt.getShearX()*imgAt.getShearY() > 0;
					if (flipped) {
						at.scale(1, -1);
						double y = imageRect.getMinY();
						// scale(1,-1) followed by translate(0,-2y) maps a point's y to 2·minY
						// minus y, which is a reflection about y = minY. With minY 100, a y of 130
						// goes to 70.
						at.translate(0, y*-2);
					}
					Shape imageShape = at.createTransformedShape(imageRect);
					Area clippingArea = new Area(clippingShape);
					Area imageArea = new Area(imageShape);
					imageArea.intersect(clippingArea);

					gc.setPaint(colorImage);
					// Switches the graphics transform from pixels to crop-relative points with y
					// pointing up: translate to the bottom, flip, then scale by image size over
					// crop size. The 1-unit stroke is scaled along with it. The inverse calls that
					// follow undo the steps in reverse order, so the character rectangles, which
					// are drawn in pixels, are unaffected.
					gc.translate(0, img.getHeight());
					gc.scale(1, -1);
					gc.scale(1.0/rect.getWidth(), 1.0/rect.getHeight());
					gc.scale(img.getWidth(), img.getHeight());
					gc.draw(imageArea);
					gc.scale(1/(double)img.getWidth(), 1/(double)img.getHeight());
					gc.scale(rect.getWidth(), rect.getHeight());
					gc.scale(1, -1);
					gc.translate(0, -img.getHeight());
				} else if(element instanceof PathElement) {
					PathElement path = (PathElement) element;
					Rectangle2D pathRect
					= path.getBoundingBox();
					gc.setPaint(colorPath);
					gc.translate(0, img.getHeight());
					gc.scale(1, -1);
					gc.scale(1.0/rect.getWidth(), 1.0/rect.getHeight());
					gc.scale(img.getWidth(), img.getHeight());
					// The rectangle grows by one point on the left and bottom and by three points
					// in total size. A path with zero width or height, such as a straight rule,
					// therefore still shows a 3-point box. Corners are truncated to whole points.
					gc.drawRect((int) (pathRect.getMinX()-rect.getLowerLeftX() -1), (int) (pathRect.getMinY()-rect.getLowerLeftY()-1),
							(int) (pathRect.getWidth()+3), (int) (pathRect.getHeight()+3));
					gc.scale(1/(double)img.getWidth(), 1/(double)img.getHeight());
					gc.scale(rect.getWidth(), rect.getHeight());
					gc.scale(1, -1);
					gc.translate(0, -img.getHeight());
				}
			});

			ImageIO.write(img, "png", new File(dir + File.separator + String.format("%03d", i+start) + ".png"));
		}
	}

	// ポイントをSVG用のピクセルに変換する。
	float pt2px(float pt) {
		// Converts PDF points, 72 per inch, to SVG pixels at svg_dpi. At 96 DPI, 612 points become
		// 816 pixels.
		return (pt/72)*svg_dpi;
	}

	// SVGの属性値として書き出す文字列をエスケープする。
	private static String escapeXmlAttribute(String text) {
		// Escapes the five characters that are special in XML attribute values, so a font name
		// cannot end the quoted attribute early. A null input is returned as null.
		if (text == null) return null;
		StringBuilder sb = new StringBuilder(text.length());
		for (int j = 0; j < text.length(); j++) {
			char ch = text.charAt(j);
			switch (ch) {
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			case '&': sb.append("&amp;"); break;
			default: sb.append(ch); break;
			}
		}
		return sb.toString();
	}

	// SVG形式画像ファイルを出力する。
	private void createSVG(File output) throws IOException {
		// Writes svg/_list.html with one framed view per page, then one SVG per page named by page
		// number. Coordinates become pixels through pt2px, and y is flipped against the rotated
		// media box height, so a PDF point (x, y) becomes (x, mediaHeight - y) before conversion.
		// Each element adds a desc followed by its drawing. Clipped drawings use clipPath ids
		// built from the page number and a per-kind counter.
		File dir = new File(output + File.separator + "svg");
		dir.mkdir();

		File listFile = new File(dir + File.separator + "_list.html");
		StringBuilder sbl = new StringBuilder();
		sbl.append("<html>\n");

		for(int i = 0; i< pages.size(); i++) {
			int pageNum = i+start;
			PDRectangle rect = pageCropRect.get(i);

			sbl.append("<p>\n" + String.valueOf(pageNum) + "/" + String.valueOf(doc.getNumberOfPages()) + "<br>\n");
			sbl.append("<iframe src=\"" + String.format("%03d", i+start) + ".svg\" ");
			// Frame sizes are rounded up to whole pixels so the frame is never smaller than the
			// SVG.
			sbl.append("width=\"" + (int)Math.ceil(pt2px(rect.getWidth())) +"\" ");
			sbl.append("height=\"" + (int)Math.ceil(pt2px(rect.getHeight())) + "\" ");
			sbl.append("frameborder=\"0\" style=\"border:1px black solid\"></iframe>\n</p>\n");
		}

		sbl.append("</html>\n");
		OutputStreamWriter oswl = new OutputStreamWriter(new FileOutputStream(listFile), "UTF-8");
		oswl.write(sbl.toString());
		oswl.close();

		for(int i = 0; i< pages.size(); i++) {
			int pageNum = i+start;

			//ページサイズ指定(表示領域に対する座標と画像の拡張方法を指定)
			PDRectangle cropRect = pageCropRect.get(i);
			PDRectangle mediaRect = pageMediaRect.get(i);
			float pageWidth = cropRect.getWidth();
			float pageHeight = cropRect.getHeight();
			float pageMediaHeight = mediaRect.getHeight();

			StringBuilder sb = new StringBuilder();

			sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");

			// The viewBox starts at the crop box's left edge, and at the crop box's top measured
			// down from the media box top. With a media height of 842 and a crop upper-right y of
			// 800, the view starts 42 points down, which is 56 pixels at 96 DPI.
			sb.append(String.format("<svg xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" width=\"%s\" height=\"%s\" viewBox=\"%s %s %s %s\">%n",
					String.valueOf(pt2px(pageWidth)),
					String.valueOf(pt2px(pageHeight)),
					String.valueOf(pt2px(cropRect.getLowerLeftX())) ,
					String.valueOf(pt2px(pageMediaHeight-cropRect.getUpperRightY())),
					String.valueOf(pt2px(pageWidth)),
					String.valueOf(pt2px(pageHeight))));

			List<Element> elements = pages.get(i);
			int imageCount = 0;
			int bmpCharCount = 0;
			int pathCount = 0;
			int shadingCount = 0;
			for(Element element:elements){
				if(element instanceof CharacterData) {
					CharacterData c = (CharacterData)element;
					String unicode = c.getUnicode();
					if(unicode != null && unicode.length() > 0) {
						// ucode records only the first UTF-16 unit, as hex, so "A" gives "41". The
						// full text, escaped the same way as escapeXmlAttribute, becomes the desc
						// body.
						int code = unicode.charAt(0);
						StringBuilder sb_tmp = new StringBuilder();
						for (int j = 0; j < unicode.length(); j++) {
							char ch = unicode.charAt(j);
							switch (ch) {
							case '<':
								sb_tmp.append("&lt;");
								break;
							case '>':
								sb_tmp.append("&gt;");
								break;
							case '"':
								sb_tmp.append("&quot;");
								break;
							case '\'':
								sb_tmp.append("&#39;");
								break;
							case '&':
								sb_tmp.append("&amp;");
								break;
							default:
								sb_tmp.append(ch);
								break;
							}
						}
						Rectangle2D.Float crect = new Rectangle2D.Float();
						Rectangle2D.Float fontRect= new Rectangle2D.Float();
						crect.setRect(pt2px((float)c.getActualGlyphBounds().getX()), pt2px((float)c.getActualGlyphBounds().getY()),
								pt2px((float)c.getActualGlyphBounds().getWidth()), pt2px((float)c.getActualGlyphBounds().getHeight()));
						fontRect.setRect(pt2px((float)c.getBoundingBox().getX()), pt2px((float)c.getBoundingBox().getY()),
								pt2px((float)c.getBoundingBox().getWidth()), pt2px((float)c.getBoundingBox().getHeight()));

						// rect and fontRect are written as left, top, right and bottom in SVG
						// pixels. The top is the media height minus the box's bottom and its
						// height, because the box is stored with PDF y pointing up.
						sb.append(String.format("<desc fontName=\"%s\" rect=\"%s,%s,%s,%s\" fontRect=\"%s,%s,%s,%s\" ucode=\"%s\">%s</desc>\n",
								escapeXmlAttribute(c.getFontName()),
								(float) crect.getMinX(), (float) (pt2px(pageMediaHeight) - crect.getMinY() - crect.height),
								(float) (crect.getMinX() + crect.width), (float) (pt2px(pageMediaHeight) - crect.getMinY()),
								(float) fontRect.getMinX(), (float) (pt2px(pageMediaHeight) - fontRect.getMinY() - fontRect.height),
								(float) (fontRect.getMinX() + fontRect.width), (float) (pt2px(pageMediaHeight) - fontRect.getMinY()),
								Integer.toHexString(code),
								sb_tmp.toString()));
					}else sb.append("<desc></desc>\n");

					if(c.getBitmap()==null) {
						//テキスト
						Shape s = c.getGlyphShape();
						PathIterator pi = s.getPathIterator(null);
						// A colour that cannot convert to RGB is reported and left at 0, so that
						// glyph is filled black.
						int colorRGB = 0;
						try {
							colorRGB = c.getColor().toRGB();
						}
						catch(UnsupportedOperationException ex){
							System.out.println("Unsupported stroking color: " + c.getColor());
						}

						// The glyph outline is copied segment by segment into path data,
						// converting each point and flipping y. The same loop is repeated below
						// for clips and paths.
						sb.append("<path d=\"");
						double[] cs = new double[6];
						while (!pi.isDone()) {
							switch (pi.currentSegment(cs)){
							case PathIterator.SEG_MOVETO:
								sb.append(String.format("M%s,%s ",
										String.valueOf(pt2px((float)cs[0])),
										String.valueOf(pt2px((float)(pageMediaHeight-cs[1])))));
								break;
							case PathIterator.SEG_LINETO:
								sb.append(String.format("L%s,%s ",
										String.valueOf(pt2px((float)cs[0])),
										String.valueOf(pt2px((float)(pageMediaHeight-cs[1])))));
								break;
							case PathIterator.SEG_QUADTO:
								sb.append(String.format("Q%s,%s,%s,%s ",
										String.valueOf(pt2px((float)cs[0])),
										String.valueOf(pt2px((float)(pageMediaHeight-cs[1]))),
										String.valueOf(pt2px((float)cs[2])),
										String.valueOf(pt2px((float)(pageMediaHeight-cs[3])))));
								break;
							case PathIterator.SEG_CUBICTO:
								sb.append(String.format("C%s,%s,%s,%s,%s,%s ",
										String.valueOf(pt2px((float)cs[0])),
										String.valueOf(pt2px((float)(pageMediaHeight-cs[1]))),
										String.valueOf(pt2px((float)cs[2])),
										String.valueOf(pt2px((float)(pageMediaHeight-cs[3]))),
										String.valueOf(pt2px((float)cs[4])),
										String.valueOf(pt2px((float)(pageMediaHeight-cs[5])))));
								break;
							case PathIterator.SEG_CLOSE:
								sb.append("Z ");
								break;
							default:
								break;
							}
							pi.next();
						}
						// %06X prints the RGB int as six hex digits, so 255 becomes #0000FF.
						sb.append("\" fill=\"#" + String.format("%06X", colorRGB) + "\" />\n");
					} else {
						//ビットマップ文字
						bmpCharCount++;
						// A bitmap glyph is placed as an image stretched over its actual glyph
						// bounds. y uses maxY because SVG places an image by its top edge.
						Rectangle2D agb = c.getActualGlyphBounds();
						sb.append("<image ");
						sb.append(String.format("x=\"%s\" y=\"%s\" ",
								String.valueOf(pt2px((float) agb.getMinX())),
								String.valueOf(pt2px((float) (pageMediaHeight - agb.getMaxY())))));
						sb.append(String.format("width=\"%s\" height=\"%s\" ",
								String.valueOf(pt2px((float) agb.getWidth())),
								String.valueOf(pt2px((float) agb.getHeight()))));
						sb.append("preserveAspectRatio=\"none\" ");
						// Repeats extractRawImage's c-prefixed naming, which relies on
						// bmpCharCount reaching the same number for the same character.
						sb.append(String.format("xlink:href=\"rawImages/c%03d_%04d.png\" ", pageNum, bmpCharCount));
						sb.append("/>\n");
					}
				}else if(element instanceof Image) {
					//画像
					sb.append("<desc>image</desc>\n");

					// Counted before drawing, so the first image on each page is 1, the same index
					// extractRawImage put in its file name.
					imageCount++;
					Image img = (Image)element;

					float minX = (float) img.getImageRect().getMinX();
					float minY = (float) img.getImageRect().getMinY();
					float maxX = (float) img.getImageRect().getMaxX();
					float maxY = (float) img.getImageRect().getMaxY();

					AffineTransform at = img.getAffineTransform();
					float angle = (float)(-1 * Math.toDegrees(Math.atan2(at.getShearY(), at.getScaleX())));
					// Uses the same mirror test and angle formula as createXML.
					boolean flipped = at.getScaleX()*at.getScaleY() < 0 || at.getShearX()*at.getShearY() > 0;


					//-----------------------Clip-----------------------

					Area clipping = img.getClipping();

					// The clip is read with no null test, so an Image element without a clip area
					// would throw NullPointerException here.
					PathIterator pi = clipping.getPathIterator(null);
					double[] cs = new double[6];
					sb.append(String.format("<clipPath id=\"image_mask_%03d_%04d\"><path d=\"",pageNum, imageCount));
					while (!pi.isDone()) {

						switch (pi.currentSegment(cs)){
						case PathIterator.SEG_MOVETO:
							sb.append(String.format("M%s,%s ",
									String.valueOf(pt2px((float)cs[0])),
									String.valueOf(pt2px((float)(pageMediaHeight-cs[1])))));

							break;
						case PathIterator.SEG_LINETO:
							sb.append(String.format("L%s,%s ",
									String.valueOf(pt2px((float)cs[0])),
									String.valueOf(pt2px((float)(pageMediaHeight-cs[1])))));
							break;
						case PathIterator.SEG_QUADTO:
							sb.append(String.format("Q%s,%s,%s,%s ",
									String.valueOf(pt2px((float)cs[0])),
									String.valueOf(pt2px((float)(pageMediaHeight-cs[1]))),
									String.valueOf(pt2px((float)cs[2])),
									String.valueOf(pt2px((float)(pageMediaHeight-cs[3])))));
							break;
						case PathIterator.SEG_CUBICTO:
							sb.append(String.format("C%s,%s,%s,%s,%s,%s ",
									String.valueOf(pt2px((float)cs[0])),
									String.valueOf(pt2px((float)(pageMediaHeight-cs[1]))),
									String.valueOf(pt2px((float)cs[2])),
									String.valueOf(pt2px((float)(pageMediaHeight-cs[3]))),
									String.valueOf(pt2px((float)cs[4])),
									String.valueOf(pt2px((float)(pageMediaHeight-cs[5])))));
							break;
						case PathIterator.SEG_CLOSE:
							sb.append("Z ");
							break;
						default:
							break;
						}
						pi.next();
					}
					sb.append("\" /></clipPath>\n");
					// The image is wrapped in a group clipped by that path, so only its visible
					// part shows.
					sb.append(String.format("<g clip-path=\"url(#image_mask_%03d_%04d)\">\n", pageNum, imageCount));
					//-------------------------------------------------------------------------
					sb.append("<image ");
					// The image is laid out unrotated over its rectangle, with y at its top edge
					// (media height minus maxY). Any rotation or mirroring comes from the
					// transform attribute.
					sb.append(String.format("x=\"%s\" y=\"%s\" " , pt2px(minX), pt2px(pageMediaHeight-maxY)));
					sb.append(String.format("width=\"%s\" height=\"%s\" ", pt2px(Math.abs(maxX-minX)), pt2px(Math.abs(maxY-minY))));

					// SVG applies a transform list right to left. The image is first rotated about
					// its lower-left corner. scale(1 -1) then mirrors about y = 0, and the
					// translate by twice the corner's y moves it back, so the result is a mirror
					// about the corner's own line.
					if (flipped) {
						sb.append(String.format("transform=\"translate(0 %s) scale(1 -1) rotate(%s %s %s)\" ",
								pt2px((pageMediaHeight-minY)*2), -angle, pt2px(minX), pt2px(pageMediaHeight-minY)));
					}
					else if (angle != 0) {
						// Unmirrored images are only rotated, about the same lower-left corner. An
						// angle of exactly 0 adds no transform.
						sb.append(String.format("transform=\"rotate(%s %s %s)\" ", angle, pt2px(minX), pt2px(pageMediaHeight-minY)));
					}
					sb.append("preserveAspectRatio=\"none\" ");
					sb.append(String.format("xlink:href=\"rawImages/%03d_%04d.png\" ", pageNum, imageCount));
					sb.append("/>\n</g>\n");
				}else if(element instanceof PathElement) {
					//ベクター図形
					sb.append("<desc>path</desc>\n");
					pathCount++;
					PathElement pe = (PathElement) element;

					//-----------------------Clip-----------------------
					Area clipping = pe.getClipping();
					// A path may have no clip. Then no group is opened, and the closing tag after
					// the path is skipped by the same test.
					if(clipping != null) {
						PathIterator pi = clipping.getPathIterator(null);
						double[] cs = new double[6];
						sb.append(String.format("<clipPath id=\"path_mask_%03d_%04d\"><path d=\"",pageNum, pathCount));
						while (!pi.isDone()) {
							switch (pi.currentSegment(cs)){
							case PathIterator.SEG_MOVETO:
								sb.append(String.format("M%s,%s ",
										String.valueOf(pt2px((float)cs[0])),
										String.valueOf(pt2px((float)(pageMediaHeight-cs[1])))));
								break;
							case PathIterator.SEG_LINETO:
								sb.append(String.format("L%s,%s ",
										String.valueOf(pt2px((float)cs[0])),
										String.valueOf(pt2px((float)(pageMediaHeight-cs[1])))));
								break;
							case PathIterator.SEG_QUADTO:
								sb.append(String.format("Q%s,%s,%s,%s ",
										String.valueOf(pt2px((float)cs[0])),
										String.valueOf(pt2px((float)(pageMediaHeight-cs[1]))),
										String.valueOf(pt2px((float)cs[2])),
										String.valueOf(pt2px((float)(pageMediaHeight-cs[3])))));
								break;
							case PathIterator.SEG_CUBICTO:
								sb.append(String.format("C%s,%s,%s,%s,%s,%s ",
										String.valueOf(pt2px((float)cs[0])),
										String.valueOf(pt2px((float)(pageMediaHeight-cs[1]))),
										String.valueOf(pt2px((float)cs[2])),
										String.valueOf(pt2px((float)(pageMediaHeight-cs[3]))),
										String.valueOf(pt2px((float)cs[4])),
										String.valueOf(pt2px((float)(pageMediaHeight-cs[5])))));
								break;
							case PathIterator.SEG_CLOSE:
								sb.append("Z ");
								break;
							default:
								break;
							}
							pi.next();
						}
						sb.append("\" /></clipPath>\n");
						sb.append(String.format("<g clip-path=\"url(#path_mask_%03d_%04d)\">\n", pageNum, pathCount));
					}
					//-------------------------------------------------------------------------

					sb.append("<path d=\"");

					GeneralPath s = pe.getPath();
					PathIterator pi = s.getPathIterator(null);
					double[] cs = new double[6];
					while (!pi.isDone()) {
						switch (pi.currentSegment(cs)){
						case PathIterator.SEG_MOVETO:
							sb.append(String.format("M%s,%s ",
									String.valueOf(pt2px((float)cs[0])),
									String.valueOf(pt2px((float)(pageMediaHeight-cs[1])))));
							break;
						case PathIterator.SEG_LINETO:
							sb.append(String.format("L%s,%s ",
									String.valueOf(pt2px((float)cs[0])),
									String.valueOf(pt2px((float)(pageMediaHeight-cs[1])))));
							break;
						case PathIterator.SEG_QUADTO:
							sb.append(String.format("Q%s,%s,%s,%s ",
									String.valueOf(pt2px((float)cs[0])),
									String.valueOf(pt2px((float)(pageMediaHeight-cs[1]))),
									String.valueOf(pt2px((float)cs[2])),
									String.valueOf(pt2px((float)(pageMediaHeight-cs[3])))));
							break;
						case PathIterator.SEG_CUBICTO:
							sb.append(String.format("C%s,%s,%s,%s,%s,%s ",
									String.valueOf(pt2px((float)cs[0])),
									String.valueOf(pt2px((float)(pageMediaHeight-cs[1]))),
									String.valueOf(pt2px((float)cs[2])),
									String.valueOf(pt2px((float)(pageMediaHeight-cs[3]))),
									String.valueOf(pt2px((float)cs[4])),
									String.valueOf(pt2px((float)(pageMediaHeight-cs[5])))));
							break;
						case PathIterator.SEG_CLOSE:
							sb.append("Z ");
							break;
						default:
							break;
						}
						pi.next();
					}

					// When fill and stroke are both on and the fill colour cannot convert to RGB,
					// fill opacity drops to 0 so the black fallback stays invisible. A stroke
					// colour that cannot convert is drawn black at its own opacity.
					if(pe.isFill()&&pe.isStroke()){
						int fillColorRGB = 0,strokeColorRGB = 0;
						double fillAlpha = pe.getAlphaFill(), strokeAlpha = pe.getAlphaStroke();
						try {
							fillColorRGB = pe.getFillColor().toRGB();
						}catch (UnsupportedOperationException ex){
							System.out.println("Unsupported fill color: "+pe.getFillColor());
							fillAlpha = 0.0;
						}
						try {
							strokeColorRGB = pe.getStrokeColor().toRGB();
						}catch (UnsupportedOperationException ex){
							System.out.println("Unsupported stroking color: "+pe.getStrokeColor());
						}
						sb.append("\" fill=\"#" + String.format("%06X", fillColorRGB) + "\" fill-opacity=\"" + String.valueOf(fillAlpha)
						+ "\" stroke=\"#" + String.format("%06X", strokeColorRGB) + "\" stroke-opacity=\"" + String.valueOf(strokeAlpha)
						+ "\" stroke-width=\"" + String.valueOf(pe.getStrokWidth()) + "\" ");
					}
					else if(!pe.isFill()&&pe.isStroke()) {
						int strokeColorRGB = 0;
						try {
							strokeColorRGB = pe.getStrokeColor().toRGB();
						}catch (UnsupportedOperationException ex){
							System.out.println("Unsupported stroking color: "+pe.getStrokeColor());
						}
						// For stroke only, fill is set to none so SVG's default black fill does
						// not cover the shape.
						sb.append("\" fill=\"none\" stroke=\"#" + String.format("%06X", strokeColorRGB) + "\" stroke-opacity=\"" + String.valueOf(pe.getAlphaStroke())
						+ "\" stroke-width=\"" + String.valueOf(pe.getStrokWidth()) + "\" ");
					}
					else {
						// This branch is also taken when neither fill nor stroke is set, so such a
						// path is written as filled.
						int fillColorRGB = 0;
						double fillAlpha = pe.getAlphaFill();
						try {
							fillColorRGB = pe.getFillColor().toRGB();
						}catch (UnsupportedOperationException ex){
							System.out.println("Unsupported fill color: "+pe.getFillColor());
							fillAlpha = 0.0;
						}
						sb.append("\" fill=\"#" + String.format("%06X", fillColorRGB) + "\" fill-opacity=\"" + String.valueOf(fillAlpha) + "\" ");
					}

					// 破線
					if(pe.getDashArray().length > 0) {
						// Dash lengths are adjusted by the line width: the first entry gains it
						// and every later entry loses it. With dashes [3, 2] and width 1, the
						// output is "4.0 1.0".
						sb.append("stroke-dasharray=\"");
						sb.append(String.valueOf(pe.getDashArray()[0] + pe.getStrokWidth()) + " ");
						for(int j=1;j<pe.getDashArray().length;j++) {
							// Subtract the line width
							sb.append(String.valueOf(pe.getDashArray()[j] - pe.getStrokWidth()) + " ");
						}
						sb.append("\" ");
					}

					sb.append(" />\n");

					//-----------------------Clip-----------------------
					if(clipping != null)sb.append("</g>\n");
					//-------------------------------------------------------------------------
				}else if(element instanceof Shading) {
					//シェーディング
					sb.append("<desc>shading</desc>\n");

					// A shading is drawn as a black rectangle over the bounds of its clip, clipped
					// to the clip shape. The shading's own colours are not written.
					shadingCount++;
					Shading sh = (Shading) element;

					//-----------------------Clip-----------------------
					Area clipping = sh.getClipping();

					// This clip is also read with no null test, so a Shading element must carry a
					// clip area.
					PathIterator pi = clipping.getPathIterator(null);
					double[] cs = new double[6];
					sb.append(String.format("<clipPath id=\"shading_mask_%03d_%04d\"><path d=\"",pageNum, shadingCount));
					while (!pi.isDone()) {
						switch (pi.currentSegment(cs)){
						case PathIterator.SEG_MOVETO:
							sb.append(String.format("M%s,%s ",
									String.valueOf(pt2px((float)cs[0])),
									String.valueOf(pt2px((float)(pageMediaHeight-cs[1])))));

							break;
						case PathIterator.SEG_LINETO:
							sb.append(String.format("L%s,%s ",
									String.valueOf(pt2px((float)cs[0])),
									String.valueOf(pt2px((float)(pageMediaHeight-cs[1])))));
							break;
						case PathIterator.SEG_QUADTO:
							sb.append(String.format("Q%s,%s,%s,%s ",
									String.valueOf(pt2px((float)cs[0])),
									String.valueOf(pt2px((float)(pageMediaHeight-cs[1]))),
									String.valueOf(pt2px((float)cs[2])),
									String.valueOf(pt2px((float)(pageMediaHeight-cs[3])))));
							break;
						case PathIterator.SEG_CUBICTO:
							sb.append(String.format("C%s,%s,%s,%s,%s,%s ",
									String.valueOf(pt2px((float)cs[0])),
									String.valueOf(pt2px((float)(pageMediaHeight-cs[1]))),
									String.valueOf(pt2px((float)cs[2])),
									String.valueOf(pt2px((float)(pageMediaHeight-cs[3]))),
									String.valueOf(pt2px((float)cs[4])),
									String.valueOf(pt2px((float)(pageMediaHeight-cs[5])))));
							break;
						case PathIterator.SEG_CLOSE:
							sb.append("Z ");
							break;
						default:
							break;
						}
						pi.next();
					}
					sb.append("\" /></clipPath>\n");
					Rectangle2D bbox = clipping.getBounds2D();
					double x = bbox.getMinX();
					double y = bbox.getMaxY();
					double h = bbox.getHeight();
					double w = bbox.getWidth();
					sb.append(String.format("<g clip-path=\"url(#shading_mask_%03d_%04d)\">\n",pageNum, shadingCount));
					//-------------------------------------------------------------------------
					sb.append("<rect ");
					// y comes from the bounds' maxY, so the rectangle's top edge lands at the
					// media height minus maxY.
					sb.append("x=\"" + pt2px((float) x) + "\" y=\"" + pt2px((float) (pageMediaHeight - y)) + "\" ");
					sb.append("width=\"" + pt2px((float) w) + "\" height=\"" + pt2px((float) h) + "\" ");
					sb.append("fill=\"#000000\" ");
					sb.append("/>\n</g>\n");
				}
			}
			sb.append("</svg>\n");
			// The whole page is built in memory and written at once as UTF-8, named by page
			// number, for example 005.svg.
			OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(new File(dir + File.separator + String.format("%03d", pageNum) + ".svg")), "UTF-8");
			osw.write(sb.toString());
			osw.close();
		}
	}

	// 中間ファイルから簡略化したPDFファイルを生成する。
	public void createPDF(File output) throws IOException {
		// Rebuilds the pages as a new PDF. First each glyph outline, bitmap glyph, image and path
		// is drawn in element order and shadings are skipped. Then all characters are written
		// again as text with zero fill opacity, so the page keeps its drawn look and also carries
		// extractable text.
		PDDocument outDoc = new PDDocument();

		File udFontFile = new File("C:/Windows/Fonts/UDDigiKyokashoN-R.ttc");
		// Fonts come from a TrueType collection at a fixed path. The same face is embedded twice,
		// once for horizontal writing and once for vertical writing.
		TrueTypeCollection collection = new TrueTypeCollection(udFontFile);
		// Embedded as a subset, and the collection is closed only after the document has been
		// saved.
		PDType0Font font = PDType0Font.load(outDoc,
				collection.getFontByName("UDDigiKyokashoNP-R"), true);
		PDType0Font verticalFont = PDType0Font.loadVertical(outDoc,
				collection.getFontByName("UDDigiKyokashoNP-R"), true);
		// Characters whose first unit is in Basic Latin use the standard Helvetica font instead.
		PDType1Font latinFont = PDType1Font.HELVETICA;
		// The rawImages folder next to the output PDF, under svg with SVG output, where
		// extractRawImage writes the images.
		String rawImageDir = output.getParent() + File.separatorChar + (outputSVG ? "svg" + File.separatorChar : "") + "rawImages" + File.separatorChar;

		for(int i = 0; i< pages.size(); i++) {
			int pageNum = i+start;
			//ページサイズ指定(表示領域に対する座標と画像の拡張方法を指定)
			PDPage page = new PDPage();
			// The new page takes the rotated boxes as its media and crop boxes, and no rotation is
			// set on it.
			page.setMediaBox(pageMediaRect.get(i));
			page.setCropBox(pageCropRect.get(i));
			// Each page gets one content stream, which is closed before the page is added.
			PDPageContentStream contentStream = new PDPageContentStream(outDoc, page);

			List<Element> elements = pages.get(i);
			int imageCount = 0;
			int bmpCharCount = 0;

			//文字形状・画像・図形の書き込み
			for(Element element:elements){
				if(element instanceof CharacterData) {
					CharacterData c = (CharacterData)element;
					// Vector glyphs whose actual bounds lack a positive width and a positive
					// height are skipped entirely. A drawn glyph is filled with the character's
					// colour.
					if(c.getBitmap()==null) {
						//通常の文字

						if(!(c.getActualGlyphBounds().getHeight()>0&&c.getActualGlyphBounds().getWidth()>0))continue;

						contentStream.setNonStrokingColor(c.getColor());

						//テキスト
						Shape s = c.getGlyphShape();
						PathIterator pi = s.getPathIterator(null);
						double[] cs = new double[6];
						while (!pi.isDone()) {
							switch (pi.currentSegment(cs)){
							case PathIterator.SEG_MOVETO:
								contentStream.moveTo((float)cs[0], (float)cs[1]);
								break;
							case PathIterator.SEG_LINETO:
								contentStream.lineTo((float)cs[0], (float)cs[1]);
								break;
							case PathIterator.SEG_QUADTO:
								contentStream.curveTo1((float)cs[0], (float)cs[1], (float)cs[2], (float)cs[3]);
								break;
							case PathIterator.SEG_CUBICTO:
								contentStream.curveTo((float)cs[0], (float)cs[1], (float)cs[2], (float)cs[3], (float)cs[4], (float)cs[5]);
								break;
							case PathIterator.SEG_CLOSE:
								contentStream.closePath();
								break;
							default:
								break;
							}
							pi.next();
						}
						// Fills with the non-zero winding rule. The loop then continues, so the
						// bitmap handling below is reached only for bitmap glyphs.
						contentStream.fill();
						continue;
					} else{
						// Counted even when raw images are off, so the numbers stay aligned with
						// extractRawImage's file names.
						bmpCharCount++;
					}
					// Without raw images, a bitmap glyph draws nothing here, though it still gets
					// an invisible text entry later.
					if(outputRawImage) {

						//ビットマップ文字
						contentStream.saveGraphicsState();
						// The file is read from rawImageDir.
						// extractRawImage must have run first, which is why main forces
						// outputRawImage on for PDF output and calls it before createPDF.
						String tmpPath = rawImageDir + String.format("c%03d_%04d.png", pageNum, bmpCharCount);

						// If the PNG is missing, createFromFile throws IOException, which ends
						// createPDF.
						PDImageXObject pdImage = PDImageXObject.createFromFile(tmpPath, outDoc);
						Matrix m = new Matrix();
						Rectangle2D agb = c.getActualGlyphBounds();
						// Translating to the bounds' lower-left corner and scaling by width and
						// height maps the image's unit square onto the glyph bounds.
						m.translate((float) agb.getMinX(), (float) agb.getMinY());
						m.scale((float) agb.getWidth(), (float) agb.getHeight());

						contentStream.drawImage(pdImage,m);
						contentStream.restoreGraphicsState();
					}
					continue;
				}else if(element instanceof Image) {
					//画像
					imageCount++;
					// imageCount has already advanced, so the name built below is the one
					// extractRawImage wrote.
					if(outputRawImage) {
						Image image = (Image)element;

						// The clip is set inside a saved graphics state, so restoreGraphicsState
						// removes it and later elements are not clipped.
						contentStream.saveGraphicsState();
						Area clipping = image.getClipping();
						if(clipping != null) {
							PathIterator pi = clipping.getPathIterator(null);
							double[] cs = new double[6];
							while (!pi.isDone()) {
								switch (pi.currentSegment(cs)){
								case PathIterator.SEG_MOVETO:
									contentStream.moveTo((float)cs[0], (float)cs[1]);
									break;
								case PathIterator.SEG_LINETO:
									contentStream.lineTo((float)cs[0], (float)cs[1]);
									break;
								case PathIterator.SEG_QUADTO:
									contentStream.curveTo1((float)cs[0], (float)cs[1], (float)cs[2], (float)cs[3]);
									break;
								case PathIterator.SEG_CUBICTO:
									contentStream.curveTo((float)cs[0], (float)cs[1], (float)cs[2], (float)cs[3], (float)cs[4], (float)cs[5]);
									break;
								case PathIterator.SEG_CLOSE:
									contentStream.closePath();
									break;
								default:
									break;
								}
								pi.next();
							}
							// Makes the path just traced the clipping path, which limits the image
							// drawn next.
							contentStream.clip();
						}

						String tmpPath = rawImageDir + String.format("%03d_%04d.png", pageNum, imageCount);

						PDImageXObject pdImage = PDImageXObject.createFromFile(tmpPath, outDoc);
						AffineTransform at = image.getAffineTransform();
						// The image's stored transform is used directly as the drawing matrix, so
						// the image's unit square is mapped through it.
						contentStream.drawImage(pdImage,new Matrix(at));
						contentStream.restoreGraphicsState();
					}
					continue;
				}else if(element instanceof PathElement) {
					//ベクター図形
					PathElement pe = (PathElement) element;
					// Saves the state so that the clip, line width, dash and colours set for this
					// path end with it.
					contentStream.saveGraphicsState();

					//-----------------------Clip-----------------------
					Area clipping = pe.getClipping();
					if(clipping != null) {
						PathIterator pi = clipping.getPathIterator(null);
						double[] cs = new double[6];
						while (!pi.isDone()) {
							switch (pi.currentSegment(cs)){
							case PathIterator.SEG_MOVETO:
								contentStream.moveTo((float)cs[0], (float)cs[1]);
								break;
							case PathIterator.SEG_LINETO:
								contentStream.lineTo((float)cs[0], (float)cs[1]);
								break;
							case PathIterator.SEG_QUADTO:
								contentStream.curveTo1((float)cs[0], (float)cs[1], (float)cs[2], (float)cs[3]);
								break;
							case PathIterator.SEG_CUBICTO:
								contentStream.curveTo((float)cs[0], (float)cs[1], (float)cs[2], (float)cs[3], (float)cs[4], (float)cs[5]);
								break;
							case PathIterator.SEG_CLOSE:
								contentStream.closePath();
								break;
							default:
								break;
							}
							pi.next();
						}
						contentStream.clip();
					}
					//-------------------------------------------------------------------------

					GeneralPath s = pe.getPath();
					PathIterator pi = s.getPathIterator(null);
					double[] cs = new double[6];
					while (!pi.isDone()) {
						switch (pi.currentSegment(cs)){
						case PathIterator.SEG_MOVETO:
							contentStream.moveTo((float)cs[0], (float)cs[1]);
							break;
						case PathIterator.SEG_LINETO:
							contentStream.lineTo((float)cs[0], (float)cs[1]);
							break;
						case PathIterator.SEG_QUADTO:
							contentStream.curveTo1((float)cs[0], (float)cs[1], (float)cs[2], (float)cs[3]);
							break;
						case PathIterator.SEG_CUBICTO:
							contentStream.curveTo((float)cs[0], (float)cs[1], (float)cs[2], (float)cs[3], (float)cs[4], (float)cs[5]);
							break;
						case PathIterator.SEG_CLOSE:
							contentStream.closePath();
							break;
						default:
							break;
						}
						pi.next();
					}
					// Width and dash matter only when the path is stroked. They are set every time
					// and undone by the restore below.
					contentStream.setLineWidth(pe.getStrokWidth());
					contentStream.setLineDashPattern(pe.getDashArray(),0);
					if(pe.isFill()&&pe.isStroke()){
						PDColor strokeColor = pe.getStrokeColor(), fillColor = pe.getFillColor();
						// Pattern colours are reported and replaced with black in device RGB.
						if(strokeColor.isPattern()) {
							System.out.println("Unsupported stroking color (CreatePDF): " + strokeColor);
							strokeColor = new PDColor(new float[]{0,0,0},PDDeviceRGB.INSTANCE);
						}
						if(fillColor.isPattern()) {
							System.out.println("Unsupported fill color (CreatePDF): " + fillColor);
							fillColor = new PDColor(new float[]{0,0,0},PDDeviceRGB.INSTANCE);
						}
						contentStream.setStrokingColor(strokeColor);
						contentStream.setNonStrokingColor(fillColor);
						contentStream.fillAndStroke();
					}
					else if(!pe.isFill()&&pe.isStroke()) {
						PDColor strokeColor = pe.getStrokeColor();
						if(strokeColor.isPattern()) {
							System.out.println("Unsupported stroking color (CreatePDF): " + strokeColor);
							strokeColor = new PDColor(new float[]{0,0,0},PDDeviceRGB.INSTANCE);
						}
						contentStream.setStrokingColor(strokeColor);
						contentStream.stroke();
					}
					else {
						PDColor fillColor = pe.getFillColor();
						if(fillColor.isPattern()) {
							System.out.println("Unsupported fill color (CreatePDF): " + fillColor);
							fillColor = new PDColor(new float[]{0,0,0},PDDeviceRGB.INSTANCE);
						}
						contentStream.setNonStrokingColor(fillColor);
						contentStream.fill();
					}
					// Ends the state saved above, dropping this path's clip and settings.
					contentStream.restoreGraphicsState();
					continue;
				}else if(element instanceof Shading) {
					//シェーディング
					continue;
				}
			}
			// Set after all graphics and outside any saved state, so it applies to every text
			// object that follows on the page. Zero non-stroking alpha makes the filled text
			// invisible.
			PDExtendedGraphicsState state = new PDExtendedGraphicsState();
			state.setNonStrokingAlphaConstant(0f);
			contentStream.setGraphicsStateParameters(state);
			//通常文字の書き込み
			for(Element element:elements) {
				// Every character, vector or bitmap, gets a text entry, in element order.
				if(element instanceof CharacterData) {
					CharacterData c = (CharacterData)element;
					contentStream.beginText();
					// Vertical characters use the vertical font. Other characters pick a font by
					// the Unicode block of their first character.
					if(c.isVertical()) {
						contentStream.setFont(verticalFont, 1);
					}
					else if(c.getUnicode().length() > 0 && Character.UnicodeBlock.of(c.getUnicode().charAt(0)) == Character.UnicodeBlock.BASIC_LATIN){
						contentStream.setFont(latinFont, 1);
					}
					else {
						contentStream.setFont(font, 1);
					}
					// The font size is 1, so the character's matrix alone supplies size, position
					// and direction.
					contentStream.setTextMatrix(c.getMatrix());
					contentStream.setNonStrokingColor(c.getColor());
					// Any failure in showText is ignored, for example a character the font cannot
					// encode. endText still runs, so the stream stays valid and only that text is
					// lost.
					try {
						contentStream.showText(c.getUnicode());
					}
					catch(Exception ex) {
					}
					contentStream.endText();
				}
			}

			contentStream.close();
			outDoc.addPage(page);
		}
		// Saving writes the font subsets, and only then is the collection closed.
		outDoc.save(output);
		outDoc.close();
		collection.close();
	}

	/**
	 * Command-line entry point. It parses options, sets the static flags and loads the page range.
	 * It then calls the chosen writers in a fixed order and finally closes the source document.
	 */
	public static void main(String[] args) throws IOException, XMLStreamException {
		Options options = new Options();
		options.addOption(Option.builder("i").required().longOpt("input")
				.hasArg().argName("Input PDF file").desc("Input File(PDF)").build());
		options.addOption(Option.builder("o").longOpt("output").hasArg().
				argName("Output Directory").desc("Output Directory").build());
		options.addOption(Option.builder("s").longOpt("start").
				hasArg().argName("Start Page").desc("Start Page").build());
		options.addOption(Option.builder("e").longOpt("end").hasArg().
				argName("End Page").desc("End Page").build());
		options.addOption(Option.builder("x").longOpt("xml").
				argName("XML").desc("Create XML file").build());
		options.addOption(Option.builder("q").longOpt("quickXml").
				argName("QXML").desc("Create character only XML file").build());
		options.addOption(Option.builder("r").longOpt("rawImage").
				argName("rawImage").desc("Extract Raw Image").build());
		options.addOption(Option.builder("p").longOpt("preview").
				argName("Preview").desc("Create Preview File").build());
		options.addOption(Option.builder("c").longOpt("createRenderingImage").
				argName("createRenderingImage").desc("Create Rendering Image File").build());
		options.addOption(Option.builder("g").longOpt("svg").
				argName("createSVG").desc("Create SVG File").build());
		options.addOption(Option.builder("m").longOpt("remake").
				argName("remakePDF").desc("Remake PDF File").build());
		options.addOption(Option.builder("d").hasArg().longOpt("dpi").
				argName("DPI of image files").desc("DPI of image files").build());
		options.addOption(Option.builder("sd").hasArg().longOpt("svg_dpi").
				argName("DPI of SVG files").desc("DPI of SVG files").build());
		options.addOption(Option.builder("sh").longOpt("processShading").
				argName("Process shadings").desc("Process shadings").build());

		HelpFormatter helpFormatter = new HelpFormatter();
		// A null comparator keeps the options in the order they were added when help is printed.
		helpFormatter.setOptionComparator(null);
		CommandLineParser parser = new DefaultParser();

		try {
			CommandLine cmd = parser.parse(options, args);
			File file = new File(cmd.getOptionValue("i"));
			// Without -o, output goes to the input file's own folder.
			File output  = new File(cmd.getOptionValue("o", FilenameUtils.getFullPath(file.getAbsolutePath())));
			// -1 leaves the range open, and the constructor turns it into the first or last page.
			int start = Integer.valueOf(cmd.getOptionValue("s", "-1"));
			int end = Integer.valueOf(cmd.getOptionValue("e", "-1"));
			int dpi = Integer.valueOf(cmd.getOptionValue("d", "300"));
			svg_dpi = Float.valueOf(cmd.getOptionValue("sd", "96"));

			boolean outputXML=cmd.hasOption("x"), outputQuickXML=cmd.hasOption("q"), outputPreviewImage=cmd.hasOption("p");
			boolean outputRenderImage=cmd.hasOption("c");
			outputRawImage=cmd.hasOption("r"); outputSVG=cmd.hasOption("g"); outputPDF=cmd.hasOption("m");
			processShading = cmd.hasOption("sh");
			// When no output option is given, the default set is XML, raw images, SVG and page
			// renderings. They are written into a new folder beside the input, named after it with
			// a .cont suffix. Only this default folder is created here.
			if(!outputXML && !outputQuickXML && !outputRawImage && !outputPreviewImage && !outputRenderImage && !outputSVG && !outputPDF){
				outputXML = true; outputRawImage = true; outputSVG = true; outputPDF = false;
				outputPreviewImage = false;
				outputRenderImage = true;
				output = new File(FilenameUtils.getFullPath(file.getAbsolutePath()) + File.separator + FilenameUtils.getBaseName(file.getName()) + ".cont" );
				output.mkdirs();
			}

			// quick is true only when none of XML, SVG or PDF output is requested.
			if(outputXML || outputSVG || outputPDF){
				quick = false;
			}
			else{
				quick = true;
			}

			// createPDF reads bitmap glyphs and images from the PNG files, so PDF output turns raw
			// extraction on.
			if(outputPDF){
				outputRawImage = true;
			}

			long startTime = System.currentTimeMillis();

			System.out.println("Parsing PDF....");
			// All parsing happens here, before any output, and the writers below only read the
			// result.
			ContentExtracter contentsExtracter = new ContentExtracter(file, start, end);

			if(outputXML) {
				System.out.println("Creating XML file....");
				String baseName = FilenameUtils.getBaseName(file.getName());
				String xmlFileName = baseName + ".xml";
				File xmlFile = new File(output + File.separator + xmlFileName);
				contentsExtracter.createXML(xmlFile);
			}
			if(outputQuickXML) {
				System.out.println("Creating character only XML file....");
				String baseName = FilenameUtils.getBaseName(file.getName());
				String xmlFileName = baseName + "_char_only" + ".xml";
				File xmlFile = new File(output + File.separator + xmlFileName);
				contentsExtracter.createQuickXML(xmlFile);
			}
			// Runs before createSVG and createPDF, which link to or read the files it writes.
			if(outputRawImage) {
				System.out.println("Extracting image file....");
				contentsExtracter.extractRawImage(output);
			}
			if(outputPreviewImage) {
				System.out.println("Creating preview image file....");
				contentsExtracter.writePreviewImage(dpi, output);
			}
			if(outputRenderImage){
				System.out.println("Creating image of pages....");
				contentsExtracter.writeRenderingImage(dpi, output);
			}
			if(outputSVG) {
				System.out.println("Creating SVG of pages....");
				contentsExtracter.createSVG(output);
			}

			if(outputPDF) {
				System.out.println("Remaking PDF of pages....");
				String baseName = FilenameUtils.getBaseName(file.getName());
				String pdfFileName = baseName + "_remake" + ".pdf";
				File pdfFile = new File(output + File.separator + pdfFileName);
				contentsExtracter.createPDF(pdfFile);
			}
			// Closed last, because the writers still read pages from the document and render from
			// it.
			contentsExtracter.doc.close();

			System.out.println("Finished.");
			NumberFormat nfNum = NumberFormat.getNumberInstance();
			long endTime = System.currentTimeMillis();
			System.out.print("(Memory: " + nfNum.format(Runtime.getRuntime().totalMemory()) + " bytes, ");
			System.out.println("Time： " + nfNum.format(endTime - startTime) + " ms)");

		} catch (ParseException | NumberFormatException  ex) {
			// Bad options, a missing -i, or a non-numeric page or DPI value print usage. Other
			// errors propagate out of main.
			helpFormatter.printHelp("contentsExtracter", options,true);
		}
	}
}
