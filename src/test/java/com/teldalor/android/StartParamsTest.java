package com.teldalor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.teldalor.android.guide.GuideState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.Map;

import standin.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class StartParamsTest {

    /**
     * J2: setParams resets the state and fetches the config again with the new params' headers;
     * empty Params and a second init are ignored; a config already fetched under the same
     * experiment code is applied from memory without a request.
     */
    @Test
    public void setParamsResetsAndRefetchesTheConfig() throws Exception {
        SdkServer server = Host.server(Configs.LOGIN, "help.mp3");
        Activity activity = Robolectric.buildActivity(Host.LoginActivity.class).setup().get();
        Host.installRouter(activity.getApplication(), server);
        JinySDK.withBuilder(activity, Host.KEY).setIsTest(true)
                .setParams(new Params.Builder().setCity("Pune").setExtras(Collections.singletonMap("x-tenant", "blue")).build()).init();
        GuideState state = Jiny.getPreferences();
        assertTrue(Host.await(state::isSent, 10000));

        JinySDK.withBuilder(activity, "other-key").setIsTest(true).init();
        JinySDK.setParams(new Params.Builder().setExtras(Collections.<String, String>emptyMap()).build());
        assertTrue(state.isSent());
        assertEquals(1, server.received(SdkServer.CONFIG).size());

        Params delhi = new Params.Builder().setCity("Delhi").setExtras(Collections.singletonMap("x-experiment-code", "exp-2")).build();
        JinySDK.setParams(delhi);
        assertTrue(Host.await(() -> server.received(SdkServer.CONFIG).size() == 2, 10000));
        Map<String, String> headers = server.received(SdkServer.CONFIG).get(1).headers;
        assertEquals(Host.KEY, headers.get("x-client-id"));
        assertEquals("Delhi", headers.get("x-city"));
        assertEquals("exp-2", headers.get("x-experiment-code"));
        assertNull(headers.get("x-tenant"));
        // The loaded config would add its first language; the reset dropped it before the request.
        assertNull(headers.get("x-jiny-user-language"));
        assertTrue(Host.await(() -> state.isSent() && !state.isPaused(), 10000));
        assertEquals("login_trigger", state.getTriggers().get(0).getName());

        JinySDK.setParams(delhi);
        assertTrue(state.isSent());
        assertEquals("login_trigger", state.getTriggers().get(0).getName());
        Host.await(() -> false, 500);
        assertEquals(2, server.received(SdkServer.CONFIG).size());
        server.stop();
    }
}
