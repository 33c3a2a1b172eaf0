package jp.zenvanex.omotenashi.core;

import android.content.Context;

import androidx.annotation.NonNull;

/**
 * A request that waits in ApiClient until an appViewerId is known.
 */
interface ApiPendingRequest {
    @NonNull
    ApiRequest createRequest(@NonNull Context context, @NonNull String appViewerId);
}
