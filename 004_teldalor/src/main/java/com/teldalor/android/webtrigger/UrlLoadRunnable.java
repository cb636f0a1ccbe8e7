/*
 * Loads a highlight URL into the handler's WebView, then runs the page's getBounds() script and
 * passes the string result to dispatchPosition as a repositioning call with no action, so an
 * existing highlight moves onto the element.
 */
package com.teldalor.android.webtrigger;

import android.webkit.ValueCallback;

import androidx.annotation.RequiresApi;

class UrlLoadRunnable implements Runnable {
    final String url;
    final WebTriggerHandler handler;

    UrlLoadRunnable(WebTriggerHandler handler, String str) {
        this.handler = handler;
        this.url = str;
    }

    @Override
    @RequiresApi(api = 19)
    public void run() {
        if (this.handler.webView == null) {
            return;
        }
        this.handler.webView.loadUrl(url);
        this.handler.webView.evaluateJavascript("javascript:getBounds();", new BoundsCallback(this));
    }

    public class BoundsCallback implements ValueCallback<String> {
        private final UrlLoadRunnable runnable;

        BoundsCallback(UrlLoadRunnable runnable) {
            this.runnable = runnable;
        }

        @Override
        public void onReceiveValue(String str) {
            // A null result or the string "null" is dropped inside dispatchPosition.
            this.runnable.handler.dispatchPosition(str, true, null);
        }
    }
}
