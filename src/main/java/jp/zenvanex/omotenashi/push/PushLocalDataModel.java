package jp.zenvanex.omotenashi.push;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One scheduled local notification. The whole model travels as the JSON of {@link #getJsonData()}
 * (in the alarm intent and the launch intent) and is rebuilt from it with the constructor.
 */
public class PushLocalDataModel {

    // JSON keys; NotificationPool builds the JSON with the same keys.
    static final String KEY_ID = "id";
    static final String KEY_NOTIFICATION_ID = "notification_id";
    static final String KEY_SCHEDULED_ID = "scheduled_id";
    static final String KEY_TITLE = "title";
    static final String KEY_MESSAGE = "message";
    static final String KEY_IMAGE_PATH = "image_path";
    static final String KEY_SCHEDULED_AT = "scheduled_at";
    static final String KEY_EXTRA = "extra";
    static final String KEY_PRIORITY = "priority";
    static final String KEY_BADGE = "badge";

    @NonNull
    private final String _id;
    @NonNull
    private final String _notificationId;
    @NonNull
    private final String _scheduledId;
    @NonNull
    private final String _title;
    @NonNull
    private final String _message;
    @Nullable
    private final String _imagePath;
    @NonNull
    private final Calendar _scheduledAt;
    @NonNull
    private final String _extraString;
    private final int _priority;
    @NonNull
    private final JSONObject _jsonData;

    /**
     * Rebuilds the model from the JSON of {@link #getJsonData()}.
     *
     * @throws JSONException when a required key is missing or has the wrong type
     */
    public PushLocalDataModel(@NonNull JSONObject jsonData) throws JSONException {
        _jsonData = jsonData;
        _id = jsonData.getString(KEY_ID);
        _notificationId = jsonData.getString(KEY_NOTIFICATION_ID);
        _scheduledId = jsonData.getString(KEY_SCHEDULED_ID);
        _title = jsonData.getString(KEY_TITLE);
        _message = jsonData.getString(KEY_MESSAGE);
        // An absent key (or JSON null) means no image.
        _imagePath = jsonData.isNull(KEY_IMAGE_PATH) ? null : jsonData.getString(KEY_IMAGE_PATH);
        _scheduledAt = Calendar.getInstance();
        _scheduledAt.setTimeInMillis(jsonData.getLong(KEY_SCHEDULED_AT));
        _extraString = jsonData.getString(KEY_EXTRA);
        _priority = jsonData.getInt(KEY_PRIORITY);
    }

    /**
     * The identifier of the alarm and the pool entry: the one the app scheduled with, or a
     * generated one when the app gave none.
     */
    @NonNull
    public String getId() {
        return _id;
    }

    /**
     * The status-bar notification id, an integer as a string.
     */
    @NonNull
    public String getNotificationId() {
        return _notificationId;
    }

    /**
     * The identifier as the app gave it, "" when it gave none.
     */
    @NonNull
    public String getScheduledId() {
        return _scheduledId;
    }

    @NonNull
    public String getTitle() {
        return _title;
    }

    @NonNull
    public String getMessage() {
        return _message;
    }

    @Nullable
    public String getImagePath() {
        return _imagePath;
    }

    /**
     * The fire time.
     */
    @NonNull
    public Calendar getScheduledAt() {
        return _scheduledAt;
    }

    @NonNull
    public String getExtraString() {
        return _extraString;
    }

    @NonNull
    public LocalNotificationPriority getLocalNotificationPriority() {
        return LocalNotificationPriority.PRIORITY_FROM_VALUE(_priority);
    }

    /**
     * The fire time in milliseconds since the epoch.
     */
    public long getTimeInMillis() {
        return _scheduledAt.getTimeInMillis();
    }

    @NonNull
    public JSONObject getJsonData() {
        return _jsonData;
    }
}
