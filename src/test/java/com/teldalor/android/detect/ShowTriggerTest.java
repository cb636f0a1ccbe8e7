/*
 * Starts the SDK on the login screen with a config whose help_trigger does not match this screen,
 * and checks that no icon appears once the config is loaded. It then calls showTrigger by name and
 * waits for that trigger's bubble text.
 */
package com.teldalor.android.detect;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.teldalor.android.Configs;
import com.teldalor.android.Host;
import com.teldalor.android.Jiny;
import com.teldalor.android.JinySDK;
import com.teldalor.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.SdkServer;

/** J8: showTrigger(name) shows a trigger whose own screen is not shown, on a page of its flow. */
@RunWith(RobolectricTestRunner.class)
public class ShowTriggerTest {

    @Test
    public void showTriggerBringsUpTheTriggersBubbleOnAPageOfItsFlow() throws Exception {
        SdkServer server = Host.server(Configs.read("src/test/resources/configs/detect-show-trigger.json"), "help.mp3");
        Activity activity = Robolectric.buildActivity(Host.LoginActivity.class).setup().get();
        Host.installRouter(activity.getApplication(), server);
        JinySDK.withBuilder(activity, Host.KEY).setIsTest(true).init();
        assertTrue(Host.await(() -> Jiny.getPreferences().isSent(), 10000));
        View decor = activity.getWindow().getDecorView();
        // The condition is always false, so this waits the full 2500 and the result is discarded;
        // it is a fixed pause.
        Host.await(() -> false, 2500); // a few polls: the trigger's own screen is not here
        // No icon after the pause shows the screen alone did not bring the trigger up.
        assertNull(decor.findViewById(R.id.jiny_icon_view));

        JinySDK.showTrigger("help_trigger");
        // The text has to equal the bubble text in the config exactly for bubbleText to find it.
        assertTrue(Host.await(() -> DiscoveryBubbleTest.bubbleText(decor, "Show me how to log in") != null, 10000));
        server.stop();
    }
}
