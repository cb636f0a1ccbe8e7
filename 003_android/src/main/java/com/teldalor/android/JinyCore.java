/*
 * Owns the SDK's single shared instance and the managers it creates, and carries out the public
 * calls forwarded from JinySDK. The first construction runs init. init fills PlaybackSession with
 * the key, the test flag and the package name, builds the overlay and flow managers, and registers
 * a LifecycleTracker on the application. In normal mode the config task starts at once. In debug
 * or test mode, TestModeSetup runs first and its onSetupFinished callback starts the task. When
 * the config arrives, onConfigFetched loads pages for the initial params into the FlowManager.
 */
package com.teldalor.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebView;

import com.teldalor.android.analytics.AnalyticsManager;
import com.teldalor.android.audio.AudioFocusManager;
import com.teldalor.android.config.AppState;
import com.teldalor.android.config.PlaybackSession;
import com.teldalor.android.config.TestModeSetup;
import com.teldalor.android.flow.FlowManager;
import com.teldalor.android.network.BaseApi;
import com.teldalor.android.trigger.PageLoader;
import com.teldalor.android.util.ConfigTask;
import com.teldalor.android.util.SystemTime;

/**
 * Holds the SDK's singleton state and carries out the calls made through {@link JinySDK}.
 */
public final class JinyCore implements ConfigTask.Listener, TestModeSetup.Listener {

    /**
     * Loads page data and reports completion to the FlowManager or to another load listener.
     */
    private PageLoader apiClient;

    private PlaybackSession settings;
    private Context appContext;
    private LifecycleTracker lifecycleTracker;
    private AudioFocusManager overlayManager;
    private FlowManager flowManager;
    /**
     * Set by init on the first construction and returned by getInstance(); it is null until then.
     */
    private static JinyCore instance;
    private Application application;
    private Params params;
    private JinyEventListener eventListener;


    /**
     * True when any one of four conditions holds: the non-Jiny bucket, a paused session, a flow in
     * progress, or a dismissed icon. It dereferences getInstance(), so it may only be called after
     * initialisation.
     */
    public static boolean isJinySuppressed() {
        return (PlaybackSession.getInstance().isNonJinyBucket() || PlaybackSession.getInstance().isPaused()
                || JinyCore.getInstance().getFlowManager().getFlowState().isInProgress()
                || PlaybackSession.iconDismissed);
    }

    public JinyCore(Application application, String token, boolean isTest, Params params, Context appContext) {
        // A second construction only logs and returns, so the object set up first stays the shared
        // instance.
        if (instance != null) {
            JinyLogger.logDebug("Already Initialised");
            return;
        }
        init(application, token, isTest, params, appContext);
    }

    public JinyCore(Activity activity, String token, boolean isTest, Params params, Context appContext) {
        if (instance != null) {
            JinyLogger.logDebug("Already Initialised");
            return;
        }
        Application application = activity.getApplication();
        init(application, token, isTest, params, appContext);
        // Registering lifecycle callbacks does not replay earlier events, so the given activity is
        // passed to the tracker's resume handling directly.
        notifyActivityResumed(activity);
    }

    private void init(Application application, String token, boolean isTest, Params params, Context appContext) {
        instance = this;
        this.application = application;
        this.params = params;
        // An explicit context takes priority; otherwise the application context is used.
        if (appContext != null)
            this.appContext = appContext;
        else
            this.appContext = application.getApplicationContext();
        AppState.init(application);
        settings = PlaybackSession.getInstance();
        settings.setApiKey(token);
        settings.setTestMode(isTest);
        // SystemTime receives the context here, ahead of its init() call and the isDebugMode()
        // check later in this method.
        SystemTime.setContext(this.appContext);
        storePackageName();
        SystemTime.init();
        overlayManager = new AudioFocusManager();
        flowManager = new FlowManager();
        // The FlowManager is created first because the tracker is built with it and drives it on
        // resume and pause.
        lifecycleTracker = new LifecycleTracker(flowManager);
        application.registerActivityLifecycleCallbacks(lifecycleTracker);

        apiClient = new PageLoader();
        // Outside debug and test mode the config is fetched now. Otherwise TestModeSetup runs
        // first, and its onSetupFinished callback calls fetchConfig afterwards.
        if (!SystemTime.isDebugMode() && !isTest) {
            fetchConfig();
        } else {
            TestModeSetup.start(this.appContext, this);
        }
        Log.d("JinySDK ", "init() called");
    }

    private void fetchConfig() {
        // The task is executed in both cases. If the config is already loaded, pages load right
        // away and the task runs without a listener; otherwise onConfigFetched loads the pages
        // once the task finishes.
        ConfigTask task = new ConfigTask();
        if (settings.isConfigLoaded()) {
            apiClient.load(this.flowManager, params);
        } else {
            task.setListener(this);
        }
        task.execute();
    }

    public static JinyCore getInstance() {
        return instance;
    }

    private void storePackageName() {
        String packageName = application.getPackageName();
        settings.setPackageName(packageName);
    }

    public void notifyActivityResumed(Activity activity) {
        JinyLogger.logDebug("lifecycleCallbacks " + (lifecycleTracker != null));
        if (lifecycleTracker != null) {
            JinyLogger.logDebug("lifecycleCallbacks onActivityResumed");
            lifecycleTracker.onActivityResumed(activity);
        }
    }

    public Context getContext() {
        if (appContext == null) {
            return application;
        }
        return appContext;
    }

    public PageLoader getApiClient() {
        return apiClient;
    }

    public PlaybackSession getSettings() {
        return settings;
    }

    public LifecycleTracker getLifecycleTracker() {
        return lifecycleTracker;
    }

    public AudioFocusManager getOverlayManager() {
        return overlayManager;
    }

    public FlowManager getFlowManager() {
        return flowManager;
    }

    public Application getApplication() {
        return application;
    }

    /**
     * Enables or disables the SDK on the main thread.
     */
    void setSdkEnabled(final boolean enable) {
        // Posting to the main looper defers the change to a later turn of the main thread, even
        // when called from that thread. A read of the enabled flag straight after this call still
        // sees the old value.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                settings.setEnabled(enable);
            }
        });
    }

    /**
     * The web view must be non-null, because its scale is read; JinySDK filters out null before
     * calling.
     */
    public void attachWebView(WebView webView) {
        JinyLogger.logDebug("enableWebInterface called");

        WebView currentWebView = settings.getWebView();
        // Attaching the same web view again does nothing, so its stored scale is not overwritten.
        if (currentWebView != null && currentWebView.equals(webView)) {
            return;
        }
        settings.setWebView(webView);
        settings.setWebViewScale(webView.getScale());
        // The view and its scale are stored even while the app is disabled; only the FlowManager
        // notification is skipped.
        if (!settings.isAppEnabled()) {
            return;
        }
        flowManager.onWebViewAttached();
    }

    public void setWebViewScale(float newScale) {
        JinyLogger.logDebug("updateWebViewScale called with newScale: " + newScale);
        settings.setWebViewScale(newScale);
    }

    public void loadParams(Params params) {
        // Null or empty params are ignored, and the current session stays as it is.
        if (params == null || params.hasNoData())
            return;
        // The session is cleared before loading, so the new params start from a fresh flow state
        // and fresh settings.
        resetSession();
        settings.setLoadingParams(true);
        // Opt-in changes stay disallowed after loading, because nothing in this method allows them
        // again.
        settings.setOptInChangeAllowed(false);
        apiClient.load(new BaseApi.LoadListener() {
                        @Override
                        public void onComplete() {
                            // The loading flag is cleared before the FlowManager is told that
                            // loading has finished.
                            settings.setLoadingParams(false);
                            flowManager.onComplete();
                        }
                    },

                params);
    }

    void sendAnalytics(AnalyticsDetails details) {
        if (settings.isAnalyticsDisabled()) {
            return;
        }
        AnalyticsManager.send(details);
    }

    /**
     * Called when the config task has finished; loads the pages for the initial params.
     *
     * @see ConfigTask
     */
    @Override
    public void onConfigFetched() {
        apiClient.load(flowManager, params);
    }

    void setEventListener(JinyEventListener jinyEventListener) {
        this.eventListener = jinyEventListener;
    }

    public JinyEventListener getEventListener () {
        return this.eventListener;
    }

    void startFlow(String flowName) {
        flowManager.startFlow(flowName);
    }

    void showTrigger(String triggerId) {
        flowManager.showTrigger(triggerId);
    }

    /**
     * Called once the test mode setup is done; starts fetching the config.
     *
     * @see TestModeSetup
     */
    @Override
    public void onSetupFinished() {
        fetchConfig();
    }

    public void setAppLocale(String lc) {

        // Each guard below returns without changing any state: when the SDK is not enabled, when
        // the locale is blank, or when the app is not active.
        if (!settings.isJinyEnabled()) {
            JinyLogger.logDebug("Jiny is not enabled. Returning from setAppLocale");
            return;
        }

        if (lc == null || lc.isEmpty()) {
            return;
        }

        if (!settings.isAppActive()) {
            return;
        }

        String userCode = null;
        // With the "locale_map" feature on, the given code is mapped first. A missing or empty
        // mapping falls back to the code as given, so "fr" with no mapping stays "fr".
        if (PlaybackSession.getInstance().isFeatureEnabled("locale_map")) {
            userCode = PlaybackSession.getInstance().getMappedLocale(lc);
        }
        if (userCode == null || userCode.isEmpty()) {
            userCode = lc;
        }
        // An unsubscribed locale leaves state untouched when unsubscribed locales are allowed;
        // otherwise the SDK is disabled.
        if (settings.isLocaleNotSubscribed(userCode)) {
            JinyLogger.logDebug("Locale " + userCode + " not subscribed");
            if (settings.allowsUnsubscribedLocale()) return;
            setSdkEnabled(false);
            return;
        }
        String currentLocale = settings.getAppLocale();
        // Switching from one stored locale to another, for example from "en" to "fr", stops the
        // running flow and refreshes the FlowManager. Setting the first locale, or the same one
        // again, does neither.
        if (currentLocale != null && !currentLocale.equals(userCode)) {
            flowManager.getFlowState().stop();
            flowManager.refresh();
        }
        settings.setAppLocale(userCode);

        // The code "ang" leaves the audio locale unchanged and marks AppState as locale neutral;
        // any other code also becomes the audio locale.
        if (!"ang".equals(userCode)) {
            settings.setAudioLocale(userCode);
        } else {
            AppState.getInstance().setLocaleNeutral(true);
        }
        // Reaching this point re-enables the SDK, which undoes an earlier disable caused by an
        // unsubscribed locale.
        setSdkEnabled(true);
    }

    public void setAudioLocale(String lc) {
        // An unsubscribed audio locale is ignored, and the previous one is kept.
        if (settings.isAudioLocaleNotSubscribed(lc)) {
            return;
        }
        settings.setAudioLocale(lc);
    }

    public void resetSession() {
        flowManager.getFlowState().reset();
        settings.reset();
    }
}
