package com.teldalor.android.detect;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.teldalor.android.Configs;
import com.teldalor.android.Host;
import com.teldalor.android.Jiny;
import com.teldalor.android.JinySDK;
import com.teldalor.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.SdkServer;

/** S4 in stealth mode (jiny_params.stealth_mode): a matching screen starts the flow and shows nothing. */
@RunWith(RobolectricTestRunner.class)
public class StealthTest {

    @Test
    public void aMatchingScreenStartsTheFlowWithoutIconOrBubble() throws Exception {
        SdkServer server = Host.server(Configs.read("src/test/resources/configs/detect-stealth.json"), "help.mp3");
        Activity activity = Robolectric.buildActivity(Host.LoginActivity.class).setup().get();
        Host.installRouter(activity.getApplication(), server);
        JinySDK.withBuilder(activity, Host.KEY).setIsTest(true).init();
        assertTrue(Host.await(() -> Jiny.getPreferences().isSent() && !Jiny.getSessionManager().getTracker().isActive(), 10000));
        View decor = activity.getWindow().getDecorView();
        assertNull(decor.findViewById(R.id.jiny_icon_view));
        server.stop();
    }
}
