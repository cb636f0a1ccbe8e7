package com.teldalor.android.detect;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.teldalor.android.Configs;
import com.teldalor.android.Host;
import com.teldalor.android.JinySDK;
import com.teldalor.android.R;
import com.teldalor.android.guide.GuideState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.SdkServer;

/** J5: isIconVisible() / showIcon(b) on the example's login screen. */
@RunWith(RobolectricTestRunner.class)
public class IconVisibilityTest {

    @Test
    public void showIconFalseTakesTheIconOffTheScreenAndTrueBringsItBack() throws Exception {
        SdkServer server = Host.server(Configs.LOGIN, "help.mp3");
        Activity activity = Robolectric.buildActivity(Host.LoginActivity.class).setup().get();
        Host.installRouter(activity.getApplication(), server);
        JinySDK.withBuilder(activity, Host.KEY).setIsTest(true).init();
        View decor = activity.getWindow().getDecorView();
        assertTrue(Host.await(() -> iconShown(decor), 10000));
        assertTrue(JinySDK.isIconVisible());
        // the trigger sound's download shows its progress on the icon, which shows the icon again: let it end first
        assertTrue(Host.await(() -> Integer.valueOf(2).equals(GuideState.actionCounters.get("en_trigger_10")), 10000));
        example.Device.step(0); // its last progress, posted before the end is noted

        JinySDK.showIcon(false);
        assertFalse(JinySDK.isIconVisible());
        assertTrue(Host.await(() -> decor.findViewById(R.id.jiny_icon_view) == null, 10000));
        Host.await(() -> false, 1500); // polls that would run find the screen again
        assertTrue(decor.findViewById(R.id.jiny_icon_view) == null);

        JinySDK.showIcon(true);
        assertTrue(JinySDK.isIconVisible());
        assertTrue(Host.await(() -> iconShown(decor), 10000));
        server.stop();
    }

    static boolean iconShown(View decor) {
        View icon = decor.findViewById(R.id.jiny_icon_view);
        return icon != null && icon.isShown();
    }
}
