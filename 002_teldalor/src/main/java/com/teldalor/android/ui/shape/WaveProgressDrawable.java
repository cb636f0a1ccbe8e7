/*
 * Animates a filling progress effect over another drawable. Each frame draws the content in grey,
 * then draws it again in colour inside a saved layer clipped to the rows below clipTop. A
 * pre-built wave bitmap, drawn with DST_IN, keeps colour only under a wave crest that scrolls
 * sideways. The progress fraction comes from the drawable level (0–100) or from an animator and
 * sets clipTop. A Choreographer callback invalidates every frame while running, and each draw
 * advances scrollOffset.
 */
package com.teldalor.android.ui.shape;

import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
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

public class WaveProgressDrawable extends Drawable implements Animatable, ValueAnimator.AnimatorUpdateListener {
    //用于执行遮罩的PorterDuffXfermode， 设置后，内容只显示波浪轨迹内的部分
    private final static PorterDuffXfermode clearXfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
    /**
     * Applied only to the first, background pass of the content in draw.
     */
    private static ColorFilter grayscaleFilter = new ColorMatrixColorFilter(new float[]{
            .264f, .472f, .088f, .5f, 0,
            .264f, .472f, .088f, .5f, 0,
            .264f, .472f, .088f, .5f, 0,
            0, 0, 0, 1, 0,
    });

    /**
     * 循环填充轨迹
     */
    private Bitmap waveMask;
    /**
     * 画笔，用于执行遮罩
     */
    private Paint maskPaint;
    /**
     * 内容内存区域
     */
    private Drawable content;

    /**
     * 波浪周期振幅
     * 值为MIN_VALUE时默认为固有高度的 15%
     */
    private int waveAmplitude = Integer.MIN_VALUE;
    /**
     * 波浪长度
     * 值为MIN_VALUE时默认为固有宽度
     */
    private int waveLength = Integer.MIN_VALUE;

    /**
     * 循环每次移动的步数
     * 值为MIN_VALUE时默认为固有宽度的 1%
     */
    private int scrollStep = Integer.MIN_VALUE;

    /**
     * 循环开始x坐标，0到waveLength之间
     */
    private int scrollOffset = 0;

    /**
     * 显示内容顶部在drawable中的y坐标
     * bottom坐标固定为Drawable的高度
     */
    private int clipTop = 0;


    /**
     * 进度（0 - 1）
     */
    private float progressFraction = .3f;


    /**
     * 是否运行动画
     */
    private boolean running = false;
    /**
     * 是否响应动画激活刷新
     */
    private boolean animating = false;

    //*** dimension 内容固有宽高 ***//
    private int intrinsicWidth;
    /**
     * Both start as the content's intrinsic size; a negative value marks the size as unknown until
     * updateSize takes it from the bounds.
     */
    private int intrinsicHeight;

    /**
     * Reused each frame to place the wave bitmap.
     */
    private Matrix shaderMatrix = new Matrix();
    /**
     * The filter set by callers; draw swaps it back in for the colour pass after the grey pass.
     */
    private ColorFilter userColorFilter = null;

    public WaveProgressDrawable(Drawable content) {
        // The animation starts as soon as the drawable exists.
        setContent(content);
    }

    private void setContent(Drawable content) {
        this.content = content;
        shaderMatrix.reset();
        maskPaint = new Paint();
        maskPaint.setFilterBitmap(false);
        maskPaint.setColor(Color.BLACK);
        maskPaint.setXfermode(clearXfermode);

        // BorderShapeDrawable does not override the intrinsic size getters, so with it as content
        // both are -1 from Drawable and the wave is sized later in updateSize.
        intrinsicWidth = content.getIntrinsicWidth();
        intrinsicHeight = content.getIntrinsicHeight();

        // With a known size, a 200×80 content gives length 300, amplitude max(8,12)=12 and step
        // max(1,2)=2.
        if (intrinsicWidth > 0 && intrinsicHeight > 0) {
            //wave length > intrinsicWidth
            waveLength = (int) (intrinsicWidth * 1.5f);
            //wave amplitude 15% of intrinsicHeight
            waveAmplitude = Math.max(8, (int) (intrinsicHeight * 0.15f));
            //wave update each frame scroll 1%
            scrollStep = Math.max(1, (int) (intrinsicWidth * 0.01f));
            buildWaveMask(intrinsicWidth, waveLength, waveAmplitude);
        }

        // Progress starts at half, whatever the field's initial value.
        setProgressFraction(0.5f);
        start();

    }

    /**
     * 根据bounds更新尺寸与波浪参数
     */
    private void updateSize(Rect bounds) {
        if (bounds.width() > 0 && bounds.height() > 0) {
            // Runs only while the size is unknown, so later bounds changes keep the first wave
            // sizes and mask. For example, 160×160 bounds give amplitude 24, length 160 and step
            // 1.
            if (intrinsicWidth < 0 || intrinsicHeight < 0) {
                //更新view size ， 根据内容大小与view changes 确定更新
                intrinsicWidth = bounds.width();
                intrinsicHeight = bounds.height();


                if (waveAmplitude == Integer.MIN_VALUE) {
                    waveAmplitude = Math.max(8, (int) (intrinsicHeight * 0.15F));
                }
                if (waveLength == Integer.MIN_VALUE) {
                    waveLength = intrinsicWidth;
                }
                if (scrollStep == Integer.MIN_VALUE) {
                    scrollStep = Math.max(1, (int) (intrinsicWidth * 0.01f));
                }
                buildWaveMask(intrinsicWidth, waveLength, waveAmplitude);
            }
        }
    }

    private void setProgressFraction(float percent) {
        progressFraction = percent;
        updateClipTop();
        invalidateSelf();
    }

    private void updateClipTop() {
        // At fraction f the top sits (H+A)·f above the bottom. H=160, A=24, f=0.5 gives 160−92=68,
        // and f=1 gives −24, so the whole wave band lies above the top.
        clipTop = intrinsicHeight - (int) ((intrinsicHeight + waveAmplitude) * progressFraction);
    }


    /**
     * 构建循环的waveMask
     */
    private void buildWaveMask(int width, int length, int amplitude) {
        // Without a valid size waveMask is null, and draw then skips the mask step.
        if (width <= 0 || length <= 0 || amplitude <= 0) {
            Log.w("ContentValues", "updateMask: size must > 0");
            waveMask = null;
            return;
        }

        // The bitmap spans at least the width plus one wavelength, so it still covers the width
        // after a left shift of up to a full wavelength; width 160 and length 160 give 2
        // wavelengths, 320 px wide.
        int count = (int) Math.ceil((width + length) / (float) length);
        int w = count * length;
        int h = amplitude;

        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        //Draw
        Path maskPath = new Path();
        // Starts at mid-height. Each quad spans half a wavelength and ends back at mid-height,
        // with its control point alternating between A/2 above the top and A/2 below the bottom,
        // giving crests and troughs in turn.
        maskPath.moveTo(0, amplitude / 2);
        float x = 0, y = -(amplitude / 2);
        float quadSub = length / 4f;
        for (int i = 0, quadCount = count * 2; i < quadCount; i++) {
            maskPath.quadTo(x + quadSub, y, x + quadSub + quadSub, amplitude / 2);
            x += quadSub + quadSub;
            y = bitmap.getHeight() - y;
        }

        // Closing along the bottom fills everything under the wave; that opaque fill is what
        // DST_IN keeps.
        maskPath.lineTo(bitmap.getWidth(), h);
        maskPath.lineTo(0, h);
        maskPath.close();
        canvas.drawPath(maskPath, paint);

        waveMask = bitmap;
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        super.setBounds(left, top, right, bottom);
        // The content draws in the same rectangle as this drawable.
        content.setBounds(left, top, right, bottom);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        updateSize(bounds);
    }

    @Override
    public int getIntrinsicHeight() {
        return intrinsicHeight;
    }

    @Override
    public int getIntrinsicWidth() {
        return intrinsicWidth;
    }


    @Override
    public void draw(Canvas canvas) {
        //Draw Gray content
        content.setColorFilter(grayscaleFilter);
        content.draw(canvas);
        content.setColorFilter(userColorFilter);

        // Near-zero progress shows only the grey pass.
        if (progressFraction <= 0.001f) return;
        // An offscreen layer keeps the clip and the DST_IN mask away from what is already on the
        // canvas; restoreToCount composites the layer and drops the clip.
        int saveCount = canvas.saveLayer(0,0,intrinsicWidth, intrinsicHeight, null, Canvas.ALL_SAVE_FLAG);

        //Draw progress content
        updateClipTop();

        // With clipTop at or below zero the whole height is inside the fill, so no clip is needed.
        if (clipTop > 0)
            canvas.clipRect(0, clipTop, intrinsicWidth, intrinsicHeight);

        content.draw(canvas);
        // Near-full progress shows the colour pass without a wave edge.
        if (progressFraction >= 0.999f) {
            canvas.restoreToCount(saveCount);
            return;
        }

        //Draw mask wave
        scrollOffset += scrollStep;//浪动画，x移动1%
        // Wraps within one wavelength; with length 160 and step 1 the wave repeats every 160
        // frames.
        if (scrollOffset > waveLength) scrollOffset -= waveLength;
        if (waveMask != null) {
            shaderMatrix.setTranslate(-scrollOffset, clipTop);
            // The bitmap is A px tall starting at clipTop. DST_IN keeps layer pixels only under
            // its opaque part, rows below the bitmap stay in colour, and rows above it were
            // clipped away.
            canvas.drawBitmap(waveMask, shaderMatrix, maskPaint);
        }
        canvas.restoreToCount(saveCount);
    }

    @Override
    protected boolean onLevelChange(int level) {
        // Levels are read as percents, so 30 gives 0.3; returning true tells the caller that the
        // look changed.
        setProgressFraction(level * 1f / 100);
        return true;
    }

    @Override
    public void setAlpha(int alpha) {
        // Alpha goes to the content, so it affects both passes.
        content.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        userColorFilter = colorFilter;
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public boolean setVisible(boolean visible, boolean restart) {
        boolean changed = super.setVisible(visible, restart);
        // Showing restarts the frame loop if it was stopped; hiding stops it so no callbacks run
        // while invisible.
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
        // Each frame callback re-posts itself while running, giving one redraw per frame.
        Choreographer.getInstance().postFrameCallback(frameCallback);
    }

    @Override
    public void stop() {
        running = false;
        // Removing the pending callback ends the loop without waiting for another frame.
        Choreographer.getInstance().removeFrameCallback(frameCallback);
    }

    @Override
    public boolean isRunning() {
        return running;
    }
    /**
     * 每帧重绘，使波浪移动
     */
    private Choreographer.FrameCallback frameCallback = new Choreographer.FrameCallback() {
        @Override
        public void doFrame(long frameTimeNanos) {
            invalidateSelf();
            // Re-posts only while running, so stop ends the loop.
            if (running)
            Choreographer.getInstance().postFrameCallback(this);
        }
    };


    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // An animator's fraction becomes the progress only while the animating flag is set;
        // without the frame loop it asks for a redraw itself.
        if (animating) {
            setProgressFraction(animation.getAnimatedFraction());
            if (!running) {
                invalidateSelf();
            }
        }
    }
}
