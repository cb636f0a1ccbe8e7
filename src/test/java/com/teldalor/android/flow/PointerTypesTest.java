package com.teldalor.android.flow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teldalor.android.Host;
import com.teldalor.android.JinySDK;
import com.teldalor.android.ui.custom.CustomAnimationView;
import com.teldalor.android.ui.custom.HandHintView;
import com.teldalor.android.ui.custom.NegativeUIView;
import com.teldalor.android.ui.custom.TooltipNegativeUIBg;
import com.teldalor.android.ui.output.OutputFactory;
import com.teldalor.android.ui.output.PointerType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * S5 pointer_type → output (OutputFactory through PointerController), one stage per type on the
 * same target (flow-pointers.json), chosen by the marker's tag.
 */
@RunWith(RobolectricTestRunner.class)
public class PointerTypesTest {

    @Test
    public void eachPointerTypeShowsItsOutputOnTheTarget() throws Exception {
        StageTypesTest.StagesActivity activity = Screens.start("src/test/resources/configs/flow-pointers.json", StageTypesTest.StagesActivity.class);
        View go = activity.marker.getRootView().findViewWithTag("go");
        activity.marker.setTag("m_NORMAL");
        JinySDK.startFlow("pointers_flow");
        // NORMAL: the ripple with the hand hint
        assertTrue(Host.await(() -> Screens.shownOn(activity, CustomAnimationView.class, go), 10000));
        assertTrue(Screens.shown(activity, HandHintView.class) != null);

        // FINGER: the hand alone, its tip at the target's centre
        show(activity, "m_FINGER", HandHintView.class, CustomAnimationView.class);
        assertNull(Screens.shown(activity, CustomAnimationView.class));
        View hand = Screens.shown(activity, HandHintView.class);
        assertTrue(Screens.bounds(go).contains(Screens.bounds(hand).left, Screens.bounds(hand).top));

        // FINGER_RIPPLE without feature force_discovery_hand_ripple: the ripple
        show(activity, "m_FINGER_RIPPLE", CustomAnimationView.class, NegativeUIView.class);
        assertTrue(Screens.shownOn(activity, CustomAnimationView.class, go));

        // the tooltips: the text box over the backdrop; the light variant with the radial backdrop;
        // NEGATIVE_TOOLTIP has an empty bg_color, which gives the pointer colour
        for (String type : new String[]{"TOOLTIP", "NEGATIVE_TOOLTIP", "NEGATIVE_LIGHT_BG_TOOLTIP"}) {
            activity.marker.setTag("m_NONE");
            assertTrue(Host.await(() -> Screens.shown(activity, NegativeUIView.class) == null, 10000));
            TooltipNegativeUIBg tip = (TooltipNegativeUIBg) show(activity, "m_" + type, TooltipNegativeUIBg.class, CustomAnimationView.class);
            assertTrue(type, texts(tip).contains("Tap to go"));
            assertEquals(type, type.contains("LIGHT") ? NegativeUIView.HighlightProps.BG_TYPE_RADIAL
                    : NegativeUIView.HighlightProps.BG_TYPE_DIM, tip.getProps().bgType);
            assertNull(Screens.shown(activity, CustomAnimationView.class));
        }

        // NEGATIVE_UI: the dimmed screen with its cut-out on the target
        NegativeUIView negative = (NegativeUIView) show(activity, "m_NEGATIVE_UI", NegativeUIView.class, TooltipNegativeUIBg.class);
        assertEquals(NegativeUIView.class, negative.getClass());
        assertTrue(negative.getProps().rect.contains(Screens.bounds(go).centerX(), Screens.bounds(go).centerY()));

        // NONE: nothing over the screen
        activity.marker.setTag("m_NONE");
        assertTrue(Host.await(() -> Screens.shown(activity, NegativeUIView.class) == null, 10000));
        Host.await(() -> false, 2000);
        assertNull(Screens.shown(activity, CustomAnimationView.class));
        assertNull(Screens.shown(activity, HandHintView.class));
        assertNull(Screens.shown(activity, NegativeUIView.class));

        // A top window whose root is no FrameLayout holds no output: placing an arrow there does nothing.
        LinearLayout panel = new LinearLayout(activity);
        activity.getWindowManager().addView(panel, new WindowManager.LayoutParams());
        assertTrue(Host.await(() -> panel.getWidth() > 0, 10000));
        new OutputFactory().create(PointerType.ARROW).placeNearWithAlign(null, Screens.bounds(go), 2);
    }

    /** Selects the marker's stage and waits for its output, once the previous one (of another class) is gone. */
    private static View show(StageTypesTest.StagesActivity activity, String marker, Class<?> type, Class<?> previous) {
        activity.marker.setTag(marker);
        View[] shown = {null};
        assertTrue(marker, Host.await(() -> Screens.shown(activity, previous) == null
                && (shown[0] = Screens.shown(activity, type)) != null && shown[0].getWidth() > 0, 10000));
        return shown[0];
    }

    private static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + " ";
        StringBuilder all = new StringBuilder();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all.append(texts(((ViewGroup) v).getChildAt(i)));
        return all.toString();
    }
}
