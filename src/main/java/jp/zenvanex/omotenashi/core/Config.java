/*
 * Reads the SDK's settings from the application's manifest meta-data once, at construction, and
 * serves them through getters. A missing or unreadable meta-data block is replaced by an empty
 * Bundle, so each getter then falls back to its default instead of throwing. App id and options
 * are stored with a text prefix that the getters strip. An optional debug key overrides the
 * built-in server address.
 */
package jp.zenvanex.omotenashi.core;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * AndroidManifest.xmlから、各種設定値を取得
 */
class Config {
    private static final String KEY_APP_ID = "OMOTENASHI_SDK_APP_ID";
    private static final String KEY_APP_SALT = "OMOTENASHI_SDK_APP_SALT";
    private static final String KEY_APP_OPTIONS = "OMOTENASHI_SDK_APP_OPTIONS";
    // debug config
    private static final String KEY_DEV_SERVER_URL = "DEV_OMOTENASHI_SDK_SERVER_BASE_URL";

    private static final String PREFIX_APP_ID = "appid_";
    private static final String PREFIX_APP_OPTION = "opt_";

    @NonNull
    private final Bundle mMetaData;

    Config(@NonNull Context context) {
        mMetaData = getAndroidManifestMetaData(context);
    }

    @NonNull
    private static Bundle getAndroidManifestMetaData(@NonNull Context context) {
        Bundle metaData;

        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo applicationInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (applicationInfo.metaData != null) {
                metaData = applicationInfo.metaData;
            } else {
                String msg = "AndroidManifest.xml: <meta-data> is missing in <application>...</application>";
                // This exception is caught by the generic handler below, so missing meta-data ends
                // up as an empty Bundle rather than reaching the caller.
                throw new IllegalStateException(msg);
            }
        } catch (PackageManager.NameNotFoundException e) {
            OmoteLog.e("Cannot get ApplicationInfo");
            metaData = new Bundle();
        } catch (Exception e) {
            OmoteLog.printStackTrace(e);
            OmoteLog.e("Cannot get PackageManager");
            metaData = new Bundle();
        }

        return metaData;
    }

    @NonNull
    String getAppId() {
        String value = getMetaDataValue(KEY_APP_ID, "");

        if (TextUtils.isEmpty(value)) {
            OmoteLog.e("%s is not defined in AndroidManifest.xml.", KEY_APP_ID);
        }

        // replace removes every occurrence of the prefix, not just a leading one; for example
        // appid_12345 becomes 12345, and an empty value stays empty.
        return value.replace(PREFIX_APP_ID, "");
    }

    @NonNull
    String getAppOption() {
        String value = getMetaDataValue(KEY_APP_OPTIONS, "");

        if (TextUtils.isEmpty(value)) {
            OmoteLog.e("%s is not defined in AndroidManifest.xml.", KEY_APP_OPTIONS);
        }

        return value.replace(PREFIX_APP_OPTION, "");
    }

    @NonNull
    String getAppSalt() {
        return getMetaDataValue(KEY_APP_SALT, "");
    }

    /**
     * Bundle.getString returns defaultValue when the key is absent, holds null, or holds a
     * non-String value such as a number parsed from the manifest.
     */
    private String getMetaDataValue(
            @NonNull String key,
            @Nullable String defaultValue) {

        return mMetaData.getString(key, defaultValue);
    }

    @NonNull
    public String getServerUrl() {
        // A null default lets an absent debug key and an empty one both fall through to the
        // built-in address.
        String value = getMetaDataValue(KEY_DEV_SERVER_URL, null);
        if (!TextUtils.isEmpty(value)) {
            return value;
        }

        return "https://api.measurement.example/api/";
    }
}
