/*
 * Stand-in for Firebase's FirebaseMessaging (the Firebase client can't be had here; see README).
 * Tokens are made up locally instead of being issued by Google's servers.
 */
package com.google.firebase.messaging;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

/**
 * FCM for one FirebaseApp; get it with {@code app.get(FirebaseMessaging.class)}.
 */
public class FirebaseMessaging {
    @NonNull
    private final String mAppName;
    /**
     * "senderId:randomPart", made once per app; null when the options have no sender id.
     */
    @Nullable
    private final String mToken;

    /**
     * Made by FirebaseApp, one per app.
     */
    public FirebaseMessaging(@NonNull FirebaseApp app) {
        mAppName = app.getName();
        String senderId = app.getOptions().getGcmSenderId();
        mToken = TextUtils.isEmpty(senderId)
                ? null
                : senderId + ":" + UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * @return a task with this app's registration token, the same on every call; it fails when
     * the app's options have no sender id
     */
    @NonNull
    public Task<String> getToken() {
        if (mToken == null) {
            return new CompletedTask<>(null, new IllegalStateException(
                    "No gcmSenderId in the FirebaseOptions of FirebaseApp " + mAppName));
        }
        return new CompletedTask<>(mToken, null);
    }

    /**
     * A task that has already finished; listeners are posted to the main looper.
     */
    private static final class CompletedTask<TResult> extends Task<TResult> {
        @Nullable
        private final TResult mResult;
        @Nullable
        private final Exception mException;

        CompletedTask(@Nullable TResult result, @Nullable Exception exception) {
            mResult = result;
            mException = exception;
        }

        @Override
        public boolean isSuccessful() {
            return mException == null;
        }

        @Nullable
        @Override
        public TResult getResult() {
            if (mException != null) {
                throw new RuntimeException(mException);
            }
            return mResult;
        }

        @Nullable
        @Override
        public Exception getException() {
            return mException;
        }

        @NonNull
        @Override
        public Task<TResult> addOnCompleteListener(@NonNull OnCompleteListener<TResult> listener) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
            return this;
        }
    }
}
