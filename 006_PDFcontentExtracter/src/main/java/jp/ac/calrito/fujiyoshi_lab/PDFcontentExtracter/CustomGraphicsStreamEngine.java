/*
 * Walks one PDF page's content stream with PDFBox and appends what it paints, as Element records,
 * to a list the caller supplies: glyphs, stroked or filled paths, images and shadings. processPage
 * must run first, because it builds the flip and rotate transforms from the page rotation, and
 * every callback maps coordinates and the current clip through them. Path operators extend one
 * shared GeneralPath; each painting callback converts it to rotated coordinates, records it with
 * the clip, colors and alpha, then starts a new one. Image and form XObjects are caught in
 * processOperator, and glyphs arrive through showGlyph, which reads the lineTop flag that
 * text-positioning operators set. Static flags on ContentExtracter decide whether paths, raw image
 * pixels, shadings and full glyph outlines are recorded.
 */
package jp.ac.calrito.fujiyoshi_lab.PDFcontentExtracter;

import com.sun.org.apache.xml.internal.utils.XMLChar;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.IllegalPathStateException;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.List;

import jp.ac.calrito.fujiyoshi_lab.PDFcontentExtracter.Element.CharacterData;
import jp.ac.calrito.fujiyoshi_lab.PDFcontentExtracter.Element.Element;
import jp.ac.calrito.fujiyoshi_lab.PDFcontentExtracter.Element.Image;
import jp.ac.calrito.fujiyoshi_lab.PDFcontentExtracter.Element.PathElement;
import jp.ac.calrito.fujiyoshi_lab.PDFcontentExtracter.Element.Shading;

import org.apache.fontbox.util.BoundingBox;
import org.apache.pdfbox.contentstream.PDFGraphicsStreamEngine;
import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.filter.MissingImageReaderException;
import org.apache.pdfbox.jbig2.Bitmap;
import org.apache.pdfbox.pdfparser.PDFStreamParser;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDCIDFontType2;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDSimpleFont;
import org.apache.pdfbox.pdmodel.font.PDTrueTypeFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType3CharProc;
import org.apache.pdfbox.pdmodel.font.PDType3Font;
import org.apache.pdfbox.pdmodel.font.PDVectorFont;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.form.PDTransparencyGroup;
import org.apache.pdfbox.pdmodel.graphics.image.PDImage;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.graphics.shading.PDShading;
import org.apache.pdfbox.pdmodel.graphics.state.PDGraphicsState;
import org.apache.pdfbox.util.Matrix;
import org.apache.pdfbox.util.Vector;

public class CustomGraphicsStreamEngine extends PDFGraphicsStreamEngine {
    /**
     * Output list owned by the caller; elements are appended in painting order and never removed.
     */
    private List<Element> elements;
    /**
     * End point of the last moveTo, lineTo or curveTo, reported by getCurrentPoint; both start at
     * zero.
     */
    private float currentX, currentY;
    /**
     * Assigned only when a form XObject is shown, and not reset when that form ends.
     */
    boolean transparencyGroup;
    /** True until the first glyph shown after BT or after an operator that starts a new line. */
    private boolean lineTop;

    @Override
    protected void processOperator(Operator operator, List<COSBase> operands) throws IOException {
        // The lineTop step runs before dispatch, so the text operators still reach PDFBox below
        // with the flag already raised for the next glyph.
        String operation = operator.getName();
        switch (operation) {
            case "BT": case "Td": case "TD": case "T*": case "Tm": case "'": case "\"":
                lineTop = true;
        }

        // Do is handled entirely here and never passed to super, so images from Do reach drawImage
        // only through this code.
        if("Do".equals(operation)) {
            COSName objectName = (COSName) operands.get( 0 );
            // get the PDF object
            PDXObject xobject;
            try {
                // A MissingImageReaderException while resolving the XObject leaves xobject null,
                // and the operator then records nothing.
                xobject = getResources().getXObject( objectName );
            } catch (MissingImageReaderException e) {
                System.out.println("PDFcontentExtracter(object): Unsupported image found!");
                xobject = null;
            }
            if(xobject != null && xobject instanceof PDImageXObject) {
                // image object
                try{
                    PDImageXObject pdImage = (PDImageXObject)xobject;
                    // The image is decoded even when raw output is off, so a decoding failure
                    // still lands in the catch below and drops the image.
                    BufferedImage image = pdImage.getImage();
                    boolean isStencil = pdImage.isStencil();
                    int imageWidth = pdImage.getWidth();
                    int imageHeight = pdImage.getHeight();

                    //画像内で左下を{0,0}にして再構築(scale, rotate, transrate)画像
                    Matrix ctmNew = getGraphicsState().getCurrentTransformationMatrix();
                    // The transform is rotate·flip·CTM, so the image's unit square goes through
                    // the CTM first, then the flip, then the rotation.
                    AffineTransform at = new AffineTransform(rotateAT);
                    at.concatenate(flipAT);
                    at.concatenate(ctmNew.createAffineTransform());

                    // The translation of the combined transform is where the unit square's origin
                    // lands. Example: with no rotation and a CTM of [200 0 0 100 50 60], imageRect
                    // becomes (50, 60, 200, 100).
                    double imageX = at.getTranslateX();
                    double imageY = at.getTranslateY();
                    double imageW = Math.abs(ctmNew.getScalingFactorX());
                    double imageH = Math.abs(ctmNew.getScalingFactorY());
                    Rectangle2D imageRect = new Rectangle2D.Double(imageX, imageY, imageW, imageH);
                    // The clip is flipped and then rotated, the same order used for the image, so
                    // both are in one coordinate space.
                    Area clipping = new Area(getGraphicsState().getCurrentClippingPath());
                    clipping.transform(flipAT);
                    clipping.transform(rotateAT);

                    // An image is skipped only when the clip bounds have zero width and zero
                    // height; a clip that is flat in one direction still passes.
                    if(clipping.getBounds2D().getWidth() > 0 || clipping.getBounds2D().getHeight() > 0){
                        Element imageElement;
                        if(ContentExtracter.outputRawImage){
                            PDColor color = getGraphicsState().getNonStrokingColor();
                            double alpha = getGraphicsState().getNonStrokeAlphaConstant();
                            // Stays zero for every non-stencil image and whenever the color cannot
                            // be converted to RGB.
                            int colorABGR = 0x00000000;
                            if(isStencil){ //Stencil if and only if 1-bpc and DeviceGray
                                try {
                                    // Alpha scaled to 0–255 fills the top byte and toRGB fills the
                                    // low 24 bits. Example: alpha 0.5 gives (int)127.5 = 127, so
                                    // the top byte is 0x7F.
                                    colorABGR = (((int)(alpha*255))<<24) + color.toRGB();
                                } catch (UnsupportedOperationException e) {
                                    System.out.println("Unsupported image color: "+color);
                                }
                            }
                            imageElement = new Image(image, isStencil, imageRect, clipping, imageWidth, imageHeight, at, colorABGR);
                        }else{
                            // Without raw output only the geometry, clip, pixel size and transform
                            // are kept; the pixel data is dropped.
                            imageElement = new Image(null, false, imageRect, clipping, imageWidth, imageHeight, at, 0);
                        }
                        elements.add(imageElement);
                    }
                }catch(MissingImageReaderException e){
                    System.out.println("PDFcontentExtracter(image): Unsupported image found!");
                }
            }else if(xobject instanceof PDFormXObject) {
                transparencyGroup = xobject instanceof PDTransparencyGroup;
                // its a form
                PDFormXObject form = (PDFormXObject)xobject;
                // showForm runs the form's own content stream through this engine, so its paths,
                // text and nested XObjects come back through these same overrides.
                showForm(form);
            }
        }else {
            // Every other operator goes to PDFBox, which converts path points by the CTM and then
            // calls the path, paint, clip and glyph callbacks below.
            super.processOperator(operator, operands);
        }
    }

    /**
     * The path being built by the current path operators; every painting operator and endPath
     * clear it, also after a clip.
     */
    GeneralPath path = new GeneralPath();
    /**
     * Applied before rotateAT to every point, path, clip and box. Both fields are built in
     * processPage, so the callbacks rely on a page being processed through it.
     */
    private AffineTransform flipAT;
    /**
     * Maps unrotated page coordinates into the page's displayed orientation.
     */
    private AffineTransform rotateAT;

    /**
     * コンストラクタ
     *
     * @param page アクセス対象
     * @param elements 抽出した要素の格納先
     */
    public CustomGraphicsStreamEngine(PDPage page, List<Element> elements) {
        super(page);
        // The list is kept as is, not copied, so the caller sees elements as they are added.
        this.elements = elements;
    }

    /**
     * ページに描かれた内容を解析
     *
     * @throws IOException
     */
    public void run() throws IOException {
        // Goes through the processPage override, so the rotation transforms are set before any
        // callback runs.
        processPage(getPage());
    }

    /**
     * イメージ描画：何もしない（画像はprocessOperatorで処理する）
     * Draws the image in the current stream.
     *
     * @param pdImage The image to draw.
     * @throws IOException If there is an error processing the image.
     */
    @Override
    public void drawImage(PDImage pdImage) throws IOException {
    }

    /**
     * 現在のパスでクリッピング領域を絞り込み、パスを初期化
     *
     * @param windingRule The winding rule this path will use.
     * @throws IOException
     */
    @Override
    public void clip(int windingRule) throws IOException {
        PDGraphicsState gs = getGraphicsState();
        // The clip takes the path in untransformed coordinates; flip and rotate are applied only
        // when the clip is read back. The path stays for the painting operator (or n) that
        // follows W or W*.
        path.setWindingRule(windingRule);
        // The winding rule set just above decides how the intersected clip area reads
        // self-overlapping parts of the path.
        gs.intersectClippingPath(path);
    }

    /**
     * 四角形を作成
     *
     * @param p0 第１座標
     * @param p1 第２座標
     * @param p2 第３座標
     * @param p3 第４座標
     * @throws IOException
     */
    @Override
    public void appendRectangle(Point2D p0, Point2D p1, Point2D p2, Point2D p3) throws IOException {
        // The corners arrive already transformed by PDFBox, so the rectangle is stored as a closed
        // four-point polygon, which keeps rotation or shear from the CTM.
        path.moveTo(p0.getX(), p0.getY());
        path.lineTo(p1.getX(), p1.getY());
        path.lineTo(p2.getX(), p2.getY());
        path.lineTo(p3.getX(), p3.getY());
        path.closePath();
    }

    /**
     * 座標移動
     *
     * @param x x軸座標
     * @param y y軸座標
     * @throws IOException
     */
    @Override
    public void moveTo(float x, float y) throws IOException {
        path.moveTo(x, y);
        currentX = x;
        currentY = y;
    }

    /**
     * 線を追加
     *
     * @param x x軸座標
     * @param y y軸座標
     * @throws IOException
     */
    @Override
    public void lineTo(float x, float y) throws IOException {
        try {
            // GeneralPath throws IllegalPathStateException when a line has no starting point; the
            // catch turns the point into a moveTo, so the path still begins there.
            path.lineTo(x, y);
        } catch (IllegalPathStateException e) {
            // 始点が無い場合はその点から開始する
            path.moveTo(x, y);
        }
        currentX = x;
        currentY = y;
    }

    /**
     * ベジェ曲線を追加
     *
     * @param x1 x方向の第一座標
     * @param y1 y方向の第一座標
     * @param x2 x方向の第二座標
     * @param y2 y方向の第二座標
     * @param x3 x方向の第三座標
     * @param y3 y方向の第三座標
     * @throws IOException
     */
    @Override
    public void curveTo(float x1, float y1, float x2, float y2, float x3, float y3) throws IOException {
        // currentX/currentY follow the curve's end point so that getCurrentPoint gives PDFBox the
        // correct start for later curve operators.
        path.curveTo(x1, y1, x2, y2, x3, y3);
        currentX = x3;
        currentY = y3;
    }

    /**
     * 現在の座標を返す
     *
     * @return 現在の座標
     * @throws IOException
     */
    @Override
    public Point2D getCurrentPoint() throws IOException {
        // Unchanged by closePath, appendRectangle or endPath; it reflects only the last explicit
        // point-setting call.
        return new Point2D.Float(currentX, currentY);
    }

    /**
     * パスを閉じる
     *
     * @throws IOException
     */
    @Override
    public void closePath() throws IOException {
        path.closePath();
    }

    /**
     * パスを破棄
     *
     * @throws IOException
     */
    @Override
    public void endPath() throws IOException {
        // Drops the path without recording anything, which is how a clip followed by n leaves no
        // visible element.
        path.reset();
    }

    /**
     * 線を描画
     *
     * @throws IOException
     */
    @Override
    public void strokePath() throws IOException {
        // affectRotation builds a new path in rotated coordinates; this is the only point where
        // rotation reaches painted path geometry.
        path = affectRotation(path);
        Area clipping = new Area(getGraphicsState().getCurrentClippingPath());
        clipping.transform(flipAT);
        clipping.transform(rotateAT);
        // The line width is scaled by the CTM's x scaling only. Example: line width 2 under an x
        // scale of 1.5 gives a stroke width of 3.
        final float scale = getGraphicsState().getCurrentTransformationMatrix().getScalingFactorX();
        float strokeWidth = getGraphicsState().getLineWidth()*scale;
        PDColor strokeColor = getGraphicsState().getStrokingColor();
        PDColor fillColor = null;
        boolean stroke = true, fill = false;
        float[] dashArray = getGraphicsState().getLineDashPattern().getDashArray();
        double alphaStroke = getGraphicsState().getAlphaConstant();
        double alphaFill = 0;
        // In quick mode no path element is recorded, but the path is still replaced below so the
        // next path starts empty.
        if(!ContentExtracter.quick){
            // 描画範囲がクリッピング内に収まる場合はクリッピング不要
            Rectangle2D clippingBox = clipping.getBounds2D();
            Rectangle2D drawingBox = path.getBounds2D();
            // A null clip tells the element that no clipping is needed because the drawing lies
            // fully inside the clip bounds.
            if(clippingBox.contains(drawingBox))
                clipping = null;
            // The test uses bounds taken before the clip was nulled, so the element is added only
            // if both the clip and the path have extent in at least one direction; a horizontal
            // line with zero height still passes.
            if((clippingBox.getWidth()>0||clippingBox.getHeight()>0) && (path.getBounds2D().getWidth()>0||path.getBounds2D().getHeight()>0)){
                Element element = new PathElement(path, clipping, strokeWidth, strokeColor, fillColor, alphaStroke, alphaFill, stroke, fill, dashArray, getGraphicsState().getLineCap());
                elements.add(element);
            }
        }
        // Starting a fresh path keeps the next painting operator from re-recording this one.
        path = new GeneralPath();
    }

    /**
     * 指定されたPathを塗りつぶし
     *
     * @param windingRule 塗りつぶし規則
     * @throws IOException
     */
    @Override
    public void fillPath(int windingRule) throws IOException {
        path = affectRotation(path);
        Area clipping = new Area(getGraphicsState().getCurrentClippingPath());
        clipping.transform(flipAT);
        clipping.transform(rotateAT);
        final float scale = getGraphicsState().getCurrentTransformationMatrix().getScalingFactorX();
        // The line width is recorded even though a fill alone draws no stroke.
        float strokeWidth = getGraphicsState().getLineWidth()*scale;
        PDColor strokeColor = null;
        PDColor fillColor = getGraphicsState().getNonStrokingColor();
        boolean stroke = false, fill = true;
        float[] dashArray = getGraphicsState().getLineDashPattern().getDashArray();
        double alphaStroke = 0;
        double alphaFill = getGraphicsState().getNonStrokeAlphaConstant();
        // Same skip and emptiness rules as strokePath, with only the fill color and fill alpha
        // set.
        if(!ContentExtracter.quick){
            Rectangle2D clippingBox = clipping.getBounds2D();
            Rectangle2D drawingBox = path.getBounds2D();
            if(clippingBox.contains(drawingBox))
                clipping = null;
            if((clippingBox.getWidth()>0||clippingBox.getHeight()>0) && (path.getBounds2D().getWidth()>0||path.getBounds2D().getHeight()>0)){
                Element element = new PathElement(path, clipping, strokeWidth, strokeColor, fillColor, alphaStroke, alphaFill, stroke, fill, dashArray, getGraphicsState().getLineCap());
                elements.add(element);
            }
        }
        path = new GeneralPath();
    }

    /**
     * 指定されたPathを塗りつぶし、線を描画
     *
     * @param windingRule 塗りつぶし規則
     * @throws IOException
     */
    @Override
    public void fillAndStrokePath(int windingRule) throws IOException {
        // Same flow as strokePath and fillPath, with both colors and both alpha constants recorded
        // in one element.
        path = affectRotation(path);
        Area clipping = new Area(getGraphicsState().getCurrentClippingPath());
        clipping.transform(flipAT);
        clipping.transform(rotateAT);
        final float scale = getGraphicsState().getCurrentTransformationMatrix().getScalingFactorX();
        float strokeWidth = getGraphicsState().getLineWidth()*scale;
        PDColor strokeColor = getGraphicsState().getStrokingColor();
        PDColor fillColor = getGraphicsState().getNonStrokingColor();
        boolean stroke = true, fill = true;
        float[] dashArray = getGraphicsState().getLineDashPattern().getDashArray();
        double alphaStroke = getGraphicsState().getAlphaConstant();
        double alphaFill = getGraphicsState().getNonStrokeAlphaConstant();
        if(!ContentExtracter.quick){
            Rectangle2D clippingBox = clipping.getBounds2D();
            Rectangle2D drawingBox = path.getBounds2D();
            if(clippingBox.contains(drawingBox))
                clipping = null;
            if((clippingBox.getWidth()>0||clippingBox.getHeight()>0) && (path.getBounds2D().getWidth()>0||path.getBounds2D().getHeight()>0)){
                Element element = new PathElement(path, clipping, strokeWidth, strokeColor, fillColor, alphaStroke, alphaFill, stroke, fill, dashArray, getGraphicsState().getLineCap());
                elements.add(element);
            }
        }
        path = new GeneralPath();
    }



    /**
     * Fills the given shading in the current special space.
     *
     * @param shadingName name of the shading that will be filled
     * @throws IOException If there is an error processing this shading stream.
     */
    @Override
    public void shadingFill(COSName shadingName) throws IOException {
        // With shading processing off, sh produces no element at all.
        if(!ContentExtracter.processShading){
            return;
        }
        PDShading pdShading = getResources().getShading(shadingName);
        pdShading.getShadingType();

        Matrix ctmNew = getGraphicsState().getCurrentTransformationMatrix();
        float x = ctmNew.getTranslateX();
        float y = ctmNew.getTranslateY();
        float xScale = ctmNew.getScalingFactorX();
        float yScale = ctmNew.getScalingFactorY();
        // The box is the unit square mapped by the translation and scale of the CTM; shear and
        // rotation are ignored. Box and clip are flipped and rotated like every other element.
        Rectangle2D boundingBox = new Rectangle2D.Float(x, y, Math.abs(xScale), Math.abs(yScale));
        // The flipped and rotated box is reduced to its axis-aligned bounds, so a 90 or 270 degree
        // page swaps its width and height.
        boundingBox = rotateAT.createTransformedShape(flipAT.createTransformedShape(boundingBox)).getBounds2D();
        Area clipping = new Area(getGraphicsState().getCurrentClippingPath());
        clipping.transform(flipAT);
        clipping.transform(rotateAT);
        PDColor color = getGraphicsState().getNonStrokingColor();
        double alpha = getGraphicsState().getNonStrokeAlphaConstant();

        // Unlike paths and images, a shading is recorded without any emptiness or containment test
        // on its clip.
        Element element = new Shading(boundingBox, clipping, color, alpha);
        elements.add(element);
    }

    @Override
    public void showTextString(byte[] string) throws IOException {
        // PDFBox splits the bytes into codes and calls showGlyph once for each, with its text
        // rendering matrix.
        super.showTextString(string);
    }

    @Override
    public void showTextStrings(COSArray array) throws IOException {
        super.showTextStrings(array);
    }

    @Override
    protected void showGlyph(Matrix textRenderingMatrix, PDFont font, int code, String unicode, Vector displacement) throws IOException {
        // The glyph's outline or box in page space, flipped and rotated; its bounds are what the
        // clip test at the end uses.
        Shape shape = calculateGlyphShape(textRenderingMatrix, font, code);
        shape = flipAT.createTransformedShape(shape);
        shape = rotateAT.createTransformedShape(shape);
        Rectangle2D actualGlyphBounds = shape.getBounds2D();

        BoundingBox bbox = font.getBoundingBox();
        float w = font.getWidth(code);
        float h = bbox.getHeight();
        Rectangle2D rect = null;
        // The box is built in glyph units: horizontally from x 0 to the advance width w and from
        // the font bbox's lower y over its full height. Example: w 500, lower y -200, height 1000
        // gives (0, -200, 500, 1000).
        if(!font.isVertical()){
            rect = new Rectangle2D.Float(0, bbox.getLowerLeftY(), w, h);} //描画されるロケーションを基準にする
        else{
            // For vertical fonts the box is turned 90 degrees, h wide and w tall, shifted by
            // (w-h)/2. Example: w 1000 and h 1200 give x -100 and y equal to the lower x plus 100.
            rect = new Rectangle2D.Float((w-h)/2f, bbox.getLowerLeftX()-((w-h)/2f), h, w); //縦書文字のため90度変えた矩形
        }
        // Type3 units come from the font's own matrix; every other font is taken as 1000 units per
        // text-space unit. Example: a 500-unit advance under a 12-point matrix becomes 6.
        AffineTransform at = textRenderingMatrix.createAffineTransform();
        if(font instanceof PDType3Font) {
	        // bbox and font matrix are unscaled
            at.concatenate(font.getFontMatrix().createAffineTransform());
        }
        else {
	        // bbox and font matrix are already scaled to 1000
            at.scale(0.001, 0.001);
        }
        Shape s = at.createTransformedShape(rect);
        Rectangle2D boundingBox;
        if(!font.isVertical())
	        boundingBox = s.getBounds2D();
        else //縦書文字のため
            boundingBox = new Rectangle2D.Double(s.getBounds2D().getMinX(), textRenderingMatrix.getTranslateY()-textRenderingMatrix.getScalingFactorY()*0.1D, s.getBounds2D().getWidth(), s.getBounds2D().getHeight()); //縦書の場合は(t,r)をマイナス移動
	    s = boundingBox;
        s = flipAT.createTransformedShape(s);
        s = rotateAT.createTransformedShape(s);
        // The box is in rotated page space, and like every other shape here it is only the bounds
        // after the transform.
        boundingBox = s.getBounds2D();

        Matrix matrix;
        if(!font.isVertical())
	        matrix = textRenderingMatrix;
        else //縦書文字のため
	        matrix = new Matrix(textRenderingMatrix.getScalingFactorX(), textRenderingMatrix.getShearY(), textRenderingMatrix.getShearX(), textRenderingMatrix.getScalingFactorY(), textRenderingMatrix.getTranslateX()+textRenderingMatrix.getScalingFactorX()*0.5F, textRenderingMatrix.getTranslateY()+textRenderingMatrix.getScalingFactorY()*0.9F);
        at = new AffineTransform(rotateAT);
        at.concatenate(flipAT);
        at.concatenate(matrix.createAffineTransform());
        // The stored matrix already includes flip and rotation, so it places the glyph directly in
        // rotated page space.
        matrix = new Matrix(at);

        // XMLで使えない文字は空白に置き換える
        if(unicode != null){
            // Each character that XML cannot hold becomes one space, so the length stays the same.
            // A surrogate pair is taken as the one character it is.
            StringBuilder sb = new StringBuilder();
            // The index advances by the code point's char count, so the two halves of a surrogate
            // pair are never checked one at a time.
            for (int i = 0; i < unicode.length(); i += Character.charCount(unicode.codePointAt(i))) {
                int c = unicode.codePointAt(i);
                if(!XMLChar.isValid(c)){
                    sb.append(" ");
                }else{
                    sb.appendCodePoint(c);
                }
            }
            unicode = sb.toString();
        }else if(code >= 0x20 && code <= 0x7E)
            unicode = Character.toString((char)code);
        else
            unicode = "";

        PDColor color = getGraphicsState().getNonStrokingColor();
        double alpha = getGraphicsState().getNonStrokeAlphaConstant();
        // Read and cleared together, so only the first glyph after a line-starting operator is
        // marked.
        boolean isLineTop = lineTop;
        lineTop = false;
        Area clipping = new Area(getGraphicsState().getCurrentClippingPath());
        clipping.transform(flipAT);
        clipping.transform(rotateAT);

		// Type3フォントの1bitインライン画像をビットマップとして取り出す
		Bitmap bitmap = null;
		if(font instanceof PDType3Font){
			PDType3Font t3Font = (PDType3Font)font;
			PDType3CharProc charProc = t3Font.getCharProc(code);
			if(charProc!=null){
				PDFStreamParser parser = new PDFStreamParser(charProc);
				Object token = parser.parseNextToken();
				while(token !=null){
					if(token instanceof Operator && ((Operator)token).getName().equals("BI")){
						COSDictionary param = ((Operator)token).getImageParameters();
						// Only a 1 bit-per-component inline image is taken. The loop stops at the
						// first such BI even when its data is too short to use.
						if(param.getInt("BPC") == 1){
							int w1 = param.getInt("W");
							int h1 = param.getInt("H");
							byte[] img = ((Operator)token).getImageData();
							// 宣言されたサイズが実データに収まる場合だけビットマップにする
							long size = (long)h1 * (((long)w1 + 7) >> 3);
							// getInt yields -1 for a missing W or H, which the positive checks
							// turn away.
							if(w1 > 0 && h1 > 0 && img != null && size <= img.length){
								bitmap = new Bitmap(w1, h1);
								for (int i = 0; i < (int)size; i++) {
									bitmap.setByte(i, img[i]);
								}
							}
							break;
						}
					}
					token = parser.parseNextToken();
				}
			}
		}
        // A glyph is kept if it touches the clip, or if it is empty or begins with a space
        // character; the length test runs first, so charAt(0) is never reached on an empty string.
        if (clipping.intersects(actualGlyphBounds)
	        || unicode.length() == 0
	        || Character.isSpaceChar(unicode.charAt(0))){
            Element charData = new CharacterData(unicode, font, actualGlyphBounds, boundingBox, shape, matrix, color, alpha, bitmap, isLineTop);
            elements.add(charData);
        }
    }

    /**
     * ページの回転に合わせた変換を初期化してからページを解析
     *
     * @param page 解析を開始するページ
     * @throws IOException
     */
    @Override
    public void processPage(PDPage page) throws IOException {
        // scale(1, 1) leaves flipAT as the identity, so the flip steps keep coordinates as they
        // are.
        flipAT = new AffineTransform();
        flipAT.scale(1, 1);
        rotateAT = new AffineTransform();
        final int rotation = page.getRotation();
        // Only 90, 180 and 270 change rotateAT; any other value leaves it as the identity.
        if(rotation != 0){
            PDRectangle mediaBox = page.getMediaBox();
            switch(rotation){
                case 90:
                    // translate then rotate maps (x, y) to (y, W - x), with W the media box width.
                    // Example: W 600 turns (100, 50) into (50, 500).
                    rotateAT.translate(0, mediaBox.getWidth());
                    rotateAT.rotate(Math.toRadians(270));
                    break;
                case 180:
                    // Maps (x, y) to (W - x, H - y), mirroring the page through its center.
                    rotateAT.translate(mediaBox.getWidth(), mediaBox.getHeight());
                    rotateAT.rotate(Math.toRadians(180));
                    break;
                case 270:
                    // Maps (x, y) to (H - y, x), with H the media box height.
                    rotateAT.translate(mediaBox.getHeight(), 0);
                    rotateAT.rotate(Math.toRadians(90));
                    break;
            }
        }
        // The transforms must exist before this call, since PDFBox starts firing callbacks during
        // it.
        super.processPage(page);
    }

    /**
     * Rebuilds the path one segment at a time, running every control and end point through flip
     * and rotate, and returns a new path without changing the source.
     */
    private GeneralPath affectRotation(GeneralPath src){
        GeneralPath dst = new GeneralPath();
        PathIterator pi = src.getPathIterator(null);
        double[] cs = new double[6];
        while(! pi.isDone()){
            switch(pi.currentSegment(cs)){
                case PathIterator.SEG_MOVETO:{
                    Point2D p2d0 = new Point2D.Double(cs[0], cs[1]);
                    p2d0 = affectRotation(p2d0);
                    dst.moveTo(p2d0.getX(), p2d0.getY());
                    break;
                }
                case PathIterator.SEG_LINETO:{
                    Point2D p2d0 = new Point2D.Double(cs[0], cs[1]);
                    p2d0 = affectRotation(p2d0);
                    dst.lineTo(p2d0.getX(), p2d0.getY());
                    break;
                }
                case PathIterator.SEG_QUADTO:{
                    Point2D p2d0 = new Point2D.Double(cs[0], cs[1]);
                    Point2D p2d1 = new Point2D.Double(cs[2], cs[3]);
                    p2d0 = affectRotation(p2d0);
                    p2d1 = affectRotation(p2d1);
                    dst.quadTo(p2d0.getX(), p2d0.getY(), p2d1.getX(), p2d1.getY());
                    break;
                }
                case PathIterator.SEG_CUBICTO:{
                    Point2D p2d0 = new Point2D.Double(cs[0], cs[1]);
                    Point2D p2d1 = new Point2D.Double(cs[2], cs[3]);
                    Point2D p2d2 = new Point2D.Double(cs[4], cs[5]);
                    p2d0 = affectRotation(p2d0);
                    p2d1 = affectRotation(p2d1);
                    p2d2 = affectRotation(p2d2);
                    dst.curveTo(p2d0.getX(), p2d0.getY(), p2d1.getX(), p2d1.getY(), p2d2.getX(), p2d2.getY());
                    break;
                }
                // A close segment carries no coordinates, so it is copied without transforming
                // anything.
                case PathIterator.SEG_CLOSE:
                    dst.closePath();
                    break;
            }
            pi.next();
        }
        return dst;
    }

    //反転と回転を行う
    private Point2D affectRotation(Point2D src){
        // The result is a Point2D.Float, so transformed coordinates keep only float precision.
        Point2D dst = new Point2D.Float();
        flipAT.transform(src, dst); //flip
        // Transforming dst in place is allowed by AffineTransform, and it applies rotation after
        // the flip, matching the order used for clips.
        rotateAT.transform(dst, dst); //rotate
        return dst;
    }

    private Shape calculateGlyphShape(Matrix textRenderingMatrix, PDFont font, int code) throws IOException {
        GeneralPath path = null; // Path shape
        // Outline coordinates in font units go through the font matrix and then the text rendering
        // matrix into page space.
        AffineTransform at = textRenderingMatrix.createAffineTransform();
        at.concatenate(font.getFontMatrix().createAffineTransform());

        if (font instanceof PDType3Font) {
            // Type3フォントはグリフのBBoxを形状とする
	        PDType3Font t3Font = (PDType3Font) font;
	        PDType3CharProc charProc = t3Font.getCharProc(code);
	        if (charProc != null) {
		        // Type 3 shapes consist of content stream operators, not
		        // path operators, so only the glyph bbox is used
		        PDRectangle glyphBBox = charProc.getGlyphBBox();
		        if (glyphBBox != null) {
			        // Type3 glyphs are drawn with content operators rather than outlines, so their
			        // shape is only a rectangle.
			        path = glyphBBox.toGeneralPath();
		        }
		    }
		    if (path == null) {
			    // With no char proc or glyph bbox, the font bbox stands for the glyph.
			    path = new PDRectangle(t3Font.getBoundingBox()).toGeneralPath();
		    }
        } else if (font instanceof PDVectorFont) {
            PDVectorFont vectorFont = (PDVectorFont) font;
            path = vectorFont.getPath(code);

            // TrueType系はunitsPerEmに合わせてスケールする
            if (font instanceof PDTrueTypeFont) {
                PDTrueTypeFont ttFont = (PDTrueTypeFont) font;
                int unitsPerEm = ttFont.getTrueTypeFont().getHeader().getUnitsPerEm();
                // TrueType outlines are in units per em, and this scale moves them to 1000 units
                // before the font matrix applies. Example: 2048 units per em gives a combined
                // factor of 1/2048.
                at.scale(1000.0 / unitsPerEm, 1000.0 / unitsPerEm);
            }
            if (font instanceof PDType0Font) {
                PDType0Font t0font = (PDType0Font) font;
                // Only a TrueType-based CID descendant gets the units-per-em rescale; other Type0
                // fonts are used as their path comes.
                if (t0font.getDescendantFont() instanceof PDCIDFontType2) {
                    int unitsPerEm = ((PDCIDFontType2) t0font.getDescendantFont()).getTrueTypeFont().getHeader().getUnitsPerEm();
                    at.scale(1000.0 / unitsPerEm, 1000.0 / unitsPerEm);
                }
            }
        } else if (font instanceof PDSimpleFont) {
            PDSimpleFont simpleFont = (PDSimpleFont) font;

            // PDVectorFont is tried first; this is the fallback.
            String name = simpleFont.getEncoding().getName(code);
            // The code is turned into a glyph name through the font's encoding, and the outline is
            // looked up by that name.
            path = simpleFont.getPath(name);

        } else {
            // shouldn't happen
            System.out.println("Unknown font class: " + font.getClass());
        }

        // A null result means no outline was found for this code.
        if (path == null) {
            return null;
        }

        if (ContentExtracter.outputPDF || ContentExtracter.outputSVG){
            // 幅と高さのあるパスだけそのまま使い、それ以外はバウンディングボックスにする
            if(path.getBounds2D().getWidth() > 0 && path.getBounds2D().getHeight() > 0){
                return at.createTransformedShape(path);
            }
        }
        // The bounds rectangle is transformed as a shape, so under rotation or shear the result is
        // a parallelogram, not an axis-aligned box.
        return at.createTransformedShape(path.getBounds2D());
    }
}
