/*
 * Unchecked exception for a bad manifest value; its message is the key, one space, then the
 * reason.
 */
package jp.zenvanex.omotenashi.core;

import androidx.annotation.NonNull;

/**
 * AndroidManifest.xml の設定値が不正な場合に投げられる.
 */
public class InvalidSettingException extends RuntimeException {
    public InvalidSettingException(@NonNull String key, @NonNull String message) {
        super(key + " " + message);
    }
}
