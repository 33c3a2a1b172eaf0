/*
 * Reads the app's manifest meta-data once, in the constructor, and keeps the resulting
 * notification and launch settings in final fields for the getters. The constructor first fetches
 * ApplicationInfo with GET_META_DATA, because the metaData bundle that every helper reads is
 * filled only when that flag is set. It then derives the title, launch activity, icons,
 * sound/vibrate/light switches and channel name in turn. Construction throws if the package is
 * missing, PackageManager fails, no launch activity can be resolved or the small icon key is
 * absent.
 */
package jp.zenvanex.omotenashi.push;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;

import java.util.List;

import jp.zenvanex.omotenashi.core.InvalidSettingException;
import jp.zenvanex.omotenashi.core.OmoteLog;

/**
 * AndroidManifest.xmlからの設定値を保持
 */
class ConfigModel {

    private static final String KEY_LAUNCH_ACTIVITY = "OMOTENASHI_PUSH_LAUNCH_ACTIVITY";
    private static final String KEY_NOTIFICATION_CHANNEL_NAME = "OMOTENASHI_PUSH_NOTIFICATION_CHANNEL_NAME";
    private static final String KEY_NOTIFICATION_SMALL_ICON = "OMOTENASHI_PUSH_NOTIFICATION_SMALLICON";
    private static final String KEY_NOTIFICATION_LARGE_ICON = "OMOTENASHI_PUSH_NOTIFICATION_LARGEICON";
    private static final String KEY_NOTIFICATION_ENABLE_SOUND = "OMOTENASHI_PUSH_NOTIFICATION_ENABLE_SOUND";
    private static final String KEY_NOTIFICATION_ENABLE_VIBRATE = "OMOTENASHI_PUSH_NOTIFICATION_ENABLE_VIBRATE";
    private static final String KEY_NOTIFICATION_ENABLE_LIGHTS = "OMOTENASHI_PUSH_NOTIFICATION_ENABLE_LIGHTS";
    /**
     * Channel name used when the manifest gives neither a resource reference nor a string.
     */
    private static final String NOTIFICATION_CHANNEL_DEFAULT_NAME = "Default";

    @NonNull
    private final String mNotificationTitle;
    @NonNull
    private final String mLaunchActivity;
    @DrawableRes
    private final int mNotificationSmallIcon;
    @DrawableRes
    private final int mNotificationLargeIcon;
    private final boolean mNotificationEnableSound;
    private final boolean mNotificationEnableVibrate;
    private final boolean mNotificationEnableLights;
    @NonNull
    private final String mNotificationChannelName;

    ConfigModel(@NonNull Context context) {
        PackageManager pm = context.getPackageManager();
        ApplicationInfo appInfo = getApplicationInfo(context, pm);

        // The notification title is the app label as PackageManager reports it.
        mNotificationTitle = pm.getApplicationLabel(appInfo).toString();
        mLaunchActivity = getLaunchActivityName(appInfo, pm, context.getPackageName());
        mNotificationSmallIcon = getNotificationSmallIcon(appInfo);
        mNotificationLargeIcon = getNotificationLargeIcon(appInfo);
        mNotificationEnableSound = getNotificationEnableSound(appInfo);
        mNotificationEnableVibrate = getNotificationEnableVibrate(appInfo);
        mNotificationEnableLights = getNotificationEnableLights(appInfo);
        mNotificationChannelName = getNotificationChannelNameFromManifest(context, appInfo);
    }

    @NonNull
    private static String getNotificationChannelNameFromManifest(@NonNull Context context, @NonNull ApplicationInfo appInfo) {
        // An entry written as a resource reference arrives as an Integer and is looked up as a
        // string resource. A literal value arrives as a String and is used directly. Anything
        // else, including an absent key, falls back to "Default".
        Object channelSource = appInfo.metaData.get(ConfigModel.KEY_NOTIFICATION_CHANNEL_NAME);

        if (channelSource instanceof Integer) {
            return context.getResources().getString((int) channelSource);
        } else if (channelSource instanceof String) {
            String channelName = (String) channelSource;
            OmoteLog.i("set Notification channel : %s", channelName);
            return channelName;
        } else {
            OmoteLog.e("Notification channel name does not defined in resources. Using 'Default'");
            return NOTIFICATION_CHANNEL_DEFAULT_NAME;
        }
    }

    @NonNull
    private ApplicationInfo getApplicationInfo(@NonNull Context context, @NonNull PackageManager pm) {
        try {
            return pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            // AndroidManifestに自身のパッケージが登録されていない場合はNameNotFoundExceptionが発生するが、
            // そんなことはないためruntimeExceptionとする
            throw new IllegalStateException(String.format("Package (%s) not found.", context.getPackageName()));
        } catch (Exception e) {
            // PackageManager から RuntimeException がThrowされた場合
            OmoteLog.printStackTrace(e);
            // Any other exception from PackageManager is logged and rethrown as
            // IllegalStateException, so callers see one exception type for both failures.
            throw new IllegalStateException(String.format("PackageManager is dead"));
        }
    }

    @NonNull
    private String getLaunchActivityName(@NonNull ApplicationInfo appInfo, @NonNull PackageManager pm, @NonNull String appPackageName) {
        // An explicit activity name in the manifest takes precedence over auto-detection and is
        // returned without checking that such an activity exists.
        String launchActivity = appInfo.metaData.getString(ConfigModel.KEY_LAUNCH_ACTIVITY);
        if (launchActivity != null) {
            return launchActivity;
        }

        // Auto detect launch activity from intent
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Lists every launcher activity on the device, so activities from other packages are
        // filtered out below and the first one from this package is taken. If this package has
        // several, the order PackageManager returns decides which one.
        List<ResolveInfo> infoList = pm.queryIntentActivities(intent, 0);
        for (ResolveInfo info : infoList) {
            ActivityInfo activityInfo = info.activityInfo;
            // アプリが複数のIntentのLauncherになっていてもpackage名で判定する
            if (appPackageName.equals(activityInfo.packageName)) {
                return activityInfo.name;
            }
        }
        // アプリなのにランチャーアクティビティが無いはずはないのでRuntimeExceptionとする
        throw new IllegalStateException("Launch activity is not defined.");
    }

    @DrawableRes
    private int getNotificationSmallIcon(@NonNull ApplicationInfo appInfo) {
        // containsKey only checks that the key is present; a value of the wrong type would still
        // reach getInt, which returns 0 in that case.
        if (!appInfo.metaData.containsKey(ConfigModel.KEY_NOTIFICATION_SMALL_ICON)) {
            throw new InvalidSettingException(KEY_NOTIFICATION_SMALL_ICON, "is not properly defined in AndroidManifest.xml");
        }
        return appInfo.metaData.getInt(ConfigModel.KEY_NOTIFICATION_SMALL_ICON);
    }

    @DrawableRes
    private int getNotificationLargeIcon(@NonNull ApplicationInfo appInfo) {
        int res = appInfo.metaData.getInt(ConfigModel.KEY_NOTIFICATION_LARGE_ICON, 0);
        // A value of 0 means no large icon was configured, so the application's own icon is used
        // instead.
        return res != 0 ? res : appInfo.icon;
    }

    private boolean getNotificationEnableSound(@NonNull ApplicationInfo appInfo) {
        // Sound, vibration and lights each default to on when the manifest leaves them out.
        return appInfo.metaData.getBoolean(ConfigModel.KEY_NOTIFICATION_ENABLE_SOUND, true);
    }

    private boolean getNotificationEnableVibrate(@NonNull ApplicationInfo appInfo) {
        return appInfo.metaData.getBoolean(ConfigModel.KEY_NOTIFICATION_ENABLE_VIBRATE, true);
    }

    private boolean getNotificationEnableLights(@NonNull ApplicationInfo appInfo) {
        return appInfo.metaData.getBoolean(ConfigModel.KEY_NOTIFICATION_ENABLE_LIGHTS, true);
    }

    /**
     * 設定されたLaunchActivity名を取得
     *
     * @return LaunchActivity名
     */
    @NonNull
    String getLaunchActivityName() {
        // Either the manifest value or the auto-detected activity name; AppLauncherActivity uses
        // it as the class name of an explicit intent.
        return mLaunchActivity;
    }

    /**
     * 設定された通知タイトルを取得
     *
     * @return タイトル文字列
     */
    @NonNull
    String getNotificationTitle() {
        return mNotificationTitle;
    }

    /**
     * 設定された通知アイコンIDを取得
     *
     * @return アイコン Drawable ID
     */
    @DrawableRes
    int getNotificationSmallIcon() {
        return mNotificationSmallIcon;
    }

    /**
     * 設定された通知アイコンIDを取得
     *
     * @return アイコン Drawable ID
     */
    @DrawableRes
    int getNotificationLargeIcon() {
        return mNotificationLargeIcon;
    }

    /**
     * 設定に応じた通知のデフォルトオプション(音・バイブ・ライト)を取得
     *
     * @return Notification.DEFAULT_* の組み合わせ
     */
    int getDefaultNotificationOptions() {
        // 7 is DEFAULT_SOUND | DEFAULT_VIBRATE | DEFAULT_LIGHTS (1 | 2 | 4), and each disabled
        // option XORs its bit away. For example, turning sound and lights off gives 7 ^ 1 ^ 4 = 2,
        // which leaves vibration only. XOR works as clearing here because each bit starts set and
        // is flipped at most once.
        int defaultOption = 7;
        if (!mNotificationEnableSound) {
            defaultOption = defaultOption ^ Notification.DEFAULT_SOUND;
        }
        if (!mNotificationEnableVibrate) {
            defaultOption = defaultOption ^ Notification.DEFAULT_VIBRATE;
        }
        if (!mNotificationEnableLights) {
            defaultOption = defaultOption ^ Notification.DEFAULT_LIGHTS;
        }
        return defaultOption;
    }

    /**
     * 設定された通知チャネル名を取得
     *
     * @return 通知チャネル名
     */
    @NonNull
    String getNotificationChannelName() {
        return mNotificationChannelName;
    }
}
