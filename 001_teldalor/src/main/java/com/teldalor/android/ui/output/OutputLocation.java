/*
 * Placement sides; FingerOutput.layoutAt acts only on Left and Center.
 */
package com.teldalor.android.ui.output;

public enum OutputLocation {
    Left,
    Top,
    Right,
    Bottom,
    Center
}
