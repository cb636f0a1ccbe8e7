/*
 * Static entry point that builds one Jiny core through Builder.init() and forwards client calls to
 * it. Until init has succeeded, each forwarding method logs "Jiny is not initialised" and returns
 * without effect, and isIconVisible returns false. Initialisation happens at most once, so later
 * init calls keep the first core with its key, test flag and params. Most calls log the client's
 * argument at debug level before forwarding. showIcon writes to GuideState through
 * Jiny.getPreferences() instead of going to the core.
 */
package com.teldalor.android;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.util.Log;
import android.webkit.WebView;

import com.teldalor.android.guide.GuideState;

public final class JinySDK {

    public static final String PILOT_MODE = "x-pilot-config-version";

    public static final String EXPERIMENT_CODE = "x-experiment-code";

    public static final String NON_JINY_BUCKET = "1";

    public static final String JINY_BUCKET = "2";

    /**
     * Set once by initialise and never cleared; null means init has not yet run on API 21 or
     * above.
     */
    private static Jiny core;

    /**
     * Both overloads do nothing when a core already exists, so the first successful init wins.
     */
    private static void initialise(Application application, String apiKey, boolean isTest, Params params) {
        if (core == null)
            core = new Jiny(application, apiKey, isTest, params, null);
    }

    private static void initialise(Activity activity, String apiKey, boolean isTest, Params params) {
        if (core == null)
            core = new Jiny(activity, apiKey, isTest, params, null);
    }

    public static Builder withBuilder(Application application, String apiKey) {
        return new Builder(application, apiKey);
    }

    public static Builder withBuilder(Activity activity, String apiKey) {
        return new Builder(activity, apiKey);
    }

    /**
     * A null WebView is ignored here, as a null Params or AnalyticsDetails is ignored in the
     * setters below.
     */
    public static void enableWebInterface(WebView webView) {
        if (isSDKNotInitialised() || webView == null)
            return;
        core.enableWebInterface(webView);
    }

    public static void updateWebViewScale(float webViewScale) {
        if (isSDKNotInitialised())
            return;
        core.updateWebViewScale(webViewScale);
    }

    private static boolean isSDKNotInitialised() {
        if (core == null) {
            Log.d("JinySDK", "Jiny is not initialised");
            return true;
        }
        return false;
    }

    public static void setParams(Params params) {
        if (isSDKNotInitialised() || params == null)
            return;
        core.fetchData(params);
    }

    public static void setAnalyticsDetails(AnalyticsDetails analyticsDetails) {
        if (isSDKNotInitialised() || analyticsDetails == null)
            return;
        core.trackAnalytics(analyticsDetails);
    }

    public static boolean isIconVisible() {
        if (isSDKNotInitialised())
            return false;
        // The result rests only on GuideState.iconHidden once the SDK is initialised.
        return !(GuideState.iconHidden);
    }

    /**
     * The flag is stored inverted: showIcon(false) sets iconHidden to true, which isIconVisible
     * then reports as false.
     */
    public static void showIcon(boolean show) {
        if (isSDKNotInitialised())
            return;
        JinyLogger.logDebug("showIcon called by client with - " + show);
        GuideState prefs = Jiny.getPreferences();
        if (prefs == null)
            return;
        prefs.setIconHidden(!show);
    }

    public static void enable(boolean enable) {
        if (isSDKNotInitialised())
            return;
        JinyLogger.logDebug("enable called by client with - " + enable);
        core.setSdkEnabled(enable);
    }

    public static void setJinyEventListener(JinyEventListener listener) {
        if (isSDKNotInitialised())
            return;
        core.setEventListener(listener);
    }

    public static void showTrigger(String triggerName) {
        if (isSDKNotInitialised())
            return;
        JinyLogger.logDebug("showTrigger called by client for - " + triggerName);
        core.showTrigger(triggerName);
    }

    public static void startFlow(String flowName) {
        if (isSDKNotInitialised())
            return;
        JinyLogger.logDebug("startFlow called by client for - " + flowName);
        core.startFlow(flowName);
    }

    public static void setAppLocale(String lang) {
        if (isSDKNotInitialised())
            return;
        JinyLogger.logDebug("setAppLocale called by client for lang - " + lang);
        core.setAppLocale(lang);
    }

    /**
     * Unlike setAppLocale, this forwards to saveLocale on the core.
     */
    public static void setAudioLocale(String lang) {
        if (isSDKNotInitialised())
            return;
        JinyLogger.logDebug("setAudioLocale called by client for lang - " + lang);
        core.saveLocale(lang);
    }

    /**
     * Each constructor sets only one of activity or application. testMode stays false and params
     * stays null until their setters are called.
     */
    public static class Builder {
        private Activity activity;
        private Application application;
        private String apiKey;
        private boolean testMode;
        private Params params;

        public Builder(Activity activity, String apiKey) {
            this.activity = activity;
            this.apiKey = apiKey;
        }

        public Builder(Application application, String apiKey) {
            this.application = application;
            this.apiKey = apiKey;
        }

        public Builder setIsTest(boolean isTestMode) {
            this.testMode = isTestMode;
            return this;
        }

        public Builder setParams(Params params) {
            this.params = params;
            return this;
        }

        /**
         * Needs API 21 (LOLLIPOP) or above; otherwise it only logs and leaves the core null. The
         * Application is used when present, and with neither an Application nor an Activity
         * nothing happens.
         */
        public void init() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (application != null)
                    JinySDK.initialise(application, apiKey, testMode, params);
                else if (activity != null)
                    JinySDK.initialise(activity, apiKey, testMode, params);
            } else {
                Log.d("JinySDK", "Initialisation aborted. Jiny doesn't work on api below 21");
            }
        }
    }
}
