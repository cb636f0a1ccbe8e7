/*
 * Drives two pulsing pointer views as one pair, held in a lazily built instance that the whole app
 * shares. applyThemeAndStart must run first: it colours both pointers from the stored preferences,
 * sets up their looping animations with the second one offset, and leaves them hidden. show then
 * makes the pointers visible and starts or resumes both animations. hideAndPause pauses both
 * animations and hides the pointers again.
 */
package com.teldalor.android.ui.custom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.teldalor.android.Jiny;
import com.teldalor.android.guide.GuideState;

/**
 * Just a wrapper FrameLayout with 2 pointer views inside it.
 */
public class CustomAnimationView extends FrameLayout {

    private CustomPointerView topPointer;
    private CustomPointerView bottomPointer;

    /**
     * Built on the application context rather than an activity, and reused by every caller of
     * getInstance.
     */
    @SuppressLint("StaticFieldLeak")
    private static volatile CustomAnimationView instance;

    public static synchronized CustomAnimationView getInstance() {
        if(instance == null) {
            synchronized (CustomAnimationView.class) {
                instance = new CustomAnimationView(Jiny.getApplication());
            }
        }
        return instance;
    }

    public CustomAnimationView(Context context) {
        super(context);
        inflateLayout(context);
    }

    public CustomAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout(context);
    }

    public CustomAnimationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflateLayout(context);
    }

    /**
     * The inflater is cloned into Jiny.getContext() so the layout and its resources resolve
     * through that context. Inflating with a null root means the layout's own root parameters are
     * not applied before addView.
     */
    public void inflateLayout(Context context) {
        Context jinyContext = Jiny.getContext();
        LayoutInflater localInflater = LayoutInflater.from(context);
        View inflate = localInflater.cloneInContext(jinyContext).inflate(
                com.teldalor.android.R.layout.jiny_layout_pointer, null);
        topPointer = inflate.findViewById(com.teldalor.android.R.id.custom_view1);
        bottomPointer = inflate.findViewById(com.teldalor.android.R.id.custom_view2);
        addView(inflate);
    }

    /**
     * INVISIBLE keeps both pointers laid out, so hiding and showing them does not shift the
     * layout.
     */
    public void setPointersHidden(boolean hidden) {
        if(hidden) {
            topPointer.setVisibility(View.INVISIBLE);
            bottomPointer.setVisibility(View.INVISIBLE);
        } else {
            topPointer.setVisibility(View.VISIBLE);
            bottomPointer.setVisibility(View.VISIBLE);
        }
    }

    public void applyThemeAndStart() {
        GuideState prefs = Jiny.getPreferences();
        int color1 = prefs.getPointerColor1();
        int color2 = prefs.getPointerColor2();
        // A colour of 0 in either preference skips everything below. The pointers then keep their
        // old colour and visibility, and their animators have no repeat and no update listener.
        if(color1 == 0 || color2 == 0) {
            return;
        }
        topPointer.setCircleColor(color1);
        bottomPointer.setCircleColor(color2);
        topPointer.setupRepeatingAnimation();
        bottomPointer.setupRepeatingAnimation();
        // 550 ms is half of the 1100 ms cycle, so the two pointers pulse in alternation; the delay
        // applies only to the first start.
        bottomPointer.setAnimationDelay(550);
        setPointersHidden(true);
    }

    public void show() {
        setPointersHidden(false);
        // A paused animator still reports itself as started, so after hideAndPause this branch is
        // skipped and the next one resumes both. Only the top pointer's pause state is checked,
        // since both are paused together.
        if(!(topPointer.isStarted() && bottomPointer.isStarted())) {
            topPointer.startAnimation();
            bottomPointer.startAnimation();
        }
        if(topPointer.isPaused()) {
            topPointer.resumeAnimation();
            bottomPointer.resumeAnimation();
        }
    }

    public void hideAndPause() {
        if(topPointer.isAnimating() || bottomPointer.isAnimating()) {
            topPointer.pauseAnimation();
            bottomPointer.pauseAnimation();
        }
        setPointersHidden(true);
    }

    /**
     * Reports this wrapper's own visibility; hiding the pointers through setPointersHidden does
     * not change it.
     */
    public boolean isVisible() {
        return (this.getVisibility() == View.VISIBLE);
    }

}
