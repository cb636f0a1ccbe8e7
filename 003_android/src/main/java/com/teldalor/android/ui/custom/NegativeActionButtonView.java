/*
 * A single reused overlay that places a tappable button beside a target rect and, after a delay,
 * adds a hint: either a drawable ripple or a finger with a custom ripple. showAt positions and
 * shows the button and posts the delayed hint. hide makes every part invisible and stops the
 * drawable ripple. A generation counter shared between showAt and its posted task stops a hint
 * from appearing for a rect that has since been replaced. A click runs the pointer and action
 * listeners once each, then hides the button.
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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.teldalor.android.R;
import com.teldalor.android.SdkCore;
import com.teldalor.android.m.PlaybackSession;
import com.teldalor.android.q.PointerInteraction;
import com.teldalor.android.q.SystemTime;
import com.teldalor.android.ui.shape.JinyBgShapeView;

/**
 * Negative action button shown next to a target rect, with a finger and ripple hint
 */
public class NegativeActionButtonView extends NegativeUIView implements View.OnClickListener {

    private View pointerView;
    @SuppressLint("StaticFieldLeak")
    private static volatile NegativeActionButtonView instance = null;

    private CustomAnimationView rippleView;
    private ImageView rippleImageView;
    private Animatable avdAnimation;
    private ActionPerformedListener actionListener;
    private PointerInteraction.PointerViewClickListener pointerClickListener;
    private Rect lastRect;
    private JinyBgShapeView bgShapeView;
    private View fingerView;
    /**
     * Goes up each time showAt gets a rect different from the last one; a posted hint task acts
     * only if the value it captured still matches.
     */
    private int showGeneration;

    /**
     * The first call creates the view; later calls give the existing view the current application
     * context instead of building a new one.
     */
    public static synchronized NegativeActionButtonView getInstance() {
        Context context = SdkCore.getInstance().getApplication();
        if (instance == null) {
            synchronized (NegativeActionButtonView.class) {
                instance = new NegativeActionButtonView(context);
            }
        } else {
            instance.updateContext(context); // Update context for resources references
        }

        return instance;
    }

    private NegativeActionButtonView(@NonNull Context context) {
        super(context, NegativeUIView.getDefaultProps());
        initViews(context);
        hideAll();
    }

    private void initViews(Context context) {
        pointerView = LayoutInflater.from(context).cloneInContext(SdkCore.getInstance().getContext()).inflate(R.layout.jiny_negative_action_button, null);
        pointerView.setVisibility(View.INVISIBLE);
        pointerView.setOnClickListener(this);
        addView(pointerView);
        bgShapeView = pointerView.findViewById(R.id.img_manual_sequence);
        fingerView = pointerView.findViewById(R.id.img_finger);
        updateColor();
        // Looked up from this view and its children, which include the inflated button added
        // above.
        rippleView = findViewById(R.id.ripple_view);
        rippleView.prepare();
        rippleImageView = findViewById(R.id.jiny_avd_ripple_view);
        // hide checks and stops this reference, and startRippleAnimation restarts it.
        avdAnimation = (Animatable) rippleImageView.getDrawable();
    }

    private void startRippleAnimation() {
        if (avdAnimation != null) {
            avdAnimation.start();
        }
        // On API 23 and up the ripple loops: each end restarts it while the ripple image is still
        // visible, so hide, which makes the image invisible, ends the loop. Old callbacks are
        // cleared first so that repeated shows keep only one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Drawable drawable = rippleImageView.getDrawable();
            ((Animatable2) drawable).clearAnimationCallbacks();
            ((Animatable2) drawable).registerAnimationCallback(new Animatable2.AnimationCallback() {
                @Override
                public void onAnimationStart(Drawable drawable) {
                    super.onAnimationStart(drawable);
                }

                @Override
                public void onAnimationEnd(Drawable drawable) {
                    super.onAnimationEnd(drawable);
                    if (avdAnimation != null && rippleImageView.getVisibility() == VISIBLE) {
                        avdAnimation.start();
                    }
                }
            });
        }
    }

    /**
     * The button is a 100 dp square whose right edge lines up with the rect's right edge. It sits
     * just below a rect in the upper half, otherwise above it with a further 5 dp gap. At density
     * 2 (a 200 px square, a 10 px gap), a rect from (300,400) to (500,600) gives leftMargin 300,
     * and topMargin 600 below or 400 - 200 - 10 = 190 above.
     */
    private void updateLayout(Rect rect) {
        int dimen = SystemTime.dpToPx(getContext(), 100);
        int m = SystemTime.dpToPx(getContext(), 5);
        LayoutParams params = (LayoutParams) pointerView.getLayoutParams();

        params.leftMargin = rect.right - dimen;
        if (SystemTime.isInUpperHalf(rect)) {
            params.topMargin = rect.bottom;
        } else {
            params.topMargin = rect.top - dimen - m;
        }
        params.width = dimen;
        params.height = dimen;
        params.gravity = Gravity.START | Gravity.TOP;
        pointerView.setLayoutParams(params);
    }

    /*
     * Shows the action button next to rect
     * */
    @Override
    public void showAt(Rect rect) {
        // A new rect hides the current hint first, so the finger and ripple return only after the
        // delay at the new position; a repeated call with the same rect leaves the running hint as
        // it is.
        if (!SystemTime.isSameRect(lastRect, rect)) {
            showGeneration++;
            hide();
        }
        super.updateRect(new AnimatableRect(rect), false);
        updateLayout(rect);
        showPointer();
        // Handler() binds to the calling thread's looper, so showAt must run on a looper thread
        // such as the main thread. Posts made for an earlier rect do nothing when they run.
        final int generation = showGeneration;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (generation == showGeneration && pointerView.getVisibility() == VISIBLE) {
                    // The drawable ripple is used only when the session flag is on and the legacy
                    // ripple is not requested; otherwise the finger and the custom ripple view are
                    // shown.
                    if (PlaybackSession.getInstance().isFlagEnabled("force_discovery_hand_ripple") && !SystemTime.useLegacyRipple()) {
                        rippleImageView.setVisibility(VISIBLE);
                        startRippleAnimation();
                    } else {
                        fingerView.setVisibility(View.VISIBLE);
                        rippleView.setVisibility(VISIBLE);
                        rippleView.startRipple(); // start ripple animation
                    }
                }
            }
        }, PlaybackSession.getInstance().getRippleDelay()); // ripple delay

        // Stored after the task is posted, so the next call compares against this rect.
        lastRect = rect;
    }

    @Override
    public void showPointer() {
        pointerView.setVisibility(View.VISIBLE);
    }

    @Override
    public void hide() {
        pointerView.setVisibility(View.INVISIBLE);
        rippleView.setVisibility(View.INVISIBLE);
        fingerView.setVisibility(View.INVISIBLE);
        rippleImageView.setVisibility(View.INVISIBLE);
        if (avdAnimation != null) {
            if (avdAnimation.isRunning()) {
                avdAnimation.stop();
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Both listeners are one-shot: each is cleared after it fires, so a second tap before new
        // listeners are set only hides the view. The pointer listener fires before the action
        // listener.
        if (pointerClickListener != null) {
            pointerClickListener.onPointerViewClicked();
            pointerClickListener = null;
        }

        if (actionListener != null) {
            actionListener.onActionPerformed();
            actionListener = null;
        }

        hide();
    }

    @Override
    public void reset() {
        super.reset();
        hide();
    }

    @Override
    public void show() {
        super.show();
        pointerView.setVisibility(View.VISIBLE);
    }

    @Override
    public void updateColor() {
        int color = SdkCore.getInstance().getSettings().getPrimaryColor();
        // Zero is treated as no configured color and leaves the current background color
        // unchanged.
        if (color == 0) {
            return;
        }
        bgShapeView.setBgColor(color);
        // Update colors
        bgShapeView.invalidate();
    }

    @Override
    public Resources getResources() {
        return SystemTime.getResources(getContext());
    }

    @Override
    public void setPointerViewClickListener(PointerInteraction.PointerViewClickListener listener) {
        pointerClickListener = listener;
    }

    public void setActionPerformedListener(ActionPerformedListener listener) {
        actionListener = listener;
    }

    public interface ActionPerformedListener {
        void onActionPerformed();
    }
}
