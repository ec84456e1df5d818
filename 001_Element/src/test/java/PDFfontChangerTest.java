/*
 * Checks that PDFcontentExtracter's font changer redraws a sample PDF's text in the UD font.
 * PDFfontChanger.main takes the sample's path and writes doc_UD.pdf beside it. ContentExtracter
 * then reads pages 1 to 2 of both files. characters keeps each page's CharacterData in extraction
 * order, so the i-th old character and the i-th new one are compared as a pair: their count, the
 * new font, their Unicode and the translation of their matrices.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import jp.ac.calrito.fujiyoshi_lab.PDFcontentExtracter.ContentExtracter;
import jp.ac.calrito.fujiyoshi_lab.PDFcontentExtracter.SamplePdf;
import jp.ac.calrito.fujiyoshi_lab.PDFcontentExtracter.Element.CharacterData;
import jp.ac.calrito.fujiyoshi_lab.PDFcontentExtracter.Element.Element;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs where stubs/make-ud-font.py made the UD font stand-in (see README). */
class PDFfontChangerTest {
    @TempDir
    File dir;

    @Test
    void redrawsEveryCharacterInTheUdFontAtItsPlace() throws Exception {
        File pdf = SamplePdf.write(new File(dir, "doc.pdf"));
        PDFfontChanger.main(new String[] {pdf.getPath()});
        // The range 1 to 2 covers both sample pages, and the result has one list per page, which
        // the loop reads from index 0.
        List<List<Element>> before = new ContentExtracter(pdf, 1, 2).getPdfData();
        List<List<Element>> after = new ContentExtracter(new File(dir, "doc_UD.pdf"), 1, 2).getPdfData();
        for (int p = 0; p < 2; p++) {
            List<CharacterData> olds = characters(before.get(p));
            List<CharacterData> uds = characters(after.get(p));
            // the old text drawing is gone: only the UD font's characters are left, one for each
            assertEquals(olds.size(), uds.size());
            for (int i = 0; i < olds.size(); i++) {
                CharacterData old = olds.get(i);
                CharacterData ud = uds.get(i);
                // Only the end of the name is checked, because an embedded subset font's name
                // starts with a tag before the plus sign.
                assertTrue(ud.getFontName().endsWith("+UDDigiKyokashoNP-R"), ud.getFontName());
                assertEquals(old.getUnicode(), ud.getUnicode());
                // at its place, on the page turned by 90 degrees too
                assertEquals(old.getMatrix().getTranslateX(), ud.getMatrix().getTranslateX(), 0.01);
                assertEquals(old.getMatrix().getTranslateY(), ud.getMatrix().getTranslateY(), 0.01);
            }
        }
    }

    static List<CharacterData> characters(List<Element> elements) {
        return elements.stream().filter(e -> e instanceof CharacterData).map(e -> (CharacterData) e).collect(Collectors.toList());
    }
}
