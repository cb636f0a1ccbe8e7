/*
 * Checks that calling startFlow with a flow's name shows that flow's pointer even though no
 * trigger offered the flow. The login screen is started under the flow-start config, and the test
 * first confirms that no pointer sits on the login button. It then starts login_flow and waits for
 * the pointer on that button and for a sent event that names the flow and its stage.
 */
package com.teldalor.android.flow;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.teldalor.android.Host;
import com.teldalor.android.JinySDK;
import com.teldalor.android.ui.custom.CustomAnimationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J9: startFlow(name) runs a flow no trigger offered; its pointer appears on the stage target. */
@RunWith(RobolectricTestRunner.class)
public class StartFlowTest {

    @Test
    public void startFlowByNameShowsTheFlowsPointer() throws Exception {
        Activity activity = Screens.start("src/test/resources/configs/flow-start.json", Host.LoginActivity.class);
        View button = activity.getWindow().getDecorView().findViewWithTag("login_button");
        // The condition never holds, so this only lets 1.5 s pass; the check below then runs after
        // the SDK has had time to act on its own.
        Host.await(() -> false, 1500);
        assertFalse(Screens.shownOn(activity, CustomAnimationView.class, button));

        JinySDK.startFlow("login_flow");

        assertTrue(Host.await(() -> Screens.shownOn(activity, CustomAnimationView.class, button), 10000));
        assertTrue(Host.await(() -> Screens.sent("\"flow_name\":\"login_flow\"", "\"stage_name\":\"tap_login\""), 10000));
    }
}
