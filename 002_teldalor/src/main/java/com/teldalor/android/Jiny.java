/*
 * Holds one static Jiny instance that creates and caches the SDK's shared components on first use:
 * prefs store, guide state, overlay controller, audio controller, config loader and activity
 * tracker. When no instance exists yet, a constructor stores itself as that instance. It then
 * posts a job to a new background thread. The job builds each component, writes the API key, test
 * flag and package name into the guide state, and registers the activity tracker for lifecycle
 * callbacks. Finally it either connects the router first (on an emulator or in test mode) or
 * starts the ad id task, and both paths end in a config fetch. Instance methods then pass locale,
 * web view, flow, trigger and reset calls on to those components.
 */
package com.teldalor.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.webkit.WebView;
import com.teldalor.android.audio.AudioController;
import com.teldalor.android.events.AnalyticsSender;
import com.teldalor.android.guide.GuideState;
import com.teldalor.android.guide.JinyRouter;
import com.teldalor.android.guide.PrefsStore;
import com.teldalor.android.network.ApiBase;
import com.teldalor.android.network.ConfigLoader;
import com.teldalor.android.overlay.OverlayController;
import com.teldalor.android.utils.AdIdTask;
import com.teldalor.android.utils.AppUtils;

/**
 * Both callback methods lead to the same config fetch: onFinished goes through launchTask, and
 * onAdIdFetched fetches directly.
 */
public final class Jiny implements AdIdTask.AdIdCallback, JinyRouter.RouterCallback {

    private Application application;
    private Params params;

    /**
     * The first constructed object becomes this shared instance, and later constructors only log.
     * The static getters read it without a null check, so they may run only after a constructor
     * has set it.
     */
    private static Jiny instance;
    /**
     * Volatile so the double-checked getters below see a fully built component when they read it
     * outside the lock; the background job also writes these fields directly.
     */
    private volatile PrefsStore settings;
    private volatile ActivityTracker lifecycleCallbacks;
    private volatile GuideState preferences;
    private volatile OverlayController sessionManager;
    private volatile AudioController tracker;
    private volatile ConfigLoader fetcher;
    /**
     * Stays null until setEventListener runs, so getEventListener can return null.
     */
    private JinyEventListener eventListener;
    private Context context;

    public Jiny(Application application, String key, boolean isTest, Params params, Context context) {
        if (instance == null) {
            initialise(application, key, isTest, params, context);
        } else {
            JinyLogger.logDebug("Already Initialised");
        }
    }

    /**
     * Also forwards the given activity as resumed at once, because the lifecycle callbacks are
     * registered only later, on the background thread.
     */
    public Jiny(Activity activity, String key, boolean isTest, Params params, Context context) {
        if (instance == null) {
            initialise(activity.getApplication(), key, isTest, params, context);
            notifyResumed(activity);
        } else {
            JinyLogger.logDebug("Already Initialised");
        }
    }

    /**
     * True when stealth mode or a tooltip is on, when audio is playing, or when the icon is
     * hidden. Missing preferences or session manager count as false, but the instance itself must
     * exist. Passive: no pointer is shown, and events carry the state "PASSIVE".
     */
    public static boolean isPassive() {
        boolean enabled = getPreferences() != null && (getPreferences().isStealthMode() || getPreferences().isTooltipShowing());
        // Only consulted when the first condition did not already hold
        boolean showTray = !enabled && getSessionManager() != null && getTracker().isAnyPlaying();
        boolean iconHidden = GuideState.iconHidden;
        return enabled || showTray || iconHidden;
    }

    /**
     * True while the bottom floater is the resumed activity. Creates the activity tracker on first
     * use, which also creates the session manager.
     */
    public static boolean isBottomFloaterShowing() {
        return getLifecycleCallbacks().isBottomFloaterShowing();
    }

    private void initialise(Application application, String key, boolean isTest, Params params, Context context) {
        // Set before the background job is posted, since every getter the job calls reads this
        // instance.
        instance = this;
        this.application = application;
        this.params = params;
        // A supplied context wins; otherwise the application context is stored, so getContext
        // normally returns this field rather than falling back.
        if (context != null) this.context = context;
        else this.context = application.getApplicationContext();
        startBackground(application, key, isTest);
    }

    private void startBackground(Application application, String key, boolean isTest) {
        HandlerThread thread = new HandlerThread("Jiny-Bg-Thread");
        // The thread must be started before getLooper is called, because getLooper returns null
        // for a thread that is not alive.
        thread.start();
        Handler handler = new Handler(thread.getLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Each getter already caches the component into the shared instance, so these
                // assignments store the same object again.
                settings = getSettings();
                // Preferences must exist before the API key and test flag are stored on them.
                preferences = getPreferences();
                preferences.setApiKey(key);
                preferences.setTestMode(isTest);
                AppUtils.setDisplayInfo(application);
                // Reads the preferences field, which is why it runs after the assignment above.
                registerPackage();
                AppUtils.reportDeviceInfo();
                tracker = getTracker();
                sessionManager = getSessionManager();
                // The tracker is built around the session manager created just above, and it must
                // exist before it is registered for lifecycle callbacks.
                lifecycleCallbacks = getLifecycleCallbacks();
                application.registerActivityLifecycleCallbacks(lifecycleCallbacks);
                // The fetcher and session manager fields must be set before launchTask or
                // onAdIdFetched reads them.
                fetcher = getFetcher();
                // On an emulator or in test mode, the router connects first, and launchTask
                // runs later from onFinished.
                if (AppUtils.isEmulator() || isTest) {
                    JinyRouter.connect(application, Jiny.this);
                } else {
                    launchTask();
                }
            }
        });
    }

    /**
     * With an ad id already stored, config is fetched now and the task runs without a callback.
     * Otherwise the callback is set, and onAdIdFetched fetches config once the task reports back.
     * The task is executed on both paths.
     */
    private void launchTask() {
        AdIdTask task = new AdIdTask();
        if (preferences.hasAdId()) {
            fetcher.fetchConfig(sessionManager, params);
        } else {
            task.setCallback(this);
        }
        task.execute();
    }

    public static PrefsStore getSettings() {
        // Double-checked locking on Jiny.class. The first read skips the lock once the value
        // exists, and the second read inside the lock stops two threads from both creating it. All
        // the getters share this one lock.
        if (instance.settings == null) {
            synchronized (Jiny.class) {
                if (instance.settings == null) {
                    instance.settings = PrefsStore.getInstance();
                }
            }
        }
        return instance.settings;
    }

    public static GuideState getPreferences() {
        if (instance.preferences == null) {
            synchronized (Jiny.class) {
                if (instance.preferences == null) {
                    instance.preferences = GuideState.getInstance();
                }
            }
        }
        return instance.preferences;
    }

    private static ActivityTracker getLifecycleCallbacks() {
        if (instance.lifecycleCallbacks == null) {
            synchronized (Jiny.class) {
                if (instance.lifecycleCallbacks == null) {
                    // getSessionManager locks Jiny.class again inside this block; Java monitors
                    // are reentrant, so the same thread does not block itself.
                    instance.lifecycleCallbacks = ActivityTracker.getInstance(getSessionManager());
                }
            }
        }
        return instance.lifecycleCallbacks;
    }

    public static Context getContext() {
        // Returns the stored context, and falls back to the application only if no context was
        // set.
        return instance.context != null ? instance.context : instance.application;
    }

    public static Activity getCurrentActivity() {
        return getLifecycleCallbacks().getCurrentActivity();
    }

    public static Context getApplication() {
        // Returns the Application, typed as a plain Context.
        return instance.application;
    }

    private void registerPackage() {
        String notificationAppPackage = application.getPackageName();
        preferences.setPackageName(notificationAppPackage);
    }

    public static ConfigLoader getFetcher() {
        if (instance.fetcher == null) {
            synchronized (Jiny.class) {
                if (instance.fetcher == null) {
                    instance.fetcher = ConfigLoader.getInstance();
                }
            }
        }
        return instance.fetcher;
    }

    public static AudioController getTracker() {
        if (instance.tracker == null) {
            synchronized (Jiny.class) {
                if (instance.tracker == null) {
                    instance.tracker = AudioController.getInstance();
                }
            }
        }
        return instance.tracker;
    }

    public static OverlayController getSessionManager() {
        if (instance.sessionManager == null) {
            synchronized (com.teldalor.android.Jiny.class) {
                if (instance.sessionManager == null) {
                    instance.sessionManager = OverlayController.getInstance();
                }
            }
        }
        return instance.sessionManager;
    }


    public static JinyEventListener getEventListener() {
        return instance.eventListener;
    }

    public void notifyResumed(Activity activity) {
        ActivityTracker tracker = getLifecycleCallbacks();
        JinyLogger.logDebug("lifecycleCallbacks onActivityResumed");
        tracker.onActivityResumed(activity);
    }

    void setSdkEnabled(boolean enableSdk) {
        // Posted to the main looper, so the flag changes later on the UI thread and callers return
        // before it is applied.
        final Handler main = new Handler(Looper.getMainLooper());
        main.post(new Runnable() {
            @Override
            public void run() {
                getPreferences().setEnabled(enableSdk);
            }
        });
    }

    public void enableWebInterface(WebView webView) {
        JinyLogger.logDebug("enableWebInterface called");
        GuideState preferences = getPreferences();
        WebView storedWebView = preferences.getWebView();
        // Passing the stored web view again changes nothing. A new web view is stored with its
        // current scale, and the overlay poll is refreshed only when the guide is active.
        if (storedWebView == null || !storedWebView.equals(webView)) {
            preferences.setWebView(webView);
            preferences.setScale(webView.getScale());
            if (!preferences.isActive()) return;
            OverlayController sessionManager = getSessionManager();
            sessionManager.refreshPoll();
        }
    }

    public void updateWebViewScale(float webViewScale) {
        JinyLogger.logDebug("updateWebViewScale called with newScale: " + webViewScale);
        GuideState preferences = getPreferences();
        preferences.setScale(webViewScale);
    }

    public void fetchData(com.teldalor.android.Params params) {
        // Null params, or params without data, are ignored before any state is touched.
        if (params == null || params.hasNoData()) return;
        // Stops audio and resets the guide state, then marks it paused and not sent until the
        // fetch reports done; while it is not sent, setAppLocale returns early.
        reset();
        GuideState state = getPreferences();
        state.setPaused(true);
        state.setSent(false);
        ConfigLoader fetcher = getFetcher();
        fetcher.fetchConfig(new ApiBase.ActionCallback() {
            @Override
            public void onDone() {
                state.setPaused(false);
                OverlayController sessionManager = Jiny.getSessionManager();
                sessionManager.onDone();
            }
        }, params);
    }

    void trackAnalytics(AnalyticsDetails details) {
        // Details are dropped whenever the guide state says to skip.
        if (getPreferences().shouldSkip()) return;
        AnalyticsSender.sendAnalyticsDetails(details);
    }

    @Override
    public void onAdIdFetched() {
        // Uses the fields the background job set rather than the getters, so it relies on that job
        // having run before the ad id arrives.
        fetcher.fetchConfig(sessionManager, params);
    }

    void setEventListener(JinyEventListener eventListener) {
        this.eventListener = eventListener;
    }

    void startFlow(String flowName) {
        OverlayController sessionManager = getSessionManager();
        if (sessionManager == null) return;
        sessionManager.startFlow(flowName);
    }

    void showTrigger(String triggerName) {
        OverlayController sessionManager = getSessionManager();
        if (sessionManager == null) return;
        sessionManager.showTrigger(triggerName);
    }

    @Override
    public void onFinished() {
        // Reached after the router connects on an emulator or in test mode, so launchTask runs
        // only after the router is ready.
        launchTask();
    }

    public void setAppLocale(String locale) {
        GuideState state = getPreferences();
        // The gates are checked in order: server switch off, null or empty locale, then config not
        // yet sent; each returns without changes. For example, with locale "fr" and no
        // "locale_map" feature, or a map that gives null or empty, "fr" itself becomes the region.
        if (!state.isServerSwitchOn()) {
            JinyLogger.logDebug("Jiny is not enabled. Returning from setAppLocale");
            return;
        }
        if (locale == null || locale.isEmpty()) return;
        if (!state.isSent()) {
            return;
        }
        String finalRegion = null;
        if (state.hasFeature("locale_map")) {
            finalRegion = state.getMappedLocale(locale);
        }
        if (finalRegion == null || finalRegion.isEmpty()) {
            finalRegion = locale;
        }
        // When this holds, the region is left unchanged, and an enabled SDK is disabled.
        if (!state.isLocaleAllowed(finalRegion)) {
            JinyLogger.logDebug("Locale " + finalRegion + " not subscribed");
            // An SDK that is already disabled is left alone, so no main-thread post is queued.
            if (state.isDisabled()) {
                return;
            }
            setSdkEnabled(false);
            return;
        }
        String region = state.getRegion();
        // A null stored region, as on a first call, skips this block; only a change to a different
        // region stops audio and resets the overlay state.
        if (region != null && !region.equals(finalRegion)) {
            OverlayController sessionManager = getSessionManager();
            AudioController tracker = getTracker();
            tracker.stopAll();
            sessionManager.resetState();
        }
        state.setRegion(finalRegion);
        // For "ang" the selected locale is not stored; the first-time flag in settings is set
        // instead.
        if (!"ang".equals(finalRegion)) {
            state.setSelectedLocale(finalRegion);
        } else {
            PrefsStore settings = getSettings();
            if (settings != null) {
                settings.setFlowSelectedFirstTime(true);
            }
        }
        // Every allowed locale ends by enabling the SDK, asynchronously through setSdkEnabled.
        setSdkEnabled(true);
    }

    /**
     * Stores the region only when isLanguageUnlisted returns false.
     */
    public void saveLocale(String region) {
        GuideState state = getPreferences();
        if (state.isLanguageUnlisted(region)) return;
        state.setSelectedLocale(region);
    }

    public void reset() {
        GuideState preferences = getPreferences();
        OverlayController sessionManager = getSessionManager();
        AudioController tracker = getTracker();
        // Audio is stopped before the guide state is reset.
        tracker.stopAll();
        preferences.reset();
    }
}
