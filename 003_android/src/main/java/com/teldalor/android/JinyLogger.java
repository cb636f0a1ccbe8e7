/*
 * Writes SDK messages to Logcat under the "JinySDK" tag when debug mode or logging is enabled, and
 * reports every error message to the server. A single instance is created in the static
 * initializer, so the static log methods can reach the inherited request helpers. logError and
 * logErrorWithException always post the message, whatever the logging flags say; only the local
 * printing depends on those flags.
 */
package com.teldalor.android;

import android.util.Log;

import com.teldalor.android.config.PlaybackSession;
import com.teldalor.android.data.models.logs.ExceptionRequest;
import com.teldalor.android.network.BaseApi;
import com.teldalor.android.network.HttpCallback;
import com.teldalor.android.network.HttpClientFactory;
import com.teldalor.android.network.HttpRequest;
import com.teldalor.android.network.HttpResponse;
import com.teldalor.android.util.SystemTime;

import org.json.JSONException;
import org.json.JSONObject;

public class JinyLogger extends BaseApi {

    private static JinyLogger instance;

    static {
        initInstance();
    }

    private JinyLogger() {

    }

    private static void initInstance() {
        instance = new JinyLogger();
    }


    /**
     * Logs the given message as an error and reports it to the server.
     *
     * @param message : message to log
     */
    public static void logError(String message) {
        logErrorWithException(message, null);
    }

    /**
     * Logs the given message and exception as an error and reports the message to the server.
     *
     * @param message   : message to log
     * @param exception : exception
     */
    public static void logErrorWithException(String message, Exception exception) {
        // The stack trace is printed locally only; the server receives the message alone.
        if (SystemTime.isDebugMode() || PlaybackSession.getInstance().isLoggingEnabled()) {
            if (exception != null) {
                exception.printStackTrace();
            }
            Log.e("JinySDK", message);
        }

        JinyLogger jinyLogger = JinyLogger.instance;
        jinyLogger.sendException(message);
    }

    public static void logDebug(String message) {
        if (SystemTime.isDebugMode() || PlaybackSession.getInstance().isLoggingEnabled()) {
            Log.d("JinySDK", message);
        }
    }

    /**
     * Synchronized, so concurrent error reports build their requests one at a time; the network
     * call itself is enqueued and runs asynchronously.
     */
    private synchronized void sendException(String message) {
        JSONObject request = null;
        try {
            request = ExceptionRequest.create(message);
        } catch (JSONException e) {
            logDebug(e.getMessage());
        }

        // If the request could not be built, it is dropped after a debug log.
        if (request == null) return;

        new HttpRequest("POST")
                .setUrl(buildUrl("api/jiny/exception/sendData")).setContext(core.getContext())
                .setBody(request).setHeaders(getHeaders()).enqueue(HttpClientFactory.getClient(), new HttpCallback() {
            // Both outcomes are only logged at debug level, and a failed report is not retried.
            @Override
            public void onResponse(HttpRequest httpRequest, HttpResponse response) {
                logDebug("Exception API : onResponse() " + message);
            }

            @Override
            public void onFailure(HttpRequest httpRequest, Exception e) {
                logDebug("Exception API : onFailure() " + e.getMessage());
            }
        });
    }
}
