/*
 * Four named states, with no fields or behavior attached here.
 */
package com.teldalor.android.data.models;

public enum DiscoveryState {
    DISCOVERY,
    NORMAL,
    OPTION,
    MUTED
}
