/*
 * Keeps a weak reference to the most recently created or resumed activity, and uses resume and
 * pause to drive the overlay controller it was built with. Both callbacks act only while the
 * preferences report isActive and isSent. On resume, the activity's volume keys are bound to the
 * music stream. Then, if the current activity is the bottom floater, the controller is reset;
 * otherwise polling starts on that activity and cached analytics events are resent. On pause,
 * trackers stop unless the floater is current, and the overlay is paused.
 */
package com.teldalor.android;

import android.app.Activity;
import android.app.Application;
import android.media.AudioManager;
import android.os.Bundle;

import com.teldalor.android.overlay.OverlayController;
import com.teldalor.android.ui.panel.JinyBottomFloaterActivity;
import com.teldalor.android.events.AnalyticsCache;

import java.lang.ref.WeakReference;

public class ActivityTracker implements Application.ActivityLifecycleCallbacks {

    private static ActivityTracker instance;
    private OverlayController panelController;
    /**
     * Weak so a finished activity can still be collected, which means get() may return null and
     * readers must handle that.
     */
    private WeakReference<Activity> activityRef;

    private ActivityTracker(OverlayController panelController) {
        this.panelController = panelController;
    }

    /**
     * Only the first call's controller is kept; later calls return the existing instance and
     * ignore their argument.
     */
    public static ActivityTracker getInstance(OverlayController panelController) {
        if (instance == null) {

            synchronized (ActivityTracker.class) {

                if (instance == null) {
                    instance = new ActivityTracker(panelController);
                }
            }
        }

        return instance;
    }

    public Activity getCurrentActivity() {
        if (activityRef == null) {
            return null;
        } else {
           return activityRef.get();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        activityRef = new WeakReference<>(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Set before isBottomFloaterShowing runs, so that check looks at the activity now
        // resuming.
        activityRef = new WeakReference<>(activity);
        if (Jiny.getPreferences().isActive() && Jiny.getPreferences().isSent()) {
            activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);

            if (isBottomFloaterShowing()) {
                panelController.resetState();
                return;
            }
            panelController.startPolling(activity);
            AnalyticsCache.resendCachedEvents();
        }
    }

    public boolean isBottomFloaterShowing() {

        if (activityRef == null) {
            return false;
        } else {
            Activity activity = activityRef.get();
            if (activity == null) {
                return false;
            }
            return activity.getLocalClassName().contains(JinyBottomFloaterActivity.class.getName());
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (Jiny.getPreferences().isActive() && Jiny.getPreferences().isSent()) {

            if (!isBottomFloaterShowing()) {
                Jiny.getTracker().stopAll();
            }

            panelController.pauseOverlay();

        }
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }
}
