/*
 * Dims the screen, or covers it with a radial drawable, and cuts a see-through circle or rounded
 * rectangle around a highlighted area. The background and the hole are drawn into an offscreen
 * bitmap with a CLEAR paint, and that bitmap is then drawn onto the view. The bitmap is rebuilt
 * when the size changes or when the dirty flag is set by a change to the area. props.rect holds
 * the target area, while the left, top, right and bottom fields hold the drawn hole. updateBounds
 * keeps the drawn hole in step with the area, and RectEdgeUpdater does so during animation. Touch
 * handling can let a press inside the area pass to views below while blocking the rest.
 */
package com.teldalor.android.ui.custom;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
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
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;

import com.teldalor.android.Jiny;
import com.teldalor.android.R;
import com.teldalor.android.ui.discovery.AnimatorListenerAdapter;
import com.teldalor.android.utils.AccessibilityHelper;
import com.teldalor.android.utils.AppUtils;

/**
 * Full-size overlay that draws a background and clears a highlighted area out of it.
 */
public class NegativeUIView extends FrameLayout  {
    /**
     * Size the cached mask bitmap was built for; a different measured size forces a rebuild.
     */
    int cachedWidth;
    int cachedHeight;
    HighlightProps props;
    /**
     * Set by every change to the area so the next onDraw rebuilds the mask; onDraw clears it
     * afterwards.
     */
    boolean dirty = true;
    /**
     * Nothing in this class sets it back to true once disableDismissOnTap runs.
     */
    boolean dismissOnTap = true;
    Bitmap maskBitmap;
    Paint clearPaint;
    Canvas maskCanvas;
    private float radiusX;
    private float radiusY;
    /**
     * Edges of the hole as drawn, in view pixels. They are props.rect grown by highlightPadding on
     * each side, or exactly props.rect when that area is empty.
     */
    private float left;
    private float top;
    private float right;
    private float bottom;
    /**
     * 5 dp in pixels, the same value as the corner radius; at a density of 2 it is 10.
     */
    private int highlightPadding;
    @SuppressLint("StaticFieldLeak")
    private static volatile NegativeUIView instance;
    private AccessibilityHelper.ClickCallback pointerClickListener;

    /**
     * The first call builds the view with the given props. Later calls rerun initView on the
     * existing view with the application context and keep its existing props object. Either way
     * the highlight ends up empty.
     */
    public static synchronized NegativeUIView getOrCreate(HighlightProps props) {
        Context application = Jiny.getApplication();
        if(instance == null) {
            synchronized (NegativeUIView.class) {
                instance = new NegativeUIView(application, props);
            }
        } else {
            instance.initView(application);
        }
        return instance;
    }

    NegativeUIView(@NonNull Context context, HighlightProps props) {
        super(context);
        this.props = props;
        initView(context);
    }

    public NegativeUIView(Context context) {
        super(context);
        this.props = getDefaultProps();
        initView(context);
    }

    public NegativeUIView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.props = getDefaultProps();
        initView(context);
    }

    public NegativeUIView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.props = getDefaultProps();
        initView(context);
    }


    public static HighlightProps getDefaultProps() {
        return createProps(HighlightProps.BG_TYPE_DIM);
    }

    /**
     * New props start with no area and are not clickable, so touches are consumed until
     * setShouldHighlightAreaBeClickable(true) is called.
     */
    public static HighlightProps createProps(int bgType) {
        AnimatableRect emptyRect = new AnimatableRect(0, 0, 0, 0);
        return new HighlightProps(HighlightProps.SHAPE_ROUND_RECT, emptyRect,
                Jiny.getContext().getResources().getColor(R.color.jiny_negative_ui_bg),
                false, bgType);
    }

    /**
     * Example with padding 10: the area (100, 200, 300, 260) is drawn as (90, 190, 310, 270). An
     * area with zero width or height gets no padding, so an empty highlight stays zero-sized.
     */
    private void updateBounds(AnimatableRect updatedRect) {
        left = updatedRect.left;
        top = updatedRect.top;
        right = updatedRect.right;
        bottom = updatedRect.bottom;
        if(updatedRect.width() == 0 || updatedRect.height() == 0) {
            return;
        }
        left = left - highlightPadding;
        top = top - highlightPadding;
        right = right + highlightPadding;
        bottom = bottom + highlightPadding;
    }

    /**
     * Uses strict comparisons against the unpadded area, so a touch on its edge or in the padding
     * ring counts as outside.
     */
    private boolean containsPoint(float x, float y) {
        RectF rect = props.rect;
        return x > rect.left && x < rect.right && y > rect.top && y < rect.bottom;
    }

    /**
     * Only marks the mask dirty; the mask is rebuilt on the next draw pass.
     */
    private void resetRect() {
        AnimatableRect emptyRect = new AnimatableRect(0, 0, 0, 0);
        dirty = true;
        props.rect = emptyRect;
        updateBounds(emptyRect);
    }

    /**
     * setWillNotDraw(false) is needed because a FrameLayout otherwise skips onDraw. The closing
     * resetRect empties the area, whatever props.rect held, after the padding has been worked out.
     */
    void initView(@NonNull Context context) {
        setWillNotDraw(false);
        setVisibility(VISIBLE);
        setClickable(true);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        updateBounds(props.rect);
        clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        clearPaint.setColor(Color.WHITE);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        radiusX = AppUtils.dpToPx(context, 5);
        highlightPadding = (int) radiusX;
        radiusY = radiusX;
        resetRect();
    }

    public HighlightProps getProps() {
        return props;
    }

    public int getHighlightPadding() {
        return highlightPadding;
    }

    /**
     * Half the diagonal of the drawn bounds plus one, so the circle passes just outside the
     * corners. Example: bounds (90, 190, 310, 270) have centre (200, 230) and offsets 110 and 40.
     * The square root of 13700 is about 117.05, truncated to 117, giving 118.
     */
    public int getPreferredRadius() {
        RectF area = new RectF(left, top, right, bottom);

        int centerX = (int)area.centerX();
        int centerY = (int)area.centerY();
        return (int)Math.sqrt(Math.pow(centerX-area.left, 2.0d) + Math.pow(centerY-area.top, 2.0d))+1;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // create bitmap and canvas if not done or window size has changed
        final int width = getMeasuredWidth();
        final int height = getMeasuredHeight();

        // Before the first measure there is no size to build the bitmap with.
        if(width <= 0 || height <= 0) {
            return;
        }

        // While an animation runs, each frame marks the mask dirty, so a new bitmap is built for
        // each frame.
        if(maskBitmap == null || maskCanvas == null || (cachedHeight != height) ||
                (cachedWidth != width) || dirty) {
            maskBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            maskCanvas = new Canvas(maskBitmap);
            cachedHeight = height;
            cachedWidth = width;

            float w = right - left;
            float h = bottom - top;
            float cx = left + w / 2;
            float cy = top + h / 2;
            // Wipes the new bitmap to fully transparent before the background goes on.
            maskCanvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);


            // With a bgType that matches neither case, the mask gets no background and only the
            // hole is cleared.
            if(props.bgType == HighlightProps.BG_TYPE_DIM) {
                maskCanvas.drawColor(props.backgroundColor);
            } else if(props.bgType == HighlightProps.BG_TYPE_RADIAL) {
                Drawable drawable = AppUtils.getAppResources(
                            Jiny.getContext()).getDrawable(R.drawable.shape_jiny_radial_bg);
                        // The bounds reach three display widths from the hole's centre on every
                        // side, so the drawable covers the view wherever the centre lies. With a
                        // 1080 px display that is 3240 px each way.
                        float boundLength = AppUtils.getDisplayWidth() * 3;
                        drawable.setBounds(
                                Math.round(cx - boundLength),
                                Math.round(cy - boundLength),
                                Math.round(cx + boundLength),
                                Math.round(cy + boundLength)
                        );
                        drawable.draw(maskCanvas);
            }

            if(props.shapeType == HighlightProps.SHAPE_CIRCLE) {
            maskCanvas.drawCircle(cx, cy, getPreferredRadius(), clearPaint);
        } else if(props.shapeType == HighlightProps.SHAPE_ROUND_RECT) {
            // The hole is cleared after the background so it stays transparent; in CLEAR mode the
            // paint colour has no effect.
            maskCanvas.drawRoundRect(left, top, right, bottom, radiusX, radiusY, clearPaint);
        }

        }

        // Drawn at the view's origin; child views are drawn over it afterwards.
        canvas.drawBitmap(maskBitmap, 0, 0, null);


        super.onDraw(canvas);
        dirty = false;
    }

    public void disableDismissOnTap() {
        dismissOnTap = false;
    }

    /**
     * Only ACTION_DOWN is handled here, and only when the area is clickable. A press inside
     * returns false, so this overlay does not take the gesture and it can reach a view beneath. A
     * press outside returns true and is blocked. Every other event goes to the default handling,
     * which consumes it because initView makes the view clickable.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        float x = ev.getX();
        float y = ev.getY();

        if(props.clickable && ev.getAction() == MotionEvent.ACTION_DOWN) {
            boolean containsPoint = containsPoint(x, y);
            if(dismissOnTap && containsPoint) {
                if(pointerClickListener != null) {
                    pointerClickListener.onPointerClicked();
                    // Cleared after one call, so the listener fires at most once until it is set
                    // again.
                    pointerClickListener = null;
                }
                setVisibility(View.INVISIBLE);
            }
            return !containsPoint;
        }

        return super.onTouchEvent(ev);
    }

    public void setHighlight(Rect updatedRect) {
        setHighlight(new AnimatableRect(updatedRect), false);
    }

    public void setHighlight(AnimatableRect updatedRect, boolean animated) {
        setHighlight(updatedRect, animated, null);
    }

    /**
     * The four animators move updatedRect's own edges from the current area's edges to its target
     * values. The RectEdgeUpdaters copy each frame into the drawn bounds. The start values are
     * read before props.rect is replaced with updatedRect, and after that props.rect follows the
     * animation. animatorListener is attached to the bottom animator, which shares the set's 400
     * ms timing, so it hears when the whole change ends.
     */
    public void setHighlight(AnimatableRect updatedRect, boolean animated,
                             AnimatorListenerAdapter animatorListener) {
        dirty = true;
        // A change without animation applies the padded bounds at once and redraws.
        if(!animated) {
            updateBounds(updatedRect);
            props.rect = updatedRect;
            invalidate();
        }
        else {
            final ObjectAnimator left = ObjectAnimator.ofFloat(updatedRect, "left",
                    props.rect.left, updatedRect.left);
            final ObjectAnimator top = ObjectAnimator.ofFloat(updatedRect, "top",
                    props.rect.top, updatedRect.top);
            final ObjectAnimator right = ObjectAnimator.ofFloat(updatedRect, "right",
                    props.rect.right, updatedRect.right);
            final ObjectAnimator bottom = ObjectAnimator.ofFloat(updatedRect, "bottom",
                    props.rect.bottom, updatedRect.bottom);
            left.addUpdateListener(new RectEdgeUpdater(0));
            top.addUpdateListener(new RectEdgeUpdater(1));
            right.addUpdateListener(new RectEdgeUpdater(2));
            bottom.addUpdateListener(new RectEdgeUpdater(3));

            if(animatorListener != null)
              bottom.addListener(animatorListener);

            final AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(left, top, right, bottom);
            animatorSet.setInterpolator(new AccelerateInterpolator());
            animatorSet.setDuration(400).start();
            props.rect = updatedRect;
        }
    }

    /**
     * Also clears the area, so a later show displays the full background with no hole until a new
     * highlight is set.
     */
    public void hide() {
        setVisibility(View.INVISIBLE);
        resetRect();
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void setShouldHighlightAreaBeClickable(boolean shouldHighlightAreaBeClickable) {
        props.clickable = shouldHighlightAreaBeClickable;
    }

    /**
     * previous is optional. When it is given, it first becomes the area and the drawn bounds, and
     * current is then applied without animation through the Rect overload.
     */
    public void setHighlight(Rect previous, Rect current) {
        if(previous != null) {
            // start from the previous rect before applying the current one
            AnimatableRect oldRect = new AnimatableRect(previous);
            props.rect = oldRect;
            updateBounds(oldRect);
        }
        setHighlight(current);
    }

    public void setPointerViewClickListener(AccessibilityHelper.ClickCallback callback) {
        pointerClickListener = callback;
    }


    /**
     * Rect whose edges can be animated by an {@link ObjectAnimator} through its setters.
     */
    public static class AnimatableRect extends RectF {
        public AnimatableRect(float left, float top, float right, float bottom) {
            super(left, top, right, bottom);
        }

        public AnimatableRect(Rect src) {
            super(src);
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
     * Copies the animated value of one rect edge (0 left, 1 top, 2 right, 3 bottom) into the
     * drawn bounds; the bottom edge also redraws the view.
     */
    private class RectEdgeUpdater implements ValueAnimator.AnimatorUpdateListener {
        private int edgeIndex;

        RectEdgeUpdater(int index) {
            edgeIndex = index;
        }

        /**
         * Only the bottom edge invalidates, which gives one redraw per frame rather than four.
         */
        @Override
        public void onAnimationUpdate(ValueAnimator valueAnimator) {
            dirty = true;
            switch (edgeIndex) {
                case 0:
                    left = (float) valueAnimator.getAnimatedValue() - highlightPadding;
                    break;
                case 1:
                    top = (float) valueAnimator.getAnimatedValue() - highlightPadding;
                    break;
                case 2:
                    right = (float) valueAnimator.getAnimatedValue() + highlightPadding;
                    break;
                case 3:
                    bottom = (float) valueAnimator.getAnimatedValue() + highlightPadding;
                    invalidate(); // draw the view
                    break;
            }
        }
    }

    /**
     * Shape, area, background and clickability of the highlight drawn by {@link NegativeUIView}.
     */
    public static class HighlightProps {
        /**
         * The shape constants select the hole drawn in onDraw. The bgType field declared on this
         * line takes BG_TYPE_DIM or BG_TYPE_RADIAL.
         */
        public static final int SHAPE_CIRCLE = 0; public int bgType;
        public static final int SHAPE_ROUND_RECT = 1;
        public static final int BG_TYPE_DIM = 3;
        public static final int BG_TYPE_RADIAL = 2;
        public int shapeType;
        /**
         * The same object that the animators mutate while a highlight animates, and the area that
         * containsPoint tests.
         */
        public AnimatableRect rect;
        /**
         * Used only when bgType is BG_TYPE_DIM.
         */
        @ColorInt public final int backgroundColor;
        public boolean clickable;

        public HighlightProps(int shape, AnimatableRect rect,
                              @ColorInt int backgroundColor, boolean clickable, int bgType1) {
            this.shapeType = shape;
            this.rect = rect;
            this.backgroundColor = backgroundColor;
            this.clickable = clickable;
            this.bgType = bgType1;
        }
    }

    /**
     * Does not mark the mask dirty or redraw, so the new background appears only at the next
     * rebuild of the mask.
     */
    public void setBgType(int bgType) {
        props.bgType = bgType;
    }

}
