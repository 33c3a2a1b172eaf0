/*
 * Turns a PushRemoteDataModel into a posted Android notification. The constructor wraps the
 * message, the notification id and the tap intent in a NotifierUtility. show then fills the
 * builder from ConfigModel and from the model's category and priority. notify posts it either at
 * once with big-text style or, when a large image URL is present, after an asynchronous image load
 * with big-picture style.
 */
package jp.zenvanex.omotenashi.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import jp.zenvanex.omotenashi.core.OmoteLog;

class PushRemoteNotifier {

    @NonNull
    private final PushRemoteDataModel _model;

    /**
     * This is null only when the notification id is not an integer, and show checks it before
     * doing anything else.
     */
    @Nullable
    private NotifierUtility _notifierUtility;

    public PushRemoteNotifier(@NonNull Context context,
                              @NonNull PushRemoteDataModel data,
                              @NonNull Intent contentIntent) {

        _model = data;
        try {
            // For example, notification_id "42" gives id 42, while "" or "abc" throws
            // NumberFormatException and leaves the field null.
            _notifierUtility = new NotifierUtility(
                    context,
                    null,
                    data.getMessage(),
                    Integer.parseInt(data.getNotificationId()),
                    null,
                    contentIntent
            );
        } catch (NumberFormatException e) {
            // 不正な NotificationId の場合は _notifierUtility をnull のままとし、
            // 以降の処理ではNull チェックにより各メソッド以降の処理を行わないようにする
            OmoteLog.e("Notification ID should be an integer: %s", data.getNotificationId());
        }
    }

    public void show(@NonNull ConfigModel config) {
        if (_notifierUtility == null) {
            OmoteLog.e("_notifierUtility is null");
            return;
        }

        Notification.Builder builder = _notifierUtility.createBuilder();

        builder.setSmallIcon(config.getNotificationSmallIcon());
        builder.setTicker(config.getNotificationTitle());
        _notifierUtility.setLargeIcon(config, builder);
        builder.setContentTitle(config.getNotificationTitle());
        builder.setContentText(_notifierUtility.getMessageText());

        // Both values come from the payload's v2 section; absent values leave no category and a
        // default priority.
        setCategory(_model, builder);
        setPriority(_model, builder);
        _notifierUtility.setDefaults(config, builder);

        // Tapping the notification both fires the content intent and dismisses it.
        builder.setAutoCancel(true);
        _notifierUtility.setContentIntent(builder);

        notify(builder, _model);
    }

    @Nullable
    private String getCategoryValue(@Nullable PushRemoteDataModel.CategoryType category) {

        // Null or unknown categories leave the builder unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (category == null) {
                return null;
            }

            switch (category) {
                case PROMO:
                    return Notification.CATEGORY_PROMO;
                case SOCIAL:
                    return Notification.CATEGORY_SOCIAL;
            }
        }

        return null;
    }

    private int getPriorityValue(@Nullable PushRemoteDataModel.PriorityType priority) {
        // API 26+, null and unmatched values all map to default priority.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return Notification.PRIORITY_DEFAULT;
        }

        // For example, HIGH gives PRIORITY_HIGH on API 25 but PRIORITY_DEFAULT on API 26 because
        // of the check above.
        if (priority == null) {
            return Notification.PRIORITY_DEFAULT;
        }
        switch (priority) {
            case LOW:
                return Notification.PRIORITY_LOW;
            case DEFAULT:
                return Notification.PRIORITY_DEFAULT;
            case HIGH:
                return Notification.PRIORITY_HIGH;
        }

        return Notification.PRIORITY_DEFAULT;
    }

    private void setCategory(@NonNull PushRemoteDataModel data,
                             @NonNull Notification.Builder builder) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            String category = getCategoryValue(data.getCategory());
            if (category != null) {
                builder.setCategory(category);
            }
        }
    }

    private void setPriority(@NonNull PushRemoteDataModel data,
                             @NonNull Notification.Builder builder) {
        // From API 26 the channel's importance replaces per-notification priority, so priority is
        // only set on older versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder.setPriority(getPriorityValue(data.getPriority()));
        }
    }

    private void notify(@NonNull final Notification.Builder builder,
                        @NonNull final PushRemoteDataModel data) {

        // _notifierUtility is non-null here because notify is only called from show, after its
        // null check.
        final NotificationManager notificationManager = _notifierUtility.getManager();
        if (notificationManager == null) {
            OmoteLog.e("notificationManager is null");
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From API 26 the notification is posted to the channel with id "default"; a channel
            // with that id must already exist for it to be shown.
            builder.setChannelId("default");
        }

        // The URL is non-null whenever the payload had a v2 section. The notification is then
        // posted only when the loader calls back on the main thread, with a null bitmap if the
        // image could not be loaded. builder and the manager are final so that later call can use
        // them.
        if (data.getLargeImageUrl() != null) {
            UtilImageLoader imageLoader = new UtilImageLoader(new UtilImageLoader.CyPushImageLoaderCallback() {
                @Override
                public void callback(@Nullable Bitmap bitmap) {
                    _notifierUtility.setBigPictureStyle(builder, bitmap);
                    // It uses the same id as the immediate path, so a later push with the same
                    // notification id replaces this one.
                    notificationManager.notify(_notifierUtility.getNotificationId(), builder.build());
                }
            });
            imageLoader.loadAsync(data.getLargeImageUrl());
        } else {
            _notifierUtility.setBigTextStyle(builder);
            // The timestamp is set only on this path, not on the image path.
            builder.setWhen(System.currentTimeMillis());
            builder.setShowWhen(true);
            notificationManager.notify(_notifierUtility.getNotificationId(), builder.build());
        }
    }
}
