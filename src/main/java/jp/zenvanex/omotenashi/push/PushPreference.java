/*
 * Keeps push-related flags in two private SharedPreferences files. One file is named after the app
 * package and holds whether exact alarms could be scheduled at the last save. The other has a
 * fixed name and holds the user's notifications on/off switch. isNeedToReScheduleLocalNotification
 * compares the saved alarm flag with the current permission, so setLastCanExactAlarm records a new
 * baseline. deleteLastCanExactAlarm stores false, which makes a later check return true once exact
 * alarms are allowed.
 */
package jp.zenvanex.omotenashi.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.annotation.NonNull;

class PushPreference {
    private final static String PREFERENCES_NAME_FELLO = "com_unicon_ltd_konect_sdk_push";
    private final static String KEY_NOTIFICATIONS_ENABLED = "notificationsEnabled";
    private static final String KEY_LAST_CAN_EXACT_ALARM = "OMOTENASHI_LAST_CAN_EXACT_ALARM";

    /**
     * The class has only static members, and the private constructor keeps it from being
     * instantiated.
     */
    private PushPreference() {
    }

    /**
     * 前回保存した Alarm スケジューラの登録可否との比較を行い、 local notification の再登録が必要かどうかを判定する
     *
     * @param context コンテキスト
     * @return true であれば再登録が必要
     */
    static public boolean isNeedToReScheduleLocalNotification(@NonNull Context context) {
        // Below API 31 (S) a reschedule is never reported. From S on, the result is true only when
        // the saved value is false and exact alarms are now allowed. With nothing saved, the
        // default true makes the result false, and a saved false with alarms still denied also
        // gives false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return false;
        } else {
            return !getLastCanExactAlarm(context) && Push.canScheduleExactAlarms(context);
        }
    }

    /**
     * 前回のAlarmスケジューラの登録可否結果を取得する
     * 存在しない場合、 true を返却する。
     *
     * @param context コンテキスト
     * @return 前回のAlarmスケジューラの登録可否結果
     */
    static private boolean getLastCanExactAlarm(@NonNull Context context) {
        return getAppSharedPreferences(context).getBoolean(KEY_LAST_CAN_EXACT_ALARM, true);
    }

    /**
     * 前回のAlarmスケジューラの登録可否を保存する
     *
     * @param context コンテキスト
     */
    static public void setLastCanExactAlarm(@NonNull Context context) {
        // apply() updates the in-memory value at once and writes to disk in the background, so an
        // immediate getLastCanExactAlarm already sees the new flag.
        getAppSharedPreferences(context).edit().putBoolean(KEY_LAST_CAN_EXACT_ALARM, Push.canScheduleExactAlarms(context)).apply();
    }

    /**
     * 前回のAlarmスケジューラの登録可否を false で上書きする
     *
     * @param context コンテキスト
     */
    static public void deleteLastCanExactAlarm(@NonNull Context context) {
        // After this, the next isNeedToReScheduleLocalNotification on API 31+ returns true as soon
        // as exact alarms are permitted.
        getAppSharedPreferences(context).edit().putBoolean(KEY_LAST_CAN_EXACT_ALARM, false).apply();
    }

    @NonNull
    static private SharedPreferences getAppSharedPreferences(@NonNull Context context) {
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    /**
     * 通知のオン/オフを設定する。
     */
    public static void setNotificationsEnabled(@NonNull Context context, boolean enabled) {
        getFelloSharedPreferences(context)
                .edit()
                .putBoolean(KEY_NOTIFICATIONS_ENABLED, enabled)
                .apply();

    }

    /**
     * 通知のオン/オフを取得します。
     * <p>
     * 未設定の場合は true を返します。
     *
     * @return 設定されている場合は true、そうでない場合は false
     */
    public static boolean isNotificationsEnabled(@NonNull Context context) {
        return getFelloSharedPreferences(context)
                .getBoolean(KEY_NOTIFICATIONS_ENABLED, true);
    }

    @NonNull
    private static SharedPreferences getFelloSharedPreferences(@NonNull Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME_FELLO, Context.MODE_PRIVATE);
    }

}
