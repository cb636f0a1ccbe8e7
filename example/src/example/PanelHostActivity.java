package example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The example host's help screen. The panel config finds it without resources: the title by TAG with
 * a match on its text, the pay button by its CONTENT_DESCRIPTION (page, BRANCH stage) and by TAG (pointer).
 */
public class PanelHostActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText("Help centre");
        title.setTag("help_title");
        root.addView(title);
        Button pay = new Button(this);
        pay.setText("Pay");
        pay.setTag("pay_button");
        pay.setContentDescription("Pay bill");
        root.addView(pay);
        setContentView(root);
    }
}
