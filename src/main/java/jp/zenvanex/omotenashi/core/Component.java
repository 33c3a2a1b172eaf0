/*
 * Holds the shared objects one SDK instance works with: the context, the manifest settings, the
 * stored preferences, the platform info provider and an optional result callback. All but the
 * callback are built or set once in the constructor. It also derives a device identifier by
 * hashing the Android ID.
 */
package jp.zenvanex.omotenashi.core;

import android.content.Context;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.security.MessageDigest;

class Component {
    @NonNull
    private final Context mContext;
    @NonNull
    private final Config mConfig;
    @NonNull
    private final Preference mPreference;
    @NonNull
    private final PlatformInfoProvider mPlatformInfoProvider;
    /**
     * Null until setCallbackBlock is called, so readers must handle the null case.
     */
    @Nullable
    private CallbackBlock mCallbackBlock;

    public Component(@NonNull Context context, @NonNull PlatformInfoProvider platformInfoProvider) {
        mContext = context;
        mConfig = new Config(context);
        mPreference = new Preference(context);
        mPlatformInfoProvider = platformInfoProvider;
    }

    @NonNull
    public Context getContext() {
        return mContext;
    }

    @NonNull
    public Config getConfig() {
        return mConfig;
    }

    @NonNull
    public Preference getPreference() {
        return mPreference;
    }

    public void setCallbackBlock(@NonNull CallbackBlock callbackBlock) {
        mCallbackBlock = callbackBlock;
    }

    @Nullable
    public CallbackBlock getCallbackBlock() {
        return mCallbackBlock;
    }

    /**
     * Hashes the Android ID with MD5 and writes each of the 16 digest bytes as two lowercase hex
     * digits, giving a 32-character string. It is recomputed on every call.
     */
    @NonNull
    public String getPersistentId() {
        // Android ID をハッシュ化した値を端末識別子とする
        String androidId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);

        // MD5でのハッシュ値に変換
        String result = "";
        try {
            final MessageDigest digest = MessageDigest.getInstance("MD5");
            final byte[] bytes = digest.digest(androidId.getBytes("UTF-8"));
            final StringBuilder builder = new StringBuilder();

            for (byte hashByte : bytes) {
                // Masking with 0xff stops negative bytes from sign-extending, so a byte of -1
                // becomes 255 and prints as ff, not as ffffffff.
                builder.append(String.format("%02x", hashByte & 0xff));
            }

            result = builder.toString();
        } catch (Exception e) {
            // Any failure, for example getBytes on a null ID, leaves result as the empty string,
            // which is then returned.
            OmoteLog.printStackTrace(e);
        }

        return result;
    }

    @NonNull
    public PlatformInfoProvider getPlatformInfoProvider() {
        return mPlatformInfoProvider;
    }
}
