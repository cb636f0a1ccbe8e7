/*
 * Serves the multi-flow config with three sounds and waits for the two onboarding bubbles on the
 * login screen. It clicks the second bubble and expects the bottom floater activity to start in ui
 * mode 1.
 */
package com.teldalor.android.detect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.teldalor.android.Configs;
import com.teldalor.android.Host;
import com.teldalor.android.JinySDK;
import com.teldalor.android.ui.panel.JinyBottomFloaterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.SdkServer;

/** S4, MULTI_FLOW: a first-time user sees the onboarding bubbles; tapping one opens the flow list. */
@RunWith(RobolectricTestRunner.class)
public class MultiFlowDiscoveryTest {

    @Test
    public void onboardingBubblesAppearAndTappingOneOpensTheFlowListPanel() throws Exception {
        // All three sound files the config's bubbles use are served; names follow the config in
        // the server call.
        SdkServer server = Host.server(Configs.read("src/test/resources/configs/detect-multi.json"), "hi.mp3", "tap.mp3", "help.mp3");
        Activity activity = Robolectric.buildActivity(Host.LoginActivity.class).setup().get();
        Host.installRouter(activity.getApplication(), server);
        JinySDK.withBuilder(activity, Host.KEY).setIsTest(true).init();
        View decor = activity.getWindow().getDecorView();
        // bubbleText returns the bubble's text view or null, so each bubble is awaited by its
        // exact text.
        assertTrue(Host.await(() -> DiscoveryBubbleTest.bubbleText(decor, "Hi") != null, 10000));
        assertTrue(Host.await(() -> DiscoveryBubbleTest.bubbleText(decor, "Tap me") != null, 10000));

        ((View) DiscoveryBubbleTest.bubbleText(decor, "Tap me").getParent()).performClick();
        Intent panel = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(JinyBottomFloaterActivity.class.getName(), panel.getComponent().getClassName());
        // Mode 1 here is the flow list, unlike the 4 that the trash drop in EnableTest gives.
        assertEquals(1, panel.getIntExtra("extras_intent_ui_mode", -1));
        server.stop();
    }
}
