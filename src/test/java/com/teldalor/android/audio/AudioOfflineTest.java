/*
 * Checks that after one good fetch, a page's sound list is read from storage once the server is
 * gone. A first start plays tap_login from the en folder. The server is then stopped and setParams
 * resets the state, so the refetch fails. Tapping the icon and then the discovery bubble restarts
 * the flow. The same stored file then plays a second time, while the server has seen only one
 * sound-list request.
 */
package com.teldalor.android.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;

import com.teldalor.android.Configs;
import com.teldalor.android.Host;
import com.teldalor.android.JinySDK;
import com.teldalor.android.Params;
import com.teldalor.android.R;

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

/** C2 IOException: with the server gone, a page's sound list comes from the one stored by the last good fetch. */
@RunWith(RobolectricTestRunner.class)
public class AudioOfflineTest {

    @Test
    public void offlineThePageUsesTheStoredSoundListAndItsStageStillPlays() throws Exception {
        SdkServer server = Host.serverWithSounds(Map.of("en", "{\"tap_login\":{\"url\":\"${base}files/tap.mp3\",\"version\":1,\"name\":\"tap_login\"}}"),
                Configs.read("src/test/resources/configs/audio-locale.json"), "help.mp3", "help-hi.mp3", "tap.mp3");
        List<MediaPlayer> players = new CopyOnWriteArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        Activity activity = Robolectric.buildActivity(Host.LoginActivity.class).setup().get();
        // ShadowMediaPlayer needs media info registered for this exact file path before it can
        // play it.
        DataSource tap = DataSource.toDataSource(activity, Uri.fromFile(new File(activity.getFilesDir(), "audio/en/tap_login$$jiny_sound_v1.mp3")));
        // A 600000 ms duration keeps the sound playing for the whole test.
        ShadowMediaPlayer.addMediaInfo(tap, new ShadowMediaPlayer.MediaInfo(600000, 0));
        Host.installRouter(activity.getApplication(), server);
        Params params = new Params.Builder().setCity("Pune").build();
        JinySDK.withBuilder(activity, Host.KEY).setIsTest(true).setParams(params).init();
        assertTrue(Host.await(() -> !players.isEmpty(), 10000));
        assertEquals(tap.toString(), shadowOf(players.get(0)).getDataSource().toString());

        // Stopping the server before setParams makes every request of the reset fail as
        // unreachable.
        server.stop();
        JinySDK.setParams(params); // state reset, config and sound lists asked again: the network fails
        View decor = activity.getWindow().getDecorView();
        assertTrue(Host.await(() -> decor.findViewById(R.id.jiny_icon_view) != null && decor.findViewById(R.id.jiny_icon_view).isShown(), 10000));
        decor.findViewById(R.id.jiny_icon_view).performClick(); // the offer again: its bubble starts the flow
        assertTrue(Host.await(() -> decor.findViewById(R.id.text_discovery) != null && decor.findViewById(R.id.text_discovery).isShown(), 10000));
        ((View) decor.findViewById(R.id.text_discovery).getParent()).performClick();
        // Players are counted by data source: the first play plus the replay after the bubble tap
        // makes 2.
        assertTrue(Host.await(() -> players.stream().filter(p -> tap.equals(shadowOf(p).getDataSource())).count() == 2, 10000));
        // The count is still 1, so the replayed list came from storage and not from a second
        // request.
        assertEquals(1, server.received(SdkServer.SOUNDS).size());
    }
}
