package com.teldalor.android.ui.panel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.teldalor.android.Host;
import com.teldalor.android.Jiny;
import com.teldalor.android.R;
import com.teldalor.android.data.models.onboarding.Flow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import standin.SdkServer;

/**
 * The option panel: a MULTI_FLOW trigger with auto_start opens it (DiscoveryPresenter launcher) on
 * the screen it matches; it lists the flows for the current locale, and each button acts.
 */
@RunWith(RobolectricTestRunner.class)
public class OptionPanelTest {

    @Test
    public void triggerOpensOptionPanelWithLocaleFlowsAndEachButtonActs() throws Exception {
        Activity host = Robolectric.buildActivity(Host.LoginActivity.class).setup().get();
        SdkServer server = Panels.start(host, "panel-options.json", "help.mp3", "select_en.mp3", "select_hin.mp3");

        Intent intent = Panels.nextStarted(host);
        assertEquals(1, intent.getIntExtra("extras_intent_ui_mode", 0));
        JinyBottomFloaterActivity panel = Panels.open(intent);
        ListView list = panel.findViewById(R.id.listview_option);
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("Reset my password", ((TextView) list.getChildAt(1).findViewById(R.id.option_tv)).getText().toString());
        // past three flows the list gets a fixed height: 140/640 of the stored pointer size
        assertEquals(140 * Jiny.getPreferences().getPointerX() / 640, list.getLayoutParams().height);
        assertEquals("Mute", ((TextView) panel.findViewById(R.id.ic_vector_mute_text)).getText().toString());
        assertEquals(View.VISIBLE, panel.findViewById(R.id.ic_vector_alpha_text).getVisibility());
        assertTrue(Host.await(() -> Panels.received(server, SdkServer.ANALYTICS, "\"option_panel_visible\":true"), 10000));

        // a flow chosen starts it and the panel slides out
        list.getChildAt(1).performClick();
        assertTrue(Host.await(panel::isFinishing, 10000));
        assertFalse(Jiny.getSessionManager().getTracker().isActive());
        List<Flow> history = Jiny.getSessionManager().getTracker().getStoredPages();
        assertEquals("reset_flow", history.get(history.size() - 1).getFlowName());

        // mute stores the muted state and closes
        panel = Panels.open(intent);
        panel.findViewById(R.id.ic_vector_mute_text).performClick();
        assertTrue(Jiny.getPreferences().isTooltipShowing());
        assertTrue(Host.await(panel::isFinishing, 10000));

        // repeat (the flow was ended by mute, discovery runs again) replays and keeps the panel;
        // the cross then closes it; both are reported
        panel = Panels.open(intent);
        panel.findViewById(R.id.ic_repeat_vector_text).performClick();
        assertTrue(Host.await(() -> Panels.received(server, SdkServer.ANALYTICS, "\"repeat_button_click\":true"), 10000));
        assertFalse(panel.isFinishing());
        panel.findViewById(R.id.ic_cross_option).performClick();
        assertTrue(Host.await(panel::isFinishing, 10000));
        assertTrue(Host.await(() -> Panels.received(server, SdkServer.ANALYTICS, "\"cross_button_click\":true"), 10000));

        // back on the only page closes
        panel = Panels.open(intent);
        panel.onBackPressed();
        assertTrue(Host.await(panel::isFinishing, 10000));

        // the panel dragged down closes
        panel = Panels.open(intent);
        View frame = panel.findViewById(R.id.frame);
        int[] at = new int[2];
        frame.getLocationInWindow(at);
        long down = SystemClock.uptimeMillis();
        View root = panel.findViewById(R.id.draggableLayout);
        Panels.touch(root, MotionEvent.ACTION_DOWN, down, at[0] + frame.getWidth() / 2f, 10);
        // the drag helper takes the panel only past 8 touch slops, so the finger travels its height
        Panels.dragAndLift(root, down, at[0] + frame.getWidth() / 2f, 10, 0, frame.getHeight());
        assertTrue(Host.await(panel::isFinishing, 10000));
        server.stop();
    }
}
