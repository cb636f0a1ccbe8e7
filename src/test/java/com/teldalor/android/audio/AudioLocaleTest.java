package com.teldalor.android.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;

import com.teldalor.android.Configs;
import com.teldalor.android.Host;
import com.teldalor.android.Jiny;
import com.teldalor.android.JinySDK;
import com.teldalor.android.R;
import com.teldalor.android.guide.GuideState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.SdkServer;

/** J10: setAppLocale's guards and rules decide the locale whose sounds play; setAudioLocale sets it directly. */
@RunWith(RobolectricTestRunner.class)
public class AudioLocaleTest {

    static String sound(Activity activity, String folder, String name) {
        File file = new File(activity.getFilesDir(), "audio/" + folder + "/" + name + "$$jiny_sound_v1.mp3");
        DataSource source = DataSource.toDataSource(activity, Uri.fromFile(file));
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(600000, 0));
        return source.toString();
    }

    @Test
    public void appLocaleChangesWhatPlaysAndAnUnsubscribedLocaleDisablesTheSdk() throws Exception {
        SdkServer server = Host.serverWithSounds(Map.of(
                        "en", "{\"tap_login\":{\"url\":\"${base}files/tap.mp3\",\"version\":1,\"name\":\"tap_login\"}}",
                        "hi", "{\"tap_login\":{\"url\":\"${base}files/tap-hi.mp3\",\"version\":1,\"name\":\"tap_login\"}}"),
                Configs.read("src/test/resources/configs/audio-locale.json"), "help.mp3", "help-hi.mp3", "tap.mp3", "tap-hi.mp3");
        List<MediaPlayer> players = new CopyOnWriteArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        Activity activity = Robolectric.buildActivity(Host.LoginActivity.class).setup().get();
        String english = sound(activity, "en", "tap_login");
        String hindiBubble = sound(activity, "default/hi", "login_help");
        Host.installRouter(activity.getApplication(), server);
        JinySDK.withBuilder(activity, Host.KEY).setIsTest(true).init();
        JinySDK.setAppLocale("hi"); // before the config is loaded: ignored
        GuideState state = Jiny.getPreferences();

        assertTrue(Host.await(() -> !players.isEmpty(), 10000));
        assertEquals(english, shadowOf(players.get(0)).getDataSource().toString());
        assertEquals("ang", state.getRegion()); // the screen's language: none identified
        JinySDK.setAppLocale("");
        assertEquals("ang", state.getRegion());

        // a locale outside supported_app_locales turns the SDK off; a subscribed one turns it on again
        JinySDK.setAppLocale("fr");
        assertTrue(Host.await(() -> !state.isActive(), 10000));
        assertEquals("ang", state.getRegion());

        // locale_map turns hi-IN into hi: a new region stops the sound and resets the screen state; the bubble
        // the icon offers again speaks in hi, from the default folder
        MediaPlayer first = players.get(0);
        assertTrue(first.isPlaying());
        JinySDK.setAppLocale("hi-IN");
        assertFalse(first.isPlaying());
        assertEquals("hi", state.getSelectedLocale());
        assertTrue(Host.await(() -> state.isActive(), 10000));
        View decor = activity.getWindow().getDecorView();
        assertTrue(Host.await(() -> decor.findViewById(R.id.jiny_icon_view) != null && decor.findViewById(R.id.jiny_icon_view).isShown(), 10000));
        decor.findViewById(R.id.jiny_icon_view).performClick();
        assertTrue(Host.await(() -> players.size() > 1, 10000));
        assertEquals(hindiBubble, shadowOf(players.get(players.size() - 1)).getDataSource().toString());

        // "ang" (no app language) sets the region but keeps the sound locale
        JinySDK.setAppLocale("ang");
        assertEquals("ang", state.getRegion());
        assertEquals("hi", state.getSelectedLocale());

        // setAudioLocale takes only a language the config lists
        JinySDK.setAudioLocale("fr");
        assertEquals("hi", state.getSelectedLocale());
        JinySDK.setAudioLocale("en");
        assertEquals("en", state.getSelectedLocale());
        server.stop();
    }
}
