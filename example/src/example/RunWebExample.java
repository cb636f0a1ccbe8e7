/*
 * Runs the host's WebView screen under Robolectric. The SDK is initialised, enableWebInterface
 * adds the HTMLOUT interface and injects a capture script, and Device.Page is told which HTML to
 * answer the scripts with. The stage's getBounds() call is answered here by hand with PAY_BOUNDS
 * after updateWebViewScale is called, and the pointer's layout params show where the SDK put it. A
 * second scale and answer must move the pointer. Showing the confirm page then leads the SDK to a
 * CLICK stage, seen as a ".click();" script the page was asked.
 */
package example;

import static example.Device.await;
import static example.Device.find;
import static example.Device.say;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.ValueCallback;
import android.widget.FrameLayout;

import com.teldalor.android.JinySDK;
import com.teldalor.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import standin.SdkServer;

/**
 * The example host with a WebView, under Robolectric. Robolectric's WebView runs no JavaScript, so
 * Device.Page answers the SDK's capture scripts with the HTML shown, and this class answers getBounds().
 */
@RunWith(RobolectricTestRunner.class)
public class RunWebExample {

    /**
     * The same key is passed to startServer and to withBuilder.
     */
    private static final String KEY = "example-web-key";
    /** "::JINY_ACTIVE_ELEMENT::" + focused element ("" = none) + "::JINY_ACTIVE_ELEMENT::jiny_value" + its value */
    private static final String NOTHING_FOCUSED = "::JINY_ACTIVE_ELEMENT::::JINY_ACTIVE_ELEMENT::jiny_value";
    /**
     * The pay button's box as the page reports it: the centre is (70, 120) in page units, and
     * width and height give the page's size.
     */
    private static final String PAY_BOUNDS = "{\"top\":100,\"left\":20,\"right\":120,\"bottom\":140,\"width\":320,\"height\":640}";

    @Test
    public void run() throws Exception {
        SdkServer server = Device.startServer(KEY, "pay.mp3");
        WebHostActivity activity = Robolectric.buildActivity(WebHostActivity.class).setup().get();
        Device.installRouter(activity.getApplication(), server.baseUrl());
        say("host", "WebHostActivity shows the bill page in a WebView; router app installed");
        JinySDK.withBuilder(activity, KEY).setIsTest(true).init();
        say("host", "JinySDK.withBuilder(activity, \"" + KEY + "\").setIsTest(true).init()");
        await(() -> !server.received(SdkServer.CONFIG).isEmpty());
        say("server", "GET " + server.received(SdkServer.CONFIG).get(0).path);

        Device.Page page = activity.webView;
        JinySDK.enableWebInterface(page);
        ShadowWebView web = shadowOf(page);
        // The last evaluated script is only read after the interface is registered, so the capture
        // script has been injected by then.
        await(() -> web.getJavascriptInterface("HTMLOUT") != null);
        say("host", "JinySDK.enableWebInterface(webView)");
        say("sdk", "JavaScript interface HTMLOUT added; capture script injected: "
                + web.getLastEvaluatedJavascript().substring(0, 60) + "...");

        // The page's HTML is followed by the active-element suffix with no element focused.
        page.show(WebHostActivity.BILL + NOTHING_FOCUSED);
        say("page", "answers each capture script: HTMLOUT.processHTML(<h1>Your bill</h1>...<button id=\"pay\">Pay</button>...)");
        View decor = activity.getWindow().getDecorView();
        say("sdk", await(() -> decor.findViewById(R.id.jiny_icon_view) != null && decor.findViewById(R.id.jiny_icon_view).isShown())
                ? "discovery icon shown over the WebView (trigger pay_trigger matched; flow pay_flow starts by itself)" : "no icon");

        // Keeps the callback from the SDK's getBounds() script so it can be answered later, after
        // the delay and the scale change.
        ValueCallback<String> bounds = page.next("getBounds();");
        say("sdk", "stage tap_pay asks the page: " + web.getLastLoadedUrl().substring(0, 110) + "...");
        Device.step(600); // pointer_delay
        int[] at = new int[2];
        page.getLocationOnScreen(at);
        // The scale is set before the bounds are answered at 450, so the first pointer position
        // already reflects scale 2.
        JinySDK.updateWebViewScale(2f);
        say("host", "JinySDK.updateWebViewScale(2.0)");
        bounds.onReceiveValue(PAY_BOUNDS);
        say("page", "getBounds() = " + PAY_BOUNDS);
        await(() -> pointerCentre(decor) != null);
        say("sdk", "ripple pointer centred at " + pointerCentre(decor) + " (bounds x 2, below the WebView's top " + at[1] + ")");

        JinySDK.updateWebViewScale(3f);
        say("host", "JinySDK.updateWebViewScale(3.0)");
        // A fresh getBounds() is answered at once with the same box, so only the scale differs
        // between the two pointer positions.
        page.next("getBounds();").onReceiveValue(PAY_BOUNDS);
        // The position is captured first so the wait can end on any change from it.
        String before = pointerCentre(decor);
        await(() -> !before.equals(pointerCentre(decor)));
        say("sdk", "ripple pointer moved to " + pointerCentre(decor));

        page.show(WebHostActivity.CONFIRM + NOTHING_FOCUSED);
        say("page", "now answers HTMLOUT.processHTML(<h1>Confirm payment</h1>...<button id=\"confirm\">...)");
        // The wait ends once some script containing ".click();" has reached the page; the first
        // one's key is printed.
        await(() -> !page.asked(".click();").isEmpty());
        say("sdk", "CLICK stage press_confirm: " + page.asked(".click();").get(0).getKey());
        server.stop();
    }

    /**
     * Returns null when no pointer view exists. Otherwise the centre comes from the margins plus
     * half the size; for example, leftMargin 100 with width 60 gives x 130. The result is returned
     * as a string so that two positions can be compared with equals.
     */
    private static String pointerCentre(View decor) {
        View pointer = find(decor, "CustomAnimationView");
        if (pointer == null) return null;
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) pointer.getLayoutParams();
        return "(" + (lp.leftMargin + lp.width / 2) + ", " + (lp.topMargin + lp.height / 2) + ")";
    }
}
