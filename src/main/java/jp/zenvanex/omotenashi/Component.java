/*
 * Holds the SDK's process-wide state (context, Config, Preference and an optional callback) in one
 * lazily created instance. setUp fills it once and tearDown clears it; initialization is judged
 * only by the context being non-null, so getInstance throws IllegalStateException before setUp and
 * again after tearDown.
 */
package jp.zenvanex.omotenashi;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class Component {

    /**
     * Context
     */
    @Nullable
    private Context mContext;

    /**
     * Config
     */
    @Nullable
    private Config mConfig;

    /**
     * Preference
     */
    @Nullable
    private Preference mPreference;

    /**
     * CallbackBlock
     */
    @Nullable
    private CallbackBlock mCallbackBlock;

    private Component() {
    }

    public static boolean isInitialized() {
        return Holder.sInstance.mContext != null;
    }

    public static synchronized void setUp(@NonNull Context context) {
        if (Holder.sInstance.mContext != null) {
            // A second setUp without a tearDown in between is rejected instead of replacing the
            // existing state.
            throw new IllegalStateException("Component は既に初期化されています。");
        }
        // Config and Preference are built from the same context at setUp time. The context is set
        // last, so a Config that throws leaves the component uninitialized and setUp can run again.
        Holder.sInstance.mConfig = new Config(context);
        Holder.sInstance.mPreference = new Preference(context);
        Holder.sInstance.mContext = context;
    }

    /**
     * Readers already holding the instance are not blocked; after this their getContext, getConfig
     * and getPreference calls throw.
     */
    public static synchronized void tearDown() {
        Holder.sInstance.mContext = null;
        Holder.sInstance.mCallbackBlock = null;
        Holder.sInstance.mConfig = null;
        Holder.sInstance.mPreference = null;
    }

    @NonNull
    public static Component getInstance() {
        if (Holder.sInstance.mContext == null) {
            throw new IllegalStateException("Component.setUp が呼ばれていません。");
        }
        return Holder.sInstance;
    }

    @NonNull
    public Context getContext() {
        if (mContext == null) {
            throw new IllegalStateException("指定している Context が null です。");
        }
        return mContext;
    }

    @NonNull
    public Config getConfig() {
        if (mConfig == null) {
            throw new IllegalStateException("Config is not initialized.");
        }
        return mConfig;
    }

    @NonNull
    public Preference getPreference() {
        if (mPreference == null) {
            throw new IllegalStateException("Preference is not initialized.");
        }
        return mPreference;
    }

    public void setCallbackBlock(@NonNull CallbackBlock callbackBlock) {
        // Writes to the shared instance rather than this, which is the same object since only
        // Holder calls the private constructor.
        Holder.sInstance.mCallbackBlock = callbackBlock;
    }

    @Nullable
    public CallbackBlock getCallbackBlock() {
        // The callback stays null until setCallbackBlock runs; the context check makes this throw
        // after tearDown.
        if (mContext == null) {
            throw new IllegalStateException("指定している Context が null です。");
        }
        return mCallbackBlock;
    }


    /**
     * The instance is created when Holder is first touched, and JVM class initialization runs that
     * creation exactly once even with concurrent first callers.
     */
    private static class Holder {
        private static final Component sInstance = new Component();
    }
}
