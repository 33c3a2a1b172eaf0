/*
 * Describes a call to the v1/Unregister endpoint, built from the values captured in the
 * constructor through ApiRequestHelper. It uses the v1 header builder, which takes the app viewer
 * ID in place of a user ID and device ID. The body comes from an empty parameter map, and the
 * request is skipped whenever the current ApiContext holds no app viewer ID.
 */
package jp.zenvanex.omotenashi.core;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.util.Collections;
import java.util.Date;
import java.util.Map;

/**
 * 端末情報の削除 API リクエストを構築します
 */
class UnregisterApiRequest implements ApiRequest {

    private static final String URI_RELATIVE_PATH = "v1/Unregister";
    @NonNull
    private final Context context;
    @NonNull
    private final Config config;
    private final boolean isSandbox;
    @NonNull
    private final Date eventDate;
    @NonNull
    private final String appViewerId;
    @NonNull
    private final String uniqueId;
    @NonNull
    private final String persistentId;
    @NonNull
    private final ApiRequestCallback callback;
    @NonNull
    private final PlatformInfoProvider platformInfoProvider;

    public UnregisterApiRequest(@NonNull Context context, @NonNull Config config, boolean isSandbox, @NonNull Date eventDate, @NonNull String appViewerId, @NonNull String uniqueId, @NonNull String persistentId, @NonNull ApiRequestCallback callback,
                                @NonNull PlatformInfoProvider platformInfoProvider) {
        this.context = context;
        this.config = config;
        this.isSandbox = isSandbox;
        this.eventDate = eventDate;
        this.appViewerId = appViewerId;
        this.uniqueId = uniqueId;
        this.persistentId = persistentId;
        this.callback = callback;
        this.platformInfoProvider = platformInfoProvider;
    }

    @NonNull
    @Override
    public ApiRequestType getType() {
        return ApiRequestType.UNREGISTER;
    }

    @NonNull
    @Override
    public ApiRequestCallback getCallback() {
        return callback;
    }

    @NonNull
    @Override
    public Uri getUri() {
        return ApiRequestHelper.getUri(config.getServerUrl(), URI_RELATIVE_PATH);
    }

    @NonNull
    @Override
    public Map<String, String> getHeaders(int currentRetry) {
        // Takes the current retry number, so the headers can differ from one attempt to the next.
        return ApiRequestHelper.createV1Headers(context, config, isSandbox, eventDate, appViewerId, uniqueId, persistentId, currentRetry, platformInfoProvider);
    }

    @NonNull
    @Override
    public byte[] getBody() {
        // Only the sandbox flag shapes this body; no parameters are added.
        return ApiRequestHelper.createBody(Collections.emptyMap(), isSandbox);
    }

    @Override
    @NonNull
    public ApiContext updateContext(@NonNull ApiContext.Editor editor) {
        return editor.build();
    }

    @Override
    public boolean shouldSkip(@NonNull ApiContext context) {
        // TextUtils.isEmpty is true for both null and an empty string, so either one makes the
        // request skip. The check reads the context passed in, not the appViewerId field given to
        // the constructor.
        return TextUtils.isEmpty(context.getAppViewerId());
    }
}
