/*
 * Wraps Android's Log with a fixed tag and a single static switch. Every logging method, including
 * printStackTrace, writes nothing unless debug logging was turned on through setDebugLogEnabled;
 * the switch starts off false.
 */
package jp.zenvanex.omotenashi.core;

import android.util.Log;

import androidx.annotation.NonNull;

public class OmoteLog {
    private static final String TAG = "Omotenashi";
    /**
     * Process-wide and shared by every Omotenashi instance; Omotenashi.setDebugLogEnabled is the
     * public way to set it.
     */
    private static boolean sDebugLogEnabled;

    static void setDebugLogEnabled(boolean enabled) {
        sDebugLogEnabled = enabled;
    }

    /**
     * Formatting runs only when logging is on, so a format string that doesn't match its arguments
     * throws only in debug mode, and formatting costs nothing otherwise.
     */
    public static void v(@NonNull String format, @NonNull Object... args) {
        if (sDebugLogEnabled) {
            Log.v(TAG, String.format(format, args));
        }
    }

    public static void v(@NonNull String msg) {
        if (sDebugLogEnabled) {
            Log.v(TAG, msg);
        }
    }

    public static void d(@NonNull String format, @NonNull Object... args) {
        if (sDebugLogEnabled) {
            Log.d(TAG, String.format(format, args));
        }
    }

    public static void d(@NonNull String msg) {
        if (sDebugLogEnabled) {
            Log.d(TAG, msg);
        }
    }

    public static void i(@NonNull String format, @NonNull Object... args) {
        if (sDebugLogEnabled) {
            Log.i(TAG, String.format(format, args));
        }
    }

    public static void i(@NonNull String msg) {
        if (sDebugLogEnabled) {
            Log.i(TAG, msg);
        }
    }

    public static void w(@NonNull String format, @NonNull Object... args) {
        if (sDebugLogEnabled) {
            Log.w(TAG, String.format(format, args));
        }
    }

    public static void w(@NonNull String msg) {
        if (sDebugLogEnabled) {
            Log.w(TAG, msg);
        }
    }

    public static void e(@NonNull String format, @NonNull Object... args) {
        if (sDebugLogEnabled) {
            Log.e(TAG, String.format(format, args));
        }
    }

    public static void e(@NonNull String msg) {
        if (sDebugLogEnabled) {
            Log.e(TAG, msg);
        }
    }

    public static void printStackTrace(@NonNull Throwable e) {
        if (sDebugLogEnabled) {
            // Goes through e(String), so the stack trace appears at error level under the same
            // tag.
            e(Log.getStackTraceString(e));
        }
    }
}
