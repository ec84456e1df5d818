package jp.ac.calrito.fujiyoshi_lab.PDFcontentExtracter;

import com.sun.org.apache.xml.internal.utils.XMLChar;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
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
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.filter.MissingImageReaderException;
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

/**
 * Graphics stream engine that collects the visual elements of a page.
 */
class CustomGraphicsStreamEngine extends PDFGraphicsStreamEngine {

    boolean transparencyGroup;

    private List<Element> elements;//Store elements
    @Override protected void processOperator(Operator operator, List<COSBase> operands) throws IOException {
        String operation = operator.getName();
        if( "Do".equals(operation) )
        {
            // The Do operand is taken to be a COSName, as PDF requires; any other operand type
            // throws ClassCastException.
            COSName objectName = (COSName) operands.get( 0 );
            //get XObject
            PDXObject xobject;
            try {
                xobject = getResources().getXObject(objectName);
            }catch(MissingImageReaderException ex){
                System.out.println("PDFcontentExtracter(object): Unsupported image found!");
                xobject = null;
            }
            if( xobject != null && xobject instanceof PDImageXObject)
            {
                try {
                    PDImageXObject pdImage = (PDImageXObject) xobject;
                    BufferedImage image = pdImage.getImage();
                    boolean isStencil = pdImage.isStencil();

                    int imageWidth = pdImage.getWidth();
                    int imageHeight = pdImage.getHeight();

                    Matrix ctmNew = getGraphicsState().getCurrentTransformationMatrix();
                    // The image origin is taken from the translation of rotate·flip·CTM, and width
                    // and height from the absolute CTM scale, so a mirrored image still has a
                    // positive size.
                    AffineTransform at = new AffineTransform(rotateAT);
                    at.concatenate(flipAT);
                    at.concatenate(ctmNew.createAffineTransform());
                    double imageX = at.getTranslateX();
                    double imageY = at.getTranslateY();
                    double imageW = Math.abs(ctmNew.getScalingFactorX());
                    double imageH = Math.abs(ctmNew.getScalingFactorY());

                    Rectangle2D imageRect = new Rectangle2D.Double(imageX, imageY, imageW, imageH);//Rectangle on PDF

                    //Clipping area
                    Area clipping = new Area(getGraphicsState().getCurrentClippingPath());
                    clipping.transform(flipAT);
                    clipping.transform(rotateAT);

                    //Omit image off-clipping
                    if (clipping.getBounds2D().getWidth() > 0 || clipping.getBounds2D().getHeight() > 0) {
                        Element imageElement;
                        if(ContentExtracter.outputRawImage) {
                            int colorABGR = 0;
                            PDColor color = getGraphicsState().getNonStrokingColor();//PDColor
                            double alpha = getGraphicsState().getNonStrokeAlphaConstant();//alpha value of color
                            if (isStencil) {
                                try {
                                    // Stencil masks are painted in the fill colour: alpha in the
                                    // top byte plus toRGB in the low 24 bits, so alpha 0.5 gives
                                    // 127 << 24. Colour spaces that cannot give RGB leave the
                                    // value at 0.
                                    colorABGR = ((int) (alpha * 255) << 24) + color.toRGB();
                                } catch (UnsupportedOperationException ex) {
                                    //TODO:support pattern/indexed color
                                    System.out.println("Unsupported image color: " + color);
                                }
                            }
                            imageElement = new Image(image, isStencil, imageRect, clipping, imageWidth, imageHeight, at, colorABGR);
                        }else{
                            // Without raw output only geometry is kept, and pixel data and stencil
                            // colour are dropped.
                            imageElement = new Image(null, false, imageRect, clipping, imageWidth, imageHeight, at, 0);
                        }
                        elements.add(imageElement);
                    }
                }catch(MissingImageReaderException ex){
                    System.out.println("PDFcontentExtracter(image): Unsupported image found!");
                }
            }
            else if(xobject instanceof PDFormXObject)
            {
                //Check for transparency group
                transparencyGroup = xobject instanceof PDTransparencyGroup;

                PDFormXObject form = (PDFormXObject)xobject;
                showForm(form);
            }
        }
        else {
            //Using default process
            super.processOperator(operator, operands);
        }
    }
    // the path in a display list
    GeneralPath path = new GeneralPath();

    private AffineTransform flipAT;
    private AffineTransform rotateAT;

    /**
     * These are the current x,y coordinates of the "pen".
     */
    private float currentX, currentY;

    /**
     * Constructor.
     *
     * Extracts visual elements from a PDF content stream.
     *
     * @param page     the page that contains the content stream to render
     */
    protected CustomGraphicsStreamEngine(PDPage page, List<Element> elements) {
        super(page);
        this.elements = elements;
    }

    /**
     * Kick-off the extraction process.
     */
    public void run() throws IOException {
        processPage(getPage());
    }


    /**
     * Override the default functionality of PDFGraphicsStreamEngine#drawImage(PDImage)
     * so nothing happens because images are handled elsewhere.
     * @param pdImage
     * @throws IOException
     */
    @Override public void drawImage(PDImage pdImage) throws IOException {

    }

    /**
     * Intersects the clipping path with the current path.
     */
    @Override
    public void clip(int windingRule) throws IOException {
        PDGraphicsState gs = getGraphicsState();

        //Store clipping path and use as clipping of next drawing elements
        path.setWindingRule(windingRule);
        gs.intersectClippingPath(path);
        // The path stays for the painting operator (or n) that follows W, which clears it.
    }

    /**
     * Append rectangle to current path.
     *
     * @param corner1 the corner point
     * @param corner2 the corner point
     * @param corner3 the corner point
     * @param corner4 the corner point
     * @throws java.io.IOException if there is an error
     */
    @Override public void appendRectangle(Point2D corner1, Point2D corner2, Point2D corner3, Point2D corner4)
            throws IOException
    {
        path.moveTo(corner1.getX(), corner1.getY());
        path.lineTo(corner2.getX(), corner2.getY());
        path.lineTo(corner3.getX(), corner3.getY());
        path.lineTo(corner4.getX(), corner4.getY());
        path.closePath();
    }

    /**
     * m Begin a new subpath at position (x,y), implicitly ending the previous path.
     *
     * @param x the x-coordinate of the moveTo operator
     * @param y the y-coordinate of the moveTo operator
     * @throws java.io.IOException if there is an error
     */
    @Override public void moveTo(float x, float y) throws IOException
    {
        path.moveTo(x, y);
        // The pen position is tracked here because getCurrentPoint reports it to PDFBox; closePath
        // and appendRectangle do not update it.
        currentX = x;
        currentY = y;
    }

    /**
     * l
     * Append a straight line segment from the previous point to the point (x,y).
     *
     * @param x the x-coordinate of the lineTo operator
     * @param y the y-coordinate of the lineTo operator
     * @throws java.io.IOException if there is an error
     */
    @Override public void lineTo(float x, float y) throws IOException
    {
        path.lineTo(x, y);
        currentX = x;
        currentY = y;
    }

    /**
     * Appends a cubic Bezier curve to the current path.
     *
     * @param x1 x-axis coordinate for point 1
     * @param y1 y-axis coordinate for point 1
     * @param x2 x-axis coordinate for point 2
     * @param y2 y-axis coordinate for point 2
     * @param x3 x-axis coordinate for point 3
     * @param y3 y-axis coordinate for point 3
     * @throws java.io.IOException
     */
    @Override public void curveTo(float x1, float y1, float x2, float y2, float x3, float y3) throws IOException
    {
        path.curveTo(x1, y1, x2, y2, x3, y3);
        currentX = x3;
        currentY = y3;
    }

    /**
     * Returns the current point.
     *
     * @return the current point
     * @throws java.io.IOException if there is an error getting the point
     */
    @Override public Point2D getCurrentPoint() throws IOException
    {
        return new Point2D.Float(currentX, currentY);
    }

    /**
     * h
     * Close the current subpath by appending a straight line that connects
     * the current point to the point at which the current subpath begins.
     *
     * @throws java.io.IOException if there is an error
     */
    @Override public void closePath() throws IOException
    {
        path.closePath();
    }

    /**
     * Discard current path.
     * n
     * Ends the path but does not paint it.
     *
     * @throws java.io.IOException if there is an error
     */
    @Override public void endPath() throws IOException
    {
        // reset empties the path object in place, while the painting methods assign a fresh
        // GeneralPath.
        path.reset();
    }

    /**
     * Strokes the path.
     *
     * @throws java.io.IOException if there is an error
     */
    @Override public void strokePath() throws IOException
    {
        // The current path is mapped into rotated page space before measuring, so its bounds
        // compare with the clip, which gets the same transforms.
        path = affectRotation(path);

        //Area of clipping
        Area clipping = new Area(getGraphicsState().getCurrentClippingPath());
        clipping.transform(flipAT);
        clipping.transform(rotateAT);

        //Line width (size)
        //nested graphics, use CTM scaling value to convert line width
        float scale = getGraphicsState().getCurrentTransformationMatrix().getScalingFactorX();//scaling x
        // Line width is in user space; scaling by the CTM x factor gives page units. For width 0.5
        // under a 2x CTM the stored width is 1.0. The y factor is ignored.
        float strokeWidth = getGraphicsState().getLineWidth() * scale;

        //Line color
        PDColor strokeColor = getGraphicsState().getStrokingColor();
        PDColor fillColor = null;
        boolean stroke = true;
        boolean fill = false;

        // Path type: Dashing pattern
        float[] dashArray = getGraphicsState().getLineDashPattern().getDashArray();

        // Transparency
        double alphaStroke = getGraphicsState().getAlphaConstant();
        double alphaFill = 0.0;

        // In quick mode no path element is recorded, but the path is still reset below so the next
        // path starts empty.
        if (!ContentExtracter.quick) {
            //Clipping
            Rectangle2D clippingBox = clipping.getBounds2D();
            Rectangle2D drawingBox = path.getBounds2D();
            // When the clip fully holds the path, clipping is dropped (set to null) so the element
            // carries no clip it does not need.
            if (clippingBox.contains(drawingBox)){
                clipping = null;
            }
            //Omit off-clipping
            if (clippingBox.getWidth() > 0 || clippingBox.getHeight() > 0) {
                //Omit empty paths
                if (path.getBounds2D().getWidth() > 0 || path.getBounds2D().getHeight() > 0) {
                    Element element = new PathElement(path, clipping, strokeWidth, strokeColor, fillColor, alphaStroke, alphaFill, stroke, fill, dashArray, getGraphicsState().getLineCap());
                    elements.add(element);
                }
            }
        }

        // reset path
        path = new GeneralPath();
    }

    /**
     * Fills the path.
     *
     * @param windingRule The winding rule this path will use.
     *
     * @throws java.io.IOException if there is an error
     */
    @Override public void fillPath(int windingRule) throws IOException
    {
        // Same sequence as strokePath; only the colour, alpha and stroke/fill flags differ.
        path = affectRotation(path);

        //Clipping
        Area clipping = new Area(getGraphicsState().getCurrentClippingPath());
        clipping.transform(flipAT);
        clipping.transform(rotateAT);

        //Stroke width (scale)
        float scale = getGraphicsState().getCurrentTransformationMatrix().getScalingFactorX();//scaling x
        float strokeWidth = getGraphicsState().getLineWidth() * scale;

        //Fill color
        PDColor strokeColor = null;
        PDColor fillColor = getGraphicsState().getNonStrokingColor();
        boolean stroke = false;
        boolean fill = true;

        // Path type: Dashing pattern
        float[] dashArray = getGraphicsState().getLineDashPattern().getDashArray();

        // Transparency
        double alphaStroke = 0.0;
        double alphaFill = getGraphicsState().getNonStrokeAlphaConstant();

        if (!ContentExtracter.quick) {
            //Clipping
            Rectangle2D clippingBox = clipping.getBounds2D();
            Rectangle2D drawingBox = path.getBounds2D();
            if (clippingBox.contains(drawingBox)){
                clipping = null;
            }
            //Omit off-clipping
            if (clippingBox.getWidth() > 0 || clippingBox.getHeight() > 0) {
                //Omit empty paths
                if (path.getBounds2D().getWidth() > 0 || path.getBounds2D().getHeight() > 0) {
                    Element element = new PathElement(path, clipping, strokeWidth, strokeColor, fillColor, alphaStroke, alphaFill, stroke, fill, dashArray, getGraphicsState().getLineCap());
                    elements.add(element);
                }
            }
        }

        // reset path
        path = new GeneralPath();
    }

    /**
     * Fills and then strokes the path.
     *
     * @param windingRule The winding rule this path will use.
     *
     * @throws java.io.IOException if there is an error
     */
    @Override public void fillAndStrokePath(int windingRule) throws IOException
    {
        // Same sequence as strokePath, with stroke and fill both set and both colours and alphas
        // recorded.
        path = affectRotation(path);

        Area clipping = new Area(getGraphicsState().getCurrentClippingPath());
        clipping.transform(flipAT);
        clipping.transform(rotateAT);

        //Stroke width (scale)
        float scale = getGraphicsState().getCurrentTransformationMatrix().getScalingFactorX();//scaling x
        float strokeWidth = getGraphicsState().getLineWidth() * scale;

        //Stroke color
        PDColor strokeColor = getGraphicsState().getStrokingColor();
        PDColor fillColor = getGraphicsState().getNonStrokingColor();
        boolean stroke = true; boolean fill = true;

        // Path type: Dashing pattern
        float[] dashArray = getGraphicsState().getLineDashPattern().getDashArray();

        // Transparency
        double alphaStroke = getGraphicsState().getAlphaConstant();
        double alphaFill = getGraphicsState().getNonStrokeAlphaConstant();

        if (!ContentExtracter.quick) {
            //Clipping
            Rectangle2D clippingBox = clipping.getBounds2D();
            Rectangle2D drawingBox = path.getBounds2D();
            if (clippingBox.contains(drawingBox)){
                clipping = null;
            }
            //Omit off-clipping
            if (clippingBox.getWidth() > 0 || clippingBox.getHeight() > 0) {
                //Omit empty paths
                if (path.getBounds2D().getWidth() > 0 || path.getBounds2D().getHeight() > 0) {
                    Element element = new PathElement(path, clipping, strokeWidth, strokeColor, fillColor, alphaStroke, alphaFill, stroke, fill, dashArray, getGraphicsState().getLineCap());
                    elements.add(element);
                }
            }
        }

        // reset path
        path = new GeneralPath();
    }

    /**
     * Called when the sh operator is encountered.
     *
     * @param shadingName the name of the shading dictionary to use
     * @throws IOException if there is an error processing the operator
     */
    @Override public void shadingFill(COSName shadingName) throws IOException
    {
        if(!ContentExtracter.processShading){
            return;
        }
        PDShading pdShading = getResources().getShading(shadingName);
        // The returned type is discarded; getShading fails with a NullPointerException here if the
        // name is not in the resources.
        pdShading.getShadingType();

        //get the ctm
        Matrix ctmNew = getGraphicsState().getCurrentTransformationMatrix();
        float x = ctmNew.getTranslateX();
        float y = ctmNew.getTranslateY();
        float xScale = ctmNew.getScalingFactorX();
        float yScale = ctmNew.getScalingFactorY();
        // The shading bounds come from the CTM translation and absolute scale, which match the
        // shading only when the CTM maps a unit square onto it. Like the other elements, the box
        // and the clip are flipped and rotated into the page's rotated frame.
        Rectangle2D boundingBox = new Rectangle2D.Float(x,y,Math.abs(xScale),Math.abs(yScale));
        boundingBox = rotateAT.createTransformedShape(flipAT.createTransformedShape(boundingBox)).getBounds2D();

        //Clip
        Area clipping = new Area(getGraphicsState().getCurrentClippingPath());
        clipping.transform(flipAT);
        clipping.transform(rotateAT);

        //Color
        PDColor color = getGraphicsState().getNonStrokingColor();

        //Transparency
        double alpha = getGraphicsState().getNonStrokeAlphaConstant();

        Element element = new Shading(boundingBox, clipping, color, alpha);
        elements.add(element);
    }

    /**
     * Show a text string.
     *
     * @param string The text to show on the stream.
     * @throws java.io.IOException if there is an error
     */
    @Override public void showTextString(byte[] string) throws IOException
    {
        super.showTextString(string);
    }

    /**
     * Show an array of text strings with positioning.
     *
     * @param array The array of text elements to show on the stream.
     * @throws java.io.IOException if there is an error
     */
    @Override public void showTextStrings(COSArray array) throws IOException
    {
        super.showTextStrings(array);
    }

    /**
     * Show a glyph via the callback interface to a device.
     *
     * @throws IOException
     */
    @Override protected void showGlyph(Matrix textRenderingMatrix, PDFont font, int code, String unicode, Vector displacement) throws IOException
    {
        // Calc glyphShape: use actual glyph bounding box
        Shape shape = calculateGlyphShape(textRenderingMatrix, font, code);
        // Glyph shapes go through the same flip-then-rotate order as paths and clips, so every
        // element lands in one rotated page space; swapping the order changes the result once
        // flipAT is not the identity.
        shape = flipAT.createTransformedShape(shape);
        shape = rotateAT.createTransformedShape(shape);
        Rectangle2D actualGlyphBounds = shape.getBounds2D();

        // Bounding box
        // width and height all font wise
        BoundingBox bbox = font.getBoundingBox();
        //Get char width
        float w = font.getWidth(code);
        float h = bbox.getHeight();

        //Define the bounding box(Convert to CTM coordinate system)
        Rectangle2D rect;
        if (!font.isVertical()) {
            rect = new Rectangle2D.Float(0, bbox.getLowerLeftY(), w, h);
        }else{
            // For vertical fonts the advance runs down the page, so width and height are swapped
            // and the box is centred on the advance: for w=1000 and h=1200 the x offset is -100.
            rect = new Rectangle2D.Float((w - h) / 2, bbox.getLowerLeftX() - (w - h) / 2, h, w);
        }

        //Scaling AT
        AffineTransform at = textRenderingMatrix.createAffineTransform();
        //PDType3Font has its own font matrix, other fonts' font matrix is [0.001, 0, 0, 0.001, 0, 0]
        if (font instanceof PDType3Font){
            at.concatenate(font.getFontMatrix().createAffineTransform());
        }else {
            // Non-Type3 fonts have glyph units of 1/1000 text space, so scaling by 0.001 maps a
            // 1000-unit advance to one text-space unit; Type3 fonts carry their own matrix
            // instead.
            at.scale(1.0 / 1000, 1.0 / 1000);
        }

        //Calc bounding box from bbox
        Shape s = at.createTransformedShape(rect);
        Rectangle2D boundingBox;
        if (!font.isVertical()) {
            boundingBox = s.getBounds2D();
        }else{//In terms of vertical, TRM is wrong because the x/y relationship is different
            // The vertical box keeps the transformed x and size but takes y from the text matrix
            // origin, lowered by a tenth of its y scale.
            boundingBox = new Rectangle2D.Double(
                    s.getBounds2D().getMinX(),
                    (textRenderingMatrix.getTranslateY()-textRenderingMatrix.getScalingFactorY()*0.1),
                    s.getBounds2D().getWidth(),
                    s.getBounds2D().getHeight());
        }
        s = boundingBox;

        s = flipAT.createTransformedShape(s);
        s = rotateAT.createTransformedShape(s);
        boundingBox = s.getBounds2D();

        // Matrix
        //In terms of vertical, TRM is wrong because the x/y relationship is different
        Matrix matrix;
        if (!font.isVertical()) {
            matrix = textRenderingMatrix;
        }else{
            // For vertical text the origin is moved half the x scale right and nine tenths of the
            // y scale up; the linear part of the matrix is kept unchanged.
            matrix = new Matrix(
                    textRenderingMatrix.getScalingFactorX(),
                    textRenderingMatrix.getShearY(),
                    textRenderingMatrix.getShearX(),
                    textRenderingMatrix.getScalingFactorY(),
                    textRenderingMatrix.getTranslateX()+textRenderingMatrix.getScalingFactorX()*0.5f,
                    textRenderingMatrix.getTranslateY()+textRenderingMatrix.getScalingFactorY()*0.9f);
        }

        //Unicode
        //Remove invalid character
        if (unicode != null) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < unicode.length(); i += Character.charCount(unicode.codePointAt(i))) {
                int c = unicode.codePointAt(i);
                // XMLChar rejects characters that are not legal in XML output; each such char
                // becomes one space, so the result keeps the same length and indexes as the
                // incoming unicode string. A surrogate pair is taken as the one character it is.
                if (!XMLChar.isValid(c)) {
                    sb.append(" ");
                }else{
                    sb.appendCodePoint(c);
                }
            }
            unicode = sb.toString();
        }else{
            //Use ascii
            if (code >= 32 && code <= 126) {
                unicode = Character.toString((char)code);
            } else {
                unicode = "";
            }
        }

        //Color of text
        PDColor color = getGraphicsState().getNonStrokingColor();

        //Clipping
        Area clipping = new Area(getGraphicsState().getCurrentClippingPath());
        clipping.transform(flipAT);
        clipping.transform(rotateAT);
        // A glyph is kept when it touches the clip, or when its text is empty or starts with a
        // space; this last case keeps spacing glyphs whose path may be empty so word gaps survive,
        // and it also keeps them when clipped away.
        if (clipping.intersects(actualGlyphBounds)||(unicode.length()==0) || Character.isSpaceChar(unicode.charAt(0))) {
            Element charData = new CharacterData(unicode, font, actualGlyphBounds, boundingBox, shape, matrix, color);
            elements.add(charData);
        }
    }

    /**
     * This will process all the operators in the pages content stream.
     *
     * @param page The page to process.
     * @throws java.io.IOException if there is an error processing the page.
     */
    @Override public void processPage(PDPage page) throws IOException {
        //Create flip AT
        flipAT = new AffineTransform();
        // Scale (1, 1) leaves flipAT as the identity, so coordinates keep the PDF's y-up
        // direction; it is still applied everywhere before rotateAT.
        flipAT.scale(1, 1);

        //Create rotate AT
        rotateAT = new AffineTransform();
        // Rotations other than 0, 90, 180 and 270 leave rotateAT as the identity.
        int rotation = page.getRotation();
        if (rotation != 0) {
            PDRectangle cropBox = page.getCropBox();
            switch (rotation) {
                case 90:
                    // Rotation 90 turns by 270 degrees, then moves the result up by the crop width
                    // so the page stays in positive coordinates; 180 and 270 pair the same way
                    // with their own offsets.
                    rotateAT.translate(0,cropBox.getWidth());
                    rotateAT.rotate(Math.toRadians(270));
                    break;
                case 180:
                    rotateAT.translate(cropBox.getWidth(), cropBox.getHeight());
                    rotateAT.rotate(Math.toRadians(180));
                    break;
                case 270:
                    rotateAT.translate(cropBox.getHeight(),0);
                    rotateAT.rotate(Math.toRadians(90));
                    break;
            }
        }
        // Both transforms must be built before processing starts, as every drawing callback reads
        // them.
        super.processPage(page);
    }

    /**
     * Copies the path segment by segment, sending each point through flipAT then rotateAT. Curves
     * keep their type because affine maps send control points to control points.
     */
    private GeneralPath affectRotation(GeneralPath src) {
        GeneralPath dst = new GeneralPath();

        PathIterator iterator = src.getPathIterator(null);

        double[] coords = new double[6];
        while(!iterator.isDone()){
            switch(iterator.currentSegment(coords)){
                case PathIterator.SEG_MOVETO:
                    Point2D p1 = new Point2D.Double(coords[0], coords[1]);
                    p1 = affectRotation(p1);
                    dst.moveTo(p1.getX(),p1.getY());
                    break;
                case PathIterator.SEG_LINETO:
                    p1 = new Point2D.Double(coords[0], coords[1]);
                    p1 = affectRotation(p1);
                    dst.lineTo(p1.getX(), p1.getY());
                    break;
                case PathIterator.SEG_QUADTO:
                    p1 = new Point2D.Double(coords[0], coords[1]);
                    Point2D p2 = new Point2D.Double(coords[2], coords[3]);
                    p1 = affectRotation(p1);
                    p2 = affectRotation(p2);
                    dst.quadTo(p1.getX(), p1.getY(), p2.getX(), p2.getY());
                    break;
                case PathIterator.SEG_CUBICTO:
                    p1 = new Point2D.Double(coords[0], coords[1]);
                    p2 = new Point2D.Double(coords[2], coords[3]);
                    Point2D p3 = new Point2D.Double(coords[4], coords[5]);
                    p1 = affectRotation(p1);
                    p2 = affectRotation(p2);
                    p3 = affectRotation(p3);
                    dst.curveTo(p1.getX(), p1.getY(), p2.getX(), p2.getY(), p3.getX(), p3.getY());
                    break;
                case PathIterator.SEG_CLOSE:
                    dst.closePath();
                    break;
            }
            iterator.next();
        }

        return dst;
    }

    private Point2D affectRotation(Point2D src){
        //Do transform
        Point2D dst = new Point2D.Float();
        flipAT.transform(src, dst);
        rotateAT.transform(dst, dst);
        return dst;
    }



    /*
     * Use actual path of glyphs, so that line and rectangle can be detected in char level, not block level.
     * This is important for table cell detection.
     *
     * If svg is not needed, only use bounding box.
     */
    // Returns the glyph shape for the given character code.
    private Shape calculateGlyphShape(Matrix textRenderingMatrix, PDFont font, int code) throws IOException
    {
        GeneralPath path = null; // Glyph's path
        AffineTransform at = textRenderingMatrix.createAffineTransform();
        at.concatenate(font.getFontMatrix().createAffineTransform());

        if (font instanceof PDType3Font)
        {
            // Type3 glyphs are content streams, so the glyph bounding box is used instead.
            PDType3Font t3Font = (PDType3Font) font;
            PDType3CharProc charProc = t3Font.getCharProc(code);
            if(charProc != null){
                //type3-font is composed of series of path. Use bounding box for now.
                PDRectangle glyphBBox = charProc.getGlyphBBox();
                if(glyphBBox != null){
                    path = glyphBBox.toGeneralPath();
                }
            }
            if(path == null){
                // With no char proc or glyph bbox, the font bbox stands for the glyph.
                path = new PDRectangle(t3Font.getBoundingBox()).toGeneralPath();
            }
        } else if (font instanceof PDVectorFont) {
            PDVectorFont vectorFont = (PDVectorFont) font;
            path = vectorFont.getPath(code);//TODO: comment out for CJK, glyph is too large to draw

            if (font instanceof PDTrueTypeFont)
            {
                PDTrueTypeFont ttFont = (PDTrueTypeFont) font;
                int unitsPerEm = ttFont.getTrueTypeFont().getHeader().getUnitsPerEm();
                // TrueType outlines are in font units of unitsPerEm, not 1000; with unitsPerEm
                // 2048 the factor 1000/2048 brings them to the 1/1000 scale that the font matrix
                // expects.
                at.scale(1000d / unitsPerEm, 1000d / unitsPerEm);
            }
            if (font instanceof PDType0Font)
            {
                PDType0Font t0font = (PDType0Font) font;
                if (t0font.getDescendantFont() instanceof PDCIDFontType2)
                {
                    // A Type0 font with a TrueType descendant needs the same unitsPerEm rescaling
                    // as a simple TrueType font.
                    int unitsPerEm = ((PDCIDFontType2) t0font.getDescendantFont()).getTrueTypeFont().getHeader().getUnitsPerEm();
                    at.scale(1000d / unitsPerEm, 1000d / unitsPerEm);
                }
            }
        } else if (font instanceof PDSimpleFont) {
            PDSimpleFont simpleFont = (PDSimpleFont) font;

            // look up the glyph name for the code, then its path
            String name = simpleFont.getEncoding().getName(code);
            path = simpleFont.getPath(name);
        } else {
            System.out.println("Unknown font class: " + font.getClass());
        }

        // Returns null when no outline is found: a font of another class, or a missing glyph. The
        // caller passes this straight to createTransformedShape.
        if (path == null) {
            //When the glyph path cannot be obtained
            return null;
        }

        // Full outlines are kept only for SVG output and only when the outline has both width and
        // height; otherwise just the transformed bounds are kept, which is enough for layout.
        if(ContentExtracter.outputSVG && (path.getBounds2D().getWidth()>0 && path.getBounds2D().getHeight()>0)){
            // SVG: Transform glyph outline path from glyph space to page space.
            return at.createTransformedShape(path);
        }else{
            // Only the transformed bounding box of the glyph
            return at.createTransformedShape(path.getBounds2D());
        }
    }

}
