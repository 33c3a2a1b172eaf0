/*
 * Stand-in for Firebase's RemoteMessage (the Firebase client can't be had here; see README).
 * The host that plays FCM's delivery builds it with the public constructor.
 */
package com.google.firebase.messaging;

import androidx.annotation.NonNull;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A message delivered by FCM.
 */
public class RemoteMessage {
    public static final int PRIORITY_UNKNOWN = 0;
    public static final int PRIORITY_HIGH = 1;
    public static final int PRIORITY_NORMAL = 2;

    @NonNull
    private final Map<String, String> mData;
    private final int mOriginalPriority;
    private final int mPriority;

    /**
     * Host side: a message as FCM delivers it.
     *
     * @param data             the data payload
     * @param originalPriority priority the sender asked for
     * @param priority         priority the message was delivered with
     */
    public RemoteMessage(@NonNull Map<String, String> data, int originalPriority, int priority) {
        mData = Collections.unmodifiableMap(new HashMap<>(data));
        mOriginalPriority = originalPriority;
        mPriority = priority;
    }

    /**
     * @return the data payload
     */
    @NonNull
    public Map<String, String> getData() {
        return mData;
    }

    /**
     * @return priority the sender asked for
     */
    public int getOriginalPriority() {
        return mOriginalPriority;
    }

    /**
     * @return priority the message was delivered with, lower than the original when FCM
     * downgraded it
     */
    public int getPriority() {
        return mPriority;
    }
}
