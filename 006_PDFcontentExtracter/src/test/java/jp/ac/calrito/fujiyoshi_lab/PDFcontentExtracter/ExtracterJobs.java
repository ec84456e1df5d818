package jp.ac.calrito.fujiyoshi_lab.PDFcontentExtracter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * What the tests of the extracter programs share: each runs a program's main on {@link SamplePdf}.
 */
public abstract class ExtracterJobs {
    @TempDir
    public File dir;

    protected abstract void main(String... args) throws Exception;

    /** Runs main on a new sample, with the output in dir. */
    protected File run(String... options) throws Exception {
        return runOn(SamplePdf.write(new File(dir, "doc.pdf")), options);
    }

    /** Runs main on the given PDF, with the output in dir. */
    protected File runOn(File pdf, String... options) throws Exception {
        String[] args = new String[options.length + 4];
        args[0] = "-i";
        args[1] = pdf.getPath();
        args[2] = "-o";
        args[3] = dir.getPath();
        System.arraycopy(options, 0, args, 4, options.length);
        main(args);
        return dir;
    }

    static String text(Element page) {
        StringBuilder sb = new StringBuilder();
        NodeList chars = page.getElementsByTagName("char");
        for (int i = 0; i < chars.getLength(); i++) {
            sb.append(((Element) chars.item(i)).getAttribute("unicode"));
        }
        return sb.toString();
    }

    /** Asserts that the preview has boxes of the given colour, all inside the given window. */
    static void boxesWithin(BufferedImage img, int rgb, int x0, int y0, int x1, int y1) {
        int found = 0;
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                if ((img.getRGB(x, y) & 0xFFFFFF) == rgb) {
                    assertTrue(x >= x0 && x <= x1 && y >= y0 && y <= y1, "box pixel at " + x + "," + y);
                    found++;
                }
            }
        }
        assertTrue(found > 0);
    }

    @Test
    void pageImagesAtTheirDpi() throws Exception {
        run("-c", "-d", "36");
        assertEquals(306, ImageIO.read(new File(dir, "image/001.png")).getWidth());
        assertEquals(306, ImageIO.read(new File(dir, "image/002.png")).getHeight());
    }
}
