/*
 * Holds two pulsing pointer views, inflated from a layout into this FrameLayout, and drives their
 * animators together. getInstance lazily creates one shared instance from the application context
 * and keeps it in a static field. startAnimation colours and configures both pointers, giving the
 * right one a 600 ms start delay. stopAnimation and hide start, resume or pause both animators
 * while switching the pointers' visibility through setPointersVisible.
 */
package com.teldalor.androidx.ui.custom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.teldalor.android.Jiny;
import com.teldalor.android.R;
import com.teldalor.android.guide.GuideState;

public class CustomAnimationView extends FrameLayout {

    public static final String TAG = CustomAnimationView.class.getSimpleName();

    /**
     * The static field holds a View for the life of the process, which is what the lint
     * suppression covers. The view is built from the application context rather than from an
     * activity.
     */
    @SuppressLint("StaticFieldLeak")
    private volatile static CustomAnimationView instance;

    private CustomPointerView leftPointer;
    private CustomPointerView rightPointer;


    public synchronized static CustomAnimationView getInstance() {
        if (instance == null) {
            synchronized (CustomAnimationView.class) {
                instance = new CustomAnimationView(Jiny.getApplication());
            }
        }
        return instance;
    }

    public CustomAnimationView(Context context) {
        super(context);
        initViews(context);
    }

    public CustomAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public CustomAnimationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    public void initViews(Context context) {

        // The inflater is cloned into the SDK's context so the layout and its ids resolve there.
        // The root is null, so the inflated tree is attached by addView below rather than at
        // inflate time.
        View view = LayoutInflater.from(context).cloneInContext(Jiny.getContext()).inflate(R.layout.jiny_layout_pointer, null);
        leftPointer = view.findViewById(R.id.custom_view1);
        rightPointer = view.findViewById(R.id.custom_view2);

        addView(view);
    }

    //true makes both pointers invisible, false shows them
    public void setPointersVisible(boolean visible) {
        if (!visible)
            this.leftPointer.setVisibility(VISIBLE);
        else
            this.leftPointer.setVisibility(INVISIBLE);
        if (!visible)
            rightPointer.setVisibility(VISIBLE);
        else
            rightPointer.setVisibility(INVISIBLE);
    }

    public void startAnimation() {

        GuideState configStore = Jiny.getPreferences();
        int color1 = configStore.getPointerColor1();
        int color2 = configStore.getPointerColor2();
        // If either configured colour is 0, the method returns before configuring anything, and
        // both pointers keep their previous colour and animator state.
        if (color1 == 0 || color2 == 0)
            return;
        leftPointer.setCircleColor(color1);
        rightPointer.setCircleColor(color2);

        leftPointer.configureAnimator();
        rightPointer.configureAnimator();
        rightPointer.setAnimationDelay(600);
        setPointersVisible(true);
    }

    public void stopAnimation() {
        setPointersVisible(false);
        if (!leftPointer.isAnimatorStarted() || !rightPointer.isAnimatorStarted()) {
            leftPointer.startAnimator();
            rightPointer.startAnimator();
        }


        if (leftPointer.isAnimatorPaused()) {
            leftPointer.resumeAnimator();
            rightPointer.resumeAnimator();
        }
    }

    public void hide() {
        if (leftPointer.isAnimatorRunning() || rightPointer.isAnimatorRunning()) {
            leftPointer.pauseAnimator();
            rightPointer.pauseAnimator();
        }

        setPointersVisible(true);
    }


}
