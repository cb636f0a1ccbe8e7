package com.teldalor.android.overlay.web;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.teldalor.android.Defaults;
import com.teldalor.android.Jiny;
import com.teldalor.android.data.models.config.Trigger;
import com.teldalor.android.data.models.onboarding.WebStage;
import com.teldalor.android.guide.GuideState;
import com.teldalor.android.overlay.OverlayListener;
import com.teldalor.android.pointer.PagePresenter;
import com.teldalor.android.web.trigger.WebTriggerHandler;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Web twin of NativeFlowController: discovers where the page shown in the guided WebView sits
 * inside the recorded flows and which trigger (if any) applies to it.
 *
 * <p>The matching runs in {@link WebTriggerHandler}, which is added to the WebView as its
 * JavaScript interface. Each scan injects a script that hands the page to
 * WebTriggerHandler.processHTML, and the results come back through {@link Listener}.
 */
public class WebDetector {

    /**
     * The capture script reaches the handler as window.HTMLOUT.
     */
    static final String WEB_INTERFACE_NAME = "HTMLOUT";

    /**
     * Sends processHTML three parts joined by "::JINY_ACTIVE_ELEMENT::": the page HTML, the
     * focused element's HTML ("" while only the page itself has focus), and "jiny_value" followed
     * by the focused element's value. StageFinder compares the text after "jiny_value" with the
     * option of a JINY_VALUE select identifier, and the bare "jiny_value" stands for no value.
     * The third part is never empty, so String.split keeps an empty second part.
     */
    static final String CAPTURE_SCRIPT = "(function() {"
            + "if (!window." + WEB_INTERFACE_NAME + ") return;"
            + "var active = document.activeElement;"
            + "var activeHtml = (active && active !== document.body"
            + " && active !== document.documentElement) ? active.outerHTML : '';"
            + "var value = (active && active.value != null) ? String(active.value) : '';"
            + "window." + WEB_INTERFACE_NAME + ".processHTML(document.documentElement.outerHTML"
            + " + '::JINY_ACTIVE_ELEMENT::' + activeHtml"
            + " + '::JINY_ACTIVE_ELEMENT::jiny_value' + value);"
            + "})();";

    /**
     * Scans are posted to the main looper, where WebView methods must be called.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds only the latest posted scan, so a newer request can cancel it before it runs.
     */
    private Runnable mPendingScan;
    private GuideState settings;

    private PagePresenter pageStack;
    private Listener mListener;
    /**
     * A JavaScript interface reaches the page only from its next load on, so the handler is added
     * once per WebView and then updated on every scan instead of being replaced. Both are held
     * weakly, like GuideState holds the WebView; the WebView itself keeps its interface alive.
     */
    private WeakReference<WebView> attachedWebView;
    private WeakReference<WebTriggerHandler> triggerHandler;
    /**
     * Set on every scheduleScan. The handler keeps the list it was created with, which is the
     * caller's live trigger stack.
     */
    private List<Trigger> triggers;


    public WebDetector(Listener listener, PagePresenter pageStack) {
        this.mListener = listener;
        this.settings = Jiny.getPreferences();
        this.pageStack = pageStack;
    }

    /**
     * Adds the handler to the WebView when the WebView has not got it yet.
     */
    private WebTriggerHandler attach(WebView webView, boolean loadFallback) {
        WebTriggerHandler handler = triggerHandler == null ? null : triggerHandler.get();
        if (handler != null && attachedWebView.get() == webView) {
            return handler;
        }
        handler = new WebTriggerHandler(webView, mListener, pageStack, triggers, loadFallback);
        webView.addJavascriptInterface(handler, WEB_INTERFACE_NAME);
        attachedWebView = new WeakReference<>(webView);
        triggerHandler = new WeakReference<>(handler);
        return handler;
    }

    public void scheduleScan(List<Trigger> currentTriggers, final boolean loadFallback, final View view, final Integer currentPage) {

        // Stored at scheduling time, not when the scan runs.
        this.triggers = currentTriggers;
        // Only the most recent request runs; an earlier one still pending is dropped.
        if (mPendingScan != null) {
            mHandler.removeCallbacks(mPendingScan);
        }
        mPendingScan = new Runnable() {
            @Override
            public void run() {
                WebView webView = settings.getWebView();
                if (webView == null) {
                    return;
                }
                WebTriggerHandler handler = attach(webView, loadFallback);
                handler.setLoadFallback(loadFallback);
                handler.setRootView(view);

                // A known page id overrides the current hint for the coming scan. While active,
                // only triggers are matched and the passed page id is ignored.
                if (!pageStack.isActive() && currentPage != null && !Defaults.UNSET_VALUE.equals(currentPage)) {
                    handler.setPageId(currentPage);
                }

                // The page answers through processHTML on the JavaScript bridge thread.
                webView.evaluateJavascript(CAPTURE_SCRIPT, null);
            }
        };
        mHandler.post(mPendingScan);
    }

    public void cancelScheduled() {
        if (mPendingScan != null) {
            mHandler.removeCallbacks(mPendingScan);
        }
    }

    public void resetCurrentPageId() {
        WebTriggerHandler handler = triggerHandler == null ? null : triggerHandler.get();
        if (handler != null) {
            handler.resetPageId();
        }
    }

    /**
     * UNSET_VALUE until a handler is attached.
     */
    public Integer getCurrentPageId() {
        WebTriggerHandler handler = triggerHandler == null ? null : triggerHandler.get();
        return handler == null ? Defaults.UNSET_VALUE : handler.getPageId();
    }

    /**
     * Callback interface used by WebTriggerHandler to report results and ask for drawing.
     */
    public interface Listener extends OverlayListener {
        void onWebPageDetected(String flowName, Integer pageId);

        void onWebStageDetected(WebStage stage);

        /**
         * Detection is allowed again and the recorded ids are forgotten: a different trigger
         * took over, or the page is sent back to the fallback url.
         */
        void onDetectionReset();
    }

}
