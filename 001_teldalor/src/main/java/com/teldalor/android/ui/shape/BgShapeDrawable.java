package com.teldalor.android.ui.shape;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.teldalor.android.JinyLogger;

/**
 * Draws circular or capsule shaped backgrounds
 */

public class BgShapeDrawable extends Drawable {

    private final Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Path which holds the shape outline path
     */
    private Path path = new Path();
    private int width = 0;
    private int height = 0;

    private float borderWidth;
    @ColorInt
    private int borderColor;
    @ColorInt
    private int bgColor;

    private int shape;

    /**
     * Initialize BgShapeDrawable with required properties of the shape
     *
     * @param bgColor       background color for shape
     * @param borderWidth   border width for the shape
     * @param borderColor   border color for the shape
     * @param shape         shape type: 0 for circle, 1 for capsule
     * @param shadowEnabled not used
     */
    BgShapeDrawable(int bgColor, float borderWidth, int borderColor, int shape, boolean shadowEnabled) {
        this.borderWidth = borderWidth;
        this.borderColor = borderColor;
        this.bgColor = bgColor;
        this.shape = shape;
        initPaints();
    }

    /**
     * Initialize the paints used to draw background using {@link #bgColor}
     * and border outline using {@link #borderColor}
     */
    private void initPaints() {
        borderPaint.setStyle(Paint.Style.STROKE);
        // The stroke is half the attribute width, e.g. 4px gives a 2px stroke. With zero width no
        // border color is set, and draw skips the border.
        if (borderWidth > 0) {
            borderPaint.setStrokeWidth(borderWidth / 2);
            borderPaint.setColor(borderColor);
        }
        bgPaint.setColor(bgColor);
    }

    /**
     * apply border width to shape
     *
     * @param width border width for the shape
     */
    public void setBorderWidth(float width) {
        borderWidth = width;
        borderPaint.setStrokeWidth(borderWidth / 2);
        borderPaint.setColor(borderColor);
        onBoundsChange(getBounds());
        invalidateSelf();
    }

    /**
     * apply border color to shape
     *
     * @param color border color for the shape
     */
    public void setBorderColor(@ColorInt int color) {
        borderColor = color;
        borderPaint.setColor(borderColor);
        invalidateSelf();
    }

    /**
     * apply color to shape
     *
     * @param color background color for the shape
     */
    void setBgColor(int color) {
        this.bgColor = color;
        bgPaint.setColor(bgColor);
        invalidateSelf();
    }

    /**
     * To update the view bounds with change in width and height of the view
     * Different shapes are drawn according to {@link #shape} property
     *
     * @param bounds shape bounds to draw
     */
    @Override
    protected void onBoundsChange(Rect bounds) {
        // The outline is cached; it is rebuilt here and when the border width changes.
        height = bounds.height();
        width = bounds.width();

        path.reset();
        switch (shape) {
            case 0:
                float inset = borderWidth;
                float cx = width / 2.0f;
                float cy = height / 2.0f;
                // Radius is the smaller half-size after the inset, e.g. 100x80 with border 4 gives
                // min(48, 38) = 38, centred at (50, 40).
                float rx = (width - inset) / 2.0f;
                float ry = (height - inset) / 2.0f;
                rx = Math.min(rx, ry);
                path.addCircle(cx, cy, rx, Path.Direction.CW);

                break;
            case 1:
                // A capsule needs width at least equal to height; otherwise the path stays empty
                // and nothing is drawn.
                if (width < height) {
                    JinyLogger.logError("Width cannot be less than height in creating a Capsule view");
                    return;
                }
                // Example 200x80 with border 4: f2 = 2, left arc in (2, 2, 78, 78), right arc in
                // (122, 2, 198, 78). addArc starts a new contour, so the outline is two open
                // pieces, each an arc plus a straight edge.
                float f2 = borderWidth / 2;
                RectF arc = new RectF(0 + f2, 0 + f2,
                        height - f2, height - f2);
                path.addArc(arc, 90, 180);
                path.lineTo(width - height / 2.0f + f2, 0 + f2);
                arc = new RectF(width - height + f2, 0 + f2, width - f2, height - f2);
                path.addArc(arc, 270, 180);
                path.lineTo(height / 2.0f - f2, height - f2);
                break;
            default:
                break;

        }
    }

    /**
     * Draws the shape using cached {@link #path}
     * Draws the border on shape if provided
     *
     * @param canvas
     */
    @Override
    public void draw(@NonNull Canvas canvas) {
        canvas.drawPath(path, bgPaint);

        if (borderWidth > 0) {
            canvas.drawPath(path, borderPaint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        // Alpha and color filter touch only the fill, so a filter such as the grey tint of
        // ProgressDrawable leaves the border color as is.
        bgPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
        bgPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }
}
