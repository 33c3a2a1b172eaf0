package jp.zenvanex.omotenashi.push;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;

import com.google.firebase.FirebaseOptions;

import java.util.Calendar;

import jp.zenvanex.omotenashi.core.NotificationStatus;
import jp.zenvanex.omotenashi.core.Omotenashi;

/**
 * Public entry point of the push features. Every call is handed to {@link PushInternal}.
 */
public final class Push {

    private Push() {
        // prevent instantiation
    }

    /**
     * Starts Firebase (a named app from the given options, or the default app when null),
     * registers the callback and releases the calls that waited for Omotenashi.
     */
    public static void initialize(@NonNull Context context, @Nullable FirebaseOptions firebaseOptions, @NonNull PushCallback callback, @NonNull Omotenashi omotenashi) {
        PushInternal.getInstance().initialize(context, firebaseOptions, callback, omotenashi);
    }

    /**
     * Handles the intent held when the app was launched from a notification.
     */
    @UiThread
    public static void processIntent(@NonNull Context context) {
        PushInternal.getInstance().processIntent(context);
    }

    /**
     * Fetches the FCM token after a short delay and registers it with the country.
     */
    @MainThread
    public static void startPush(@NonNull String country) {
        PushInternal.getInstance().startPush(country);
    }

    /**
     * Fetches the FCM token and registers it with the new country.
     */
    public static void updateCountry(@NonNull String country) {
        PushInternal.getInstance().updateCountry(country);
    }

    /**
     * Sends the token and country to Omotenashi.
     *
     * @param token   FCM registration token
     * @param country country
     */
    public static void sendUidAndToken(@NonNull String token, @NonNull String country) {
        PushInternal.getInstance().sendUidAndToken(token, country);
    }

    /**
     * Schedules a local notification.
     *
     * @param context      context
     * @param jsonEtc      extra JSON kept with the notification, or null for none
     * @param uId          identifier of the notification, also used to cancel it
     * @param pickupTime   when the notification fires
     * @param title        title
     * @param priority     priority
     * @param badgeNum     badge number
     * @param bigImagePath path of a big picture, or null for none
     * @param message      body text
     */
    public static void scheduleLocalNotification(@NonNull Context context,
                                                 @Nullable String jsonEtc,
                                                 @NonNull String uId,
                                                 @NonNull Calendar pickupTime,
                                                 @NonNull String title,
                                                 @NonNull LocalNotificationPriority priority,
                                                 int badgeNum,
                                                 @Nullable String bigImagePath,
                                                 @NonNull String message) {
        PushInternal.scheduleLocalNotification(context,
                uId,
                title,
                pickupTime,
                message,
                priority,
                badgeNum,
                bigImagePath,
                (jsonEtc == null) ? "" : jsonEtc);
    }

    /**
     * Cancels the local notification with this identifier.
     *
     * @return true if a scheduled alarm was cancelled
     */
    public static boolean cancelLocalNotification(@NonNull Context context, @NonNull String uId) {
        return PushInternal.cancelLocalNotification(context, uId);
    }

    /**
     * Cancels every stored local notification.
     */
    public static void cancelAllLocalNotification(@NonNull Context context) {
        PushInternal.cancelAllLocalNotification(context);
    }

    /**
     * Stores the notifications on/off setting and sends it to Omotenashi.
     */
    public static void setNotificationsEnabled(@NonNull Context context, boolean isEnabled) {
        PushInternal.getInstance().setNotificationsEnabled(context, isEnabled);
    }

    /**
     * @return the stored notifications on/off setting (true until set)
     */
    public static boolean isRemoteNotificationEnabled(@NonNull Context context) {
        return PushInternal.getInstance().isRemoteNotificationEnabled(context);
    }

    /**
     * @return true if local notifications can use exact alarms
     */
    public static boolean canScheduleExactAlarms(@NonNull Context context) {
        return PushInternal.canScheduleExactAlarms(context);
    }

    /**
     * Schedules every stored local notification again.
     */
    public static void rescheduleLocalNotification(@NonNull Context context) {
        PushInternal.rescheduleLocalNotification(context);
    }

    /**
     * @return true if the user allows this app's notifications
     */
    public static boolean isNotificationAuthorized(@NonNull Context context) {
        return NotificationStatus.getCurrentStatus(context) == NotificationStatus.AUTHORIZED;
    }

    /**
     * Opens the system screen for this app's exact alarm permission. Does nothing below API 31,
     * where the permission does not exist.
     *
     * @param context an activity, as the screen is started from it
     */
    public static void openExactAlarmSettings(@NonNull Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return;
        }
        Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
        intent.setData(Uri.parse("package:" + context.getPackageName()));
        context.startActivity(intent);
    }
}
