/*
 * Loads a PDF with PDFBox and runs a custom graphics stream engine over a page range, collecting
 * character, image and path elements into one list per page. It then writes whichever outputs the
 * command-line flags select: an XML description, the embedded images as PNG files, preview renders
 * with element outlines drawn on top, and plain page renders. The constructor parses the document
 * and fills the element lists. The output methods read those lists together with the open document
 * and renderer, so they must run before the document is closed, which main does last.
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
 * Class for extracting contents in PDF document
 */
public class ContentsExtracter {
    private File pdfFile;
    protected PDFParser pp;
    protected PDDocument doc;
    protected PDFRenderer render;
    /**
     * One element list per page in the range, in the order the engine reported them; index 0 holds
     * page start, so document page = list index + start.
     */
    private List<List<Element>> pages;
    /**
     * Zero-based, inclusive document page indices; a negative value on entry is replaced in
     * InitPDF by the first or last page.
     */
    private int start;
    private int end;

    /**
     * Outline colours for the preview images drawn by writeImage.
     */
    private final Paint colorImage = Color.BLUE;
    private final Paint colorChar = Color.CYAN;
    private final Paint colorActualChar = Color.GREEN;
    private final Paint colorPath = Color.orange;

    /**
     * Checks that the file exists before any parsing, so a missing file fails with a
     * FileNotFoundException that has no message. InitPDF then loads the document and fills pages,
     * so a constructed object is ready for every output method.
     */
    public ContentsExtracter(File pdfFile, int start, int end) throws IOException {
        this.pdfFile = pdfFile;
        this.start = start;
        this.end = end;
        if(!pdfFile.exists()){
            throw new FileNotFoundException();
        }
        InitPDF();
    }

    /**
     * Returns the internal list itself, so callers share it with this object.
     */
    public List<List<Element>> getPdfData() {
        return pages;
    }

    /**
     * get rendered image file (BufferedImage)
     *
     * @param dpi DPI of Image file
     * @return rendered Image
     * @throws IOException
     */
    public BufferedImage[] getPageImages(int dpi) throws IOException {
        // The array has one slot per page in the range; for example start 2 and end 4 give three
        // images, with images[0] rendered from document page 2.
        BufferedImage[] images = new BufferedImage[end - start + 1];
        for (int i = start; i < end + 1; i++) {
            images[i - start] = render.renderImageWithDPI(i, dpi);
        }
        return images;
    }

    /**
     * initialize fields of PDF document and parse PDF document
     *
     * @throws IOException
     */
    private void InitPDF() throws IOException {
        // The free heap at this moment sets the budget: 80% of it is given to PDFBox as the
        // main-memory limit of a mixed setting, which can spill to temporary files beyond that.
        long max = Runtime.getRuntime().freeMemory();
        MemoryUsageSetting memoryUsageSetting = MemoryUsageSetting.setupMixed((long) (max * 0.8));
        doc = PDDocument.load(pdfFile, memoryUsageSetting);
        // A negative start means the first page and a negative end means the last; for a 10-page
        // document, end -1 becomes 9.
        if (start < 0) start = 0;
        if (end < 0) end = doc.getNumberOfPages() - 1;
        render = new PDFRenderer(doc);
        // The engine records paths and keeps image pixels only with these set.
        ContentExtracter.quick = false;
        ContentExtracter.outputRawImage = true;
        pages = new ArrayList<>();
        for (int i = start; i < end + 1; i++) {
            // The empty list is added first so that pages.get(i - start) hands the engine this
            // page's list, which run() fills in place.
            pages.add(new ArrayList<>());
            CustomGraphicsStreamEngine customGraphicsStreamEngine = new CustomGraphicsStreamEngine(doc.getPage(i), pages.get(i - start));
            customGraphicsStreamEngine.run();
        }
    }

    /**
     * create XML file of PDF document
     *
     * @param xmlFile XML file path
     * @throws XMLStreamException
     */
    @SuppressWarnings("Duplicates")
    private void createXML(File xmlFile) throws XMLStreamException {
        // Try-with-resources closes the file stream; the XML writer itself is closed explicitly
        // before the stream.
        try (OutputStream out = new FileOutputStream(xmlFile)) {
            XMLOutputFactory outputFactory = XMLOutputFactory.newInstance();
            XMLStreamWriter writer = outputFactory.createXMLStreamWriter(out, "utf-8");

            writer.writeStartDocument();
            writer.writeStartElement("PDF");
            writer.writeAttribute("name", pdfFile.getName());

            writer.writeStartElement("pages");
            // pageNum is the page count of the whole document, not the size of the extracted
            // range.
            writer.writeAttribute("pageNum", String.valueOf(doc.getNumberOfPages()));

            for (int i = 0; i < pages.size(); i++) {
                writer.writeStartElement("page");
                // Number counts from 1 within the range, so with start 4 the first page written is
                // Number 1 while its size comes from document page 4.
                writer.writeAttribute("Number", String.valueOf(i + 1));
                PDPage page = doc.getPage(i + start);
                PDRectangle rect = page.getBBox();
                writer.writeAttribute("size", String.format("%f,%f,%f,%f",
                        rect.getLowerLeftX(), rect.getLowerLeftY(),
                        rect.getWidth(), rect.getHeight()));

                List<Element> elements = pages.get(i);
                // Counts images on this page for their Number attribute; an AtomicInteger is used
                // because the lambda below can only capture effectively final variables.
                AtomicInteger n = new AtomicInteger();

                // Writer calls throw the checked XMLStreamException, which a forEach lambda cannot
                // pass on, so each branch catches, prints the stack trace and goes on to the next
                // element.
                elements.forEach(element -> {
                    if (element instanceof CharacterData) {
                        CharacterData c = (CharacterData) element;
                        try {
                            writer.writeStartElement("char");

                            writer.writeAttribute("unicode", c.getUnicode());
                            writer.writeAttribute("fontName", c.getFontName());
                            // The vertical attribute appears only for vertical characters; readers
                            // should treat its absence as false.
                            if (c.isVertical()) {
                                writer.writeAttribute("vertical", String.valueOf(c.isVertical()));
                            }

                            // Two boxes are written per character: the bounding box and the actual
                            // glyph bounds, each as X, Y, Width and Height.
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
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else if (element instanceof Image) {
                        Image image = (Image) element;
                        try {
                            writer.writeStartElement("image");
                            // Image numbers start at 1 on each page and count only images, so they
                            // stay consecutive even when characters or paths sit between them.
                            writer.writeAttribute("Number", String.valueOf(n.incrementAndGet()));
                            // The four corner points are written in index order 0 to 3 as returned
                            // by the image element.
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
                            writer.writeStartElement("rawSize");
                            writer.writeAttribute("Width", String.valueOf(image.getRawSizeWidth()));
                            writer.writeAttribute("Height", String.valueOf(image.getRawSizeHeight()));
                            writer.writeEndElement();
                            writer.writeEndElement();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else if (element instanceof PathElement) {
                        try {
                            PathElement pathElement = (PathElement) element;
                            // A null transform makes the iterator return the path's stored
                            // coordinates unchanged.
                            PathIterator pathIterator = pathElement.getPath().getPathIterator(null);
                            double[] c = new double[6];
                            writer.writeStartElement("path");
                            while (!pathIterator.isDone()) {
                                // Only MOVE_TO and LINE_TO produce child elements, using the first
                                // coordinate pair in c; quadratic, cubic and close segments are
                                // passed over and leave no trace in the XML.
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
                                    case PathIterator.SEG_QUADTO:
                                        break;
                                    case PathIterator.SEG_CUBICTO:
                                        break;
                                    case PathIterator.SEG_CLOSE:
                                        break;
                                    default:
                                }
                                pathIterator.next();
                            }
                            writer.writeEndElement();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
                // Closes the page element; the two end calls after the loop close pages and then
                // PDF, in the reverse of their opening order.
                writer.writeEndElement();
            }
            writer.writeEndElement();
            writer.writeEndElement();
            writer.writeEndDocument();
            writer.flush();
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
     * extract and save images in PDF document
     *
     * @param output Output directory
     * @throws IOException
     */
    private void extractRawImage(File output) throws IOException {
        // Each page in the range gets its own directory named by its three-digit index within the
        // range, for example output/001.
        for (int i = 0; i < pages.size(); i++) {
            AtomicInteger n = new AtomicInteger();
            File dir = new File(output.getCanonicalPath() + File.separator + String.format("%03d", i + 1));
            dir.mkdirs();
            List<Element> elements = pages.get(i);
            int pageNum = i + 1;
            // Only Image elements are saved; the counter advances just for them, so the first
            // page's files are 001_0001.png, 001_0002.png and so on.
            elements.stream().filter(e -> e instanceof Image).forEach(e -> {
                Image image = (Image) e;
                File imageFile = new File(dir + File.separator + String.format("%03d_%04d", pageNum, n.incrementAndGet()) + ".png");
                try {
                    // The pixel data is present because InitPDF set outputRawImage; a failed write
                    // is printed and the remaining images are still saved.
                    ImageIO.write(image.getImageData(), "png", imageFile);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            });
        }
    }

    /**
     * render pages of PDF document and save the image files
     *
     * @param dpi    DPI of image file
     * @param output Output directory
     * @throws IOException
     */
    private void writeRenderingImage(int dpi, File output) throws IOException {
        // Page renders go to output/image/NNN.png, where NNN is the 1-based index within the range
        // while the rendered page is i + start.
        File dir = new File(output + File.separator + "image");
        dir.mkdirs();
        for (int i = 0; i < pages.size(); i++) {
            File file = new File(dir + File.separator + String.format("%03d", i + 1) + ".png");
            BufferedImage img = render.renderImageWithDPI(i + start, dpi);
            ImageIO.write(img, "png", file);
        }
    }

    /**
     * save the image files which shows bounding box of each element
     *
     * @param dpi    DPI of image file
     * @param output Output directory
     * @throws IOException
     */
    @SuppressWarnings("Duplicates")
    private void writeImage(int dpi, File output) throws IOException {
        File dir = new File(output + File.separator + "preview");
        dir.mkdirs();

        for (int i = 0; i < pages.size(); i++) {
            // Each page is rendered first and the outlines are then drawn onto that same image
            // before it is written.
            BufferedImage img = render.renderImageWithDPI(i + start, dpi);
            Graphics2D gc = img.createGraphics();

            // The crop box of the page drawn is the scale reference. A page turned by 90 or 270
            // degrees is rendered, and its elements placed, with width and height swapped.
            PDPage page = doc.getPage(i + start);
            PDRectangle pageBox = page.getCropBox();
            // The ratio of image pixels to page units used below comes from this size; for a 612
            // by 792 box rendered at 300 DPI the image is about 2550 by 3300, a factor of about
            // 4.17.
            PDRectangle size = page.getRotation() % 180 == 0 ? pageBox
                    : new PDRectangle(pageBox.getLowerLeftY(), pageBox.getLowerLeftX(), pageBox.getHeight(), pageBox.getWidth());
            // The stroke is defined in user space, so under the scaling applied for images and
            // paths a width of 1 page unit becomes several pixels.
            gc.setStroke(new BasicStroke(1f));
            // Applied before any scaling, this offset shifts everything drawn by the box's
            // lower-left corner, which is zero for boxes at the origin.
            gc.translate(-size.getLowerLeftX(), -size.getLowerLeftY());

            List<Element> elements = pages.get(i);
            elements.forEach(e -> {
                if (e instanceof CharacterData) {
                    CharacterData c = (CharacterData) e;

                    Rectangle2D actualGlyphBounds = c.getActualGlyphBounds();
                    // Character boxes are converted to pixels by hand, not through the transform;
                    // PDF y grows upward and image y downward, so the top edge is height - y - h.
                    // For a 612 by 792 page at 3300 pixels high, y = 700 and h = 10 give y = 2916,
                    // h = 41 and a top edge of 343.
                    int x = (int) (img.getWidth() * (actualGlyphBounds.getX() / size.getWidth()));
                    int y = (int) (img.getHeight() * (actualGlyphBounds.getY() / size.getHeight()));
                    int w = (int) (img.getWidth() * (actualGlyphBounds.getWidth() / size.getWidth()));
                    int h = (int) (img.getHeight() * (actualGlyphBounds.getHeight() / size.getHeight()));
                    // The actual glyph bounds are drawn in green first, and the bounding box in
                    // cyan after them, so the bounding box lies on top where the two overlap.
                    gc.setPaint(colorActualChar);
                    gc.drawRect(x, img.getHeight() - y - h, w, h);

                    Rectangle2D boundignBox = c.getBoundingBox();
                    x = (int) (img.getWidth() * (boundignBox.getX() / size.getWidth()));
                    y = (int) (img.getHeight() * (boundignBox.getY() / size.getHeight()));
                    w = (int) (img.getWidth() * (boundignBox.getWidth() / size.getWidth()));
                    h = (int) (img.getHeight() * (boundignBox.getHeight() / size.getHeight()));
                    gc.setPaint(colorChar);
                    gc.drawRect(x, img.getHeight() - y - h, w, h);

                } else if (e instanceof Image) {
                    Image image = (Image) e;
                    gc.setPaint(colorImage);
                    // These four steps flip y and map page units to pixels, so the drawLine calls
                    // below can take page coordinates directly; the coordinates are cast to int
                    // before the transform, so fractional parts of a unit are dropped.
                    gc.translate(0, img.getHeight());
                    gc.scale(1.0, -1.0);
                    gc.scale(1.0 / size.getWidth(), 1.0 / size.getHeight());
                    gc.scale(img.getWidth(), img.getHeight());
                    gc.drawLine((int) image.getPositonX(0), (int) image.getPositonY(0),
                            (int) image.getPositonX(1), (int) image.getPositonY(1));
                    gc.drawLine((int) image.getPositonX(1), (int) image.getPositonY(1),
                            (int) image.getPositonX(2), (int) image.getPositonY(2));
                    gc.drawLine((int) image.getPositonX(2), (int) image.getPositonY(2),
                            (int) image.getPositonX(3), (int) image.getPositonY(3));
                    gc.drawLine((int) image.getPositonX(3), (int) image.getPositonY(3),
                            (int) image.getPositonX(0), (int) image.getPositonY(0));
                    // The inverse steps run in reverse order, returning the graphics to the base
                    // transform so that the next element starts from the same state.
                    gc.scale(1.0 / img.getWidth(), 1.0 / img.getHeight());
                    gc.scale(size.getWidth(), size.getHeight());
                    gc.scale(1.0, -1.0);
                    gc.translate(0, -img.getHeight());

                } else if (e instanceof PathElement) {
                    gc.setPaint(colorPath);
                    PathElement pathElement = (PathElement) e;

                    // Same page-to-pixel mapping as for images, undone after the path has been
                    // traced.
                    gc.translate(0, img.getHeight());
                    gc.scale(1.0, -1.0);
                    gc.scale(1.0 / size.getWidth(), 1.0 / size.getHeight());
                    gc.scale(img.getWidth(), img.getHeight());

                    PathIterator pathIterator = pathElement.getPath().getPathIterator(null);
                    // The current point starts at the origin, so a LINE_TO that comes before any
                    // MOVE_TO is measured from 0,0.
                    double currentX = 0, currentY = 0;
                    double[] c = new double[6];
                    while (!pathIterator.isDone()) {
                        switch (pathIterator.currentSegment(c)) {
                            case PathIterator.SEG_MOVETO:
                                currentX = c[0];
                                currentY = c[1];
                                break;
                            case PathIterator.SEG_LINETO:
                                // width is the segment length. atan2 takes the x difference first,
                                // so the angle is measured from the y axis, and the extra -90
                                // degree turn aligns the rectangle's x axis with the segment. For
                                // a segment from 0,0 to 10,0, atan2(-10, 0) is -90 degrees, the
                                // two rotations cancel, and the rectangle runs along +x.
                                double width = Math.sqrt(Math.pow(currentX - c[0], 2) + Math.pow(currentY - c[1], 2));
                                double angle = Math.atan2(currentX - c[0], currentY - c[1]);
                                gc.rotate(-angle, currentX, currentY);
                                gc.rotate(Math.toRadians(-90), currentX, currentY);
                                // The shift of -2,-2 moves the rectangle so it surrounds the
                                // segment, adding 2 units of margin at each end and on each side.
                                // It is reverted right after drawing.
                                gc.translate(-2, -2);
                                // The rectangle starts at the current point, and its length and
                                // position are truncated to whole page units by the int casts.
                                gc.drawRect((int) currentX, (int) currentY, (int) width + 4, 4);
                                gc.translate(2, 2);
                                // The rotations are undone in reverse order so the next segment is
                                // drawn from the unrotated transform.
                                gc.rotate(-Math.toRadians(-90), currentX, currentY);
                                gc.rotate(angle, currentX, currentY);
                                // The end point becomes the start of the next segment. Curve and
                                // close segments do not update it, so a line after a curve starts
                                // from the last move or line end point.
                                currentX = c[0];
                                currentY = c[1];
                                break;
                            case PathIterator.SEG_QUADTO:
                                break;
                            case PathIterator.SEG_CUBICTO:
                                break;
                            case PathIterator.SEG_CLOSE:
                                break;
                            default:
                        }
                        pathIterator.next();
                    }
                    gc.scale(1.0 / img.getWidth(), 1.0 / img.getHeight());
                    gc.scale(size.getWidth(), size.getHeight());
                    gc.scale(1.0, -1.0);
                    gc.translate(0, -img.getHeight());
                }
            });
            // The preview is saved as output/preview/NNN.png, numbered within the range like the
            // other outputs.
            ImageIO.write(img, "png", new File(dir + File.separator + String.format("%03d", i + 1) + ".png"));
        }
    }

    /**
     * Builds the command-line options, parses the PDF, and writes the requested outputs in a fixed
     * order: XML, raw images, preview, renders. The output directory defaults to the input file's
     * directory, start and end default to -1 (the whole document), and dpi defaults to 300. The -s
     * and -e values are used as zero-based page indices, so -s 0 is the first page.
     */
    public static void main(String[] args) throws IOException, XMLStreamException {
        Options options = new Options();
        options.addOption(Option.builder("i")
                .required()
                .longOpt("input")
                .hasArg()
                .argName("Input PDF file")
                .desc("Input File(PDF)")
                .build());
        options.addOption(Option.builder("o")
                .longOpt("output")
                .hasArg()
                .argName("Output Directory")
                .desc("Output Directory")
                .build());
        options.addOption(Option.builder("s")
                .longOpt("start")
                .hasArg()
                .argName("Start Page")
                .desc("Start Page")
                .build());
        options.addOption(Option.builder("e")
                .longOpt("end")
                .hasArg()
                .argName("End Page")
                .desc("End Page")
                .build());
        options.addOption(Option.builder("x")
                .longOpt("xml")
                .argName("XML")
                .desc("create XML file")
                .build());
        options.addOption(Option.builder("r")
                .longOpt("rawImage")
                .argName("rawImage")
                .desc("Extract Raw Image")
                .build());
        options.addOption(Option.builder("p")
                .longOpt("preview")
                .argName("Preview")
                .desc("Create Preview File")
                .build());
        options.addOption(Option.builder("c")
                .longOpt("createRenderingImage")
                .argName("createRenderingImage")
                .desc("create Rendering Image File")
                .build());
        options.addOption(Option.builder("d")
                .hasArg()
                .longOpt("dpi")
                .argName("DPI of image files")
                .desc("DPI of image files")
                .build());

        HelpFormatter helpFormatter = new HelpFormatter();
        // A null comparator keeps the help listing in the order the options were added.
        helpFormatter.setOptionComparator(null);

        CommandLineParser parser = new DefaultParser();
        try {
            // A missing required -i option raises a ParseException, and a non-numeric -s, -e or -d
            // value raises a NumberFormatException from Integer.valueOf; the catch at the end
            // handles both by printing usage.
            CommandLine cmd = parser.parse(options, args);
            File file = new File(cmd.getOptionValue("i"));
            File output = new File(cmd.getOptionValue("o", FilenameUtils.getFullPath(file.getAbsolutePath())));
            int start = Integer.valueOf(cmd.getOptionValue("s", "-1"));
            int end = Integer.valueOf(cmd.getOptionValue("e", "-1"));
            int dpi = Integer.valueOf(cmd.getOptionValue("d", "300"));
            boolean xml = cmd.hasOption("x");
            boolean rawImage = cmd.hasOption("r");
            boolean preview = cmd.hasOption("p");
            boolean createRenderImage = cmd.hasOption("c");

            System.out.println("Parsing PDF....");
            // The whole range is parsed before the flags are checked, so a call with no output
            // flag still loads the document and runs every engine before the help text appears.
            ContentsExtracter contentsExtracter = new ContentsExtracter(file, start, end);

            if (!xml && !rawImage && !preview && !createRenderImage) {
                contentsExtracter.doc.close();
                helpFormatter.printHelp("contentsExtracter", options);
                return;
            }

            if (xml) {
                System.out.println("Creating XML file....");
                String baseName = FilenameUtils.getBaseName(file.getName());
                String xmlFileName = baseName + ".xml";
                // The XML is named after the input's base name, so paper.pdf gives paper.xml in
                // the output directory.
                File xmlFile = new File(output + File.separator + xmlFileName);
                contentsExtracter.createXML(xmlFile);
            }
            if (rawImage) {
                System.out.println("Extracting image file....");
                contentsExtracter.extractRawImage(output);
            }
            if (preview) {
                System.out.println("Creating preview image file....");
                contentsExtracter.writeImage(dpi, output);
            }
            if (createRenderImage) {
                System.out.println("Creating image of pages....");
                contentsExtracter.writeRenderingImage(dpi, output);
            }
            // The document is closed only after every selected output has run, because each output
            // method reads doc or render. An IOException from parsing or writing is not caught
            // here and leaves main.
            contentsExtracter.doc.close();
            System.out.println("Finished");
        } catch (ParseException | NumberFormatException e) {
            helpFormatter.printHelp("contentsExtracter", options, true);
        }
    }
}
