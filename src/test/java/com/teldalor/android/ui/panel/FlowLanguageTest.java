package com.teldalor.android.ui.panel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.teldalor.android.Configs;
import com.teldalor.android.Host;
import com.teldalor.android.Jiny;
import com.teldalor.android.R;
import com.teldalor.android.guide.GuideState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import standin.SdkServer;

/**
 * While a flow runs: the icon opens the option panel for the flow's page; a language chosen there
 * goes through ConfigLoader.showSoundPanel, whose download panel, shown inside the panel in front,
 * fetches that language's sound list, downloads the page's sounds and then selects the language.
 */
@RunWith(RobolectricTestRunner.class)
public class FlowLanguageTest {

    @Test
    public void languageChosenDuringFlowDownloadsThePageSoundsThenIsSelected() throws Exception {
        final Activity host = Robolectric.buildActivity(Host.LoginActivity.class).setup().get();
        SdkServer server = Panels.start(host, Host.serverWithSounds(
                Collections.singletonMap("hin", "{\"tap_login\":{\"url\":\"${base}files/tap_hin.mp3\",\"version\":1,\"name\":\"tap_login\",\"text\":\"Login dabayein\"}}"),
                Configs.read("src/test/resources/configs/panel-flow-language.json"), "help.mp3", "tap_hin.mp3"));
        // the flow runs and its stage on this page is shown (the stage event carries its sound name)
        assertTrue(Host.await(() -> host.findViewById(R.id.jiny_icon_view) != null && Panels.received(server, SdkServer.ANALYTICS, "\"stage_name\":\"tap_login\""), 20000));

        host.findViewById(R.id.jiny_icon_view).performClick();
        Intent options = Panels.nextStarted(host);
        assertEquals("login_flow", options.getStringExtra("extras_flow_name"));
        assertEquals(1, options.getIntExtra("extras_native_page_id", 0));
        final JinyBottomFloaterActivity panel = Panels.open(options);
        panel.findViewById(R.id.ic_vector_alpha_text).performClick();
        assertTrue(Host.await(() -> panel.findViewById(R.id.language_panel_double_list_linear_layout2) != null, 10000));
        panel.findViewById(R.id.language_panel_double_list_linear_layout2).performClick();

        // the panel is in front, so the download panel opens inside it
        assertTrue(Host.await(() -> panel.findViewById(R.id.progressView) != null, 10000));
        assertTrue(Host.await(panel::isFinishing, 10000));
        assertEquals("hin", Jiny.getPreferences().getSelectedLocale());
        assertEquals(Integer.valueOf(2), GuideState.actionCounters.get("hin_login_flow_native_page_1"));
        assertEquals(1, server.received("/files/tap_hin.mp3").size());
        server.stop();
    }
}
