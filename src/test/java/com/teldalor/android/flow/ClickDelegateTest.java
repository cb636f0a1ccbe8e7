/*
 * Starts the login flow config and replaces the login button's click listener with a counter. It
 * waits for the ripple over the button, then clicks it. The counter must reach one, and an
 * analytics event must name the tap_login stage with pointer_click true.
 */
package com.teldalor.android.flow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.teldalor.android.Host;
import com.teldalor.android.ui.custom.CustomAnimationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** S10: a tap on a stage target reaches the host's listener and, through the accessibility delegate, the SDK. */
@RunWith(RobolectricTestRunner.class)
public class ClickDelegateTest {

    @Test
    public void tappingTheTargetSendsThePointerClickAndKeepsTheHostsListener() throws Exception {
        Activity activity = Screens.start("src/test/resources/configs/flow-login.json", Host.LoginActivity.class);
        View button = activity.getWindow().getDecorView().findViewWithTag("login_button");
        // A one-element array, because a lambda may only capture effectively final locals.
        int[] hostClicks = {0};
        button.setOnClickListener(v -> hostClicks[0]++);
        assertTrue(Host.await(() -> Screens.shownOn(activity, CustomAnimationView.class, button), 10000));
        // No pointer_click event before the click, so the match later can only come from this
        // click.
        assertFalse(Screens.sent("\"pointer_click\":true"));

        // performClick runs the listener at once, so the counter is checked without waiting.
        button.performClick();

        assertEquals(1, hostClicks[0]);
        assertTrue(Host.await(() -> Screens.sent("\"stage_name\":\"tap_login\"", "\"pointer_click\":true"), 10000));
    }
}
