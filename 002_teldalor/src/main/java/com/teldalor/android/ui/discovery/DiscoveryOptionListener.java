/*
 * Callbacks for the opt-in, opt-out and language buttons of a discovery.
 */
package com.teldalor.android.ui.discovery;

interface DiscoveryOptionListener {
    void onOptIn();
    void onOptOut();

    void onLanguageClick();
}
