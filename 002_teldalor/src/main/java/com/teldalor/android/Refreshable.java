/*
 * Declares one no-argument refresh callback that implementers define.
 */
package com.teldalor.android;

public interface Refreshable {
    void refresh();
}
