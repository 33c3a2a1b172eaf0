/*
 * Stand-in for Firebase's FirebaseMessagingService (the Firebase client can't be had here; see
 * README). The host plays FCM's delivery by calling onNewToken and onMessageReceived itself.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Base of the service that receives FCM's token refreshes and messages.
 */
public class FirebaseMessagingService extends Service {

    /**
     * Called when FCM issues a new registration token.
     */
    public void onNewToken(@NonNull String token) {
    }

    /**
     * Called when a message arrives.
     */
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
    }

    @Nullable
    @Override
    public IBinder onBind(@Nullable Intent intent) {
        return null;
    }
}
