/*
 * Holds one HTTP call's method, URL, headers and body, set through chained setters, and hands
 * itself to a RequestExecutor wrapped in an HttpTask. HttpTask reads the package-private fields on
 * a worker thread and reports back through notifyProgress and deliver, which route to the stored
 * listeners.
 */
package com.teldalor.android.network;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class HttpRequest {
    final String method;

    private final Map<String, String> queryParams = new HashMap<>();

    final Map<String, String> headers = new HashMap<>();

    String url;

    byte[] body;

    boolean logging;

    private ResponseListener responseListener;

    private ProgressListener progressListener;

    public HttpRequest(String method) {
        this.method = method;
    }

    /**
     * No parameters give an empty string, so HttpTask opens the set url unchanged.
     */
    final String buildQueryString() {
        if (queryParams.isEmpty()) {
            return "";
        }

        StringBuilder queryStringBuilder = new StringBuilder("?");
        for (Map.Entry<String, String> entry : queryParams.entrySet()) {
            try {
                queryStringBuilder.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                queryStringBuilder.append("=");
                queryStringBuilder.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            } catch (Exception e) {
            }
        }
        return queryStringBuilder.toString();
    }

    void notifyProgress(int soFar, int total) {
        if (progressListener == null) return;
        // The percentage is truncated, e.g. 1024 of 4096 bytes gives 25.
        progressListener.onProgress(this, soFar, total, (int) (((float) soFar / total) * 100));
    }

    public HttpRequest setLogging(boolean logging) {
        this.logging = logging;
        return this;
    }


    public HttpRequest setUrl(String url) {
        this.url = url;
        return this;
    }

    /**
     * setBody sets text/plain first, and the addHeader after it replaces that with
     * application/json, so this order matters.
     */
    public HttpRequest setJsonBody(JSONObject jsonBody) {
        setBody(jsonBody.toString());
        addHeader("Content-Type", "application/json");
        return this;
    }

    public HttpRequest setBody(String body) {
        if (body == null) {
            this.body = null;
        } else {
            addHeader("Content-Type", "text/plain");
            try {
                this.body = body.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
            }
        }
        return this;
    }

    public HttpRequest addHeaders(Map<String, String> headers) {
        // A header already present is replaced, so the last map added wins for a shared name.
        this.headers.putAll(headers);
        return this;
    }

    public HttpRequest addHeader(String name, String value) {
        headers.put(name, value);
        return this;
    }

    /**
     * The listener is stored before the task is queued, so deliver can find it on the worker
     * thread.
     */
    public void execute(RequestExecutor executor, ResponseListener listener) {
        responseListener = listener;
        executeOn(executor);
    }

    public void executeOn(RequestExecutor executor) {
        executor.execute(new HttpTask(this));
    }


    /**
     * Runs on the executor thread. An error goes to onFailure and a response to onResponse; with
     * no listener, an error is only printed.
     */
    void deliver(HttpResponse response, Exception error) {
        if (responseListener != null) {
            if (error != null) responseListener.onFailure(this, error);
            else responseListener.onResponse(this, response);
        } else if (error != null) {
            error.printStackTrace();
        }
    }
}
