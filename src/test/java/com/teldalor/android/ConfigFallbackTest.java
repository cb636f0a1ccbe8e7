package com.teldalor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.teldalor.android.audio.SoundPlayer;
import com.teldalor.android.guide.GuideState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import standin.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class ConfigFallbackTest {

    /**
     * C1 IOException: with the server gone, the refetch falls back to the config stored by the
     * last good load, whose sounds are all on disk, and the SDK comes back loaded.
     */
    @Test
    public void unreachableServerFallsBackToTheStoredConfig() throws Exception {
        File root = Files.createTempDirectory("sdk-server").toFile();
        Host.write(new File(root, "config/" + Host.KEY + ".json"), Configs.LOGIN);
        Host.write(new File(root, "sounds/en.json"), "{\"tap\":{\"url\":\"${base}files/tap.mp3\",\"version\":1,\"name\":\"tap\"}}");
        Host.write(new File(root, "files/help.mp3"), "ID3 help");
        Host.write(new File(root, "files/tap.mp3"), "ID3 tap");
        SdkServer server = new SdkServer(root);
        Activity activity = Robolectric.buildActivity(Host.LoginActivity.class).setup().get();
        Host.installRouter(activity.getApplication(), server);
        Params params = new Params.Builder().setCity("Pune").build();
        JinySDK.withBuilder(activity, Host.KEY).setIsTest(true).setParams(params).init();
        GuideState state = Jiny.getPreferences();
        assertTrue(Host.await(() -> state.isSent() && files(SoundPlayer.getDefaultAudioDir("en")) == 1
                && files(SoundPlayer.getAudioDir("en")) == 1, 10000));

        server.stop();
        JinySDK.setParams(params);
        assertTrue(Host.await(() -> state.isSent() && !state.isPaused(), 10000));
        assertEquals("login_trigger", state.getTriggers().get(0).getName());
        assertEquals(1, server.received(SdkServer.CONFIG).size());
    }

    private static int files(String dir) {
        String[] names = new File(dir).list();
        return names == null ? 0 : names.length;
    }
}
