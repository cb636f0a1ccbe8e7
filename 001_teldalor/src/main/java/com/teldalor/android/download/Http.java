/*
 * Runs one HTTP request per Request object on a TaskExecutor and hands the result to a
 * ResponseCallback. A Request is built with chained setters; execute then stores the callback, and
 * submit wraps the request in a RequestTask. On the executor's thread, the task opens the
 * connection, sends the headers and any body, reads the whole response into memory and calls
 * deliver. Progress is reported while the body streams in, when a listener is set and a
 * Content-Length header is present.
 */
package com.teldalor.android.download;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.teldalor.android.JinyLogger;

/**
 * Class to perform an HTTP request/response as a task on {@link TaskExecutor}.
 */
public class Http {
    /**
     * Deliver  HTTP response............
     */
    public interface ResponseCallback {

        /**
         * Receives any response that was read, 4xx and 5xx statuses included, so a failure status
         * shows up in response.statusCode rather than in onError.
         */
        void onSuccess(Request request, HttpResponse response);

        /**
         * Receives IOExceptions raised while connecting, sending or reading, with no response.
         */
        void onError(Request request, Exception exp);

    }
    /**
     * Deliver  file download progress............
     */
    public interface ProgressListener {

        /**
         * percent is length divided by contentLength, times 100, truncated to an int.
         */
        void onProgress(Request request, int length, int contentLength, int percent);

    }

    /**
     * Http response model
     */
    public static class HttpResponse {

        public final byte[] body;
        public final int statusCode;
        public final String statusMessage;
        /**
         * Names can be looked up in any case, because RequestTask stores the headers in a TreeMap
         * ordered by CASE_INSENSITIVE_ORDER.
         */
        public final Map<String, List<String>> headers;

        public HttpResponse(byte[] body, int statusCode, String statusMessage, Map<String, List<String>>
                headers) {
            this.body = body;
            this.statusCode = statusCode;
            this.statusMessage = statusMessage;
            this.headers = headers;
        }

    }

    /**
     * Define request and response handlers
     */
    public static class Request {

        private final Map<String, String> queryParams = new HashMap<>();
        private final Map<String, String> headers = new HashMap<>();
        private final String method;

        private String path;
        private byte[] body;
        private ResponseCallback callback;
        private ProgressListener progressListener;

        public Request(String method) {
            this.method = method;
        }

        public Request setPath(String path) {
            this.path = path;
            return this;
        }

        /**
         * A null body clears any earlier body but leaves the headers as they were; a non-null body
         * sets Content-Type to text/plain and is stored as UTF-8 bytes.
         */
        public Request setTextBody(String body) {
            if (body == null) {
                this.body = null;
                return this;
            }
            addHeader("Content-Type", "text/plain");
            try {
                this.body = body.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                // UTF-8 should be available, so just in case.
            }
            return this;
        }

        public Request addHeaders(Map<String, String> headers) {
            this.headers.putAll(headers);
            return this;
        }

        public Request addHeader(String headerName, String headerValue) {
            headers.put(headerName, headerValue);
            return this;
        }

        /**
         * Stores the callback on the request before queueing it; deliver reads it later from the
         * worker thread.
         */
        public void execute(TaskExecutor executor, ResponseCallback callback) {
            this.callback = callback;
            submit(executor);
        }

        /**
         * Calling submit directly runs the request with whatever callback was set earlier, or with
         * none, in which case deliver only prints errors.
         */
        public void submit(TaskExecutor executor) {
            Runnable command = new RequestTask(this);
            executor.execute(command);
        }

        private String buildQuery() {
            // With no query parameters, the path is used unchanged.
            if (queryParams.isEmpty()) {
                return "";
            }
            StringBuilder builder = new StringBuilder("?");
            for (Map.Entry<String, String> entry : queryParams.entrySet()) {
                try {
                    builder.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                    builder.append("=");
                    builder.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                } catch (Exception e) {
                }
            }
            return builder.toString();
        }

        private void notifyProgress(int length, int contentLength) {
            if (progressListener == null) return;
            // The float cast avoids integer division: 1024 of 4096 bytes gives 0.25 * 100 = 25.
            int percent = (int) (length / (float) contentLength * 100);
            progressListener.onProgress(this, length, contentLength, percent);
        }

        /**
         * Complete async operation and call {@link ResponseCallback} methods based on response.
         */
        void deliver(HttpResponse response, Exception exp) {
            // Without a callback, a successful response is dropped and an error is only printed.
            if (callback != null) {
                if (exp != null) {
                    callback.onError(this, exp);
                } else {
                    callback.onSuccess(this, response);
                }
            } else {
                if (exp != null) exp.printStackTrace();
            }
        }
    }

    static class RequestTask implements Runnable {

        private final Request request;
        /**
         * Applied only as the connect timeout, ten seconds.
         */
        private final int timeoutMillis = 10 * 1000;

        public RequestTask(Request request) {
            this.request = request;
        }

        @Override
        public void run() {
            try {
                HttpURLConnection connection = openConnection();
                readResponse(connection);
            } catch (IOException e) {
                // Failures from both openConnection and readResponse end here, as onError with no
                // response.
                request.deliver(null, e);
                e.printStackTrace();
            }
        }

        private HttpURLConnection openConnection() throws IOException {
            URL url = new URL(request.path + request.buildQuery());
            JinyLogger.logDebug("Http : URL : "+url.toString());
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            try {
                connection.setRequestMethod(request.method);
                connection.setConnectTimeout(timeoutMillis);
                connection.setDoInput(true);
                for (Map.Entry<String, String> entry : request.headers.entrySet()) {
                    connection.setRequestProperty(entry.getKey(), entry.getValue());
                }
                // The body is written and its stream closed before connect, and doOutput is set
                // only when there is a body.
                if (request.body != null) {
                    connection.setDoOutput(true);
                    OutputStream out = connection.getOutputStream();
                    try {
                        out.write(request.body);
                    } finally {
                        out.close();
                    }
                }
                connection.connect();
            } catch (IOException e) {
                // Disconnects before rethrowing, so the failed connection is released; run then
                // reports the error.
                connection.disconnect();
                throw e;
            }
            return connection;
        }

        private void readResponse(HttpURLConnection connection) throws IOException {
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                final int statusCode = connection.getResponseCode();
                final String statusMessage = connection.getResponseMessage();

                // Headers are case-insensitive, so use a sorted map with a case-insensitive ordering.
                TreeMap<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                Map<String, List<String>> original = new HashMap<>(connection.getHeaderFields());
                // The case-insensitive map cannot hold a null key.
                original.remove(null);
                headers.putAll(original);

                // Get the success or error stream
                InputStream inputStream;
                // 2xx and 3xx statuses read the normal stream, and other statuses read the error
                // stream; if that stream is null, the loop is skipped and the body is empty.
                if (statusCode >= 200 && statusCode < 400) {
                    inputStream = connection.getInputStream();
                } else {
                    inputStream = connection.getErrorStream();
                }
                int contentLength = -1;
                // Thanks to the case-insensitive map, the header is found whatever its case in the
                // response; without the header, no progress is reported.
                if (headers.containsKey("Content-Length")) {
                    contentLength = Integer.parseInt(headers.get("Content-Length").get(0));
                }
                if (contentLength != -1) {
                    // Progress is sent at 0, after each chunk of up to 4096 bytes, and once more
                    // at contentLength, so a listener ends at 100 percent.
                    request.notifyProgress(0, contentLength);
                }
                int nRead;
                byte[] bytes = new byte[4096];
                int downloaded = 0;
                while (inputStream != null && (nRead = inputStream.read(bytes)) != -1) {
                    baos.write(bytes, 0, nRead);
                    downloaded += nRead;
                    if (contentLength != -1) {
                        request.notifyProgress(downloaded, contentLength);
                    }
                }
                if (contentLength != -1) {
                    request.notifyProgress(contentLength, contentLength);
                }
                HttpResponse response = new HttpResponse(baos.toByteArray(), statusCode,
                        statusMessage, headers);
                // deliver runs on the executor thread inside the try, so the callback finishes
                // before disconnect in finally.
                request.deliver(response, null);
            } finally {
                connection.disconnect();
            }
        }
    }
}
