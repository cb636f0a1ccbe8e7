/*
 * Checks that a flow started on a screen holding none of its pages reopens the login screen
 * remembered earlier. The login screen runs first under the relaunch config until stealth is
 * enabled. It is then paused and stopped, and another activity becomes current. After that,
 * startFlow must lead to a started Intent for the login activity, which is found by draining
 * Robolectric's queue of started activities.
 */
package com.teldalor.android.flow;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.teldalor.android.Host;
import com.teldalor.android.Jiny;
import com.teldalor.android.JinySDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * S10: a screen with a multi-flow trigger is remembered; a flow run on a screen where none of its
 * pages is found brings that screen back.
 */
@RunWith(RobolectricTestRunner.class)
public class StealthRelaunchTest {

    /** A host screen with nothing any config looks for. */
    public static class OtherActivity extends Activity {
        @Override
        protected void onCreate(android.os.Bundle state) {
            super.onCreate(state);
            TextView text = new TextView(this);
            text.setText("Elsewhere");
            setContentView(text);
        }
    }

    @Test
    public void aFlowWithNoPageHereRelaunchesTheMultiFlowScreen() throws Exception {
        Activity login = Screens.start("src/test/resources/configs/flow-relaunch.json", Host.LoginActivity.class);
        // The test waits for stealth to be enabled before leaving the login screen; the class
        // comment ties this to the multi-flow screen being remembered.
        assertTrue(Host.await(() -> Jiny.getPreferences().isStealthEnabled(), 10000));
        // The first screen is paused and stopped before the second is built, so the SDK's current
        // activity can move to OtherActivity, which the next check confirms.
        Screens.screen.pause().stop();
        Robolectric.buildActivity(OtherActivity.class).setup();
        assertTrue(Host.await(() -> Jiny.getCurrentActivity() instanceof OtherActivity, 10000));

        JinySDK.startFlow("login_flow");

        assertTrue(Host.await(() -> relaunched(login), 10000));
    }

    private static boolean relaunched(Activity login) {
        Intent next;
        // getNextStartedActivity removes each Intent it returns, so this loop drains the queue and
        // skips any other activity started on the way; a later poll only sees Intents started
        // after this one.
        while ((next = shadowOf(login.getApplication()).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && Host.LoginActivity.class.getName().equals(next.getComponent().getClassName())) return true;
        }
        return false;
    }
}
