/*
 * Shows a download indicator made of a progress bar, a localised loading text and a repeating
 * slide-down animation on an image. The layout is inflated through the SDK's resource context.
 * setLoadingText looks up the text for a locale id in ConfigStore.
 */
package com.teldalor.androidx.ui.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.teldalor.androidx.JinySdkCore;
import com.teldalor.androidx.R;
import com.teldalor.androidx.config.ConfigStore;
import com.teldalor.androidx.config.data.locale.LocaleEntry;

public class ProgressView extends FrameLayout {
    private View contentView;
    private ProgressBar progressBar;
    private TextView loadingText;


    public ProgressView(Context context) {
        super(context);
        init(context);
    }

    public ProgressView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ProgressView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // Inflating with this as the parent attaches the layout and returns this view, so
        // contentView is the ProgressView itself and show and hide change its own visibility.
        contentView = LayoutInflater.from(context).cloneInContext(JinySdkCore.getInstance().getResourceContext()).inflate(R.layout.jiny_layout_progress, this);
        progressBar = contentView.findViewById(R.id.progress);
        loadingText = contentView.findViewById(R.id.text_loading);

        Animation fromTopToBottom = AnimationUtils.loadAnimation(context, R.anim.jiny_repeat_slide_down_and_fade_out);
        findViewById(R.id.img_downloading).startAnimation(fromTopToBottom);
    }

    public void show() {
        contentView.setVisibility(VISIBLE);
    }

    public void hide() {
        contentView.setVisibility(GONE);
    }


    public void setProgress(int progress) {
        progressBar.setProgress(progress);
    }

    public void setLoadingText(String currentSelectedLocaleId) {

        LocaleEntry entry = ConfigStore.getInstance().getLocaleEntry(currentSelectedLocaleId);
        // An unknown locale id leaves the current text unchanged.
        if (entry == null)
            return;

        loadingText.setText(entry.getLoadingText());
    }
}
