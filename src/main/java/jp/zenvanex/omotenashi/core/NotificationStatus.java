/*
 * Reports whether the app may show notifications as one of three statuses, each with a fixed raw
 * number. getCurrentStatus first asks NotificationManagerCompat through reflection. If that yields
 * nothing, it asks the platform NotificationManager, and it returns UNKNOWN only when both give no
 * answer.
 */
package jp.zenvanex.omotenashi.core;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.reflect.Method;

public enum NotificationStatus {
    UNKNOWN(-2),
    DENIED(0),
    AUTHORIZED(8);

    private final int value;

    NotificationStatus(final int value) {
        this.value = value;
    }

    public int getRawValue() {
        return this.value;
    }

    @NonNull
    public static NotificationStatus getCurrentStatus(@NonNull final Context context) {
        // try to using AndroidX Check
        final NotificationStatus statusUsingAndroidX = getCurrentStatusByAndroidX(context);
        // A non-null result means the AndroidX check answered, so the platform check is not run.
        if (statusUsingAndroidX != null) {
            return statusUsingAndroidX;
        }

        // fallback of using Android Checking.
        OmoteLog.d("use NotificationManager");
        final NotificationStatus status = getCurrentStatusWithoutAndroidX(context);
        if (status == null) {
            return UNKNOWN;
        }

        return status;
    }

    @Nullable
    private static NotificationStatus getCurrentStatusByAndroidX(@NonNull final Context context) {
        // Reflection lets this run whether or not NotificationManagerCompat is on the classpath: a
        // missing class or method, or a failed invoke, throws and is turned into null.
        try {
            final Class<?> clazz = Class.forName("androidx.core.app.NotificationManagerCompat");
            final Method factoryMethod = clazz.getMethod("from", Context.class);
            final Object compatManager = factoryMethod.invoke(null, context);

            final Method statusGetter = clazz.getMethod("areNotificationsEnabled");
            final Object status = statusGetter.invoke(compatManager);

            if (status == null) {
                return null;
            }

            OmoteLog.d("use AndroidX NotificationManagerCompat");

            // The invoked method returns a boolean, which arrives boxed as a Boolean and is
            // unboxed here.
            final boolean result = (boolean) status;
            if (result) {
                OmoteLog.d("Notification Authorized");
                return AUTHORIZED;
            } else {
                OmoteLog.d("Notification Denied");
                return DENIED;
            }
        } catch (Exception ignore) {
            OmoteLog.e("can not use NotificationManagerCompat");
            return null;
        }
    }

    @Nullable
    private static NotificationStatus getCurrentStatusWithoutAndroidX(@NonNull final Context context) {
        // areNotificationsEnabled requires API 24+
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            OmoteLog.e("OS version is less than %d", Build.VERSION_CODES.N);
            return null;
        }

        final NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        final boolean result = manager.areNotificationsEnabled();

        if (result) {
            OmoteLog.d("Notification Authorized");
            return AUTHORIZED;
        }
        else {
            OmoteLog.d("Notification Denied");
            return DENIED;
        }
    }
}
