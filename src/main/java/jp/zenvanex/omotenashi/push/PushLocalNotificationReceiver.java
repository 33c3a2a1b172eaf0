package jp.zenvanex.omotenashi.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import jp.zenvanex.omotenashi.core.OmoteLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the alarm of a scheduled local notification. In the foreground only the callback is
 * told; otherwise the notification is shown in the status bar and the callback is told too.
 */
public class PushLocalNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(@NonNull Context context, @NonNull Intent intent) {
        try {
            PushLocalDataModel model = new PushLocalDataModel(new JSONObject(intent.getStringExtra("LOCAL_DATA_KEY")));
            PushCallback callback = PushInternal.getInstance().getCallback();
            if (callback == null) {
                OmoteLog.v("PushInternal is not initialized.");
            }

            // アプリがフォアグラウンドの場合は通知を表示しない
            if (AppForegroundDetector.isAppForeground(context)) {
                if (callback != null) {
                    callback.onLocalNotificationReceivedInForeground(model);
                }
            } else {
                String action = NotificationAction.getLocalNotificationActionWithLabel(model.getId());
                // Tapping opens AppLauncherActivity, which hands "envelop" to the launch activity.
                Intent tapIntent = new Intent();
                tapIntent.setClassName(context.getPackageName(), AppLauncherActivity.class.getCanonicalName());
                tapIntent.setAction(action);
                tapIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP);
                tapIntent.putExtra("action", action);
                tapIntent.putExtra("envelop", model.getJsonData().toString());
                new PushLocalNotifier(context, model, tapIntent).show(new ConfigModel(context));

                if (callback != null) {
                    callback.onLocalNotificationReceivedInBackground(model);
                }
            }
        } catch (JSONException e) {
            OmoteLog.printStackTrace(e);
        }

        // The fired notification leaves the pool.
        PushInternal.completeLocalNotification(context, intent.getAction());
    }
}
