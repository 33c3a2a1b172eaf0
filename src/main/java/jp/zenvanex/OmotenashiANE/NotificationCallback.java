/*
 * Receives push-library events and forwards them to ActionScript through a poll model. Each
 * notification callback logs the payload, appends the model to a remote or local FIFO queue, and
 * dispatches a status event. The event code says remote or local, and the level says launch,
 * foreground or background. The ActionScript listener then calls getFREPushRemoteDataModel or
 * getFREPushLocalDataModel, and each call removes one queued model and converts it to an
 * ActionScript object. The registration token follows the same event-then-read pattern, but only
 * the latest value is kept and reading does not clear it. Settings-change results become events
 * with an OK or NG level and carry no data.
 */
package jp.zenvanex.OmotenashiANE;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adobe.fre.FREASErrorException;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FRENoSuchNameException;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.fre.FREWrongThreadException;

import java.util.ArrayDeque;
import java.util.Queue;

import jp.zenvanex.omotenashi.core.OmoteLog;
import jp.zenvanex.omotenashi.push.PushCallback;
import jp.zenvanex.omotenashi.push.PushLocalDataModel;
import jp.zenvanex.omotenashi.push.PushRemoteDataModel;

import org.json.JSONObject;

public class NotificationCallback implements PushCallback {
    private static final String OMOTE_EVENT_CODE_TOKEN = "OmoteTokenEvent";
    private static final String OMOTE_EVENT_CODE_REMOTE = "OmoteRemotePushEvent";
    private static final String OMOTE_EVENT_CODE_LOCAL = "OmoteLocalPushEvent";
    private static final String OMOTE_EVENT_CODE_COUNTRY_CHANGED = "OmoteCountryChangedEvent";
    private static final String OMOTE_EVENT_CODE_ENABLE_CHANGED = "OmotePushEnableChangedEvent";
    private static final String OMOTE_EVENT_LEVEL_TOKEN_RECEIVED = "OmoteTokenReceived";
    private static final String OMOTE_EVENT_LEVEL_LOCAL_RECEIVED = "OmoteLocalPushEventLaunch";
    private static final String OMOTE_EVENT_LEVEL_LOCAL_RECEIVED_FOREGROUND = "OmoteLocalPushEventForeground";
    private static final String OMOTE_EVENT_LEVEL_LOCAL_RECEIVED_BACKGROUND = "OmoteLocalPushEventBackground";
    private static final String OMOTE_EVENT_LEVEL_REMOTE_RECEIVED = "OmoteRemotePushEventLaunch";
    private static final String OMOTE_EVENT_LEVEL_REMOTE_RECEIVED_FOREGROUND = "OmoteRemotePushEventForeground";
    private static final String OMOTE_EVENT_LEVEL_REMOTE_RECEIVED_BACKGROUND = "OmoteRemotePushEventBackground";
    private static final String OMOTE_EVENT_LEVEL_CALLBACK_OK = "OmoteCallbackOK";
    private static final String OMOTE_EVENT_LEVEL_CALLBACK_NG = "OmoteCallbackNG";
    private static final String ACTIONS_SCRIPT_CLASS_NAME_REMOTE = "jp.zenvanex.OmotenashiANE.RemotePushInfo";
    private static final String ACTIONS_SCRIPT_CLASS_NAME_LOCAL = "jp.zenvanex.OmotenashiANE.LocalPushInfo";
    private static final String ACTIONS_SCRIPT_CLASS_NAME_TOKEN = "jp.zenvanex.OmotenashiANE.TokenInfo";
    private static final String ACTIONS_SCRIPT_CLASS_NAME_ERROR = "jp.zenvanex.OmotenashiANE.ErrorInfo";

    /**
     * Labels are padded to a common width so the logged fields line up in columns.
     */
    private static final String LOG_ID = "ID             : ";
    private static final String LOG_NOTIFICATION_ID = "NotificationId : ";
    private static final String LOG_MESSAGE = "Message        : ";
    private static final String LOG_CATEGORY = "Category       : ";
    private static final String LOG_LARGE_IMAGE_URL = "LargeImageUrl  : ";
    private static final String LOG_CREATED_AT = "CreatedAt      : ";
    private static final String LOG_EXTRA = "Extra          : ";
    private static final String LOG_TITLE = "Title          : ";
    private static final String LOG_SCHEDULE_ID = "ScheduledId    : ";
    private static final String LOG_SCHEDULE_AT = "ScheduledAt    : ";
    private static final String LOG_IMAGE_PATH = "ImagePath      : ";
    private static final String LOG_JSON = "JSON           : ";

    @NonNull
    private final FREContext mContext;
    /**
     * Holds only the most recent token; each onRegistrationTokenReceived call overwrites it.
     */
    @Nullable
    private String mLastToken;
    @NonNull
    private final Queue<PushRemoteDataModel> mPushRemoteDataModelQueue;
    @NonNull
    private final Queue<PushLocalDataModel> mPushLocalDataModelQueue;

    public NotificationCallback(@NonNull FREContext c) {
        this.mContext = c;
        this.mPushRemoteDataModelQueue = new ArrayDeque<>();
        this.mPushLocalDataModelQueue = new ArrayDeque<>();
    }

    @Override
    public void onRegistrationTokenReceived(@NonNull String token) {
        // Stored before dispatching so the listener's getFREToken call in response finds the new
        // value.
        mLastToken = token;
        mContext.dispatchStatusEventAsync(OMOTE_EVENT_CODE_TOKEN, OMOTE_EVENT_LEVEL_TOKEN_RECEIVED);
    }

    private void printRemoteData(@NonNull PushRemoteDataModel d) {
        // getExtra may return null, in which case the literal text NULL is logged instead of
        // calling toString on it.
        JSONObject extra = d.getExtra();
        String extraString = extra != null ? extra.toString() : "NULL";
        OmoteLog.i(LOG_ID + d.getMessageId());
        OmoteLog.i(LOG_NOTIFICATION_ID + d.getNotificationId());
        OmoteLog.i(LOG_MESSAGE + d.getMessage());
        OmoteLog.i(LOG_CATEGORY + d.getCategory());
        OmoteLog.i(LOG_LARGE_IMAGE_URL + d.getLargeImageUrl());
        OmoteLog.i(LOG_CREATED_AT + d.getCreatedAt());
        OmoteLog.i(LOG_EXTRA + extraString);
    }

    private void printLocalData(@NonNull PushLocalDataModel d) {
        OmoteLog.i(LOG_ID + d.getId());
        OmoteLog.i(LOG_NOTIFICATION_ID + d.getNotificationId());
        OmoteLog.i(LOG_SCHEDULE_ID + d.getScheduledId());
        OmoteLog.i(LOG_TITLE + d.getTitle());
        OmoteLog.i(LOG_MESSAGE + d.getMessage());
        OmoteLog.i(LOG_IMAGE_PATH + d.getImagePath());
        OmoteLog.i(LOG_SCHEDULE_AT + d.getScheduledAt());
        // The local model already exposes its extra as a string, so it is logged directly with no
        // null substitution.
        OmoteLog.i(LOG_EXTRA + d.getExtraString());
    }

    @Override
    public void onLaunchFromRemotePushNotification(@NonNull PushRemoteDataModel d, @NonNull JSONObject jsonData) {
        OmoteLog.i("NotificationCallback プッシュ通知から起動しました。");
        printRemoteData(d);
        // The raw JSON payload is only logged here; the listener later receives the queued model,
        // whose getJsonData supplies the JSON it is given.
        OmoteLog.i(LOG_JSON + jsonData);
        // Enqueue before dispatch: the event is delivered asynchronously, and queueing first
        // ensures the model is there when the listener polls in response.
        mPushRemoteDataModelQueue.add(d);
        mContext.dispatchStatusEventAsync(OMOTE_EVENT_CODE_REMOTE, OMOTE_EVENT_LEVEL_REMOTE_RECEIVED);
    }

    @Override
    public void onLaunchFromLocalNotification(@NonNull PushLocalDataModel d) {
        OmoteLog.i("NotificationCallback ローカル通知から起動しました。");
        printLocalData(d);
        mPushLocalDataModelQueue.add(d);
        mContext.dispatchStatusEventAsync(OMOTE_EVENT_CODE_LOCAL, OMOTE_EVENT_LEVEL_LOCAL_RECEIVED);
    }

    @Override
    public void onRemoteNotificationReceivedInBackground(@NonNull PushRemoteDataModel d) {
        OmoteLog.i("NotificationCallback リモートプッシュ通知（バッググラウンド）を受信しました。");
        printRemoteData(d);
        mPushRemoteDataModelQueue.add(d);
        mContext.dispatchStatusEventAsync(OMOTE_EVENT_CODE_REMOTE, OMOTE_EVENT_LEVEL_REMOTE_RECEIVED_BACKGROUND);
    }

    @Override
    public void onLocalNotificationReceivedInBackground(@NonNull PushLocalDataModel d) {
        OmoteLog.i("NotificationCallback ローカルプッシュ通知（バッググラウンド）を受信しました。");
        printLocalData(d);
        mPushLocalDataModelQueue.add(d);
        mContext.dispatchStatusEventAsync(OMOTE_EVENT_CODE_LOCAL, OMOTE_EVENT_LEVEL_LOCAL_RECEIVED_BACKGROUND);
    }

    @Override
    public void onRemoteNotificationReceivedInForeground(@NonNull PushRemoteDataModel d) {
        OmoteLog.i("NotificationCallback リモートプッシュ通知（フォアグラウンド）を受信しました。");
        printRemoteData(d);
        mPushRemoteDataModelQueue.add(d);
        mContext.dispatchStatusEventAsync(OMOTE_EVENT_CODE_REMOTE, OMOTE_EVENT_LEVEL_REMOTE_RECEIVED_FOREGROUND);
    }

    @Override
    public void onLocalNotificationReceivedInForeground(@NonNull PushLocalDataModel d) {
        OmoteLog.i("NotificationCallback ローカルプッシュ通知（フォアグラウンド）を受信しました。");
        printLocalData(d);
        mPushLocalDataModelQueue.add(d);
        mContext.dispatchStatusEventAsync(OMOTE_EVENT_CODE_LOCAL, OMOTE_EVENT_LEVEL_LOCAL_RECEIVED_FOREGROUND);
    }

    @Override
    public void onNotificationEnableChanged(@NonNull Result result) {
        OmoteLog.i("NotificationCallback リモート通知の設定変更結果:" + ((result.getResultValue() == 1) ? "成功" : "失敗"));
        // The log text treats a numeric value of 1 as success, while the event is chosen by enum
        // constant; a Result other than RESULT_SUCCESS or RESULT_FAILURE is logged but dispatches
        // no event.
        switch (result) {
            case RESULT_SUCCESS:
                mContext.dispatchStatusEventAsync(OMOTE_EVENT_CODE_ENABLE_CHANGED, OMOTE_EVENT_LEVEL_CALLBACK_OK);
                break;

            case RESULT_FAILURE:
                mContext.dispatchStatusEventAsync(OMOTE_EVENT_CODE_ENABLE_CHANGED, OMOTE_EVENT_LEVEL_CALLBACK_NG);
                break;
        }
    }

    @Override
    public void onNotificationCountryChanged(@NonNull Result result) {
        OmoteLog.i("NotificationCallback 配信国の設定変更結果:" + ((result.getResultValue() == 1) ? "成功" : "失敗"));
        // Same OK/NG mapping as onNotificationEnableChanged, under the country-changed event code.
        switch (result) {
            case RESULT_SUCCESS:
                mContext.dispatchStatusEventAsync(OMOTE_EVENT_CODE_COUNTRY_CHANGED, OMOTE_EVENT_LEVEL_CALLBACK_OK);
                break;

            case RESULT_FAILURE:
                mContext.dispatchStatusEventAsync(OMOTE_EVENT_CODE_COUNTRY_CHANGED, OMOTE_EVENT_LEVEL_CALLBACK_NG);
                break;
        }
    }

    @Nullable
    public PushRemoteDataModel getPushRemoteDataModel() {
        // poll removes the head and returns null on an empty queue, so each queued model is handed
        // out exactly once.
        return mPushRemoteDataModelQueue.poll();
    }

    @Nullable
    public PushLocalDataModel getPushLocalDataModel() {
        return mPushLocalDataModelQueue.poll();
    }

    @Nullable
    public String getToken() {
        // Not consumed: repeated calls return the same token until a new one arrives.
        return mLastToken;
    }

    @Nullable
    public FREObject getFREPushRemoteDataModel() {
        // The model is removed from the queue before conversion, so if building the ActionScript
        // object throws, the exception is logged, null is returned and that model is not queued
        // again.
        PushRemoteDataModel pushRemoteDataModel = getPushRemoteDataModel();
        if (pushRemoteDataModel == null) {
            return null;
        }

        FREObject ret = null;
        try {
            // Arguments go positionally to the RemotePushInfo constructor: message id, message
            // text, then the whole JSON payload serialized to a string; this order must match that
            // constructor.
            ret = FREObject.newObject(
                    ACTIONS_SCRIPT_CLASS_NAME_REMOTE,
                    new FREObject[]{
                            FREObject.newObject(pushRemoteDataModel.getMessageId()),
                            FREObject.newObject(pushRemoteDataModel.getMessage()),
                            FREObject.newObject(pushRemoteDataModel.getJsonData().toString())
                    }
            );
        } catch (FRETypeMismatchException | FREWrongThreadException | FREASErrorException | FRENoSuchNameException | FREInvalidObjectException e) {
            OmoteLog.printStackTrace(e);
        }

        return ret;
    }

    @Nullable
    public FREObject getFREPushLocalDataModel() {
        PushLocalDataModel pushLocalDataModel = getPushLocalDataModel();
        if (pushLocalDataModel == null) {
            return null;
        }

        FREObject ret = null;
        try {
            // Seven positional arguments for LocalPushInfo, in the order scheduled id, title,
            // message, schedule time, id, image path, extra; this order must match the constructor
            // on the ActionScript side.
            ret = FREObject.newObject(
                    ACTIONS_SCRIPT_CLASS_NAME_LOCAL,
                    new FREObject[]{
                            FREObject.newObject(pushLocalDataModel.getScheduledId()),
                            FREObject.newObject(pushLocalDataModel.getTitle()),
                            FREObject.newObject(pushLocalDataModel.getMessage()),
                            FREObject.newObject(String.valueOf(pushLocalDataModel.getScheduledAt().getTimeInMillis())),
                            FREObject.newObject(pushLocalDataModel.getId()),
                            FREObject.newObject(pushLocalDataModel.getImagePath()),
                            FREObject.newObject(pushLocalDataModel.getExtraString())
                    }
            );
        } catch (FRETypeMismatchException | FREWrongThreadException | FREASErrorException | FRENoSuchNameException | FREInvalidObjectException e) {
            OmoteLog.printStackTrace(e);
        }

        return ret;
    }

    @Nullable
    public FREObject getFREToken() {
        // A null token means none has been received yet, and the caller gets null rather than a
        // TokenInfo object.
        String token = getToken();
        if (token == null) {
            return null;
        }

        FREObject ret = null;
        try {
            ret = FREObject.newObject(
                    ACTIONS_SCRIPT_CLASS_NAME_TOKEN,
                    new FREObject[]{
                            FREObject.newObject(token)
                    }
            );
        } catch (FRETypeMismatchException | FREWrongThreadException | FREASErrorException | FRENoSuchNameException | FREInvalidObjectException e) {
            OmoteLog.printStackTrace(e);
        }

        return ret;
    }

    /**
     * Static because it reads only the shared ErrorMessagePool; unlike the instance getters, it
     * lets the FRE exceptions propagate to its caller instead of logging them.
     */
    @Nullable
    public static FREObject getFREErrorDetail(@NonNull String err_msg_id) throws
            FRETypeMismatchException,
            FREWrongThreadException,
            FREASErrorException,
            FRENoSuchNameException,
            FREInvalidObjectException {
        String detail = ErrorMessagePool.getInstance().getErrorMessage(err_msg_id);
        // Null covers both an id that was never added and an id that was stored with a null
        // message.
        if (detail == null) {
            return null;
        }

        return FREObject.newObject(
                ACTIONS_SCRIPT_CLASS_NAME_ERROR,
                new FREObject[]{
                        FREObject.newObject(err_msg_id),
                        FREObject.newObject(detail)
                }
        );
    }
}
