/*
 * Walks through the SDK's own screens from PanelHostActivity. For each screen the SDK starts an
 * Intent for JinyBottomFloaterActivity: nextStarted takes it off the application's
 * started-activity queue, open builds the panel from it over the paused host, performClick or
 * touch events play the user, and closed waits for the panel to finish and brings the host back.
 * The two static controllers, host and panel, are the state these helpers share. open must come
 * before closed or any panel.get(), and each open replaces panel. Every step waits on a sign from
 * the shadows or the server; the only fixed waits are the timed ones that let frames and delays
 * run.
 */
package example;

import static example.Device.await;
import static example.Device.say;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.teldalor.android.Jiny;
import com.teldalor.android.JinySDK;
import com.teldalor.android.R;
import com.teldalor.android.data.models.onboarding.Flow;
import com.teldalor.android.ui.panel.JinyBottomFloaterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import standin.SdkServer;

/**
 * The SDK's own screens from the example host: the option panel, the language and download panels,
 * the branch dialog and the disable-assistant panel, each opened from the Intent the SDK starts.
 * mvn -B -q test -Dtest=RunPanelExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class RunPanelExample {

    /**
     * The same key is passed to startServer and to withBuilder.
     */
    private static final String KEY = "example-panel-key";
    /** The option panel as a trigger or the icon starts it (a branch dialog's Intent has no trigger). */
    private static final Predicate<Intent> OPTIONS = intent -> intent.hasExtra("extras_trigger_id");
    /**
     * Set once in run; open pauses it and closed resumes it, as the system would when a screen
     * opens and closes on top of it.
     */
    private static ActivityController<PanelHostActivity> host;
    /**
     * The controller of the panel opened most recently. It is null until the first open, so closed
     * and panel.get() need an open before them.
     */
    private static ActivityController<JinyBottomFloaterActivity> panel;

    @Test
    public void run() throws Exception {
        // The help and select sounds in both locales; select_hin.mp3 is checked for after the
        // second language is chosen at 266.
        SdkServer server = Device.startServer(KEY, "help_en.mp3", "help_hin.mp3", "select_en.mp3", "select_hin.mp3");
        // The controller is kept, not just its activity, so open and closed can pause and resume
        // the host.
        host = Robolectric.buildActivity(PanelHostActivity.class).setup();
        Activity activity = host.get();
        Device.installRouter(activity.getApplication(), server.baseUrl());
        // The device plays every sound file for five seconds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        // A copy-on-write list, so await can stream over it while the create listener keeps adding
        // players without a ConcurrentModificationException.
        List<MediaPlayer> players = new CopyOnWriteArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        say("host", "PanelHostActivity shows the title \"Help centre\" (config: TAG help_title with a text match) and a Pay button"
                + " (CONTENT_DESCRIPTION \"Pay bill\", TAG pay_button); router app installed");
        JinySDK.withBuilder(activity, KEY).setIsTest(true).init();
        say("host", "JinySDK.withBuilder(activity, \"" + KEY + "\").setIsTest(true).init()");

        // Any Intent started before the trigger's option panel is reported and dropped by
        // nextStarted.
        Intent options = nextStarted(activity, OPTIONS);
        // The ui mode prints as 0 when the extra is absent.
        say("sdk", "trigger help_trigger (MULTI_FLOW, auto_start) matched: starts the panel, ui mode " + options.getIntExtra("extras_intent_ui_mode", 0));
        JinyBottomFloaterActivity first = open(options);
        // texts reads only the rows currently laid out as child views of the list.
        say("panel", "option panel lists " + texts(first.findViewById(R.id.listview_option), R.id.option_tv)
                + ", buttons " + text(first, R.id.ic_vector_mute_text) + " / " + text(first, R.id.ic_repeat_vector_text) + " / " + text(first, R.id.ic_vector_alpha_text));
        // The select-option sound the SDK stores under the default folder for en; it is matched by
        // DataSource equality, as in RunExample.
        File select = new File(activity.getFilesDir(), "audio/default/en/jiny_select_option$$jiny_sound_v1.mp3");
        DataSource selectSource = DataSource.toDataSource(activity, Uri.fromFile(select));
        MediaPlayer[] sound = new MediaPlayer[1];
        // The assignment inside the lambda keeps the matching player in sound[0], a one-element
        // array because a lambda can't assign a local; the wait ends once it is non-null.
        await(() -> (sound[0] = players.stream().filter(player -> selectSource.equals(shadowOf(player).getDataSource())).findFirst().orElse(null)) != null);
        // PLAYBACK_COMPLETED can only be reached after the 5000 ms duration set at 241 has passed
        // on the clock that the waits move on.
        say("device", "media player plays " + select.getName() + " (5 s) to its end: "
                + await(() -> shadowOf(sound[0]).getState() == ShadowMediaPlayer.State.PLAYBACK_COMPLETED)
                + " (the screen poll stands still while the panel is in front)");
        say("user", "taps " + text(first, R.id.ic_vector_alpha_text));
        first.findViewById(R.id.ic_vector_alpha_text).performClick();
        // The language panel comes up inside the same panel activity; panel is still the one
        // opened at 251.
        await(() -> panel.get().findViewById(R.id.test_layout) != null);
        say("panel", "language panel: " + text(panel.get(), R.id.text_language_one) + " | " + text(panel.get(), R.id.text_language_two));
        say("user", "chooses " + text(panel.get(), R.id.text_language_two));
        // The click goes to the row layout of the second language, not to its text view.
        panel.get().findViewById(R.id.language_panel_double_list_linear_layout2).performClick();
        say("panel", await(() -> panel.get().findViewById(R.id.progressView) != null) ? "download panel shows the wave progress" : "no download panel");
        // Ends only when both hold: the locale has switched to hin and the download panel's
        // progress view is gone.
        await(() -> "hin".equals(Jiny.getPreferences().getSelectedLocale()) && panel.get().findViewById(R.id.progressView) == null);
        say("server", "GET /files/select_hin.mp3: " + !server.received("/files/select_hin.mp3").isEmpty());
        say("sdk", "selected locale now " + Jiny.getPreferences().getSelectedLocale() + "; panel closed: " + closed());

        say("sdk", iconShown(activity) ? "discovery icon shown on the host screen" : "no discovery icon");
        say("user", "taps the icon");
        // The icon click makes the SDK start the option panel again; nextStarted waits for that
        // Intent.
        activity.findViewById(R.id.jiny_icon_view).performClick();
        JinyBottomFloaterActivity options2 = open(nextStarted(activity, OPTIONS));
        ListView flows = options2.findViewById(R.id.listview_option);
        say("panel", "option panel lists " + texts(flows, R.id.option_tv));
        say("user", "chooses " + texts(flows, R.id.option_tv).get(0));
        flows.getChildAt(0).performClick();
        say("sdk", "panel closed: " + closed() + "; flow started: " + lastFlow());

        // A branch Intent has extras_branch_title and no trigger id, so OPTIONS would not match
        // it.
        Intent branch = nextStarted(activity, intent -> intent.hasExtra("extras_branch_title"));
        say("sdk", "BRANCH stage choose_task reached: starts the panel with sound " + branch.getStringExtra("extras_branch_sound_url"));
        open(branch);
        // The panel shows the branch choices as a Dialog, which ShadowDialog.getLatestDialog picks
        // up after open.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView branches = dialog.findViewById(R.id.list_flow_branch);
        say("dialog", "\"" + ((TextView) dialog.findViewById(R.id.text_branch_title)).getText() + "\" " + texts(branches, R.id.item_text_flow));
        say("user", "chooses " + texts(branches, R.id.item_text_flow).get(1));
        // Index 1 is the second branch row, the one printed just above.
        branches.getChildAt(1).performClick();
        say("sdk", "dialog closed: " + closed() + "; flow started: " + lastFlow());

        say("sdk", iconShown(activity) ? "discovery icon shown on the host screen" : "no discovery icon");
        Intent disable = dropIconOnTrash(activity);
        say("sdk", "starts the panel, ui mode " + disable.getIntExtra("extras_intent_ui_mode", 0) + ": disable the assistant? No / Yes");
        say("user", "answers No");
        // Answering No leaves the icon in place, so a second drag at 299 is needed to ask again.
        open(disable).findViewById(R.id.txt_no_wrapper).performClick();
        say("sdk", "panel closed: " + closed() + "; JinySDK.isIconVisible() = " + JinySDK.isIconVisible());
        say("sdk", iconShown(activity) ? "discovery icon still shown" : "no discovery icon");
        JinyBottomFloaterActivity asked = open(dropIconOnTrash(activity));
        say("user", "answers Yes");
        // After Yes, the wait at 303 only ends once the icon view has been taken out of the host's
        // hierarchy.
        asked.findViewById(R.id.txt_yes_wrapper).performClick();
        say("sdk", "panel closed: " + closed() + "; JinySDK.isIconVisible() = " + JinySDK.isIconVisible()
                + "; icon taken off the screen: " + await(() -> activity.findViewById(R.id.jiny_icon_view) == null));
        // The body is matched as raw text, so the key, colon and true must appear exactly this
        // way, with no spaces.
        say("server", "analytics jiny_disable_assistant received: "
                + server.received(SdkServer.ANALYTICS).stream().anyMatch(request -> request.body.contains("\"jiny_disable_assistant\":true")));
        server.stop();
    }

    /**
     * Returns the flow name of the tracker's last stored page, or "none" when the history is
     * empty.
     */
    private static String lastFlow() {
        List<Flow> history = Jiny.getSessionManager().getTracker().getStoredPages();
        return history.isEmpty() ? "none" : history.get(history.size() - 1).getFlowName();
    }

    /** The next Activity Intent the SDK starts that is the one wanted; any other one is told and passed over. */
    private static Intent nextStarted(Activity host, Predicate<Intent> wanted) {
        // A one-element array carries the result out of the lambda.
        Intent[] started = new Intent[1];
        // Each poll takes at most one Intent off the application's queue. Unwanted ones are used
        // up and reported, so they don't block a later call; only a wanted one ends the wait.
        await(() -> {
            Intent next = shadowOf(host.getApplication()).getNextStartedActivity();
            if (next != null && !wanted.test(next)) say("sdk", "(also started: panel ui mode " + next.getIntExtra("extras_intent_ui_mode", 0) + ", passed over)");
            else if (next != null) started[0] = next;
            return started[0] != null;
        });
        return started[0];
    }

    /** Opens the panel from the launcher's Intent over the host screen, as the system would. */
    private static JinyBottomFloaterActivity open(Intent intent) {
        // The host is paused before the panel is set up (created, started, resumed), the order the
        // system uses when a screen opens on top.
        host.pause();
        panel = Robolectric.buildActivity(JinyBottomFloaterActivity.class, intent).setup();
        // The condition never holds, so only the 300 ms limit ends the wait, and work the panel
        // posts with a delay can run.
        await(() -> false, 300);
        return panel.get();
    }

    /** Waits until the panel finishes itself; then the system takes it away and the host screen is back. */
    private static boolean closed() {
        // isFinishing turns true once the panel calls finish. If the wait runs out, false is
        // returned and the host stays paused.
        if (!await(panel.get()::isFinishing)) return false;
        // The panel is paused, the host resumed, and only then is the panel stopped and destroyed,
        // the order the system uses when the top screen finishes.
        panel.pause();
        host.resume();
        panel.stop().destroy();
        return true;
    }

    private static boolean iconShown(Activity activity) {
        // findViewById is called twice because the first call may return null before isShown can
        // be asked.
        return await(() -> activity.findViewById(R.id.jiny_icon_view) != null && activity.findViewById(R.id.jiny_icon_view).isShown());
    }

    /** Holds the discovery icon (the trash appears), drags it onto the trash and lets go. */
    private static Intent dropIconOnTrash(Activity activity) {
        View icon = activity.findViewById(R.id.jiny_icon_view);
        Rect from = new Rect();
        icon.getGlobalVisibleRect(from);
        // One downTime is shared by every event of the gesture, as MotionEvent expects for one
        // touch stream.
        long down = SystemClock.uptimeMillis();
        touch(icon, MotionEvent.ACTION_DOWN, down, from.centerX(), from.centerY());
        // The hold is a full 1000 ms with no condition. The trash's position is read only after it
        // and the first 20 px move, which is when the trash is there.
        await(() -> false, 1000);
        touch(icon, MotionEvent.ACTION_MOVE, down, from.centerX(), from.centerY() - 20);
        await(() -> false, 300);
        Rect trash = new Rect();
        activity.findViewById(R.id.img_trash).getGlobalVisibleRect(trash);
        say("user", "holds the icon at " + from.centerX() + "," + from.centerY() + ", drags it onto the trash at " + trash.centerX() + "," + trash.centerY());
        // Ten moves go in a straight line from (cx, cy-20) to the trash's centre. For example,
        // from (100, 500) to a trash at (160, 900), i=5 gives x = 100 + 60*5/10 = 130 and y = 480
        // + 420*5/10 = 690, and i=10 gives exactly (160, 900). The 10f keeps the fractions.
        for (int i = 1; i <= 10; i++) {
            touch(icon, MotionEvent.ACTION_MOVE, down, from.centerX() + (trash.centerX() - from.centerX()) * i / 10f,
                    from.centerY() - 20 + (trash.centerY() - from.centerY() + 20) * i / 10f);
            await(() -> false, 60);
        }
        touch(icon, MotionEvent.ACTION_UP, down, trash.centerX(), trash.centerY());
        // The disable-assistant panel is told apart by ui mode 4; other Intents started meanwhile
        // are passed over.
        return nextStarted(activity, intent -> intent.getIntExtra("extras_intent_ui_mode", 0) == 4);
    }

    private static void touch(View view, int action, long downTime, float x, float y) {
        // Each event takes the current uptime as its event time and has metaState 0.
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    /**
     * A missing id fails with a NullPointerException, and a view that isn't a TextView fails with
     * a ClassCastException.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static List<String> texts(ListView list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        return texts;
    }
}
