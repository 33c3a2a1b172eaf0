package jp.zenvanex.omotenashi.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Builder helpers shared by PushLocalNotifier and PushRemoteNotifier for one notification.
 */
class NotifierUtility {

    // The channel PushInternal creates.
    private static final String CHANNEL_ID = "default";

    @NonNull
    private final Context _context;
    @Nullable
    private final String _title;
    @NonNull
    private final String _message;
    private final int _notificationId;
    @NonNull
    private final Intent _contentIntent;

    /**
     * @param imagePath not used
     */
    NotifierUtility(@NonNull Context context,
                    @Nullable String title,
                    @NonNull String message,
                    int notificationId,
                    @Nullable String imagePath,
                    @NonNull Intent contentIntent) {
        _context = context;
        _title = title;
        _message = message;
        _notificationId = notificationId;
        _contentIntent = contentIntent;
    }

    @NonNull
    Notification.Builder createBuilder() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return new Notification.Builder(_context, CHANNEL_ID);
        }
        return new Notification.Builder(_context);
    }

    /**
     * Sets the configured large icon; 0 means none.
     */
    void setLargeIcon(@NonNull ConfigModel config, @NonNull Notification.Builder builder) {
        int largeIcon = config.getNotificationLargeIcon();
        if (largeIcon != 0) {
            builder.setLargeIcon(BitmapFactory.decodeResource(_context.getResources(), largeIcon));
        }
    }

    /**
     * The title when not empty, else the configured notification title (the app label).
     */
    void setMessageTitle(@NonNull ConfigModel config, @NonNull Notification.Builder builder) {
        if (TextUtils.isEmpty(_title)) {
            builder.setContentTitle(config.getNotificationTitle());
        } else {
            builder.setContentTitle(_title);
        }
    }

    @NonNull
    CharSequence getMessageText() {
        return _message;
    }

    /**
     * Sound, vibration and lights as configured.
     */
    void setDefaults(@NonNull ConfigModel config, @NonNull Notification.Builder builder) {
        builder.setDefaults(config.getDefaultNotificationOptions());
    }

    /**
     * Tapping starts the content intent. The notification id is the request code, so each
     * notification keeps its own PendingIntent.
     */
    void setContentIntent(@NonNull Notification.Builder builder) {
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        builder.setContentIntent(PendingIntent.getActivity(_context, _notificationId, _contentIntent, flags));
    }

    void setBigTextStyle(@NonNull Notification.Builder builder) {
        builder.setStyle(new Notification.BigTextStyle().bigText(_message));
    }

    /**
     * Shows the bitmap with the message as summary; without a bitmap, the big text style instead.
     */
    void setBigPictureStyle(@NonNull Notification.Builder builder, @Nullable Bitmap bitmap) {
        if (bitmap == null) {
            setBigTextStyle(builder);
            return;
        }
        builder.setStyle(new Notification.BigPictureStyle()
                .bigPicture(bitmap)
                .setSummaryText(_message));
    }

    @Nullable
    NotificationManager getManager() {
        return PushInternal.getManager(_context);
    }

    int getNotificationId() {
        return _notificationId;
    }
}
