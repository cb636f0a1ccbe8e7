/*
 * Result of one HTTP call: raw body bytes, status code, and the case-insensitive header map built
 * by HttpTask.
 */
package com.teldalor.android.network;

import com.teldalor.android.utils.AppUtils;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpResponse {
    public final byte[] body;

    public final int statusCode;

    public final Map<String, List<String>> headers;

    public HttpResponse(byte[] body, int statusCode, String message,
                        Map<String, List<String>> headers) {
        this.body = body;
        this.statusCode = statusCode;
        this.headers = headers;
    }


    /**
     * An empty body yields an empty JSONObject instead of a parse error.
     */
    public JSONObject toJson() throws JSONException {
        String stringBody = getText();
        return (stringBody.isEmpty())
                ? new JSONObject()
                : new JSONObject(stringBody);
    }

    public String getText() {
        return AppUtils.bytesToString(body);
    }
}
