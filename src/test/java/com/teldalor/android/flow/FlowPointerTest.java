/*
 * Starts the login flow config, with no startFlow call. It waits for the ripple to be centred on
 * the login button and for an analytics event naming the page, stage and NORMAL pointer type.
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

/** S5: the login config's (flow-login.json) auto-started flow finds its page and stage and rings the login button. */
@RunWith(RobolectricTestRunner.class)
public class FlowPointerTest {

    @Test
    public void theFlowsNormalPointerRipplesOverTheStageTarget() throws Exception {
        Activity activity = Screens.start("src/test/resources/configs/flow-login.json", Host.LoginActivity.class);
        View button = activity.getWindow().getDecorView().findViewWithTag("login_button");

        // shownOn allows the ripple's centre to be up to 2 px off the button's centre on each
        // axis.
        assertTrue(Host.await(() -> Screens.shownOn(activity, CustomAnimationView.class, button), 10000));
        // All three fragments must be in the same event body, not spread over several events.
        assertTrue(Host.await(() -> Screens.sent("\"page_name\":\"login_page\"", "\"stage_name\":\"tap_login\"", "\"pointer_type\":\"NORMAL\""), 10000));
    }
}
