/*
 * Collects the tests shared by the ContentsExtracter parts. Each subclass supplies main; the
 * inherited run and runOn pass -i, the PDF, -o and the temp folder before the options. The tests
 * then read doc.xml, page PNGs, raw images and previews from that folder. Pages are chosen from 0
 * here, and a missing action or a non-numeric page prints usage and writes no XML.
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

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The jobs of the ContentsExtracter program (003 and 004, package ContentsExtracter), run through
 * its main on {@link SamplePdf}; each part's test extends this with its own main.
 */
public abstract class ContentsExtracterJobs extends ExtracterJobs {
    /**
     * Reads the X and Y of every point descendant in document order into one flat array, so two
     * points give {x0, y0, x1, y1} and an image with no points gives an empty array.
     */
    static double[] points(Element image) {
        NodeList points = image.getElementsByTagName("point");
        double[] xy = new double[points.getLength() * 2];
        for (int i = 0; i < points.getLength(); i++) {
            xy[2 * i] = Double.parseDouble(((Element) points.item(i)).getAttribute("X"));
            xy[2 * i + 1] = Double.parseDouble(((Element) points.item(i)).getAttribute("Y"));
        }
        return xy;
    }

    @Test
    void xmlHoldsCharactersImagesWithCornersAndPaths() throws Exception {
        Document doc = xml(new File(run("-x"), "doc.xml"));
        NodeList pages = doc.getElementsByTagName("page");
        assertEquals(2, pages.getLength());
        Element page = (Element) pages.item(0);
        assertEquals("HelloWorldA", text(page));
        Element image = (Element) page.getElementsByTagName("image").item(0);
        // the unit square's corners (0,0), (1,0), (1,1), (0,1) on the page
        assertArrayEquals(new double[] {300, 500, 400, 500, 400, 550, 300, 550}, points(image), 1e-3);
        // The displayed size matches the span of the corners, 400 - 300 by 550 - 500, while the
        // raw width is the image's 4 pixels.
        Element size = (Element) image.getElementsByTagName("displayedSize").item(0);
        assertEquals(100, Double.parseDouble(size.getAttribute("Width")), 1e-3);
        assertEquals(50, Double.parseDouble(size.getAttribute("Height")), 1e-3);
        Element raw = (Element) image.getElementsByTagName("rawSize").item(0);
        assertEquals(4, Double.parseDouble(raw.getAttribute("Width")), 1e-3);
        Element path = (Element) page.getElementsByTagName("path").item(0);
        Element move = (Element) path.getElementsByTagName("MOVE_TO").item(0);
        Element line = (Element) path.getElementsByTagName("LINE_TO").item(0);
        // The first path is the line from (72, 400) to (300, 400), stored as a move followed by a
        // line.
        assertEquals(72, Double.parseDouble(move.getAttribute("X")), 1e-3);
        assertEquals(300, Double.parseDouble(line.getAttribute("X")), 1e-3);
        assertEquals(400, Double.parseDouble(line.getAttribute("Y")), 1e-3);
        // on the page turned by 90 degrees, (x, y) lies at (y, 612 - x)
        Element turned = (Element) pages.item(1);
        assertEquals("Turned", text(turned));
        image = (Element) turned.getElementsByTagName("image").item(0);
        // Worked: the image's first corner lies at (200, 300) on the upright page and maps to
        // (300, 612 - 200) = (300, 412); the whole image spans 80 by 40 before turning.
        assertArrayEquals(new double[] {300, 412, 300, 332, 340, 332, 340, 412}, points(image), 1e-3);
    }

    @Test
    void pageRangeCountsFromZero() throws Exception {
        // Index 1 is the second page, so the single page listed must be the turned one.
        Document doc = xml(new File(run("-x", "-s", "1", "-e", "1"), "doc.xml"));
        NodeList pages = doc.getElementsByTagName("page");
        assertEquals(1, pages.getLength());
        assertEquals("Turned", text((Element) pages.item(0)));
        run("-c", "-p", "-s", "1", "-e", "1", "-d", "72");
        BufferedImage img = ImageIO.read(new File(dir, "image/001.png"));
        // At 72 dpi the turned page is rendered 792 pixels wide, its width after turning.
        assertEquals(792, img.getWidth());
        // the preview draws page 1's boxes on page 1
        boxesWithin(ImageIO.read(new File(dir, "preview/001.png")), 0x00FFFF, 480, 60, 530, 160);
    }

    @Test
    void rawImagesKeepTheirPixels() throws Exception {
        run("-r");
        BufferedImage img = ImageIO.read(new File(dir, "001/001_0001.png"));
        // All 8 pixels of the 4 by 2 image are compared with the sample's own pixel values.
        assertArrayEquals(SamplePdf.PIXELS, img.getRGB(0, 0, 4, 2, null, 0, 4));
        assertTrue(new File(dir, "002/002_0001.png").exists());
    }

    @Test
    void previewDrawsBoxesOnTheElements() throws Exception {
        run("-p", "-d", "72");
        // character boxes: "Hello", "World" and "A" on page 1; "Turned" runs down page 2
        boxesWithin(ImageIO.read(new File(dir, "preview/001.png")), 0x00FFFF, 70, 65, 140, 500);
        BufferedImage turned = ImageIO.read(new File(dir, "preview/002.png"));
        boxesWithin(turned, 0x00FFFF, 480, 60, 530, 160);
        // the image's frame, corners (300,412)-(340,332) in page points
        assertEquals(0x0000FF, turned.getRGB(320, 612 - 412) & 0xFFFFFF);
    }

    @Test
    void noActionOrBadPagePrintsUsage() throws Exception {
        assertTrue(stdout(() -> run()).contains("usage: contentsExtracter"));
        assertTrue(stdout(() -> run("-x", "-s", "one")).contains("usage: contentsExtracter"));
        // Neither failed run may leave doc.xml behind.
        assertFalse(new File(dir, "doc.xml").exists());
    }
}
