/*
 * Runs done_flow on StagesActivity with marker m_success until its pointer sits on go, then
 * switches the marker to m_none and waits for the tracker. It stops that screen, starts
 * OtherActivity, and starts away_flow there. An intent relaunching StagesActivity is expected. The
 * test moves the flow on only by changing the marker's tag.
 */
package com.teldalor.android.flow;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.teldalor.android.Host;
import com.teldalor.android.Jiny;
import com.teldalor.android.JinySDK;
import com.teldalor.android.ui.custom.CustomAnimationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A finished flow hands detection back (PagePresenter → session, OverlayController.onDetectionReset):
 * after a flow that found its page has ended, the next flow run where none of its pages is found
 * still relaunches the multi-flow screen (flow-end.json).
 */
@RunWith(RobolectricTestRunner.class)
public class FlowEndTest {

    @Test
    public void afterAFinishedFlowTheNextFlowCanRelaunchTheMultiFlowScreen() throws Exception {
        StageTypesTest.StagesActivity menu = Screens.start("src/test/resources/configs/flow-end.json", StageTypesTest.StagesActivity.class);
        View go = menu.marker.getRootView().findViewWithTag("go");
        // Stealth must be enabled by the loaded config before any flow is started.
        assertTrue(Host.await(() -> Jiny.getPreferences().isStealthEnabled(), 10000));
        menu.marker.setTag("m_success");
        JinySDK.startFlow("done_flow");
        assertTrue(Host.await(() -> Screens.shownOn(menu, CustomAnimationView.class, go), 10000));
        menu.marker.setTag("m_none");
        // With the marker on m_none the tracker is awaited as active again.
        assertTrue(Host.await(() -> Jiny.getSessionManager().getTracker().isActive(), 10000));

        // Screens.screen is the controller Screens.start saved; pause then stop takes the menu out
        // of the foreground without destroying it.
        Screens.screen.pause().stop();
        Robolectric.buildActivity(StealthRelaunchTest.OtherActivity.class).setup();
        // The SDK must see OtherActivity as current before away_flow starts, or the flow would
        // begin on the menu.
        assertTrue(Host.await(() -> Jiny.getCurrentActivity() instanceof StealthRelaunchTest.OtherActivity, 10000));
        JinySDK.startFlow("away_flow");

        assertTrue(Host.await(() -> relaunched(menu), 10000));
    }

    /**
     * Drains the queued started intents and returns true at the first one for StagesActivity;
     * intents without a component are skipped. Each intent read is consumed, so each poll only
     * sees intents started since the last one.
     */
    private static boolean relaunched(Activity menu) {
        Intent next;
        while ((next = shadowOf(menu.getApplication()).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && StageTypesTest.StagesActivity.class.getName().equals(next.getComponent().getClassName())) return true;
        }
        return false;
    }
}
