/*
 * Draws an arrow image from the SDK's drawable at a fixed 40dp size and 80% opacity, tinting its
 * base part with the configured arrow colour. Every constructor runs init. getResources is
 * overridden so the drawable loads from the SDK's resource context when that context is set and
 * differs from the view's own. show and hide switch the view between VISIBLE and GONE.
 */
package com.teldalor.androidx.ui.custom;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.teldalor.androidx.JinySdkCore;
import com.teldalor.androidx.R;
import com.teldalor.androidx.config.ConfigStore;
import com.teldalor.androidx.utils.DensityUtils;
import com.teldalor.androidx.ui.drawable.DrawableTinter;
import com.teldalor.androidx.ui.drawable.TintedDrawable;

/**
 * This is the custom arrow view
 */

public class ArrowImageView extends ImageView {

    public ArrowImageView(Context context) {
        super(context);
        init();
    }

    public ArrowImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ArrowImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public ArrowImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * The getResources call here goes through the override below, so the drawable comes from the
     * SDK's resource context when available; setBaseColor then tints it.
     */
    private void init() {
        setImageDrawable(getResources().getDrawable(R.drawable.ic_jiny_arrow));
        setBaseColor(ConfigStore.getInstance().getArrowColor());
        setAlpha(0.8f);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The sizes super computed are discarded: the view always measures as a square of 40dp
        // converted through DensityUtils, whatever the layout specs ask for.
        int size = DensityUtils.dpToPx(getContext(), 40);
        setMeasuredDimension(size, size);
    }


    //Uses the resources of the SDK's context when it differs from the view's own context
    @Override
    public Resources getResources() {
        if (JinySdkCore.getInstance() != null
                && JinySdkCore.getInstance().getResourceContext() != null
                && JinySdkCore.getInstance().getResourceContext() != this.getContext()
        )
            return JinySdkCore.getInstance().getResourceContext().getResources();


        return super.getResources();
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }


    public void setBaseColor(int color) {
        TintedDrawable.Part colorizer = new DrawableTinter(JinySdkCore.getInstance().getResourceContext(), R.drawable.ic_jiny_arrow, this)
                .findPart("arrow_base");
        // A colour of 0 leaves the drawable as loaded and untinted; the part lookup above still
        // runs first.
        if (color == 0)
            return;
        colorizer.setColor(color);
        invalidate();

    }
}
