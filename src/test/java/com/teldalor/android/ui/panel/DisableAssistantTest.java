/*
 * Checks the disable-assistant path under the panel-disable config. The test presses the discovery
 * icon, holds it, moves it 20 px up, reads the bounds of the trash and drags the icon onto them.
 * The Intent started next must use UI mode 4. The panel is opened twice from that Intent: after no
 * the icon stays visible, and after yes the icon is hidden, the dismissal is stored in shared
 * preferences, both disable events are sent and the icon view is removed.
 */
package com.teldalor.android.ui.panel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.teldalor.android.Host;
import com.teldalor.android.JinySDK;
import com.teldalor.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.SdkServer;

/**
 * The discovery icon held, then dragged onto the trash (feature jiny_dismiss) opens the
 * disable-assistant panel: "no" keeps the assistant, "yes" disables it (icon dismissed and
 * remembered, detection stopped, reported).
 */
@RunWith(RobolectricTestRunner.class)
public class DisableAssistantTest {

    @Test
    public void iconDroppedOnTrashAsksAndYesDisablesTheAssistant() throws Exception {
        final Activity host = Robolectric.buildActivity(Host.LoginActivity.class).setup().get();
        SdkServer server = Panels.start(host, "panel-disable.json", "help.mp3");
        assertTrue(Host.await(() -> host.findViewById(R.id.jiny_icon_view) != null && host.findViewById(R.id.jiny_icon_view).isShown(), 10000));
        View icon = host.findViewById(R.id.jiny_icon_view);
        Rect from = new Rect();
        icon.getGlobalVisibleRect(from);

        // Every event of the gesture shares this down time, as one touch sequence needs.
        long down = SystemClock.uptimeMillis();
        Panels.touch(icon, MotionEvent.ACTION_DOWN, down, from.centerX(), from.centerY());
        // The icon is held for 1 s and then moved 20 px. The trash bounds are read only after
        // that, and the test asserts they are not empty.
        Host.await(() -> false, 1000);
        Panels.touch(icon, MotionEvent.ACTION_MOVE, down, from.centerX(), from.centerY() - 20);
        Host.await(() -> false, 300);
        Rect trash = new Rect();
        host.findViewById(R.id.img_trash).getGlobalVisibleRect(trash);
        assertFalse(trash.isEmpty());
        // The last two values are offsets from the point after the 20 px move to the trash centre.
        // x moves by the trash centre minus the icon centre. y moves by the same difference plus
        // 20, which cancels the earlier lift.
        Panels.dragAndLift(icon, down, from.centerX(), from.centerY() - 20, trash.centerX() - from.centerX(), trash.centerY() - from.centerY() + 20);

        Intent intent = Panels.nextStarted(host);
        assertEquals(4, intent.getIntExtra("extras_intent_ui_mode", 0));
        final JinyBottomFloaterActivity asked = Panels.open(intent);
        asked.findViewById(R.id.txt_no_wrapper).performClick();
        assertTrue(Host.await(asked::isFinishing, 10000));
        // After no the icon is still visible, so the first panel only asked and disabled nothing.
        assertTrue(JinySDK.isIconVisible());

        final JinyBottomFloaterActivity panel = Panels.open(intent);
        panel.findViewById(R.id.txt_yes_wrapper).performClick();
        assertTrue(Host.await(panel::isFinishing, 10000));
        assertFalse(JinySDK.isIconVisible());
        // remembered for the next start
        assertTrue(host.getSharedPreferences("jiny_android_shared_preference", 0).getBoolean("is_jiny_icon_dismissed", false));
        assertTrue(Host.await(() -> Panels.received(server, SdkServer.ANALYTICS, "\"jiny_disable_assistant\":true"), 10000));
        assertTrue(Host.await(() -> Panels.received(server, SdkServer.ANALYTICS, "\"jiny_disable\":true"), 10000));
        assertTrue(Host.await(() -> host.findViewById(R.id.jiny_icon_view) == null, 10000));
        server.stop();
    }
}
