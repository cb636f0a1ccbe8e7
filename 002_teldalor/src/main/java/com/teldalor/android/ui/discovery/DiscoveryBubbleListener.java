/*
 * Callbacks for clicks on the discovery thought bubbles and the close cross.
 */
package com.teldalor.android.ui.discovery;

public interface DiscoveryBubbleListener {
    void onThoughtBubbleClick(Integer stageIndex);
    void onLanguageBubbleClick();
    void onCrossClick();
}
