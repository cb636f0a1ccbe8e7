package com.teldalor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

import standin.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class InitVariantsTest {

    /**
     * J1 variants: below API 21 init is aborted and every call stays a no-op (only SDK 35 runs
     * here, so the lower level is set on Build.VERSION); init from the Application without Params
     * fetches the config without params headers, and the first Activity resumed after the load is
     * polled (S1).
     */
    @Test
    public void initBelowApi21IsAbortedAndInitWithoutParamsStillLoads() throws Exception {
        SdkServer server = Host.server(Configs.LOGIN, "help.mp3");
        Application app = RuntimeEnvironment.getApplication();
        Host.installRouter(app, server);
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 20);
        try {
            JinySDK.withBuilder(app, Host.KEY).setIsTest(true).init();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
        assertFalse(JinySDK.isIconVisible());
        JinySDK.setParams(new Params.Builder().setCity("Pune").build());

        JinySDK.withBuilder(app, Host.KEY).setIsTest(true).init();
        assertTrue(JinySDK.isIconVisible());
        // From the Application no resume is replayed, so the SDK's classes first load on its own
        // thread while this waits: allow for a loaded machine.
        assertTrue(Host.await(() -> !server.received(SdkServer.CONFIG).isEmpty(), 30000));
        Map<String, String> headers = server.received(SdkServer.CONFIG).get(0).headers;
        assertEquals(Host.KEY, headers.get("x-client-id"));
        assertEquals("true", headers.get("x-config-compressed"));
        assertNull(headers.get("x-city"));
        assertTrue(Host.await(() -> Jiny.getPreferences().isSent(), 10000));
        assertEquals(1, server.received(SdkServer.CONFIG).size());
        assertFalse(Host.polling());

        Robolectric.buildActivity(Host.LoginActivity.class).setup();
        assertTrue(Host.polling());
        server.stop();
    }
}
