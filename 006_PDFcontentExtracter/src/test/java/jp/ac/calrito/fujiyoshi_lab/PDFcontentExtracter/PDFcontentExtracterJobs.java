/*
 * Holds the tests both ContentExtracter parts share. Each subclass supplies main,
 * previewsByDefault and rawImages. The tests run main on the sample, or on a one-page PDF built by
 * runOnPage, then parse its XML, SVG and PNG output. The helpers pull numbers out of XML elements
 * and SVG text so they can be compared with worked values. Pages are numbered from 1 with bounds
 * clamped, positions on a turned page are given in its turned frame, and SVG coordinates are at 96
 * dpi with y counted from the top.
 */
package jp.ac.calrito.fujiyoshi_lab.PDFcontentExtracter;

import static jp.ac.calrito.fujiyoshi_lab.PDFcontentExtracter.SamplePdf.stdout;
import static jp.ac.calrito.fujiyoshi_lab.PDFcontentExtracter.SamplePdf.xml;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType3Font;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The jobs that both versions of ContentExtracter (005 and 006) do, run through main on
 * {@link SamplePdf}; each part's test extends this with its own main.
 */
public abstract class PDFcontentExtracterJobs extends ExtracterJobs {
    /** Whether the run with no output option also writes previews. */
    protected abstract boolean previewsByDefault();

    /** The folder that -r alone writes raw images into. */
    protected abstract String rawImages();

    /**
     * Reads the whole file and decodes it as UTF-8, so the SVG and HTML can be searched as plain
     * text.
     */
    protected static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    /**
     * Reads the first boundingBox below the element as {X, Y, Width, Height}, in points with y
     * counted up, as the asserted values show.
     */
    static double[] box(Element element) {
        Element box = (Element) element.getElementsByTagName("boundingBox").item(0);
        return new double[] {Double.parseDouble(box.getAttribute("X")), Double.parseDouble(box.getAttribute("Y")),
            Double.parseDouble(box.getAttribute("Width")), Double.parseDouble(box.getAttribute("Height"))};
    }

    static Element first(Element parent, String tag) {
        return (Element) parent.getElementsByTagName(tag).item(0);
    }

    static double[] numbers(Matcher m) {
        // groupCount is the number of capture groups in the pattern, so the array has one entry
        // per group, in order; the matcher must already have found a match.
        double[] values = new double[m.groupCount()];
        for (int i = 0; i < values.length; i++) {
            values[i] = Double.parseDouble(m.group(i + 1));
        }
        return values;
    }

    /** The first rect of an SVG, which stands for a shading: x, y, width and height. */
    static double[] shadingRect(String svg) {
        String num = "([0-9.]+)";
        // Matches only a rect whose attributes come in the order x, y, width, height, and takes
        // the first such rect in the text.
        Matcher rect = Pattern.compile("<rect x=\"" + num + "\" y=\"" + num + "\" width=\"" + num + "\" height=\"" + num).matcher(svg);
        assertTrue(rect.find());
        return numbers(rect);
    }

    /**
     * Runs main on a page turned by rotation whose content is the given operators, with /T3, the
     * sample's Type 3 font but its glyph drawn by d0, and /Sh, the sample's shading.
     */
    protected File runOnPage(int rotation, String content, String... options) throws Exception {
        File pdf = new File(dir, "page.pdf");
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage(PDRectangle.LETTER);
            page.setRotation(rotation);
            doc.addPage(page);
            PDType3Font t3 = SamplePdf.type3Font(doc);
            // d0 declares no glyph bounding box
            try (OutputStream out = t3.getCOSObject().getCOSDictionary(COSName.CHAR_PROCS).getCOSStream(COSName.A).createOutputStream()) {
                // d0 sets only the width, 8, and declares no bounding box; the glyph then fills an
                // 8 by 8 square.
                out.write("8 0 d0 0 0 8 8 re f".getBytes("US-ASCII"));
            }
            PDResources resources = new PDResources();
            // The names T3 and Sh are the ones the content passed in uses, as in "/T3 24 Tf" and
            // "/Sh sh".
            resources.put(COSName.getPDFName("T3"), t3);
            resources.put(COSName.getPDFName("Sh"), SamplePdf.shading());
            page.setResources(resources);
            try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                cs.appendRawCommands(content);
            }
            doc.save(pdf);
        }
        // The input is named page.pdf, so the outputs are page.xml and similar.
        return runOn(pdf, options);
    }

    @Test
    void xmlHoldsCharactersImagesAndPathsInTheTurnedFrame() throws Exception {
        Document doc = xml(new File(run("-x"), "doc.xml"));
        NodeList pages = doc.getElementsByTagName("page");
        assertEquals(2, pages.getLength());
        Element page = (Element) pages.item(0);
        assertEquals("HelloWorldA", text(page));
        Element h = first(page, "char");
        assertEquals("Helvetica", h.getAttribute("fontName"));
        assertEquals("24.0", h.getAttribute("fontSize"));
        assertEquals(72, box(h)[0], 0.01);
        // Index 5 is the W of "HelloWorldA", drawn in an embedded subset of LiberationSans.
        assertTrue(((Element) page.getElementsByTagName("char").item(5)).getAttribute("fontName").endsWith("+LiberationSans"));
        Element image = first(page, "image");
        assertArrayEquals(new double[] {300, 500, 100, 50}, box(image), 0.01);
        assertEquals("4.0", first(image, "rawSize").getAttribute("Width"));
        NodeList paths = page.getElementsByTagName("path");
        // The first path is the horizontal line from x 72 to 300 at y 400: 228 wide and 0 tall.
        assertArrayEquals(new double[] {72, 400, 228, 0}, box((Element) paths.item(0)), 0.01);
        assertArrayEquals(new double[] {350, 380, 100, 60}, box((Element) paths.item(1)), 0.01);
        // page 2 is turned by 90 degrees: (x, y) lies at (y, 612 - x) on a 792 x 612 page
        Element turned = (Element) pages.item(1);
        assertEquals("0.0,0.0,792.0,612.0", turned.getAttribute("cropBox"));
        assertEquals("Turned", text(turned));
        // Worked: the turned corners run from x 300 to 340 and y 332 to 412, giving 40 by 80.
        assertArrayEquals(new double[] {300, 332, 40, 80}, box(first(turned, "image")), 0.01);
        // Worked: a vertical line at x 100 from y 100 to 250 maps to y 612 - 100 = 512 and x 100
        // to 250, so it is 150 wide and 0 tall.
        assertArrayEquals(new double[] {100, 512, 150, 0}, box(first(turned, "path")), 0.01);
    }

    @Test
    void pathPaintedAfterItsClipIsKept() throws Exception {
        // W takes effect only after the painting operator that follows it, so f still paints the
        // rectangle, which must be reported.
        Document doc = xml(new File(runOnPage(0, "350 380 100 60 re W f\n", "-x"), "page.xml"));
        assertArrayEquals(new double[] {350, 380, 100, 60}, box((Element) doc.getElementsByTagName("path").item(0)), 0.01);
    }

    @Test
    void type3GlyphWithoutGlyphBoxIsKept() throws Exception {
        Document doc = xml(new File(runOnPage(0, "BT /T3 24 Tf 72 300 Td (A) Tj ET\n", "-x"), "page.xml"));
        Element a = (Element) doc.getElementsByTagName("char").item(0);
        assertEquals("A", a.getAttribute("unicode"));
        // the font's bbox, 8 units at 1/8 of 24 pt
        assertArrayEquals(new double[] {72, 300, 24, 24}, box(a), 0.01);
    }

    @Test
    void shadingOnATurnedPageLiesInItsFrame() throws Exception {
        runOnPage(90, "q 300 80 200 60 re W n /Sh sh Q\n", "-g", "-sh");
        // the clip, x 300-500 and y 80-140, lies at x 80-140 and y 112-312 on the turned page,
        // 400 px from its top at 96 dpi
        assertArrayEquals(new double[] {106.667, 400, 80, 266.667}, shadingRect(read(new File(dir, "svg/001.svg"))), 0.01);
    }

    @Test
    void quickXmlHoldsCharactersOnly() throws Exception {
        // -q writes a file of its own, named with _char_only, holding only char elements.
        Document doc = xml(new File(run("-q"), "doc_char_only.xml"));
        assertEquals("HelloWorldA", text((Element) doc.getElementsByTagName("page").item(0)));
        assertEquals(0, doc.getElementsByTagName("image").getLength());
        assertEquals(0, doc.getElementsByTagName("path").getLength());
    }

    @Test
    void pageRangeIsOneBasedAndClamped() throws Exception {
        NodeList pages = xml(new File(run("-x", "-s", "2", "-e", "2"), "doc.xml")).getElementsByTagName("page");
        assertEquals(1, pages.getLength());
        // The Number attribute keeps the page's own number, 2, not its place in the output.
        assertEquals("2", ((Element) pages.item(0)).getAttribute("Number"));
        assertEquals("Turned", text((Element) pages.item(0)));
        // Bounds 0 and 99 are clamped to the sample's pages 1 and 2.
        pages = xml(new File(run("-x", "-s", "0", "-e", "99"), "doc.xml")).getElementsByTagName("page");
        assertEquals(2, pages.getLength());
        assertEquals("1", ((Element) pages.item(0)).getAttribute("Number"));
    }

    @Test
    void rawImagesKeepTheirPixels() throws Exception {
        run("-r");
        // The folder depends on the part running the test.
        BufferedImage img = ImageIO.read(new File(dir, rawImages() + "/001_0001.png"));
        assertArrayEquals(SamplePdf.PIXELS, img.getRGB(0, 0, 4, 2, null, 0, 4));
        assertTrue(new File(dir, rawImages() + "/002_0001.png").exists());
    }

    @Test
    void previewDrawsBoxesOnTheElements() throws Exception {
        run("-p", "-d", "72");
        boxesWithin(ImageIO.read(new File(dir, "preview/001.png")), 0x00FFFF, 70, 65, 140, 500);
        boxesWithin(ImageIO.read(new File(dir, "preview/002.png")), 0x00FFFF, 480, 60, 530, 160);
    }

    @Test
    void svgDrawsPathsImagesAndShadingsOnRequest() throws Exception {
        run("-g");
        String svg = read(new File(dir, "svg/001.svg"));
        // the blue line (72,400)-(300,400) at 96 dpi, y from the top
        assertTrue(svg.contains("M96.0,522.666"));
        assertTrue(svg.contains("L400.0,522.666"));
        assertTrue(svg.contains("stroke=\"#0000FF\""));
        assertTrue(svg.contains("xlink:href=\"rawImages/001_0001.png\""));
        // Shadings are left out unless -sh is given as well.
        assertFalse(svg.contains("<desc>shading</desc>"));
        // _list.html must name the SVG of each page.
        String list = read(new File(dir, "svg/_list.html"));
        assertTrue(list.contains("001.svg") && list.contains("002.svg"));
        run("-g", "-sh");
        assertTrue(read(new File(dir, "svg/001.svg")).contains("<desc>shading</desc>"));
    }

    @Test
    void noOutputOptionWritesTheDefaultSetBesideTheInput() throws Exception {
        File pdf = SamplePdf.write(new File(dir, "doc.pdf"));
        // Without -o the output goes into doc.cont, beside the input and named after its stem.
        main("-i", pdf.getPath());
        File cont = new File(dir, "doc.cont");
        assertTrue(new File(cont, "doc.xml").exists());
        assertTrue(new File(cont, "svg/001.svg").exists());
        assertTrue(new File(cont, "svg/rawImages/001_0001.png").exists());
        assertTrue(new File(cont, "image/002.png").exists());
        // Whether previews are written by default depends on the part.
        assertEquals(previewsByDefault(), new File(cont, "preview/001.png").exists());
    }

    @Test
    void missingInputOrBadPagePrintsUsage() throws Exception {
        // Both a missing -i and an -e that is not a number must print usage and leave no XML
        // behind.
        assertTrue(stdout(() -> main("-x")).contains("usage: contentsExtracter"));
        assertTrue(stdout(() -> run("-x", "-e", "last")).contains("usage: contentsExtracter"));
        assertFalse(new File(dir, "doc.xml").exists());
    }
}
