/*
 * Draws a tooltip background from a rounded, stroked rectangle as its only layer, inset
 * vertically, with a triangular arrow painted over it in the gap above or below. Callers use
 * create, which builds the rectangle layer and gives the same colors and stroke width to the
 * paints used for the arrow. The arrow's fill and stroke paths are built lazily in draw from the
 * current height and discarded in onBoundsChange, so they are rebuilt for each new size.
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

public class TooltipBackgroundDrawable extends LayerDrawable {

    Paint fillPaint;
    Paint strokePaint;
    Path fillPath;
    Path strokePath;
    private int strokeWidth;
    /**
     * This is compared with TooltipPlacement.PLACEMENT_BELOW, and any other value puts the arrow
     * at the bottom.
     */
    private int direction;
    /**
     * This is the left x of the arrow base in this drawable's coordinates; the tip is at arrowX +
     * arrowWidth / 2.
     */
    private int arrowX;
    /**
     * This is the vertical gap above and below the rectangle layer, and the arrow is drawn inside
     * it.
     */
    private int inset;
    private int arrowWidth;


    public TooltipBackgroundDrawable(@NonNull Drawable[] layers, @ColorInt int strokeColor, @ColorInt int fillColor, int strokeWidth, int direction, int arrowX, int inset, int arrowWidth) {
        super(layers);
        this.strokeWidth = strokeWidth;
        this.direction = direction;
        this.arrowX = arrowX;
        this.inset = inset;
        this.arrowWidth = arrowWidth;
        // Layer 0 is shrunk by inset at the top and bottom, which leaves room for the arrow on
        // whichever side it is drawn.
        setLayerInset(0, 0, this.inset, 0, this.inset);

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(fillColor);

        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        // The arrow stroke uses the rectangle's border width so the two edges match.
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setColor(strokeColor);

    }

    public static TooltipBackgroundDrawable create(@ColorInt int strokeColor, @ColorInt int fillColor, int strokeWidth, float cornerRadius, int direction, int arrowX, int inset, int arrowWidth) {
        Drawable rect = createBackground(strokeColor, fillColor, cornerRadius, strokeWidth);
        return new TooltipBackgroundDrawable(new Drawable[]{rect}, strokeColor, fillColor, strokeWidth, direction, arrowX, inset, arrowWidth);
    }

    private static GradientDrawable createBackground(@ColorInt int strokeColor, @ColorInt int fillColor, float cornerRadius, int strokeWidth) {

        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadius(cornerRadius);
        drawable.setStroke(strokeWidth, strokeColor);
        drawable.setColor(fillColor);

        return drawable;
    }

    /**
     * Built on the first draw after a bounds change, because the height is only known from bounds
     * then.
     */
    private void buildPaths(int height) {
        this.fillPath = new Path();
        this.strokePath = new Path();
        // tooltip below the anchor: arrow on top, otherwise at the bottom
        if (this.direction == TooltipPlacement.PLACEMENT_BELOW) {
            buildUpPath();
            buildUpStrokePath();
        } else {
            buildDownPath(height);
            buildDownStrokePath(height);
        }
    }

    private void buildUpPath() {

        // The fill base sits strokeWidth below the top inset edge and is widened by half a stroke
        // on each side, so it covers the rectangle's border under the arrow. Example: arrowX 40,
        // arrowWidth 20, strokeWidth 2 and inset 10 give a base from (39, 12) to (61, 12) with the
        // tip at (50, 1).
        int sideLineQuotient = this.strokeWidth / 2;
        int arrowHalf = this.arrowWidth / 2;
        fillPath.moveTo(this.arrowX - sideLineQuotient, this.inset + this.strokeWidth);
        fillPath.lineTo(this.arrowX + arrowHalf, sideLineQuotient);
        fillPath.lineTo(this.arrowX + arrowWidth + sideLineQuotient, this.inset + this.strokeWidth);

    }

    private void buildUpStrokePath() {

        // This open path has only the two slanted sides, each half a stroke inside the edges; with
        // the same values it runs (39, 11), then (50, 1), then (61, 11).
        int quotient = this.strokeWidth / 2;
        int arrowHalf = this.arrowWidth / 2;
        strokePath.moveTo(this.arrowX - quotient, this.inset + quotient);
        strokePath.lineTo(this.arrowX + arrowHalf, quotient);
        strokePath.lineTo(this.arrowX + this.arrowWidth + quotient, this.inset + quotient);

    }

    private void buildDownPath(int height) {

        // This mirrors buildUpPath from the bottom edge: with height 100 and the same values the
        // base is at y 88 and the tip at y 100.
        int sideLineQuotient = this.strokeWidth / 2;
        int arrowHalf = this.arrowWidth / 2;
        fillPath.moveTo(this.arrowX - sideLineQuotient, (height - this.inset) - this.strokeWidth);
        fillPath.lineTo(this.arrowX + arrowHalf, height);
        fillPath.lineTo(this.arrowX + this.arrowWidth + sideLineQuotient, (height - this.inset) - this.strokeWidth);

    }

    private void buildDownStrokePath(int height) {

        // With height 100, the base is at y 89 and the tip is at y 99, half a stroke above the
        // bottom.
        int quotient = this.strokeWidth / 2;
        int arrowHalf = this.arrowWidth / 2;
        strokePath.moveTo(this.arrowX - quotient, (height - this.inset) - quotient);
        strokePath.lineTo(this.arrowX + arrowHalf, height - quotient);
        strokePath.lineTo(this.arrowX + this.arrowWidth + quotient, (height - this.inset) - quotient);

    }

    @Override
    public void draw(Canvas canvas) {

        // The rectangle is drawn first so the arrow paints over its border.
        super.draw(canvas);

        // A null fillPath marks both paths as stale; onBoundsChange sets it to null.
        if (fillPath == null) {
            fillPath = new Path();
            buildPaths(getBounds().height());
        }
        canvas.drawPath(fillPath, fillPaint);
        canvas.drawPath(strokePath, strokePaint);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // Only fillPath is cleared, and draw rebuilds both paths when it sees the null.
        fillPath = null;
    }
}
