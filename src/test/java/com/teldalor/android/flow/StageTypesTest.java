package com.teldalor.android.flow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.teldalor.android.Host;
import com.teldalor.android.Jiny;
import com.teldalor.android.JinySDK;
import com.teldalor.android.R;
import com.teldalor.android.ui.custom.CustomAnimationView;
import com.teldalor.android.ui.custom.DiscoveryHandView;
import com.teldalor.android.ui.panel.JinyBottomFloaterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * S5 stage types, one flow page (flow-stages.json) whose stage is chosen by the tag of a marker
 * view: LINK is dropped once another stage replaced it, ERROR points through its replace_stage,
 * an off-screen target gets the arrow, MANUAL_SEQUENCE ends on the hand's action, BRANCH opens
 * the option panel with its flows, and leaving an is_success stage ends the flow.
 */
@RunWith(RobolectricTestRunner.class)
public class StageTypesTest {

    /** A marker whose tag selects the stage, two buttons on screen and one far below. */
    public static class StagesActivity extends Activity {
        TextView marker;

        @Override
        protected void onCreate(android.os.Bundle state) {
            super.onCreate(state);
            LinearLayout root = new LinearLayout(this);
            root.setOrientation(LinearLayout.VERTICAL);
            marker = new TextView(this);
            marker.setText("Stage");
            marker.setTag("m_link");
            root.addView(marker);
            for (String tag : new String[]{"go", "alt"}) {
                Button b = new Button(this);
                b.setText(tag);
                b.setTag(tag);
                root.addView(b);
            }
            root.addView(new View(this), new LinearLayout.LayoutParams(10, 2000));
            Button far = new Button(this);
            far.setText("far");
            far.setTag("far");
            root.addView(far);
            ScrollView scroll = new ScrollView(this);
            scroll.addView(root);
            setContentView(scroll);
        }
    }

    @Test
    public void eachStageTypeTakesItsBranch() throws Exception {
        StagesActivity activity = Screens.start("src/test/resources/configs/flow-stages.json", StagesActivity.class);
        View go = activity.marker.getRootView().findViewWithTag("go");
        View alt = activity.marker.getRootView().findViewWithTag("alt");
        JinySDK.startFlow("stages_flow");
        assertTrue(Host.await(() -> Screens.shownOn(activity, CustomAnimationView.class, go), 10000));

        // ERROR: the replacement stage's pointer, on its own target
        activity.marker.setTag("m_error");
        assertTrue(Host.await(() -> Screens.shownOn(activity, CustomAnimationView.class, alt), 10000));

        // LINK: replaced once, so its marker no longer brings it back
        activity.marker.setTag("m_link");
        Host.await(() -> false, 3000);
        assertNull(Screens.shown(activity, CustomAnimationView.class));

        // an off-screen target: the arrow at the bottom of the screen instead of the ripple
        activity.marker.setTag("m_far");
        assertTrue(Host.await(() -> arrow(activity) != null
                && Screens.bounds(arrow(activity)).bottom > activity.getWindow().getDecorView().getHeight() * 3 / 4, 10000));
        assertNull(Screens.shown(activity, CustomAnimationView.class));

        // MANUAL_SEQUENCE with NEGATIVE_UI: the hand over the screen; its action completes the stage
        activity.marker.setTag("m_manual");
        assertTrue(Host.await(() -> Screens.shown(activity, DiscoveryHandView.class) != null, 10000));
        ((DiscoveryHandView) Screens.shown(activity, DiscoveryHandView.class)).onClick(go);
        Host.await(() -> false, 3000);
        assertNull(Screens.shown(activity, DiscoveryHandView.class));

        // BRANCH: no pointer; the option panel opens with the branch's flows
        activity.marker.setTag("m_branch");
        Intent[] opened = {null};
        assertTrue(Host.await(() -> (opened[0] = panel(activity)) != null, 10000));
        Intent panel = opened[0];
        assertEquals(1, panel.getIntExtra("extras_intent_ui_mode", 0));
        assertEquals(Arrays.asList(5, 6), panel.getIntegerArrayListExtra("extras_flow_list"));
        assertEquals("Pick a way", panel.getStringExtra("extras_branch_title"));

        // is_success: shown like any stage; the next stage change ends the flow
        activity.marker.setTag("m_success");
        assertTrue(Host.await(() -> Screens.shownOn(activity, CustomAnimationView.class, go), 10000));
        activity.marker.setTag("m_error");
        assertTrue(Host.await(() -> Jiny.getSessionManager().getTracker().isActive(), 10000));
        assertNull(Screens.shown(activity, CustomAnimationView.class));
    }

    private static View arrow(Activity activity) {
        View wrapper = activity.getWindow().getDecorView().findViewById(R.id.img_arrow_wrapper);
        return wrapper != null && wrapper.isShown() ? (View) wrapper.getParent() : null;
    }

    private static Intent panel(Activity activity) {
        Intent next;
        while ((next = shadowOf(activity.getApplication()).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && JinyBottomFloaterActivity.class.getName().equals(next.getComponent().getClassName())
                    && next.hasExtra("extras_flow_list")) return next;
        }
        return null;
    }
}
