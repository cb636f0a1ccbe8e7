/*
 * Checks that once a config without supported_app_locales has loaded, setAppLocale takes any
 * locale. The given locale becomes the region and the state stays active.
 */
package com.teldalor.android.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.teldalor.android.Configs;
import com.teldalor.android.Host;
import com.teldalor.android.Jiny;
import com.teldalor.android.JinySDK;
import com.teldalor.android.guide.GuideState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.SdkServer;

/** J10: a config without supported_app_locales takes every app locale and keeps the SDK on. */
@RunWith(RobolectricTestRunner.class)
public class AnyAppLocaleTest {

    @Test
    public void withoutSupportedAppLocalesEveryLocaleIsTaken() throws Exception {
        SdkServer server = Host.server(Configs.LOGIN, "help.mp3");
        Activity activity = Robolectric.buildActivity(Host.LoginActivity.class).setup().get();
        Host.installRouter(activity.getApplication(), server);
        JinySDK.withBuilder(activity, Host.KEY).setIsTest(true).init();
        GuideState state = Jiny.getPreferences();
        // setAppLocale is called only after isSent, because a call made before the config loads is
        // ignored.
        assertTrue(Host.await(state::isSent, 10000));
        JinySDK.setAppLocale("hi");
        assertEquals("hi", state.getRegion());
        // Unlike a config that lists its locales, here "hi" keeps the SDK on.
        assertTrue(state.isActive());
        server.stop();
    }
}
