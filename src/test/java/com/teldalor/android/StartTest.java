package com.teldalor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.teldalor.android.guide.GuideState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import standin.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void initFetchesConfigFromTheRouterServerAndStartsPolling() throws Exception {
        SdkServer server = Host.server(Configs.LOGIN, "help.mp3");
        Activity activity = Robolectric.buildActivity(Host.LoginActivity.class).setup().get();
        Host.installRouter(activity.getApplication(), server);
        Map<String, String> extras = new HashMap<>();
        extras.put("x-tenant", "blue");
        JinySDK.withBuilder(activity, Host.KEY).setIsTest(true).setParams(new Params.Builder().setCity("Pune").setExtras(extras).build()).init();

        assertTrue(Host.await(() -> !server.received(SdkServer.CONFIG).isEmpty(), 10000));
        SdkServer.Request request = server.received(SdkServer.CONFIG).get(0);
        assertEquals(Host.KEY, request.headers.get("x-client-id"));
        assertEquals("Pune", request.headers.get("x-city"));
        assertEquals("blue", request.headers.get("x-tenant"));
        assertTrue(Host.await(() -> Jiny.getPreferences().isSent(), 10000));
        server.stop();
    }
}
