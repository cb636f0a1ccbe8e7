/*
 * Overlays two pulsing pointer circles, inflated from one layout, and drives them as a pair.
 * startAnimation colours both circles from FlowConfigManager, makes their animators loop, delays
 * the second by 600 ms and then hides them. resumeAnimation shows the circles and starts or
 * resumes the pulse, while pauseAnimation pauses it and hides them again. The single shared
 * instance is built on the application context from SdkCore.
 */
package com.teldalor.android.ui.custom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.teldalor.android.R;
import com.teldalor.android.SdkCore;
import com.teldalor.android.data.FlowConfigManager;

public class CustomAnimationView extends FrameLayout
{
    public static final String TAG = CustomAnimationView.class.getSimpleName();

    private CustomPointerView pointerView1;
    private CustomPointerView pointerView2;

    @SuppressLint("StaticFieldLeak")
    private static volatile CustomAnimationView instance;

    /**
     * Built on the first call with the SdkCore application as context; later calls return that
     * same view.
     */
    public static synchronized CustomAnimationView getInstance()
    {
        if (instance == null)
        {
            synchronized (CustomAnimationView.class)
            {
                instance = new CustomAnimationView(SdkCore.getInstance().getApplication());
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
    
    /**
     * The inflater is cloned onto the SDK context so the pointer layout's resources resolve there.
     * With a null root, the inflated tree gets this FrameLayout's default params from addView.
     * Both pointer fields must be found here, because every other method calls them directly.
     */
    public void initViews(Context context)
    {
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater = inflater.cloneInContext(SdkCore.getInstance().getContext());
        View pointerView = inflater.inflate(R.layout.jiny_layout_pointer, null);
        pointerView1 = (CustomPointerView) pointerView.findViewById(R.id.custom_view1);
        pointerView2 = (CustomPointerView) pointerView.findViewById(R.id.custom_view2);
        addView(pointerView);
    }

    public void setPointersHidden(boolean hide) {
        if (hide) {
            pointerView1.setVisibility(View.INVISIBLE);
            pointerView2.setVisibility(View.INVISIBLE);
        } else {
            pointerView1.setVisibility(View.VISIBLE);
            pointerView2.setVisibility(View.VISIBLE);
        }
    }

    public void startAnimation() {
        FlowConfigManager flowConfigManager = FlowConfigManager.getInstance();
        int center = flowConfigManager.getPointerCenterColor();
        int middle = flowConfigManager.getPointerMiddleColor();
        // A colour of 0 ends setup here, so the colours, looping and delay are never applied.
        if (center == 0 || middle == 0)
            return;

        pointerView1.setCircleColor(center);
        pointerView2.setCircleColor(middle);

        pointerView1.configureLooping();
        pointerView2.configureLooping();

        // 600 ms is half of the 1200 ms cycle set in configureLooping, so once both are started
        // the second ring pulses half a cycle behind the first.
        pointerView2.setAnimationDelay(600);
        setPointersHidden(true);
    }

    public void resumeAnimation() {
        setPointersHidden(false);
        if (!pointerView1.isStarted() || !pointerView2.isStarted()) {
            pointerView1.startPulse();
            pointerView2.startPulse();
        }

        if (pointerView1.isPaused()) {
            pointerView1.resumePulse();
            pointerView2.resumePulse();
        }
    }

    public void pauseAnimation() {
        if (pointerView1.isAnimating() || pointerView2.isAnimating()) {
            pointerView1.pausePulse();
            pointerView2.pausePulse();
        }
        setPointersHidden(true);
    }
}
