/*
 * Holds one shared Integer constant, -1, named as the unset marker.
 */
package com.teldalor.android;

public class Defaults {
    public static final Integer UNSET_VALUE = -1;
}
