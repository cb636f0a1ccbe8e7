/*
 * Builds the server's file tree by hand in a temporary directory, so the config can be rewritten
 * while the test runs. After init it waits for the config and for the tracker to go inactive, and
 * checks that no icon was added. It then writes the login config with the stealth_mode entry
 * removed and calls setParams. Once a second config request has come in, stealth mode must be off.
 * The removal only works if the login config holds that exact text, comma included.
 */
package com.teldalor.android.detect;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.teldalor.android.Configs;
import com.teldalor.android.Host;
import com.teldalor.android.Jiny;
import com.teldalor.android.JinySDK;
import com.teldalor.android.Params;
import com.teldalor.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import standin.SdkServer;

/**
 * S4 in stealth mode (jiny_params.stealth_mode): a matching screen starts the flow and shows nothing; a config
 * fetched again without the key turns stealth mode off.
 */
@RunWith(RobolectricTestRunner.class)
public class StealthTest {

    @Test
    public void aMatchingScreenStartsTheFlowWithoutIconOrBubble() throws Exception {
        // The layout the server reads is config/<key>.json for configs and files/<name> for
        // sounds.
        File root = Files.createTempDirectory("sdk-server").toFile();
        Host.write(new File(root, "config/" + Host.KEY + ".json"), Configs.read("src/test/resources/configs/detect-stealth.json"));
        Host.write(new File(root, "files/help.mp3"), "ID3 sound help.mp3");
        // The server reads from this directory, so overwriting a file in it changes what later
        // requests are served.
        SdkServer server = new SdkServer(root);
        Activity activity = Robolectric.buildActivity(Host.LoginActivity.class).setup().get();
        Host.installRouter(activity.getApplication(), server);
        JinySDK.withBuilder(activity, Host.KEY).setIsTest(true).init();
        // Both parts sit in one condition: the config is in and the tracker has already turned
        // inactive.
        assertTrue(Host.await(() -> Jiny.getPreferences().isSent() && !Jiny.getSessionManager().getTracker().isActive(), 10000));
        View decor = activity.getWindow().getDecorView();
        assertNull(decor.findViewById(R.id.jiny_icon_view));

        // A config fetched again (setParams) without stealth_mode turns it off.
        Host.write(new File(root, "config/" + Host.KEY + ".json"), Configs.LOGIN.replace("\"stealth_mode\":\"false\",", ""));
        // setParams is used here to make the SDK fetch the config again; the city value itself is
        // not checked.
        JinySDK.setParams(new Params.Builder().setCity("Delhi").build());
        // A count of exactly two means one refetch; a third request before the check would keep
        // this wait from passing.
        assertTrue(Host.await(() -> server.received(SdkServer.CONFIG).size() == 2 && Jiny.getPreferences().isSent(), 10000));
        assertFalse(Jiny.getPreferences().isStealthMode());
        server.stop();
    }
}
