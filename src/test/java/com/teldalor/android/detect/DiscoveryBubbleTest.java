/*
 * Drives the discovery offer for a single-flow trigger without auto-start, through the view tree.
 * After a test-mode start, the offer bubble and the icon appear. Clicking the close view mutes the
 * trigger and empties the bubble container. Clicking the icon unmutes it and brings the bubble
 * back. Clicking the bubble's parent starts the flow, seen as the tracker turning inactive.
 * bubbleText walks the decor view to find the shown bubble.
 */
package com.teldalor.android.detect;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teldalor.android.Configs;
import com.teldalor.android.Host;
import com.teldalor.android.Jiny;
import com.teldalor.android.JinySDK;
import com.teldalor.android.R;
import com.teldalor.android.ui.custom.ThoughtBubbleCloseView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.SdkServer;

/** S2 + S4, SINGLE_FLOW without auto_start: icon and bubble, the cross (mute), tapping icon and bubble. */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryBubbleTest {

    /**
     * This must equal the config's text exactly, because bubbleText compares the whole text.
     */
    static final String OFFER = "Show me how to log in"; // flow_options.en.displayed_text

    @Test
    public void aMatchingScreenShowsTheBubbleTheCrossMutesTheIconBringsItBackAndTheBubbleStartsTheFlow() throws Exception {
        SdkServer server = Host.server(Configs.read("src/test/resources/configs/detect-bubble.json"), "help.mp3");
        Activity activity = Robolectric.buildActivity(Host.LoginActivity.class).setup().get();
        Host.installRouter(activity.getApplication(), server);
        JinySDK.withBuilder(activity, Host.KEY).setIsTest(true).init();
        View decor = activity.getWindow().getDecorView();
        assertTrue(Host.await(() -> bubbleText(decor, OFFER) != null, 10000));
        assertTrue(IconVisibilityTest.iconShown(decor));
        // While the tracker is active no flow has started; its turning inactive later shows the
        // bubble started one.
        assertTrue(Jiny.getSessionManager().getTracker().isActive()); // no flow yet

        // The cross mutes this trigger, and its bubbles leave.
        ViewGroup bubbles = decor.findViewById(R.id.thought_bubble_container);
        // The close view is found by type among the container's children; if there are several,
        // the last one wins.
        View cross = null;
        for (int i = 0; i < bubbles.getChildCount(); i++)
            if (bubbles.getChildAt(i) instanceof ThoughtBubbleCloseView) cross = bubbles.getChildAt(i);
        assertNotNull(cross);
        cross.performClick();
        // This is checked right after the click, without waiting, so the mute must take effect at
        // once.
        assertTrue(Jiny.getSettings().isMutedFor(10));
        assertTrue(Host.await(() -> bubbles.getChildCount() == 0, 10000)); // each bubble leaves and is removed

        // Tapping the icon unmutes it and offers the flow again.
        decor.findViewById(R.id.jiny_icon_view).performClick();
        // This is also read without waiting: the icon click unmutes at once, while the bubble's
        // return is awaited.
        assertFalse(Jiny.getSettings().isMutedFor(10));
        assertTrue(Host.await(() -> bubbleText(decor, OFFER) != null, 10000));

        // Tapping the bubble starts the flow.
        ((View) bubbleText(decor, OFFER).getParent()).performClick();
        assertTrue(Host.await(() -> !Jiny.getSessionManager().getTracker().isActive(), 10000));
        server.stop();
    }

    /** The bubble TextView showing the text, if one is on screen. */
    static TextView bubbleText(View view, String text) {
        // A match needs all four: a TextView, shown, with id text_discovery, and exactly this
        // text.
        if (view instanceof TextView && view.isShown() && view.getId() == R.id.text_discovery
                && text.contentEquals(((TextView) view).getText())) return (TextView) view;
        // The search is depth-first over children in order, and the first match returns, so of two
        // matching bubbles the earlier one in the tree wins.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = bubbleText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        // Returns null when nothing on screen matches; callers poll this through Host.await until
        // it is non-null.
        return null;
    }
}
