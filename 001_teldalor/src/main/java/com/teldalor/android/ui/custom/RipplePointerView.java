/*
 * Shared frame holding an animated ripple image that loops while the frame is visible. startRipple
 * acts only when the frame is not visible. It then shows the frame and starts the drawable, and on
 * API 23 and later registers a restart at each end. stopRipple hides the frame, which ends that
 * loop, and stops the drawable.
 */
package com.teldalor.android.ui.custom;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Animatable2;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.teldalor.android.Jiny;
import com.teldalor.android.R;
import com.teldalor.android.utils.AppUtils;

public class RipplePointerView extends FrameLayout {
    private static RipplePointerView instance;
    private ImageView rippleView;
    private Animatable rippleAnimation;

    /**
     * Built on the first call from Jiny.getApplication() and reused afterwards.
     */
    public static RipplePointerView getInstance() {
        if (instance == null) {
            synchronized (RipplePointerView.class) {
                instance = new RipplePointerView(Jiny.getApplication());
            }
        }
        return instance;
    }

    /**
     * Public, so instances other than the shared one can also be created.
     */
    public RipplePointerView(Context context) {
        super(context);
        setupView();
    }

    private void setupView() {
        // Inflates through Jiny.getContext() rather than the constructor's context.
        LayoutInflater inflater = LayoutInflater.from(Jiny.getContext());
        View view = inflater.inflate(R.layout.jiny_finger_ripple_avd_layout, null);
        rippleView = view.findViewById(R.id.jiny_avd_ripple_view);
        // Null when the image has no drawable; both start and stop check for that.
        rippleAnimation = (Animatable) rippleView.getDrawable();
        addView(view);
    }

    public void startRipple() {
        // A new View starts VISIBLE, so this only runs after the frame has been hidden, for
        // example by stopRipple. Calling it while visible changes nothing.
        if (getVisibility() != VISIBLE) {
            setVisibility(VISIBLE);
            if (rippleAnimation != null) {
                rippleAnimation.start();
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Animatable2 animatable2 = (Animatable2) rippleView.getDrawable();
                // Clearing first keeps a single restart callback on the drawable across repeated
                // starts.
                animatable2.clearAnimationCallbacks();
                animatable2.registerAnimationCallback(new Animatable2.AnimationCallback() {
                    @Override
                    public void onAnimationStart(Drawable drawable) {
                        super.onAnimationStart(drawable);
                    }

                    @Override
                    public void onAnimationEnd(final Drawable drawable) {
                        super.onAnimationEnd(drawable);
                        if (rippleAnimation != null && getVisibility() == VISIBLE)
                            rippleAnimation.start();
                    }
                });
            }
        }
    }

    public void stopRipple() {
        // The drawable is stopped even if the frame was already hidden.
        if (getVisibility() == VISIBLE) {
            setVisibility(INVISIBLE);
        }
        if (rippleAnimation != null) {
            rippleAnimation.stop();
        }
    }

    @Override
    public Resources getResources() {
        return AppUtils.getAppResources(getContext());
    }
}
