/*
 * Runs one HttpRequest on an executor thread. openConnection builds the URL and sends headers and
 * body; readResponse reads the status, headers and full body while reporting progress. The result,
 * or the IOException, goes back through request.deliver. Every status code, including 4xx, 5xx and
 * custom ones, becomes a response; only I/O errors become failures.
 */
package com.teldalor.android.network;

import com.teldalor.android.JinyLogger;
import com.teldalor.android.utils.AppUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

class HttpTask implements Runnable {

    private final HttpRequest request;

    public HttpTask(HttpRequest request) {
        this.request = request;
    }

    private HttpURLConnection openConnection() throws IOException {
        URL url = new URL(request.url + request.buildQueryString());
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        String method = request.method;
        connection.setRequestMethod(method);
        // The connect timeout is 10 seconds; a connection that does not open in time surfaces as
        // an IOException in run.
        connection.setConnectTimeout(10000);
        connection.setDoInput(true);
        if (request.logging) {
            JinyLogger.logDebug("Http : URL : " + url.toString());
            JinyLogger.logDebug("Http : Method : " + method);
            // header values may carry credentials, so only the names are logged
            JinyLogger.logDebug("Http : Headers : " + request.headers.keySet().toString());
            if (request.body != null)
                JinyLogger.logDebug("Http : Request Body : " + AppUtils.bytesToString(request.body));
        }


        for (Map.Entry<String, String> header : request.headers.entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }

        // The body is written before connect(), since getOutputStream already opens the
        // connection. On a write error the connection is closed before the exception reaches run.
        if (request.body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(request.body);
            } catch (IOException e) {
                connection.disconnect();
                throw e;
            }
        }

        connection.connect();

        return connection;
    }

    private void readResponse(HttpURLConnection connection) throws IOException {
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            int statusCode = connection.getResponseCode();
            if (request.logging) {
                JinyLogger.logDebug("Http : Response Status Code : " + statusCode);
            }

            String message = connection.getResponseMessage();

            // The TreeMap makes Content-Length and other lookups case-insensitive. The null key,
            // which holds the status line, must be removed first because CASE_INSENSITIVE_ORDER
            // cannot compare null.
            Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            Map<String, List<String>> connectionHeaders = new HashMap<>(connection.getHeaderFields());
            connectionHeaders.remove(null);
            headers.putAll(connectionHeaders);

            boolean redirect;
            if (statusCode >= HttpURLConnection.HTTP_OK
                    && statusCode < HttpURLConnection.HTTP_BAD_REQUEST) {
                redirect = true;
            } else {
                redirect = false;
            }

            // 2xx and 3xx responses read the input stream, all others the error stream; a null
            // error stream skips the loop and gives an empty body.
            InputStream input = redirect
                    ? connection.getInputStream()
                    : connection.getErrorStream();

            int contentLength;
            if (headers.containsKey("Content-Length")) {
                contentLength = Integer.parseInt(headers.get("Content-Length").get(0));
            } else {
                contentLength = -1;
            }

            // Progress is reported only when a Content-Length is known, starting at 0 and ending
            // at the full length.
            if (contentLength != -1) {
                request.notifyProgress(0, contentLength);
            }

            int soFar = 0;
            byte[] buffer = new byte[1024 * 4];
            int read;
            while (input != null && (read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
                soFar += read;

                if (contentLength != -1) {
                    request.notifyProgress(soFar, contentLength);
                }
            }

            if (contentLength != -1) {
                request.notifyProgress(contentLength, contentLength);
            }

            HttpResponse response = new HttpResponse(
                    output.toByteArray(),
                    statusCode,
                    message,
                    headers
            );
            // The body is logged only for statuses outside 200 to 399.
            if (request.logging && !redirect) {
                JinyLogger.logDebug("Http : Response Body : " + response.getText());
            }
            request.deliver(response, null);
        } finally {
            // disconnect runs even when reading or delivery throws.
            connection.disconnect();
        }
    }

    @Override
    public void run() {
        try {
            HttpURLConnection connection = openConnection();
            readResponse(connection);
        } catch (IOException error) {
            request.deliver(null, error);
            error.printStackTrace();
        }
    }
}
