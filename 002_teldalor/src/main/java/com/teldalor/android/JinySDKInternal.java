/*
 * Bootstraps the SDK. The constructor fills the shared Config singleton with the API key, test
 * flag and package name, builds a ContextDetector and hands it to a new DownloadManager as its
 * ready callback, registers activity lifecycle callbacks and starts analytics. It publishes itself
 * as a static instance that other classes reach through getInstance.
 */
package com.teldalor.android;

import android.app.Application;
import android.content.Context;
import android.webkit.WebView;

import com.teldalor.android.analytics.Analytics;
import com.teldalor.android.data.AppRegistry;
import com.teldalor.android.data.Config;
import com.teldalor.android.download.Callbacks;
import com.teldalor.android.download.DownloadManager;
import com.teldalor.android.contextdetection.ContextDetector;
import com.teldalor.android.util.JinyUtils;

public final class JinySDKInternal {
    private static JinySDKInternal instance;

    private Application app;
    private Context appContext;
    private DownloadManager downloadManager;

    private Config jinyCache;
    private LifecycleCallbacks lifecycleCallbacks;

    private ContextDetector contextDetector;

    public JinySDKInternal(Application application, String apiKey, boolean setTestMode, Params params, Context context) {
        // Assigned before any other step, so code reached during construction that calls
        // getInstance sees this object, though lifecycleCallbacks stays null until its step runs.
        instance = this;
        app = application;
        // A caller-supplied context wins; otherwise the application context is used.
        if (context != null) appContext = context;
        else appContext = app.getApplicationContext();
        AppRegistry.register(application);
        jinyCache = Config.getInstance();
        jinyCache.setApiKey(apiKey);
        jinyCache.setTest(setTestMode);

        JinyUtils.init(appContext);

        setClientPackageName();


        contextDetector = new ContextDetector();
        downloadManager = new DownloadManager();
        // The detector must exist first because it is passed as the ready callback whose onReady
        // lets detection begin.
        downloadManager.init(contextDetector, params);


        JinyUtils.start();

        lifecycleCallbacks = new LifecycleCallbacks(contextDetector);
        application.registerActivityLifecycleCallbacks(lifecycleCallbacks);

        Analytics.init();


    }

    public static JinySDKInternal getInstance() {
        return instance;
    }

    public Context getContext() {
        // Falls back to the Application itself when no context was stored.
        if (appContext == null) return app;
        return appContext;
    }

    public DownloadManager getDownloadManager() {
        return downloadManager;
    }

    public Config getJinyCache() {
        return jinyCache;
    }

    public LifecycleCallbacks getLifecycleCallbacks() {
        return lifecycleCallbacks;
    }

    public Context getApp() {
        return app;
    }

    private void setClientPackageName() {
        String packageName = app.getPackageName();
        jinyCache.setPackageName(packageName);
    }

    public ContextDetector getContextDetector() {
        return contextDetector;
    }


    void disableJiny() {
        jinyCache.setEnabled(false);
    }

    void enableWebInterface(WebView webView) {
        jinyCache.setWebView(webView);
        Analytics.enableWeb();
    }

    public void setParams(Params params) {
        // A null argument is ignored, so neither the pending flag nor the download state changes.
        if (params == null) return;

        // The flag stays true until the re-initialised download reports ready; the callback passed
        // here only clears it.
        jinyCache.setParamsPending(true);
        downloadManager.init(new Callbacks.ReadyCallback() {
            @Override
            public void onReady() {
                jinyCache.setParamsPending(false);
            }
        }, params);
    }


    void setAnalyticsDetails(AnalyticsDetails analyticsDetails) {
        // Details are dropped silently while the Config blocks analytics.
        if (jinyCache.isAnalyticsBlocked()) return;
        Analytics.send(analyticsDetails);
    }

}
