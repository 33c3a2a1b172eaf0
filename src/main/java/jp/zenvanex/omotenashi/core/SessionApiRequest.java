/*
 * Describes one call to the v2/session endpoint as an ApiRequest. The constructor captures every
 * value the call needs, and the shared ApiRequestHelper turns them into the URI, the v2 headers
 * and the body on demand. Headers take the current retry count, while the body carries only the
 * notification status. The request never asks to be skipped, and it returns the ApiContext exactly
 * as the editor already holds it.
 */
package jp.zenvanex.omotenashi.core;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * セッション API のリクエストを構築します
 */
class SessionApiRequest implements ApiRequest {

    private static final String URI_RELATIVE_PATH = "v2/session";
    @NonNull
    private final Context context;
    @NonNull
    private final Config config;
    private final boolean isSandbox;
    @NonNull
    private final Date eventDate;
    @Nullable
    private final String userId;
    @Nullable
    private final String deviceId;
    @NonNull
    private final String uniqueId;
    @NonNull
    private final String persistentId;
    @NonNull
    private final NotificationStatus notificationStatus;
    @NonNull
    private final ApiRequestCallback callback;
    @NonNull
    private final PlatformInfoProvider platformInfoProvider;

    SessionApiRequest(@NonNull Context context, @NonNull Config config, boolean isSandbox, @NonNull Date eventDate, @Nullable String userId, @Nullable String deviceId, @NonNull String uniqueId, @NonNull String persistentId, @NonNull NotificationStatus notificationStatus, @NonNull ApiRequestCallback callback,
                      @NonNull PlatformInfoProvider platformInfoProvider) {
        this.context = context;
        this.config = config;
        this.isSandbox = isSandbox;
        this.eventDate = eventDate;
        this.userId = userId;
        this.deviceId = deviceId;
        this.uniqueId = uniqueId;
        this.persistentId = persistentId;
        this.notificationStatus = notificationStatus;
        this.callback = callback;
        this.platformInfoProvider = platformInfoProvider;
    }

    @NonNull
    @Override
    public ApiRequestType getType() {
        return ApiRequestType.SESSION;
    }

    @NonNull
    @Override
    public ApiRequestCallback getCallback() {
        return callback;
    }

    @NonNull
    @Override
    public Uri getUri() {
        // Resolves the fixed relative path against Config's server URL each time it is called.
        return ApiRequestHelper.getUri(config.getServerUrl(), URI_RELATIVE_PATH);
    }

    @NonNull
    @Override
    public Map<String, String> getHeaders(int currentRetry) {
        // userId and deviceId may be null; they are passed as they are to the v2 header builder,
        // together with the retry number, so headers can differ between attempts.
        return ApiRequestHelper.createV2Headers(context, config, isSandbox, eventDate, userId, deviceId, uniqueId, persistentId, currentRetry, platformInfoProvider);
    }

    @NonNull
    @Override
    public byte[] getBody() {
        Map<String, String> params = new HashMap<>();
        // The status is sent as the decimal string of its raw value and is the only entry in the
        // body map.
        params.put("notificationStatus", String.valueOf(notificationStatus.getRawValue()));
        return ApiRequestHelper.createBody(params, isSandbox);
    }

    @Override
    @NonNull
    public ApiContext updateContext(@NonNull ApiContext.Editor editor) {
        // Builds the context from the editor without adding anything to it.
        return editor.build();
    }

    @Override
    public boolean shouldSkip(@NonNull ApiContext context) {
        return false;
    }
}
