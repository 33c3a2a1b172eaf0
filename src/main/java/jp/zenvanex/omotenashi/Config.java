/*
 * Reads SDK settings from the application's manifest meta-data bundle, captured once at
 * construction. Each getter goes through getMetaDataValue, which, while debug mode is on, first
 * consults an in-memory override map filled by setDebugMetaData, so values can be swapped without
 * editing the manifest. App ID and options have their prefix stripped, and the server URL falls
 * back to a built-in default unless overridden.
 */
package jp.zenvanex.omotenashi;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import jp.zenvanex.omotenashi.core.OmoteLog;

class Config {
	private static final String PREFIX_APP_ID     = "appid_";
	private static final String PREFIX_APP_OPTION = "opt_";

	private static final String KEY_APP_ID = "OMOTENASHI_SDK_APP_ID";
	private static final String KEY_APP_OPTIONS = "OMOTENASHI_SDK_APP_OPTIONS";
	private static final String KEY_APP_SALT = "OMOTENASHI_SDK_APP_SALT";
	private static final String KEY_DEV_SERVER_URL = "DEV_OMOTENASHI_SDK_SERVER_URL";

	@NonNull
	private final Bundle mMetaData;
	@NonNull
	private final Map<String, String> mDebugMetaData; // for Debug
	private boolean mIsModeDebug;

	Config(@NonNull Context context) {
		mMetaData = getAndroidManifestMetaData(context);
		mDebugMetaData = new HashMap<>();
	}

	@NonNull
	private Bundle getAndroidManifestMetaData(@NonNull Context context) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			if (info.metaData == null) {
				// This exception propagates out of the constructor and so out of Component.setUp.
				throw new IllegalStateException("AndroidManifest.xml: <meta-data> is missing in <application>...</application>");
			}
			return info.metaData;
		} catch (PackageManager.NameNotFoundException e) {
			OmoteLog.e("Cannot get ApplicationInfo");
			// If the package cannot be found, an empty bundle is used, so every later lookup
			// returns its default.
			return new Bundle();
		}
	}

	/*
	 * Change App ID like below.
	 * <meta-data android:name="OMOTENASHI_SDK_APP_ID" android:value="appid_1234567890" />
	 */
	@NonNull
	/* package */ String getAppId() {
		// A missing ID is only logged and yields an empty string; replace removes every occurrence
		// of the prefix, not just a leading one, so "appid_1234567890" becomes "1234567890".
		String appId = getMetaDataValue(KEY_APP_ID, "");
		if (TextUtils.isEmpty(appId)) {
			OmoteLog.e("%s is not defined in AndroidManifest.xml.", KEY_APP_ID);
		}
		//noinspection ConstantConditions
		return appId.replace(PREFIX_APP_ID, "");
	}

	/*
	 * Change App Option like below.
	 * <meta-data android:name="OMOTENASHI_SDK_APP_OPTIONS" android:value="opt_xxxxxxxxxx" />
	 */
	@NonNull
	/* package */ String getAppOption() {
		// Same handling as the app ID: a missing value is logged and every "opt_" occurrence is
		// removed.
		String appOption = getMetaDataValue(KEY_APP_OPTIONS, "");
		if (TextUtils.isEmpty(appOption)) {
			OmoteLog.e("%s is not defined in AndroidManifest.xml.", KEY_APP_OPTIONS);
		}
		//noinspection ConstantConditions
		return appOption.replace(PREFIX_APP_OPTION, "");
	}

	/*
	 * Change App SALT like below.
	 * <meta-data android:name="OMOTENASHI_SDK_APP_SALT" android:value="<App-SALT-XXX>" />
	 */
	@NonNull
	/* package */ String getAppSalt() {
		// Unlike the ID and options, no prefix is stripped and a missing salt is not logged; the
		// caller gets an empty string.
		return getMetaDataValue(KEY_APP_SALT, "");
	}

	/*
	 * The server URL for development can be overridden with the
	 * DEV_OMOTENASHI_SDK_SERVER_URL meta-data.
	 */
	@NonNull
	/* package */ String getServerUrlString() {
		// The null default tells an absent key from a set one; a manifest value of empty string is
		// returned as is rather than replaced by the default.
		String serverUrlString = getMetaDataValue(KEY_DEV_SERVER_URL, null);
		if(serverUrlString != null) {
			return serverUrlString;
		}
		return "https://sdk-server.example/api/v1";
	}

	private String getMetaDataValue(@NonNull String key, @Nullable String defaultValue) {
		// Overrides apply only while debug mode is on; stored ones survive turning it off and
		// reappear when it is turned on again, until resetDebugMetaData clears them.
		if (mIsModeDebug) {
			String value = mDebugMetaData.get(key);
			if (value != null) {
				return value;
			}
		}
		// A value the manifest stores as a non-string type reads as missing here, because
		// Bundle.getString yields null for it and the default is returned.
		return mMetaData.getString(key, defaultValue);
	}

	public void setDebugMetaData(@NonNull String key, @NonNull String value) {
		mDebugMetaData.put(key, value);
	}

	public void resetDebugMetaData() {
		mDebugMetaData.clear();
	}

	public boolean isModeDebug() {
		return mIsModeDebug;
	}

	public void setModeDebug(boolean isModeDebug) {
		this.mIsModeDebug = isModeDebug;
	}
}
