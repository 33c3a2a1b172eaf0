package jp.zenvanex.omotenashi.push;

import androidx.annotation.Nullable;

/**
 * Tells which kind of notification a launch intent came from, by its "action" extra.
 */
class NotificationType {

    /**
     * The action of the remote notification's tap intent, also its "action" extra.
     */
    static final String ACTION_LAUNCH_FROM_REMOTE_NOTIFICATION = "jp.co.zenvanex.sdk.launch_from_remote_notification";

    enum Type {
        Remote,
        Local
    }

    /**
     * @return Remote for the remote action, Local for a labelled local notification action, and
     * null for anything else, including a null action.
     */
    @Nullable
    static Type getNotificationTypeFromAction(@Nullable String action) {
        if (ACTION_LAUNCH_FROM_REMOTE_NOTIFICATION.equals(action)) {
            return Type.Remote;
        }
        if (NotificationAction.getLocalNotificationLabelFromAction(action) != null) {
            return Type.Local;
        }
        return null;
    }
}
