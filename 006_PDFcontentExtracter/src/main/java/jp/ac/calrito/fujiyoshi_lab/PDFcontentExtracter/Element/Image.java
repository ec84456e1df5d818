/*
 * Holds one drawn image together with its placement. The constructor stores the pixels, stencil
 * flag, rectangle, clipping, raw pixel size, transform and ABGR color, then derives a bounding box
 * from the transform and clipping. Corner positions are computed on demand by mapping unit-square
 * corners through the same transform, so the transform alone defines where the image lands, while
 * imageRect backs only the displayed-size getters.
 */
package jp.ac.calrito.fujiyoshi_lab.PDFcontentExtracter.Element;

import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;

import jp.ac.calrito.fujiyoshi_lab.PDFcontentExtracter.ElementType;

/**
 * 画像の情報を保持しているクラス。
 */
public class Image  extends Element{
    private BufferedImage image;
    private boolean isStencil;
    
    private Area clipping;
    private Rectangle2D boundingBox;
    private Rectangle2D imageRect;
    private int rawSizeWidth;
    private int rawSizeHeight;
    private AffineTransform at;
    private int colorABGR;

    /**
     * インスタンス化。
     * @param image bufferedimage形式の画像
     * @param isStencil ステンシルマスク画像かどうか
     * @param imageRect 画像の位置を表す長方形
     * @param clipping クリッピング領域
     * @param rawSizeWidth 変形前の画像サイズのwidth
     * @param rawSizeHeight 変形前の画像サイズのheight
     * @param at 画像変換のための行列
     * @param colorABGR ABGRで表した色
     */
    public Image(BufferedImage image,boolean isStencil,Rectangle2D imageRect,Area clipping, int rawSizeWidth, int rawSizeHeight,AffineTransform at,int colorABGR){
        super(ElementType.IMAGE);
        this.image = image;
        this.isStencil = isStencil;
        
        this.imageRect = imageRect;
        this.clipping = clipping;
        
        this.rawSizeWidth = rawSizeWidth;
        this.rawSizeHeight = rawSizeHeight;
        this.at = at;
        this.colorABGR = colorABGR;
        
        // 単位正方形を変換行列で写した範囲とクリッピング範囲の共通部分
        Rectangle2D baseBox = new Rectangle2D.Double(0,0,1,1);
        // The transform maps the unit square onto the page, so its bounds are the image's
        // footprint. For example, scale 100×50 plus translate (10,20) gives x 10..110, y 20..70,
        // and clipping bounds 0..60 by 0..100 narrow that to x 10..60, y 20..70. Both at and
        // clipping are dereferenced here, so neither may be null, and non-overlapping boxes yield
        // an empty rectangle.
        Rectangle2D imageBox = at.createTransformedShape(baseBox).getBounds2D();
        Rectangle2D clippingBox = clipping.getBounds2D();
        boundingBox = imageBox.createIntersection(clippingBox);
    }
    
    public Rectangle2D getBoundingBox(){
        return boundingBox;
    }
    
    /**
     * 画像が書かれる範囲を長方形の形で取得する。
     * @return imageRect
     */
    public Rectangle2D getImageRect() {
        return imageRect;
    }

    /**
     * クリッピング領域を取得する。
     * @return clipping
     */
    public Area getClipping(){
        return clipping;
    }
    
    public Rectangle2D getClippingBox(){
        return clipping.getBounds2D();
    }

    public AffineTransform getAffineTransform(){
        return at;
    }

    /**
     * 画像の角の位置を取得する。
     * @param i 角の番号（0..3：単位正方形の(0,0),(1,0),(1,1),(0,1)）
     * @return 変換行列で写した角
     */
    private Point2D getPosition(int i){
        // Corner i gets x 1 for i 1 or 2 and y 1 for i 2 or 3. With the transform above, i=2
        // yields (110,70), and i outside 0..3 is not rejected.
        return at.transform(new Point2D.Double(i == 1 || i == 2 ? 1 : 0, i >= 2 ? 1 : 0), null);
    }

    public double getPositonX(int i){
        return getPosition(i).getX();
    }

    public double getPositonY(int i){
        return getPosition(i).getY();
    }

    /**
     * ページ上に表示される画像の幅（imageRectの幅）を取得する。
     * @return 表示幅
     */
    public double getDisplayedSizeWidth(){
        return imageRect.getWidth();
    }

    public double getDisplayedSizeHeight(){
        return imageRect.getHeight();
    }
    
    public BufferedImage getImageData() throws IOException {
        return image;
    }

    public float getRawSizeWidth() {
        return rawSizeWidth;
    }

    public float getRawSizeHeight() {
        return rawSizeHeight;
    }
    
    // ステンシルマスク画像かどうか
    public boolean isStencil(){
        return isStencil;
    }
    
    public int getColor(){
        return colorABGR;
    }
}
