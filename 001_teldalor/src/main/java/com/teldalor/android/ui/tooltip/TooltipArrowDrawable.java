/*
 * Draws a tooltip background: a rounded, stroked rectangle with a triangular arrow on its top or
 * bottom edge. The rectangle is the single layer of this LayerDrawable and is inset vertically,
 * leaving a band of `inset` pixels for the arrow on each side. The arrow's fill and stroke paths
 * are built on the first draw after construction or after a bounds change, because the downward
 * arrow needs the final height. A pointsUp value of 0 puts the arrow on top; any other value puts
 * it at the bottom.
 */
package com.teldalor.android.ui.tooltip;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;

public class TooltipArrowDrawable extends LayerDrawable {

    private int strokeColor;
    private int fillColor;
    private int strokeWidth;
    private int arrowWidth;
    private int inset;
    private int centerX;
    private int pointsUp;

    Path strokePath;
    Path fillPath;
    Paint strokePaint;
    Paint fillPaint;
    public TooltipArrowDrawable(@NonNull Drawable[] layers, int strokeColor, int fillColor, int strokeWidth, int pointsUp, int centerX, int inset, int arrowWidth) {
        super(layers);
        this.strokeColor = strokeColor;
        this.fillColor = fillColor;
        this.strokeWidth = strokeWidth;
        this.pointsUp = pointsUp;
        this.centerX = centerX;
        this.inset = inset;
        this.arrowWidth = arrowWidth;

        // Layer 0 is inset by `inset` at the top and bottom only. The rectangle therefore ends
        // `inset` pixels short of both edges, and the arrow fills that gap.
        setLayerInset(0, 0, this.inset, 0, this.inset);

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(fillColor);


        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setColor(strokeColor);
    }

    public static TooltipArrowDrawable create(@ColorInt int strokeColor, @ColorInt int fillColor, int strokeWidth, float radius, int pointsUp, int centerX, int inset, int arrowWidth) {

        GradientDrawable shape = createShape(strokeColor, fillColor, radius, strokeWidth);

        // The stroke and fill values are passed to the layer shape and also kept for the paints,
        // so the arrow matches the rectangle's border and body.
        return new TooltipArrowDrawable(new Drawable[] { shape }, strokeColor, fillColor, strokeWidth, pointsUp, centerX, inset, arrowWidth);
    }


    private static GradientDrawable createShape(@ColorInt int strokeColor, @ColorInt int fillColor, float radius, int strokeWidth) {
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setCornerRadius(radius);
        shape.setStroke(strokeWidth, strokeColor);
        shape.setColor(fillColor);
        return shape;
    }

    @Override
    public void draw(Canvas canvas) {
        // The rectangle is drawn first. The arrow's fill then covers the rectangle's border where
        // the arrow meets it, and the arrow's stroke is drawn on top of that.
        super.draw(canvas);

        // The paths are built on the first draw, when bounds are known. A later bounds change
        // rebuilds them on the next draw.
        if (fillPath == null) {
            fillPath = new Path();
            // construct the paths
            buildPaths(getBounds().height());
        }

        canvas.drawPath(fillPath, fillPaint);
        canvas.drawPath(strokePath, strokePaint);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // Clearing fillPath makes the next draw rebuild both paths for the new size.
        fillPath = null;
    }

    private void buildPaths(int height) {

        {
            fillPath = new Path();
            strokePath = new Path();

            // Only the value 0 means an upward arrow. TooltipView passes the placement's vertical
            // side here, so a tooltip below its anchor gets an arrow on top.
            if (pointsUp == 0) {
                buildUpFill();
                buildUpStroke();
            } else {
                buildDownFill(height);
                buildDownStroke(height);
            }
        }
    }

    /**
     * centerX is the arrow's left start, not its tip. For example, with strokeWidth 4, arrowWidth
     * 20, inset 10 and centerX 50, the points are (48,14), (60,2) and (72,14). The base sits below
     * the rectangle's top border, so the fill hides that stretch of border, and the open path is
     * closed when it is filled.
     */
    private void buildUpFill() {
        int half = strokeWidth / 2;
        int arrowHalf = arrowWidth / 2;

        fillPath.moveTo(centerX - half, (inset + strokeWidth));
        fillPath.lineTo(centerX + arrowHalf, half);
        fillPath.lineTo(centerX + (arrowWidth + half), inset + (strokeWidth));
    }

    /**
     * The base points lie on the centre line of the rectangle's top stroke, at inset + half. The
     * tip is at y = half so the stroke stays inside the bounds. The path is left open, so only the
     * two slanted sides are stroked and they join the border.
     */
    private void buildUpStroke() {
        int half = strokeWidth / 2;
        int arrowHalf = arrowWidth / 2;

        strokePath.moveTo(centerX - half, inset + (half));
        strokePath.lineTo(centerX + arrowHalf, half);
        strokePath.lineTo(centerX + (arrowWidth + half), inset + (half));
    }

    /**
     * This mirrors the upward fill against the given height. The tip touches the bottom edge, and
     * the base lies strokeWidth pixels above the rectangle's bottom at height - inset.
     */
    private void buildDownFill(int height) {
        int half = strokeWidth / 2;
        int arrowHalf = arrowWidth / 2;

        fillPath.moveTo(centerX - half, (height - inset) - (strokeWidth));
        fillPath.lineTo(centerX + arrowHalf, height);
        fillPath.lineTo(centerX + (arrowWidth + half), (height - inset) - (strokeWidth));
    }

    /**
     * The tip is raised by half a stroke, to height - half, so the stroke is not clipped at the
     * bottom edge. The ends sit on the centre line of the rectangle's bottom stroke.
     */
    private void buildDownStroke(int height) {
        int half = strokeWidth / 2;
        int arrowHalf = arrowWidth / 2;

        strokePath.moveTo(centerX - half, (height - inset) - (half));
        strokePath.lineTo(centerX + arrowHalf, height - half);
        strokePath.lineTo(centerX + (arrowWidth + half), (height - inset) - (half));
    }
}
