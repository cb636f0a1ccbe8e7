/*
 * Checks that when the router app is installed but its service action is declared unbindable, a
 * test-mode start still asks for the config on the built-in staging host. Every connection is
 * trapped through the default ProxySelector. The previous selector is restored in finally, so
 * later tests in the same JVM connect normally.
 */
package com.teldalor.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.ProxySelector;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RouterUnboundTest {

    /** J1: a router app whose service cannot be bound leaves the built-in host, and the config is still asked for. */
    @Test
    public void anUnbindableRouterLeavesTheBuiltInHost() throws Exception {
        List<URI> asked = Collections.synchronizedList(new ArrayList<>());
        // trapConnections returns the selector it replaced and records each URI asked for in a
        // synchronized list, since requests may come from other threads.
        ProxySelector previous = Host.trapConnections(asked);
        try {
            Activity activity = Robolectric.buildActivity(Host.LoginActivity.class).setup().get();
            Host.installRouter(activity.getApplication(), Host.server(Configs.LOGIN));
            // This runs after installRouter, so the router package is present but binding to its
            // service fails.
            shadowOf(activity.getApplication()).declareActionUnbindable("com.teldalor.router.ApiService");
            JinySDK.withBuilder(activity, Host.KEY).setIsTest(true).init();
            assertTrue(Host.await(() -> asked.contains(URI.create("https://stage.sdk.example/api/sdk/v1/getConfig")), 10000));
        } finally {
            ProxySelector.setDefault(previous);
        }
    }
}
