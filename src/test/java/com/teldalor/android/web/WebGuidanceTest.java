package com.teldalor.android.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.widget.FrameLayout;

import com.teldalor.android.Configs;
import com.teldalor.android.Host;
import com.teldalor.android.Jiny;
import com.teldalor.android.JinySDK;
import com.teldalor.android.R;
import com.teldalor.android.ui.custom.CustomAnimationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.SdkServer;

/** S3: guidance inside a WebView. The page (example.Device.Page) answers the SDK's scans; the test answers the bounds script. */
@RunWith(RobolectricTestRunner.class)
public class WebGuidanceTest {

    static final String BILL = "<html><head></head><body><h1>Your bill</h1><p>Due: 40</p>"
            + "<button id=\"later\">Later</button><button id=\"pay\">Pay</button></body></html>"
            + "::JINY_ACTIVE_ELEMENT::::JINY_ACTIVE_ELEMENT::jiny_value";
    static final String CONFIRM = "<html><head></head><body><h1>Confirm payment</h1><a href=\"#\">Back</a>"
            + "<button id=\"confirm\">Confirm</button></body></html>::JINY_ACTIVE_ELEMENT::::JINY_ACTIVE_ELEMENT::jiny_value";
    /** What getBounds() returns for the Pay button, in CSS pixels. */
    static final String PAY_BOUNDS = "{\"top\":100,\"left\":20,\"right\":120,\"bottom\":140,\"width\":320,\"height\":640}";

    @Test
    public void aMatchingPageShowsTheIconAndItsStagePointerSitsOnTheReportedBoundsTimesTheScale() throws Exception {
        SdkServer server = Host.server(Configs.read("example/config/example-web-key.json"), "pay.mp3");
        Intent intent = new Intent().putExtra("url", "file:///android_asset/bill.html");
        Host.WebActivity activity = Robolectric.buildActivity(Host.WebActivity.class, intent).setup().get();
        example.Device.Page page = activity.webView;
        Host.installRouter(activity.getApplication(), server);
        JinySDK.withBuilder(activity, Host.KEY).setIsTest(true).init();
        assertTrue(Host.await(() -> Jiny.getPreferences().isSent(), 10000));
        JinySDK.enableWebInterface(page);
        assertTrue(Host.await(() -> shadowOf(page).getJavascriptInterface("HTMLOUT") != null, 10000));

        // The trigger's page, sent on each of the SDK's scans: the icon shows and the flow starts by itself (auto_start).
        page.show(BILL);
        View decor = activity.getWindow().getDecorView();
        assertTrue(Host.await(() -> decor.findViewById(R.id.jiny_icon_view) != null
                && decor.findViewById(R.id.jiny_icon_view).isShown()
                && !Jiny.getSessionManager().getTracker().isActive(), 10000));

        // The flow's page: its stage asks the page where the Pay button (the second button) is.
        ValueCallback<String> bounds = page.next("javascript:getBounds();");
        assertNotNull(bounds);
        assertTrue(shadowOf(page).getLastLoadedUrl().contains("document.getElementsByTagName('button')[1].getClientRects()[0]"));
        example.Device.step(600); // pointer_delay
        JinySDK.updateWebViewScale(2f);
        bounds.onReceiveValue(PAY_BOUNDS);
        int[] at = new int[2];
        page.getLocationOnScreen(at);
        assertPointerAt(decor, 2 * 70, 2 * 120 + at[1]);

        // A new scale is used for the next bounds the page reports.
        JinySDK.updateWebViewScale(3f);
        ValueCallback<String> next = page.next("javascript:getBounds();");
        assertNotNull(next);
        next.onReceiveValue(PAY_BOUNDS);
        assertPointerAt(decor, 3 * 70, 3 * 120 + at[1]);

        // A CLICK stage makes the page click its target.
        page.show(CONFIRM);
        assertTrue(Host.await(() -> !page.asked(".click();").isEmpty(), 10000));
        assertEquals("javascript:document.getElementsByTagName('button')[0].click();", page.asked(".click();").get(0).getKey());
        server.stop();
    }

    /** The ripple pointer is centred on (x, y). */
    private static void assertPointerAt(View decor, int x, int y) {
        assertTrue(Host.await(() -> {
            CustomAnimationView pointer = shownPointer(decor);
            if (pointer == null) return false;
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) pointer.getLayoutParams();
            return lp.leftMargin + lp.width / 2 == x && lp.topMargin + lp.height / 2 == y;
        }, 10000));
    }

    private static CustomAnimationView shownPointer(View view) {
        if (view instanceof CustomAnimationView && view.isShown()) return (CustomAnimationView) view;
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            CustomAnimationView found = shownPointer(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }
}
