/*
 * Reads the Firebase Messaging version from the "version" key of the firebase-messaging.properties
 * asset, and answers an empty string when the key is absent or the asset cannot be opened or
 * parsed.
 */
package jp.zenvanex.OmotenashiANE;

import android.content.Context;

import androidx.annotation.NonNull;

import java.io.InputStream;
import java.util.Properties;

import jp.zenvanex.omotenashi.core.OmoteLog;
import jp.zenvanex.omotenashi.core.PlatformInfoProvider;

public class PlatformAirInfoProvider implements PlatformInfoProvider {
    @NonNull
    @Override
    public String getFcmVersion(@NonNull Context context) {
        Properties properties = new Properties();
        // Try-with-resources closes the asset stream even when load throws.
        try (InputStream inputStream = context.getAssets().open("firebase-messaging.properties")) {
            properties.load(inputStream);
            Object fcmVersion = properties.get("version");
            return fcmVersion == null ? "" : fcmVersion.toString();
        } catch (Exception e) {
            OmoteLog.e("Assets Property file load exception: ");
            OmoteLog.printStackTrace(e);
        }

        return "";
    }
}
