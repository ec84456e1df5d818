/*
 * Runs the shared PDFcontentExtracter jobs through this part's ContentExtracter.main. Here a
 * default run writes no previews, and -r alone writes to rawImages. The tests added here cover
 * character bitmaps saved as PNGs and linked from the SVG, a shading rectangle sized to its clip
 * at a chosen SVG dpi, the PDF remade by -m, and which characters start a text line.
 */
package jp.ac.calrito.fujiyoshi_lab.PDFcontentExtracter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import jp.ac.calrito.fujiyoshi_lab.PDFcontentExtracter.Element.CharacterData;
import jp.ac.calrito.fujiyoshi_lab.PDFcontentExtracter.Element.Element;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;

class ContentExtracterTest extends PDFcontentExtracterJobs {
    @Override
    protected void main(String... args) throws Exception {
        ContentExtracter.main(args);
    }

    @Override
    protected boolean previewsByDefault() {
        return false;
    }

    @Override
    protected String rawImages() {
        return "rawImages";
    }

    @Test
    void bitmapCharactersAreWrittenAndLinkedFromTheSvg() throws Exception {
        run("-r");
        BufferedImage bmp = ImageIO.read(new File(dir, "rawImages/c001_0001.png"));
        assertEquals(8, bmp.getWidth());
        // the glyph's 0 bits are black, its 1 bits transparent: a square frame
        assertEquals(0xFF000000, bmp.getRGB(0, 0));
        // >>> 24 leaves only the alpha byte; 0 means the centre pixel (3, 3) is fully transparent.
        assertEquals(0, bmp.getRGB(3, 3) >>> 24);
        run("-g", "-r");
        String svg = read(new File(dir, "svg/001.svg"));
        // The href is relative to the svg folder, so the file is looked for under svg/.
        Matcher href = Pattern.compile("xlink:href=\"(rawImages/c001_0001\\.png)\"").matcher(svg);
        assertTrue(href.find());
        assertTrue(new File(dir, "svg/" + href.group(1)).exists());
    }

    @Test
    void shadingRectFillsItsClipAtTheSvgDpi() throws Exception {
        run("-g", "-sh", "-sd", "48");
        String svg = read(new File(dir, "svg/001.svg"));
        // At -sd 48 a point is 2/3 of a pixel: 612 pt gives 408 px and 792 pt gives 528 px.
        assertTrue(svg.contains("width=\"408.0\" height=\"528.0\""));
        String num = "([0-9.]+)";
        Matcher clip = Pattern.compile("shading_mask_001_0001\"><path d=\"M" + num + "," + num + " L" + num + "," + num).matcher(svg);
        assertTrue(clip.find());
        // the clip, x 300-500 pt and y 80-140 pt, is 200-333.3 px and 434.7-474.7 px from the top
        double[] c = numbers(clip);
        double[] r = shadingRect(svg);
        assertEquals(200, r[0], 0.01);
        assertEquals(434.667, r[1], 0.01);
        assertEquals(133.333, r[2], 0.01);
        assertEquals(40, r[3], 0.01);
        // Worked: x 300 times 2/3 is 200; the top is (792 - 140) times 2/3, or 434.667; 200 by 60
        // pt becomes 133.333 by 40 px. The rect's top is the clip's smaller y, and its left is the
        // clip's first x.
        assertEquals(Math.min(c[1], c[3]), r[1], 0.01);
        assertEquals(c[0], r[0], 0.01);
    }

    @Test
    void remadePdfHoldsTheTextAgain() throws Exception {
        run("-m");
        try (PDDocument remade = PDDocument.load(new File(dir, "doc_remake.pdf"))) {
            assertEquals(2, remade.getNumberOfPages());
            // The second remade page is 792 wide, the turned page's width as displayed, rather
            // than the 612 of the upright page.
            assertEquals(792, remade.getPage(1).getMediaBox().getWidth(), 0.01);
            // the turned page's characters may come apart in lines
            assertEquals("HelloWorldATurned", new PDFTextStripper().getText(remade).replaceAll("\\s", ""));
        }
        // with SVG output too, the images are taken from svg/rawImages
        assertTrue(new File(dir, "doc_remake.pdf").delete());
        run("-g", "-m");
        assertTrue(new File(dir, "doc_remake.pdf").exists());
    }

    @Test
    void firstGlyphOfEachTextLineIsLineTop() throws Exception {
        File file = new File(dir, "lines.pdf");
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage();
            doc.addPage(page);
            try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                cs.beginText();
                cs.setFont(PDType1Font.HELVETICA, 12);
                cs.setLeading(14);
                cs.newLineAtOffset(72, 700);
                cs.showText("ab");
                cs.showText("c");
                cs.newLine();
                cs.showText("de");
                cs.endText();
            }
            doc.save(file);
        }
        // A line top is marked in upper case, so "AbcDe" means a and d start lines, while c, shown
        // by a second Tj on the same line, does not.
        StringBuilder tops = new StringBuilder();
        for (Element e : new ContentExtracter(file, 1, 1).getPdfData().get(0)) {
            // The page draws only text, so the cast holds for every element it yields.
            CharacterData c = (CharacterData) e;
            tops.append(c.isLineTop() ? c.getUnicode().toUpperCase() : c.getUnicode());
        }
        assertEquals("AbcDe", tops.toString());
    }
}
