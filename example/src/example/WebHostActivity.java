package example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

/** The example host's web screen: a title above a WebView showing the bill page (its page played by Device.Page). */
public class WebHostActivity extends Activity {

    static final String BILL = "<html><head></head><body><h1>Your bill</h1><p>Due: 40</p>"
            + "<button id=\"later\">Later</button><button id=\"pay\">Pay</button></body></html>";
    static final String CONFIRM = "<html><head></head><body><h1>Confirm payment</h1><a href=\"#\">Back</a>"
            + "<button id=\"confirm\">Confirm</button></body></html>";

    Device.Page webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText("Bills");
        root.addView(title);
        webView = new Device.Page(this);
        webView.getSettings().setJavaScriptEnabled(true);
        root.addView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        String url = "file:///android_asset/bill.html"; // the SDK scans only a WebView that has a URL
        webView.loadDataWithBaseURL(url, BILL, "text/html", "utf-8", url);
        setContentView(root);
    }
}
