/*
 * Serves the force-discovery config and waits for the opt-in card on the login screen, then checks
 * its title and both button texts. Clicking opt-in must end the waiting tracker and hide the card.
 */
package com.teldalor.android.detect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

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

/** S4, a trigger with discovery_info FORCE_DISCOVERY: the opt-in card, and opting in starts the flow. */
@RunWith(RobolectricTestRunner.class)
public class ForceDiscoveryTest {

    @Test
    public void theCardShowsTheLocaleTextsAndOptingInStartsTheFlow() throws Exception {
        SdkServer server = Host.server(Configs.read("src/test/resources/configs/detect-force.json"), "help.mp3");
        Activity activity = Robolectric.buildActivity(Host.LoginActivity.class).setup().get();
        Host.installRouter(activity.getApplication(), server);
        JinySDK.withBuilder(activity, Host.KEY).setIsTest(true).init();
        View decor = activity.getWindow().getDecorView();
        // The card root is looked up twice because it is null until the SDK adds it; isShown also
        // needs every ancestor visible.
        assertTrue(Host.await(() -> decor.findViewById(R.id.opt_out_content_root) != null
                && decor.findViewById(R.id.opt_out_content_root).isShown(), 10000));
        assertEquals("Trouble logging in?", ((TextView) decor.findViewById(R.id.txt_force_discovery_title)).getText().toString());
        assertEquals("Yes, guide me", ((TextView) decor.findViewById(R.id.txt_opt_in)).getText().toString());
        assertEquals("No thanks", ((TextView) decor.findViewById(R.id.txt_opt_out)).getText().toString());
        // While the card waits for an answer the session tracker is still active; this is the
        // baseline the click must change.
        assertTrue(Jiny.getSessionManager().getTracker().isActive());

        // The click goes to the wrapper around the opt-in text, not to txt_opt_in itself.
        decor.findViewById(R.id.txt_opt_in_bg_wrapper).performClick();
        assertTrue(Host.await(() -> !Jiny.getSessionManager().getTracker().isActive(), 10000));
        // Checked once with no wait, since the wait above already let the click's effects run.
        assertTrue(!decor.findViewById(R.id.opt_out_content_root).isShown());
        server.stop();
    }
}
