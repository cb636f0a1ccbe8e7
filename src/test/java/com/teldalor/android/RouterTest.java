package com.teldalor.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.teldalor.android.guide.JinyRouter;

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
public class RouterTest {

    /**
     * S10: without the router app a test-mode start goes on to the config call on the code's own
     * staging host. No request may leave this machine, so every connection is routed to a closed
     * local port; the start then takes the IOException path and, with nothing stored, stays
     * unloaded without hanging.
     */
    @Test
    public void withoutTheRouterTheStartGoesOnToTheBuiltInHost() throws Exception {
        List<URI> asked = Collections.synchronizedList(new ArrayList<>());
        ProxySelector previous = Host.trapConnections(asked);
        try {
            Activity activity = Robolectric.buildActivity(Host.LoginActivity.class).setup().get();
            JinySDK.withBuilder(activity, Host.KEY).setIsTest(true).init();
            assertTrue(Host.await(() -> asked.contains(URI.create("https://stage.sdk.example/api/sdk/v1/getConfig")), 10000));
            assertFalse(JinyRouter.routerEnabled);
            Host.await(() -> false, 1000);
            assertFalse(Jiny.getPreferences().isSent());
        } finally {
            ProxySelector.setDefault(previous);
        }
    }
}
