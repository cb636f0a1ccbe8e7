/*
 * Follows a language change made from the option panel under the panel-options config. The panel
 * opened from the first started Intent shows one row holding English and Hindi. Clicking the
 * second slot opens the download page, whose icon wrapper background is a WaveProgressDrawable.
 * The test then waits for hin to become the selected locale and checks the action counter, the
 * request for select_hin.mp3, a wave level of 100 and that the download page has been removed.
 */
package com.teldalor.android.ui.panel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teldalor.android.Host;
import com.teldalor.android.Jiny;
import com.teldalor.android.R;
import com.teldalor.android.guide.GuideState;
import com.teldalor.android.ui.shape.WaveProgressDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.SdkServer;

/**
 * Option panel → change language → language panel → a language chosen → download panel with the
 * wave progress while that language's sounds download; then the language is in use.
 */
@RunWith(RobolectricTestRunner.class)
public class LanguagePanelTest {

    @Test
    public void chosenLanguageDownloadsItsSoundsUnderTheWaveAndIsSelected() throws Exception {
        Activity host = Robolectric.buildActivity(Host.LoginActivity.class).setup().get();
        SdkServer server = Panels.start(host, "panel-options.json", "help.mp3", "select_en.mp3", "select_hin.mp3");
        final JinyBottomFloaterActivity panel = Panels.open(Panels.nextStarted(host));

        panel.findViewById(R.id.ic_vector_alpha_text).performClick();
        assertTrue(Host.await(() -> panel.findViewById(R.id.test_layout) != null, 10000));
        LinearLayout rows = panel.findViewById(R.id.test_layout);
        // Both languages share a single row, which is why the child count is 1 while two text
        // views are read.
        assertEquals(1, rows.getChildCount());
        assertEquals("English", ((TextView) rows.findViewById(R.id.text_language_one)).getText().toString());
        assertEquals("हिंदी", ((TextView) rows.findViewById(R.id.text_language_two)).getText().toString());
        assertTrue(Host.await(() -> Panels.received(server, SdkServer.ANALYTICS, "\"language_panel_visible\":true"), 10000));

        // The second slot of that row holds the Hindi entry checked above.
        rows.findViewById(R.id.language_panel_double_list_linear_layout2).performClick();
        assertTrue(Host.await(() -> panel.findViewById(R.id.progressView) != null, 10000));
        // The drawable is kept so its level can still be read after the download page is gone.
        Drawable wave = panel.findViewById(R.id.progressView).findViewById(R.id.icon_wrapper).getBackground();
        assertTrue(wave instanceof WaveProgressDrawable);

        assertTrue(Host.await(() -> "hin".equals(Jiny.getPreferences().getSelectedLocale()), 10000));
        assertEquals(Integer.valueOf(2), GuideState.actionCounters.get("hin_trigger_20"));
        // received returns the requests made to that path, so a non-empty list means the Hindi
        // sound was fetched.
        assertFalse(server.received("/files/select_hin.mp3").isEmpty());
        assertEquals(100, wave.getLevel());
        // the download page is taken off the panel once done
        assertNull(panel.findViewById(R.id.progressView));
        server.stop();
    }
}
