/*
 * Callbacks for taps on the thought bubble, the language bubble or the close cross.
 */
package com.teldalor.android.ui.discovery;

public interface BubbleListener {
    void onThoughtBubbleClick(Integer triggerId);

    void onLanguageBubbleClick();

    void onCrossClick();
}
