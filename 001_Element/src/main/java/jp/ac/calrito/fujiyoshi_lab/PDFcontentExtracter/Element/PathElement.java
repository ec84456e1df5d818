/*
 * Records one drawn vector path with its clipping area, stroke and fill flags, colours, alphas,
 * dash pattern and line cap, all fixed at construction. The constructor also derives the bounding
 * box once: the path's bounds, cut down to the clipping bounds when a clip exists, and
 * getBoundingBox returns that stored box.
 */
package jp.ac.calrito.fujiyoshi_lab.PDFcontentExtracter.Element;

import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;

import jp.ac.calrito.fujiyoshi_lab.PDFcontentExtracter.ElementType;

import org.apache.pdfbox.pdmodel.graphics.color.PDColor;

public class PathElement extends Element{
	private GeneralPath path;
	private Area clipping;
	private float strokeWidth;
	private PDColor strokeColor;
	private PDColor fillColor;
	private double alphaStroke;
	private double alphaFill;
	private boolean stroke;
	private boolean fill;
	/**
	 * Package-private, unlike the fields above, and computed by the constructor rather than passed
	 * in.
	 */
	Rectangle2D boundingBox;
	float[] dashArray;
	int lineCap;

	public PathElement(GeneralPath path, Area clipping, float strokeWidth, PDColor strokeColor, PDColor fillColor, double alphaStroke, double alphaFill, boolean stroke, boolean fill, float[] dashArray, int lineCap) {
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
		this.dashArray = dashArray;
		this.lineCap = lineCap;

		// path must be non-null, since its bounds are read unconditionally.
		Rectangle2D drawingBox = path.getBounds2D();
		if(clipping != null) {
			Rectangle2D clippingBox = clipping.getBounds2D();
			// Only the clip's bounding rectangle is used, not its exact shape; for example path
			// bounds (0,0,10,10) and clip bounds (5,5,10,10) give (5,5,5,5), while boxes that do
			// not overlap give an empty rectangle.
			boundingBox = drawingBox.createIntersection(clippingBox);
		}else {
			boundingBox = drawingBox;
		}
	}

	public Rectangle2D getBoundingBox() {
		return this.boundingBox;
	}

	public GeneralPath getPath() {
		return this.path;
	}

	public Area getClipping() {
		return this.clipping;
	}

	public float getStrokWidth() {
		return this.strokeWidth;
	}

	public PDColor getStrokeColor() {
		return this.strokeColor;
	}

	public PDColor getFillColor() {
		return this.fillColor;
	}

	public double getAlphaStroke() {
		return this.alphaStroke;
	}

	public double getAlphaFill() {
		return this.alphaFill;
	}

	public boolean isStroke() {
		return this.stroke;
	}

	public boolean isFill() {
		return this.fill;
	}

	public float[] getDashArray() {
		return this.dashArray;
	}

	public int getLineCap() {
		return this.lineCap;
	}
}
