/*
 * Sets up and holds the SDK's single runtime instance and the objects the other classes reach
 * through getInstance. initialise sets the static instance, then the config store, settings,
 * display utilities, sound player, overlay manager and lifecycle tracker, in that order. It then
 * either fetches the config at once or waits on a network monitor. Fetching ends in
 * DownloadScheduler.start, called directly when settings hold a valid ad id and otherwise through
 * onSessionReady from FetchTask. NetworkMonitor can call onRetry to run the fetch again.
 */
package com.teldalor.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebView;

import com.teldalor.android.overlay.OverlayManager;
import com.teldalor.android.sound.SoundPlayer;
import com.teldalor.android.data.ConfigStore;
import com.teldalor.android.data.FlowConfigManager;
import com.teldalor.android.data.NetworkMonitor;
import com.teldalor.android.download.DownloadScheduler;
import com.teldalor.android.util.DisplayUtils;
import com.teldalor.android.util.FetchTask;

public final class SdkCore implements NetworkMonitor.NetworkListener, FetchTask.FetchListener {

    private Context appContext;
    private FlowConfigManager settings;
    private LifecycleTracker lifecycleTracker;
    private Application application;
    private SoundPlayer webBridge;
    private OverlayManager overlayManager;
    private DownloadScheduler initializer;
    private Params params;
    /**
     * Assigned at the start of initialise, so getInstance returns this object even while later
     * setup steps are still running.
     */
    private static SdkCore instance;
    private JinyEventListener eventListener;

    /**
     * When an instance already exists, this object is left with null fields and getInstance keeps
     * returning the first one.
     */
    public SdkCore(Application application, String sessionName, boolean paused, Params params, Context context) {
        if (instance != null) {
            JinyLogger.debug("Already Initialised");
            return;
        }
        initialise(application, sessionName, paused, params, context);
    }

    /**
     * After setup, the given activity is fed to the lifecycle tracker as a resume, so it is
     * attached as if its resume had been seen.
     */
    public SdkCore(Activity currentActivity, String sessionName, boolean paused, Params params, Context context) {
        if (instance != null) {
            JinyLogger.debug("Already Initialised");
            return;
        }
        Application app = currentActivity.getApplication();
        initialise(app, sessionName, paused, params, context);
        forwardActivityResumed(currentActivity);
    }

    /**
     * True when any one of stealth mode, visibility, a showing floater dialog or the debug flag
     * holds, checked in that order.
     */
    public static boolean isActive() {
        if (FlowConfigManager.getInstance().isStealthMode()) return true;
        if (FlowConfigManager.getInstance().isVisible()) return true;
        if (getInstance().getOverlayManager().getFloaterDialog().isShowing()) return true;
        if (FlowConfigManager.debugEnabled) return true;
        return false;
    }

    private void initialise(Application application, String sessionName, boolean paused, Params params, Context context) {
        instance = this;
        this.application = application;
        this.params = params;
        // An explicit context takes priority over the application context.
        if (context != null)
            this.appContext = context;
        else
            this.appContext = application.getApplicationContext();

        ConfigStore.init(application);

        // settings must be assigned before registerPackage, which writes the package name into it.
        settings = FlowConfigManager.getInstance();
        settings.setSessionName(sessionName);
        settings.setPaused(paused);

        DisplayUtils.init(appContext);

        registerPackage();
        DisplayUtils.prepare();

        webBridge = new SoundPlayer();
        overlayManager = new OverlayManager();
        // The tracker needs the overlay manager, so the manager is created first.
        lifecycleTracker = new LifecycleTracker(this.overlayManager);
        application.registerActivityLifecycleCallbacks(lifecycleTracker);

        initializer = new DownloadScheduler();

        // A release build that is not paused fetches now; a debug build or a paused start
        // registers the network monitor instead, which can later call onRetry.
        if (!(DisplayUtils.isDebugBuild() || paused)) {
            fetchConfig();
        } else {
            NetworkMonitor.register(this.appContext, this);
        }
        JinyLogger.debug("init() called");
        Log.d("JinySDK", "Jiny SDK version :- 0.1.11");
    }

    /**
     * With a valid ad id the scheduler starts at once and the task runs with no listener;
     * otherwise the listener is set so onSessionReady starts it later.
     */
    private void fetchConfig() {
        FetchTask fetchTask = new FetchTask();
        if (settings.hasValidAdId()) {
            initializer.start(overlayManager, params);
        } else {
            fetchTask.setListener(this);
        }
        fetchTask.execute();
    }

    public static SdkCore getInstance() {
        return instance;
    }

    public void forwardActivityResumed(Activity activity) {
        JinyLogger.debug("lifecycleCallbacks " + (lifecycleTracker != null));
        if (lifecycleTracker != null) {
            JinyLogger.debug("lifecycleCallbacks onActivityResumed");
            lifecycleTracker.onActivityResumed(activity);
        }
    }

    /**
     * Falls back to the application when no context was stored.
     */
    public Context getContext() {
        if (appContext == null) return application;
        return appContext;
    }

    public DownloadScheduler getInitializer() {
        return initializer;
    }

    public FlowConfigManager getSettings() {
        return settings;
    }

    public LifecycleTracker getLifecycleTracker() {
        return lifecycleTracker;
    }

    public Context getApplication() {
        return application;
    }

    public SoundPlayer getWebBridge() {
        return webBridge;
    }

    private void registerPackage() {
        String packageName = application.getPackageName();
        settings.setTooltipId(packageName);
    }

    public OverlayManager getOverlayManager() {
        return overlayManager;
    }

    /**
     * Posted to the main looper so the settings change runs on the UI thread, whatever thread
     * called it.
     */
    void setEnabled(final boolean enabled) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                settings.setActive(enabled);
            }
        });
    }


    /**
     * Passing the WebView already stored does nothing; a different one is stored and the overlay
     * is reloaded.
     */
    public void enableWebInterface(WebView view) {
        JinyLogger.debug("enableWebInterface called");
        WebView currWebView = settings.getWebView();
        if (currWebView != null && currWebView.equals(view)) {
            return;
        }
        settings.setWebView(view);
        overlayManager.reload();
    }

    public Params getParams() {
        return params;
    }

    @Override
    public void onSessionReady() {
        initializer.start(overlayManager, params);
    }

    public JinyEventListener getEventListener() {
        return eventListener;
    }

    @Override
    public void onRetry() {
        fetchConfig();
    }

}
