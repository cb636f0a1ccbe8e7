package com.teldalor.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.teldalor.android.guide.JinyRouter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.ProxySelector;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.RouterService;

@RunWith(RobolectricTestRunner.class)
public class RouterOffTest {

    /**
     * S10: a router app that answers disabled is bound and read, but its base URL and routes are
     * not used: the config call goes to the code's staging host (trapped on a closed local port, as
     * in RouterTest).
     */
    @Test
    public void aDisabledRouterLeavesTheBuiltInHost() throws Exception {
        List<URI> asked = Collections.synchronizedList(new ArrayList<>());
        ProxySelector previous = Host.trapConnections(asked);
        try {
            Activity activity = Robolectric.buildActivity(Host.LoginActivity.class).setup().get();
            Host.installRouter(activity.getApplication(), Host.server(Configs.LOGIN));
            RouterService.setBaseUrl(null);
            JinySDK.withBuilder(activity, Host.KEY).setIsTest(true).init();
            assertTrue(Host.await(() -> asked.contains(URI.create("https://stage.sdk.example/api/sdk/v1/getConfig")), 10000));
            assertFalse(JinyRouter.routerEnabled);
            assertTrue(ShadowToast.getTextOfLatestToast().toString().startsWith("Acme Router is disabled"));
        } finally {
            ProxySelector.setDefault(previous);
        }
    }
}
