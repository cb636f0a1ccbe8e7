/*
 * A single app-wide image view that shows the hand drawable, with show and hide done through
 * visibility and a looping start and stop of the drawable's animation. startAnimation stores the
 * drawable as the running animation and, on API 23 and up, restarts it each time it ends.
 * stopAnimation clears that stored reference, and clearing it is what ends the loop.
 */
package com.teldalor.android.ui.custom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Animatable2;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;

import com.teldalor.android.Jiny;
import com.teldalor.android.R;
import com.teldalor.android.utils.AppUtils;

@SuppressLint("AppCompatCustomView")
public class HandImageView extends ImageView {

    /**
     * Non-null only between startAnimation and stopAnimation; the end callback checks it to decide
     * whether to start again.
     */
    private Animatable animation;
    private static volatile HandImageView instance = null;
    /**
     * The first call builds the view from the application object, so the view is not tied to one
     * activity; later calls return that same view.
     */
    public static synchronized com.teldalor.android.ui.custom.HandImageView getInstance() {
        if (instance == null) {
            synchronized (HandImageView.class) {
                instance = new com.teldalor.android.ui.custom.HandImageView(Jiny.getApplication());
            }
        }
        return instance;
    }

    private HandImageView(Context context) {
        super(context);
        initDrawable();
    }

    private void initDrawable() {
        setDrawable(R.drawable.ic_jiny_hand);
    }

    public void setDrawable(@DrawableRes int drawableID) {
        setImageDrawable(getResources().getDrawable(drawableID, null));
    }

    /**
     * Overridden so that drawable lookups in setDrawable go through AppUtils.getAppResources
     * instead of the view's default resources.
     */
    @Override
    public Resources getResources() {
        return AppUtils.getAppResources(getContext());
    }

    public void hide() {
        setVisibility(GONE);
    }

    public boolean isVisible() {
        return getVisibility() == VISIBLE;
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void startAnimation() {
        Drawable drawable = getDrawable();
        if (!(drawable instanceof Animatable)) {
            return;
        }
        animation = (Animatable) drawable;
        animation.start();
        // Callbacks are cleared before one is registered, so repeated calls leave a single restart
        // callback rather than a growing set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ((Animatable2) drawable).clearAnimationCallbacks();
            ((Animatable2) drawable).registerAnimationCallback(new Animatable2.AnimationCallback() {
                @Override
                public void onAnimationStart(Drawable drawable) {
                    super.onAnimationStart(drawable);
                }

                @Override
                public void onAnimationEnd(Drawable drawable) {
                    super.onAnimationEnd(drawable);
                    if (animation != null)
                        animation.start();
                }
            });
        }
    }

    /**
     * Does nothing when no animation was started or when the drawable was not animatable.
     */
    public void stopAnimation() {
        if (animation == null) {
            return;
        }
        animation.stop();
        animation = null;
    }
}
