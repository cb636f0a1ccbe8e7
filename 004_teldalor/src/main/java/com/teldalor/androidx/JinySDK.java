package com.teldalor.androidx;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.util.Log;
import android.webkit.WebView;

import com.teldalor.androidx.events.EventTracker;

/**
 * Static entry point. Every public action only logs and returns until init() has created sdkCore.
 */
public final class JinySDK {

    /**
     * Created at most once. Later init calls keep the first instance and ignore their arguments.
     */
    private static JinySdkCore sdkCore;

    //Starting the Jiny SDK from the application context
    private static void initialise(Application applicationElement, String apiKey, boolean isTest, Params params) {
        // First call wins. Params and the test flag from later calls are dropped.
        if (sdkCore == null) {
            sdkCore = new JinySdkCore(applicationElement, apiKey, isTest, params, null);
        }
    }

    //Starting the Jiny SDK from the passed activity
    private static void initialise(Activity activity, String apiKey, boolean isTest, Params params) {
        if (sdkCore == null) {
            sdkCore = new JinySdkCore(activity, apiKey, isTest, params, null);
        }
    }


    public static Builder withBuilder(Application applicationElement, String apiKey) {
        return new Builder(applicationElement, apiKey);
    }


    public static Builder withBuilder(Activity activity, String apiKey) {
        return new Builder(activity, apiKey);
    }


    //initiating the jiny web interface from webView
    public static void enableWebInterface(WebView webView) {
        if (isSDKNotInitialised()) return;
        sdkCore.enableWebInterface(webView);
    }

    //checking if the Jiny SDK is initialised before invoking any other action
    private static boolean isSDKNotInitialised() {
        if (sdkCore == null) {
            Log.d("JinySDK", "Jiny is not initialised");
            return true;
        }
        return false;
    }


    //setting params for the Jiny SDK
    public static void setParams(Params params) {
        if (isSDKNotInitialised()) return;
        sdkCore.setParams(params);
    }

    //method used to set Analytics detail for the user
    public static void setAnalyticsDetails(AnalyticsDetails analyticsDetails) {
        if (isSDKNotInitialised()) return;
        sdkCore.setAnalyticsDetails(analyticsDetails);
    }

    //disabling the Jiny SDK
    public static void disable() {
        if (isSDKNotInitialised()) return;
        sdkCore.disable();
    }

    //ending the session of the Jiny SDK
    public static void endSession() {
        if (isSDKNotInitialised()) return;
        // The destroy event is tracked before the core ends its session.
        EventTracker.track("jiny_destroy");
        sdkCore.endSession();
    }

    //provides a layer of abstraction to Jiny SDK's init
    public static class Builder {
        private Application application;
        private Activity activity;
        private String apiKey;
        private Params params;
        /**
         * Stays false when setIsTest is never called.
         */
        private boolean isTest;

        //starting from an activity
        public Builder(Activity currentActivity, String apiKey) {
            this.activity = currentActivity;
            this.apiKey = apiKey;
        }

        //starting from the application context
        public Builder(Application application, String apiKey) {
            this.application = application;
            this.apiKey = apiKey;
        }


        //Sets the flag if the sdk is  used for test
        public Builder setIsTest(boolean isTest) {
            this.isTest = isTest;
            return this;
        }


        //Sets the parameters passed to the sdk
        public Builder setParams(Params params) {
            this.params = params;
            return this;
        }

        //initialising the SDK with the given params, only on api 21 and above
        public void init() {
            // LOLLIPOP is API 21. Below that, no core is created and every later call is skipped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Each constructor sets only one of the two. If that one is null, init does
                // nothing.
                if (application != null) {
                    JinySDK.initialise(application, apiKey, isTest, params);
                } else if (activity != null) {
                    JinySDK.initialise(activity, apiKey, isTest, params);
                }
            } else {
                Log.d("JinySDK", "Initialisation aborted. Jiny doesn't work on api below 21");
            }
        }
    }

}
