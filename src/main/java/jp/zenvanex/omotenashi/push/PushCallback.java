package jp.zenvanex.omotenashi.push;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;

import org.json.JSONObject;

/**
 * An interface to receive push events.
 */
public interface PushCallback {
    void onLaunchFromLocalNotification(@NonNull PushLocalDataModel notification);
    void onLaunchFromRemotePushNotification(@NonNull PushRemoteDataModel notification, @NonNull JSONObject extras);
    void onNotificationEnableChanged(@NonNull Result result);
    void onNotificationCountryChanged(@NonNull Result result);
    void onRegistrationTokenReceived(@NonNull String token);

    void onLocalNotificationReceivedInForeground(@NonNull PushLocalDataModel notification);
    void onLocalNotificationReceivedInBackground(@NonNull PushLocalDataModel notification);
    void onRemoteNotificationReceivedInForeground(@NonNull PushRemoteDataModel notification);
    void onRemoteNotificationReceivedInBackground(@NonNull PushRemoteDataModel notification);

    /**
     * An enum to represent the result of an operation.
     */
    enum Result {
        /**
         * An enum value to represent success.
         */
        RESULT_SUCCESS(1),

        /**
         * An enum value to represent failure.
         */
        RESULT_FAILURE(0),
        ;

        @IntRange(from = 0, to = 1)
        private final int mResult;

        Result(@IntRange(from = 0, to = 1) int result) {
            mResult = result;
        }

        /**
         * The result value. 1 for {@link #RESULT_SUCCESS} and 0 for {@link #RESULT_FAILURE}.
         */
        @IntRange(from = 0, to = 1)
        public int getResultValue() {
            return mResult;
        }

        /**
         * Converts a boolean to {@link Result}. true to {@link #RESULT_SUCCESS} and false to {@link #RESULT_FAILURE}.
         * @param success the result to be converted
         * @return {@link Result}
         */
        public static Result getResult(boolean success) {
            return success ? RESULT_SUCCESS : RESULT_FAILURE;
        }
    }
}
