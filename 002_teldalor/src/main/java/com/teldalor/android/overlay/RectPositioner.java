/*
 * Static helpers: they classify a target rect against a main rect, report the placement through an
 * OverlayListener and size a bottom strip. They also store the chosen language and decide whether
 * a page with an unset id may run.
 */
package com.teldalor.android.overlay;

import android.graphics.Rect;
import android.view.View;

import com.teldalor.android.Defaults;
import com.teldalor.android.JinyLogger;
import com.teldalor.android.Jiny;
import com.teldalor.android.guide.GuideState;
import com.teldalor.android.ui.output.AnimationViewPanel;
import com.teldalor.android.utils.AppUtils;

public class RectPositioner {

    // 4: mostly below the main rect, 2: mostly above it, 5: inside it
    private static int positionOf(Rect rect,Rect main) {
        // Example: top 100 and height 50 give 100 + 30 = 130, which is past a main bottom of 120,
        // so the result is 4.
        if (rect.top + rect.height() * 0.6 > main.bottom) {
            return 4;
        }
        if (rect.bottom - rect.height() * 0.4 < main.top) {
            return 2;
        }
        return 5;
    }

    public static boolean isCentered(Rect rect,Rect main){
        final int gravity = positionOf(rect,main);
        return 5 == gravity;
    }

    /**
     * For 4 or 2 it reports the computed bounds and a copy of rect, with arrowExtra equal to that
     * code and gravity 2, and returns false. For 5 nothing is reported and it returns true.
     */
    public static boolean positionViews(final Rect rect, final Rect main, final Rect scaledRect,
                                        final View parent, final View v,final OverlayListener listener,
                                        boolean tooltip) {

        final Rect r = new Rect(rect);
        final int gravity = positionOf(rect, main);
        boolean showBelow = true;
        switch (gravity) {
            case 4: {
                listener.onRectsChanged(computeBounds(scaledRect), r, 4,
                        2, parent, v, tooltip);
                showBelow = false;
                break;
            }
            case 2: {
                listener.onRectsChanged(computeBounds(scaledRect), r, 2,
                        2, parent, v, tooltip);
                showBelow = false;
                break;
            }
        }
        return showBelow;
    }

    /**
     * Only the rect's width and height are used, so the strip is relative to 0,0: inset 8dp on the
     * sides and bottom, sizeSmall dp tall.
     */
    public static Rect computeBounds(Rect rect) {
        int margin = AppUtils.dpToPx(Jiny.getContext(), 8);
        int size = AppUtils.dpToPx(Jiny.getContext(), AnimationViewPanel.sizeSmall);
        Rect bounds = new Rect();
        bounds.left = margin;
        bounds.top = rect.height() - size - margin;
        bounds.right = rect.width() - margin;
        bounds.bottom = rect.height() - margin;
        return bounds;
    }

    /**
     * A null language becomes "ang", which sets the region but leaves the selected locale
     * unchanged.
     */
    public static void setLanguage(String language) {
        if (language == null) {
            language = "ang";
        }
        final GuideState manager = Jiny.getPreferences();
        manager.setRegion(language);
        if ("ang".equals(language)) {
            return;
        }
        manager.setSelectedLocale(language);
    }

    /**
     * Inactive or a real id passes; an UNSET id passes only when the shown-id count is 1 or 2.
     */
    public static boolean isNullActivityAllowed(Integer id, boolean active) {
        if (!active) {
            return true;
        }
        if (!Defaults.UNSET_VALUE.equals(id)) {
            return true;
        }
        final int count = GuideState.shownIdCount();
        JinyLogger.logDebug("NullActivity Count " + count);
        //allow to run till 2 attempts and active is true.
        return count <= 2 && count > 0;
    }
}
