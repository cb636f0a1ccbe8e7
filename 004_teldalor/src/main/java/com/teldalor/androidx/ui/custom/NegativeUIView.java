/*
 * A full-screen FrameLayout that paints a coloured scrim into an offscreen bitmap and clears a
 * circle or rounded rectangle around a target, so the target shows through. Raw target coordinates
 * live in mProps.bounds. applyBounds, or the animation listeners, copy them into the bound fields
 * that onDraw uses, grown by the padding. Every bounds change sets shouldInvalidate, and onDraw
 * rebuilds the bitmap only then or when the view size changes. When the props allow it, a touch
 * that starts inside the raw target is let through instead of consumed.
 */
package com.teldalor.androidx.ui.custom;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;

import com.teldalor.android.Jiny;
import com.teldalor.android.R;
import com.teldalor.android.utils.AppUtils;
import com.teldalor.android.ui.discovery.AnimatorListenerAdapter;

/**
 * Class to show screen coach mark
 **/
public class NegativeUIView extends FrameLayout {

    Canvas mCanvas;
    Bitmap mBitmap;
    Paint mEraserPaint;
    int mOldHeight;
    int mOldWidth;
    Context mContext;
    Props mProps;
    /**
     * Set by every bounds change and by each animation frame; cleared after the next draw.
     */
    boolean shouldInvalidate = true;

    boolean isNegativeTouchEnabled = true;

    /**
     * Set to 5 dp in init only after the first applyBounds, so that first call runs with no
     * padding.
     */
    private int highlightPadding;
    /**
     * Drawing coordinates of the hole: the raw bounds grown by the padding on each side.
     */
    private float boundLeft;
    private float boundTop;
    private float boundRight;
    private float boundBottom;

    private float cornerRadiusX;
    private float cornerRadiusY;

    @SuppressLint("StaticFieldLeak")
    private static volatile NegativeUIView instance;

    /**
     * props matter only on the first call; later calls return the existing view and ignore the
     * argument.
     */
    public static synchronized NegativeUIView getInstance(Props props) {
        if (instance == null) {
            synchronized (NegativeUIView.class) {
                instance = new NegativeUIView(Jiny.getApplication(), props);
            }
        }
        return instance;
    }

    NegativeUIView(@NonNull Context context, Props props) {
        super(context);
        mProps = props;
        init(context);
    }

    private void init(@NonNull Context context) {
        // ViewGroups skip onDraw by default; without this call the scrim would never be painted.
        setWillNotDraw(false);
        setVisibility(VISIBLE);
        // Because the view is clickable, the super path of onTouchEvent consumes touches, so the
        // scrim blocks whatever lies beneath it.
        setClickable(true);
        setLayoutParams(new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        applyBounds(mProps.bounds);
        mContext = context;
        mEraserPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mEraserPaint.setColor(0xFFFFFFFF);
        // CLEAR makes every pixel the paint covers fully transparent, whatever the paint's colour.
        mEraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        // Padding and both corner radii share one 5 dp value. resetBounds then swaps the props'
        // bounds for an empty rect, so each instance starts with no hole, whatever Props carried.
        cornerRadiusX = cornerRadiusY = highlightPadding = AppUtils.dpToPx(context, 5);
        resetBounds();
    }

    public NegativeUIView(Context context) {
        super(context);
        mProps = getDefaultProps();
        init(context);
    }

    public NegativeUIView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mProps = getDefaultProps();
        init(context);
    }

    public NegativeUIView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mProps = getDefaultProps();
        init(context);
    }

    /**
     * Needs Jiny.getContext() to be non-null, because the colour resource is read from it; each
     * call builds a new Props.
     */
    public static Props getDefaultProps() {
        AnimatableRect bounds = new AnimatableRect(0F, 0F, 0F, 0F);
        Props props = new Props(Props.RECT,
                bounds,
                Jiny.getContext().getResources().getColor(R.color.jiny_negative_ui_bg),
                false);
        return props;
    }

    /**
     * Example: a raw rect of (100, 200, 300, 260) with 10 px padding becomes (90, 190, 310, 270).
     * A rect with zero width or height is copied unpadded, so an empty target leaves no hole.
     */
    private void applyBounds(AnimatableRect bounds) {
        boundLeft = bounds.left;
        boundTop = bounds.top;
        boundRight = bounds.right;
        boundBottom = bounds.bottom;
        if (!(bounds.width() == 0 || bounds.height() == 0)) {
            boundLeft -= highlightPadding;
            boundTop -= highlightPadding;
            boundRight += highlightPadding;
            boundBottom += highlightPadding;
        }
    }

    public int getHighlightPadding() {
        return highlightPadding;
    }


    /**
     * Half the diagonal of the padded rect, plus 1, so the circle covers the rect's corners; the
     * centre is truncated to int. Example: (0, 0, 200, 100) gives centre (100, 50); the square
     * root of 12500 is about 111.8, which truncates to 111, so the result is 112.
     */
    public int getPreferredRadius() {
        RectF rectF = new RectF(boundLeft, boundTop, boundRight, boundBottom);
        int centerX = (int) rectF.centerX();
        int centerY = (int) rectF.centerY();
        return (int) Math.sqrt(Math.pow(centerX - rectF.left, 2) + Math.pow(centerY - rectF.top, 2)) + 1;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        // Before the first layout the measured size is zero and no bitmap can be created, so
        // drawing is skipped.
        if (width <= 0 || height <= 0) return;

        if (mBitmap == null || mCanvas == null || mOldHeight != height || mOldWidth != width || shouldInvalidate) {
            // A new bitmap is allocated on every rebuild, including every animation frame, because
            // the listeners set shouldInvalidate.
            mBitmap = Bitmap.createBitmap(width,
                    height, Bitmap.Config.ARGB_8888);
            mCanvas = new Canvas(mBitmap);
            mOldHeight = height;
            mOldWidth = width;

            mCanvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);
            mCanvas.drawColor(mProps.bgColor);

            // Any shape other than CIRCLE or RECT leaves the scrim whole, with no hole.
            switch (mProps.shape) {
                case Props.CIRCLE: {
                    mCanvas.drawCircle(boundLeft + (boundRight - boundLeft) / 2, boundTop + (boundBottom - boundTop) / 2, getPreferredRadius(), mEraserPaint);
                    break;
                }
                case Props.RECT: {
                    mCanvas.drawRoundRect(boundLeft, boundTop, boundRight, boundBottom, cornerRadiusX, cornerRadiusY, mEraserPaint);
                    break;
                }
                default:
                    break;
            }
        }

        // Children, such as a subclass's button, are drawn later in dispatchDraw, so they sit
        // above the scrim.
        canvas.drawBitmap(mBitmap, 0, 0, null);
        super.onDraw(canvas);
        shouldInvalidate = false;
    }


    /**
     * Sets isNegativeTouchEnabled to false, which stops onTouchEvent from hiding the view when a
     * touch lands inside the highlight.
     */
    public void enableNegativeTouch() {
        isNegativeTouchEnabled = false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        // Returning false on a down leaves the rest of that gesture to other views; this view
        // receives none of it.
        if (mProps.shouldHighlightedAreaBeClickable && event.getAction() == MotionEvent.ACTION_DOWN) {
            boolean shouldAllowTouchEvent = isInsideHighlight(x, y);
            if (isNegativeTouchEnabled && shouldAllowTouchEvent) {
                setVisibility(INVISIBLE);
            }
            return !shouldAllowTouchEvent; //consume the event if the touch is outside highlight
        } else {
            // Other events, and all events when the highlight is not clickable, go through the
            // default handling, which consumes them because the view is clickable.
            return super.onTouchEvent(event);
        }
    }

    private boolean isInsideHighlight(float x, float y) {
        // Uses the raw, unpadded bounds with strict comparisons. With bounds of (100, 200, 300,
        // 260), a touch at (150, 230) is inside, while a touch at x = 100 or in the padding ring
        // is outside.
        return (x > mProps.bounds.left && x < mProps.bounds.right) && (y > mProps.bounds.top && y < mProps.bounds.bottom);
    }

    public void updateBounds(Rect rect) {
        updateBounds(new AnimatableRect(rect), false);
    }

    public void updateBounds(AnimatableRect bounds, boolean shouldAnimate) {
        updateBounds(bounds, shouldAnimate, null);
    }

    /**
     * Without animation, the hole jumps and redraws at once. With animation, the listeners write
     * the animated values, with padding, into the bound fields.
     */
    public void updateBounds(AnimatableRect bounds, boolean shouldAnimate, AnimatorListenerAdapter animationEndListener) {
        shouldInvalidate = true;
        if (!shouldAnimate) {
            applyBounds(bounds);
            mProps.bounds = bounds;
            invalidate();
            return;
        }
        // Each animator runs from the current raw bound to the new one and writes into the passed
        // rect through its setters. That rect therefore holds intermediate values during the 400
        // ms and already serves touch checks, because mProps.bounds is replaced at once.
        ObjectAnimator animatorLeft = ObjectAnimator.ofFloat(bounds, "left", mProps.bounds.left, bounds.left);
        ObjectAnimator animatorTop = ObjectAnimator.ofFloat(bounds, "top", mProps.bounds.top, bounds.top);
        ObjectAnimator animatorRight = ObjectAnimator.ofFloat(bounds, "right", mProps.bounds.right, bounds.right);
        ObjectAnimator animatorBottom = ObjectAnimator.ofFloat(bounds, "bottom", mProps.bounds.bottom, bounds.bottom);
        // Unlike applyBounds, the listeners add padding even when the target is empty.
        animatorLeft.addUpdateListener(new BoundsAnimatorListener(AnimatableRect.LEFT));
        animatorTop.addUpdateListener(new BoundsAnimatorListener(AnimatableRect.TOP));
        animatorRight.addUpdateListener(new BoundsAnimatorListener(AnimatableRect.RIGHT));
        animatorBottom.addUpdateListener(new BoundsAnimatorListener(AnimatableRect.BOTTOM));
        // All four animators share one duration, so the end of the bottom animator marks the end
        // of the whole move.
        if (animationEndListener != null)
            animatorBottom.addListener(animationEndListener);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(animatorLeft, animatorTop, animatorRight, animatorBottom);
        animatorSet.setInterpolator(new AccelerateInterpolator());
        animatorSet.setDuration(400).start();
        mProps.bounds = bounds;
    }

    public void updateBounds(AnimatableRect bounds, int shape, boolean shouldAnimate) {
        mProps.shape = shape;
        updateBounds(bounds, shouldAnimate);
    }

    public void hide() {
        setVisibility(INVISIBLE);
        // Leaves an invisible view with no hole, so a later show reveals a plain scrim until
        // bounds are set again.
        resetBounds();
    }

    /**
     * There is no invalidate here; the flag makes the next draw rebuild the bitmap.
     */
    private void resetBounds() {
        AnimatableRect bounds = new AnimatableRect(0F, 0F, 0F, 0F);
        shouldInvalidate = true;
        mProps.bounds = bounds;
        applyBounds(bounds);
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    /**
     * Maps one animator to one bound field; only the bottom listener calls invalidate, so each
     * frame's redraw is requested from there.
     */
    private class BoundsAnimatorListener implements ValueAnimator.AnimatorUpdateListener {

        private int index;

        BoundsAnimatorListener(int index) {
            this.index = index;
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            shouldInvalidate = true;
            switch (index) {
                case AnimatableRect.LEFT:
                    boundLeft = (Float) animation.getAnimatedValue() - highlightPadding;
                    break;
                case AnimatableRect.TOP:
                    boundTop = (Float) animation.getAnimatedValue() - highlightPadding;
                    break;
                case AnimatableRect.RIGHT:
                    boundRight = (Float) animation.getAnimatedValue() + highlightPadding;
                    break;
                case AnimatableRect.BOTTOM:
                    boundBottom = (Float) animation.getAnimatedValue() + highlightPadding;
                    invalidate();
                    break;
                default:
                    break;
            }
        }
    }

    public void setShouldHighlightAreaBeClickable(boolean shouldHighlightAreaBeClickable) {
        this.mProps.shouldHighlightedAreaBeClickable = shouldHighlightAreaBeClickable;
    }

    /**
     * A non-null start is stored without animation or redraw. The call below then dispatches to
     * any subclass override of updateBounds(Rect), such as the action view's, which also places
     * its button.
     */
    public void updateBounds(Rect startingBounds, Rect finalBounds) {
        if (startingBounds != null) {
            AnimatableRect animatableRect = new AnimatableRect(startingBounds);
            mProps.bounds = animatableRect;
            applyBounds(animatableRect);
        }
        updateBounds(finalBounds);
    }


    /**
     * The setters let ObjectAnimator drive the properties named left, top, right and bottom; the
     * constants tell each listener which field to write.
     */
    public static class AnimatableRect extends RectF {

        static final int LEFT = 0;
        static final int TOP = 1;
        static final int RIGHT = 2;
        static final int BOTTOM = 3;

        public AnimatableRect(float left, float top, float right, float bottom) {
            super(left, top, right, bottom);
        }

        public AnimatableRect(RectF r) {
            super(r);
        }

        public AnimatableRect(Rect r) {
            super(r);
        }

        public void setLeft(float left) {
            this.left = left;
        }

        public void setTop(float top) {
            this.top = top;
        }

        public void setRight(float right) {
            this.right = right;
        }

        public void setBottom(float bottom) {
            this.bottom = bottom;
        }
    }

    /**
     * bounds and shape change at run time; bgColor stays fixed for the life of the Props.
     */
    public static class Props {
        public static final int CIRCLE = 0;
        public static final int RECT = 1;
        public AnimatableRect bounds;
        public int shape;
        @ColorInt
        public final int bgColor;
        public boolean shouldHighlightedAreaBeClickable;

        public Props(int shape, AnimatableRect bounds, @ColorInt int bgColor, boolean shouldHighlightedAreaBeClickable) {
            this.shape = shape;
            this.bounds = bounds;
            this.bgColor = bgColor;
            this.shouldHighlightedAreaBeClickable = shouldHighlightedAreaBeClickable;
        }
    }
}
