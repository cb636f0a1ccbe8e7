/*
 * Declares an empty interface with no methods.
 */
package com.teldalor.android;

public interface JinyHook {
}
