package com.teldalor.android.ui.panel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.teldalor.android.Configs;
import com.teldalor.android.Host;
import com.teldalor.android.JinySDK;

import org.robolectric.Robolectric;


import standin.SdkServer;

/** The host's part for the panel tests: the SDK started on a host screen, the panel Intents it starts. */
final class Panels {

    private Panels() {
    }

    /**
     * Starts the SDK on the host screen against a local server holding the config. The download
     * panel's wave drawable asks for a new frame after every frame for as long as it lives, so
     * frames are paused (example.HostApp) and {@link Host#await} moves the clock on in steps instead of idling to the end.
     */
    static SdkServer start(Activity host, String config, String... soundFiles) throws Exception {
        return start(host, Host.server(Configs.read("src/test/resources/configs/" + config), soundFiles));
    }

    static SdkServer start(Activity host, SdkServer server) {
        Host.installRouter(host.getApplication(), server);
        JinySDK.withBuilder(host, Host.KEY).setIsTest(true).init();
        return server;
    }

    /**
     * The next Activity Intent the SDK starts from the application (the panel launchers do that).
     * Some launchers wait for several of the SDK's 1 s polls (trigger, flow, page, stage), hence 20 s.
     */
    static Intent nextStarted(Activity host) {
        final Intent[] started = new Intent[1];
        Host.await(() -> (started[0] = shadowOf(host.getApplication()).getNextStartedActivity()) != null, 20000);
        return started[0];
    }

    /** Starts the panel activity from the launcher's Intent, as the system would. */
    static JinyBottomFloaterActivity open(Intent intent) {
        JinyBottomFloaterActivity panel = Robolectric.buildActivity(JinyBottomFloaterActivity.class, intent).setup().get();
        Host.await(() -> false, 300);
        return panel;
    }

    /** One touch event at (x, y) of the window, part of the gesture that went down at downTime. */
    static void touch(View view, int action, long downTime, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    /** A finger moved from (x, y) by (dx, dy) in ten steps, then lifted. */
    static void dragAndLift(View view, long downTime, float x, float y, float dx, float dy) {
        for (int i = 1; i <= 10; i++) {
            touch(view, MotionEvent.ACTION_MOVE, downTime, x + dx * i / 10, y + dy * i / 10);
            Host.await(() -> false, 60);
        }
        touch(view, MotionEvent.ACTION_UP, downTime, x + dx, y + dy);
    }

    static boolean received(SdkServer server, String path, String text) {
        for (SdkServer.Request request : server.received(path)) {
            if (request.body.contains(text)) return true;
        }
        return false;
    }
}
