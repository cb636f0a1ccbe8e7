/*
 * Seeds the SDK's shared preferences with counts from earlier sessions, then starts the SDK with
 * the caps config. It checks which triggers and flows are left after the caps are applied, and
 * which trigger id reaches the analytics endpoint. The counts are committed before installRouter
 * and init, so they are stored before the SDK starts.
 */
package com.teldalor.android.detect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;

import com.teldalor.android.Configs;
import com.teldalor.android.Host;
import com.teldalor.android.Jiny;
import com.teldalor.android.JinySDK;
import com.teldalor.android.data.models.config.Trigger;
import com.teldalor.android.data.models.onboarding.Flow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import standin.SdkServer;

/** Frequency caps (jiny_params.frequency_map) against the counts stored from earlier sessions. */
@RunWith(RobolectricTestRunner.class)
public class FrequencyCapTest {

    @Test
    public void triggersAndFlowsThatReachedTheirCapsAreDroppedAndTheNextTriggerIsOffered() throws Exception {
        SdkServer server = Host.server(Configs.read("src/test/resources/configs/detect-caps.json"), "help.mp3");
        Activity activity = Robolectric.buildActivity(Host.LoginActivity.class).setup().get();
        // Mode 0 is Context.MODE_PRIVATE; the file name has to be the one the SDK reads, or the
        // seeded counts would go unseen.
        SharedPreferences stored = activity.getApplication().getSharedPreferences("jiny_android_shared_preference", 0);
        // Keys are a prefix plus the trigger or flow id. Tracing the caps: 10 is at 1 of 1, 30 at
        // 2 of 2, and 40 at 1 of 1, so all three are dropped. Trigger 20 is at 2 of 3 shows and 1
        // of 2 solo completions and stays. Flow 1 is at 1 of 1 and goes, which leaves flow 0.
        stored.edit()
                .putInt("triggered_frequency_10", 1)            // shown once, cap 1
                .putInt("triggered_frequency_20", 2)            // shown twice, cap 3
                .putInt("triggered_success_frequency_20", 1)    // done alone once, cap 2
                .putInt("trigger_showed_frequency_30", 2)       // tutorial shown twice, cap 2
                .putInt("triggered_success_frequency_40", 1)    // done alone once, cap 1
                .putInt("flow_frequency_1", 1)                  // flow run once, cap 1
                .commit();
        Host.installRouter(activity.getApplication(), server);
        JinySDK.withBuilder(activity, Host.KEY).setIsTest(true).init();
        // isSent marks the config as processed; the trigger and flow lists are read only after it.
        assertTrue(Host.await(() -> Jiny.getPreferences().isSent(), 10000));

        List<Integer> triggers = new ArrayList<>();
        for (Trigger t : Jiny.getPreferences().getTriggers()) triggers.add(t.getId());
        assertEquals(List.of(20), triggers);
        List<Integer> flows = new ArrayList<>();
        for (Flow f : Jiny.getPreferences().getTriggerConfig().getFlows()) flows.add(f.getFlowId());
        assertEquals(List.of(0), flows);

        // The screen matches 10 and 20 alike (10 would win the tie); 20 is the one offered.
        assertTrue(Host.await(() -> sent(server, "\"trigger_id\":\"20\""), 10000));
        // Checked once, right after 20 was seen, so an event for 10 sent later would not be
        // caught.
        assertFalse(sent(server, "\"trigger_id\":\"10\""));
        server.stop();
    }

    /**
     * Scans every analytics request body for the fragment as plain text. The fragment carries the
     * closing quote, so "trigger_id":"20" does not match an id of 200.
     */
    private static boolean sent(SdkServer server, String part) {
        for (SdkServer.Request r : server.received(SdkServer.ANALYTICS)) if (r.body.contains(part)) return true;
        return false;
    }
}
