/*
 * Maps a PointerType to a new output object whose constructor builds its view and attaches it to
 * the current activity's root frame.
 */
package com.teldalor.android.ui.output;

/**
 * Factory for getting different pointer output types
 */
public class PointerFactory {
    /**
     * Creates the output for the given pointer type, or null if there is none
     */
    public OutputBase create(PointerType type) {
        OutputBase output = null;
        // Every current PointerType value has a case, so the result is non-null for each of them.
        // A null type throws NullPointerException from the switch.
        switch (type) {
            case ARROW:
                output = new ArrowOutput();
                break;
            case RIPPLE:
                output = new RippleOutput();
                break;
            case FINGER:
                output = new FingerOutput();
                break;
            case TOOLTIP:
                // The boolean marks the tooltip as negative; the light-background variants below
                // also pass 2.
                output = new TooltipOutput(false);
                break;
            case NEGATIVE_TOOLTIP:
                output = new TooltipOutput(true);
                break;
            case NEGATIVE_LIGHT_BG_TOOLTIP:
                output = new TooltipOutput(true, 2);
                break;
            case NEGATIVE_UI:
                output = new NegativeUiOutput();
                break;
            case NEGATIVE_LIGHT_BG_UI:
                output = new NegativeUiOutput(2);
                break;
            case NEGATIVE_UI_ACTION:
                output = new NegativeUiActionOutput();
                break;
            case FINGER_RIPPLE_V2:
                output = new FingerRippleV2Output();
                break;
        }
        return output;
    }
}
