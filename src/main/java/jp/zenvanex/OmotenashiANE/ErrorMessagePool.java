/*
 * Singleton map from randomly generated UUID strings to error messages: a caller stores a message,
 * passes the returned id on, and later looks the message up by that id.
 */
package jp.zenvanex.OmotenashiANE;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class ErrorMessagePool {
    private static class Holder {
        private static final ErrorMessagePool instance = new ErrorMessagePool();
    }

    private ErrorMessagePool() {}

    @NonNull
    public static ErrorMessagePool getInstance() {
        return Holder.instance;
    }

    @NonNull
    Map<String, String> error = new HashMap<>();

    @NonNull
    public String addErrorMessage(@Nullable String message) {
        String id = UUID.randomUUID().toString();
        // A null message is stored as is, so a lookup returns null both for it and for an unknown
        // id.
        error.put(id, message);
        return id;
    }

    @Nullable
    public String getErrorMessage(@NonNull String id) {
        return error.get(id);
    }
}
