package jp.zenvanex.omotenashi.push;

import android.os.Bundle;

import androidx.annotation.NonNull;

/**
 * Builds the extras of the intent a remote notification starts when tapped.
 */
class AppLaunchIntentFactory {

    /**
     * "action" marks the intent as a remote launch and "extra" carries the whole payload JSON,
     * which PushInternal.processIntent parses back into a PushRemoteDataModel.
     */
    @NonNull
    static Bundle createBundleExtra(@NonNull PushRemoteDataModel model) {
        Bundle bundle = new Bundle();
        bundle.putString("action", NotificationType.ACTION_LAUNCH_FROM_REMOTE_NOTIFICATION);
        bundle.putString(PushRemoteDataModel.EXTRA_KEY, model.getJsonData().toString());
        return bundle;
    }
}
