package jp.zenvanex.omotenashi.core;

import android.net.Uri;

import androidx.annotation.NonNull;

import java.util.Map;

/**
 * One POST to the measurement server, as ApiClient sends it.
 */
interface ApiRequest {
    @NonNull
    ApiRequestType getType();

    @NonNull
    ApiRequestCallback getCallback();

    @NonNull
    Uri getUri();

    /**
     * @param retryCount 再送回数, sent in the Retry-count header
     */
    @NonNull
    Map<String, String> getHeaders(int retryCount);

    @NonNull
    byte[] getBody();

    /**
     * @return true: 送信せずにスキップする
     */
    boolean shouldSkip(@NonNull ApiContext context);

    /**
     * Called once the request is final.
     */
    @NonNull
    ApiContext updateContext(@NonNull ApiContext.Editor editor);
}
