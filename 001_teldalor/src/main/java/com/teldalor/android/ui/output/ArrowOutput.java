/*
 * Shows an inflated arrow view over a target rectangle inside the current activity's root frame.
 * The constructor inflates the view and attaches it hidden. Callers then size and place it with
 * layoutPointer or layoutPointerAt, which also turns the arrow for a given position, and make it
 * visible with show. Taps on the arrow go to an optional ArrowClickCallback, and handleClick
 * either scrolls the target into view or acts on the tap.
 */
package com.teldalor.android.ui.output;

import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.teldalor.android.R;
import com.teldalor.android.SdkCore;
import com.teldalor.android.data.FlowConfigManager;
import com.teldalor.android.ui.shape.JinyBgShapeView;
import com.teldalor.android.util.DisplayUtils;

/**
 * Arrow pointer view
 */
public class ArrowOutput extends OutputBase {
    private View root;
    private JinyBgShapeView arrowView;
    private ArrowClickCallback callback;
    /**
     * Forwards taps on the arrow to the callback; with no callback set, a tap does nothing.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (null != callback) {
                callback.onArrowClick();
            }
        }
    };

    ArrowOutput() {
        initView();
    }

    public void initView() {
        // Inflating with a null parent leaves root without layout params until attachView adds it
        // to the root frame, which is why the layout methods check for null.
        root = LayoutInflater.from(getContext()).cloneInContext(SdkCore.getInstance().getContext())
                .inflate(R.layout.jiny_arrow_layout, null);
        arrowView = root.findViewById(R.id.img_arrow_wrapper);
        arrowView.setOnClickListener(clickListener);
        // Hidden before attaching so the arrow stays invisible until show is called.
        hide();
        attachView(root);
        arrowView.setBgColor(FlowConfigManager.getInstance().getArrowBaseColor());
    }

    @Override
    public void hide() {
        root.setVisibility(View.GONE);
        arrowView.hide();
    }

    @Override
    public void show() {
        root.setVisibility(View.VISIBLE);
        arrowView.show();
    }

    @Override
    public void layoutPointer(Rect parent, Rect target) {
        int widthDp = 60;
        int heightDp = 70;
        root.measure(View.MeasureSpec.EXACTLY, View.MeasureSpec.UNSPECIFIED);
        // root sits in a FrameLayout once added; a root never added has no params, and nothing
        // to place.
        FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) root.getLayoutParams();
        if (flp == null) return;

        flp.width = DisplayUtils.dpToPx(getContext(), widthDp);
        flp.height = DisplayUtils.dpToPx(getContext(), heightDp);

        flp.topMargin = target.top;
        // When not left-aligned, the arrow's left edge meets target.left. When left-aligned, its
        // right edge meets target.right, so a right of 900 and a width of 180 px give leftMargin
        // 720.
        if (!FlowConfigManager.getInstance().isLeftAlign()) {
            flp.leftMargin = target.left;
        } else {
            flp.leftMargin = target.right - flp.width;
        }

        flp.gravity = Gravity.TOP | Gravity.START;
        root.setLayoutParams(flp);
    }

    @Override
    public void layoutPointerAt(Rect parentBounds, Rect target, int position) {
        int widthDp = 60;
        int heightDp = 70;
        root.measure(View.MeasureSpec.EXACTLY, View.MeasureSpec.UNSPECIFIED);
        FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) root.getLayoutParams();
        if (flp == null) return;
        flp.width = DisplayUtils.dpToPx(getContext(), widthDp);
        flp.height = DisplayUtils.dpToPx(getContext(), heightDp);

        flp.topMargin = target.top;
        if (!FlowConfigManager.getInstance().isLeftAlign()) {
            flp.leftMargin = target.left;
        } else {
            flp.leftMargin = target.right - flp.width;
        }

        flp.gravity = Gravity.TOP | Gravity.START;

        rotateArrow(position);
        root.setLayoutParams(flp);
    }

    /**
     * Only positions 2 and 4 change the rotation: 2 turns an unrotated arrow to 180 degrees and 4
     * turns a 180 degree arrow back to 0. Any other rotation or position is left as is.
     */
    public void rotateArrow(int arrowPosition) {
        switch (arrowPosition) {
            case 2:
                if (arrowView.getRotation() == 0) {
                    arrowView.setRotation(180f);
                }
                break;
            case 4:
                if (arrowView.getRotation() == 180f) {
                    arrowView.setRotation(0f);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void remove() {
        detachView(root);
    }

    public void setArrowClickCallback(ArrowClickCallback callback) {
        this.callback = callback;
    }

    /**
     * When scrollToVisible starts a scroll, nothing else happens. Otherwise a position other than
     * 1 sends the jiny_arrow_click event through the web bridge, unless DisplayUtils says to
     * simulate a click. In that case, and always for position 1, a click is simulated on the
     * current activity.
     */
    public void handleClick(int arrowPosition, Rect nativeNodeRect, View rootView) {
        if (scrollToVisible(nativeNodeRect, rootView)) {
            return;
        }

        if (arrowPosition != 1 && !DisplayUtils.shouldSimulateClick()) {
            SdkCore.getInstance().getWebBridge().sendEvent("jiny_arrow_click");
        } else {
            // simulate a click on the current activity
            DisplayUtils.simulateClick(SdkCore.getInstance().getLifecycleTracker().getCurrentActivity());
        }
    }

    public interface ArrowClickCallback {
        void onArrowClick();
    }
}
