/*
 * A single, lazily created ImageView that shows the hand drawable and is bound to the application
 * context; like the cross view, it takes its resources from Jiny's context when that differs from
 * its own.
 */
package com.teldalor.androidx.ui.custom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.teldalor.android.Jiny;
import com.teldalor.android.R;

@SuppressLint("AppCompatCustomView")
public class FingerImageView extends ImageView {

    private static volatile FingerImageView instance;

    /**
     * Built on the first call and reused afterwards; the lock on the whole method serialises that
     * first creation, and the private constructor stops other code from making more instances.
     */
    public static synchronized FingerImageView getInstance() {
        if (instance == null) {
            synchronized (FingerImageView.class) {
                instance = new FingerImageView(Jiny.getApplication());
            }
        }
        return instance;
    }

    private FingerImageView(Context context) {
        super(context);
        setup();
    }

    private void setup() {
        Drawable drawable = getResources().getDrawable(R.drawable.ic_jiny_hand);
        setImageDrawable(drawable);
    }

    @Override
    public Resources getResources() {
        if (Jiny.getContext() != null && Jiny.getContext() != getContext()) {
            return Jiny.getContext().getResources();
        }
        return super.getResources();
    }
}
