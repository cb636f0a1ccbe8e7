/*
 * Checks that analytics reach the server's ANALYTICS endpoint. After init with the LOGIN config,
 * the auto-start trigger's events are awaited and the headers of the first request are checked.
 * Then AnalyticsSender is called directly with models from the loaded config, and each resulting
 * body is awaited by dotted paths read with Posted.at. The last part disables the SDK, sends one
 * event, re-enables it, sends another, and expects only the second among the posts. The listener
 * registered at the start must hear nothing.
 */
package com.teldalor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.teldalor.android.data.models.config.Trigger;
import com.teldalor.android.data.models.nativemodels.NativePage;
import com.teldalor.android.data.models.onboarding.Flow;
import com.teldalor.android.events.AnalyticsSender;
import com.teldalor.android.guide.GuideState;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import standin.SdkServer;

/** S9: the events of a run reach api/sdk/v1/sendAnalytics with the bodies the SDK builds; none while disabled. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsEventsTest {

    @Test
    public void eventsOfARunArePostedAndNoneWhileTheSdkIsDisabled() throws Exception {
        // Host.server is given the LOGIN config and the one sound file it serves.
        SdkServer server = Host.server(Configs.LOGIN, "help.mp3");
        Activity activity = Robolectric.buildActivity(Host.LoginActivity.class).setup().get();
        Host.installRouter(activity.getApplication(), server);
        List<String> heard = new ArrayList<>();
        JinySDK.withBuilder(activity, Host.KEY).setIsTest(true).init();
        // The listener only records event names; the assertion at 605 uses the list.
        JinySDK.setJinyEventListener((name, data) -> heard.add(name));

        // The auto-start trigger of the config: trigger mode, then flow selection.
        Posted.await(server, SdkServer.ANALYTICS, b -> Posted.at(b, "discovery_icon_metrics.trigger_info.trigger_name").equals("login_trigger")
                && Posted.at(b, "discovery_icon_metrics.initial_trigger_type").equals("SINGLE_FLOW_TRIGGER"));
        Posted.await(server, SdkServer.ANALYTICS, b -> Posted.at(b, "context_type_info.flow_info.flow_name").equals("login_flow"));
        // Index 0 is the first analytics request received, whose headers are checked below.
        SdkServer.Request first = server.received(SdkServer.ANALYTICS).get(0);
        assertEquals(Host.KEY, first.headers.get("x-client-id"));
        assertEquals("0.0.44", first.headers.get("x-jiny-sdk-version-name"));
        assertTrue(first.headers.get("content-type").startsWith("application/json"));
        // The x-session-id header must equal jiny_session_id in a body found with a match-all
        // predicate.
        assertEquals(first.headers.get("x-session-id"), Posted.at(Posted.find(server, SdkServer.ANALYTICS, b -> true), "jiny_session_id"));

        // What the icon, pages, stages, panels and pointers send, with the config's own models.
        GuideState state = Jiny.getPreferences();
        // The events are built from the config's own flow, page and trigger, so the names awaited
        // below (login_page, tap_login) are the config's own names.
        Flow flow = state.getFlowById(0);
        NativePage page = flow.getNativePages().get(0);
        Trigger trigger = state.getTriggerByName("login_trigger");
        // Each call below sends one event. Each event is awaited by its own predicate below, not
        // by its position among the posts.
        AnalyticsSender.sendDiscoveryClickEventWithName(trigger, "jiny_discovery_icon_click", null);
        AnalyticsSender.sendPageEvent(flow, false, page.getId(), page.getName(), page.getType(), null);
        AnalyticsSender.sendNativeStageEvent(flow, false, page, page.getStages().get(0), null);
        AnalyticsSender.sendOptionSelectionEvent(flow, null, false, null);
        AnalyticsSender.sendLanguageSelectionEvent();
        AnalyticsSender.sendBottomFloaterActivityEvent("jiny_option_panel", true);
        Jiny.getSessionManager().getTracker().showDiscoveryEvents();
        AnalyticsSender.sendArrowClickEvent();
        Posted.await(server, SdkServer.ANALYTICS, b -> Posted.at(b, "jiny_discovery_item_click_info.discovery_icon_click").equals("true")
                && Posted.at(b, "discovery_icon_metrics.trigger_info.trigger_id").equals("10"));
        Posted.await(server, SdkServer.ANALYTICS, b -> Posted.at(b, "context_type_info.page_info.page_name").equals("login_page")
                && Posted.at(b, "context_type_info.page_info.client_activity_name").endsWith("LoginActivity"));
        Posted.await(server, SdkServer.ANALYTICS, b -> Posted.at(b, "context_type_info.stage_info.stage_name").equals("tap_login")
                && Posted.at(b, "output_type_info.pointer_type").equals("NORMAL"));
        Posted.await(server, SdkServer.ANALYTICS, b -> Posted.at(b, "jiny_menu_item_click_info.option_selected_click").equals("true"));
        Posted.await(server, SdkServer.ANALYTICS, b -> Posted.at(b, "jiny_menu_item_click_info.language_selected_click").equals("true"));
        Posted.await(server, SdkServer.ANALYTICS, b -> Posted.at(b, "jiny_bottom_activity_state_info.option_panel_visible").equals("true"));
        Posted.await(server, SdkServer.ANALYTICS, b -> Posted.at(b, "jiny_menu_item_click_info.mute_button_click").equals("true"));
        // This body is kept to check the fields every event carries.
        JSONObject arrow = Posted.await(server, SdkServer.ANALYTICS, b -> Posted.at(b, "output_type_info.jiny_arrow_clicked").equals("true"));
        // The fields every event carries.
        assertTrue(arrow.getString("id").contains("JINY"));
        assertEquals(Host.KEY, arrow.getString("client_id"));
        assertEquals(Host.KEY, Posted.at(arrow, "client_preference.api_key"));
        assertEquals("0.0.44", Posted.at(arrow, "sdk_info.sdk_version_name"));
        assertEquals("en", Posted.at(arrow, "language_info.current_language"));
        // Only non-emptiness is checked, since these values come from the device.
        assertFalse(Posted.at(arrow, "device_info.api_level").isEmpty());
        assertFalse(Posted.at(arrow, "google_user_info.google_ad_id").isEmpty());
        assertFalse(Posted.at(arrow, "time_info.timestamp").isEmpty());

        // The gate: nothing is sent while the host has disabled the SDK.
        JinySDK.enable(false);
        // The wait allows up to 10000 ms for isActive to turn false before the event is sent, so
        // that the event is sent while the SDK is disabled.
        assertTrue(Host.await(() -> !Jiny.getPreferences().isActive(), 10000));
        // This event is sent while the SDK is inactive; the assertion at 602 finds no body for it.
        AnalyticsSender.sendBottomFloaterActivityEvent("jiny_language_panel", false);
        JinySDK.enable(true);
        // The wait for isActive again comes before the next event, so that event isn't sent while
        // the SDK is still disabled.
        assertTrue(Host.await(() -> Jiny.getPreferences().isActive(), 10000));
        AnalyticsSender.sendBottomFloaterActivityEvent("jiny_disable_assistant_panel", false);
        // The later event is awaited first, so the check at 602 doesn't pass only because the
        // sender hasn't had time to post.
        Posted.await(server, SdkServer.ANALYTICS, b -> Posted.at(b, "jiny_bottom_activity_state_info.disable_assistant_panel_visible").equals("true"));
        assertNull(Posted.find(server, SdkServer.ANALYTICS, b -> Posted.at(b, "jiny_bottom_activity_state_info.language_panel_visible").equals("true")));

        // The callbacks feature is off in this config: the host's listener hears nothing.
        assertTrue(heard.isEmpty());
        server.stop();
    }
}
