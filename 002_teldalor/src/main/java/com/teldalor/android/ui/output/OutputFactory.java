package com.teldalor.android.ui.output;

import com.teldalor.android.ui.custom.NegativeUIView;

public class OutputFactory {
    /**
     * A type not listed returns null. A null type throws NullPointerException at the switch. The
     * tooltip variants differ only in the flag and the bgType argument.
     */
    public BaseOutput create(PointerType type) {
        switch (type) {
            case ARROW:
                return new ArrowOutput();
            case RIPPLE:
                return new RippleOutput();
            case FINGER:
                return new FingerOutput();
            case TOOLTIP:
                return new ProgressOverlay(false);
            case NEGATIVE_TOOLTIP:
                return new ProgressOverlay(true);
            case NEGATIVE_LIGHT_BG_TOOLTIP:
                return new ProgressOverlay(true, NegativeUIView.HighlightProps.BG_TYPE_RADIAL);
            case NEGATIVE_UI:
                return new NegativeUIOutput();
            case NEGATIVE_LIGHT_BG_UI:
                return new NegativeUIOutput(NegativeUIView.HighlightProps.BG_TYPE_RADIAL);
            case NEGATIVE_UI_ACTION:
                return new NegativeUIActionOutput();
            case FINGER_RIPPLE_V2:
                return new FingerRippleV2Output();
        }
        return null;
    }
}
