/*
 * Draws a wrapped drawable greyed out and, over it, the same drawable in its own colors from the
 * bottom up to a fill level, with a moving wave along the fill edge. The content's intrinsic size
 * is read once at construction, or taken from the first non-empty bounds, and fixes the wave
 * length, height and per-frame shift and the wave mask bitmap. setLevel values are divided by 100
 * into the fill fraction. While running, a Choreographer callback invalidates each frame, and each
 * draw shifts the mask sideways so the wave moves; visibility changes start and stop that loop.
 */
package com.teldalor.android.ui.shape;

import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.Choreographer;

/**
 * Draws a drawable greyed out and fills it up to the current level in its own colors,
 * with an animated wave at the fill edge
 */

public class ProgressDrawable extends Drawable implements ValueAnimator.AnimatorUpdateListener, Animatable {

    // base content
    private Drawable content;
    private int contentWidth;
    private int contentHeight;
    // wave's length
    private int waveLength = Integer.MIN_VALUE;
    // wave's x axis offset
    private int waveOffset = 0;
    /**
     * Integer.MIN_VALUE in these wave fields means not yet sized; updateSize fills only the fields
     * still holding it.
     */
    private int waveAmplitude = Integer.MIN_VALUE;
    private int waveStep = Integer.MIN_VALUE;

    /**
     * Row where the colored fill begins; it can go negative near full level, which disables the
     * clip.
     */
    private int clipTop = 0;
    /**
     * Fill fraction, normally 0 to 1; draw treats at most 0.001 as empty and at least 0.999 as
     * full.
     */
    private float level = 0.3f;

    /**
     * Opaque below a wave curve, transparent above; null when any size given to buildWaveMask is
     * not positive, and then draw shows a flat edge.
     */
    private Bitmap waveMask;
    private Paint maskPaint;
    private Matrix matrix = new Matrix();

    private boolean running = false;
    /**
     * Gates onAnimationUpdate.
     */
    private boolean animating = false;


    /**
     * DST_IN keeps the colored pass only where the mask is opaque, cutting the wave into its top
     * edge.
     */
    private final static PorterDuffXfermode xferModeDstIn = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
    /**
     * All three color output rows are identical, so each pixel is drawn with equal red, green and
     * blue, which greys the base pass.
     */
    private static ColorFilter tintFilter = new ColorMatrixColorFilter(new float[]{
            0.264f, 0.472f, 0.088f, 0.5f, 0,
            0.264f, 0.472f, 0.088f, 0.5f, 0,
            0.264f, 0.472f, 0.088f, 0.5f, 0,
            0, 0, 0, 1, 0});
    private ColorFilter colorFilter = null;

    /**
     * Reposts itself only while running, so stop() or hiding ends the per-frame redraws that move
     * the wave.
     */
    private Choreographer.FrameCallback frameCallback = new Choreographer.FrameCallback() {
        @Override
        public void doFrame(long frameTimeNs) {
            invalidateSelf();
            if (running) {
                Choreographer.getInstance().postFrameCallback(this);
            }
        }
    };

    /**
     * Construct a new progress drawable based on drawable
     *
     * @param content a drawable
     */
    public ProgressDrawable(Drawable content) {
        setContent(content);
    }

    private void setContent(Drawable content) {
        this.content = content;
        matrix.reset();

        maskPaint = new Paint();
        maskPaint.setFilterBitmap(false);
        maskPaint.setColor(0xFF000000);
        maskPaint.setXfermode(xferModeDstIn);

        // A drawable with no intrinsic size reports -1 here, leaving sizing to updateSize once
        // bounds arrive.
        contentWidth = this.content.getIntrinsicWidth();
        contentHeight = this.content.getIntrinsicHeight();

        if (contentWidth > 0 && contentHeight > 0) {
            waveLength = (int) (contentWidth * 1.5f);
            waveAmplitude = Math.max(8, (int) (contentHeight * 0.15f));
            waveStep = Math.max(1, (int) (contentWidth * 0.01f));
            buildWaveMask(contentWidth, waveLength, waveAmplitude);
        }

        setLevelFraction(0.5f);
        start();
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        super.setBounds(left, top, right, bottom);
        // Keeps the content drawn in the same rectangle as this drawable.
        content.setBounds(left, top, right, bottom);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        updateSize(bounds);
    }

    private void updateSize(Rect bounds) {
        if (bounds.width() > 0 && bounds.height() > 0) {
            // Only applies when the intrinsic size was unknown; a size read in setContent is never
            // replaced.
            if (contentWidth < 0 || contentHeight < 0) {
                contentWidth = bounds.width();
                contentHeight = bounds.height();
                if (waveAmplitude == Integer.MIN_VALUE) {
                    waveAmplitude = Math.max(8, (int) (contentHeight * 0.15f));
                }
                if (waveLength == Integer.MIN_VALUE) {
                    waveLength = contentWidth;
                }
                if (waveStep == Integer.MIN_VALUE) {
                    waveStep = Math.max(1, (int) (contentWidth * 0.01f));
                }
                buildWaveMask(contentWidth, waveLength, waveAmplitude);
            }
        }
    }

    @Override
    public int getIntrinsicHeight() {
        return contentHeight;
    }

    @Override
    public int getIntrinsicWidth() {
        return contentWidth;
    }

    @Override
    public void draw(Canvas canvas) {
        content.setColorFilter(tintFilter);
        content.draw(canvas);
        // Restores the caller's filter so the second, colored pass is not grey.
        content.setColorFilter(colorFilter);

        if (level <= 0.001f) {
            return;
        }

        // Offscreen layer so DST_IN affects only the colored pass and not the grey one already on
        // the canvas.
        int saveCount = canvas.saveLayer(0, 0, contentWidth, contentHeight, null, Canvas.ALL_SAVE_FLAG);

        updateClipTop();

        if (clipTop > 0) {
            canvas.clipRect(0, clipTop, contentWidth, contentHeight);
        }
        content.draw(canvas);
        if (level >= 0.999f) {
            canvas.restoreToCount(saveCount);
            return;
        }
        // Each frame shifts the mask by waveStep and wraps by waveLength; the mask is at least
        // contentWidth plus waveLength wide, so the shifted mask still spans the content.
        waveOffset = waveOffset + waveStep;
        if (waveOffset > waveLength) {
            waveOffset -= waveLength;
        }

        if (waveMask != null) {
            // Pixels below the mask's band lie outside the bitmap and keep their color.
            matrix.setTranslate(-waveOffset, clipTop);
            canvas.drawBitmap(waveMask, matrix, maskPaint);
        }
        canvas.restoreToCount(saveCount);
    }

    @Override
    protected boolean onLevelChange(int level) {
        // For example level 45 gives 0.45; values above 100 give a fraction above 1, drawn as
        // full.
        setLevelFraction(1.0f * level / 100);
        return true;
    }


    @Override
    public void setAlpha(int alpha) {
        content.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        this.colorFilter = colorFilter;
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public boolean setVisible(boolean visible, boolean restart) {
        boolean changed = super.setVisible(visible, restart);
        if (visible) {
            if (!running) {
                start();
            }
        } else {
            stop();
        }
        return changed;
    }


    @Override
    public void start() {
        running = true;
        Choreographer.getInstance().postFrameCallback(frameCallback);
    }

    @Override
    public void stop() {
        running = false;
        Choreographer.getInstance().removeFrameCallback(frameCallback);
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator ani) {
        if (animating) {
            setLevelFraction(ani.getAnimatedFraction());
            if (!running) {
                // When the frame loop is running it already invalidates each frame.
                invalidateSelf();
            }
        }
    }

    private void setLevelFraction(float fLevel) {
        level = fLevel;
        updateClipTop();
        invalidateSelf();
    }

    private void updateClipTop() {
        // Adding the amplitude lets the wave band rise fully above the top at level 1. Example:
        // height 100, amplitude 15, level 0.5 gives 100 - 57 = 43; level 1 gives -15.
        clipTop = contentHeight - (int) ((contentHeight + waveAmplitude) * level);
    }

    private void buildWaveMask(int contentWidth, int waveWidth, int waveHeight) {

        if (contentWidth <= 0 || waveWidth <= 0 || waveHeight <= 0) {
            Log.w("ContentValues", "updateMask: size must > 0");
            waveMask = null;
            return;
        }
        // Example: width 200 and wave width 300 give ceil(500 / 300) = 2 waves, a 600-pixel-wide
        // mask.
        int waveCount = (int) Math.ceil((contentWidth + waveWidth) * 1.0f / waveWidth);
        Bitmap mask = Bitmap.createBitmap(waveWidth* waveCount, waveHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mask);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        int baseY = waveHeight / 2;
        Path path = new Path();
        path.moveTo(0, baseY);

        // no need to do calculus, let's simply use Bezier curve
        float quadWidth = waveWidth / 4.0f;
        float lastX = 0;
        // Control points alternate between -baseY and height + baseY, so each half wave is a crest
        // or trough. With height 16, baseY is 8 and a curve's midpoint lands at y 0, then at 16.
        float lastY = -baseY;

        for (int i = 0; i < 2 * waveCount; i++) {
            float c = lastX + quadWidth;
            float x = c + quadWidth;
            float y = lastY;
            path.quadTo(c, y, x, baseY);
            lastX = x;
            lastY = mask.getHeight() - lastY;
        }

        // Closing along the bottom fills the area under the curve with the paint's default opaque
        // black.
        path.lineTo(mask.getWidth(), waveHeight);
        path.lineTo(0, waveHeight);
        path.close();

        canvas.drawPath(path, paint);
        waveMask = mask;
    }
}
