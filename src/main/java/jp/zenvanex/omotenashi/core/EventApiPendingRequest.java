/*
 * Describes measurement events that wait to be sent until the app viewer id is known. Each factory
 * fills an EventApiPendingRequest for one EventType, and createRequest later wraps it, with that
 * id and a context, in an EventApiRequest that builds the URI, headers and body. The three event
 * kinds share one set of slots (label, sku, itemName, orderId), each filling them with different
 * data. A ContextDelegate decides whether a request may be skipped given the stored ApiContext,
 * and how that context is updated. Of the three factories, only the token registration uses a
 * non-standard delegate.
 */
package jp.zenvanex.omotenashi.core;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

class EventApiPendingRequest implements ApiPendingRequest {
    /**
     * Sent in the sku slot of the push-enabled event, as the string 1.
     */
    private static final int EVENT_OS_CODE = 1;

    @NonNull
    private final EventType type;
    @NonNull
    private final Config config;
    private final boolean isSandbox;
    /**
     * Fixed at creation, so each call to getHeaders, whatever its retryCount, uses this date
     * rather than the send time.
     */
    @NonNull
    private final Date eventDate;
    @NonNull
    private final String uniqueId;
    @NonNull
    private final String persistentId;
    @Nullable
    private final String label;
    @NonNull
    private final String sku;
    @NonNull
    private final String itemName;
    @NonNull
    private final String orderId;
    @NonNull
    private final ApiRequestCallback callback;
    @NonNull
    private final PlatformInfoProvider platformInfoProvider;
    @NonNull
    private final ContextDelegate contextDelegate;

    EventApiPendingRequest(
            @NonNull EventType type,
            @NonNull Config config,
            boolean isSandbox,
            @NonNull Date eventDate,
            @NonNull String uniqueId,
            @NonNull String persistentId,
            @Nullable String label,
            @NonNull String sku,
            @NonNull String itemName,
            @NonNull String orderId,
            @NonNull ApiRequestCallback callback,
            @NonNull PlatformInfoProvider platformInfoProvider,
            @NonNull ContextDelegate contextDelegate) {

        this.type = type;
        this.config = config;
        this.isSandbox = isSandbox;
        this.eventDate = eventDate;
        this.uniqueId = uniqueId;
        this.persistentId = persistentId;
        this.label = label;
        this.sku = sku;
        this.itemName = itemName;
        this.orderId = orderId;
        this.callback = callback;
        this.platformInfoProvider = platformInfoProvider;
        this.contextDelegate = contextDelegate;
    }

    /**
     * Called once the app viewer id is available. The returned request reads this object's fields,
     * so several requests built from one pending request carry the same data.
     */
    @Override
    @NonNull
    public ApiRequest createRequest(
            @NonNull Context context,
            @NonNull String appViewerId) {

        return new EventApiRequest(type, context, appViewerId, this);
    }

    /**
     * Builds the notification-launch event with the standard delegate, so it is never skipped and
     * leaves the stored context unchanged. The label, itemName and sku arguments go to the slots
     * of the same name, and orderId is empty. The constructor takes sku before itemName, which is
     * why the order differs below.
     */
    public static ApiPendingRequest createLaunchFromNotificationApiPendingRequest(
            @NonNull Config config,
            boolean isSandbox,
            @NonNull Date eventDate,
            @NonNull String uniqueId,
            @NonNull String persistentId,
            @NonNull String label,
            @NonNull String itemName,
            @NonNull String sku,
            @NonNull ApiRequestCallback callback,
            @NonNull PlatformInfoProvider platformInfoProvider) {

        return new EventApiPendingRequest(
                EventType.LAUNCH_FROM_NOTIFICATION, config, isSandbox, eventDate,
                uniqueId, persistentId, label, sku, itemName, "",
                callback, platformInfoProvider,
                ContextDelegate.standardDelegate());
    }

    /**
     * Registers a push token: deviceToken is carried in the itemName slot and country in the
     * orderId slot, while sku is empty and label is null.
     */
    public static ApiPendingRequest createRegisterTokenApiPendingRequest(
            @NonNull Config config,
            boolean isSandbox,
            @NonNull Date eventDate,
            @NonNull String uniqueId,
            @NonNull String persistentId,
            @NonNull String deviceToken,
            @NonNull String country,
            @NonNull ApiRequestCallback callback,
            @NonNull PlatformInfoProvider platformInfoProvider) {

        return new EventApiPendingRequest(
                EventType.REGISTER_TOKEN, config, isSandbox, eventDate,
                uniqueId, persistentId, null, "", deviceToken, country,
                callback, platformInfoProvider,
                new ContextDelegate() {
                    @Override
                    public boolean shouldSkip(@NonNull ApiContext context) {
                        // Skips only when both the token and the country equal the values stored
                        // in the context; a change in either one lets the request through.
                        // TextUtils.equals treats two nulls as equal.
                        if (TextUtils.equals(deviceToken, context.getToken())
                                && TextUtils.equals(country, context.getCountry())) {
                            OmoteLog.i("Token and country are not changed. skip token registration.");
                            return true;
                        }

                        return false;
                    }

                    @NonNull
                    @Override
                    public ApiContext updateContext(@NonNull ApiContext.Editor editor) {
                        // Writes the new token and country into the context, which is what the
                        // next shouldSkip compares against.
                        return editor.setToken(deviceToken)
                                .setCountry(country)
                                .build();
                    }
                });
    }

    public static ApiPendingRequest createSetEnableApiPendingRequest(
            @NonNull Config config,
            boolean isSandbox,
            @NonNull Date eventDate,
            @NonNull String uniqueId,
            @NonNull String persistentId,
            boolean enable,
            @NonNull ApiRequestCallback callback,
            @NonNull PlatformInfoProvider platformInfoProvider) {

        // For enable true the body gets itemName ON, and for false it gets OFF, with the OS code 1
        // as sku and an empty orderId.
        return new EventApiPendingRequest(
                EventType.IS_ENABLE_PUSH, config, isSandbox, eventDate,
                uniqueId, persistentId, null, String.valueOf(EVENT_OS_CODE), (enable ? "ON" : "OFF"), "",
                callback, platformInfoProvider,
                ContextDelegate.standardDelegate());
    }

    /**
     * Each event type pairs a numeric id, sent as the EVENT_ID query value and passed to the body
     * builder, with an action name that is also passed to the body builder.
     */
    enum EventType {
        LAUNCH_FROM_NOTIFICATION(10001, "LaunchFromNotification"),
        REGISTER_TOKEN(10002, "PushDeviceTokenReceived"),
        IS_ENABLE_PUSH(10003, "IsEnabledPush");

        private final int id;
        @NonNull
        private final String action;

        EventType(final int id, @NonNull final String action) {
            this.id = id;
            this.action = action;
        }

        public int getId() {
            return id;
        }

        @NonNull
        public String getAction() {
            return action;
        }
    }

    /**
     * Holds no event data of its own besides the type. Everything else is read from the pending
     * request at the moment each method is called.
     */
    static class EventApiRequest implements ApiRequest {
        private static final String URI_RELATIVE_PATH = "v1/MeasurementEvent";

        @NonNull
        private final EventType type;
        @NonNull
        private final Context context;
        @NonNull
        private final String appViewerId;
        @NonNull
        private final EventApiPendingRequest pendingRequest;

        EventApiRequest(
                @NonNull EventType type,
                @NonNull Context context,
                @NonNull String appViewerId,
                @NonNull EventApiPendingRequest pendingRequest) {

            this.type = type;
            this.context = context;
            this.appViewerId = appViewerId;
            this.pendingRequest = pendingRequest;
        }

        @Override
        @NonNull
        public ApiRequestType getType() {
            ApiRequestType retType;

            // Maps each event type to its request type; a constant added to EventType without a
            // case here makes this method throw.
            switch (this.type) {
                case IS_ENABLE_PUSH:
                    retType =  ApiRequestType.SEND_ENABLE_PUSH;
                    break;
                case REGISTER_TOKEN:
                    retType = ApiRequestType.REGISTER_TOKEN;
                    break;
                case LAUNCH_FROM_NOTIFICATION:
                    retType = ApiRequestType.LAUNCH_FROM_NOTIFICATION;
                    break;
                default:
                    throw new IllegalStateException("Invalid Event Type: " + this.type);
            }

            return retType;
        }

        @Override
        @NonNull
        public ApiRequestCallback getCallback() {
            return pendingRequest.callback;
        }

        @Override
        @NonNull
        public Uri getUri() {
            Map<String, String> queryParams = new HashMap<>();
            // Only the event id goes into the query, for example EVENT_ID=10002 for a token
            // registration. The base URL comes from Config, so the debug override also applies
            // here.
            queryParams.put("EVENT_ID", String.valueOf(this.type.id));

            return ApiRequestHelper.getUri(
                    pendingRequest.config.getServerUrl(),
                    URI_RELATIVE_PATH,
                    queryParams);
        }

        @Override
        @NonNull
        public Map<String, String> getHeaders(int retryCount) {
            // retryCount is passed through unchanged, while the other header inputs were fixed
            // when the pending request and this request were created.
            return ApiRequestHelper.createV1Headers(
                    context,
                    pendingRequest.config,
                    pendingRequest.isSandbox,
                    pendingRequest.eventDate,
                    appViewerId,
                    pendingRequest.uniqueId,
                    pendingRequest.persistentId,
                    retryCount,
                    pendingRequest.platformInfoProvider);
        }

        @Override
        @NonNull
        public byte[] getBody() {
            // The three arguments after itemName are 0.0, 0 and null for every event type here,
            // and label is null for the token and push-enabled events.
            return ApiRequestHelper.createMeasurementEventBody(
                    this.type.id,
                    this.type.action,
                    pendingRequest.label,
                    pendingRequest.orderId,
                    pendingRequest.sku,
                    pendingRequest.itemName,
                    0d,
                    0,
                    null,
                    pendingRequest.isSandbox);
        }

        /**
         * Both context methods forward to the delegate chosen by the factory, so skipping and
         * context updates differ per event type without subclasses.
         */
        @Override
        public boolean shouldSkip(@NonNull ApiContext context) {
            return pendingRequest.contextDelegate.shouldSkip(context);
        }

        @NonNull
        @Override
        public ApiContext updateContext(@NonNull ApiContext.Editor editor) {
            return pendingRequest.contextDelegate.updateContext(editor);
        }
    }

    private interface ContextDelegate {
        /**
         * @return true: スキップ中断
         * */
        boolean shouldSkip(@NonNull ApiContext context);

        /**
         * @return コンテキスト更新後のコンテキスト
         * */
        @NonNull
        ApiContext updateContext(@NonNull ApiContext.Editor editor);

        /**
         * Default delegate: never skips, and returns the context built from the editor without
         * changes.
         */
        @NonNull
        static ContextDelegate standardDelegate()
        {
            return new ContextDelegate() {
                @NonNull
                @Override
                public ApiContext updateContext(@NonNull ApiContext.Editor editor) {
                    return editor.build();
                }

                @Override
                public boolean shouldSkip(@NonNull ApiContext context) {
                    return false;
                }
            };
        }
    }
}
