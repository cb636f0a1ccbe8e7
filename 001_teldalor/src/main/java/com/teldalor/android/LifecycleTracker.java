/*
 * Follows activity lifecycle callbacks to track the current activity and to attach or detach the
 * overlay. Resume records the activity and pause detaches it, but both do nothing more unless
 * FlowConfigManager reports the feature active. When the current activity is the bottom floater,
 * resume only resumes the floater and pause keeps sound playing.
 */
package com.teldalor.android;

import android.app.Activity;
import android.app.Application;
import android.media.AudioManager;
import android.os.Bundle;

import com.teldalor.android.analytics.FailedEventStore;
import com.teldalor.android.overlay.OverlayManager;
import com.teldalor.android.data.FlowConfigManager;
import com.teldalor.android.ui.panel.JinyBottomFloaterActivity;

import java.lang.ref.WeakReference;

public class LifecycleTracker implements Application.ActivityLifecycleCallbacks {

    /**
     * A weak reference, so tracking the activity never keeps it from being collected; callers must
     * handle null.
     */
    private WeakReference<Activity> activityRef;
    private OverlayManager overlayManager;

    LifecycleTracker(OverlayManager overlayManager) {
        this.overlayManager = overlayManager;
    }

    public Activity getCurrentActivity() {
        if (activityRef == null) {
            return null;
        }
        return activityRef.get();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        // Recorded even when the feature is inactive, so getCurrentActivity stays current.
        activityRef = new WeakReference<>(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        activityRef = new WeakReference<>(activity);
        if(!FlowConfigManager.getInstance().isFeatureActive()){
            return;
        }
        // Makes the volume keys control the music stream while this activity is in front.
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        if (isFloaterActive()) {
            overlayManager.resumeFloater();
        } else {
            // Failed events are flushed only on a normal activity resume, after the overlay is
            // attached.
            overlayManager.attachActivity(activity);
            FailedEventStore.flushFailedEvents();
        }
    }

    /**
     * Matches when the activity's local class name contains the floater class's fully qualified
     * name; it returns false when no activity is tracked or it has been collected.
     */
    public boolean isFloaterActive() {
        if (activityRef == null) return false;
        Activity activity = activityRef.get();
        if (activity == null) return false;
        String activityName = activity.getLocalClassName();
        if (activityName.contains(JinyBottomFloaterActivity.class.getName())) return true;
        return false;
    }


    /**
     * Sound is stopped only when leaving a non-floater activity, but the overlay is detached on
     * every pause.
     */
    @Override
    public void onActivityPaused(Activity activity) {
        if(!FlowConfigManager.getInstance().isFeatureActive()){
            return;
        }
        if (!isFloaterActive()) {
            SdkCore.getInstance().getWebBridge().stopAll();
        }
        overlayManager.detachActivity();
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
