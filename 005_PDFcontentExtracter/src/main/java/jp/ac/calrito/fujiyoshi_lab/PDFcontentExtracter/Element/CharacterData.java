/*
 * Holds one character extracted from a PDF page as an element of type CHARACTER, with its escaped
 * text, font, two bounding rectangles, glyph outline, text matrix and colour, all set only in the
 * constructor. getStr decodes the stored text by passing getUnicode's result to convertToOriginal.
 */
package jp.ac.calrito.fujiyoshi_lab.PDFcontentExtracter.Element;

import java.awt.Shape;
import java.awt.geom.Rectangle2D;

import jp.ac.calrito.fujiyoshi_lab.PDFcontentExtracter.ElementType;

import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.util.Matrix;

/**
 * 文字要素を表すクラス
 * 
 *
 */
public class CharacterData extends Element {
	
	private String unicode;
	private Rectangle2D actualGlyphBounds;
	private Rectangle2D boundingBox;
	private PDFont font;
	private Shape glyphShape;
	private Matrix textMatrix;
	private PDColor color;
	
	/**
	 * コンストラクタ。一文字の詳細を格納する。
	 * 
	 * @param unicode 文字コード
	 * @param font フォントデータ
	 * @param actualGlyphBounds 文字のbounding box
	 * @param boundingBox 文字のbounding box
	 * @param glyphShape 文字の描画形状
	 * @param textMatrix 行列
	 * @param color　文字色
	 */
	public CharacterData(String unicode, PDFont font, Rectangle2D actualGlyphBounds, Rectangle2D boundingBox, Shape glyphShape, Matrix textMatrix, PDColor color) {
		super(ElementType.CHARACTER);
		this.unicode = unicode;
		this.font = font;
		this.actualGlyphBounds = actualGlyphBounds;
		this.boundingBox = boundingBox;
		this.glyphShape = glyphShape;
		this.textMatrix = textMatrix;
		this.color = color;
	}
	
	public Rectangle2D getActualGlyphBounds() {
		return actualGlyphBounds;
	}
	
	public Shape getGlyphShape() {
		return glyphShape;
	}
	
	public Rectangle2D getBoundingBox() {
		return boundingBox;
	}
	
	/** 
	 * getを行った際はここから取得される
	 */
	public String getUnicode() {
		// Mapping null to an empty string lets getStr decode it to an empty result instead of
		// failing in split.
		if (unicode == null) {
			return "";
		}
		return unicode;
	}
	
	/**
	 * Unicodeから文字列を復元する。
	 * 
	 * @return Unicodeから復元した文字列
	 */
	public String getStr() {
		return convertToOriginal(getUnicode());
	}
	
	/**
	 * @return 縦書きかどうか
	 */
	public boolean isVertical() {
		return this.font.isVertical();
	}
	
	/**
	 * Unicodeから文字列を復元する。
	 * 
	 * @param unicode 文字列
	 * @return Unicodeから復元した文字列
	 */
	private static String convertToOriginal(String unicode) {
		
		String[] codeStrs = unicode.split("\\\\u");
		
		// An empty input splits to one piece, giving zero code points and an empty string.
		int[] codePoints = new int[codeStrs.length - 1];
		for (int i = 0; i < codePoints.length; i++) {
			// Each piece is read as hexadecimal, so "0041" becomes 65, the code point of 'A'; a
			// piece that is not hex throws NumberFormatException.
			codePoints[i] = Integer.parseInt(codeStrs[i+1], 16);
		}
		
		return new String(codePoints, 0, codePoints.length);
	}
	
	/**
	 * @return フォント名
	 */
	public String getFontName() {
		String fontName = font.getName();
		if (fontName == null) {
			return "";
		}
		return fontName;
	}

	/**
	 * @return フォントの詳細
	 */
	public PDFont getFont() {
		return this.font;
	}
	
	/**
	 * @return 行列
	 */
	public Matrix getMatrix() {
		return this.textMatrix;
	}
	
	/**
	 * @return 文字のフォントサイズ
	 */
	public float getFontSize() {
		// The font size is taken as the text matrix's vertical scaling factor.
		return this.textMatrix.getScalingFactorY();
	}
	
	/**
	 * @return PDFの文字色
	 */
	public PDColor getColor() {
		return this.color;
	}

}
