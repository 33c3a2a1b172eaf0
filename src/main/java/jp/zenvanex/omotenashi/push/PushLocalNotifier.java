/*
 * Builds and posts a system notification for one local notification model through NotifierUtility,
 * taking icon, ticker and defaults from ConfigModel. The constructor prepares the utility from the
 * model, and show then fills a Notification.Builder and posts it under the model's numeric id.
 */
package jp.zenvanex.omotenashi.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import jp.zenvanex.omotenashi.core.OmoteLog;

class PushLocalNotifier {
    /**
     * Stays null when the notification id isn't an integer; show then logs and returns.
     */
    @Nullable
    private NotifierUtility _notifierUtility;

    public PushLocalNotifier(@NonNull Context context, @NonNull PushLocalDataModel pushObj, @NonNull Intent resultIntent) {
        try {
            _notifierUtility = new NotifierUtility(context, pushObj.getTitle(), pushObj.getMessage(), Integer.parseInt(pushObj.getNotificationId()), pushObj.getImagePath(), resultIntent);
        } catch (NumberFormatException e) {
            OmoteLog.e("Notification ID should be an integer: %s", pushObj.getNotificationId());
        }
    }

    public void show(@NonNull ConfigModel configModel) {
        if(_notifierUtility == null) {
            OmoteLog.e("_notifierUtility is null");
            return;
        }
        Notification.Builder builder = _notifierUtility.createBuilder();
        builder.setSmallIcon(configModel.getNotificationSmallIcon());

        builder.setTicker(configModel.getNotificationTitle());

        _notifierUtility.setLargeIcon(configModel, builder);

        _notifierUtility.setMessageTitle(configModel, builder);

        CharSequence messageText = _notifierUtility.getMessageText();
        builder.setContentText(messageText);

        _notifierUtility.setDefaults(configModel, builder);
        // Auto-cancel removes the notification once the user taps it.
        builder.setAutoCancel(true);

        _notifierUtility.setContentIntent(builder);

        _notifierUtility.setBigTextStyle(builder);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channel "default" matches the one PushInternal creates from O on.
            builder.setChannelId("default");
        }

        builder.setWhen(System.currentTimeMillis());
        builder.setShowWhen(true); // default-> true

        notify(builder);
    }

    /**
     * Posting with an id that is already shown replaces that notification.
     */
    private void notify(@NonNull Notification.Builder notificationBuilder) {
        NotificationManager notificationManager = _notifierUtility.getManager();
        if(notificationManager == null) {
            OmoteLog.e("notificationManager is null");
            return;
        }
        notificationManager.notify(_notifierUtility.getNotificationId(), notificationBuilder.build());
    }
}
