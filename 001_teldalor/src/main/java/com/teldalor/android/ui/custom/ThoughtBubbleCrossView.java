/*
 * ImageView showing a cross icon, laid out for a LinearLayout parent: wrap-content size, aligned
 * to the end, centered vertically and with a 5 dp bottom margin.
 */
package com.teldalor.android.ui.custom;

import android.content.Context;
import android.content.res.Resources;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.teldalor.android.Jiny;
import com.teldalor.android.R;
import com.teldalor.android.utils.AppUtils;

public class ThoughtBubbleCrossView extends ImageView {
    public ThoughtBubbleCrossView(Context context) {
        super(context);
        init();
    }

    private void init() {
        // Loads through the overridden getResources, that is AppUtils' resources, during
        // construction.
        setImageDrawable(getResources().getDrawable(R.drawable.ic_jiny_thought_bubble_cross));
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        // The margin is converted with Jiny's application context rather than this view's context.
        layoutParams.bottomMargin = AppUtils.dpToPx(Jiny.getApplication(), 5);
        setLayoutParams(layoutParams);
    }

    @Override
    public Resources getResources() {
        return AppUtils.getAppResources(getContext());
    }
}
