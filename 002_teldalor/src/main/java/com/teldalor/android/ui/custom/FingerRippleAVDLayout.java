/*
 * Shows a looping ripple from an animated drawable inside a lazily created layout that the whole
 * app shares. showRipple makes the layout visible and starts the drawable. From API 23 it also
 * registers an end callback that restarts the drawable, which is how the ripple loops. hideRipple
 * hides the layout, removes those callbacks and stops the drawable. Resources for this view are
 * looked up through AppUtils.getAppResources rather than through the view's own context.
 */
package com.teldalor.android.ui.custom;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Animatable2;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.teldalor.android.Jiny;
import com.teldalor.android.R;
import com.teldalor.android.utils.AppUtils;

public class FingerRippleAVDLayout extends FrameLayout {

    private ImageView rippleView;
    private Animatable ripple;
    private static FingerRippleAVDLayout instance;

    public static FingerRippleAVDLayout getInstance() {
        if(instance == null) {
            synchronized (FingerRippleAVDLayout.class) {
                instance = new FingerRippleAVDLayout(Jiny.getApplication());
            }
        }
        return instance;
    }

    public FingerRippleAVDLayout(Context context) {
        super(context);
        inflateRipple();
    }

    public FingerRippleAVDLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateRipple();
    }

    public FingerRippleAVDLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflateRipple();
    }

    /**
     * The image's drawable must implement Animatable, or the cast throws ClassCastException.
     */
    private void inflateRipple() {
        Context jinyContext = Jiny.getContext();
        LayoutInflater localInflater = LayoutInflater.from(jinyContext);
        View inflate = localInflater.inflate(R.layout.jiny_finger_ripple_avd_layout, null);
        rippleView = inflate.findViewById(R.id.jiny_avd_ripple_view);
        ripple = (Animatable) rippleView.getDrawable();
        addView(inflate);
    }

    /**
     * Acts only when the layout is not already visible, so repeated calls while showing add no
     * more callbacks. Since a new view starts out VISIBLE, the first ripple needs the layout to
     * have been hidden beforehand.
     */
    public void showRipple() {
        if(getVisibility() != View.VISIBLE) {
            setVisibility(VISIBLE);
            if(ripple != null) {
                ripple.start();
            }
            // Below API 23 no restart callback is registered, so nothing here restarts the
            // drawable when it ends.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ((Animatable2) rippleView.getDrawable()).registerAnimationCallback(
                        new Animatable2.AnimationCallback() {
                            @Override
                            public void onAnimationEnd(Drawable drawable) {
                                super.onAnimationEnd(drawable);
                                if(ripple != null) {
                                    ripple.start();
                                }
                            }

                            @Override
                            public void onAnimationStart(Drawable drawable) {
                                super.onAnimationStart(drawable);
                            }
                        });
            }
        }
    }

    public void hideRipple() {
        if(getVisibility() == VISIBLE) {
            setVisibility(View.INVISIBLE);
        }
        if(ripple != null) {
            // Callbacks are cleared before stop, so the end callback cannot start the ripple again
            // as it stops, and the next showRipple registers a single fresh one.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ((Animatable2) rippleView.getDrawable()).clearAnimationCallbacks();
            }
            ripple.stop();
        }
    }

    /**
     * Every resource lookup made by this view goes through AppUtils.getAppResources on its
     * context.
     */
    @Override public Resources getResources() {
        return AppUtils.getAppResources(getContext());
    }

}
