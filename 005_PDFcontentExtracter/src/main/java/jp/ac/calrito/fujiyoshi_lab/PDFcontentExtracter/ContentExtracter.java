/*
 * Loads a PDF, runs a graphics stream engine over each page in a chosen range to collect
 * characters, images, paths and shadings into per-page element lists, then writes those lists in
 * whichever formats the command line selects. The constructor does all the parsing and fills pages
 * and pageRects with one entry per page, in the same order, so every writer indexes both lists by
 * i and maps back to the 1-based page number as i+start. The writers produce full XML,
 * character-only XML, raw image PNGs, rendered page PNGs, annotated preview PNGs, and SVG pages
 * with an HTML index; each only reads that shared state. The SVG image links point at files
 * written by the raw-image step. main parses the options, sets the static flags before
 * construction, runs the selected writers, and then closes the document.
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
import org.apache.pdfbox.io.MemoryUsageSetting;
import org.apache.pdfbox.pdfparser.PDFParser;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;

public class ContentExtracter
{
    // input PDF
    private File pdfFile;

    // PDF parser
    protected PDFParser pp;
    // PDDocument
    public PDDocument doc;
    // PDFRenderer
    public PDFRenderer render;
    // PDF data
    public List<List<Element>> pages;
    // pageRects
    public List<PDRectangle> pageRects;
    // page range
    private int start;
    /**
     * start and end are 1-based, inclusive page numbers that InitPDF clamps to the document. After
     * that, pages.get(i) and pageRects.get(i) describe page start+i, and every writer relies on
     * this when it names files and reads pages from doc.
     */
    private int end;

    // output/processing flags
    public static boolean outputSVG = false;
    /**
     * These flags are static, so every instance shares them. main assigns them from the
     * command-line options before it constructs the extractor, so they already hold their final
     * values while the pages are parsed.
     */
    public static boolean outputRawImage = false;
    /**
     * main overwrites the default. It is true only when neither full XML nor SVG output was
     * requested, which includes a run that asks only for character-only XML, images or previews.
     */
    public static boolean quick = true;
    public static boolean processShading = false;

    // color of each shape
    private final Paint colorImage      = Color.BLUE;
    /**
     * Preview colours. Each character's actual glyph bounds are outlined in green and its bounding
     * box in cyan, images in blue and paths in orange.
     */
    private final Paint colorChar       = Color.CYAN;
    private final Paint colorActualChar = Color.GREEN;
    private final Paint colorPath       = Color.orange;

    // constructor
    public ContentExtracter(File pdfFile, int start, int end) throws IOException {
        this.pdfFile = pdfFile;
        this.start = start;
        this.end = end;

        // The existence check runs before InitPDF, so nothing is loaded for a missing path. The
        // thrown FileNotFoundException carries no message.
        if (!pdfFile.exists()) {
            throw new FileNotFoundException();
        }

        // All parsing happens inside this call. Once construction returns, pages and pageRects are
        // complete, and doc stays open until the caller closes it; main does so after the last
        // writer has run.
        InitPDF();
    }

    // get PDF data
    public List<List<Element>> getPdfData() {
        // Returns the live field rather than a copy, so any change a caller makes to these lists
        // changes what the writers output afterwards.
        return pages;
    }

    // init ParDocument, etc
    private void InitPDF() throws IOException {
        // use 80% of each free memory(maybe)
        long max = Runtime.getRuntime().freeMemory();
        // freeMemory is read once at this moment, and 80 percent of it becomes the main-memory cap
        // of a mixed setting, beyond which PDFBox buffers to temporary files. For example, 500 MB
        // free gives a cap of 400 MB.
        MemoryUsageSetting memoryUsageSetting = MemoryUsageSetting.setupMixed((long)(max*0.8));
        doc = PDDocument.load(pdfFile, memoryUsageSetting);

        // Out-of-range values are clamped. On a 10-page file, -s -1 -e -1 gives pages 1 to 10, and
        // -e 50 becomes 10. If start ends up above end, for example -s 12 on 10 pages, the loop
        // below never runs and every writer produces no page output.
        if (start<1) start=1;
        if (end<1 || end>doc.getNumberOfPages()) end=doc.getNumberOfPages();

        // One renderer is created here and reused by the preview and rendering writers. It renders
        // from doc, so doc must stay open until they finish.
        render = new PDFRenderer(doc);

        pages = new ArrayList<>();
        pageRects = new ArrayList<>();

        // for each page
        for (int i=start; i<=end; i++) {
            // PDFBox numbers pages from 0, so the 1-based page i is fetched as i - 1.
            PDPage page = doc.getPage(i - 1);
            // The empty list is added before the engine is built, so pages.get(i - start) on the
            // next line is this very list. It is passed by reference, and whatever the engine adds
            // to it becomes this page's element list for the writers.
            pages.add(new ArrayList<>());
            // execute graphics stream engine
            CustomGraphicsStreamEngine customGraphicsStreamEngine = new CustomGraphicsStreamEngine(page, pages.get(i - start));
            customGraphicsStreamEngine.run();
            // get page size (get cropBox size)
            PDRectangle rect = new PDRectangle();
            // The crop box is used as the page area, not the media box. All later coordinate
            // mapping in the preview and SVG writers is relative to this rectangle after rotation.
            PDRectangle cropBox = page.getCropBox();

            // switch Rotation Value
            switch(page.getRotation()) {
                // For a quarter turn the axes swap. A crop box at (0,0) of 612 by 792 becomes the
                // rectangle (0,0) to (792,612), so width and height exchange places.
                case 90:
                    rect.setLowerLeftX(cropBox.getLowerLeftY());
                    rect.setLowerLeftY(-cropBox.getLowerLeftX());
                    rect.setUpperRightX(cropBox.getHeight() + cropBox.getLowerLeftY());
                    rect.setUpperRightY(cropBox.getWidth() - cropBox.getLowerLeftX());
                    break;
                // A half turn keeps the size but negates the origin. A crop box at (10,20) of 600
                // by 800 becomes (-10,-20) to (590,780).
                case 180:
                    rect.setLowerLeftX(-cropBox.getLowerLeftX());
                    rect.setLowerLeftY(-cropBox.getLowerLeftY());
                    rect.setUpperRightX(cropBox.getWidth() - cropBox.getLowerLeftX());
                    rect.setUpperRightY(cropBox.getHeight() - cropBox.getLowerLeftY());
                    break;
                // Three quarters of a turn also swaps width and height, with the origin taken as
                // (-lowerLeftY, lowerLeftX). A crop box at (0,0) of 612 by 792 becomes (0,0) to
                // (792,612).
                case 270:
                    rect.setLowerLeftX(-cropBox.getLowerLeftY());
                    rect.setLowerLeftY(cropBox.getLowerLeftX());
                    rect.setUpperRightX(cropBox.getHeight() - cropBox.getLowerLeftY());
                    rect.setUpperRightY(cropBox.getWidth() + cropBox.getLowerLeftX());
                    break;
                case 0:
                default:
                    // For rotation 0, and for any value other than 90, 180 or 270, the crop box
                    // object itself is stored, and the fresh rectangle made above is dropped.
                    rect = cropBox;
            }
            // One entry is added per page, in the same order as pages, so pageRects.get(i) always
            // matches pages.get(i).
            pageRects.add(rect);
        }
    }

    /**
     * Writes each page's characters, images and paths as nested XML elements. Shading elements are
     * not written. If opening or writing the file fails, the error is rethrown as
     * XMLStreamException. A FactoryConfigurationError is printed and the method returns normally.
     * An exception while writing one element is printed, and the loop moves on to the next
     * element.
     */
    public void createXML(File xmlFile) throws XMLStreamException {
        try (OutputStream out = new FileOutputStream(xmlFile)) {
            XMLOutputFactory outputFactory = XMLOutputFactory.newInstance();
            XMLStreamWriter writer = outputFactory.createXMLStreamWriter(out, "utf-8");

            writer.writeStartDocument();

            writer.writeStartElement("PDF");
            writer.writeAttribute("name", pdfFile.getName());

            writer.writeStartElement("pages");
            // pageNum is the document's total page count, not the number of page elements that
            // follow. With -s 3 -e 5 on a 10-page file it reads 10, while only three page elements
            // are written.
            writer.writeAttribute("pageNum", String.valueOf(doc.getNumberOfPages()));

            // for each page
            for (int i=0; i<pages.size(); i++) {
                writer.writeStartElement("page");
                writer.writeAttribute("Number", String.valueOf(i+start)); // page number (1,2,3...)
                // get page
                PDPage page = doc.getPage(i+start-1);
                // get pageRect
                PDRectangle rect = pageRects.get(i);
                // The crop box written here is the rotation-adjusted rectangle from pageRects,
                // formatted as x,y,width,height. For a 612 by 792 page rotated 90 degrees it reads
                // "0.0,0.0,792.0,612.0", while the Rotation attribute still reports 90.
                writer.writeAttribute("cropBox", String.format("%s,%s,%s,%s",
                                                               String.valueOf(rect.getLowerLeftX()),
                                                               String.valueOf(rect.getLowerLeftY()),
                                                               String.valueOf(rect.getWidth()),
                                                               String.valueOf(rect.getHeight())));
                // Rotation value
                writer.writeAttribute("Rotation", String.valueOf(page.getRotation()));

                // get page data
                List<Element> elements = pages.get(i);

                // for each page element
                AtomicInteger n = new AtomicInteger(); // image number
                // The counter starts at 1 so the first image on each page gets Number 1. It is an
                // AtomicInteger because the lambda below cannot assign to a local int.
                n.incrementAndGet(); // 1,2,3...

                // Elements are written in list order, so the XML keeps whatever order the engine
                // stored them in.
                elements.forEach(e -> {
                    // for each character
                    if (e instanceof CharacterData) {
                        CharacterData c = (CharacterData) e;

                        try {
                            writer.writeStartElement("char"); // <char>

                            writer.writeAttribute("unicode", c.getUnicode()); // unicode
                            writer.writeAttribute("fontName", c.getFontName()); // fontName
                            // The vertical attribute is written only when it is true. Horizontal
                            // characters simply lack it, and it never appears as "false".
                            if (c.isVertical()) writer.writeAttribute("vertical", String.valueOf(c.isVertical())); // vertical writeing?
                            writer.writeAttribute("fontSize", String.valueOf(c.getFontSize())); // fontSize

                            // boundingbox (: maybe For drawing)
                            writer.writeStartElement("boundingBox"); // <boundingBox>
                            // Each coordinate is cast to float before printing, which shortens the
                            // text. For example, 12.345678901 prints as 12.345679.
                            writer.writeAttribute("X",      String.valueOf((float)c.getBoundingBox().getX()));
                            writer.writeAttribute("Y",      String.valueOf((float)c.getBoundingBox().getY()));
                            writer.writeAttribute("Width",  String.valueOf((float)c.getBoundingBox().getWidth()));
                            writer.writeAttribute("Height", String.valueOf((float)c.getBoundingBox().getHeight()));
                            writer.writeEndElement(); // </boundingBox>

                            // Both boxes are written for every character, so a reader can compare
                            // the font-metric box above with the glyph's drawn outline box here.
                            writer.writeStartElement("actualGlyphBounds"); // <actualGlyphBounds>
                            writer.writeAttribute("X",      String.valueOf((float)c.getActualGlyphBounds().getX()));
                            writer.writeAttribute("Y",      String.valueOf((float)c.getActualGlyphBounds().getY()));
                            writer.writeAttribute("Width",  String.valueOf((float)c.getActualGlyphBounds().getWidth()));
                            writer.writeAttribute("Height", String.valueOf((float)c.getActualGlyphBounds().getHeight()));
                            writer.writeEndElement(); // </actualGlyphBounds>

                            writer.writeEndElement(); // </char>
                        } catch (Exception e1) {
                            // A failure on one character is printed. Any elements already opened
                            // for it stay open, and the loop continues with the next element.
                            e1.printStackTrace();
                        }
                    }
                    // for each image
                    else if (e instanceof Image) {
                        Image image = (Image)e;

                        try {
                            // get the transform matrix of image size
                            AffineTransform at = image.getAffineTransform();
                            // whether the image is flipped
                            boolean flipped = (at.getScaleX() * at.getScaleY() < 0)
                                           || (at.getShearX() * at.getShearY() > 0);
                            // get  rotation degree
                            double scaleX = at.getScaleX();
                            double shearY = at.getShearY();
                            // A pure rotation by angle t has scaleX = cos t and shearY = sin t, so
                            // atan2 recovers t and the sign is inverted. Example: scaleX 0 and
                            // shearY 1 give atan2 = 90, so angle is -90. The flip test above is
                            // true when the diagonal terms have opposite signs, as with
                            // scale(1,-1), or when the shear terms share a sign. A pure rotation
                            // gives shearX*shearY = -sin² t, which is never positive, so it is not
                            // counted as a flip.
                            double angle = -1. * Math.toDegrees(Math.atan2(shearY, scaleX));

                            writer.writeStartElement("image");
                            // String.valueOf on the AtomicInteger prints its current value, so the
                            // first image prints 1.
                            writer.writeAttribute("Number", String.valueOf(n));
                            writer.writeStartElement("boundingBox"); // <boundingBox>
                            writer.writeAttribute("X", String.valueOf((float)image.getBoundingBox().getMinX()));
                            writer.writeAttribute("Y", String.valueOf((float)image.getBoundingBox().getMinY()));
                            writer.writeAttribute("Width",  String.valueOf((float)image.getBoundingBox().getWidth()));
                            writer.writeAttribute("Height", String.valueOf((float)image.getBoundingBox().getHeight()));
                            writer.writeEndElement(); // </boundingBox>

                            writer.writeStartElement("imageBox"); // <imageBox>
                            writer.writeAttribute("X",      String.valueOf((float)image.getImageRect().getMinX()));
                            writer.writeAttribute("Y",      String.valueOf((float)image.getImageRect().getMinY()));
                            writer.writeAttribute("Width",  String.valueOf((float)image.getImageRect().getWidth()));
                            writer.writeAttribute("Height", String.valueOf((float)image.getImageRect().getHeight()));
                            // When Image Flipping
                            if (flipped) {
                                // A flipped image always gets RotateAngle, even when the angle is
                                // 0. An unflipped image gets it only when the angle is non-zero.
                                writer.writeAttribute("Flip", String.valueOf(true));
                                writer.writeAttribute("RotateAngle", String.valueOf((float)angle));
                            }
                            else if (angle != 0){
                                // An unflipped image with angle exactly 0 writes neither
                                // attribute, so a missing RotateAngle means no rotation.
                                writer.writeAttribute("RotateAngle", String.valueOf((float)angle));
                            }
                            writer.writeEndElement(); // </imageBox>

                            writer.writeStartElement("rawSize"); // <rawSize>
                            writer.writeAttribute("Width",  String.valueOf(image.getRawSizeWidth()));
                            writer.writeAttribute("Height", String.valueOf(image.getRawSizeHeight()));
                            writer.writeEndElement(); // </rawSize>

                            // The counter advances only after the image element has been fully
                            // written. If an exception is thrown first, the next image on the page
                            // reuses the same Number.
                            writer.writeEndElement(); // </image>
                            // image data number up
                            n.incrementAndGet();
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }

                    // for each path
                    else if (e instanceof PathElement) {
                        try {
                            PathElement path = (PathElement)e;

                            writer.writeStartElement("path"); // <path>

                            writer.writeStartElement("boundingBox"); // <boundingbox>
                            writer.writeAttribute("X",      String.valueOf((float)path.getBoundingBox().getMinX()));
                            writer.writeAttribute("Y",      String.valueOf((float)path.getBoundingBox().getMinY()));
                            writer.writeAttribute("Width",  String.valueOf((float)path.getBoundingBox().getWidth()));
                            writer.writeAttribute("Height", String.valueOf((float)path.getBoundingBox().getHeight()));
                            writer.writeEndElement(); // </boundingbox>

                            // drawingBox and clippingBox are written only when a clip exists and
                            // the bounding box has both non-zero width and non-zero height. A
                            // clipped horizontal rule of height 0 therefore gets neither element.
                            Area clipping = path.getClipping();
                            // When masking/cropping
                            if (clipping != null
                                && path.getBoundingBox().getWidth() != 0.0
                                && path.getBoundingBox().getHeight() != 0.0) {

                                // drawingBox is computed from the bounds of the path geometry
                                // itself, while clippingBox below is computed from the bounds of
                                // the clip area. A reader can compare the two to see how much of
                                // the path survives the clip.
                                writer.writeStartElement("drawingBox"); // <drawingBox>
                                writer.writeAttribute("X",      String.valueOf((float)path.getPath().getBounds2D().getMinX()));
                                writer.writeAttribute("Y",      String.valueOf((float)path.getPath().getBounds2D().getMinY()));
                                writer.writeAttribute("Width",  String.valueOf((float)path.getPath().getBounds2D().getWidth()));
                                writer.writeAttribute("Height", String.valueOf((float)path.getPath().getBounds2D().getHeight()));
                                writer.writeEndElement(); // </drawingBox>

                                writer.writeStartElement("clippingBox"); // <clippingBox>
                                writer.writeAttribute("X",      String.valueOf((float)clipping.getBounds2D().getMinX()));
                                writer.writeAttribute("Y",      String.valueOf((float)clipping.getBounds2D().getMinY()));
                                writer.writeAttribute("Width",  String.valueOf((float)clipping.getBounds2D().getWidth()));
                                writer.writeAttribute("Height", String.valueOf((float)clipping.getBounds2D().getHeight()));
                                writer.writeEndElement(); // </clippingBox>
                            }

                            writer.writeEndElement(); // </path>
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                });
                writer.writeEndElement(); // </page>
            }
            writer.writeEndElement(); // </pages>

            writer.writeEndElement(); // </PDF>

            writer.writeEndDocument();
            writer.flush();
            // Closing an XMLStreamWriter does not close the stream beneath it. The
            // try-with-resources block closes out.
            writer.close();
        } catch (FileNotFoundException e) {
            // Failures to open or write the file reach the caller as XMLStreamException, so main
            // sees only one exception type from this method.
            throw new XMLStreamException(e);
        } catch (FactoryConfigurationError e) {
            // A FactoryConfigurationError is only printed. The output file has already been
            // created by then, so it can be left empty while the method returns normally.
            e.printStackTrace();
        } catch (IOException e) {
            throw new XMLStreamException(e);
        }
    }

    // create XML file (only character data)
    private void createQuickXML(File xmlFile) throws XMLStreamException {
        // Builds the same PDF, pages and page skeleton as createXML, but each page element has no
        // Rotation attribute. Only char elements are written inside it, each with its bounding box
        // alone. Images, paths and shadings are skipped. main names the result
        // <base>_char_only.xml.
        try (OutputStream out = new FileOutputStream(xmlFile)) {
            XMLOutputFactory outputFactory = XMLOutputFactory.newInstance();
            XMLStreamWriter writer = outputFactory.createXMLStreamWriter(out, "utf-8");

            writer.writeStartDocument();

            writer.writeStartElement("PDF");
            writer.writeAttribute("name", pdfFile.getName());

            writer.writeStartElement("pages");
            writer.writeAttribute("pageNum", String.valueOf(doc.getNumberOfPages()));

            // for each page
            for (int i=0; i<pages.size(); i++) {
                writer.writeStartElement("page");
                writer.writeAttribute("Number", String.valueOf(i+start)); // page number (1,2,3...)
                // get pageRect
                PDRectangle rect = pageRects.get(i);
                // The crop box uses the same rotation-adjusted x,y,width,height format as in
                // createXML, so both XML files agree on page geometry.
                writer.writeAttribute("cropBox", String.format("%s,%s,%s,%s",
                                                               String.valueOf(rect.getLowerLeftX()),
                                                               String.valueOf(rect.getLowerLeftY()),
                                                               String.valueOf(rect.getWidth()),
                                                               String.valueOf(rect.getHeight())));

                // get page data
                List<Element> elements = pages.get(i);
                // for each page element
                AtomicInteger n = new AtomicInteger(); // image number
                n.incrementAndGet();

                elements.forEach(e -> {
                    // for each character
                    if (e instanceof CharacterData) {
                        CharacterData c = (CharacterData) e;

                        try {
                            writer.writeStartElement("char"); // <char>

                            writer.writeAttribute("unicode", c.getUnicode()); // unicode
                            writer.writeAttribute("fontName", c.getFontName()); // fontName
                            // As in createXML, vertical is written only when it is true.
                            if (c.isVertical()) writer.writeAttribute("vertical", String.valueOf(c.isVertical())); // vertical writeing?
                            writer.writeAttribute("fontSize", String.valueOf(c.getFontSize())); // fontSize

                            // boundingBox (: maybe for drawing)
                            writer.writeStartElement("boundingBox"); // <boundingBox>
                            writer.writeAttribute("X",      String.valueOf((float)c.getBoundingBox().getX()));
                            writer.writeAttribute("Y",      String.valueOf((float)c.getBoundingBox().getY()));
                            writer.writeAttribute("Width",  String.valueOf((float)c.getBoundingBox().getWidth()));
                            writer.writeAttribute("Height", String.valueOf((float)c.getBoundingBox().getHeight()));
                            writer.writeEndElement(); // </boundingBox>

                            writer.writeEndElement(); // </char>
                        } catch (Exception e1) {
                            // A failure on one character is printed, and the rest of the page is
                            // still written.
                            e1.printStackTrace();
                        }
                    }
                });
                writer.writeEndElement(); // </page>
            }
            writer.writeEndElement(); // </pages>

            writer.writeEndElement(); // </PDF>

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

    // extract raw images
    private void extractRawImage(File output) throws IOException {
        // for each page
        for (int i=0; i<pages.size(); i++) {
            // file number
            AtomicInteger n = new AtomicInteger();

            // output path
            File dir = new File(output.getCanonicalPath()
                                + File.separator + "svg" + File.separator + "rawImages");
            // mkdirs creates output/svg/rawImages along with any missing parents. Later pages
            // repeat the call, which does nothing once the directory exists. createSVG's image
            // links rely on exactly this location.
            dir.mkdirs();

            // data per page
            List<Element> elements = pages.get(i);
            // pageNum is the 1-based document page, so file names match the page numbers used by
            // the XML and SVG writers.
            int pageNum = i + start;
            // create images
            elements.stream()
                    .filter(e -> e instanceof Image)
                    .forEach(e -> {
                        Image image = (Image)e;
                        // The name is page number, then per-page image index. For example, the
                        // third image on page 7 is 007_0003.png. The counter advances while the
                        // name is built, before the write, so a failed write leaves a gap but does
                        // not shift later numbers. They stay aligned with createSVG's imageCount,
                        // which also counts every Image in list order.
                        File file1 = new File(dir + File.separator
                                            + String.format("%03d_%04d", pageNum, n.incrementAndGet()) + ".png");
                        try {
                            // A stencil image is recoloured into an ARGB PNG. Its white pixels
                            // become transparent and every other pixel takes the image's colour,
                            // so the mask shows in its paint colour instead of black and white.
                            if (image.isStencil()) {
                                // create
                                BufferedImage imageData = image.getImageData();
                                int width  = imageData.getWidth();
                                int height = imageData.getHeight();
                                // An image type with an alpha channel is needed so that the
                                // transparent pixels written below keep their zero alpha in the
                                // PNG.
                                BufferedImage stencil = new BufferedImage(width, height, BufferedImage.TYPE_4BYTE_ABGR);
                                // color stencil
                                for (int x = 0; x < width; x++) {
                                    for (int y = 0; y < height; y++) {
                                        // Only an exact, fully opaque white, 0xFFFFFFFF, counts as
                                        // background. Near-white pixels are painted with the
                                        // stencil colour.
                                        if (imageData.getRGB(x, y) == Color.WHITE.getRGB()) {
                                            // 0x00FFFFFF is white with alpha 0, which makes the
                                            // pixel fully transparent.
                                            stencil.setRGB(x, y, 0x00FFFFFF);
                                        } else {
                                            // setRGB takes the int as ARGB, so the top byte of
                                            // getColor's value becomes this pixel's alpha.
                                            stencil.setRGB(x, y, image.getColor());
                                        }
                                    }
                                }
                                ImageIO.write(stencil, "png", file1);
                            } else {
                                // A non-stencil image is saved as is, using the BufferedImage from
                                // getImageData.
                                ImageIO.write(image.getImageData(), "png", file1);
                            }
                        } catch (Exception e1) {
                            // A failure on one image is printed, and the remaining images on the
                            // page are still written.
                            e1.printStackTrace();
                        }
                    }
            );
        }
    }

    // generate rendering images
    public void writeRenderingImage(int dpi, File output) throws IOException {
        // mkdir creates only the final "image" directory, so output must already exist. In the
        // default all-outputs mode main has created it with mkdirs.
        File dir = new File(output + File.separator + "image");
        // create path
        dir.mkdir();

        // for each page
        for (int i=0; i<pages.size(); i++) {
            // set output file path
            File file = new File(dir + File.separator + String.format("%03d", i+start) + ".png");
            // The renderer takes a 0-based page index. The output size is page size in points
            // times dpi/72; at 300 dpi a 612 by 792 point page gives 2550 by 3300 pixels.
            BufferedImage img = render.renderImageWithDPI(i+start-1, dpi);

            ImageIO.write(img, "png", file);
        }
    }

    // write preview images
    private void writePreviewImage(int dpi, File output) throws IOException {
        // As with the image directory, only the final "preview" level is created, so output must
        // already exist.
        File dir = new File(output + File.separator + "preview");
        dir.mkdir();

        // for each page
        for (int i=0; i<pages.size(); i++) {
            // render image
            BufferedImage img = render.renderImageWithDPI(i+start-1, dpi);
            // graphics context
            Graphics2D gc = img.createGraphics();
            // normal lines
            gc.setStroke(new BasicStroke(1));
            // pageSize
            PDRectangle rect = pageRects.get(i);
            // data per page
            List<Element> elements = pages.get(i);

            // render each element
            elements.forEach(e -> {
                // character
                if (e instanceof CharacterData) {
                    CharacterData c = (CharacterData)e;

                    // draw each character
                    // actual glyph bounds
                    Rectangle2D rect2 = c.getActualGlyphBounds();

                    // Page coordinates are mapped to pixels by dividing by the page size and
                    // scaling to the image. With a 2550-pixel-wide render of a 612-point page
                    // whose lower-left x is 0, a glyph at x = 72 lands at 2550*72/612 = 300.
                    // Truncation to int can shift a box by up to one pixel.
                    int x = (int)(img.getWidth()  * ((rect2.getX() - rect.getLowerLeftX()) / rect.getWidth()));
                    int y = (int)(img.getHeight() * ((rect2.getY() - rect.getLowerLeftY()) / rect.getHeight()));
                    int w = (int)(img.getWidth()  * (rect2.getWidth()  / rect.getWidth()));
                    int h = (int)(img.getHeight() * (rect2.getHeight() / rect.getHeight()));

                    gc.setPaint(colorActualChar);
                    // Stroke width 2 is set before the glyph box is drawn and stays in effect for
                    // the bounding box below. The reset to 1 happens only after both boxes are
                    // drawn.
                    gc.setStroke(new BasicStroke(2));
                    // PDF y grows upward and image y grows downward. The box's top edge is
                    // therefore placed at image height minus its bottom y minus its height.
                    gc.drawRect(x, img.getHeight() - y - h, w, h);

                    // bonding box
                    Rectangle2D boundingBox = c.getBoundingBox();
                    x = (int)(img.getWidth()  * ((boundingBox.getX() - rect.getLowerLeftX()) / rect.getWidth()));
                    y = (int)(img.getHeight() * ((boundingBox.getY() - rect.getLowerLeftY()) / rect.getHeight()));
                    w = (int)(img.getWidth()  * (boundingBox.getWidth()  / rect.getWidth()));
                    h = (int)(img.getHeight() * (boundingBox.getHeight() / rect.getHeight()));

                    gc.setPaint(colorChar);
                    // The cyan bounding box is drawn after the green glyph box, so where their
                    // edges coincide the cyan shows on top.
                    gc.drawRect(x, img.getHeight() - y - h, w, h);

                    // reset
                    gc.setStroke(new BasicStroke(1));
                }

                // for each image
                else if (e instanceof Image) {
                    Image image = (Image)e;

                    // difinition of image size for the affine transform matrix
                    Rectangle2D imageRect = image.getImageRect();
                    // difinition of image clipping for the affine transform matrix
                    Shape imageClipping = image.getClipping();

                    // change coordinate system for gc
                    // affine (page origin = (0,0))
                    AffineTransform at = new AffineTransform();
                    // The translation moves the page origin to (0,0). The clip shape is
                    // transformed right away, so it gets only this shift and none of the rotation
                    // or flip added below.
                    at.translate(-rect.getLowerLeftX(), -rect.getLowerLeftY());
                    Shape clippingShape = at.createTransformedShape(imageClipping);

                    // get the transform matrix of image size
                    AffineTransform img_at = image.getAffineTransform();

                    // get rotation degree of image
                    double scaleX = img_at.getScaleX();
                    double shearY = img_at.getShearY();
                    // This is the same angle formula as in createXML. A pure rotation of 30
                    // degrees yields -30, and the call below rotates by +30 around the image box's
                    // minimum corner.
                    double angle = -1. * Math.toDegrees(Math.atan2(shearY,scaleX));
                    // rotate matrix
                    at.rotate(Math.toRadians(-angle), imageRect.getMinX(), imageRect.getMinY());
                    // whether the image is flipped
                    boolean flipped = (img_at.getScaleX() * img_at.getScaleY() < 0)
                            || (img_at.getShearX() * img_at.getShearY() > 0);
                    // scale(1,-1) followed by translate(0, -2*minY) makes the image rectangle
                    // mirrored about the line y = minY first, then rotated about its minimum
                    // corner, then shifted to the page origin. Example: with minY = 100, a point
                    // at y = 150 maps to y = 50 before rotation.
                    if (flipped) {
                        // when flipping
                        at.scale(1, -1);
                        double y = imageRect.getMinY();
                        at.translate(0, y*-2);
                    }

                    // The image rectangle, after the shift, rotation and optional mirror, becomes
                    // the outline that is intersected with the clip below.
                    Shape imageShape = at.createTransformedShape(imageRect);

                    // get the common part of the clipping and the image-size
                    Area clippingArea = new Area(clippingShape);
                    Area imageArea = new Area(imageShape);
                    // After intersect, imageArea holds only the part of the transformed image box
                    // that lies inside the clip. An image clipped away completely yields an empty
                    // area, and nothing is drawn for it.
                    imageArea.intersect(clippingArea);

                    // draw each image
                    gc.setPaint(colorImage);
                    // set the affine transform matrix
                    gc.translate(0, img.getHeight());
                    // With the translate above, these three scale calls map page units to pixels
                    // with y pointing up. A page point (x, y) lands at pixel (x*W/w, H - y*H/h),
                    // where W and H are the image size and w and h the page size.
                    gc.scale(1.0, -1.0);
                    gc.scale(1.0/rect.getWidth(), 1.0/rect.getHeight());
                    gc.scale(img.getWidth(), img.getHeight());

                    // The area is outlined, not filled. The stroke width is given in page units
                    // and is scaled with everything else, so width 1 comes out as about dpi/72
                    // pixels, roughly 4 pixels at 300 dpi.
                    gc.draw(imageArea);

                    // reset
                    gc.scale(1/(double)img.getWidth(), 1/(double)img.getHeight());
                    // The reset repeats the four steps in reverse order with inverse factors,
                    // which returns gc to pixel space before the next element is drawn.
                    gc.scale(rect.getWidth(), rect.getHeight());
                    gc.scale(1.0, -1.0);
                    gc.translate(0, -img.getHeight());
                }

                // for each path
                else if (e instanceof PathElement) {
                    PathElement path = (PathElement)e;

                    // draw each path
                    Rectangle2D pathRect = path.getBoundingBox();

                    gc.setPaint(colorPath);
                    gc.translate(0, img.getHeight());
                    gc.scale(1.0, -1.0);
                    gc.scale(1.0/rect.getWidth(), 1.0/rect.getHeight());
                    gc.scale(img.getWidth(), img.getHeight());

                    // The path box is padded by one page unit on the low sides and grown by three
                    // units, then truncated to whole page units. A bounding box at x = 100.6 with
                    // width 0 becomes x = 99 and width 3, so zero-width lines still show.
                    gc.drawRect((int)(pathRect.getMinX()-rect.getLowerLeftX()-1),
                                (int)(pathRect.getMinY()-rect.getLowerLeftY()-1),
                                (int)(pathRect.getWidth()+3 ),
                                (int)(pathRect.getHeight()+3));

                    gc.scale(1/(double)img.getWidth(), 1/(double)img.getHeight());
                    gc.scale(rect.getWidth(), rect.getHeight());
                    gc.scale(1.0, -1.0);
                    // This is the same reverse sequence as in the image branch, returning to pixel
                    // space so the next character is drawn with unscaled coordinates.
                    gc.translate(0, -img.getHeight());
                }
            });
            // write preview image
            ImageIO.write(img, "png",
                          new File(dir + File.separator + String.format("%03d", i+start) + ".png"));
        }
    }

    // escape XML special characters
    private static String escapeXml(String s) {
        // A null input returns null. Otherwise the five XML-special characters are replaced with
        // entities and everything else is copied, so "A&B" becomes "A&amp;B". createSVG uses this
        // for the font name in each character's desc element.
        if (s == null) return null;
        StringBuilder sb_tmp = new StringBuilder();
        for (int j = 0; j < s.length(); j++) {
            char ch = s.charAt(j);
            switch (ch) {
                case '&':
                    sb_tmp.append("&amp;");
                    break;
                case '<':
                    sb_tmp.append("&lt;");
                    break;
                case '>':
                    sb_tmp.append("&gt;");
                    break;
                case '\'':
                    sb_tmp.append("&#39;");
                    break;
                case '\"':
                    sb_tmp.append("&quot;");
                    break;
                default:
                    sb_tmp.append(ch);
                    break;
            }
        }
        return sb_tmp.toString();
    }

    // create SVG
    private void createSVG(File output) throws IOException {
        // output home path
        File dir = new File(output + File.separator + "svg");
        // Only the final "svg" level is created. If extractRawImage ran earlier, the directory
        // already exists through its mkdirs call.
        dir.mkdir();

        // r converts points to CSS pixels. It is about 1.3333, so a 612 by 792 point page becomes
        // 816 by 1056 pixels.
        float r = 96 / 72f; // scale from pt (72dpi) to px (96dpi)

        // create html
        File listFile = new File(dir + File.separator + "_list.html");
        // create html
        StringBuilder sbl = new StringBuilder();
        // _list.html is an index page showing every generated SVG in its own iframe, in page
        // order.
        sbl.append("<html>\n");

        // for each page
        for (int i=0; i<pages.size(); i++) {
            int pageNum = i+start; // page number (1,2,3...)

            // get pageRect
            PDRectangle rect = pageRects.get(i);

            // The caption is the page number over the document's total page count, for example
            // "3/10" even when only pages 3 to 5 were extracted.
            sbl.append("<p>\n" + String.valueOf(pageNum) + "/" + String.valueOf(doc.getNumberOfPages()) + "<br>\n");
            sbl.append("<iframe src=\"" + String.format("%03d", i+start) + ".svg\" ");
            // The frame size is rounded up to whole pixels. A 595 by 842 point page gives 793.33
            // by 1122.67, so the frame is 794 by 1123.
            sbl.append("width=\"" + (int)Math.ceil(rect.getWidth() * r) + "\" height=\"" + (int)Math.ceil(rect.getHeight() * r) + "\" ");
            sbl.append("frameborder=\"0\" style=\"border:1px black solid\"></iframe>\n</p>\n");
        }
        sbl.append("</html>\n");

        // The index is written in full before any SVG is produced, so it lists every page in range
        // even if a later SVG write fails.
        OutputStreamWriter oswl = new OutputStreamWriter(new FileOutputStream(listFile), "UTF-8");
        oswl.write(sbl.toString());
        oswl.close();

        // for each page
        for (int i=0; i<pages.size(); i++) {
            int pageNum = i+start; // page number (1,2,3...)

            // get pageRect
            PDRectangle rect = pageRects.get(i);

            // page scale
            float pageWidth  = rect.getWidth()  * r;
            // pageHeight is the height that every y coordinate below is flipped against, turning
            // PDF's upward y into SVG's downward y.
            float pageHeight = rect.getHeight() * r;

            // create SVG data
            StringBuilder sb = new StringBuilder();

            sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            // The viewBox has the same size as the canvas and starts at the scaled lower-left
            // corner, with its y negated.
            sb.append(String.format("<svg xmlns=\"http://www.w3.org/2000/svg\" " +
                                    "xmlns:xlink=\"http://www.w3.org/1999/xlink\" " +
                                    "width=\"%s\" height=\"%s\" " +
                                    "viewBox=\"%s %s %s %s\">%n",
                                    String.valueOf(pageWidth),
                                    String.valueOf(pageHeight),
                                    String.valueOf(rect.getLowerLeftX() * r),
                                    String.valueOf(-rect.getLowerLeftY() * r),
                                    String.valueOf(pageWidth),
                                    String.valueOf(pageHeight)));


            // get geometry data
            List<Element> elements = pages.get(i);

            // The counters restart on every page, so the clip-path ids and raw image names stay
            // unique within a page's SVG file.
            int imageCount = 0; // number of image data
            int pathCount = 0; // number of path data
            int shadingCount = 0; // number of shading data
            // for each element
            for (Element e : elements) {
                // for each character
                if (e instanceof CharacterData) {
                    CharacterData c = (CharacterData)e;

                    // create desc
                    String unicode = c.getUnicode();
                    // escape
                    if (unicode != null && unicode.length() > 0) {
                        // Only the first UTF-16 unit is recorded as ucode, in lowercase hex
                        // without padding. "A" gives 41, "é" gives e9, and a character outside the
                        // basic plane gives only its high surrogate.
                        int code = unicode.charAt(0);

                        StringBuilder sb_tmp = new StringBuilder();
                        // The escaping applies the same five replacements as escapeXml, so the
                        // character can sit safely as the desc element's text.
                        for (int j = 0; j < unicode.length(); j++) {
                            char ch = unicode.charAt(j);
                            switch (ch) {
                                case '&':
                                    sb_tmp.append("&amp;");
                                    break;
                                case '<':
                                    sb_tmp.append("&lt;");
                                    break;
                                case '>':
                                    sb_tmp.append("&gt;");
                                    break;
                                case '\'':
                                    sb_tmp.append("&#39;");
                                    break;
                                case '\"':
                                    sb_tmp.append("&quot;");
                                    break;
                                default:
                                    sb_tmp.append(ch);
                                    break;
                            }
                        }

                        Rectangle2D.Double crect    = new Rectangle2D.Double();
                        Rectangle2D.Double fontRect = new Rectangle2D.Double();

                        // Both boxes are scaled to pixels here. The format call below flips them
                        // into SVG corner pairs x1,y1,x2,y2, where y1 = pageHeight minus the box's
                        // top. A box at y = 100 with height 10 on a 1056-pixel-high page gives y1
                        // = 1056 - 146.67 and y2 = 1056 - 133.33.
                        crect.setRect(c.getActualGlyphBounds().getX() * r,
                                      c.getActualGlyphBounds().getY() * r,
                                      c.getActualGlyphBounds().getWidth() * r,
                                      c.getActualGlyphBounds().getHeight() * r);
                        fontRect.setRect(c.getBoundingBox().getX()      * r,
                                         c.getBoundingBox().getY()      * r,
                                         c.getBoundingBox().getWidth()  * r,
                                         c.getBoundingBox().getHeight() * r);
                        // 文字コードをSVG内に記録する
                        sb.append(String.format(
                                "<desc fontName=\"%s\" rect=\"%s,%s,%s,%s\" fontRect=\"%s,%s,%s,%s\" ucode=\"%s\">%s</desc>\n",
                                escapeXml(c.getFontName()),
                                String.valueOf((float) crect.getMinX()),
                                String.valueOf((float) (pageHeight - crect.getMinY() - crect.height)),
                                String.valueOf((float) (crect.getMinX() + crect.width)),
                                String.valueOf((float) (pageHeight - crect.getMinY())),
                                String.valueOf((float) fontRect.getMinX()),
                                String.valueOf((float) (pageHeight - fontRect.getMinY() - fontRect.height)),
                                String.valueOf((float) (fontRect.getMinX() + fontRect.width)),
                                String.valueOf((float) (pageHeight - fontRect.getMinY())),
                                Integer.toHexString(code),
                                sb_tmp.toString()
                        ));
                    } else {
                        // A character with no Unicode text still gets an empty desc element, and
                        // its glyph outline below is still drawn.
                        sb.append("<desc></desc>\n");
                    }

                    // The glyph outline is emitted as a filled SVG path. Text in the SVG is
                    // therefore shapes, and the desc element before it is the only place its text
                    // is recorded.
                    Shape s = c.getGlyphShape();
                    PathIterator pi = s.getPathIterator(null);
                    int colorRGB = 0;
                    try {
                        // If the colour cannot be converted to RGB, the message is printed and
                        // colorRGB stays 0, so the glyph is filled black.
                        colorRGB = c.getColor().toRGB();
                    } catch (UnsupportedOperationException ex) {
                        System.out.println("Unsupported stroking color: " + c.getColor());
                    }

                    sb.append("<path d=\"");

                    double[] cs = new double[6];
                    // Each segment is copied with x scaled by r and y flipped as pageHeight - y*r.
                    // On a 792-point page, a point at (72, 100) becomes M96.0,922.67. Every other
                    // path loop in this method uses the same rule.
                    while (!pi.isDone()) {
                        switch (pi.currentSegment(cs)) {
                            case PathIterator.SEG_MOVETO:
                                sb.append(String.format("M%s,%s ",
                                                        String.valueOf((float)cs[0] * r),
                                                        String.valueOf((float)(pageHeight - cs[1] * r))));
                                break;
                            case PathIterator.SEG_LINETO:
                                sb.append(String.format("L%s,%s ",
                                                        String.valueOf((float)cs[0] * r),
                                                        String.valueOf((float)(pageHeight - cs[1] * r))));
                                break;
                            case PathIterator.SEG_QUADTO:
                                sb.append(String.format("Q%s,%s,%s,%s ",
                                                        String.valueOf((float)cs[0] * r),
                                                        String.valueOf((float)(pageHeight - cs[1] * r)),
                                                        String.valueOf((float)cs[2] * r),
                                                        String.valueOf((float)(pageHeight - cs[3] * r))));
                                break;
                            case PathIterator.SEG_CUBICTO:
                                sb.append(String.format("C%s,%s,%s,%s,%s,%s ",
                                                        String.valueOf((float)cs[0] * r),
                                                        String.valueOf((float)(pageHeight - cs[1] * r)),
                                                        String.valueOf((float)cs[2] * r),
                                                        String.valueOf((float)(pageHeight - cs[3] * r)),
                                                        String.valueOf((float)cs[4] * r),
                                                        String.valueOf((float)(pageHeight - cs[5] * r))));
                                break;
                            case PathIterator.SEG_CLOSE:
                                sb.append("Z ");
                                break;
                        }
                        pi.next();
                    }
                    // The fill is printed as six uppercase hex digits, so 0xFF0000 becomes
                    // #FF0000.
                    sb.append("\" fill=\"#" + String.format("%06X", colorRGB) + "\" />\n");
                }

                // for each image
                else if (e instanceof Image) {
                    // Each image becomes a desc marker, a clipPath built from the image's clip
                    // area, and a clipped group holding one image element that links to the PNG
                    // extracted for it.
                    sb.append("<desc>image</desc>\n");

                    Image img = (Image) e;
                    // get the imageBox
                    float minX = (float) img.getImageRect().getMinX() * r;
                    float minY = (float) img.getImageRect().getMinY() * r;
                    float maxX = (float) img.getImageRect().getMaxX() * r;
                    float maxY = (float) img.getImageRect().getMaxY() * r;

                    // The counter is incremented before use, so the first image on a page is 1.
                    // This matches the names extractRawImage gives, which count every Image in
                    // list order from 1.
                    imageCount++;

                    // get the transform matrix of image size
                    AffineTransform at = img.getAffineTransform();
                    // translate changes only the translation terms of the matrix, so the angle and
                    // the flip computed below are the same as without it.
                    at.translate(-rect.getLowerLeftX() * r, -rect.getLowerLeftY() * r);
                    // get  rotation degree of image
                    float angle = (float) (-1. * Math.toDegrees(Math.atan2(at.getShearY(), at.getScaleX())));
                    // whether the image is flipped
                    boolean flipped = (at.getScaleX() * at.getScaleY() < 0) || (at.getShearX() * at.getShearY() > 0);

                    // path of image clipping
                    Area clipping = img.getClipping();
                    PathIterator pi = clipping.getPathIterator(null);

                    double[] cs = new double[6];

                    // The id combines page and image number, for example image_mask_007_0002. The
                    // group below references it.
                    sb.append(String.format("<clipPath id=\"image_mask_%03d_%04d\"><path d=\"", pageNum, imageCount));
                    while (!pi.isDone()) {
                        switch (pi.currentSegment(cs)) {
                            case PathIterator.SEG_MOVETO:
                                sb.append(String.format("M%s,%s ",
                                                        String.valueOf((float)cs[0] * r),
                                                        String.valueOf((float)((pageHeight - cs[1] * r)))));
                                break;
                            case PathIterator.SEG_LINETO:
                                sb.append(String.format("L%s,%s ",
                                                        String.valueOf((float)cs[0] * r),
                                                        String.valueOf((float)((pageHeight - cs[1] * r)))));
                                break;
                            case PathIterator.SEG_QUADTO:
                                sb.append(String.format("Q%s,%s,%s,%s ",
                                                        String.valueOf((float)cs[0] * r),
                                                        String.valueOf((float)((pageHeight - cs[1] * r))),
                                                        String.valueOf((float)cs[2] * r),
                                                        String.valueOf((float)((pageHeight - cs[3] * r)))));
                                break;
                            case PathIterator.SEG_CUBICTO:
                                sb.append(String.format("C%s,%s,%s,%s,%s,%s ",
                                                        String.valueOf((float)cs[0] * r),
                                                        String.valueOf((float)((pageHeight - cs[1] * r))),
                                                        String.valueOf((float)cs[2] * r),
                                                        String.valueOf((float)((pageHeight - cs[3] * r))),
                                                        String.valueOf((float)cs[4] * r),
                                                        String.valueOf((float)((pageHeight - cs[5] * r)))));
                                break;
                            case PathIterator.SEG_CLOSE:
                                sb.append("Z ");
                                break;
                        }
                        pi.next();
                    }
                    sb.append("\" /></clipPath>\n");
                    // Everything inside the group is clipped to that path.
                    sb.append(String.format("<g clip-path=\"url(#image_mask_%03d_%04d)\">\n", pageNum, imageCount));

                    sb.append("<image ");
                    // SVG's y is the top edge, so the image box's maximum y is flipped. With maxY
                    // = 400 pixels on a 1056-pixel page, y = 656.
                    sb.append(String.format("x=\"%s\" y=\"%s\" ", minX, pageHeight - maxY));
                    // absolute values, in case the image box has a negative extent
                    sb.append(String.format("width=\"%s\" height=\"%s\" ", Math.abs(maxX - minX), Math.abs(maxY - minY)));

                    // when flipped
                    if (flipped) {
                        // translate(0, 2c) scale(1 -1), where c = pageHeight - minY, mirrors the
                        // image about the horizontal line y = c, the image box's bottom edge. SVG
                        // applies the rotation first, by -angle about (minX, c), and then the
                        // mirror. Example: with c = 900, a point at y = 850 maps to 950.
                        sb.append(String.format("transform=\"translate(0 %s) scale(1 -1) rotate(%s %s %s)\" ", (pageHeight-minY)*2, -angle, minX, pageHeight-minY));
                    }
                    // rotation only
                    // ↓(x, y)を回転の基点
                    else if (angle != 0) {
                        // The pivot (minX, pageHeight - minY) is the image box's bottom-left
                        // corner in SVG coordinates. Positive angles turn clockwise on screen.
                        sb.append(String.format("transform=\"rotate(%s %s %s)\" ", angle, minX, pageHeight-minY));
                    }

                    // Setting "none" stretches the PNG to exactly the width and height given
                    // above, whatever its own aspect ratio.
                    sb.append("preserveAspectRatio=\"none\" ");
                    // The link is relative to the svg directory and resolves to
                    // svg/rawImages/PPP_NNNN.png. That file exists only if the raw-image step ran,
                    // which it does with -r or in the default all-outputs mode.
                    sb.append(String.format("xlink:href=\"rawImages/%03d_%04d.png\" ", pageNum, imageCount));
                    sb.append("/>\n</g>\n");
                }

                // for each path
                else if (e instanceof PathElement) {
                    sb.append("<desc>path</desc>\n");

                    // pathCount advances for every path, including unclipped ones, so path_mask
                    // ids on a page can skip numbers.
                    pathCount++;

                    PathElement pe = (PathElement) e;
                    Area clipping = pe.getClipping();

                    // When masking/cropping
                    if (clipping != null) {
                        // path for masking
                        PathIterator pi = clipping.getPathIterator(null);

                        double[] cs = new double[6];
                        // The clip path and its group are emitted only when the path has a clip.
                        // Unclipped paths are written directly into the page.
                        sb.append(String.format("<clipPath id=\"path_mask_%03d_%04d\"><path d=\"", pageNum, pathCount));
                        while (!pi.isDone()) {
                            switch (pi.currentSegment(cs)) {
                                case PathIterator.SEG_MOVETO:
                                    sb.append(String.format("M%s,%s ",
                                                            String.valueOf((float)cs[0] * r),
                                                            String.valueOf((float)((pageHeight - cs[1] * r)))));
                                    break;
                                case PathIterator.SEG_LINETO:
                                    sb.append(String.format("L%s,%s ",
                                                            String.valueOf((float)cs[0] * r),
                                                            String.valueOf((float)((pageHeight - cs[1] * r)))));
                                    break;
                                case PathIterator.SEG_QUADTO:
                                    sb.append(String.format("Q%s,%s,%s,%s ",
                                                            String.valueOf((float)cs[0] * r),
                                                            String.valueOf((float)((pageHeight - cs[1] * r))),
                                                            String.valueOf((float)cs[2] * r),
                                                            String.valueOf((float)((pageHeight - cs[3] * r)))));
                                    break;
                                case PathIterator.SEG_CUBICTO:
                                    sb.append(String.format("C%s,%s,%s,%s,%s,%s ",
                                                            String.valueOf((float)cs[0] * r),
                                                            String.valueOf((float)((pageHeight - cs[1] * r))),
                                                            String.valueOf((float)cs[2] * r),
                                                            String.valueOf((float)((pageHeight - cs[3] * r))),
                                                            String.valueOf((float)cs[4] * r),
                                                            String.valueOf((float)((pageHeight - cs[5] * r)))));
                                    break;
                                case PathIterator.SEG_CLOSE:
                                    sb.append("Z ");
                                    break;
                            }
                            pi.next();
                        }
                        sb.append("\" /></clipPath>\n");
                        // The group opened here is closed by the matching check after the path, so
                        // the two conditions must stay identical.
                        sb.append(String.format("<g clip-path=\"url(#path_mask_%03d_%04d)\">\n", pageNum, pathCount));
                    }

                    // The d attribute is left open at this point. Each style branch below starts
                    // by closing its quote before adding fill and stroke attributes.
                    sb.append("<path d=\"");
                    GeneralPath s = pe.getPath();
                    PathIterator pi = s.getPathIterator(null);

                    double[] cs = new double[6];
                    while (!pi.isDone()) {
                        switch (pi.currentSegment(cs)) {
                            case PathIterator.SEG_MOVETO:
                                sb.append(String.format("M%s,%s ",
                                                        String.valueOf((float)cs[0] * r),
                                                        String.valueOf((float)((pageHeight - cs[1] * r)))));
                                break;
                            case PathIterator.SEG_LINETO:
                                sb.append(String.format("L%s,%s ",
                                                        String.valueOf((float)cs[0] * r),
                                                        String.valueOf((float)((pageHeight - cs[1] * r)))));
                                break;
                            case PathIterator.SEG_QUADTO:
                                sb.append(String.format("Q%s,%s,%s,%s ",
                                                        String.valueOf((float)cs[0] * r),
                                                        String.valueOf((float)((pageHeight - cs[1] * r))),
                                                        String.valueOf((float)cs[2] * r),
                                                        String.valueOf((float)((pageHeight - cs[3] * r)))));
                                break;
                            case PathIterator.SEG_CUBICTO:
                                sb.append(String.format("C%s,%s,%s,%s,%s,%s ",
                                                        String.valueOf((float)cs[0] * r),
                                                        String.valueOf((float)((pageHeight - cs[1] * r))),
                                                        String.valueOf((float)cs[2] * r),
                                                        String.valueOf((float)((pageHeight - cs[3] * r))),
                                                        String.valueOf((float)cs[4] * r),
                                                        String.valueOf((float)((pageHeight - cs[5] * r)))));
                                break;
                            case PathIterator.SEG_CLOSE:
                                sb.append("Z ");
                                break;
                        }
                        pi.next();
                    }

                    // fill and stroke
                    if (pe.isFill() && pe.isStroke()) {
                        // The path is both filled and stroked, so both colours and both opacities
                        // are written, along with the stroke width.
                        int fillColorRGB = 0;
                        int strokeColorRGB = 0;

                        double fillAlpha = pe.getAlphaFill();
                        double strokeAlpha = pe.getAlphaStroke();

                        try {
                            fillColorRGB = pe.getFillColor().toRGB();
                        } catch (UnsupportedOperationException ex) {
                            System.out.println("Unsupported fill color: " + pe.getFillColor());
                            // An unconvertible fill colour gets opacity 0, so the fill disappears
                            // rather than showing as black.
                            fillAlpha = 0.0;
                        }
                        try {
                            strokeColorRGB = pe.getStrokeColor().toRGB();
                        } catch (UnsupportedOperationException ex) {
                            // An unconvertible stroke colour falls back to black, and its original
                            // opacity is kept.
                            System.out.println("Unsupported stroking color: " + pe.getStrokeColor());
                        }

                        sb.append("\" fill=\"#" + String.format("%06X", fillColorRGB) + "\" fill-opacity=\"" + String.valueOf(fillAlpha) + "\" " +
                                "stroke=\"#" + String.format("%06X", strokeColorRGB) + "\" stroke-opacity=\"" + String.valueOf(strokeAlpha) + "\" " +
                                "stroke-width=\"" + String.valueOf(pe.getStrokWidth()) + "\" ");
                    } else if (!pe.isFill() && pe.isStroke()) { //　枠のみ (fillなし)
                        // The path is only stroked, so fill is set to none explicitly; SVG would
                        // otherwise fill it black by default.
                        int strokeColorRGB = 0;

                        try {
                            strokeColorRGB = pe.getStrokeColor().toRGB();
                        } catch (UnsupportedOperationException ex) {
                            System.out.println("Unsupported stroking color: " + pe.getStrokeColor());
                        }

                        sb.append("\" fill=\"none\" stroke=\"#" + String.format("%06X", strokeColorRGB) + "\" stroke-opacity=\"" + String.valueOf(pe.getAlphaStroke()) + "\" " +
                                "stroke-width=\"" + String.valueOf(pe.getStrokWidth()) + "\" ");
                    } else {
                        // This branch handles fill-only paths, and also paths flagged as neither
                        // filled nor stroked, which are emitted as filled.
                        int fillColorRGB = 0;
                        double fillAlpha = pe.getAlphaFill();
                        try {
                            fillColorRGB = pe.getFillColor().toRGB();
                        } catch (UnsupportedOperationException ex) {
                            System.out.println("Unsupported fill color: " + pe.getFillColor());
                            fillAlpha = 0.0;
                        }

                        sb.append("\" fill=\"#" + String.format("%06X", fillColorRGB) + "\" fill-opacity=\"" + String.valueOf(fillAlpha) + "\" ");
                    }

                    // The dash pattern is adjusted by the stroke width: the first entry grows by
                    // it and each later entry shrinks by it. A pattern of [3, 2] with width 1
                    // becomes "4.0 1.0". An empty array writes no dash attribute.
                    if (pe.getDashArray().length > 0) {
                        sb.append("stroke-dasharray=\"");
                        // Java adds the two numbers before appending the space, so this yields a
                        // sum, not two concatenated numbers.
                        sb.append(pe.getDashArray()[0] + pe.getStrokWidth() + " ");
                        for (int j = 1; j < pe.getDashArray().length; j++) {
                            sb.append(pe.getDashArray()[j] - pe.getStrokWidth() + " ");
                        }
                        sb.append("\" ");
                    }

                    // This closes the path element that was opened before the style branches.
                    sb.append(" />\n");

                    // Closes the clip group opened above, under the same condition.
                    if (clipping != null) sb.append("</g>\n");
                }

                // for each shading
                else if (e instanceof Shading) {
                    sb.append("<desc>shading</desc>\n");

                    shadingCount++;

                    Shading sh = (Shading) e;
                    // The clip area defines both the shading's clip path and the rectangle filled
                    // behind it.
                    Area clipping = sh.getClipping();

                    // path for cropping
                    PathIterator pi = clipping.getPathIterator(null);

                    double[] cs = new double[6];
                    // The id follows the same page and count pattern as the image and path masks,
                    // for example shading_mask_003_0001.
                    sb.append(String.format("<clipPath id=\"shading_mask_%03d_%04d\"><path d=\"", pageNum, shadingCount));
                    while (!pi.isDone()) {
                        switch (pi.currentSegment(cs)) {
                            case PathIterator.SEG_MOVETO:
                                sb.append(String.format("M%s,%s ",
                                                        String.valueOf((float)cs[0] * r),
                                                        String.valueOf((float)((pageHeight - cs[1] * r)))));
                                break;
                            case PathIterator.SEG_LINETO:
                                sb.append(String.format("L%s,%s ",
                                                        String.valueOf((float)cs[0] * r),
                                                        String.valueOf((float)((pageHeight - cs[1] * r)))));
                                break;
                            case PathIterator.SEG_QUADTO:
                                sb.append(String.format("Q%s,%s,%s,%s ",
                                                        String.valueOf((float)cs[0] * r),
                                                        String.valueOf((float)((pageHeight - cs[1] * r))),
                                                        String.valueOf((float)cs[2] * r),
                                                        String.valueOf((float)((pageHeight - cs[3] * r)))));
                                break;
                            case PathIterator.SEG_CUBICTO:
                                sb.append(String.format("C%s,%s,%s,%s,%s,%s ",
                                                        String.valueOf((float)cs[0] * r),
                                                        String.valueOf((float)((pageHeight - cs[1] * r))),
                                                        String.valueOf((float)cs[2] * r),
                                                        String.valueOf((float)((pageHeight - cs[3] * r))),
                                                        String.valueOf((float)cs[4] * r),
                                                        String.valueOf((float)((pageHeight - cs[5] * r)))));
                                break;
                            case PathIterator.SEG_CLOSE:
                                sb.append("Z ");
                                break;
                        }
                        pi.next();
                    }
                    sb.append("\" /></clipPath>\n");

                    Rectangle2D bbox = clipping.getBounds2D();
                    double x = (bbox.getMinX() * r);
                    // The top of the clip's bounding box is its maximum y. It becomes the SVG y
                    // after flipping: with maxY = 300 points, y is pageHeight - 400 pixels.
                    double y = (bbox.getMaxY() * r);
                    double h = (bbox.getHeight() * r);
                    double w = (bbox.getWidth() * r);

                    sb.append(String.format("<g clip-path=\"url(#shading_mask_%03d_%04d)\">\n", pageNum, shadingCount));

                    sb.append("<rect ");
                    // rectの外接矩形を生成
                    sb.append("x=\"" + (float)x + "\" y=\"" + (float)(pageHeight - y) + "\" " +
                            "width=\"" + (float)w + "\" height=\"" + (float)h + "\" ");

                    // The shading's own colours are not converted. The clipped area is filled
                    // solid black.
                    sb.append("fill=\"#000000\" ");

                    sb.append("/>\n</g>\n");
                }
            }

            // Each SVG file is built fully in memory and written in a single step once the element
            // loop ends.
            sb.append("</svg>\n");

            // write SVG
            OutputStreamWriter osw = new OutputStreamWriter(
                    new FileOutputStream(new File(dir + File.separator + String.format("%03d", i+start) + ".svg")),
                    "UTF-8"
            );
            // The file is named with the three-digit page number, such as 005.svg, which is the
            // name the index iframes point to.
            osw.write(sb.toString());
            osw.close();
        }
    }

    // main method
    public static void main(String args[]) throws IOException, XMLStreamException {
        // Every output flag is a boolean switch. Only -i, -o, -s, -e and -d take values.
        Options options = new Options();
        // -i is required, so leaving it out makes parse throw ParseException, and the usage text
        // is printed instead.
        options.addOption(Option.builder("i").required().longOpt("input").hasArg().argName("Input PDF file").desc("Input File(PDF)").build());
        options.addOption(Option.builder("o").longOpt("output").hasArg().argName("Output Directory").desc("Output Directory").build());
        options.addOption(Option.builder("s").longOpt("start").hasArg().argName("Start Page").desc("Start Page").build());
        options.addOption(Option.builder("e").longOpt("end").hasArg().argName("End Page").desc("End Page").build());
        options.addOption(Option.builder("x").longOpt("xml").argName("XML").desc("Create XML file").build());
        options.addOption(Option.builder("q").longOpt("quickXml").argName("QXML").desc("Create character only XML file").build());
        options.addOption(Option.builder("r").longOpt("rawImage").argName("rawImage").desc("Extract Raw Image").build());
        options.addOption(Option.builder("p").longOpt("preview").argName("Preview").desc("Create Preview File").build());
        options.addOption(Option.builder("c").longOpt("createRenderingImage").argName("createRenderingImage").desc("Create Rendering Image File").build());
        options.addOption(Option.builder("g").longOpt("svg").argName("createSVG").desc("Create SVG File").build());
        options.addOption(Option.builder("d").hasArg().longOpt("dpi").argName("DPI of image files").desc("DPI of image files").build());
        // "sh" is a two-letter short option, so it is given as -sh.
        options.addOption(Option.builder("sh").longOpt("processShading").argName("Process shadings").desc("Process shadings").build());

        HelpFormatter helpFormatter = new HelpFormatter();
        // A null comparator makes the help text list the options in the order they were added
        // here.
        helpFormatter.setOptionComparator(null);

        CommandLineParser parser = new DefaultParser();
        try {
            // parse command line
            CommandLine cmd = parser.parse(options, args);

            // get command line options
            File   file = new File(cmd.getOptionValue("i"));
            // Without -o, output goes into the input PDF's own directory. That directory already
            // exists, so the mkdir calls in the writers succeed.
            File   output = new File(cmd.getOptionValue("o", FilenameUtils.getFullPath(file.getAbsolutePath())));
            // The default of -1 for the page range is clamped in InitPDF to the first and last
            // page, so with no -s and -e the whole document is processed.
            int    start = Integer.valueOf(cmd.getOptionValue("s", "-1"));
            int    end = Integer.valueOf(cmd.getOptionValue("e", "-1"));
            // Without -d, images are rendered at 300 dpi. A non-numeric value throws
            // NumberFormatException, which prints the usage text.
            int    dpi = Integer.valueOf(cmd.getOptionValue("d", "300"));
            boolean outputXML = cmd.hasOption("x");
            boolean outputQuickXML = cmd.hasOption("q");
            boolean outputPreviewImage = cmd.hasOption("p");
            boolean outputRenderImage = cmd.hasOption("c");
            // These static fields are assigned here, before the extractor is constructed, so they
            // hold their final values during parsing.
            outputRawImage = cmd.hasOption("r");
            outputSVG = cmd.hasOption("g");
            processShading = cmd.hasOption("sh");

            // option handling
            if (!outputXML && !outputQuickXML && !outputRawImage && !outputPreviewImage && !outputRenderImage&& !outputSVG) {
                outputXML = true;
                outputRawImage = true;
                outputSVG = true;
                outputPreviewImage = true;
                outputRenderImage = true;
                // output home path
                output = new File(FilenameUtils.getFullPath(file.getAbsolutePath())
                                  + File.separator + FilenameUtils.getBaseName(file.getName()) + ".cont");
                output.mkdirs();
            }

            // quick is true only when neither full XML nor SVG will be written, and it is set
            // before construction along with the other static flags.
            if (!outputXML && !outputSVG) {
                quick = true;
            } else {
                quick = false;
            }

            long startTime = System.currentTimeMillis();
            System.out.println("Parsing PDF....");

            // Construction parses every page in range, so parse errors surface here, before any
            // output is written.
            ContentExtracter contentsExtracter = new ContentExtracter(file, start, end);

            if (outputXML) {
                System.out.println("Creating XML file....");
                String baseName = FilenameUtils.getBaseName(file.getName());
                String xmlFileName = baseName + ".xml";
                // The XML is named after the PDF's base name; paper.pdf gives paper.xml in the
                // output directory.
                File xmlFile = new File(output + File.separator + xmlFileName);

                contentsExtracter.createXML(xmlFile);
            }

            // create XML(character only)
            if (outputQuickXML) {
                System.out.println("Creating character only XML file....");
                String baseName = FilenameUtils.getBaseName(file.getName());
                // The character-only XML goes next to the full XML as <base>_char_only.xml, so the
                // two never overwrite each other.
                String xmlFileName = baseName + "_char_only" + ".xml";
                File xmlFile = new File(output + File.separator + xmlFileName);

                contentsExtracter.createQuickXML(xmlFile);
            }

            // extract raw images
            if (outputRawImage) {
                System.out.println("Extracting image file....");
                // Raw images are extracted before the SVG is written, and the SVG's image links
                // point to these files under svg/rawImages.
                contentsExtracter.extractRawImage(output);
            }

            // write preview images
            if (outputPreviewImage) {
                System.out.println("Creating preview image file....");
                contentsExtracter.writePreviewImage(dpi, output);
            }

            // create rendering images
            if (outputRenderImage) {
                System.out.println("Creating image of pages....");
                contentsExtracter.writeRenderingImage(dpi, output);
            }

            // create SVG
            if (outputSVG) {
                System.out.println("Creating SVG of pages....");
                contentsExtracter.createSVG(output);
            }
            // The document is closed only after every writer has finished, because the renderer
            // and the XML writers still read pages from it.
            contentsExtracter.doc.close();
            System.out.println("Finished.");

            NumberFormat nfNum = NumberFormat.getNumberInstance();

            long endTime = System.currentTimeMillis();

            // The memory figure is the JVM's total reserved heap at the end of the run, not the
            // amount actually used.
            System.out.print("(Memory: "+ nfNum.format(Runtime.getRuntime().totalMemory()) + " bytes, ");
            System.out.println("Time： "+ nfNum.format((endTime - startTime)) + " ms" +")");

        } catch (ParseException | NumberFormatException e) {
            // A missing required option, an unknown option or a non-numeric value all end here,
            // and the usage text is printed instead of any output being produced.
            helpFormatter.printHelp("contentsExtracter", options, true);
        }
    }
}
