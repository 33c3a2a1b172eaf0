/*
 * Parses a push payload JSON object into read-only fields. The message section gives the ids, text
 * and creation time, and the optional v2 section gives priority, category and a large image URL.
 * The extra section is kept as a nested object, and missing sections fall back to defaults.
 * PushRemoteListenerService builds the input object, and PushRemoteNotifier reads the model to
 * shape the notification.
 */
package jp.zenvanex.omotenashi.push;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.text.ParseException;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class PushRemoteDataModel {

    /**
     * This is the public name for the extra section and has the same value as
     * REMOTE_DATA_KEY_EXTRA, which the constructor reads.
     */
    public final static String EXTRA_KEY = "extra";

    @NonNull
    private final String _messageId;

    @NonNull
    private final String _notificationId;

    @NonNull
    private final String _message;

    @Nullable
    private final Calendar _created_at;

    @Nullable
    private final PriorityType _priority;

    @Nullable
    private final CategoryType _category;

    @Nullable
    private final String _largeImageUrl;

    @Nullable
    private final JSONObject _extra;

    @NonNull
    private final JSONObject _jsonData;

    public PushRemoteDataModel(@NonNull JSONObject rawData) throws JSONException, ParseException {

        // The caller's object is kept by reference, so later changes to it show through
        // getJsonData.
        _jsonData = rawData;
        JSONObject message = rawData.optJSONObject(REMOTE_DATA_KEY_MESSAGE);
        // Without a message section all three strings become empty, so the notification id is "",
        // which PushRemoteNotifier cannot parse as an integer.
        if (message == null) {
            _messageId = "";
            _notificationId = "";
            _message = "";
            _created_at = null;
        } else {
            _messageId = message.optString(REMOTE_DATA_KEY_MESSAGE_ID, "");
            // A missing notification_id defaults to "0", unlike the other fields, so
            // Integer.parseInt in PushRemoteNotifier yields 0 instead of failing.
            _notificationId = message.optString(REMOTE_DATA_KEY_MESSAGE_NOTIFICATION_ID, "0");
            _message = message.optString(REMOTE_DATA_KEY_MESSAGE_MESSAGE, "");
            // optString returns "" for a missing key, and the string goes to UtilDataModelHelper;
            // any ParseException it raises propagates out of this constructor.
            _created_at = UtilDataModelHelper.getCreatedAtFromString(message.optString(REMOTE_DATA_KEY_MESSAGE_CREATED_AT));
        }

        JSONObject v2 = rawData.optJSONObject(REMOTE_DATA_KEY_V2);
        if (v2 == null) {
            _priority = null;
            _category = null;
            _largeImageUrl = null;
        } else {
            // A missing or unmatched value parses to null; for example "High" or "" match no
            // constant's key and give null.
            _priority = PriorityType.parse(v2.optString(REMOTE_DATA_KEY_V2_PRIORITY));
            _category = CategoryType.parse(v2.optString(REMOTE_DATA_KEY_V2_CATEGORY));
            // optString yields "" when large_image_url is absent, so this field is null only when
            // the whole v2 section is missing.
            _largeImageUrl = v2.optString(REMOTE_DATA_KEY_V2_LARGE_IMAGE_URL);
        }

        // optJSONObject returns null both when extra is absent and when its value is not a JSON
        // object.
        _extra = rawData.optJSONObject(REMOTE_DATA_KEY_EXTRA);
    }

    @NonNull
    public String getMessageId() {
        return _messageId;
    }

    @NonNull
    public String getNotificationId() {
        return _notificationId;
    }

    @NonNull
    public String getMessage() {
        return _message;
    }

    @Nullable
    public Calendar getCreatedAt() {
        return _created_at;
    }

    @Nullable
    public PriorityType getPriority() {
        return _priority;
    }

    @Nullable
    public CategoryType getCategory() {
        return _category;
    }

    @Nullable
    public String getLargeImageUrl() {
        return _largeImageUrl;
    }

    @Nullable
    public JSONObject getExtra() {
        return _extra;
    }

    @NonNull
    public JSONObject getJsonData() {
        return _jsonData;
    }

    // PriorityType
    public enum PriorityType {
        LOW(PRIORITY_KEY_LOW),
        DEFAULT(PRIORITY_KEY_DEFAULT),
        HIGH(PRIORITY_KEY_HIGH);

        @NonNull
        private final String mName;

        PriorityType(String name) {
            mName = name;
        }

        /**
         * Compares the payload string case-sensitively with each constant's key in declaration
         * order, so "low" gives LOW and "LOW" gives null.
         */
        @Nullable
        public static PriorityType parse(@Nullable String name) {
            if (name == null) {
                return null;
            }
            for (PriorityType type : PriorityType.values()) {
                if (type.mName.equals(name)) {
                    return type;
                }
            }
            return null;
        }
    }

    public enum CategoryType {
        PROMO(CATEGORY_KEY_PROMO),
        SOCIAL(CATEGORY_KEY_SOCIAL);

        @NonNull
        private final String mName;

        CategoryType(String name) {
            mName = name;
        }

        /**
         * Uses the same exact-match scan as PriorityType.parse: "promo" gives PROMO, and anything
         * other than the two keys gives null.
         */
        @Nullable
        public static CategoryType parse(@Nullable String name) {
            if (name == null) {
                return null;
            }
            for (CategoryType type : CategoryType.values()) {
                if (type.mName.equals(name)) {
                    return type;
                }
            }
            return null;
        }

    }

    // リモートデータのキー
    private final static String REMOTE_DATA_KEY_MESSAGE = "message";
    private final static String REMOTE_DATA_KEY_EXTRA = "extra";
    private final static String REMOTE_DATA_KEY_V2 = "v2";

    // "message" expression.
    private final static String REMOTE_DATA_KEY_MESSAGE_ID = "id";
    private final static String REMOTE_DATA_KEY_MESSAGE_NOTIFICATION_ID = "notification_id";
    private final static String REMOTE_DATA_KEY_MESSAGE_CREATED_AT = "created_at";
    /**
     * This is the text field inside the message section. PushRemoteListenerService treats an empty
     * value as a silent push.
     */
    private final static String REMOTE_DATA_KEY_MESSAGE_MESSAGE = "message";

    // "v2" expression.
    private final static String REMOTE_DATA_KEY_V2_PRIORITY = "priority";
    private final static String REMOTE_DATA_KEY_V2_CATEGORY = "category";
    private final static String REMOTE_DATA_KEY_V2_LARGE_IMAGE_URL = "large_image_url";

    // PriorityType
    private final static String PRIORITY_KEY_LOW = "low";
    private final static String PRIORITY_KEY_DEFAULT = "default";
    private final static String PRIORITY_KEY_HIGH = "high";

    // CategoryType
    private final static String CATEGORY_KEY_PROMO = "promo";
    private final static String CATEGORY_KEY_SOCIAL = "social";

}
