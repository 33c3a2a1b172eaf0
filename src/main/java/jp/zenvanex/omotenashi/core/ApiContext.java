/*
 * Holds the appViewerId, token and country that requests consult before sending and update after a
 * final response. It changes only through Editor, whose setters and clear write straight into the
 * instance passed in, so build returns that same object rather than a copy.
 */
package jp.zenvanex.omotenashi.core;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * APIリクエストを送信するために必要な情報
 */
class ApiContext {
    @Nullable
    private String appViewerId;
    @Nullable
    private String token;
    @Nullable
    private String country;

    @Nullable
    public String getAppViewerId() {
        return appViewerId;
    }

    @Nullable
    public String getToken() {
        return token;
    }

    @Nullable
    public String getCountry() {
        return country;
    }

    static class Editor {
        @NonNull
        private final ApiContext context;

        Editor(@NonNull final ApiContext context) {
            this.context = context;
        }

        @NonNull
        Editor setAppViewerId(@Nullable final String appViewerId) {
            this.context.appViewerId = appViewerId;
            return this;
        }

        @NonNull
        Editor setToken(@Nullable final String token) {
            this.context.token = token;
            return this;
        }

        @NonNull
        Editor setCountry(@Nullable final String country) {
            this.context.country = country;
            return this;
        }

        /**
         * Resets all three fields; ApiClient calls it before setting a new appViewerId and on
         * uninstall.
         */
        @NonNull
        Editor clear() {
            this.context.appViewerId = null;
            this.context.token = null;
            this.context.country = null;
            return this;
        }

        @NonNull
        ApiContext build() {
            return this.context;
        }
    }
}
