/*
 * Checks how the language panel splits the configured languages into rows as that list shrinks.
 * The SDK is started against a local server holding a languages config, and the test waits until
 * preferences are sent. The option panel's Intent is then taken so it is out of the way. The same
 * language list is trimmed in place and the panel reopened for each count. For each row, rows()
 * reads its size from the text view it holds, and also checks the row's height and the label of
 * the last row.
 */
package com.teldalor.android.ui.panel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teldalor.android.Host;
import com.teldalor.android.Jiny;
import com.teldalor.android.R;
import com.teldalor.android.data.models.onboarding.LocaleTexts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import standin.SdkServer;

/**
 * The language panel's layout rule: rows of three languages, then one row holding the one or two
 * left over (the last ones); rows are 38/640 of the pointer size high.
 */
@RunWith(RobolectricTestRunner.class)
public class LanguageRowsTest {

    @Test
    public void languagesFillRowsOfThreeThenOneRowOfTheRest() throws Exception {
        Activity host = Robolectric.buildActivity(Host.LoginActivity.class).setup().get();
        SdkServer server = Panels.start(host, "panel-languages.json", "help.mp3");
        assertTrue(Host.await(() -> Jiny.getPreferences().isSent(), 10000));
        Panels.nextStarted(host); // the option panel the trigger opens
        // This is the live config list, and rows() removes from its end, so the counts below must
        // fall from call to call.
        List<LocaleTexts> languages = Jiny.getPreferences().getTriggerConfig().getLanguages();

        // Seven languages make two full rows of three and leave one, giving [3, 3, 1]. Five leave
        // two, giving [3, 2].
        assertEquals("[3, 3, 1]", rows(host, languages, 7, "বাংলা"));
        assertEquals("[3, 2]", rows(host, languages, 5, "తెలుగు"));
        assertEquals("[3, 1]", rows(host, languages, 4, "தமிழ்"));
        assertEquals("[3]", rows(host, languages, 3, "ಕನ್ನಡ"));
        assertEquals("[2]", rows(host, languages, 2, "हिंदी"));
        assertEquals("[1]", rows(host, languages, 1, "English"));
        server.stop();
    }

    /** Keeps the first n configured languages, opens the language panel (UI mode 2), returns its row sizes. */
    private static String rows(Activity host, List<LocaleTexts> languages, int n, String last) {
        while (languages.size() > n) languages.remove(languages.size() - 1);
        JinyBottomFloaterActivity.launchUiMode(2);
        JinyBottomFloaterActivity panel = Panels.open(Panels.nextStarted(host));
        LinearLayout container = panel.findViewById(R.id.test_layout);
        List<Integer> sizes = new ArrayList<>();
        TextView lastText = null;
        for (int i = 0; i < container.getChildCount(); i++) {
            View row = container.getChildAt(i);
            // Integer division rounds down: a pointer size of 1080 gives 38 * 1080 / 640 = 64.125,
            // so 64.
            assertEquals(38 * Jiny.getPreferences().getPointerX() / 640, row.getLayoutParams().height);
            // The three-language id is looked for first, then the two-language one. Any other row
            // counts as one centred language.
            if (row.findViewById(R.id.text_language3) != null) {
                sizes.add(3);
                lastText = row.findViewById(R.id.text_language3);
            } else if (row.findViewById(R.id.text_language_two) != null) {
                sizes.add(2);
                lastText = row.findViewById(R.id.text_language_two);
            } else {
                sizes.add(1);
                lastText = row.findViewById(R.id.text_language_centre);
            }
        }
        // lastText comes from the final row, so this checks that the last kept language ends up
        // there.
        assertEquals(last, lastText.getText().toString());
        return sizes.toString();
    }
}
