package jp.zenvanex.omotenashi.push;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Builds and parses the action of a local notification: a fixed prefix followed by its label.
 */
class NotificationAction {

    private static final String LOCAL_NOTIFICATION_ACTION_PREFIX = "jp.co.zenvanex.sdk.local_notification.";

    private NotificationAction() {
    }

    /**
     * For example, "abc" gives "jp.co.zenvanex.sdk.local_notification.abc".
     */
    @NonNull
    static String getLocalNotificationActionWithLabel(@NonNull String label) {
        return LOCAL_NOTIFICATION_ACTION_PREFIX + label;
    }

    /**
     * The inverse of {@link #getLocalNotificationActionWithLabel(String)}.
     *
     * @return the label, or null when the action is not a local notification action
     */
    @Nullable
    static String getLocalNotificationLabelFromAction(@Nullable String action) {
        if (action == null || !action.startsWith(LOCAL_NOTIFICATION_ACTION_PREFIX)) {
            return null;
        }
        return action.substring(LOCAL_NOTIFICATION_ACTION_PREFIX.length());
    }
}
