package com.teldalor.android.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;

import com.teldalor.android.Configs;
import com.teldalor.android.Host;
import com.teldalor.android.JinySDK;
import com.teldalor.android.guide.GuideState;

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

/** A flow stage plays its downloaded sound; the SEQUENCE stage ends with it; a pause stops it. */
@RunWith(RobolectricTestRunner.class)
public class AudioStageTest {

    /** The host's part: the files the server serves become the media player's media. */
    static File registerSound(Context context, String folder, String fileName) {
        File file = new File(new File(context.getFilesDir().getAbsolutePath(), "/audio/" + folder).getAbsolutePath() + "/" + fileName);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Uri.fromFile(file)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        return file;
    }

    static String played(MediaPlayer player) {
        return shadowOf(player).getDataSource().toString();
    }

    @Test
    public void stageSoundPlaysFromTheLocaleFolderAndItsEndCompletesTheSequenceStage() throws Exception {
        SdkServer server = Host.serverWithSounds(java.util.Map.of("en", Configs.read("src/test/resources/configs/audio-sounds-en.json")),
                Configs.read("src/test/resources/configs/audio-stage.json"), "help.mp3", "select.mp3", "tap.mp3", "welcome.mp3");
        List<MediaPlayer> players = new CopyOnWriteArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ActivityController<Host.LoginActivity> controller = Robolectric.buildActivity(Host.LoginActivity.class).setup();
        Activity activity = controller.get();
        File tap = registerSound(activity, "en", "tap_login$$jiny_sound_v2.mp3");
        File welcome = registerSound(activity, "en", "welcome$$jiny_sound_v1.mp3");
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0); // 27 %: at or below 40 %, raised once
        Host.installRouter(activity.getApplication(), server);
        // the login button (the trigger's and the stages' target) shows once the sound files are stored:
        // a file already stored is not fetched again, one still on its way would be
        View login = activity.getWindow().getDecorView().findViewWithTag("login_button");
        login.setTag("later");
        JinySDK.withBuilder(activity, Host.KEY).setIsTest(true).init();
        File help = new File(activity.getFilesDir(), "audio/default/en/login_help$$jiny_sound_v1.mp3");
        assertTrue(Host.await(() -> tap.isFile() && welcome.isFile() && help.isFile(), 10000));
        login.setTag("login_button");

        // the stage's pointer shows and its sound plays from <filesDir>/audio/<locale>
        assertTrue(Host.await(() -> !players.isEmpty(), 10000));
        assertEquals(DataSource.toDataSource(activity, Uri.fromFile(tap)).toString(), played(players.get(0)));
        assertTrue(Host.await(() -> players.get(0).isPlaying(), 10000));
        // sound list asked with the locale header; each file fetched once, default sounds in audio/default/<locale>
        assertEquals("en", server.received(SdkServer.SOUNDS).get(0).headers.get("locale"));
        assertEquals(1, server.received("/files/tap.mp3").size());
        assertEquals(1, server.received("/files/help.mp3").size());
        assertTrue(help.isFile());
        assertTrue(server.received("/files/select.mp3").isEmpty()); // jiny_* defaults only for multi-flow triggers
        assertEquals(Integer.valueOf(2), GuideState.actionCounters.get("en_trigger_10"));
        // focus asked (audio_ducking on by default), a low volume raised to max_threshold_volume (66 %)
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, shadowOf(audio).getLastAudioFocusRequest().durationHint);
        assertEquals(15 * 66 / 100, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // the end of the sound (1 s of media) completes the SEQUENCE stage: the next stage shows and plays its own sound
        assertTrue(Host.await(() -> players.size() > 1, 10000));
        MediaPlayer next = players.get(players.size() - 1);
        assertEquals(DataSource.toDataSource(activity, Uri.fromFile(welcome)).toString(), played(next));
        assertTrue(Host.await(next::isPlaying, 10000));

        // the host's screen pauses: the sound stops and focus is given back
        controller.pause();
        assertFalse(next.isPlaying());
        assertNotNull(shadowOf(audio).getLastAbandonedAudioFocusListener());
        server.stop();
    }
}
