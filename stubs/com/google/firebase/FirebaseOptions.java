/* Stand-in for Firebase's FirebaseOptions (the Firebase client can't be had here; see README). */
package com.google.firebase;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The values that identify a Firebase project and app. Immutable; made with {@link Builder}.
 */
public final class FirebaseOptions {
    @Nullable
    private final String mApiKey;
    @Nullable
    private final String mProjectId;
    @Nullable
    private final String mApplicationId;
    @Nullable
    private final String mGcmSenderId;

    private FirebaseOptions(@NonNull Builder builder) {
        mApiKey = builder.mApiKey;
        mProjectId = builder.mProjectId;
        mApplicationId = builder.mApplicationId;
        mGcmSenderId = builder.mGcmSenderId;
    }

    @Nullable
    public String getApiKey() {
        return mApiKey;
    }

    @Nullable
    public String getProjectId() {
        return mProjectId;
    }

    @Nullable
    public String getApplicationId() {
        return mApplicationId;
    }

    /**
     * @return the sender id FCM issues registration tokens for, or null
     */
    @Nullable
    public String getGcmSenderId() {
        return mGcmSenderId;
    }

    /**
     * Collects the values of a {@link FirebaseOptions}.
     */
    public static final class Builder {
        @Nullable
        private String mApiKey;
        @Nullable
        private String mProjectId;
        @Nullable
        private String mApplicationId;
        @Nullable
        private String mGcmSenderId;

        @NonNull
        public Builder setApiKey(@NonNull String apiKey) {
            mApiKey = apiKey;
            return this;
        }

        @NonNull
        public Builder setProjectId(@Nullable String projectId) {
            mProjectId = projectId;
            return this;
        }

        @NonNull
        public Builder setApplicationId(@NonNull String applicationId) {
            mApplicationId = applicationId;
            return this;
        }

        @NonNull
        public Builder setGcmSenderId(@Nullable String gcmSenderId) {
            mGcmSenderId = gcmSenderId;
            return this;
        }

        @NonNull
        public FirebaseOptions build() {
            return new FirebaseOptions(this);
        }
    }
}
