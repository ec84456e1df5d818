/*
 * Holds one extracted character: its text, font, glyph geometry, text matrix, colour, alpha, an
 * optional bitmap and whether it starts a line, all fixed by the constructor and read through
 * getters. The text is stored as a run of escaped hex code points, which getStr decodes into the
 * real characters.
 */
package jp.ac.calrito.fujiyoshi_lab.PDFcontentExtracter.Element;

import java.awt.Shape;
import java.awt.geom.Rectangle2D;

import jp.ac.calrito.fujiyoshi_lab.PDFcontentExtracter.ElementType;

import org.apache.pdfbox.jbig2.Bitmap;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.util.Matrix;

public class CharacterData extends Element{
	//glyphCodeが変換されたUnicode文字列
	private String unicode;
	private Rectangle2D actualGlyphBounds;
	private Rectangle2D boundingBox;
	private PDFont font;
	private Shape glyphShape;
	private Matrix textMatrix;
	private PDColor color;
	private double alpha;
	private Bitmap bitmap;
	private boolean isLineTop;

	public CharacterData(String unicode, PDFont font, Rectangle2D actualGlyphBounds,
					Rectangle2D boundingBox, Shape glyphshape, Matrix textMatrix,
					PDColor color, double alpha, Bitmap bitmap, boolean isLineTop) {
		// Every instance carries the CHARACTER element type.
		super(ElementType.CHARACTER);
		this.unicode = unicode;
		this.font = font;
		this.actualGlyphBounds = actualGlyphBounds;
		this.boundingBox = boundingBox;
		this.glyphShape = glyphshape;
		this.textMatrix = textMatrix;
		this.color = color;
		this.alpha = alpha;
		this.bitmap = bitmap;
		this.isLineTop = isLineTop;
	}

	public Rectangle2D getActualGlyphBounds() {
		return this.actualGlyphBounds;
	}

	public Shape getGlyphShape() {
		return this.glyphShape;
	}

	public Rectangle2D getBoundingBox() {
		return this.boundingBox;
	}

	public String getUnicode() {
		// A null text is reported as empty, so getStr decodes it to an empty string instead of
		// failing.
		if(this.unicode == null) return "";
		return this.unicode;
	}

	public String getStr() {
		return convertToOriginal(this.getUnicode());
	}

	public boolean isVertical() {
		// Writing direction is read from the font, so font must not be null here.
		return this.font.isVertical();
	}

	//エスケープされた16進コードポイント列を元の文字列に変換する
	private static String convertToOriginal(String unicode) {
		// Splitting on a literal backslash followed by u discards whatever comes before the first
		// escape; for example the escapes 0041 and 3042 split into an empty piece, 0041 and 3042,
		// which decode to Aあ.
		String[] codeStrs = unicode.split("\\\\u");
		int[] codePoints = new int[codeStrs.length - 1];
		for(int i = 0; i < codePoints.length; i++) {
			// Each piece after the first must be pure hex, or parseInt throws
			// NumberFormatException.
			codePoints[i] = Integer.parseInt(codeStrs[i + 1], 16);
		}
		return new String(codePoints, 0, codePoints.length);
	}

	public String getFontName() {
		String fontName = this.font.getName();
		if(fontName == null) return "";
		return fontName;
	}

	public PDFont getFont() {
		return this.font;
	}

	public Matrix getMatrix() {
		return this.textMatrix;
	}

	public float getFontSize() {
		// Font size is the vertical scale factor of the text matrix.
		return this.textMatrix.getScalingFactorY();
	}

	public PDColor getColor() {
		return this.color;
	}

	public double getAlpha() {
		return this.alpha;
	}

	public Bitmap getBitmap() {
		return this.bitmap;
	}

	public boolean isLineTop() {
		return this.isLineTop;
	}
}
