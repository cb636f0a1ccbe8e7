/*
 * Shows one shared overlay that points a hand at a highlighted rectangle and, after a delay,
 * reveals a finger and ripple beside it. setHighlight hides the hand when the target changes,
 * positions the container through layoutAround and shows it. It then posts a reveal that checks
 * revealGeneration, so only the post for the latest target shows anything. A tap on the container
 * fires the pointer callback and the action listener, each at most once, and then hideLayout
 * clears every layer. hide and hideLayout share the same visibility state that the delayed reveal
 * checks.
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
import com.teldalor.android.Jiny;
import com.teldalor.android.utils.AccessibilityHelper;
import com.teldalor.android.utils.AppUtils;
import com.teldalor.android.ui.shape.JinyBgShapeView;

/**
 * This view presents a hand pointing at the element
 */
public class DiscoveryHandView extends NegativeUIView
        implements View.OnClickListener {

    /**
     * Single shared instance, first built with the context from Jiny.getApplication().
     */
    @SuppressLint("StaticFieldLeak")
    private static volatile DiscoveryHandView instance;

    /**
     * The first call constructs the view; later calls keep the existing instance and call initView
     * on it with the application context.
     */
    public static synchronized DiscoveryHandView getInstance() {
        Context context = Jiny.getApplication();
        if (instance == null) {
            synchronized (DiscoveryHandView.class) {
                instance = new DiscoveryHandView(context);
            }
        } else {
            instance.initView(context);
        }
        return instance;
    }

    private DiscoveryHandView(@NonNull final Context context) {
        super(context, getDefaultProps());
        initViews(context);
        disableDismissOnTap();
    }

    private CustomAnimationView rippleView;

    private View fingerView;

    private View container;

    private void initViews(Context context) {
        LayoutInflater li = LayoutInflater.from(context);
        li = li.cloneInContext(Jiny.getContext());
        // The container starts INVISIBLE, so nothing is drawn until setHighlight or show makes it
        // visible.
        container = li.inflate(R.layout.jiny_negative_action_button, null);
        container.setVisibility(View.INVISIBLE);
        container.setOnClickListener(this);
        addView(container);

        // handShape must be assigned before applyThemeColor runs, because that method dereferences
        // it.
        handShape = container.findViewById(R.id.img_manual_sequence);
        fingerView = container.findViewById(R.id.img_finger);
        applyThemeColor();
        // The ripple views are looked up from the whole view, not only from the container, and
        // this ripple's theme is applied and started at construction.
        rippleView = findViewById(R.id.ripple_view);
        rippleView.applyThemeAndStart();

        avdRippleView = findViewById(R.id.jiny_avd_ripple_view);
        // This throws if the drawable is not Animatable, and it is null when the image has no
        // drawable, which is why later uses check for null.
        rippleAnimation = (Animatable) avdRippleView.getDrawable();

    }

    private ImageView avdRippleView;

    private Animatable rippleAnimation;

    private void startRippleAnimation() {
        if (rippleAnimation != null) {
            rippleAnimation.start();
        }

        // On API 23 and above, the ripple restarts each time it ends while visible, so it loops.
        // Earlier callbacks are cleared before a new one is registered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ((Animatable2) avdRippleView.getDrawable()).clearAnimationCallbacks();
            ((Animatable2) avdRippleView.getDrawable()).registerAnimationCallback(new Animatable2.AnimationCallback() {
                @Override
                public void onAnimationStart(Drawable drawable) {
                    super.onAnimationStart(drawable);
                }

                @Override
                public void onAnimationEnd(Drawable drawable) {
                    super.onAnimationEnd(drawable);
                    // hideLayout sets this view INVISIBLE and stops the animation, so an end
                    // callback after a hide does not restart the loop.
                    if (rippleAnimation != null && avdRippleView.getVisibility() == VISIBLE) {
                        rippleAnimation.start();
                    }
                }
            });
        }
    }

    /**
     * Calculate the relative alignment position of pointer & layouts accordingly
     *
     * @param bounds the highlighted area
     */
    private void layoutAround(Rect bounds) {
        // The container becomes a square 100 dp wide whose right edge lines up with the target's
        // right edge. For example, if dpToPx gives 200 and 10, and bounds are right 500, top 1200,
        // bottom 1300 in the lower half, then leftMargin is 300 and topMargin is 1200 - 200 - 10 =
        // 990. In the upper half, topMargin would be 1300, just below the target.
        int adjustment = AppUtils.dpToPx(getContext(), 100);
        int tipMargin = AppUtils.dpToPx(getContext(), 5);
        // get the layout params of the container
        FrameLayout.LayoutParams lp = (LayoutParams) container.getLayoutParams();
        // right alignment
        lp.leftMargin = bounds.right - adjustment;

        // set values corresponding to top up or down
        if (AppUtils.isInUpperHalf(bounds)) {
            // pin to bottom
            lp.topMargin = bounds.bottom;
        } else {
            // pin to top
            lp.topMargin = bounds.top - adjustment - tipMargin;
        }

        lp.width = adjustment;
        lp.height = adjustment;

        lp.gravity = Gravity.START | Gravity.TOP;
        container.setLayoutParams(lp);
    }

    /**
     * One-shot callback, cleared in onClick right after it fires.
     */
    private AccessibilityHelper.ClickCallback pointerClickListener;

    /**
     * Increases each time the highlight target changes; a delayed reveal acts only if this value
     * still matches the one it captured.
     */
    private int revealGeneration;

    /**
     * Set the bounding rectangle for focus
     * @param neu -  the area to highlight
     */
    @Override
    public void setHighlight(Rect neu) {
        // A new target hides the old finger and ripples before repositioning. Repeating the same
        // rect keeps them visible and leaves pending reveals valid.
        if(!AppUtils.areRectsEqual(lastRect, neu)) {
            revealGeneration++;
            hideLayout();
        }
        super.setHighlight(new NegativeUIView.AnimatableRect(neu), false);
        layoutAround(neu);
        showLayout();

        // new Handler() binds to the calling thread's looper, so this must run on a looper thread.
        // Posts made for an earlier target do nothing when they run.
        final int generation = revealGeneration;
        // The delay comes from getPointerDelay in the preferences.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The visibility check also cancels the reveal when hide or a tap ran during the
                // delay.
                if(generation == revealGeneration && container.getVisibility() == VISIBLE) {
                    // If the feature flag is set and the device is not pre-Nougat, the vector
                    // ripple is shown alone and the return skips the finger and custom ripple.
                    // Otherwise the finger and the custom ripple are shown.
                    if(Jiny.getPreferences().hasFeature("force_discovery_hand_ripple")
                            && !AppUtils.isPreNougat()) {
                        avdRippleView.setVisibility(VISIBLE);
                        startRippleAnimation();
                        return;
                    }
                    fingerView.setVisibility(VISIBLE);
                    rippleView.setVisibility(VISIBLE);
                    rippleView.show();
                }
            }
        }, Jiny.getPreferences().getPointerDelay());
        // Saved last, so the next call compares against this target.
        lastRect = neu;
    }


    JinyBgShapeView handShape;

    /**
     * reveal the layout
     */
    public void showLayout() {
        container.setVisibility(View.VISIBLE);
    }

    /**
     * Hide the layout
     */
    public void hideLayout() {
        // Hides all four layers and stops the vector ripple, so nothing from the reveal stays on
        // screen.
        container.setVisibility(View.INVISIBLE);
        rippleView.setVisibility(View.INVISIBLE);
        fingerView.setVisibility(View.INVISIBLE);
        avdRippleView.setVisibility(INVISIBLE);

        if(rippleAnimation != null
                && rippleAnimation.isRunning()) {
            rippleAnimation.stop();
        }
    }

    /**
     * Called from child views
     * @param v native widget
     */
    @Override
    public void onClick(final View v) {
        // Order is pointer callback, then action listener, then hiding. Each listener is nulled
        // after it fires, so a second tap triggers neither until it is set again.
        if(pointerClickListener != null) {
            pointerClickListener.onPointerClicked();
            pointerClickListener = null;
        }

        if(actionListener != null) {
            actionListener.onActionPerformed();
            actionListener = null;
        }

        hideLayout();
    }

    Rect lastRect;

    @Override
    public void hide() {
        // Besides the parent's hide, this clears the container, finger and both ripples.
        super.hide();
        hideLayout();
    }

    @Override
    public void show() {
        super.show();
        // Only the container is made visible; the finger and ripples appear only through the
        // delayed reveal in setHighlight.
        container.setVisibility(View.VISIBLE);
    }

    public void applyThemeColor() {
        int color = Jiny.getPreferences().getPointerColor();
        // A colour of 0 counts as unset, and the layout's default colour is kept.
        if (color == 0) {
            return;
        }
        handShape.setBgColor(color);
        handShape.invalidate();
    }

    @Override
    public Resources getResources() {
        // Resources come from AppUtils.getAppResources, which affects every lookup made through
        // this view.
        return AppUtils.getAppResources(getContext());
    }

    @Override
    public void setPointerViewClickListener(AccessibilityHelper.ClickCallback listener) {
        pointerClickListener = listener;
    }

    /**
     * Listener for communicating the user action
     */
    public void setActionPerformedListener(ActionPerformedListener listener) {
        this.actionListener = listener;
    }

    public interface ActionPerformedListener {
        void onActionPerformed();
    }

    ActionPerformedListener actionListener;
}
