package com.teldalor.android.ui.custom;

import android.content.Context;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.teldalor.android.R;
import com.teldalor.android.Jiny;
import com.teldalor.android.utils.AppUtils;

/**
 * A close icon overlapping the thought bubble layout
 */
public class ThoughtBubbleCloseView extends ImageView {


    public ThoughtBubbleCloseView(Context context) {
        super(context);
        setupCloseIcon();
    }

    /**
     * Called to setup required image and its layout params
     */
    private void setupCloseIcon() {
        /*
         * Get the resources for this view
         */
        Resources r = getResources();

        // getResources() is overridden below, so this drawable comes from
        // AppUtils.getAppResources. The override already applies during the constructor, because
        // it only needs getContext().
        setImageDrawable(r.getDrawable(R.drawable.ic_jiny_thought_bubble_cross));

        /*
         * Setup the layout params for the close icon
         */
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // These params take effect only under a LinearLayout parent. END follows the layout
        // direction, so in RTL layouts the icon sits on the left.
        layoutParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        // The 5dp value is converted with the application's display metrics.
        layoutParams.bottomMargin = AppUtils.dpToPx(Jiny.getApplication(), 5);
        setLayoutParams(layoutParams);
    }

    @Override
    public Resources getResources() {
        return AppUtils.getAppResources(getContext());
    }
}
