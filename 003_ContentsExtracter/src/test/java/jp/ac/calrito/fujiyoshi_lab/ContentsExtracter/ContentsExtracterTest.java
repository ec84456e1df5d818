/*
 * Runs the shared ContentsExtracter jobs through this part's main and adds one check. Page index 1
 * of the sample gets a crop box at (10, 20), 400 by 300. An XML run over that page alone must
 * report the box as x, y, width and height.
 */
package jp.ac.calrito.fujiyoshi_lab.ContentsExtracter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;

import jp.ac.calrito.fujiyoshi_lab.PDFcontentExtracter.ContentsExtracterJobs;
import jp.ac.calrito.fujiyoshi_lab.PDFcontentExtracter.SamplePdf;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

class ContentsExtracterTest extends ContentsExtracterJobs {
    @Override
    protected void main(String... args) throws Exception {
        ContentsExtracter.main(args);
    }

    @Test
    void cropBoxIsThatOfTheListedPage() throws Exception {
        File pdf = SamplePdf.write(new File(dir, "doc.pdf"));
        try (PDDocument doc = PDDocument.load(pdf)) {
            doc.getPage(1).setCropBox(new PDRectangle(10, 20, 400, 300));
            doc.save(pdf);
        }
        // Index 1 is the turned page, and -s 1 -e 1 picks it because pages count from 0 here; its
        // box comes back as set, with width and height not swapped.
        Element page = (Element) SamplePdf.xml(new File(runOn(pdf, "-x", "-s", "1", "-e", "1"), "doc.xml")).getElementsByTagName("page").item(0);
        assertEquals("10.0,20.0,400.0,300.0", page.getAttribute("cropBox"));
    }
}
