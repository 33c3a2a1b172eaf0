/*
 * Wraps two private SharedPreferences files: the one named by APP_PERSISTENT_NAME holds the
 * generated installation UUID, and the one named after the app package holds the on/off flag for
 * API requests. The sandbox flag lives only in this instance's memory, starts as false and is
 * never written to storage.
 */
package jp.zenvanex.omotenashi.core;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import java.util.UUID;

public class Preference {
    private static final String APP_PERSISTENT_NAME = "omo";
    private static final String KEY_UUID = "OMOTENASHI_UUID";
    private static final String KEY_APP_VIEWER_ID = "OMOTENASHI_APP_VIEWER_ID";
    private static final String KEY_REQUEST_ENABLED = "OMOTENASHI_API_REQUEST_ENABLED";
    @NonNull
    private final Context mContext;

    private boolean mIsSandbox;

    Preference(@NonNull Context context) {
        mContext = context;
    }

    public void setSandbox(boolean isSandbox) {
        mIsSandbox = isSandbox;
    }

    public boolean isSandbox() {
        return mIsSandbox;
    }

    /**
     * プリファレンスに保存された ID の取得。なければ生成
     *
     * @return 保存している ID
     */
    @NonNull
    public String getOmotenashiId() {
        // The first call finds no stored value, so it creates a random UUID and saves it with
        // apply(), which writes in the background. Later reads in the same process still see the
        // value at once, because apply() updates the in-memory copy first.
        String uuid = getPersistentSharedPreferences().getString(KEY_UUID, null);

        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            getPersistentSharedPreferences().edit().putString(KEY_UUID, uuid).apply();
        }

        return uuid;
    }

    public boolean isRequestEnabled() {
        // Defaults to true, so requests stay on until setRequestEnabled(false) is called.
        return getAppSharedPreferences().getBoolean(KEY_REQUEST_ENABLED, true);
    }

    public void setRequestEnabled(boolean enabled) {
        getAppSharedPreferences().edit().putBoolean(KEY_REQUEST_ENABLED, enabled).apply();
        OmoteLog.i("Omotenashi 通信の設定を %s に切り替えました。", enabled ? "ON" : "OFF");
    }

    /**
     * アプリのプリファレンス objectを取得
     *
     * @return object
     */
    @NonNull
    private SharedPreferences getAppSharedPreferences() {
        return mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
    }

    /**
     * 永続プリファレンス object を取得 (永続ID等)
     *
     * @return object
     */
    @NonNull
    private SharedPreferences getPersistentSharedPreferences() {
        return mContext.getSharedPreferences(APP_PERSISTENT_NAME, Context.MODE_PRIVATE);
    }
}
