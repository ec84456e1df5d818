/*
 * Builds a two-page sample PDF with PDFBox and offers helpers that run a program's main while
 * capturing its standard output, list a page's content-stream operators, and parse an XML file.
 * write makes one image XObject and one embedded TrueType font up front and draws the image on
 * both pages. The shading and Type 3 font are built by hand from COS dictionaries through shading,
 * type3Font and numbers.
 */
package jp.ac.calrito.fujiyoshi_lab.PDFcontentExtracter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBoolean;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.PDType3Font;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdfparser.PDFStreamParser;
import org.apache.pdfbox.pdmodel.graphics.shading.PDShading;
import org.w3c.dom.Document;

/**
 * Writes the PDFs that the tests of every part run the programs on.
 * Page 1 (Letter): "Hello" in Helvetica at (72,700) 24pt, "World" in a subset TrueType font at
 * (72,650), a 4x2 image drawn at (300,500) size 100x50, a blue stroked line (72,400)-(300,400),
 * a red filled rectangle (350,380,100,60), an axial shading clipped to x 300-500, y 80-140, and
 * "A" at (72,300) 24pt in a Type 3 font whose glyph is an 8x8 1-bit inline image.
 * Page 2 (Letter, rotated by 90): "Turned" in Helvetica at (72,500), the image at (200,300)
 * size 80x40, and a stroked line (100,100)-(100,250).
 */
public class SamplePdf {
    /** The image's pixels, row by row; none has a colour that the previews draw boxes in. */
    public static final int[] PIXELS = {0xFFFF0000, 0xFF112233, 0xFF445566, 0xFF000000,
                                        0xFFFFFFFF, 0xFFFFFF00, 0xFF808080, 0xFFFF00FF};

    /**
     * Returns the same file it was given, so a caller can create and use it in one expression.
     */
    public static File write(File file) throws IOException {
        try (PDDocument doc = new PDDocument()) {
            BufferedImage bi = new BufferedImage(4, 2, BufferedImage.TYPE_INT_RGB);
            // With offset 0 and scan width 4, PIXELS[0..3] fill row 0 and PIXELS[4..7] fill row 1;
            // TYPE_INT_RGB drops the alpha byte, so 0xFFFF0000 is stored as plain red.
            bi.setRGB(0, 0, 4, 2, PIXELS, 0, 4);
            PDImageXObject image = LosslessFactory.createFromImage(doc, bi);
            // The TrueType data is read from inside the PDFBox jar, and PDType0Font.load embeds
            // only the glyphs the document uses.
            PDFont subset = PDType0Font.load(doc,
                    PDDocument.class.getResourceAsStream("/org/apache/pdfbox/resources/ttf/LiberationSans-Regular.ttf"));

            PDPage page = new PDPage(PDRectangle.LETTER);
            doc.addPage(page);
            try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                text(cs, PDType1Font.HELVETICA, 72, 700, "Hello");
                text(cs, subset, 72, 650, "World");
                cs.drawImage(image, 300, 500, 100, 50);
                cs.setStrokingColor(0f, 0f, 1f);
                cs.moveTo(72, 400);
                cs.lineTo(300, 400);
                cs.stroke();
                cs.setNonStrokingColor(1f, 0f, 0f);
                cs.addRect(350, 380, 100, 60);
                cs.fill();
                // Saving here and restoring after the fill confines the clip to the shading;
                // without the restore, the later "A" would be clipped to the 300-500 by 80-140 box
                // and would not appear.
                cs.saveGraphicsState();
                cs.addRect(300, 80, 200, 60);
                cs.clip();
                cs.shadingFill(shading());
                cs.restoreGraphicsState();
                // Restoring the graphics state brings back the red fill set above, so the fill is
                // set to gray 0, black, before the Type 3 text.
                cs.setNonStrokingColor(0f);
                // PDFBox cannot encode text for a Type 3 font, so the string is written raw.
                cs.beginText();
                cs.setFont(type3Font(doc), 24);
                cs.newLineAtOffset(72, 300);
                // Code 65 is mapped by the font's Differences array to the glyph name A, whose
                // procedure in CharProcs paints the glyph.
                cs.appendRawCommands("(A) Tj\n");
                cs.endText();
            }

            page = new PDPage(PDRectangle.LETTER);
            // Rotation only changes how the page is shown; the coordinates below are still in the
            // unrotated Letter space.
            page.setRotation(90);
            doc.addPage(page);
            try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                text(cs, PDType1Font.HELVETICA, 72, 500, "Turned");
                cs.drawImage(image, 200, 300, 80, 40);
                // This page's content stream starts with a fresh graphics state, so the line is
                // stroked in the default black, not the blue used on page 1.
                cs.moveTo(100, 100);
                cs.lineTo(100, 250);
                cs.stroke();
            }
            doc.save(file);
        }
        return file;
    }

    /** A program's main, run by {@link #stdout}. */
    public interface Main {
        void run() throws Exception;
    }

    /** Runs main and returns what it printed. */
    public static String stdout(Main main) throws Exception {
        // The previous stream is put back in the finally block even when main throws, so output
        // from later code is not captured.
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            main.run();
        } finally {
            System.setOut(old);
        }
        // Decoded as UTF-8 to match the encoding the capturing PrintStream writes; only System.out
        // is captured, not System.err.
        return out.toString("UTF-8");
    }

    /** The operators of a page's content stream, in order. */
    public static List<String> operators(File pdf, int pageIndex) throws IOException {
        List<String> names = new ArrayList<>();
        try (PDDocument doc = PDDocument.load(pdf)) {
            // pageIndex is zero-based. Only the page's own content is parsed, not the streams of
            // images or Type 3 glyphs, so the operators inside the glyph's procedure are not
            // listed.
            PDFStreamParser parser = new PDFStreamParser(doc.getPage(pageIndex));
            parser.parse();
            // Operand tokens are skipped, so "Hello" yields BT, Tf, Td, Tj, ET in that order.
            for (Object token : parser.getTokens()) {
                if (token instanceof Operator) {
                    names.add(((Operator) token).getName());
                }
            }
        }
        return names;
    }

    public static Document xml(File file) throws Exception {
        // Uses the default factory settings, so the parser is not namespace-aware.
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
    }

    static void text(PDPageContentStream cs, PDFont font, float x, float y, String s) throws IOException {
        cs.beginText();
        cs.setFont(font, 24);
        cs.newLineAtOffset(x, y);
        cs.showText(s);
        cs.endText();
    }

    static COSArray numbers(float... values) {
        COSArray array = new COSArray();
        for (float v : values) {
            // Every value is stored as a COSFloat, whole numbers included.
            array.add(new COSFloat(v));
        }
        return array;
    }

    static PDShading shading() throws IOException {
        COSDictionary function = new COSDictionary();
        // Type 2 is exponential interpolation; with N 1 it is linear, so t 0 gives red, t 1 gives
        // blue, and t 0.5 gives (0.5, 0, 0.5).
        function.setInt(COSName.FUNCTION_TYPE, 2);
        function.setItem(COSName.DOMAIN, numbers(0, 1));
        function.setItem(COSName.C0, numbers(1, 0, 0));
        function.setItem(COSName.C1, numbers(0, 0, 1));
        function.setInt(COSName.N, 1);
        COSDictionary dict = new COSDictionary();
        dict.setInt(COSName.SHADING_TYPE, 2);
        dict.setItem(COSName.COLORSPACE, COSName.DEVICERGB);
        // The axis runs from x 300 to x 500 at constant y, so the colour depends only on x: at x
        // 400, t is 0.5.
        dict.setItem(COSName.COORDS, numbers(300, 0, 500, 0));
        dict.setItem(COSName.FUNCTION, function);
        COSArray extend = new COSArray();
        extend.add(COSBoolean.TRUE);
        extend.add(COSBoolean.TRUE);
        // Extending both ends keeps the end colours beyond the axis instead of leaving those areas
        // unpainted.
        dict.setItem(COSName.EXTEND, extend);
        return PDShading.create(dict);
    }

    /** A Type 3 font whose "A" is an 8x8 1-bit image: a square frame. */
    static PDType3Font type3Font(PDDocument doc) throws IOException {
        COSStream charProc = doc.getDocument().createCOSStream();
        try (OutputStream out = charProc.createOutputStream()) {
            // d1 gives width 8 and box 0 0 8 8; cm scales the unit-square image to 8 by 8 glyph
            // units, and the single space after ID separates the keyword from the sample bytes.
            out.write("8 0 0 0 8 8 d1\nq 8 0 0 8 0 0 cm\nBI /W 8 /H 8 /BPC 1 /IM true ID ".getBytes("US-ASCII"));
            // One byte per 8-pixel row. With the default mask decoding, 0 bits paint, so rows 0
            // and 7 are solid and 0x7E rows paint only columns 0 and 7, giving the frame.
            out.write(new byte[] {0, 0x7E, 0x7E, 0x7E, 0x7E, 0x7E, 0x7E, 0});
            out.write("\nEI Q\n".getBytes("US-ASCII"));
        }
        COSDictionary charProcs = new COSDictionary();
        charProcs.setItem(COSName.A, charProc);
        COSArray differences = new COSArray();
        differences.add(COSInteger.get(65));
        differences.add(COSName.A);
        COSDictionary encoding = new COSDictionary();
        encoding.setItem(COSName.TYPE, COSName.ENCODING);
        encoding.setItem(COSName.DIFFERENCES, differences);
        COSDictionary font = new COSDictionary();
        font.setItem(COSName.TYPE, COSName.FONT);
        font.setItem(COSName.SUBTYPE, COSName.TYPE3);
        font.setName(COSName.NAME, "BitmapFont");
        font.setItem(COSName.FONT_BBOX, numbers(0, 0, 8, 8));
        // The matrix scales 8 glyph units to one text unit, so at 24pt the glyph is 24 by 24
        // points and its width of 8 advances 24 points.
        font.setItem(COSName.FONT_MATRIX, numbers(0.125f, 0, 0, 0.125f, 0, 0));
        font.setItem(COSName.CHAR_PROCS, charProcs);
        font.setItem(COSName.ENCODING, encoding);
        font.setInt(COSName.FIRST_CHAR, 65);
        // FirstChar and LastChar are both 65, so Widths holds exactly one entry.
        font.setInt(COSName.LAST_CHAR, 65);
        font.setItem(COSName.WIDTHS, numbers(8));
        font.setItem(COSName.RESOURCES, new COSDictionary());
        return new PDType3Font(font);
    }
}
