package com.teldalor.android.ui.panel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;

import com.teldalor.android.Host;
import com.teldalor.android.Jiny;
import com.teldalor.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.SdkServer;

/**
 * S8 in the option panel: its default jiny_* sound plays to its end (the screen poll stands still
 * behind the panel), repeat plays it again, mute keeps later sounds silent.
 */
@RunWith(RobolectricTestRunner.class)
public class PanelSoundTest {

    @Test
    public void optionPanelPlaysItsDefaultSoundToItsEndRepeatReplaysItAndMuteSilencesIt() throws Exception {
        List<MediaPlayer> players = new CopyOnWriteArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ActivityController<Host.LoginActivity> screen = Robolectric.buildActivity(Host.LoginActivity.class).setup();
        Activity host = screen.get();
        File select = new File(host.getFilesDir(), "audio/default/en/jiny_select_option$$jiny_sound_v1.mp3");
        DataSource source = DataSource.toDataSource(host, Uri.fromFile(select));
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(5000, 0));
        SdkServer server = Panels.start(host, "panel-options.json", "help.mp3", "select_en.mp3", "select_hin.mp3");

        Intent intent = Panels.nextStarted(host);
        screen.pause(); // the panel activity comes to the front, as the system would do it
        JinyBottomFloaterActivity panel = Panels.open(intent);
        assertTrue(Host.await(() -> !players.isEmpty(), 10000));
        assertEquals(source.toString(), shadowOf(players.get(0)).getDataSource().toString());
        assertTrue(Host.await(() -> shadowOf(players.get(0)).getState() == ShadowMediaPlayer.State.PLAYBACK_COMPLETED, 20000));

        // repeat plays the panel's sound again
        int before = players.size();
        panel.findViewById(R.id.ic_repeat_vector_text).performClick();
        assertEquals(before + 1, players.size());
        assertEquals(source.toString(), shadowOf(players.get(before)).getDataSource().toString());

        // mute is stored, and the panel opened again stays silent
        panel.findViewById(R.id.ic_vector_mute_text).performClick();
        assertTrue(Jiny.getPreferences().isTooltipShowing());
        Panels.open(intent);
        Host.await(() -> false, 1000);
        assertEquals(before + 1, players.size());
        server.stop();
    }
}
