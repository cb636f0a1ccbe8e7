/*
 * An ImageView that shows the thought-bubble cross icon. Every constructor lays it out for a
 * LinearLayout parent: wrap-content size, placed at the end and vertically centered, with a 5dp
 * bottom margin. Resource lookups go to the SDK context whenever that context differs from the
 * view's own. show and hide switch between VISIBLE and GONE.
 */
package com.teldalor.android.ui.custom;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.teldalor.android.Jiny;
import com.teldalor.android.R;
import com.teldalor.android.utils.AppUtils;

public class CrossImageView extends ImageView {
    public CrossImageView(Context context) {
        super(context);
        setupLayout();
    }

    public CrossImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setupLayout();
    }

    public CrossImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupLayout();
    }

    public CrossImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setupLayout();
    }

    private void setupLayout() {
        setImageDrawable(getResources().getDrawable(R.drawable.ic_jiny_thought_bubble_cross));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        // The dp-to-pixel conversion uses the Application context, not the view's context.
        params.bottomMargin = AppUtils.dpToPx(Jiny.getApplication(), 5);
        setLayoutParams(params);
    }

    @Override
    public Resources getResources() {
        // setupLayout runs inside the constructors and calls getResources. The drawable therefore
        // loads from Jiny.getContext() whenever that context exists and is not the view's own
        // context.
        if (Jiny.getContext() != null &&
                Jiny.getContext() != getContext()) {
            return Jiny.getContext().getResources();
        }
        return super.getResources();
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        // GONE also frees the view's space in the LinearLayout, so neighboring views close the
        // gap.
        setVisibility(GONE);
    }

}
