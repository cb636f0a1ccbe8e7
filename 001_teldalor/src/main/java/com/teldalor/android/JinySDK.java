/*
 * Public entry point that starts the SDK and switches it on or off. Builder collects an
 * Application or an Activity, the API key, a test flag and Params, and init() calls the matching
 * initialise, which creates the single static SdkCore. enable, disable and enableWebInterface
 * forward to that core, and each returns after logging when no core exists yet.
 */
package com.teldalor.android;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.util.Log;
import android.webkit.WebView;

public final class JinySDK {

    /**
     * Set once by initialise and never cleared, so the first successful init wins.
     */
    private static SdkCore sdkCore;

    /**
     * isTest is passed as SdkCore's paused argument. Null params are reported before the "already
     * initialised" check, so they are logged even when a core exists.
     */
    private static void initialise(Application applicationElement, String apiKey, boolean isTest, Params params) {
        if (sdkCore == null && params != null) {
            sdkCore = new SdkCore(applicationElement, apiKey, isTest, params, null);
        } else if (params == null) {
            Log.d(JinySDK.class.getSimpleName(), "Jiny SDK cannot be initialised without Params!");
        } else {
            Log.d(JinySDK.class.getSimpleName(), "Jiny SDK already initialised!");
        }
    }

    /**
     * Same rules as the Application variant; SdkCore's Activity constructor also replays a resume
     * for that activity.
     */
    private static void initialise(Activity activity, String apiKey, boolean isTest, Params params) {
        if (sdkCore == null && params != null) {
            sdkCore = new SdkCore(activity, apiKey, isTest, params, null);
        } else if (params == null) {
            Log.d(JinySDK.class.getSimpleName(), "Jiny SDK cannot be initialised without Params!");
        } else {
            Log.d(JinySDK.class.getSimpleName(), "Jiny SDK already initialised!");
        }
    }

    public static Builder withBuilder(Application applicationElement, String apiKey) {
        return new Builder(applicationElement, apiKey);
    }

    public static Builder withBuilder(Activity activity, String apiKey) {
        return new Builder(activity, apiKey);
    }

    public static void enableWebInterface(WebView webView) {
        if (isSDKNotInitialised()) {
            return;
        }
        if (webView == null) {
            return;
        }
        sdkCore.enableWebInterface(webView);
    }

    /**
     * Logs each time it finds no core, so every public call made before init leaves a log line.
     */
    private static boolean isSDKNotInitialised() {
        boolean notInitialised = sdkCore == null;
        if (notInitialised) {
            Log.d("JinySDK", "Jiny is not initialised");
        }
        return notInitialised;
    }


    public static void enable() {
        if (isSDKNotInitialised()) {
            return;
        }
        // setEnabled posts the change to the main thread, so the flag changes after this call
        // returns.
        sdkCore.setEnabled(true);
    }

    public static void disable() {
        if (isSDKNotInitialised()) {
            return;
        }
        sdkCore.setEnabled(false);
    }


    public static class Builder {

        private Activity activity;
        private Application application;
        private String apiKey;
        private boolean isTest;
        private Params params;

        public Builder(Activity currentActivity, String apiKey) {
            this.activity = currentActivity;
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

        /**
         * Runs only on API 21 or higher. The application is used when it is non-null, and if both
         * the application and the activity are null nothing happens and nothing is logged.
         */
        public void init() {
            if (Build.VERSION.SDK_INT >= 21) {
                if (application != null) {
                    JinySDK.initialise(application, apiKey, isTest, params);
                } else if (activity != null) {
                    JinySDK.initialise(activity, apiKey, isTest, params);
                }
            } else {
                Log.d(JinySDK.class.getSimpleName(), "Initialisation aborted. Jiny doesn't work on api below 21");
            }
        }
    }
}
