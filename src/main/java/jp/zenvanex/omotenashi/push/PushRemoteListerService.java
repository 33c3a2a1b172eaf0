/*
 * Receives Firebase tokens and data messages: a non-null new token goes to PushInternal for
 * registration, and a data message is rebuilt from its message, v2 and extra string fields into
 * one JSON object. The parsed model is posted to the main thread for the registered callback,
 * split by whether the app is in the foreground. A message with empty inner text is silent and
 * stops there; otherwise, only in background, a launcher intent is built and PushRemoteNotifier
 * shows it. Parse failures are logged and the message is dropped.
 */
package jp.zenvanex.omotenashi.push;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.text.ParseException;
import java.util.Map;

import jp.zenvanex.omotenashi.core.OmoteLog;

import org.json.JSONException;
import org.json.JSONObject;

public class PushRemoteListerService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        if (token != null) {
            OmoteLog.i("onNewToken");
            PushInternal.getInstance().registerTokenToOmotenashi(token);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        final Map<String, String> data = remoteMessage.getData();
        final int originalPriority    = remoteMessage.getOriginalPriority();
        final int actualPriority      = remoteMessage.getPriority();
        // Built before parsing but used only when a notification is shown.
        final ConfigModel configModel = new ConfigModel(getApplicationContext());

        OmoteLog.v("Remote Notification Received: %s", data.toString());
        OmoteLog.v("OrigianlPriority: %s  Priority: %s",
                   getPriorityString(originalPriority),
                   getPriorityString(actualPriority));

        try {
            final String mg = data.get("message");
            final String v2 = data.get("v2");
            final String ex = data.get("extra");

            // Only "message" is required; v2 and extra are added only when present.
            if (mg == null) {
                OmoteLog.e("Remote Notification contains no data.");
                return;
            }

            // Each field holds JSON object text, so data message {"text":"Hi"} becomes
            // {"message":{"text":"Hi"}}.
            final JSONObject json = new JSONObject();
            final JSONObject msg  = new JSONObject(data.get("message"));
            json.put("message", msg);

            if (v2 != null) {
                json.put("v2", new JSONObject(data.get("v2")));
            }
            if (ex != null) {
                json.put("extra", new JSONObject(data.get("extra")));
            }

            final PushRemoteDataModel remoteDataModel = new PushRemoteDataModel(json);
            // Read once and captured so the callback choice and the notification decision agree.
            final boolean foreground                  = AppForegroundDetector.isAppForeground
                    (getApplicationContext());

            final PushCallback pushCallback = PushInternal.getInstance().getCallback();

            if (pushCallback != null) {
                // Posting makes the callback run later than the rest of this method, so the
                // notification may be shown before the callback fires.
                final Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (foreground) {
                            pushCallback.onRemoteNotificationReceivedInForeground(remoteDataModel);
                        } else {
                            pushCallback.onRemoteNotificationReceivedInBackground(remoteDataModel);
                        }
                    }
                });
            } else {
                OmoteLog.v("PushInternal is not initialized.");

            }

            // getString throws JSONException when the inner "message" key is absent, which lands
            // in the catch after the callback is already posted.
            if (TextUtils.isEmpty(msg.getString("message"))) {
                OmoteLog.v("type of this Remote Notification is silent.");
                return;
            }

            // In foreground no notification is shown; the callback alone handles it.
            if (foreground) {
                return;
            }

            final Context ctx = getApplicationContext();
            final Intent intent = new Intent();
            intent.setClassName(ctx.getPackageName(), AppLauncherActivity.class
                    .getCanonicalName());
            intent.setAction("jp.co.zenvanex.sdk.launch_from_remote_notification");
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            // NEW_TASK is needed because the intent starts from a service context; CLEAR_TOP with
            // SINGLE_TOP reuses an existing launcher activity instead of stacking another.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Carries the payload so the launched activity can read what was tapped.
            intent.putExtras(AppLaunchIntentFactory.createBundleExtra(remoteDataModel));

            final PushRemoteNotifier notifier = new PushRemoteNotifier(ctx, remoteDataModel,
                                                                       intent);
            notifier.show(configModel);

        } catch (JSONException | ParseException e) {
            // ParseException can only come from the model, extras or notifier calls, since
            // JSONObject throws only JSONException.
            OmoteLog.printStackTrace(e);
        }
    }

    /**
     * Log labels only: any value other than high or normal is unknown.
     */
    private String getPriorityString(final int priority) {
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
