/*
 * Checks that JinySDK.enable(false) clears the active flag and takes the icon off the login
 * screen, and that enable(true) brings both back. It then drags the icon onto the trash view and
 * expects the bottom floater panel to start. Everything runs against a local SdkServer serving the
 * dismiss config and one sound. The router is installed on the application before the SDK is
 * initialised. The drag helper builds one gesture whose events all share a single down time.
 */
package com.teldalor.android.detect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.teldalor.android.Configs;
import com.teldalor.android.Host;
import com.teldalor.android.Jiny;
import com.teldalor.android.JinySDK;
import com.teldalor.android.R;
import com.teldalor.android.ui.custom.TrashView;
import com.teldalor.android.ui.panel.JinyBottomFloaterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.SdkServer;

/** J6: enable(b), and disabling by dragging the icon onto the trash (feature jiny_dismiss). */
@RunWith(RobolectricTestRunner.class)
public class EnableTest {

    @Test
    public void enableFalseRemovesTheIconEnableTrueBringsItBackAndDraggingToTheTrashOpensTheDisablePanel() throws Exception {
        // The server is built from the config file plus the sound file names it should serve,
        // before any activity exists.
        SdkServer server = Host.server(Configs.read("src/test/resources/configs/detect-dismiss.json"), "help.mp3");
        Activity activity = Robolectric.buildActivity(Host.LoginActivity.class).setup().get();
        Host.installRouter(activity.getApplication(), server);
        JinySDK.withBuilder(activity, Host.KEY).setIsTest(true).init();
        View decor = activity.getWindow().getDecorView();
        assertTrue(Host.await(() -> IconVisibilityTest.iconShown(decor), 10000));

        JinySDK.enable(false);
        // The preference flag is awaited first, then the view's removal, since the icon only goes
        // once the SDK has seen itself turned off.
        assertTrue(Host.await(() -> !Jiny.getPreferences().isActive(), 10000));
        assertTrue(Host.await(() -> decor.findViewById(R.id.jiny_icon_view) == null, 10000));
        Host.await(() -> false, 1500); // the screen poll runs once more, finds the SDK off and ends

        JinySDK.enable(true); // the same screen is watched again at once
        assertTrue(Host.await(() -> Jiny.getPreferences().isActive(), 10000));
        assertTrue(Host.await(() -> IconVisibilityTest.iconShown(decor), 10000));

        // The icon must be shown again here, because dragIconOntoTrash reads its location and size
        // to aim the first touch.
        dragIconOntoTrash(decor);
        // getNextStartedActivity hands back the queued intent; if the drop opened nothing it is
        // null, and the next line fails with a NullPointerException instead of an assertion.
        Intent panel = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(JinyBottomFloaterActivity.class.getName(), panel.getComponent().getClassName());
        // The default of -1 makes a missing extra fail as well as a wrong mode.
        assertEquals(4, panel.getIntExtra("extras_intent_ui_mode", -1));
        server.stop();
    }

    /**
     * Presses the icon's centre, holds long enough for the trash to appear, nudges the finger,
     * then moves and releases over the trash bin's centre.
     */
    private static void dragIconOntoTrash(View decor) {
        View icon = decor.findViewById(R.id.jiny_icon_view);
        TrashView trash = decor.findViewById(R.id.trash_view);
        int[] at = new int[2];
        icon.getLocationOnScreen(at);
        // The touch point is the icon's centre on screen, for example at (100, 200) with size
        // 60x40 it is (130, 220).
        float x = at[0] + icon.getWidth() / 2f, y = at[1] + icon.getHeight() / 2f;
        // Every event reuses this down time, so the icon treats down, moves and up as one gesture.
        long down = SystemClock.uptimeMillis();
        touch(icon, down, MotionEvent.ACTION_DOWN, x, y);
        example.Device.step(800); // a long press shows the trash
        // A 20 px move after the long press shows the gesture is a drag; the trash has to be
        // visible before its bounds are read.
        touch(icon, down, MotionEvent.ACTION_MOVE, x, y - 20);
        assertTrue(trash.isShown());
        Rect bin = trash.getTrashIconBound();
        // The drop point is the centre of the trash icon's rectangle, so it lands inside the bin
        // whatever its size.
        touch(icon, down, MotionEvent.ACTION_MOVE, bin.centerX(), bin.centerY());
        touch(icon, down, MotionEvent.ACTION_UP, bin.centerX(), bin.centerY());
        // One more step after the release, so its effects have run before the test reads the
        // started activity.
        example.Device.step(100);
    }

    /**
     * Builds one event with the shared down time and the current time, with no meta state, and
     * dispatches it straight to the view. The event is recycled right after, so it must not be
     * kept. Each touch then steps the device 50 more.
     */
    private static void touch(View view, long down, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        example.Device.step(50);
    }
}
