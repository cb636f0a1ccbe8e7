/*
 * Covers the screen with a dimming mask that has one shape cut out around a highlight rectangle,
 * and handles taps on that hole. onDraw paints the mask into a cached bitmap, filled with a flat
 * colour or a radial drawable according to props.bgType. It then erases the padded highlight as a
 * circle or rounded rectangle with a CLEAR paint. Two rectangles are kept in step: props.rect
 * holds the unpadded target used for hit-testing, and the four highlight fields hold the padded
 * edges that are drawn. setHighlightRect moves the hole at once or animates it, and needsRedraw
 * forces the bitmap to be rebuilt after each change.
 */
package com.teldalor.android.ui.custom;

import android.animation.Animator;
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
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;

import com.teldalor.android.R;
import com.teldalor.android.SdkCore;
import com.teldalor.android.ui.discovery.AnimationEndListener;
import com.teldalor.android.util.DisplayUtils;
import com.teldalor.android.util.listener.PointerViewClickListener;

public class NegativeUIView extends FrameLayout
{
    /**
     * The setters below write into this object, including a Props passed in by the caller.
     */
    Props props;
    Context context;
    Canvas maskCanvas;
    Bitmap maskBitmap;
    /**
     * Size of the current mask bitmap; a change in measured size forces a new one.
     */
    int cachedHeight;
    int cachedWidth;
    /**
     * The CLEAR transfer mode makes whatever this paint draws fully transparent, which is how the
     * hole is punched through the mask.
     */
    Paint clearPaint;

    /**
     * Padded edges that are actually drawn, derived from props.rect by applyHighlight or by the
     * edge animators.
     */
    private float highlightLeft;
    private float highlightTop;
    private float highlightRight;
    private float highlightBottom;

    /**
     * Set by changes to the highlight or background and cleared at the end of onDraw.
     */
    boolean needsRedraw = true;
    /**
     * When false, a tap in the hole no longer hides the view or fires the click listener.
     */
    boolean dismissible = true;

    private float radiusX;
    private float radiusY;

    private int highlightPadding;
    private PointerViewClickListener pointerClickListener;

    @SuppressLint("StaticFieldLeak")
    private static volatile NegativeUIView instance;

    /**
     * The first call builds the view with the given props. Later calls only re-run init on the
     * application context and keep the existing props, so the highlight is reset to empty each
     * time.
     */
    public static synchronized NegativeUIView getInstance(Props props)
    {
        Context context = SdkCore.getInstance().getApplication();
        if (instance == null)
        {
            synchronized (NegativeUIView.class)
            {
                instance = new NegativeUIView(context, props);
            }
        } else
        {
            instance.init(context);
        }
        return instance;
    }

    NegativeUIView(@NonNull Context context, Props props) {
        super(context);
        this.props = props;
        init(context);
    }

    void init(@NonNull Context context) {
        // FrameLayout skips onDraw by default; this turns it back on so the mask is painted.
        setWillNotDraw(false);
        setVisibility(VISIBLE);
        // Being clickable lets super.onTouchEvent consume taps when highlight clicks are off.
        setClickable(true);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        applyHighlight(this.props.rect);
        this.context = context;

        clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        clearPaint.setColor(0xFFFFFFFF);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        // One pixel value serves as both corner radius and padding; 5 dp on a density-2 screen
        // gives 10 px.
        radiusX = radiusY = highlightPadding = DisplayUtils.dpToPx(context, 5);

        // Every init ends with an empty highlight, so nothing is cut out until a rect is set.
        resetHighlight();
    }

    public NegativeUIView(Context context) {
        super(context);
        this.props = getDefaultProps();
        init(context);
    }

    public NegativeUIView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.props = NegativeUIView.getDefaultProps();
        init(context);
    }

    public NegativeUIView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.props = NegativeUIView.getDefaultProps();
        init(context);
    }

    public Props getProps() {
        return props;
    }

    public static Props getDefaultProps() {
        // bgType 3 fills the mask with the flat background colour.
        return createProps(3);
    }

    public static Props createProps(int bgType) {
        Context context = SdkCore.getInstance().getContext();
        // shape 1: rounded rectangle
        return new Props(1, new AnimatableRect(0.0f,0.0f,0.0f,0.0f),
                context.getResources().getColor(R.color.jiny_negative_ui_bg), false, bgType);
    }

    /**
     * Example with padding 10: rect (100, 200, 160, 280) becomes drawn edges (90, 190, 170, 290).
     * A rect with zero width or height gets no padding, so a reset rect stays at (0, 0, 0, 0).
     */
    private void applyHighlight(AnimatableRect rect) {
        highlightLeft = rect.left;
        highlightTop = rect.top;
        highlightRight = rect.right;
        highlightBottom = rect.bottom;

        if (rect.width() != 0.0f && rect.height() != 0.0f)
        {
            highlightLeft -= (float) highlightPadding;
            highlightTop -= (float) highlightPadding;
            highlightRight += (float) highlightPadding;
            highlightBottom += (float) highlightPadding;
        }
    }

    public int getHighlightPadding() {
        return highlightPadding;
    }

    /**
     * Returns the distance from the centre to the top-left corner plus 1, so the circle reaches
     * all four corners. Centre coordinates are truncated to int first. Example: padded rect (90,
     * 190, 170, 290) has centre (130, 240) and offsets 40 and 50; sqrt(4100) is about 64.03,
     * giving 65.
     */
    public int getPreferredRadius() {
        RectF rectF = new RectF(highlightLeft, highlightTop, highlightRight, highlightBottom);
        int centerX = (int) rectF.centerX();
        int centerY = (int) rectF.centerY();
        return 1 + (int) Math.sqrt(Math.pow(centerX - rectF.left, 2.0f) + Math.pow(centerY - rectF.top, 2.0f));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();

        // Nothing is drawn until the view has been measured to a non-zero size.
        if (width <= 0 || height <= 0) {
            return;
        }

        // Each rebuild allocates a new ARGB_8888 bitmap the size of the view; when nothing has
        // changed, the cached bitmap is drawn as it is.
        if (maskBitmap == null || maskCanvas == null || cachedHeight != height ||
                cachedWidth != width || needsRedraw) {
            maskBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            maskCanvas = new Canvas(maskBitmap);

            cachedHeight = height;
            cachedWidth = width;
            float rectWidth = highlightRight - highlightLeft;
            float rectHeight = highlightBottom - highlightTop;
            float circleCenterX = highlightLeft + rectWidth / 2.0f;
            float circleCenterY = highlightTop + rectHeight / 2.0f;

            // Clears the new bitmap to transparent before the background goes on. Any bgType other
            // than 2 or 3 leaves it transparent, and only the hole shape is erased.
            maskCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
            // bgType 3: flat colour, 2: radial drawable around the highlight
            if (props.bgType == 3) {
                maskCanvas.drawColor(props.bgColor);
            } else if (props.bgType == 2) {
                Drawable radialDrawable = DisplayUtils.getResources(SdkCore.getInstance().getContext())
                        .getDrawable(R.drawable.shape_jiny_radial_bg);
                // The drawable is a square with a side of 6 times DisplayUtils.getDensityScale(),
                // centred on the highlight; a scale of 3 gives sizeScaled 9 and an 18 px square.
                float sizeScaled = 3.0f * DisplayUtils.getDensityScale();
                radialDrawable.setBounds(
                        Math.round(circleCenterX - sizeScaled),
                        Math.round(circleCenterY - sizeScaled),
                        Math.round(circleCenterX + sizeScaled),
                        Math.round(circleCenterY + sizeScaled)
                );
                radialDrawable.draw(maskCanvas);
            }

            // cut the highlight out of the mask
            switch (props.shape) {
                case 0:
                    int preferredRadius = getPreferredRadius();
                    maskCanvas.drawCircle(circleCenterX, circleCenterY, preferredRadius, this.clearPaint);
                    break;
                case 1:
                    maskCanvas.drawRoundRect(highlightLeft, highlightTop, highlightRight, highlightBottom,
                            radiusX, radiusY, this.clearPaint);
                    break;
                // Any other shape leaves the mask uncut.
                default:
                    break;
            }
        }

        canvas.drawBitmap(maskBitmap, 0, 0, null);
        super.onDraw(canvas);
        // Cleared only after drawing, so the next frame reuses the bitmap unless something sets
        // the flag again.
        needsRedraw = false;
    }

    public void disableDismissOnTouch() {
        dismissible = false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        // Only ACTION_DOWN is handled here, and only when highlight clicks are allowed; every
        // other event goes to FrameLayout's default handling.
        if (props.clickable && event.getAction() == MotionEvent.ACTION_DOWN) {
            boolean isInsideHighlightRect = isInsideHighlight(x,y);
            if (dismissible && isInsideHighlightRect) {
                if (pointerClickListener != null) {
                    pointerClickListener.onPointerViewClick();
                    pointerClickListener = null;
                }
                setVisibility(INVISIBLE);
            }
            // A down inside the hole returns false and is not consumed, so the touch can reach
            // views under the overlay; a down outside is consumed. The click listener is cleared
            // after firing, so it runs at most once per registration.
            return !isInsideHighlightRect;
        }
        return super.onTouchEvent(event);
    }

    private boolean isInsideHighlight(float x, float y) {
        // Tests against the unpadded props.rect with strict bounds, so points on its edges or in
        // the padding count as outside.
        return (x > props.rect.left && x < props.rect.right && y > props.rect.top && y < props.rect.bottom);
    }

    public void setHighlight(Rect rect) {
        setHighlightRect(new AnimatableRect(rect), false);
    }

    public void setHighlightRect(AnimatableRect rect, boolean animate) {
        setHighlightRect(rect, animate, null);
    }

    public void setHighlightRect(AnimatableRect rect, boolean animate, final AnimationEndListener endListener) {
        // Set before either branch, so the animated path also rebuilds the mask on its next draw.
        this.needsRedraw = true;
        if (!animate) {
            applyHighlight(rect);
            props.rect = rect;
            invalidate();
        } else {
            // Each animator writes into the target rect itself, starting from the current edges.
            // The listeners add the padding to the drawn edges.
            ObjectAnimator animLeft = ObjectAnimator.ofFloat(rect, "left", new float[]{props.rect.left, rect.left});
            ObjectAnimator animTop = ObjectAnimator.ofFloat(rect, "top", new float[]{props.rect.top, rect.top});
            ObjectAnimator animRight = ObjectAnimator.ofFloat(rect, "right", new float[]{props.rect.right, rect.right});
            ObjectAnimator animBottom = ObjectAnimator.ofFloat(rect, "bottom", new float[]{props.rect.bottom, rect.bottom});
            // Edge indexes 0 to 3 mean left, top, right and bottom in HighlightEdgeListener.
            animLeft.addUpdateListener(new HighlightEdgeListener(0));
            animTop.addUpdateListener(new HighlightEdgeListener(1));
            animRight.addUpdateListener(new HighlightEdgeListener(2));
            animBottom.addUpdateListener(new HighlightEdgeListener(3));
            if (endListener != null) {
                // The end listener is attached only to the bottom animator; all four share the
                // set's 400 ms duration and start together.
                animBottom.addListener(endListener);
            }
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(new Animator[]{animLeft, animTop, animRight, animBottom});
            animatorSet.setInterpolator(new AccelerateInterpolator());
            animatorSet.setDuration(400).start();
            // The animators have already read their start values from the old rect. From here on,
            // props.rect is the rect being animated, so hit tests during the 400 ms see its
            // current edges.
            this.props.rect = rect;
        }
    }

    public void hide() {
        setVisibility(INVISIBLE);
        // This also empties the highlight, so a later show displays the mask with no hole.
        resetHighlight();
    }

    private void resetHighlight() {
        AnimatableRect animatableRect = new AnimatableRect(0.0f,0.0f,0.0f,0.0f);
        props.rect = animatableRect;
        applyHighlight(animatableRect);
        needsRedraw = true;
        invalidate();
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void setShouldHighlightAreaBeClickable(boolean shouldHighlightAreaBeClickable) {
        this.props.clickable = shouldHighlightAreaBeClickable;
    }

    public void setHighlightRects(Rect pointerRect, Rect highlightRect) {
        if (pointerRect != null) {
            AnimatableRect animatableRect = new AnimatableRect(pointerRect);
            props.rect = animatableRect;
            applyHighlight(animatableRect);
        }
        setHighlight(highlightRect);
    }

    public void setPointerViewClickListener(PointerViewClickListener pointerViewClickListener) {
        pointerClickListener = pointerViewClickListener;
    }

    /**
     * bgType only takes effect when the bitmap is redrawn, so a rebuild is forced.
     */
    public void setBgType(int bgType) {
        this.props.bgType = bgType;
        this.needsRedraw = true;
        invalidate();
    }

    @SuppressWarnings("WeakerAccess")
    public static class AnimatableRect extends RectF
    {
        public AnimatableRect(float left, float top, float right, float bottom) {
            super(left, top, right, bottom);
        }

        public AnimatableRect(Rect r) {
            super(r);
        }

        @Keep
        public void setLeft(float left) {
            this.left = left;
        }

        @Keep
        public void setTop(float top) {
            this.top = top;
        }

        @Keep
        public void setRight(float right) {
            this.right = right;
        }

        @Keep
        public void setBottom(float bottom) {
            this.bottom = bottom;
        }
    }

    /**
     * Shape 0 is a circle and 1 is a rounded rectangle; bgType 3 is a flat bgColor and 2 is a
     * radial drawable. Only bgColor is final, and the other fields change through the view's
     * setters.
     */
    @SuppressWarnings("WeakerAccess")
    public static class Props
    {
        public int shape;
        public int bgType;
        public boolean clickable;
        public AnimatableRect rect;
        @ColorInt
        public final int bgColor;

        public Props(int shape, AnimatableRect rect, @ColorInt int bgColor, boolean clickable, int bgType) {
            this.shape = shape;
            this.rect = rect;
            this.bgColor = bgColor;
            this.clickable = clickable;
            this.bgType = bgType;
        }
    }
    
    /**
     * Maps one animated edge value onto the padded drawn edge. It subtracts the padding for left
     * and top and adds it for right and bottom, as applyHighlight does.
     */
    private class HighlightEdgeListener implements ValueAnimator.AnimatorUpdateListener 
    {
        private int edge;

        HighlightEdgeListener(int edge) {
            this.edge = edge;
        }

        @Override
        public void onAnimationUpdate(ValueAnimator valueAnimator) {
            NegativeUIView.this.needsRedraw = true;
            switch (edge) {
                case 0:
                    highlightLeft = ((Float) valueAnimator.getAnimatedValue()).floatValue() - highlightPadding;
                    break;
                case 1:
                    highlightTop = ((Float) valueAnimator.getAnimatedValue()).floatValue() - highlightPadding;
                    break;
                case 2:
                    highlightRight = ((Float) valueAnimator.getAnimatedValue()).floatValue() + highlightPadding;
                    break;
                case 3:
                    highlightBottom = ((Float) valueAnimator.getAnimatedValue()).floatValue() + highlightPadding;
                    // Only the bottom edge invalidates; because the four animators tick together
                    // in one set, one redraw per frame covers all edges.
                    invalidate();
                    break;
                default:
                    break;
            }
        }
    }

}
