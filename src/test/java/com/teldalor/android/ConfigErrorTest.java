package com.teldalor.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;

import com.teldalor.android.guide.GuideState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class ConfigErrorTest {

    private static final String RULES = "jiny_client_configuration_rules";

    /**
     * C1 error answers as ConfigLoader handles them: 609 (like 401/404/500/603/604/608) leaves the
     * config unloaded and sets the error flag but keeps the stored config; 607 and 601 also clear
     * the stored settings.
     */
    @Test
    public void configErrorsLeaveTheConfigUnloadedAnd607And601ClearTheStore() throws Exception {
        SdkServer server = Host.server(Configs.LOGIN, "help.mp3");
        Activity activity = Robolectric.buildActivity(Host.LoginActivity.class).setup().get();
        Host.installRouter(activity.getApplication(), server);
        Params params = new Params.Builder().setCity("Pune").build();
        JinySDK.withBuilder(activity, Host.KEY).setIsTest(true).setParams(params).init();
        GuideState state = Jiny.getPreferences();
        assertTrue(Host.await(state::isSent, 10000));
        SharedPreferences store = activity.getSharedPreferences("jiny_android_shared_preference", 0);
        assertNotNull(store.getString(RULES, null));
        assertFalse(state.shouldSkip());

        server.failWith(Host.KEY, 609);
        JinySDK.setParams(params);
        assertTrue(Host.await(() -> server.received(SdkServer.CONFIG).size() == 2 && state.shouldSkip(), 10000));
        assertFalse(state.isSent());
        assertNull(state.getTriggerConfig());
        assertNotNull(store.getString(RULES, null));

        server.failWith(Host.KEY, 607);
        JinySDK.setParams(params);
        assertTrue(Host.await(() -> server.received(SdkServer.CONFIG).size() == 3 && store.getString(RULES, null) == null, 10000));
        assertFalse(state.isSent());

        store.edit().putString(RULES, Configs.LOGIN).commit();
        server.failWith(Host.KEY, 601);
        JinySDK.setParams(params);
        assertTrue(Host.await(() -> server.received(SdkServer.CONFIG).size() == 4 && store.getString(RULES, null) == null, 10000));
        assertFalse(state.isSent());
        assertTrue(state.shouldSkip());
        server.stop();
    }
}
