/*
 * Shows a progress shape inflated from a layout into this frame. init tints the shape with the
 * progress background colour from FlowConfigManager, skipping a colour of 0, and starts it at
 * progress 5. setProgress passes later values straight to the shape.
 */
package com.teldalor.android.ui.custom;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.teldalor.android.R;
import com.teldalor.android.SdkCore;
import com.teldalor.android.data.FlowConfigManager;
import com.teldalor.android.ui.shape.JinyBgShapeView;

@SuppressWarnings("WeakerAccess")
public class ProgressView extends FrameLayout
{
    private JinyBgShapeView progressShape;
    private View progressLayout;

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
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater = inflater.cloneInContext(SdkCore.getInstance().getContext());
        // Inflating with this view as root attaches the layout at once, so the returned view is
        // this frame and the lookup searches the inflated children.
        progressLayout = inflater.inflate(R.layout.jiny_layout_progress, this);
        progressShape = (JinyBgShapeView) progressLayout.findViewById(R.id.icon_wrapper);

        applyBgColor();
        progressShape.setProgress(5);
    }

    public void setProgress(int progress) {
        progressShape.setProgress(progress);
    }

    private void applyBgColor() {
        int backgroundColor = FlowConfigManager.getInstance().getProgressBgColor();
        // A colour of 0 leaves the shape's own background colour in place.
        if (backgroundColor == 0)
            return;
        progressShape.setBgColor(backgroundColor);
        progressShape.invalidate();
    }
}
