/*
 * Runs PDFcontentEraser.main with -i and option flags, then inspects the PDF it writes. operators
 * lists a page's content operators, render draws page 0 for pixel checks, and page builds a
 * one-page PDF from raw operators. The output is named from the input's stem, then _wo_, then one
 * letter per option: -k gives k, -c c, -p i, -g p and -h s. The tests cover which operators go,
 * that the other kinds stay, forms that borrow their page's resources, page ranges, naming and
 * usage output.
 */
import static jp.ac.calrito.fujiyoshi_lab.PDFcontentExtracter.SamplePdf.operators;
import static jp.ac.calrito.fujiyoshi_lab.PDFcontentExtracter.SamplePdf.stdout;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

import jp.ac.calrito.fujiyoshi_lab.PDFcontentExtracter.SamplePdf;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PDFcontentEraserTest {
    @TempDir
    File dir;

    File sample() throws Exception {
        return SamplePdf.write(new File(dir, "doc.pdf"));
    }

    @Test
    void eachOptionErasesItsOperatorsAndNamesTheOutput() throws Exception {
        String input = sample().getPath();
        // Each row holds an option, the file it must write, and the operators, separated by
        // spaces, that must be gone from page 0 afterwards; for example, -k removes the colour
        // operators rg, RG and g.
        String[][] cases = {
            {"-k", "doc_wo_k.pdf", "rg RG g"},
            {"-c", "doc_wo_c.pdf", "Tj TJ"},
            {"-p", "doc_wo_i.pdf", "Do"},
            {"-g", "doc_wo_p.pdf", "S f"},
            {"-h", "doc_wo_s.pdf", "sh"},
        };
        for (String[] c : cases) {
            PDFcontentEraser.main(new String[] {"-i", input, c[0]});
            List<String> before = operators(new File(input), 0);
            List<String> after = operators(new File(dir, c[1]), 0);
            for (String op : c[2].split(" ")) {
                assertFalse(after.contains(op), c[0] + " leaves " + op);
            }
            // the other kinds of content stay
            for (String op : new String[] {"Tj", "Do", "S", "f", "sh"}) {
                // Operators the option erases are skipped. For each of the others, being present
                // before must match being present after, so an operator that the sample lacks
                // passes either way.
                if (!c[2].contains(op)) {
                    assertEquals(before.contains(op), after.contains(op), c[0] + " changes " + op);
                }
            }
        }
        // doc_wo_c.pdf is the one the -c row wrote; with Tj and TJ gone, the stripper finds no
        // text at all.
        try (PDDocument doc = PDDocument.load(new File(dir, "doc_wo_c.pdf"))) {
            assertEquals("", new PDFTextStripper().getText(doc).trim());
        }
    }

    /** The page, rendered at 72 dpi, so that a pixel's column is x and its row 792 - y. */
    static BufferedImage render(File pdf) throws Exception {
        try (PDDocument doc = PDDocument.load(pdf)) {
            return new PDFRenderer(doc).renderImage(0);
        }
    }

    /** A one-page PDF whose content stream is the given operators. */
    File page(String name, String content) throws Exception {
        File file = new File(dir, name);
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage();
            doc.addPage(page);
            try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                // The content goes into the stream as written, so a test can use operators such as
                // F, f*, sc and scn directly.
                cs.appendRawCommands(content);
            }
            doc.save(file);
        }
        return file;
    }

    @Test
    void colourSpaceOperatorsLeaveWithTheirOperands() throws Exception {
        // Each shape sets its colour through a colour space operator (cs or CS) and a colour
        // operator (sc, SC or scn). After -k, all three must still be painted, which fails if
        // leftover operands upset the stream.
        File input = page("spaces.pdf", "/DeviceRGB cs 1 0 0 sc 100 500 200 100 re f\n"
                + "/DeviceRGB CS 0 0 1 SC 8 w 100 300 m 400 300 l S\n"
                + "/DeviceGray cs 0.5 scn 350 500 100 100 re f\n");
        PDFcontentEraser.main(new String[] {"-i", input.getPath(), "-k"});
        BufferedImage image = render(new File(dir, "spaces_wo_k.pdf"));
        // both rectangles and the line are still drawn, in the default black
        for (int[] xy : new int[][] {{200, 550}, {400, 550}, {250, 300}}) {
            // 0xFF000000 is opaque black. (200, 550) is pixel row 242, inside the rectangle
            // spanning 100-300 by 500-600; (250, 300) lies on the 8-point-wide line.
            assertEquals(0xFF000000, image.getRGB(xy[0], 792 - xy[1]), xy[0] + "," + xy[1]);
        }
    }

    @Test
    void erasedPathDoesNotJoinTheNextClip() throws Exception {
        PDFcontentEraser.main(new String[] {"-i", sample().getPath(), "-g"});
        // Rows count down from the top of the 792-point page, so y 410 is row 382 and y 110 is row
        // 682.
        BufferedImage image = render(new File(dir, "doc_wo_p.pdf"));
        // inside the erased red rectangle, which the shading's clip does not reach
        assertEquals(0xFFFFFFFF, image.getRGB(400, 792 - 410));
        // the shading is still drawn in its own clip
        assertTrue(image.getRGB(400, 792 - 110) != 0xFFFFFFFF);
    }

    @Test
    void everyFillOperatorIsErased() throws Exception {
        // F and f* are fill operators other than f: F is the older spelling of f, and f* fills by
        // the even-odd rule. Both rectangles must be left unpainted.
        File input = page("fills.pdf", "100 500 200 100 re F 100 300 200 100 re f*\n");
        PDFcontentEraser.main(new String[] {"-i", input.getPath(), "-g"});
        BufferedImage image = render(new File(dir, "fills_wo_p.pdf"));
        assertEquals(0xFFFFFFFF, image.getRGB(200, 792 - 550));
        assertEquals(0xFFFFFFFF, image.getRGB(200, 792 - 350));
    }

    @Test
    void formWithoutResourcesOfItsOwnUsesThoseOfItsPage() throws Exception {
        File input = new File(dir, "form.pdf");
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage();
            doc.addPage(page);
            PDResources resources = new PDResources();
            page.setResources(resources);
            // A new TYPE_INT_RGB image is all zero, that is black, so its removal shows as white.
            // It is added to the page's resources only.
            COSName image = resources.add(LosslessFactory.createFromImage(doc, new BufferedImage(4, 2, BufferedImage.TYPE_INT_RGB)));
            // The form gets no resources of its own, so the image name in its stream can only be
            // found through the page.
            PDFormXObject form = new PDFormXObject(doc);
            form.setBBox(new PDRectangle(612, 792));
            try (OutputStream out = form.getContentStream().createOutputStream()) {
                // cm scales the image's unit square to 100 by 50 at (300, 500), so it covers x
                // 300-400 and y 500-550; (350, 525) is its middle.
                out.write(("q 100 0 0 50 300 500 cm /" + image.getName() + " Do Q").getBytes("US-ASCII"));
            }
            COSName name = resources.add(form);
            try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                cs.appendRawCommands("/" + name.getName() + " Do\n");
            }
            doc.save(input);
        }
        PDFcontentEraser.main(new String[] {"-i", input.getPath(), "-p"});
        BufferedImage rendered = render(new File(dir, "form_wo_i.pdf"));
        // the image, drawn black, is gone from the form; the form itself stays
        assertEquals(0xFFFFFFFF, rendered.getRGB(350, 792 - 525));
        // The page's own stream must still hold exactly the one Do that draws the form.
        assertEquals(Arrays.asList("Do"), operators(new File(dir, "form_wo_i.pdf"), 0));
    }

    @Test
    void pageRangeKeepsOnlyItsPagesAndClamps() throws Exception {
        String input = sample().getPath();
        // Pages count from 1 here, so -s 2 -e 2 keeps only the sample's second page, the one
        // turned by 90 degrees, and its rotation is carried over.
        PDFcontentEraser.main(new String[] {"-i", input, "-c", "-s", "2", "-e", "2"});
        try (PDDocument doc = PDDocument.load(new File(dir, "doc_wo_c.pdf"))) {
            assertEquals(1, doc.getNumberOfPages());
            assertEquals(90, doc.getPage(0).getRotation());
        }
        // Bounds 0 and 9 lie outside the two-page sample and are clamped to 1 and 2.
        PDFcontentEraser.main(new String[] {"-i", input, "-c", "-s", "0", "-e", "9"});
        try (PDDocument doc = PDDocument.load(new File(dir, "doc_wo_c.pdf"))) {
            assertEquals(2, doc.getNumberOfPages());
        }
    }

    @Test
    void outputNameRules() throws Exception {
        String input = sample().getPath();
        // The letters come in the fixed order k, c, i, p, s, whatever the order of the options.
        PDFcontentEraser.main(new String[] {"-i", input, "-k", "-c", "-p", "-g", "-h"});
        assertTrue(new File(dir, "doc_wo_kcips.pdf").exists());
        // a name that already holds _wo_ gets the new letters right after it
        PDFcontentEraser.main(new String[] {"-i", new File(dir, "doc_wo_kcips.pdf").getPath(), "-c"});
        assertTrue(new File(dir, "doc_wo_ckcips.pdf").exists());
        // an -o that names a PDF is used as it is
        File named = new File(dir, "named.pdf");
        PDFcontentEraser.main(new String[] {"-i", input, "-c", "-o", named.getPath()});
        assertTrue(named.exists());
    }

    @Test
    void badArgumentsPrintUsage() throws Exception {
        String input = sample().getPath();
        // Neither a missing -i nor a non-numeric -s may produce an output; main must print the
        // usage text instead.
        assertTrue(stdout(() -> PDFcontentEraser.main(new String[] {"-c"})).contains("usage: PDFcontentEraser"));
        assertTrue(stdout(() -> PDFcontentEraser.main(new String[] {"-i", input, "-s", "x"})).contains("usage: PDFcontentEraser"));
    }
}
