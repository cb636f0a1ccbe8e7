package com.teldalor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.teldalor.android.ui.panel.JinyBottomFloaterActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import standin.SdkServer;

/** J7: the host's listener hears the events the config's callbacks feature lets through, and they travel with the analytics. */
@RunWith(RobolectricTestRunner.class)
public class CallbacksTest {

    @Test
    public void listenerHearsEventsExceptTheIgnoredOnes() throws Exception {
        SdkServer server = Host.server(Configs.read("src/test/resources/configs/analytics-callbacks.json"), "help.mp3");
        Activity activity = Robolectric.buildActivity(Host.LoginActivity.class).setup().get();
        Host.installRouter(activity.getApplication(), server);
        Map<String, Map<String, String>> heard = Collections.synchronizedMap(new HashMap<>());
        JinySDK.withBuilder(activity, Host.KEY).setIsTest(true).init();
        JinySDK.setJinyEventListener((name, data) -> heard.put(name, new HashMap<>(data)));

        // The config's A/B event (EventBuilder.send) carries the common params; the trigger event its trigger.
        JSONObject ab = Posted.await(server, SdkServer.ANALYTICS, b -> b.optJSONObject("client_callback") != null
                && b.optJSONObject("client_callback").has("jiny_ab_event"));
        assertEquals("JINY_BUCKET", Posted.at(ab, "client_callback.jiny_ab_event.jiny_pilot_mode"));
        assertEquals("JINY_BUCKET", heard.get("jiny_ab_event").get("jiny_pilot_mode"));
        Posted.await(server, SdkServer.ANALYTICS, b -> Posted.at(b, "client_callback.jiny_trigger_event.trigger_name").equals("login_trigger"));
        assertEquals("login_trigger", heard.get("jiny_trigger_event").get("trigger_name"));

        // jiny_flow_opt_in_event is in the ignore list: the flow selection (its flow alone, no page or stage) is posted without it and the host never hears it.
        JSONObject selection = Posted.await(server, SdkServer.ANALYTICS, b -> Posted.at(b, "context_type_info.flow_info.flow_name").equals("login_flow")
                && b.optJSONObject("context_type_info").length() == 1);
        assertFalse(selection.has("client_callback"));
        assertFalse(heard.containsKey("jiny_flow_opt_in_event"));

        // EventNames.dispatchEvent, as a panel opens.
        JinyBottomFloaterActivity.startPanel(activity, new Intent());
        Posted.await(server, SdkServer.ANALYTICS, b -> Posted.at(b, "client_callback.jiny_activity_event.is_panel_open").equals("true"));
        assertTrue(Host.await(() -> "true".equals(heard.getOrDefault("jiny_activity_event", Collections.emptyMap()).get("is_panel_open")), 10000));
        server.stop();
    }
}
