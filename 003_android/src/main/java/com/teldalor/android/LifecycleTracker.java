/*
 * Follows the app's activity lifecycle to keep a weak reference to the current activity and to
 * drive the overlay controller. On resume, once the preferences report both active and sent, it
 * does one of two things. If the bottom floater activity is in front, it resets the controller;
 * otherwise it starts polling and resends cached analytics. On pause it stops all tracking unless
 * the floater is showing, and then pauses the overlay.
 */
package com.teldalor.android;

import android.app.Activity;
import android.app.Application;
import android.media.AudioManager;
import android.os.Bundle;

import com.teldalor.android.events.AnalyticsCache;
import com.teldalor.android.overlay.OverlayController;
import com.teldalor.android.ui.panel.JinyBottomFloaterActivity;

import java.lang.ref.WeakReference;

public class LifecycleTracker
        implements Application.ActivityLifecycleCallbacks {

    /**
     * Held weakly, so a finished activity can still be garbage-collected; get() may then return
     * null.
     */
    private WeakReference<Activity> currentActivityRef;
    private OverlayController flowManager;

    LifecycleTracker(OverlayController flowManager) {
        this.flowManager = flowManager;
    }

    public Activity getCurrentActivity() {
        if (currentActivityRef == null) return null;
        return currentActivityRef.get();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        currentActivityRef = new WeakReference<>(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // The reference is updated before the checks, so the current activity is known even while
        // the SDK is inactive.
        currentActivityRef = new WeakReference<>(activity);
        if (!Jiny.getPreferences().isActive()) {
            return;
        } else if (!Jiny.getPreferences().isSent()) {
            return;
        } else {
            // While this activity is in front, the volume keys adjust the music stream.
            activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
            if (isFloaterActivityShowing()) {
                flowManager.resetState();
            } else {
                flowManager.startPolling(activity);
                AnalyticsCache.resendCachedEvents();
            }
        }
    }

    public boolean isFloaterActivityShowing() {
        if (currentActivityRef == null) return false;
        Activity activity = currentActivityRef.get();
        if (activity == null) return false;
        // Checks whether the activity's local class name contains the floater's full class name.
        return activity.getLocalClassName().contains(JinyBottomFloaterActivity.class.getName());
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (!Jiny.getPreferences().isActive()) {
            return;
        } else if (!Jiny.getPreferences().isSent()) {
            return;
        } else if (!isFloaterActivityShowing()) {
            Jiny.getTracker().stopAll();
        }
        // Reached whenever the SDK is active and sent, including while the floater is showing; in
        // that case tracking is left running.
        flowManager.pauseOverlay();
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
