/*
 * Shows a fixed arrow icon as a square view tinted with the theme's base color. Every constructor
 * runs initArrow after the superclass setup, which loads the drawable through the overridden
 * getResources, tints it via setBaseColor and makes it partly transparent. onMeasure then forces a
 * 40 dp square whatever the layout asks, and show and hide only toggle visibility.
 */
package com.teldalor.android.ui.custom;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.teldalor.android.R;
import com.teldalor.android.config.ThemeConfig;
import com.teldalor.android.util.DisplayUtils;
import com.teldalor.android.ui.drawable.TintedDrawable;
import com.teldalor.android.ui.drawable.TintedDrawableBuilder;

public class ArrowImageView extends ImageView {
    public ArrowImageView(Context context) {
        super(context);
        initArrow();
    }

    public ArrowImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initArrow();
    }

    public ArrowImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initArrow();
    }

    public ArrowImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initArrow();
    }

    private void initArrow() {
        // getResources here is the override below, so the drawable comes from the SDK context's
        // resources whenever that context is set and differs from the view's own.
        setImageDrawable(getResources().getDrawable(R.drawable.ic_jiny_arrow));
        setBaseColor(ThemeConfig.getInstance().getBaseColor());
        setAlpha(0.8f);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The parent's measure specs are ignored; 40 dp is converted to pixels for the current
        // display and used for both width and height.
        int size = DisplayUtils.dpToPx(getContext(), 40);
        setMeasuredDimension(size, size);
    }

    // Prefer the SDK context's resources when it differs from the view's own context.
    @Override
    public Resources getResources() {
        if (com.teldalor.android.JinySdk.getInstance() != null
                && com.teldalor.android.JinySdk.getInstance().getContext() != null
                && com.teldalor.android.JinySdk.getInstance().getContext() != getContext()) {
            return com.teldalor.android.JinySdk.getInstance().getContext().getResources();
        }

        return super.getResources();
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    /**
     * GONE, unlike INVISIBLE, also frees the arrow's space in the layout.
     */
    public void hide(){
        setVisibility(GONE);
    }

    public void setBaseColor(int baseColor){
        TintedDrawable.Builder builder =
                new TintedDrawableBuilder(com.teldalor.android.JinySdk.getInstance().getContext(), R.drawable.ic_jiny_arrow, this)
                        .withTag("arrow_base");

        // A base color of 0 counts as unset, so setColor and the redraw are skipped.
        if(baseColor == 0) return;
        builder.setColor(baseColor);
        invalidate();
    }
}
