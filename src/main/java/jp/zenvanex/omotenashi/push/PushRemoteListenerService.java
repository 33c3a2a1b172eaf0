/*
 * Handles Firebase Cloud Messaging events. New tokens go to PushInternal for registration. Data
 * messages are rebuilt into one JSON object and parsed into a PushRemoteDataModel, which is handed
 * to the app's callback on the main thread. When the app is in the background and the message has
 * text, the model is also shown as a status-bar notification that opens AppLauncherActivity. JSON
 * or parse failures are logged, and the message is dropped.
 */
package jp.zenvanex.omotenashi.push;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.text.ParseException;
import java.util.Map;

import jp.zenvanex.omotenashi.core.OmoteLog;

import org.json.JSONException;
import org.json.JSONObject;

public class PushRemoteListenerService extends FirebaseMessagingService {

    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);
        if (TextUtils.isEmpty(token)) {
            OmoteLog.i("onNewToken received null string");
        } else {
            OmoteLog.i("onNewToken received token : %s", token);
        }
        // Registration runs even for an empty token; only the log line differs.
        PushInternal.getInstance().registerTokenToOmotenashi(token);
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        Map<String, String> data = remoteMessage.getData();
        int originalPriority = remoteMessage.getOriginalPriority();
        int priority = remoteMessage.getPriority();
        // The config is built once per message but used only by the final show call.
        final ConfigModel config = new ConfigModel(getApplicationContext());

        OmoteLog.v("Remote Notification Received: %s", data.toString());
        OmoteLog.v("OrigianlPriority: %s  Priority: %s", getPriorityString(originalPriority), getPriorityString(priority));

        try {
            // The data map holds each section as a JSON string. Without message, nothing is parsed
            // or delivered, even if v2 or extra are present.
            if (data.get("message") == null) {
                OmoteLog.e("Remote Notification contains no data.");
                return;
            }

            JSONObject jsonObject = new JSONObject();
            // A malformed message string throws JSONException, which the catch below logs, so
            // neither the callback nor a notification happens.
            JSONObject messageObject = new JSONObject(data.get("message"));
            jsonObject.put("message", messageObject);
            if (data.get("v2") != null) {
                jsonObject.put("v2", new JSONObject(data.get("v2")));
            }
            if (data.get("extra") != null) {
                jsonObject.put("extra", new JSONObject(data.get("extra")));
            }

            final PushRemoteDataModel remoteModel = new PushRemoteDataModel(jsonObject);
            // The foreground state is sampled once, so the callback choice and the notification
            // decision below use the same value, even though the callback runs later.
            final boolean appForeground = AppForegroundDetector.isAppForeground(getApplicationContext());

            final PushCallback callback = PushInternal.getInstance().getCallback();
            if (callback != null) {
                // The callback is posted to the main looper because FCM calls onMessageReceived on
                // a background thread. It fires for silent and foreground messages too, since
                // those checks come after it.
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (appForeground) {
                        callback.onRemoteNotificationReceivedInForeground(remoteModel);
                    } else {
                        callback.onRemoteNotificationReceivedInBackground(remoteModel);
                    }
                });
            } else {
                OmoteLog.v("PushInternal is not initialized.");
            }

            // If the message type of the Remote Notification is silent, the message is NOT EXIST.
            if (TextUtils.isEmpty(messageObject.getString("message"))) {
                // This branch handles an empty text. A missing inner message key instead makes
                // getString throw, and that is caught below after the callback was already posted.
                OmoteLog.v("type of this Remote Notification is silent.");
                return;
            }

            // アプリがフォアグランドの場合は通知とみなさない
            if (appForeground) {
                return;
            }

            // AppLauncherActivity を起動する Intent を作成し、通知ステータスバーに表示する
            Context context = getApplicationContext();
            Intent intent = new Intent();
            intent.setClassName(context.getPackageName(), AppLauncherActivity.class.getCanonicalName());
            intent.setAction(NotificationType.ACTION_LAUNCH_FROM_REMOTE_NOTIFICATION);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            // NEW_TASK is required to start an activity from a service context. CLEAR_TOP with
            // SINGLE_TOP reuses a running launcher instance, which then receives the intent
            // through onNewIntent.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtras(AppLaunchIntentFactory.createBundleExtra(remoteModel));
            PushRemoteNotifier notifier = new PushRemoteNotifier(context, remoteModel, intent);
            notifier.show(config);

        } catch (JSONException | ParseException e) {
            OmoteLog.printStackTrace(e);
        }
    }

    /**
     * Used only for the log line above; any value other than HIGH or NORMAL prints as unknown.
     */
    private String getPriorityString(int priority) {
        switch (priority) {
            case RemoteMessage.PRIORITY_HIGH:
                return "PRIORITY_HIGH";
            case RemoteMessage.PRIORITY_NORMAL:
                return "PRIORITY_NORMAL";
            default:
                return "PRIORITY_UNKNOWN";
        }
    }
}
