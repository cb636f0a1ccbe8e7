package com.teldalor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;

import com.teldalor.android.guide.GuideState;
import com.teldalor.android.ui.panel.JinyBottomFloaterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;

import standin.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {

    /** The SDK's floater as it runs in a host app, whose package is not the SDK's own. */
    public static class HostFloater extends JinyBottomFloaterActivity {
        @Override
        public String getPackageName() {
            return "com.example.host";
        }
    }

    /**
     * S1: a resume starts polling only once the config is loaded (here after a 401 and a later good
     * fetch); a pause stops it; the SDK's floater in front does not start it.
     */
    @Test
    public void resumePollsOnlyWithConfigLoadedAndPauseStops() throws Exception {
        File root = Files.createTempDirectory("sdk-server").toFile();
        Host.write(new File(root, "files/help.mp3"), "ID3 sound");
        SdkServer server = new SdkServer(root); // no config file yet: the key is unknown, 401
        ActivityController<Host.LoginActivity> screen = Robolectric.buildActivity(Host.LoginActivity.class).setup();
        Host.installRouter(screen.get().getApplication(), server);
        JinySDK.withBuilder(screen.get(), Host.KEY).setIsTest(true).init();
        GuideState state = Jiny.getPreferences();
        assertTrue(Host.await(() -> server.received(SdkServer.CONFIG).size() == 1 && state.shouldSkip(), 10000));

        screen.pause().resume();
        assertFalse(state.isSent());
        assertFalse(Host.polling());
        assertNotEquals(AudioManager.STREAM_MUSIC, screen.get().getVolumeControlStream());

        Host.write(new File(root, "config/" + Host.KEY + ".json"), Configs.LOGIN);
        JinySDK.setParams(new Params.Builder().setCity("Pune").build());
        assertTrue(Host.await(() -> state.isSent() && Host.polling(), 10000));

        screen.pause();
        assertFalse(Host.polling());
        screen.resume();
        assertTrue(Host.polling());
        assertEquals(AudioManager.STREAM_MUSIC, screen.get().getVolumeControlStream());

        screen.pause();
        Intent intent = new Intent().setComponent(new ComponentName("com.example.host", JinyBottomFloaterActivity.class.getName()));
        ActivityController<HostFloater> floater = Robolectric.buildActivity(HostFloater.class, intent).setup();
        assertTrue(state.isSent());
        assertFalse(Host.polling());
        floater.pause();
        screen.resume();
        assertTrue(Host.polling());
        server.stop();
    }
}
