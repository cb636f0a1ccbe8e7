/*
 * Fills a circle or capsule in a chosen colour and optionally strokes its outline, for use as a
 * view background. The constructor and setters keep two paints in step with the colour and width
 * fields. onBoundsChange rebuilds the one shared outline path, and draw both fills and strokes
 * that path. A change to the border width must rebuild the path because the circle's radius
 * depends on it.
 */
package com.teldalor.android.ui.shape;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.teldalor.android.JinyLogger;

public class BorderShapeDrawable extends Drawable {

    @ColorInt private int fillColor;
    @ColorInt private int borderColor;
    private float borderWidth;
    private int shapeType;

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Path outlinePath = new Path();

    /**
     * Recorded from the latest bounds; the capsule geometry is computed from them.
     */
    private int viewWidth = 0, viewHeight=0;

    BorderShapeDrawable(int fillColor, float borderWidth, int borderColor, int shapeType) {
        this.borderWidth = borderWidth;
        this.borderColor = borderColor;
        this.fillColor = fillColor;
        this.shapeType = shapeType;
        updatePaint();
    }

    private void updatePaint() {
        borderPaint.setStyle(Paint.Style.STROKE);
        if (borderWidth > 0) {
            // The stroke is half the configured width, e.g. 4 px gives 2 px. The colour is
            // applied even with no border.
            borderPaint.setStrokeWidth(borderWidth/2);
        }
        borderPaint.setColor(borderColor);
        fillPaint.setColor(fillColor);
    }

    public void setBorderWidth(float borderWidth) {
        this.borderWidth = borderWidth;
        borderPaint.setStrokeWidth(borderWidth/2);
        // The circle's radius shrinks with the border width, so the path is rebuilt from the
        // current bounds, not just restroked.
        onBoundsChange(getBounds());
        invalidateSelf();
    }

    public void setBorderColor(@ColorInt int borderColor) {
        this.borderColor = borderColor;
        borderPaint.setColor(borderColor);
        invalidateSelf();
    }

    void setFillColor(int fillColor) {
        this.fillColor = fillColor;
        fillPaint.setColor(fillColor);
        invalidateSelf();
    }

    /**
     * 0 for a circle, 1 for a capsule; JinyBgShapeView's outline provider follows it.
     */
    int getShapeType() {
        return shapeType;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        viewHeight = bounds.height();
        viewWidth = bounds.width();
        // Reset first so an early return or an unknown shape leaves an empty path, and draw then
        // paints nothing.
        outlinePath.reset();
        switch (shapeType) {
            // circle
            case 0:
                float borderOffset = 0 + borderWidth;
                Path circlePath = outlinePath;
                // The radius is half the smaller side minus half the border width; for 100×80 and
                // width 4 the circle centres on (50,40) with radius 38.
                circlePath.addCircle(viewWidth/2f, viewHeight/2f, Math.min((viewWidth-borderOffset)/2 , (viewHeight-borderOffset)/2), Path.Direction.CW);
                break;

            // capsule
            case 1: {

                if(viewWidth < viewHeight) {
                    JinyLogger.logError("Width cannot be less than height in creating a Capsule view");
                    // The path was already reset, so this shape draws nothing until wider bounds
                    // arrive.
                    return;
                }

                int border = 0;
                Path capsulePath = outlinePath;
                // Insets every edge by half the border width. For 200×80 and width 4 the left arc
                // box is (2,2,78,78) and the right one (122,2,198,78).
                float border2 = border + borderWidth/2;
                RectF arcLeft = new RectF(border2, 0 + border2, viewHeight -border2, viewHeight -border2);
                // Starts at the bottom (90°) and sweeps 180° clockwise through the left end to the
                // top.
                capsulePath.addArc(arcLeft, 90, 180);

                // Top edge; for 200×80 and width 4 it runs to (162,2).
                capsulePath.lineTo(viewWidth - viewHeight/2f + border2, 0+border2 );

                RectF arcRight = new RectF(viewWidth - viewHeight + border2, 0 + border2, viewWidth -border2, viewHeight -border2);
                // Starts at the top (270°) and sweeps through the right end to the bottom; the
                // next line draws the bottom edge back toward the left arc, ending at (38,78) in
                // the same example.
                capsulePath.addArc(arcRight, 270, 180);

                capsulePath.lineTo( viewHeight/2f-border2 , viewHeight -border2);

            }

            break;

            default:
                break;
        }
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        canvas.drawPath(outlinePath, fillPaint);
        // The stroke is drawn over the fill, so its inner half covers the fill's edge.
        if (borderWidth > 0) {
            canvas.drawPath(outlinePath, borderPaint);
        }
    }

    @Override
    public void setAlpha(int i) {
        // Only the fill paint takes alpha and colour filters; the border paint is left as it is.
        fillPaint.setAlpha(i);
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
        fillPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // 0 is PixelFormat.UNKNOWN.
        return 0;
    }
}
