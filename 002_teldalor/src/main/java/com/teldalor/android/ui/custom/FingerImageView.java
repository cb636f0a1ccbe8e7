/*
 * Lazily created single ImageView showing the hand icon, built on the Application context. It
 * overrides getResources the same way CrossImageView does, so the icon resolves against
 * Jiny.getContext() when that context differs from the view's own.
 */
package com.teldalor.android.ui.custom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.widget.ImageView;

import com.teldalor.android.Jiny;
import com.teldalor.android.R;

@SuppressLint("AppCompatCustomView")
public class FingerImageView extends ImageView {

    private static volatile FingerImageView instance;

    /**
     * Every caller gets the same view. Android allows a view only one parent and throws
     * IllegalStateException when a view that still has a parent is added elsewhere.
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
        setupImage();
    }

    private void setupImage() {
        setImageDrawable(
                getResources().getDrawable(R.drawable.ic_jiny_hand));
    }

    @Override
    public Resources getResources() {
        if (Jiny.getContext() != null &&
                Jiny.getContext() != getContext()) {
            return Jiny.getContext().getResources();
        }
        return super.getResources();
    }
}
