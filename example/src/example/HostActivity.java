package example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/** The example host's screen. The example config finds its views by TAG, so it needs no resources. */
public class HostActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText("Welcome to the example shop");
        root.addView(title);
        Button login = new Button(this);
        login.setText("Log in");
        login.setTag("login_button");
        root.addView(login);
        setContentView(root);
    }
}
