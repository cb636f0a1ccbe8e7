/*
 * Exposes the SDK's public static API. An app creates a Builder from an Application or an Activity
 * and its key, optionally sets the test flag and params, and calls init(). On API 21 and above,
 * init() creates the JinyCore once. Every other method returns quietly after a debug log while no
 * core exists; otherwise it logs its arguments and forwards the call to the core.
 */
package com.teldalor.android;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.util.Log;
import android.webkit.WebView;

import com.teldalor.android.config.PlaybackSession;

/**
 * Static entry point of the public SDK API.
 */
public final class JinySDK {

    /**
     * Set once by initialise. The initialisation check reads this field, not
     * JinyCore.getInstance().
     */
    private static JinyCore core;

    public final static String PILOT_MODE = "x-pilot-config-version";
    public final static String EXPERIMENT_CODE = "x-experiment-code";
    public final static String NON_JINY_BUCKET = "1";
    public final static String JINY_BUCKET = "2";

    private static void initialise(Application application, String token, boolean isTest, Params params) {
        // Once the core exists, later calls are ignored, so the first key and params are the ones
        // used.
        if (core == null)
            core = new JinyCore(application, token, isTest, params, null);
    }

    private static void initialise(Activity activity, String token, boolean isTest, Params params) {
        if (core == null)
            core = new JinyCore(activity, token, isTest, params, null);
    }

    public static Builder withBuilder(Application application, String token) {
        return new Builder(application, token);
    }

    public static Builder withBuilder(Activity activity, String token) {
        return new Builder(activity, token);
    }

    public static class Builder {
        private Application application;
        private Activity activity;
        private boolean isTest;
        private String apiKey;
        private Params params;

        /**
         * Only one of activity or application is set, depending on which constructor is used.
         */
        public Builder(Activity activity, String apiKey) {
            this.activity = activity;
            this.apiKey = apiKey;
        }

        public Builder(Application application, String apiKey) {
            this.application = application;
            this.apiKey = apiKey;
        }

        public Builder setIsTest(boolean isTest) {
            this.isTest = isTest;
            return this;
        }

        public Builder setParams(Params params) {
            this.params = params;
            return this;
        }

        public void init() {
            // Below API 21 nothing is created, so every later call finds the SDK uninitialised and
            // returns.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                Log.d("JinySDK", "Initialisation aborted. Jiny doesn't work on api below 21");
                return;
            }
            // The application is used when present. The activity path also hands that activity to
            // the lifecycle tracker as resumed.
            if (application != null)
                JinySDK.initialise(application, apiKey, isTest, params);
            else if (activity != null)
                JinySDK.initialise(activity, apiKey, isTest, params);
        }
    }

    public static void enableWebInterface(final WebView mWebView) {
        if (isSDKNotInitialised()) {
            return;
        }
        if (mWebView == null) {
            return;
        }
        core.attachWebView(mWebView);
    }

    public static void updateWebViewScale(final float scaleFactor) {
        if (isSDKNotInitialised()) {
            return;
        }
        core.setWebViewScale(scaleFactor);
    }

    /**
     * Logs each time it finds the core missing, so calls made before init leave a trace in Logcat.
     */
    private static boolean isSDKNotInitialised() {
        if (core == null) {
            Log.d("JinySDK", "Jiny is not initialised");
            return true;
        }
        return false;
    }

    public static void setParams(Params params) {
        if (isSDKNotInitialised()) {
            return;
        }
        // Null params are dropped here, and JinyCore also ignores params that have no data.
        if (params == null)
            return;
        core.loadParams(params);
    }

    public static void setAnalyticsDetails(AnalyticsDetails analyticsDetails) {
        if (isSDKNotInitialised()) {
            return;
        }
        if (analyticsDetails == null)
            return;
        core.sendAnalytics(analyticsDetails);
    }

    public static boolean isIconVisible() {
        if (isSDKNotInitialised()) return false;

        // Returns the inverse of the shared dismissed flag; before initialisation it returns
        // false.
        return !PlaybackSession.iconDismissed;
    }

    public static void showIcon(boolean showIcon) {
        if (isSDKNotInitialised()) {
            return;
        }
        JinyLogger.logDebug("showIcon called by client with - " + showIcon);
        // The argument is inverted: showIcon(true) records the icon as not dismissed.
        PlaybackSession.getInstance().setIconDismissed(!showIcon);
    }

    public static void enable(boolean enable) {
        if (isSDKNotInitialised()) {
            return;
        }
        JinyLogger.logDebug("enable called by client with - " + enable);
        // JinyCore applies the change later, on the main thread.
        core.setSdkEnabled(enable);
    }

    public static void setJinyEventListener(JinyEventListener eventListener) {
        if (isSDKNotInitialised()) {
            return;
        }
        core.setEventListener(eventListener);
    }

    public static void showTrigger(String triggerId) {
        if (isSDKNotInitialised()) {
            return;
        }
        JinyLogger.logDebug("showTrigger called by client for - " + triggerId);
        core.showTrigger(triggerId);
    }

    public static void startFlow(String flowName) {
        if (isSDKNotInitialised()) {
            return;
        }
        JinyLogger.logDebug("startFlow called by client for - " + flowName);
        core.startFlow(flowName);
    }


    public static void setAppLocale(String lang) {
        if (isSDKNotInitialised()) {
            return;
        }
        JinyLogger.logDebug("setAppLocale called by client for lang - " + lang);
        core.setAppLocale(lang);
    }

    public static void setAudioLocale(String lang) {
        if (isSDKNotInitialised()) {
            return;
        }
        JinyLogger.logDebug("setAudioLocale called by client for lang - " + lang);
        core.setAudioLocale(lang);
    }

}
