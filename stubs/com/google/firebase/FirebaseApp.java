/*
 * Stand-in for Firebase's FirebaseApp (the Firebase client can't be had here; see README).
 * The host (the example and the tests) plays Firebase's own start-up by calling
 * initializeApp(Context, FirebaseOptions), and forgets every app with clearInstancesForTest.
 */
package com.google.firebase;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.HashMap;
import java.util.Map;

/**
 * A Firebase app, known by name within the process.
 */
public class FirebaseApp {
    private static final String DEFAULT_APP_NAME = "[DEFAULT]";
    private static final Object LOCK = new Object();
    private static final Map<String, FirebaseApp> sInstances = new HashMap<>();

    @NonNull
    private final String mName;
    @NonNull
    private final FirebaseOptions mOptions;
    @NonNull
    private final FirebaseMessaging mMessaging;

    private FirebaseApp(@NonNull String name, @NonNull FirebaseOptions options) {
        mName = name;
        mOptions = options;
        mMessaging = new FirebaseMessaging(this);
    }

    /**
     * @return the default app
     * @throws IllegalStateException if there is no default app
     */
    @NonNull
    public static FirebaseApp getInstance() {
        synchronized (LOCK) {
            FirebaseApp app = sInstances.get(DEFAULT_APP_NAME);
            if (app == null) {
                throw new IllegalStateException("Default FirebaseApp is not initialized in this process. "
                        + "Call FirebaseApp.initializeApp(Context, FirebaseOptions) first.");
            }
            return app;
        }
    }

    /**
     * Creates the default app, as Firebase's own start-up does from the app's resources.
     *
     * @throws IllegalStateException if the default app already exists
     */
    @NonNull
    public static FirebaseApp initializeApp(@NonNull Context context, @NonNull FirebaseOptions options) {
        return initializeApp(context, options, DEFAULT_APP_NAME);
    }

    /**
     * Creates an app with this name.
     *
     * @throws IllegalStateException if an app with this name already exists
     */
    @NonNull
    public static FirebaseApp initializeApp(@NonNull Context context, @NonNull FirebaseOptions options, @NonNull String name) {
        synchronized (LOCK) {
            if (sInstances.containsKey(name)) {
                throw new IllegalStateException("FirebaseApp name " + name + " already exists!");
            }
            FirebaseApp app = new FirebaseApp(name, options);
            sInstances.put(name, app);
            return app;
        }
    }

    /**
     * Host side: forgets every app, since tests share one process.
     */
    public static void clearInstancesForTest() {
        synchronized (LOCK) {
            sInstances.clear();
        }
    }

    @NonNull
    public String getName() {
        return mName;
    }

    @NonNull
    public FirebaseOptions getOptions() {
        return mOptions;
    }

    /**
     * @return this app's one FirebaseMessaging for FirebaseMessaging.class, null for any other
     */
    @Nullable
    public <T> T get(@NonNull Class<T> anInterface) {
        if (anInterface == FirebaseMessaging.class) {
            return anInterface.cast(mMessaging);
        }
        return null;
    }
}
