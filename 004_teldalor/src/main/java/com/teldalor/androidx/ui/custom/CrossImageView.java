/*
 * An ImageView that always shows the cross drawable and carries its own LinearLayout parameters:
 * wrap-content size, centred vertically at the end edge, with a 5 dp bottom margin. Each
 * constructor ends in setup, which loads the drawable through the overridden getResources. show
 * and hide switch between VISIBLE and GONE, so a hidden cross frees its layout space.
 */
package com.teldalor.androidx.ui.custom;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.teldalor.android.Jiny;
import com.teldalor.android.R;
import com.teldalor.android.utils.AppUtils;

public class CrossImageView extends ImageView {

    public CrossImageView(Context context) {
        super(context);
        setup();
    }

    public CrossImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public CrossImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup();
    }

    public CrossImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setup();
    }

    private void setup() {
        // getResources is overridden below, so the drawable comes from Jiny's context whenever
        // that context differs from the view's own.
        Drawable drawable = getResources().getDrawable(R.drawable.ic_jiny_thought_bubble_cross);
        setImageDrawable(drawable);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.END;
        layoutParams.bottomMargin = AppUtils.dpToPx(Jiny.getApplication(), 5);
        setLayoutParams(layoutParams);
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }

    @Override
    public Resources getResources() {
        // Falls back to the view's own resources when Jiny has no context or Jiny's context is
        // this view's context.
        if (Jiny.getContext() != null && Jiny.getContext() != getContext()) {
            return Jiny.getContext().getResources();
        }
        return super.getResources();
    }
}
