package jp.zenvanex.omotenashi.core;

import android.content.Context;

import androidx.annotation.NonNull;

/**
 * プラットホーム情報の取得機能. Each host (native app or AIR) reads the FCM version its own way.
 */
public interface PlatformInfoProvider {
    /**
     * @return the FCM version, or "" when it cannot be read
     */
    @NonNull
    String getFcmVersion(@NonNull Context context);
}
