/*
 * Checks that an INDEPENDENT trigger from the flow-independent config, with no flow started by the
 * test, places its tutorial pointer on the login button and sends an event naming that trigger.
 */
package com.teldalor.android.flow;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.teldalor.android.Host;
import com.teldalor.android.ui.custom.CustomAnimationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** S6: an INDEPENDENT trigger shows its own tutorial pointer (PointerController2) on its target. */
@RunWith(RobolectricTestRunner.class)
public class TutorialPointerTest {

    @Test
    public void anIndependentTriggerPointsAtItsTarget() throws Exception {
        Activity activity = Screens.start("src/test/resources/configs/flow-independent.json", Host.LoginActivity.class);
        View button = activity.getWindow().getDecorView().findViewWithTag("login_button");

        // Both checks are polled for up to 10 s because the pointer and the event arrive some time
        // after the screen starts, not during the start call.
        assertTrue(Host.await(() -> Screens.shownOn(activity, CustomAnimationView.class, button), 10000));
        assertTrue(Host.await(() -> Screens.sent("\"trigger_name\":\"login_tutorial\""), 10000));
    }
}
