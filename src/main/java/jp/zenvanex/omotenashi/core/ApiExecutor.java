/*
 * Performs the HTTP side of API requests: schedule queues a Task on a single-thread scheduler, and
 * after the delay send POSTs the task's body with its headers. The outcome goes to the task's
 * callback either as a status code and body, or as status 0 plus the exception when connecting or
 * I/O fails. With one worker thread, sends run one at a time, so a slow send holds back later
 * ones.
 */
package jp.zenvanex.omotenashi.core;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

class ApiExecutor {
    /**
     * A single thread, which also runs the completion code that ApiClient passes in as callbacks.
     */
    @NonNull
    private final ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();

    /**
     * Connect limit 5 s; the 30 s read limit applies to each read, not to the whole exchange.
     */
    private final static int TIMEOUT_CONNECTION_MILLISECONDS = 5000;

    private final static int TIMEOUT_READ_MILLISECONDS = 30000;

    static class Task {
        @NonNull
        private final Map<String, String> headers;
        @NonNull
        private final Uri uri;
        @NonNull
        private final byte[] body;
        @NonNull
        private final ResultCallback callback;

        Task(@NonNull final Map<String, String> headers,
             @NonNull final Uri uri,
             @NonNull final byte[] body,
             @NonNull final ResultCallback callback) {
            this.headers = headers;
            this.uri = uri;
            this.body = body;
            this.callback = callback;
        }
    }

    interface ResultCallback {
        /**
         * 0 is never a real HTTP status, so it marks a failure before any response arrived.
         */
        int STATUS_CODE_NETWORK_ERROR = 0;

        /**
         * Called when HTTP request finished
         *
         * @param statusCode   If the statusCode is 0, it indicates a networking error. Otherwise, it's a status code that the server responded to us.
         * @param responseBody a response body
         * @param error        HTTPの通信エラーが起こった場合のエラー. エラーがなかった場合、nullが渡される.
         */
        void onFinish(int statusCode, @Nullable String responseBody, @Nullable Exception error);
    }

    /**
     * The delay is in seconds; 0 runs as soon as the worker is free.
     */
    void schedule(final int delaySeconds, @NonNull Task task) {
        executorService.schedule(
                () -> send(task.headers, task.uri, task.body, task.callback),
                delaySeconds,
                TimeUnit.SECONDS
        );
    }

    void send(@NonNull final Map<String, String> headers,
              @NonNull final Uri uri,
              @NonNull final byte[] body,
              @NonNull final ResultCallback callback) {
        HttpURLConnection httpUrlConnection = null;
        try {
            final URL url = new URL(uri.toString());
            httpUrlConnection = prepareConnection(url, headers);
            // Connects first; writing the body sends the request, and getResponseCode then waits
            // for the reply.
            httpUrlConnection.connect();
            // Write post data
            try (DataOutputStream dataOutputStream = new DataOutputStream(httpUrlConnection.getOutputStream())) {
                dataOutputStream.write(body); // ここで通信しにいく
            }
            // Get the response
            final int statusCode = httpUrlConnection.getResponseCode();
            // Read before the status check; HttpURLConnection throws from getInputStream for
            // 4xx/5xx, so this is usually null there and the error stream is used instead.
            final String responseBodyIfSuccess = readResponseBody(httpUrlConnection);
            // Integer division selects the 2xx class: 204/100 is 2 and 404/100 is 4.
            if (statusCode / 100 == 2) {
                callback.onFinish(statusCode, responseBodyIfSuccess, null);
            } else {
                final String responseBodyIfFailed = readErrorBody(httpUrlConnection);
                // Non-2xx statuses still arrive with error null; ApiResponse decides from the
                // status alone whether to retry.
                callback.onFinish(statusCode, responseBodyIfSuccess != null ? responseBodyIfSuccess : responseBodyIfFailed, null);
            }
        } catch (Exception exception) { // 通信周りのエラー、例外をキャッチする
            // Any exception here, such as a malformed URL or a timeout, becomes status 0 with the
            // exception.
            callback.onFinish(ResultCallback.STATUS_CODE_NETWORK_ERROR, null, exception);
        } finally {
            if (httpUrlConnection != null) {
                // Released on every path, including after an exception.
                httpUrlConnection.disconnect();
            }
        }
    }

    @Nullable
    private static String readResponseBody(@NonNull final HttpURLConnection connection) {
        try (final InputStream inputStream = connection.getInputStream()) {
            return readStream(inputStream);
        } catch (IOException e) {
            return null;
        }
    }

    @Nullable
    private static String readErrorBody(@NonNull final HttpURLConnection connection) {
        try (final InputStream inputStream = connection.getErrorStream()) {
            // Null when the error response has no body.
            return (inputStream == null) ? null : readStream(inputStream);
        } catch (IOException e) {
            return null;
        }
    }

    @NonNull
    private static String readStream(@NonNull final InputStream inputStream) throws IOException {
        final StringBuilder response = new StringBuilder();
        final InputStreamReader reader = createInputStreamReader(inputStream);
        if (reader == null) {
            return "";
        }
        final BufferedReader bufferedReader = new BufferedReader(reader);

        String line;
        // Lines are joined with no separator, so a multi-line body comes back as one line.
        while ((line = bufferedReader.readLine()) != null) {
            response.append(line);
        }
        return response.toString();
    }

    @Nullable
    private static InputStreamReader createInputStreamReader(@NonNull final InputStream inputStream) {
        return new InputStreamReader(inputStream, StandardCharsets.UTF_8);
    }

    @NonNull
    private static HttpURLConnection prepareConnection(@NonNull final URL url, @NonNull final Map<String, String> headers) throws IOException {
        final HttpURLConnection httpUrlConnection = (HttpURLConnection) url.openConnection();
        // Always POST with output enabled so the body can be written; each header entry becomes a
        // request property as given.
        httpUrlConnection.setRequestMethod("POST");
        httpUrlConnection.setDoInput(true);
        httpUrlConnection.setDoOutput(true);
        httpUrlConnection.setConnectTimeout(TIMEOUT_CONNECTION_MILLISECONDS);
        httpUrlConnection.setReadTimeout(TIMEOUT_READ_MILLISECONDS);
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            httpUrlConnection.setRequestProperty(entry.getKey(), entry.getValue());
        }
        return httpUrlConnection;
    }
}
