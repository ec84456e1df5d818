package jp.ac.calrito.fujiyoshi_lab.PDFcontentExtracter.Element;

import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;

import jp.ac.calrito.fujiyoshi_lab.PDFcontentExtracter.ElementType;

import org.apache.pdfbox.pdmodel.graphics.color.PDColor;

/**
 * Holds one drawn path, with its stroke and fill settings and its extent limited by the clip.
 */
public class PathElement extends Element {
    
    private GeneralPath path;
    private Area clipping;  
    private float strokeWidth;
    private PDColor strokeColor;
    private PDColor fillColor;
    private double alphaStroke;
    private double alphaFill;
    
    /**
     * The stroke and fill flags are independent, and both may be false.
     */
    private boolean stroke;
    private boolean fill;
    
    /**
     * This field is computed once in the constructor and is not updated if the path is changed
     * afterwards.
     */
    Rectangle2D boundingBox;
    float[] dashArray;
    int lineCap;

    /**
     * インスタンス化。
     * @param path パス
     * @param clipping クリッピング領域（nullの場合はクリッピングなし）
     * @param strokeWidth 線の幅
     * @param strokeColor 線の色
     * @param fillColor 塗りつぶし色
     * @param alphaStroke 線の色の透明度
     * @param alphaFill 塗りつぶしの透明度
     * @param stroke 線を描くかどうか
     * @param fill 塗りつぶすか否か
     * @param dashArray 破線の間隔
     * @param lineCap 線端の形状
     */
    public PathElement(GeneralPath path,Area clipping,float strokeWidth,PDColor strokeColor,PDColor fillColor,double alphaStroke,double alphaFill,boolean stroke,boolean fill,float[] dashArray,int lineCap){
        super(ElementType.PATH);
        this.path = path;
        
        this.clipping = clipping;
        
        this.strokeWidth = strokeWidth;
        
        this.strokeColor = strokeColor;
        this.fillColor = fillColor;
        
        this.alphaStroke = alphaStroke;
        this.alphaFill = alphaFill;
        
        this.stroke = stroke;
        this.fill = fill;
        
        // The array is stored as passed, so later changes by the caller show through getDashArray.
        this.dashArray = dashArray;
        this.lineCap = lineCap;
        
        // The bounds come from the path geometry alone, so the stroke width is not included. A
        // thick line can extend past this box by half the stroke width.
        Rectangle2D drawingBox = path.getBounds2D();
        // A null clipping means the path is not clipped, so the full path bounds are kept.
        if(clipping != null){
            Rectangle2D clippingBox = clipping.getBounds2D();
            // A clip that does not overlap the path gives a box with negative width or height,
            // which isEmpty reports as empty.
            boundingBox = drawingBox.createIntersection(clippingBox);
        }else{
            boundingBox = drawingBox;
        }
    }
    
    public Rectangle2D getBoundingBox(){
        return boundingBox;
    }

    /**
     * パスで書かれた線を取得。
     * @return path
     */
    public GeneralPath getPath() {
        return path;
    }

    /**
     * 描画範囲を制限するクリッピング領域を取得する。
     * @return clipping
     */
    public Area getClipping(){
        return clipping;
    }
    
    /**
     * 線の幅を取得する。
     * @return 線の幅
     */
    public float getStrokWidth(){
        return strokeWidth;
    }
    
    /**
     * 線の色を取得する。
     * @return strokeColor
     */
    public PDColor getStrokeColor(){
        return strokeColor;
    }

    /**
     * 塗りつぶしを行う際の色を取得する。
     * @return fillColor
     */
    public PDColor getFillColor(){
        return fillColor;
    }

    /**
     * 線の透明度を取得する。
     * @return alphaStroke
     */
    public double getAlphaStroke() {
        return alphaStroke;
    }

    /**
     * 塗りつぶしの透明度を取得する。
     * @return alphaFill
     */
    public double getAlphaFill() {
        return alphaFill;
    }

    /**
     * 線を描くかどうかを返す。
     * @return 線を描くならtrue
     */
    public boolean isStroke(){
        return stroke;
    }
    
    /**
     * 塗りつぶしを行うかどうかを返す。
     * @return 塗りつぶすならtrue
     */
    public boolean isFill (){
        return fill;
    }

    /**
     * 破線の間隔を取得。
     * @return dashArray
     */
    public float[] getDashArray() {
        return dashArray;
    }

    /**
     * 線端の形状を取得。
     * @return lineCap
     */
    public int getLineCap() {
        return lineCap;
    }
}
