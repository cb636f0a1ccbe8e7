/*
 * Shows a tappable action button next to a highlighted rectangle, then after a delay adds a finger
 * and ripple cue drawing attention to it. getInstance keeps one shared view and passes the
 * application context to init on every call after the first. setHighlight follows a fixed order.
 * On a new rect it hides the old button and cues. It then lays the button out at the rect, makes
 * it visible and posts the cue reveal. A counter makes reveals posted for an older rect do
 * nothing. A tap runs each registered listener once, clears it and hides everything.
 */
package com.teldalor.android.ui.custom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Animatable2;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.teldalor.android.R;
import com.teldalor.android.SdkCore;
import com.teldalor.android.accessibility.DisplayUtils;
import com.teldalor.android.accessibility.PointerClickUtils;
import com.teldalor.android.data.FlowConfigManager;
import com.teldalor.android.ui.shape.JinyBgShapeView;

public class ActionPointerView extends NegativeUIView implements View.OnClickListener {
    /**
     * One-shot: onClick runs it and then sets it to null, so it must be set again for each action.
     */
    private PointerClickUtils.PointerClickListener pointerListener;
    private ActionPerformedListener actionPerformedListener;
    @SuppressLint("StaticFieldLeak")
    private static volatile ActionPointerView instance2;
    private View actionButton;
    private JinyBgShapeView bgShape;
    private CustomAnimationView customRippleView;
    private ImageView rippleImage;
    private View fingerView;
    private Animatable rippleAnimation;
    /**
     * The rect from the previous setHighlight call, compared with the next one to decide whether
     * pending reveals are invalidated.
     */
    private Rect highlightBounds;
    /**
     * Bumped on every rect change. A posted reveal keeps the value from when it was posted and
     * skips if the two differ.
     */
    private int revealGeneration;

    /**
     * The first call builds the view. Later calls reuse it and re-run init with the application
     * context instead of building a new one.
     */
    public synchronized static ActionPointerView getInstance() {
        Context context = SdkCore.getInstance().getApplication();
        if (instance2 == null) {
            synchronized (ActionPointerView.class) {
                instance2 = new ActionPointerView(context);
            }
        } else {
            instance2.init(context);
        }
        return instance2;
    }

    private ActionPointerView(@NonNull Context context) {
        super(context, getDefaultProps());
        this.context = context;
        setupViews(context);
        disableDismissOnTouch();
    }

    private void setupViews(Context context) {
        // The inflater is cloned onto SdkCore's context, so the layout's resources are looked up
        // through that context.
        LayoutInflater inflater = LayoutInflater.from(context).cloneInContext(SdkCore.getInstance().getContext());
        actionButton = inflater.inflate(R.layout.jiny_negative_action_button, null);
        // Starts hidden. Only show, resetHighlight or setHighlight make it visible.
        actionButton.setVisibility(View.INVISIBLE);
        actionButton.setOnClickListener(this);
        addView(actionButton);
        bgShape = (JinyBgShapeView) actionButton.findViewById(R.id.img_manual_sequence);
        fingerView = actionButton.findViewById(R.id.img_finger);
        applyBgColor();
        // Started once here. The delayed reveal only makes it visible and resumes it, and hide2
        // only hides it.
        customRippleView = (CustomAnimationView) findViewById(R.id.ripple_view);
        customRippleView.startAnimation();
        rippleImage = (ImageView) findViewById(R.id.jiny_avd_ripple_view);
        // Null when the image has no drawable; every later use checks for that.
        rippleAnimation = (Animatable) rippleImage.getDrawable();
    }

    @Override
    public void setHighlight(final Rect rect) {
        // With the same rect the generation is kept, so reveals posted by earlier calls for that
        // rect still run.
        if (!DisplayUtils.isSameRect(highlightBounds, rect)) {
            revealGeneration++;
            hide2();
        }
        super.setHighlightRect(new AnimatableRect(rect), false);
        layoutAround(rect);
        // The button is made visible before the post is queued, so the check in run passes unless
        // something hides the button during the delay.
        resetHighlight();
        Handler handler = new Handler();
        // Ripples appear only if the button is still visible when the delay ends, so a hide2 in
        // between suppresses them. Posts made for an earlier rect do nothing when they run.
        final int generation = revealGeneration;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (generation == revealGeneration && actionButton.getVisibility() == VISIBLE) {
                    // The finger and custom ripple are used when the flag is off or the device is
                    // before Nougat. The animated ripple image is used only when the flag is on
                    // and the device is Nougat or later.
                    if (!FlowConfigManager.getInstance().isFeatureEnabled("force_discovery_hand_ripple") || DisplayUtils.isBeforeNougat()) {
                        fingerView.setVisibility(VISIBLE);
                        customRippleView.setVisibility(View.VISIBLE);
                        customRippleView.resumeAnimation();
                    } else {
                        rippleImage.setVisibility(View.VISIBLE);
                        startRippleAnimation();
                    }
                }
            }
        }, FlowConfigManager.getInstance().getPointerDelay());
        // Stored after posting, so this call's own comparison used the previous rect.
        highlightBounds = rect;

    }

    /**
     * Before API 23 the drawable plays once. From API 23 the end callback restarts it while the
     * image is visible, so hide2 ends the loop by hiding the image.
     */
    private void startRippleAnimation() {
        if (rippleAnimation != null) {
            rippleAnimation.start();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Only one looping callback stays registered on the same drawable.
            Animatable2 animatable2 = (Animatable2) rippleImage.getDrawable();
            animatable2.clearAnimationCallbacks();
            animatable2.registerAnimationCallback(new Animatable2.AnimationCallback() {
                @Override
                public void onAnimationStart(Drawable drawable) {
                    super.onAnimationStart(drawable);
                }

                @Override
                public void onAnimationEnd(final Drawable drawable) {
                    super.onAnimationEnd(drawable);
                    if (rippleAnimation != null && rippleImage.getVisibility() == View.VISIBLE)
                        rippleAnimation.start();
                }
            });
        }
    }

    // Places the action button at the highlight's right edge, below it in the top half and above it otherwise.
    private void layoutAround(Rect rect) {
        // Example: if dpToPx gives 200 and 10 and the rect is (300, 400, 700, 500), leftMargin is
        // 700 - 200 = 500. In the top half topMargin is 500. Otherwise it is 400 - 200 - 10 = 190.
        int elementSize = DisplayUtils.dpToPx(getContext(), 100);
        int margin = DisplayUtils.dpToPx(getContext(), 5);

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) actionButton.getLayoutParams();
        layoutParams.leftMargin = rect.right - elementSize;

        if (DisplayUtils.isInTopHalf(rect)) {
            layoutParams.topMargin = rect.bottom;
        } else {
            layoutParams.topMargin = rect.top - elementSize - margin;
        }
        layoutParams.width = elementSize;
        layoutParams.height = elementSize;
        layoutParams.gravity = Gravity.TOP | Gravity.START;

        actionButton.setLayoutParams(layoutParams);
    }

    /**
     * Shows only the button; the finger and ripples come from the delayed reveal.
     */
    public void resetHighlight() {
        actionButton.setVisibility(View.VISIBLE);
    }

    /**
     * Hiding the button also makes any pending reveal skip, since run checks the button's
     * visibility.
     */
    public void hide2() {
        actionButton.setVisibility(View.INVISIBLE);
        customRippleView.setVisibility(View.INVISIBLE);
        fingerView.setVisibility(View.INVISIBLE);
        rippleImage.setVisibility(View.INVISIBLE);
        if (rippleAnimation != null && rippleAnimation.isRunning()) {
            rippleAnimation.stop();
        }
    }


    /**
     * A second tap before listeners are set again only hides the view.
     */
    @Override
    public void onClick(View v) {
        if (pointerListener != null) {
            pointerListener.onAction();
            pointerListener = null;
        }
        if (actionPerformedListener != null) {
            actionPerformedListener.onActionPerformed();
            actionPerformedListener = null;
        }
        hide2();
    }

    @Override
    public void hide() {
        super.hide();
        hide2();
    }

    @Override
    public void show() {
        super.show();
        actionButton.setVisibility(View.VISIBLE);
    }

    public void applyBgColor() {
        int iconColor = FlowConfigManager.getInstance().getIconFaceColor();
        // Zero is treated as no configured color and leaves the shape as it is.
        if (iconColor == 0) return;
        bgShape.setBgColor(iconColor);
        bgShape.invalidate();
    }

    @Override
    public Resources getResources() {
        return DisplayUtils.getSafeResources(getContext());
    }

    @Override
    public void setPointerViewClickListener(PointerClickUtils.PointerClickListener listener) {
        this.pointerListener = listener;
    }

    public void setActionPerformedListener(ActionPerformedListener listener) {
        this.actionPerformedListener = listener;
    }

    public interface ActionPerformedListener {
        void onActionPerformed();
    }
}
