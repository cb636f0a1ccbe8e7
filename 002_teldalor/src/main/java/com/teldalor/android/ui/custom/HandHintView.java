/*
 * Shows one shared image of a hand and can loop its drawable as a hint animation.
 * startHintAnimation starts the drawable when it is Animatable, and on API 23+ it restarts the
 * drawable each time it ends. stopHintAnimation stops it and clears the stored reference, which
 * the restart callback checks. show and hide switch between VISIBLE and GONE, and isShowing reads
 * that state.
 */
package com.teldalor.android.ui.custom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Animatable2;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.DrawableRes;
import android.widget.ImageView;

import com.teldalor.android.R;
import com.teldalor.android.Jiny;
import com.teldalor.android.utils.AppUtils;

/**
 * Custom view to process hand-hint animations
 */
@SuppressLint("AppCompatCustomView")
public class HandHintView extends ImageView
{

    private static volatile HandHintView instance;

    public static synchronized HandHintView getInstance() {
        if (instance == null) {
            synchronized (HandHintView.class){
                // Built once with the application context; every later call returns the same view.
                instance = new HandHintView(Jiny.getApplication());
            }
        }
        return instance;
    }
    private HandHintView(Context context) {
        super(context);
        initDrawable();
    }

    private void initDrawable() {
        setDrawable(R.drawable.ic_jiny_hand);
    }

    /**
     * The drawable is resolved through the overridden getResources, so it comes from
     * AppUtils.getAppResources.
     */
    public void setDrawable(@DrawableRes int drawable) {
        setImageDrawable(getResources().getDrawable(drawable, null));
    }

    @Override
    public Resources getResources() {
        return AppUtils.getAppResources(getContext());
    }

    public void hide() {
        setVisibility(GONE);
    }

    public boolean isShowing() {
        return getVisibility() == VISIBLE;
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    Animatable animation;

    /**
     * Start the hint animation provided as resource
     */
    public void startHintAnimation() {
        Drawable d = getDrawable();
        // A drawable that is not Animatable is ignored, and any previously stored animation is
        // left unchanged.
        if(!(d instanceof Animatable)) return;

        animation = (Animatable) d;
        animation.start();

        // The callbacks are cleared before registering, so repeated starts do not stack restart
        // callbacks.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ((Animatable2)d).clearAnimationCallbacks();
            ((Animatable2)d).registerAnimationCallback(new Animatable2.AnimationCallback() {
                @Override
                public void onAnimationStart(Drawable drawable) {
                    super.onAnimationStart(drawable);
                }

                @Override
                public void onAnimationEnd(Drawable drawable) {
                    super.onAnimationEnd(drawable);
                    // The restart happens only while animation holds a drawable, and
                    // stopHintAnimation sets it to null.
                    if(animation != null) {
                        animation.start();
                    }
                }
            });
        }
    }

    /**
     * Stop the currently running animations
     */
    public void stopHintAnimation() {
        // Does nothing if no animation was started or it was already stopped.
        if(animation == null) {
            return;
        }
        animation.stop();
        animation = null;
    }
}
