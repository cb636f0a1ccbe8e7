package com.teldalor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.teldalor.android.events.AnalyticsSender;
import com.teldalor.android.guide.JinyRouter;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.ServerSocket;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import standin.SdkServer;

/** J4 user details, error reports, and a post that fails offline: stored, replayed on the next resume, then removed. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsOfflineTest {

    @Test
    public void detailsAndErrorReportsArePostedAndOfflinePostsReplayOnResume() throws Exception {
        SdkServer server = Host.server(Configs.LOGIN, "help.mp3");
        ActivityController<Host.LoginActivity> screen = Robolectric.buildActivity(Host.LoginActivity.class).setup();
        Activity activity = screen.get();
        Host.installRouter(activity.getApplication(), server);
        JinySDK.withBuilder(activity, Host.KEY).setIsTest(true).init();
        assertTrue(Host.await(() -> Jiny.getPreferences().isSent(), 10000));

        Map<String, String> extras = new HashMap<>();
        extras.put("plan", "gold");
        JinySDK.setAnalyticsDetails(new AnalyticsDetails.Builder().setUserId("u-1").setUserName("Asha").setCity("Pune")
                .setLatitude(18.5).setExtras(extras).build());
        JSONObject details = Posted.await(server, SdkServer.ANALYTICS_PARAMS, b -> Posted.at(b, "analytics_details.user_id").equals("u-1"));
        assertEquals("Asha", Posted.at(details, "analytics_details.user_name"));
        assertEquals("Pune", Posted.at(details, "analytics_details.city"));
        assertEquals(18.5, details.getJSONObject("analytics_details").getDouble("latitude"), 0);
        assertEquals("gold", Posted.at(details, "analytics_details.extras.plan"));
        assertEquals(Host.KEY, details.getString("client_id"));
        assertEquals(server.received(SdkServer.ANALYTICS_PARAMS).get(0).headers.get("x-session-id"), details.getString("jiny_session_id"));

        JinyLogger.logError("boom");
        JSONObject report = Posted.await(server, SdkServer.EXCEPTION, b -> "boom".equals(b.optString("data")));
        assertEquals("android", report.getString("type"));
        assertEquals(Host.KEY, report.getString("client_id"));
        assertNotNull(report.getJSONObject("time_info").getString("timestamp"));

        // Offline: the router's base URL points at a closed port, so both posts fail with an IOException and are stored.
        ServerSocket closed = new ServerSocket(0);
        String base = JinyRouter.baseUrl;
        JinyRouter.baseUrl = "http://127.0.0.1:" + closed.getLocalPort() + "/";
        closed.close();
        JinySDK.setAnalyticsDetails(new AnalyticsDetails.Builder().setUserId("offline-user").build());
        AnalyticsSender.sendArrowClickEvent();
        assertTrue(Host.await(() -> stored("analytics_param_").size() == 1 && arrowStored() != null, 10000));
        String paramId = stored("analytics_param_").keySet().iterator().next().substring("analytics_param_".length());
        String eventId = new JSONObject(arrowStored()).getString("id");
        assertTrue(stored("analytics_").containsKey("analytics_" + eventId));

        // Back online: the next resume replays both, and the server's answers remove them.
        JinyRouter.baseUrl = base;
        screen.pause().resume();
        JSONObject replayed = Posted.await(server, SdkServer.ANALYTICS_PARAMS, b -> Posted.at(b, "analytics_details.user_id").equals("offline-user"));
        assertEquals(paramId, replayed.getString("id"));
        Posted.await(server, SdkServer.ANALYTICS, b -> eventId.equals(b.optString("id")) && Posted.at(b, "output_type_info.jiny_arrow_clicked").equals("true"));
        assertTrue(Host.await(() -> stored("analytics_").isEmpty(), 10000));
        server.stop();
    }

    private static String arrowStored() {
        return stored("analytics_").values().stream().filter(v -> v.contains("jiny_arrow_clicked")).findFirst().orElse(null);
    }

    /** The entries the SDK keeps in its settings under the key prefix. */
    private static Map<String, String> stored(String prefix) {
        Map<String, String> found = new HashMap<>();
        for (Map.Entry<String, ?> entry : Jiny.getSettings().getAll().entrySet()) {
            if (entry.getKey().startsWith(prefix)) found.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        return Collections.unmodifiableMap(found);
    }
}
