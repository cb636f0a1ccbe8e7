package com.teldalor.android.ui.shape;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.teldalor.android.R;
import com.teldalor.android.SdkCore;
import com.teldalor.android.util.DisplayUtils;

/**
 * Frame layout drawing a shaped background, optionally overlaid with a wave progress
 */

public class JinyBgShapeView extends FrameLayout {
    /**
     * Progress drawable for this view. Is shown only when {@link #showProgress} set to true
     */
    private ProgressDrawable progressDrawable;
    BgShapeDrawable bgShape;
    private boolean showProgress = false;
    private Context context;

    public JinyBgShapeView(@NonNull Context context) {
        super(context);
        init(context, null);
    }

    public JinyBgShapeView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public JinyBgShapeView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * Initializes the drawables from the view's attributes
     *
     * @param context
     * @param attrs
     */
    private void init(Context context, AttributeSet attrs) {
        this.context = context;
        // Null attrs (a view built in code) give the defaults below.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.JinyBgShapeView);
        int borderWidth = array.getDimensionPixelSize(R.styleable.JinyBgShapeView_jiny_borderWidth, 0);
        int borderColor = array.getColor(R.styleable.JinyBgShapeView_jiny_borderColor, Color.parseColor("#4DFFFFFF"));
        // Resolved through the overridden getResources, so the default color comes from the
        // localized resources.
        int bgColor = array.getColor(R.styleable.JinyBgShapeView_jiny_bgColor, getResources().getColor(R.color.colorPrimary));

        int shape = array.getInt(R.styleable.JinyBgShapeView_jiny_shape, 0);
        boolean shadowEnable = array.getBoolean(R.styleable.JinyBgShapeView_jiny_enableShadow, false);

        array.recycle();
        setOutlineProvider(new ShapeOutlineProvider());
        bgShape = new BgShapeDrawable(bgColor, borderWidth, borderColor, shape, shadowEnable);
        // Nothing has changed showProgress yet when init runs from a constructor, so construction
        // always starts with the plain shape as background.
        if (!showProgress) {
            setBackground(bgShape);
        } else {
            progressDrawable = new ProgressDrawable(bgShape);
            setBackground(progressDrawable);
        }
    }

    /**
     * Show/hide progress drawable on top of {@link #bgShape}. Does not initialize the progress
     * drawable if set to false ever unless {@link #setProgress(int)} is called
     *
     * @param showProgress true for showing otherwise false
     */
    public void setShowProgress(boolean showProgress) {
        // Repeated calls with the same value do nothing, so the progress drawable is built at most
        // once.
        if (this.showProgress == showProgress)
            return;
        this.showProgress = showProgress;
        if (!this.showProgress) {
            setBackground(bgShape);
            invalidate();
            return;
        }

        // Built lazily around the same bgShape, so later color changes show in both drawables.
        if (progressDrawable == null) {
            progressDrawable = new ProgressDrawable(bgShape);
        }
        setBackground(progressDrawable);
    }

    /**
     * Set Progress for the view and start showing {@link #progressDrawable}
     *
     * @param value progress from 0 to 100
     */
    public void setProgress(int value) {
        setShowProgress(true);
        // Values under 30 are raised to 30; e.g. 10 becomes level 30, which ProgressDrawable reads
        // as a 0.3 fill.
        if (value < 30) {
            value = 30;
        }
        progressDrawable.setLevel(value);
    }

    public void setBorderWidth(float width) {
        bgShape.setBorderWidth(width);
        setBackground(showProgress ? progressDrawable : bgShape);
    }

    public void setBorderColor(@ColorInt int color) {
        bgShape.setBorderColor(color);
        setBackground(showProgress ? progressDrawable : bgShape);
    }

    public void setBgColor(@ColorInt int color) {
        bgShape.setBgColor(color);
        if (!showProgress)
            setBackground(bgShape);
        else
            setBackground(progressDrawable);
    }

    public void setShadowEnabled(boolean enabled) {
        if (enabled) {
            // The shadow follows the outline from the ShapeOutlineProvider set in init.
            setElevation(DisplayUtils.dpToPx(SdkCore.getInstance().getApplication(), 6));
        } else {
            setElevation(0);
        }
    }

    public void scaleNormal() {
        setScale(1);
    }

    private void setScale(float scale) {
        setScaleX(scale);
        setScaleY(scale);
    }

    public void scaleDown() {
        setScale(0.7f);
    }

    @Override
    public Resources getResources() {
        return DisplayUtils.getLocalizedResources(getContext());
    }

    public void hide() {
        setVisibility(GONE);
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public Rect getAbsoluteBounds() {
        Rect rect = new Rect();
        // Only the visible part, in root view coordinates; the boolean result is dropped.
        getGlobalVisibleRect(rect);
        return rect;
    }

    public boolean isShowProgress() {
        return showProgress;
    }
}
