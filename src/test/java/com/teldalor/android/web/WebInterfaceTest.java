package com.teldalor.android.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.teldalor.android.Configs;
import com.teldalor.android.Host;
import com.teldalor.android.Jiny;
import com.teldalor.android.JinySDK;
import com.teldalor.android.guide.GuideState;
import com.teldalor.android.web.trigger.WebTriggerHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import standin.SdkServer;

/** J3: the host hands its WebView to the SDK. */
@RunWith(RobolectricTestRunner.class)
public class WebInterfaceTest {

    @Test
    public void enableWebInterfaceAddsTheBridgeAndInjectsTheCaptureScriptOnce() throws Exception {
        SdkServer server = Host.server(Configs.read("example/config/example-web-key.json"), "pay.mp3");
        // A blank WebView (no page yet): the SDK's own screen poll does not pick it up.
        Host.WebActivity activity = Robolectric.buildActivity(Host.WebActivity.class).setup().get();
        ShadowWebView page = shadowOf(activity.webView);
        JinySDK.enableWebInterface(activity.webView); // before init: ignored
        Host.installRouter(activity.getApplication(), server);
        JinySDK.withBuilder(activity, Host.KEY).setIsTest(true).init();
        assertTrue(Host.await(() -> Jiny.getPreferences().isSent(), 10000));
        JinySDK.enableWebInterface(null); // ignored
        Host.await(() -> false, 300);
        assertNull(page.getJavascriptInterface("HTMLOUT"));

        JinySDK.enableWebInterface(activity.webView);
        assertTrue(Host.await(() -> page.getJavascriptInterface("HTMLOUT") instanceof WebTriggerHandler, 10000));
        assertTrue(page.getLastEvaluatedJavascript(), page.getLastEvaluatedJavascript().contains(
                "window.HTMLOUT.processHTML(document.documentElement.outerHTML + '::JINY_ACTIVE_ELEMENT::'"));

        // The same view again does nothing: the scale the host set since is kept.
        JinySDK.updateWebViewScale(2f);
        JinySDK.enableWebInterface(activity.webView);
        assertEquals(2f, GuideState.scale, 0f);
        server.stop();
    }
}
