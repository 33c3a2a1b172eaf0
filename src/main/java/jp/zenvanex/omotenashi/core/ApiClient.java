/*
 * Singleton that sends API requests through one ApiExecutor, retries failed ones with randomized
 * exponential backoff, and folds each finished request's result into a shared ApiContext. Requests
 * that need an appViewerId wait in pendingRequests until notifyConversion supplies one;
 * notifyUninstall empties both the context and that queue. Each attempt logs its request and
 * response, runs the request's callback, and then either schedules the next attempt or lets the
 * request update the context. That completion step runs on the executor's worker thread.
 */
package jp.zenvanex.omotenashi.core;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.UUID;

/**
 * オモちゃんサーバーとの通信を担うクラス.
 */
class ApiClient {
    @NonNull
    private static final Random random = new SecureRandom();
    /**
     * Attempts are numbered 0 through 5, so one request is sent at most six times.
     */
    private static final int MAX_RETRY_COUNT = 5;
    private static final int RETRY_WAIT_BASE_SECONDS = 4;

    /**
     * Holder idiom: the instance is created on the first getInstance call, and class loading makes
     * that happen once.
     */
    private static class Holder {
        private static final ApiClient instance = new ApiClient();
    }

    @NonNull
    private ApiContext context = new ApiContext();
    @NonNull
    private final Map<String, ApiPendingRequest> pendingRequests = new HashMap<>();
    @NonNull
    private final ApiExecutor executor;

    @NonNull
    public static ApiClient getInstance() {
        return Holder.instance;
    }

    private ApiClient() {
        this.executor = new ApiExecutor();
    }

    @Nullable
    public String getAppViewerId() {
        return context.getAppViewerId();
    }

    public void enqueueWaitConversion(@NonNull final Context context, @NonNull final String requestId, @NonNull final ApiPendingRequest pendingRequest) {
        // With no ID yet, the request waits; enqueuing again with the same requestId replaces the
        // earlier pending one.
        if (TextUtils.isEmpty(this.context.getAppViewerId())) {
            pendingRequests.put(requestId, pendingRequest);
        } else {
            processRequest(pendingRequest.createRequest(context, Objects.requireNonNull(this.context.getAppViewerId())), 0);
        }
    }

    public void send(@NonNull final ApiRequest request) {
        processRequest(request, 0);
    }

    public void notifyConversion(@NonNull final Context context, @NonNull final String appViewerId) {
        // A null or empty ID is ignored with a warning. Otherwise Editor resets the context in
        // place, dropping token and country and keeping only the new ID, and every waiting request
        // is then built with that ID and sent at retry count 0.
        if (TextUtils.isEmpty(appViewerId)) {
            OmoteLog.w("Empty appViewerId is set to ApiClient");
            return;
        }

        // 内部のappViewerIdを更新
        this.context = new ApiContext.Editor(this.context).clear().setAppViewerId(appViewerId).build();

        // 待っているリクエストの送信
        for (final Map.Entry<String, ApiPendingRequest> pair : pendingRequests.entrySet()) {
            processRequest(pair.getValue().createRequest(context, appViewerId), 0);
        }
        // Cleared after the loop rather than during it, because removing entries while iterating
        // the entry set would throw.
        pendingRequests.clear();
    }

    public void notifyUninstall() {
        // 内部情報のリセット
        this.context = new ApiContext.Editor(context).clear().build();
        this.pendingRequests.clear();
    }

    private void processRequest(@NonNull final ApiRequest request, final int retryCount) {
        // New for every attempt and used only to pair request and response lines in the log; it is
        // unrelated to the pendingRequests key.
        final String requestId = UUID.randomUUID().toString();

        OmoteLog.d("omotenashi Request [%s] ---> %s", requestId, getRequestDescription(request, retryCount));

        // The request may decline to send given the current context; then it gets no callback and
        // makes no context update.
        if (request.shouldSkip(context)) {
            OmoteLog.d("omotenashi Request Skipped: [%s]", requestId);
            return;
        }

        final ApiExecutor.ResultCallback onFinished = (statusCode, responseBody, error) -> {
            final ApiResponse response = new ApiResponse(request, retryCount, statusCode, responseBody, error);
            OmoteLog.d("omotenashi Response [%s] <--- %s", requestId, getResponseDescription(request, response));
            // Runs on every attempt, including those about to be retried, so one request's
            // callback can see several responses.
            request.getCallback().onResponse(response);
            if (shouldRetry(request, response, retryCount)) {
                processRequest(request, retryCount + 1);
            } else {
                // Only the last attempt, whether it succeeded or retries ran out, lets the request
                // write into the context.
                this.context = request.updateContext(new ApiContext.Editor(this.context));
            }
        };

        final ApiExecutor.Task task = new ApiExecutor.Task(
                request.getHeaders(retryCount),
                request.getUri(),
                request.getBody(),
                onFinished
        );
        // E.g. the first attempt of a type without initial delay waits 0 s, and retry 2 waits a
        // random 0..15 s.
        final int delaySeconds = getDelaySeconds(retryCount, request.getType().allowInitialDelay());
        OmoteLog.d("API Request [%s] runs after %d seconds.", request.getUri().toString(), delaySeconds);
        executor.schedule(delaySeconds, task);
    }

    private static boolean shouldRetry(@NonNull final ApiRequest request,
                                       @NonNull final ApiResponse response,
                                       final int retryCount) {
        // Retries need all three: attempts left, a network error or 5xx status, and a request type
        // that allows retrying.
        return retryCount < MAX_RETRY_COUNT && response.shouldRetry() && request.getType().shouldRetry();
    }

    @NonNull
    private static String getRequestDescription(@NonNull final ApiRequest request, final int retryCount) {
        final StringBuilder sb = new StringBuilder();
        sb.append(String.format("%s %s%n", "POST", request.getUri()));
        for (Map.Entry<String, String> entry : request.getHeaders(retryCount).entrySet()) {
            // ソルトはログに出さない
            final String value = "App-salt".equals(entry.getKey()) ? "***" : entry.getValue();
            sb.append(String.format("%s: %s%n", entry.getKey(), value));
        }
        // Body bytes are decoded with the platform default charset, here only to build the log
        // text.
        sb.append(new String(request.getBody()));
        return sb.toString();
    }

    @NonNull
    private static String getResponseDescription(@NonNull final ApiRequest request, @NonNull final ApiResponse response) {
        final StringBuilder sb = new StringBuilder();
        sb.append(String.format("%s %s%n", "POST", request.getUri()));
        if (response.getError() != null) {
            sb.append(response.getError().getLocalizedMessage());
            sb.append(getStackTraceAsString(response.getError()));
        } else {
            sb.append(String.format(Locale.ROOT, "Status: %d", response.getStatusCode()));
            if (!TextUtils.isEmpty(response.getResponseBody())) {
                sb.append(response.getResponseBody());
            } else {
                sb.append("(No response body)");
            }
        }
        return sb.toString();
    }

    @NonNull
    private static String getStackTraceAsString(@NonNull final Throwable throwable) {
        try (StringWriter writer = new StringWriter();
             PrintWriter printWriter = new PrintWriter(writer)) {
            throwable.printStackTrace(printWriter);
            return writer.toString();
        } catch (IOException ioException) {
            return "Cannot open StringWriter";
        }
    }

    /**
     * Returns the delay seconds of the connection.
     * The delay time is 0 in the first try unless an initial delay is allowed,
     * otherwise a random value in 0..(4 * 2^retryCount - 1) seconds.
     *
     * @param retryCount The count of retry.
     * @return the delay seconds of the requests
     */
    private int getDelaySeconds(final int retryCount, final boolean allowInitialDelay) {
        // Negative counts are rejected, because the random range below needs a positive bound.
        if (retryCount < 0) {
            throw new IllegalStateException(String.format("Invalid retryCount: %d", retryCount));
        }

        if (!allowInitialDelay && retryCount == 0) {
            return 0;
        }

        // 0..4*2^retryCount-1 seconds
        final int range = (1 << retryCount) * RETRY_WAIT_BASE_SECONDS;
        // The range is 4 * 2^retryCount: count 0 gives 0..3 s, 3 gives 0..31 s, and 5 gives 0..127
        // s.
        return random.nextInt(range);
    }
}
