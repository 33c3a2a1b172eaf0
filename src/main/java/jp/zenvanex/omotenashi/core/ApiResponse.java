package jp.zenvanex.omotenashi.core;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * ApiResponse represents a response from the backend server.
 */
class ApiResponse {
    /**
     * Couples one attempt's result with the request and the retry count that produced it.
     */
    @NonNull
    private final ApiRequest request;
    private final int retryCount;
    private final int statusCode;
    @Nullable
    private final String responseBody;
    @Nullable
    private final Exception error;

    /**
     * ApiResponse
     *
     * @param request      オモちゃんサーバーに送ったリクエスト
     * @param retryCount   再送回数
     * @param statusCode   HTTP Status Code
     * @param responseBody レスポンスボディ
     * @param error        発生したエラー
     */
    ApiResponse(@NonNull final ApiRequest request, final int retryCount, final int statusCode, @Nullable final String responseBody, @Nullable final Exception error) {
        this.request = request;
        this.retryCount = retryCount;
        this.statusCode = statusCode;
        this.responseBody = responseBody;
        this.error = error;
    }

    /**
     * Returns the HTTP headers of the request for this response
     *
     * @return the HTTP headers of the request
     */
    @NonNull
    Map<String, String> getRequestHeaders() {
        // Rebuilt from the request using this attempt's retry count.
        return request.getHeaders(retryCount);
    }

    /**
     * @return the HTTP body of the request for this response
     */
    @NonNull
    Map<String, String> getRequestBody() {
        final String bodyString = stringFromBytes(request.getBody());
        // Values stay URL-encoded. A pair with an empty value such as "a=" splits to one element
        // and is dropped, and a repeated key keeps its last value.
        final String[] pairs = bodyString.split("&");
        final Map<String, String> result = new HashMap<>(pairs.length);
        for (String pair : pairs) {
            final String[] dict = pair.split("=");
            if (dict.length >= 2) {
                result.put(dict[0], dict[1]);
            }
        }
        return result;
    }

    /**
     * レスポンスのステータスコードを返す.
     */
    public int getStatusCode() {
        return statusCode;
    }

    /**
     * レスポンスのBody.
     * Failのときはメッセージになっていたりする.
     */
    @Nullable
    public String getResponseBody() {
        return responseBody;
    }

    @Nullable
    public Exception getError() {
        return error;
    }

    @NonNull
    public String getRequestPath() {
        return request.getUri().getPath();
    }

    @NonNull
    public ApiRequestType getRequestType() {
        return request.getType();
    }

    public boolean isSuccess() {
        // Network errors (status 0) and every non-2xx status count as failure.
        return error == null && statusCode >= 200 && statusCode < 300;
    }

    /**
     * HTTPの送信処理でエラーがあるか、サーバーエラーならリトライする.
     * @return trueの場合、リトライする.
     */
    public boolean shouldRetry() {
        // 4xx and 3xx responses are neither successes nor retried. Status 0 with an error is
        // retried.
        return error != null || statusCode >= 500;
    }

    @NonNull
    private String stringFromBytes(@NonNull final byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
