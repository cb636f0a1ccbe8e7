/*
 * Singleton overlay, built on NegativeUIView, that puts an action button next to a target
 * rectangle. updateBounds lays the button out beside the target and shows it. After the configured
 * pointer delay, it reveals the finger image and starts the pointer animation. A click on the
 * button fires the registered ActionPerformedListener once and hides the button, pointer and
 * finger. The button's manual-sequence icon is tinted with the cached SDK color, and resources
 * resolve against the SDK context.
 */
package com.teldalor.android.ui.custom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.teldalor.android.JinySDKInternal;
import com.teldalor.android.R;
import com.teldalor.android.data.Config;
import com.teldalor.android.ui.drawable.DrawableBuilder;
import com.teldalor.android.ui.drawable.ImageTint;
import com.teldalor.android.utils.JinyUtils;

public class NegativeUIActionView extends NegativeUIView implements View.OnClickListener {

    @SuppressLint("StaticFieldLeak")
    private static volatile NegativeUIActionView instance;
    private View actionButton;
    private CustomAnimationView pointerView;
    private ActionPerformedListener listener;
    private Rect bounds;
    private ImageView manualSequenceImage;
    private View fingerView;

    public static synchronized NegativeUIActionView getInstance() {
        if (instance == null) {
            synchronized (NegativeUIActionView.class) {
                instance = new NegativeUIActionView(JinySDKInternal.getInstance().getApp());
            }
        }
        return instance;
    }

    private NegativeUIActionView(@NonNull Context context) {
        super(context, getDefaultProps());
        mContext = context;
        initView(context);
        enableNegativeTouch();
    }

    private void initView(Context context) {
        // The inflater is cloned into the SDK context, so the button layout and its drawables
        // resolve there. Because the root is null, the button has no layout params until addView
        // assigns the parent's defaults.
        actionButton = LayoutInflater
                .from(context)
                .cloneInContext(
                        JinySDKInternal.getInstance().getContext())
                .inflate(R.layout.jiny_negative_action_button, null);
        // The button starts hidden and only appears once updateBounds has placed it.
        actionButton.setVisibility(INVISIBLE);
        actionButton.setOnClickListener(this);
        addView(actionButton);
        manualSequenceImage = actionButton.findViewById(R.id.img_manual_sequence);
        fingerView = actionButton.findViewById(R.id.img_finger);
        setImageViewManualSequenceColor();
        // findViewById searches this view's whole hierarchy, which includes the action button only
        // after the addView call above.
        pointerView = findViewById(R.id.ripple_view);
        pointerView.setViewAndProperties();
        pointerView.toggleViewVisibility(true);
    }

    @Override
    public void updateBounds(Rect newBounds) {
        // When the target changes, the button, pointer and finger are hidden first so none of them
        // flashes at the old position. The button then reappears right away, while the pointer and
        // finger wait for the delay.
        if (!JinyUtils.isSameRect(bounds, newBounds)) {
            hideActionButton();
        }
        super.updateBounds(new AnimatableRect(newBounds), false);
        layoutActionButton(newBounds);
        showActionButton();
        // show POINTER after defined duration
        (new Handler()).postDelayed(new Runnable() {
            @Override
            public void run() {
                fingerView.setVisibility(VISIBLE);
                // showPointerView starts the animation only if the button is still visible. A hide
                // during the delay therefore suppresses the pulse, although the finger is still
                // made visible.
                showPointerView();
            }
        }, Config.getInstance().getPointerDelay());
        // Stored last, so the next call compares the new target against this one.
        bounds = newBounds;
    }

    private void layoutActionButton(Rect rect) {
        // Measuring with UNSPECIFIED gives the button's natural size, which the margin math below
        // needs.
        actionButton.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) actionButton.getLayoutParams();
        // The margins are in pixels, and the button's right edge lines up with the target's right
        // edge. For a target (100,200,400,300) and a 120x80 button in the top half, leftMargin is
        // 280 and topMargin is 300 + 50 = 350. In the bottom half with top 1500, topMargin is 1500
        // - 50 - 80 = 1370.
        lp.leftMargin = rect.right - actionButton.getMeasuredWidth();
        // place the button below the target when it sits in the top half, above it otherwise
        if (JinyUtils.isInTopHalf(rect)) {
            lp.topMargin = rect.bottom + 50;
        } else
            lp.topMargin = rect.top - 50 - actionButton.getMeasuredHeight();

        lp.width = actionButton.getMeasuredWidth();
        lp.height = actionButton.getMeasuredHeight();
        lp.gravity = Gravity.START | Gravity.TOP;
        actionButton.setLayoutParams(lp);
    }

    public void showActionButton() {
        actionButton.setVisibility(VISIBLE);
    }

    public void showPointerView() {
        if (actionButton.getVisibility() == VISIBLE)
            pointerView.startAnimationForView();
    }

    public void hideActionButton() {
        actionButton.setVisibility(INVISIBLE);
        pointerView.setVisibility(INVISIBLE);
        fingerView.setVisibility(INVISIBLE);
    }

    @Override
    public void onClick(View view) {
        if (listener != null) {
            listener.onActionPerformed();
            // The listener is cleared after firing, so each registered listener fires at most
            // once. Later clicks only hide the button.
            listener = null;
        }
        hideActionButton();
    }

    @Override
    public void hide() {
        super.hide();
        hideActionButton();
    }

    @Override
    public void show() {
        super.show();

        // show() makes the button and pointer visible but leaves the finger as it was.
        actionButton.setVisibility(VISIBLE);
        pointerView.setVisibility(VISIBLE);
    }

    public void setImageViewManualSequenceColor() {
        ImageTint.Tint tint = new DrawableBuilder(
                JinySDKInternal.getInstance().getContext(), R.drawable.ic_jiny_manual_sequence_next, manualSequenceImage)
                .getLayerTint("manual_sequence_bg");
        int customSdkColor = JinySDKInternal.getInstance().getJinyCache().getSdkColor();
        // An SDK color of 0 means none is set, so the drawable keeps its own background color.
        if (customSdkColor == 0) {
            return;
        }
        tint.setColor(customSdkColor);
        manualSequenceImage.invalidate();
    }

    @Override
    public Resources getResources() {
        // Each link is checked for null because the singleton or its context may not exist yet.
        // Resources come from the SDK context only when it differs from this view's context.
        if (JinySDKInternal.getInstance() != null &&
                JinySDKInternal.getInstance().getContext() != null &&
                JinySDKInternal.getInstance().getContext() != getContext()) {
            return JinySDKInternal.getInstance().getContext().getResources();
        }
        return super.getResources();
    }

    public void setActionPerformedListener(ActionPerformedListener actionPerformedListener) {
        this.listener = actionPerformedListener;
    }

    public interface ActionPerformedListener {
        void onActionPerformed();
    }
}
