/*
 * Writes error and debug messages to the Android log under the tag "JinySDK". A message is logged
 * only in a debug build or while FlowConfigManager is not running.
 */
package com.teldalor.android;

import android.util.Log;

import com.teldalor.android.data.FlowConfigManager;
import com.teldalor.android.util.DisplayUtils;

public class JinyLogger {

    public static void error(String message) {
        error(message, null);
    }

    /**
     * When the same condition holds, a non-null exception's stack trace is printed before the
     * message is logged.
     */
    public static void error(String message, Exception e) {
        if (DisplayUtils.isDebugBuild() || !FlowConfigManager.getInstance().isRunning()) {
            if (e != null) {
                e.printStackTrace();
            }
            Log.e("JinySDK", message);
        }
    }

    public static void debug(String message) {
        if (DisplayUtils.isDebugBuild() || !FlowConfigManager.getInstance().isRunning()) {
            Log.d("JinySDK", message);
        }
    }

}
