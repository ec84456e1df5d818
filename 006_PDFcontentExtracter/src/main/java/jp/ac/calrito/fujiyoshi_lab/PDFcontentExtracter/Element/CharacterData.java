package jp.ac.calrito.fujiyoshi_lab.PDFcontentExtracter.Element;

import java.awt.Shape;
import java.awt.geom.Rectangle2D;

import jp.ac.calrito.fujiyoshi_lab.PDFcontentExtracter.ElementType;

import org.apache.pdfbox.jbig2.Bitmap;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.util.Matrix;

/**
 * 文字の情報を保持するクラス。
 */
public class CharacterData extends Element {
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
    
    /**
     * インスタンス化。
     * @param unicode ユニコード文字列（"\\uXXXX"の並び）
     * @param font フォント
     * @param actualGlyphBounds 実際の文字グリフの外接矩形
     * @param boundingBox 文字のbounding box
     * @param glyphShape 文字グリフの形状
     * @param textMatrix 文字が描かれたときの変換行列
     * @param color 文字の色
     * @param alpha 文字の透明度
     * @param bitmap 文字のbitmapデータ
     * @param isLineTop 行頭の文字かどうか
     */
    public CharacterData(String unicode,PDFont font,Rectangle2D actualGlyphBounds,Rectangle2D boundingBox,Shape glyphShape,Matrix textMatrix,PDColor color,double alpha, Bitmap bitmap,boolean isLineTop){
        super(ElementType.CHARACTER);
        this.unicode=unicode;
        this.font = font;
        
        this.actualGlyphBounds=actualGlyphBounds;
        this.boundingBox = boundingBox;
        this.glyphShape=glyphShape;
        
        this.textMatrix = textMatrix;
        this.color = color;
        this.alpha = alpha;
        this.bitmap = bitmap;
        this.isLineTop = isLineTop;
    }
    
    /**
     * 実際の文字グリフの外接矩形を取得する。
     * @return actualGlyphBounds
     */
    public Rectangle2D getActualGlyphBounds(){
        return actualGlyphBounds;
    }
    
    /**
     * 文字グリフの形状を取得する。
     * @return glyphShape
     */
    public Shape getGlyphShape() {
        return glyphShape;
    }
    
    /**
     * 文字のbounding boxを取得する。
     * @return boundingBox
     */
    public Rectangle2D getBoundingBox(){
        return boundingBox;
    }

    /**
     * ユニコード文字列を取得する。
     * 
     * @return ユニコード文字列。存在しない場合は空文字列
     */
    public String getUnicode() {
        if (unicode == null) {
            return "";
        } else {
            return this.unicode;
        }
    }
    
    /**
     * 元の文字列を取得する。
     * @return 元の文字列
     */
    public String getStr(){
        // getUnicode maps a null unicode to "", so a character with no unicode gives an empty
        // string instead of failing in the split.
        return convertToOriginal(getUnicode());
    }
    
    /**
     * フォントが縦書きかどうかを返す。
     * @return 縦書きならtrue
     */
    public boolean isVertical(){
        // font must not be null here or in getFontName.
        return font.isVertical();
    }

    /**
     * unicodeから本来の文字の割り出し
     * @param unicode
     * @return String
     */
    private static String convertToOriginal(String unicode) {
        String[] codeStrs = unicode.split("\\\\u");
        int codePoints[] = new int[codeStrs.length -1];

        for (int i = 0; i < codePoints.length; i++) {
            codePoints[i] = Integer.parseInt(codeStrs[i + 1], 16);
        }
        // Each hex part is treated as a full code point, so values above FFFF give one
        // supplementary character rather than a surrogate half.
        return new String(codePoints, 0, codePoints.length);
    }
    
    /**
     * フォント名を取得する。
     * @return フォント名。存在しない場合は空文字列
     */
    public String getFontName(){
        // Only a null name is replaced by ""; a font name that is already empty is returned
        // unchanged.
        String fontName = font.getName();
        if(fontName == null) return "";
        else return fontName;
    }
    
    /**
     * フォントを取得する。
     * @return font
     */
    public PDFont getFont(){
       return font;
    }

    /**
     * 変換行列を取得。
     * @return textMatrix
     */
    public Matrix getMatrix(){
        return textMatrix;
    }
    
    /**
     * フォントサイズを取得する。
     * @return FontSize
     */
    public float getFontSize() {
        // The Y scaling factor of the text matrix is taken as the size, so this is the rendered
        // height rather than the font size operand alone.
        return textMatrix.getScalingFactorY();
    }
    
    public PDColor getColor(){
        return color;
    }

    /**
     * 文字の透明度を取得する。
     * @return alpha
     */
    public double getAlpha(){
        return alpha;
    }

    /**
     * bitmapデータを取得する。
     * 
     * @return bitmap
     */
    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * 行頭の文字かどうかを返す。
     * @return 行頭ならtrue
     */
    public boolean isLineTop(){
        return isLineTop;
    }
}
