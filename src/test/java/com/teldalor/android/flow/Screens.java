package com.teldalor.android.flow;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import com.teldalor.android.Configs;
import com.teldalor.android.Host;
import com.teldalor.android.Jiny;
import com.teldalor.android.JinySDK;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import standin.SdkServer;

/** Flow tests' host part: a screen, the SDK started on it, and the views the SDK puts over it. */
final class Screens {

    static SdkServer server;
    /** The screen given to start, to move it through its lifecycle. */
    static ActivityController<? extends Activity> screen;

    private Screens() {
    }

    /** Shows the screen, starts the SDK with the config file and waits until the config is loaded. */
    static <T extends Activity> T start(String config, Class<T> screen) throws Exception {
        server = Host.server(Configs.read(config), "help.mp3");
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        Screens.screen = controller;
        T activity = controller.get();
        Host.installRouter(activity.getApplication(), server);
        JinySDK.withBuilder(activity, Host.KEY).setIsTest(true).init();
        if (!Host.await(() -> Jiny.getPreferences() != null && Jiny.getPreferences().isSent(), 10000)) {
            throw new AssertionError("config not loaded");
        }
        return activity;
    }

    /** The first shown view of this class among the views the SDK added to the window's decor. */
    static View shown(Activity activity, Class<?> type) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            View v = decor.getChildAt(i);
            if (type.isInstance(v) && v.getVisibility() == View.VISIBLE) return v;
        }
        return null;
    }

    static Rect bounds(View v) {
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        return new Rect(at[0], at[1], at[0] + v.getWidth(), at[1] + v.getHeight());
    }

    /** Whether the SDK's view of this class is shown with its centre on the target's centre. */
    static boolean shownOn(Activity activity, Class<?> type, View target) {
        View v = shown(activity, type);
        if (v == null || v.getWidth() == 0) return false;
        Rect p = bounds(v), t = bounds(target);
        return Math.abs(p.centerX() - t.centerX()) <= 2 && Math.abs(p.centerY() - t.centerY()) <= 2;
    }

    /** Whether the server received an analytics event whose body holds all these fragments. */
    static boolean sent(String... fragments) {
        for (SdkServer.Request r : server.received(SdkServer.ANALYTICS)) {
            boolean all = true;
            for (String f : fragments) all &= r.body.contains(f);
            if (all) return true;
        }
        return false;
    }
}
