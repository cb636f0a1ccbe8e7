package com.teldalor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.teldalor.android.guide.GuideState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import standin.RouterService;
import standin.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * J1 and S10: init in test mode binds the router (base URL and extra routes), fetches the config
     * with the default, config, router and params headers, decodes the compressed answer, marks the
     * config loaded and starts polling the Activity. The loaded jiny_params feed the default headers
     * of the calls that follow (here the sound list).
     */
    @Test
    public void initFetchesConfigFromTheRouterServerAndStartsPolling() throws Exception {
        SdkServer server = Host.server(Configs.read("src/test/resources/configs/start-experiment.json"), "help.mp3");
        Activity activity = Robolectric.buildActivity(Host.LoginActivity.class).setup().get();
        Host.installRouter(activity.getApplication(), server);
        RouterService.setRoutes(Collections.singletonMap("x-route", "local-stage"));
        Map<String, String> extras = new HashMap<>();
        extras.put("x-tenant", "blue");
        JinySDK.withBuilder(activity, Host.KEY).setIsTest(true).setParams(new Params.Builder().setCity("Pune").setExtras(extras).build()).init();

        assertTrue(Host.await(() -> !server.received(SdkServer.CONFIG).isEmpty(), 10000));
        Map<String, String> headers = server.received(SdkServer.CONFIG).get(0).headers;
        assertEquals(Host.KEY, headers.get("x-client-id"));
        assertEquals("0.0.44", headers.get("x-jiny-sdk-version-name"));
        assertEquals(Jiny.getPreferences().getDeviceId(), headers.get("x-session-id"));
        assertNotNull(headers.get("x-google-ad-id"));
        assertFalse("jiny_default_google_ad_id".equals(headers.get("x-google-ad-id")));
        assertEquals("true", headers.get("x-config-compressed"));
        assertEquals("35", headers.get("x-api-level"));
        assertNotNull(headers.get("x-device"));
        assertEquals("local-stage", headers.get("x-route"));
        assertEquals("Pune", headers.get("x-city"));
        assertEquals("blue", headers.get("x-tenant"));

        assertTrue(Host.await(() -> Jiny.getPreferences().isSent(), 10000));
        // Only the compressed answer's wrapper carries jiny_languages; config_data was un-gzipped.
        assertEquals(Collections.singletonList("en"), GuideState.supportedLocales);
        assertEquals("login_trigger", Jiny.getPreferences().getTriggers().get(0).getName());
        assertTrue(Host.await(Host::polling, 10000));
        assertTrue(Host.await(() -> !server.received(SdkServer.SOUNDS).isEmpty(), 10000));
        Map<String, String> soundHeaders = server.received(SdkServer.SOUNDS).get(0).headers;
        assertEquals("en", soundHeaders.get("locale"));
        assertEquals("7", soundHeaders.get("x-pilot-config-version"));
        assertEquals("exp-A", soundHeaders.get("x-experiment-code"));
        server.stop();
    }
}
