package jp.zenvanex.omotenashi.core;

import androidx.annotation.NonNull;

/**
 * Receives the response of each attempt of a request.
 */
interface ApiRequestCallback {
    void onResponse(@NonNull ApiResponse response);
}
