/*
 * Records a shading fill by its drawing box, optional clipping, color and alpha. The stored
 * bounding box is computed once in the constructor, and the other fields are returned as given.
 */
package jp.ac.calrito.fujiyoshi_lab.PDFcontentExtracter.Element;

import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;

import jp.ac.calrito.fujiyoshi_lab.PDFcontentExtracter.ElementType;

import org.apache.pdfbox.pdmodel.graphics.color.PDColor;

/**
 * シェーディングの情報を保持するクラス。
 */
public class Shading extends Element{
    private Area clipping;
    private PDColor color;
    private double alpha;
    Rectangle2D boundingBox;

    /**
     * インスタンス化。
     * @param boundingBox 描画範囲
     * @param clipping 描画範囲を制限するクリッピング領域（nullの場合はクリッピングなし）
     * @param color 色
     * @param alpha 透過度
     */
    public Shading(Rectangle2D boundingBox,Area clipping,PDColor color,double alpha){
        super(ElementType.SHADING);
        this.clipping = clipping;
        
        this.color = color;
        this.alpha = alpha;
        // A null clipping means unclipped, so the given box is kept as-is. Otherwise only the
        // overlap counts: box 0..100 by 0..100 with clipping bounds 50..150 by 20..80 becomes x
        // 50..100, y 20..80.
        if(clipping != null){
            Rectangle2D clippingBox = clipping.getBounds2D();
            this.boundingBox = boundingBox.createIntersection(clippingBox);
        }else{
            this.boundingBox = boundingBox;
        }
    }
    
    public Rectangle2D getBoundingBox(){
        return boundingBox;
    }
 
    /**
     * クリッピング領域を取得する。
     * @return clipping
     */
    public Area getClipping(){
        return clipping;
    }
    
    /**
     * 色情報
     * @return color
     */
    public PDColor getColor(){
        return color;
    }
            
    
    /**
     * 透過度を取得する
     * @return アルファ値
     */
    public double getAlpha(){
        return alpha;
    }  
}
