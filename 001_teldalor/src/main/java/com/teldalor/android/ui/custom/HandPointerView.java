/*
 * Shared image view showing a hand drawable, with show and hide done by visibility and an optional
 * looping animation. getInstance builds it once from Jiny's application. startAnimation plays the
 * drawable only when it is Animatable. On API 23 and later it restarts the drawable at each end.
 * stopAnimation stops it and clears the field the restart checks, which ends the loop.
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

import com.teldalor.android.Jiny;
import com.teldalor.android.R;
import com.teldalor.android.utils.AppUtils;

@SuppressLint("AppCompatCustomView")
public class HandPointerView extends ImageView {

    private static volatile HandPointerView instance;

    /**
     * Created on the first call from Jiny.getApplication() and returned unchanged afterwards.
     */
    public synchronized static HandPointerView getInstance() {
        if (instance == null) {
            synchronized (HandPointerView.class) {
                instance = new HandPointerView(Jiny.getApplication());
            }
        }
        return instance;
    }

    private HandPointerView(Context context) {
        super(context);
        init();
    }

    /**
     * Set only by startAnimation and cleared by stopAnimation. A null value stops the end callback
     * from restarting.
     */
    private Animatable animation;

    private void init() {
        setDrawable(R.drawable.ic_jiny_hand);
    }

    public void setDrawable(@DrawableRes int drawable) {
        // Goes through the overridden getResources, so the drawable comes from AppUtils'
        // resources.
        setImageDrawable(getResources().getDrawable(drawable, null));
    }

    @Override
    public Resources getResources() {
        return AppUtils.getAppResources(getContext());
    }

    public void hide() {
        // GONE also drops the view from layout, unlike INVISIBLE.
        setVisibility(GONE);
    }

    public boolean isPointerVisible() {
        return getVisibility() == VISIBLE;
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void startAnimation() {
        Drawable drawable = getDrawable();
        // A drawable that isn't Animatable makes this a no-op that leaves any earlier animation
        // field as it was.
        if(!(drawable instanceof Animatable)) {
            return;
        }
        animation = (Animatable) drawable;
        animation.start();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && drawable instanceof Animatable2) {
            Animatable2 animatable2 = (Animatable2) drawable;
            animatable2.clearAnimationCallbacks();
            animatable2.registerAnimationCallback(new Animatable2.AnimationCallback() {
                @Override
                public void onAnimationStart(Drawable drawable) {
                    super.onAnimationStart(drawable);
                }

                @Override
                public void onAnimationEnd(Drawable drawable) {
                    super.onAnimationEnd(drawable);
                    // Restarting on every end loops until stopAnimation clears the field. Each
                    // startAnimation call replaces the callback on the drawable.
                    if (animation != null)
                        animation.start();
                }
            });
        }
    }

    public void stopAnimation() {
        // A no-op when nothing was started or it was already stopped.
        if(animation == null) {
            return;
        }
        animation.stop();
        animation = null;
    }

}
