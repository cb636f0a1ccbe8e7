/*
 * Logs debug and error messages to logcat under the tag "JinySDK" when running on an emulator or
 * when the preferences enable logging. It also posts every error message to the server's exception
 * endpoint. A single private instance, created when the class loads, supplies the URL and header
 * helpers inherited from ApiBase. The request is sent through the default executor, and its
 * outcome is only logged at debug level.
 */
package com.teldalor.android;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import com.teldalor.android.data.models.payloads.EventPayload;
import com.teldalor.android.network.ApiBase;
import com.teldalor.android.network.HttpRequest;
import com.teldalor.android.network.HttpResponse;
import com.teldalor.android.network.RequestExecutor;
import com.teldalor.android.network.ResponseListener;
import com.teldalor.android.utils.AppUtils;

public class JinyLogger extends ApiBase {

        private static JinyLogger instance;

        static {
            // Runs at class load, so the instance exists before any static logging method can use
            // it.
            createInstance();
        }

        private JinyLogger(){}

        private static void createInstance() {
            instance = new JinyLogger();

        }

        public static void logError(String message) {
            logException(message, null);
        }

        /**
         * Printing locally depends on the emulator or shouldLog check. The server report is sent
         * every time, whatever the result of that check.
         */
        public static void logException(String message, Exception exception) {

            if (AppUtils.isEmulator() || Jiny.getPreferences().shouldLog()) {
                if(exception != null)
                    exception.printStackTrace();
                Log.e("JinySDK", message);
            }
            instance.sendExceptionToServer(message);

        }

        public static void logDebug(String debugMessage) {
            if (AppUtils.isEmulator() || Jiny.getPreferences().shouldLog())
                Log.d("JinySDK", debugMessage);
        }

        /**
         * Synchronized on the single instance, so concurrent error reports build and submit their
         * requests one at a time.
         */
        private synchronized void sendExceptionToServer(String exception) {

            JSONObject payload = null;

            try {
                payload = EventPayload.build(exception);
            } catch (JSONException e) {
                logDebug(e.getMessage());
            }

            // A JSONException while building leaves payload null, and the report is then dropped
            // after logging.
            if(payload == null)
                return;

            new HttpRequest("POST")
                    .setUrl(buildUrl("api/jiny/exception/sendData"))
                    .addHeaders(getHeaders())
                    .setJsonBody(payload)
                    .addHeaders(getHeaders())
                    .execute(RequestExecutor.getDefault(), new ResponseListener() {
                        @Override
                        public void onResponse(HttpRequest req, HttpResponse httpResponse) {
                            // Here exception is the reported message string from the enclosing
                            // method; in onFailure, the parameter of the same name shadows it with
                            // the network error.
                            JinyLogger.logDebug("Exception API : onResponse() " + exception);
                        }

                        @Override
                        public void onFailure(HttpRequest req, Exception exception) {
                            JinyLogger.logDebug("Exception API : onFailure() " + exception.getMessage());
                        }
                    });
        }
}
