/*
 * Each value maps to one output class in PointerFactory.create.
 */
package com.teldalor.android.ui.output;

/**
 * All possible pointer types
 */
public enum PointerType {


    ARROW, RIPPLE,
    FINGER, NEGATIVE_UI,
    NEGATIVE_LIGHT_BG_UI, NEGATIVE_UI_ACTION,
    TOOLTIP, NEGATIVE_TOOLTIP, NEGATIVE_LIGHT_BG_TOOLTIP, FINGER_RIPPLE_V2
}
