/*
 * Singleton that links Firebase Cloud Messaging and AlarmManager-based local notifications to
 * Omotenashi and to the app's PushCallback. initialize stores the callback, obtains or creates a
 * FirebaseApp, sets up the notification channel and a broadcast receiver, then passes an
 * Omotenashi to pushApiQueue.dequeAll; the Omotenashi calls made elsewhere are appended to that
 * queue as actions taking an Omotenashi. Tokens flow startPush → updateCountry → FCM getToken →
 * sendUidAndTokenWithListener, which records _token and _country. Local notifications are stored
 * in NotificationPool and scheduled as broadcast PendingIntents, and processIntent handles
 * launches from either kind; callbacks are posted to the main looper.
 */
package jp.zenvanex.omotenashi.push;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.annotation.UiThread;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Iterator;

import jp.zenvanex.omotenashi.core.EventApiListener;
import jp.zenvanex.omotenashi.core.OmoteLog;
import jp.zenvanex.omotenashi.core.Omotenashi;

import org.json.JSONException;
import org.json.JSONObject;

class PushInternal {

    /**
     * Set by initialize and null before it, so methods check it before posting a callback.
     */
    @Nullable
    PushCallback _callback;
    /**
     * Last token accepted by sendUidAndTokenWithListener; isNewToken compares against it, so
     * onRegistrationTokenReceived fires only for a token that differs from this one.
     */
    @Nullable
    private String _token;
    /**
     * Last country accepted by sendUidAndTokenWithListener; registerTokenToOmotenashi refuses to
     * send while it is null or empty.
     */
    @Nullable
    private String _country;
    /**
     * Holds actions that need an Omotenashi instance; initialize supplies one through dequeAll.
     */
    @NonNull
    private final PushApiQueue pushApiQueue = new PushApiQueue();

    private PushInternal() {
        // prevent direct instantiation
    }

    /**
     * Holder idiom: PushHolder is initialized on the first call, and the JVM makes that class
     * initialization thread-safe.
     */
    @NonNull
    public static PushInternal getInstance() {
        return PushHolder.instance;
    }

    @Nullable
    public PushCallback getCallback() {
        return _callback;
    }

    /**
     * Name given to the FirebaseApp built from caller-supplied options; getInitializedStatus uses
     * it to tell that case apart from the default app.
     */
    private static final String FIREBASE_INSTANCE_NAME = "omo-fcm";
    @Nullable
    private FirebaseApp firebaseApp = null;

    public void initialize(@NonNull Context context, @Nullable FirebaseOptions firebaseOptions, @NonNull PushCallback callback, @NonNull Omotenashi omotenashi ) {

        // The callback is replaced on every call, even when Firebase was already set up.
        _callback = callback;

        // Firebase is set up only once; later calls keep the first FirebaseApp even if other
        // options are passed.
        if (firebaseApp == null) {
            try {
                if (firebaseOptions == null) {
                    // With no options the default app is reused; if it doesn't exist, getInstance
                    // throws IllegalStateException and firebaseApp stays null.
                    firebaseApp = FirebaseApp.getInstance();
                } else {
                    firebaseApp = FirebaseApp.initializeApp(context, firebaseOptions, FIREBASE_INSTANCE_NAME);
                }
            } catch (IllegalStateException error) {
                final String message = error.getMessage();
                OmoteLog.e(
                        "Firebase initialize error: %s",
                        (message == null) ? "no message" : message
                );
            }
        }

        // The channel and receiver steps run whether or not the Firebase setup succeeded.
        updateNotificationChannel(context);
        registerOriginalBroadcastReceiver(context);
        // Passes omotenashi to the queue, which holds the actions appended by
        // setNotificationsEnabled, sendIsEnablePush, sendUidAndTokenWithListener and
        // processIntent.
        pushApiQueue.dequeAll(omotenashi);
    }
    /**
     * True once a FirebaseApp was obtained; a failed initialize leaves it false.
     */
    public boolean isInitialized() {
        return (firebaseApp != null);
    }

    /**
     * USER_INIT when the app is the named instance built from supplied options, AUTO_INIT for any
     * other app, NOT_INITIALIZED when none was obtained.
     */
    @NonNull
    public InitializedStatus getInitializedStatus() {
        if (firebaseApp == null) {
            return InitializedStatus.NOT_INITIALIZED;
        }

        if (firebaseApp.getName().equals(FIREBASE_INSTANCE_NAME)) {
            return InitializedStatus.USER_INIT;
        }

        return InitializedStatus.AUTO_INIT;
    }

    /**
     * Returns true when the exact-alarm permission doesn't apply, because the app targets below S
     * or the device runs below S, and otherwise asks AlarmManager; false if the target SDK can't
     * be read. Example: target 30 on an S device gives true without asking.
     */
    public static boolean canScheduleExactAlarms(@NonNull Context context) {
        int targetSdkVersion;
        try {
            targetSdkVersion = getTargetSdkVersion(context);
        } catch (Exception e) {
            return false;
        }
        if (targetSdkVersion < Build.VERSION_CODES.S) {
            return true;
        }
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return true;
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        return alarmManager.canScheduleExactAlarms();
    }

    /**
     * Manifest meta-data boolean that opts in to rescheduling when the exact-alarm permission
     * state changes.
     */
    private static final String KEY_RESCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED = "OMOTENASHI_RESCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED";
    // Registered once on the application context; a later initialize keeps it.
    @Nullable
    private NotificationResetReceiver mReceiver;
    private void registerOriginalBroadcastReceiver(@NonNull Context context) {
        if (mReceiver != null) {
            return;
        }
        mReceiver = new NotificationResetReceiver();
        IntentFilter intentFilter = new IntentFilter();
        // The permission-change broadcast exists only from S, and it is listened for only when the
        // meta-data flag is set.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) && doRescheduleOnExactAlarmPermissionStateChanged(context)) {
            intentFilter.addAction(AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED);
        }
        intentFilter.addAction("jp.co.zenvanex.omotenashi.ResetNotification");
        context.registerReceiver(mReceiver, intentFilter);
    }

    /**
     * Reads the opt-in flag from the application's meta-data; any failure, including a missing
     * meta-data bundle that makes metaData null, ends in the catch blocks and yields false.
     */
    public static boolean doRescheduleOnExactAlarmPermissionStateChanged(@NonNull Context context) {
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return appInfo.metaData.getBoolean(KEY_RESCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED);
        }catch (PackageManager.NameNotFoundException e) {
            OmoteLog.printStackTrace(e);
        }catch (Exception e) {
            OmoteLog.printStackTrace(e);
        }
        return false;
    }

    /**
     * Notification channels exist only from O, so older devices skip this.
     */
    public static void updateNotificationChannel(@NonNull Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel(context);
        }
    }

    /**
     * Stores the flag locally at once, then queues the Omotenashi update; its result reaches
     * onNotificationEnableChanged on the main thread, with true mapped to RESULT_SUCCESS.
     */
    public void setNotificationsEnabled(@NonNull Context context, final boolean isEnabled) {
        PushPreference.setNotificationsEnabled(context, isEnabled);

        pushApiQueue.append(omotenashi ->{
            omotenashi.sendIsEnablePush(isEnabled, ret-> {
                if(_callback != null) {
                    new Handler(Looper.getMainLooper()).post(() -> {
                        _callback.onNotificationEnableChanged(PushCallback.Result.getResult(ret));
                    });
                }
            });
        });
    }

    /**
     * Reads only the value stored by setNotificationsEnabled.
     */
    public boolean isRemoteNotificationEnabled(@NonNull Context context) {
        return PushPreference.isNotificationsEnabled(context);
    }

    void registerTokenToOmotenashi(@NonNull final String token) {

        // The callback check runs before sendUidAndToken updates _token; done afterwards, the
        // token would always compare as old.
        if(isNewToken(token) && _callback != null) {
            new Handler(Looper.getMainLooper()).post(() ->{
                _callback.onRegistrationTokenReceived(token);
            });
        }

        // Sending needs a country, so until one has been stored the token is only reported to the
        // callback.
        if (TextUtils.isEmpty(_country)) {
            OmoteLog.e("国を登録する前にトークンを登録しようとしています。キャンセルしました。");
            return;
        }
        sendUidAndToken(token, _country);
    }

    /**
     * Same queued request and callback as setNotificationsEnabled, but without storing the flag in
     * PushPreference.
     */
    public void sendIsEnablePush(final boolean isEnabled) {
        pushApiQueue.append(omotenashi -> {
            omotenashi.sendIsEnablePush(isEnabled, ret -> {
                if(_callback !=null) {
                    new Handler(Looper.getMainLooper()).post(() -> {
                        _callback.onNotificationEnableChanged(PushCallback.Result.getResult(ret));
                    });
                }
            });
        });
    }

    /**
     * Sends the token and country to Omotenashi.
     *
     * @param deviceToken Token identifier
     * @param country country
     */
    public void sendUidAndToken(@NonNull String deviceToken, @NonNull String country) {
        sendUidAndTokenWithListener(deviceToken, country, null);
    }

    /**
     * Sends the token and country to Omotenashi.
     *
     * @param deviceToken Token identifier
     * @param country country
     * @param listener optional implementation of {@link EventApiListener}
     */
    final void sendUidAndTokenWithListener(@NonNull final String deviceToken, @NonNull final String country, @Nullable final EventApiListener listener) {
        // Both values must be non-empty, and TextUtils.isEmpty also treats null as empty; rejected
        // input leaves _token and _country unchanged.
        if(TextUtils.isEmpty(deviceToken) || TextUtils.isEmpty(country)) {
            OmoteLog.w("Invalid parameter: token = %s, country = %s (empty string)", deviceToken, country);
            return;
        }

        // The fields change before the queued send runs, so isNewToken already sees the new token
        // while the request is still waiting.
        _token = deviceToken;
        _country = country;

        pushApiQueue.append(omotenashi -> {
            // The send is posted to the main looper whatever thread the queue runs the action on.
            new Handler(Looper.getMainLooper()).post(() -> {
                omotenashi.sendUidAndToken(deviceToken, country, listener);
            });
        });
    }

    /**
     * Returns at once; updateCountry runs later from the main-looper message queue.
     */
    @MainThread
    void startPush(@NonNull final String country) {

        // wait for one second before updating the country
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            updateCountry(country);
        }, 1000);
    }

    /**
     * Fetches the FCM token from the stored FirebaseApp on the main looper and registers it
     * together with country; the listener reports success or failure through
     * onNotificationCountryChanged. It stops with a log if Firebase or its messaging component is
     * missing.
     */
    void updateCountry(@NonNull final String country) {

        new Handler(Looper.getMainLooper()).post(() -> {
            if(firebaseApp == null) {
                OmoteLog.e("Firebase is not initialized.");
                return;
            }

            // Messaging is taken from this FirebaseApp rather than the default one, so the named
            // instance from initialize is used when present.
            FirebaseMessaging firebaseMessaging = firebaseApp.get(FirebaseMessaging.class);

            if(firebaseMessaging == null) {
                OmoteLog.e("FirebaseMessaging is not initialized.");
                return;
            }

            firebaseMessaging.getToken()
                .addOnCompleteListener(new OnCompleteInstallListener() {
                    @Override
                    protected void onTokenReceived(@NonNull String token) {
                        // Checked before sendUidAndTokenWithListener overwrites _token; in the
                        // reverse order the new token would never count as new.
                        if(isNewToken(token) && _callback != null) {
                            new Handler(Looper.getMainLooper()).post(() ->{
                                _callback.onRegistrationTokenReceived(token);
                            });
                        }
                        sendUidAndTokenWithListener(token, country, ret -> {
                            if(_callback !=null) {
                                new Handler(Looper.getMainLooper()).post(() -> {
                                    _callback.onNotificationCountryChanged(PushCallback.Result.getResult(ret));
                                });
                            }
                        });
                    }
                });
        });
    }

    // schedules every stored local notification again
    public static void rescheduleLocalNotification(@NonNull Context context) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PushPreference.setLastCanExactAlarm(context);
        }

        // Each stored entry is scheduled again; a null entry means reading the pool failed, so the
        // store is recreated and the method returns without the cleanup at the end.
        NotificationPool notificationPool = new NotificationPool(context);

        notificationPool.printAllDB();
        Iterator<PushLocalDataModel> itr = notificationPool.getNotificationObjectListIterator();
        while(itr.hasNext()) {
            PushLocalDataModel pushObj = itr.next();
            if(pushObj == null) {
                OmoteLog.e("cursor may be broken.");
                notificationPool.recreateDB();
                return;
            }
            scheduleLocalNotification(context, pushObj);
        }

        // Passing null asks the pool for its passed-and-same removal with no reference entry, and
        // the stored exact-alarm state is deleted as well.
        removePassedAndSameNotification(context, null);
    }

    @NonNull
    public static String getLocalNotificationDescription(@NonNull Context context) {
        return new NotificationPool(context).getAllDBDescription();
    }

    static void removePassedAndSameNotification(@NonNull Context context, @Nullable PushLocalDataModel pushNotificationObj) {
        NotificationPool notificationPool = new NotificationPool(context);
        notificationPool.removePassedAndSameNotificationFromDB(pushNotificationObj);

        // Every pool cleanup through this method also deletes the stored exact-alarm state.
        PushPreference.deleteLastCanExactAlarm(context);
    }

    public static void scheduleLocalNotification(@NonNull Context context, @Nullable String uId, @NonNull String title, @NonNull Calendar pickupTime, @NonNull String message, @NonNull LocalNotificationPriority priority, int badgeNum, @Nullable String bigImagePath, @NonNull String jsonEtc) {

        NotificationPool notificationPool = new NotificationPool(context);

        // The pool assigns the stored model, including its id; add returns null for parameters it
        // rejects, and then nothing is scheduled.
        PushLocalDataModel pushObj
                = notificationPool.add(
                        uId,
                        title,
                        pickupTime,
                        message,
                        priority,
                        badgeNum,
                        bigImagePath,
                        jsonEtc);

        if(pushObj == null) {
            OmoteLog.e("Invalid Parameter");
            return;
        }

        scheduleLocalNotification(context, pushObj);
    }
    /**
     * From S a PendingIntent must declare its mutability, so FLAG_IMMUTABLE is OR-ed in; older
     * versions get the flags unchanged.
     */
    private static int getIntentFlags(int originalFlags) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return originalFlags;
        }
        return originalFlags | PendingIntent.FLAG_IMMUTABLE;
    }

    @SuppressLint("MissingPermission")
    private static void scheduleLocalNotification(@NonNull Context context, @NonNull PushLocalDataModel pushObj) {

        String uId = pushObj.getId();
        LocalNotificationPriority priority = pushObj.getLocalNotificationPriority();

        // Every PendingIntent here uses request code 1, and extras don't count when PendingIntents
        // are matched, so this id-based action is what keeps each notification's alarm distinct.
        String action = NotificationAction.getLocalNotificationActionWithLabel(uId);
        Intent intent = new Intent(context, PushLocalNotificationReceiver.class);
        String envelopJsonString = pushObj.getJsonData().toString();
        intent.setAction(action);
        intent.putExtra("LOCAL_DATA_KEY", envelopJsonString);
        // set PendingIntent
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, intent,  getIntentFlags(PendingIntent.FLAG_CANCEL_CURRENT));

        // set AlarmManager
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // If the target SDK can't be read, no alarm is set, although the entry stays in the pool.
        int targetSdkVersion;
        try {
            targetSdkVersion = getTargetSdkVersion(context);
        } catch (Exception e) {
            return;
        }

        // store the current exact alarm permission state
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PushPreference.setLastCanExactAlarm(context);
        }

        // S device and S target: exact alarms only with the permission, inexact ones otherwise.
        // Any other device from M, including S devices with an older target, gets exact alarms,
        // and below M only setExact is used. Wherever they are available, HIGH uses the
        // AllowWhileIdle variants. Example: an S device, target 33, no permission and HIGH
        // priority lead to setAndAllowWhileIdle.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) && (targetSdkVersion >= Build.VERSION_CODES.S)) {
            if (canScheduleExactAlarms(context)) {
                if( priority
                        .equals(LocalNotificationPriority.PRIORITY_HIGH) ) {
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, pushObj.getTimeInMillis(), pendingIntent);
                }
                else {
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, pushObj.getTimeInMillis(), pendingIntent);
                }
            }else{
                OmoteLog.i("Local Notification don't have SCHEDULE_EXACT_ALARM permission");
                if( priority
                        .equals(LocalNotificationPriority.PRIORITY_HIGH) ) {
                    alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, pushObj.getTimeInMillis(), pendingIntent);
                }
                else {
                    alarmManager.set(AlarmManager.RTC_WAKEUP, pushObj.getTimeInMillis(), pendingIntent);
                }
            }
        }else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (priority
                    .equals(LocalNotificationPriority.PRIORITY_HIGH)) {
                OmoteLog.i("Local Notification HIGH");
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, pushObj.getTimeInMillis(), pendingIntent);
            } else {
                OmoteLog.i("Local Notification NORMAL");
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, pushObj.getTimeInMillis(), pendingIntent);
            }
        } else {
            OmoteLog.i("Local Notification NORMAL");
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, pushObj.getTimeInMillis(), pendingIntent);
        }
    }

    /**
     * FLAG_NO_CREATE returns null instead of creating a PendingIntent, so only an existing one is
     * cancelled; the pool entry whose id is taken from the action is removed either way.
     */
    public static void completeLocalNotification(@NonNull Context context, @NonNull String action) {
        Intent intent = new Intent(context, PushLocalNotificationReceiver.class);
        intent.setAction(action);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, intent, getIntentFlags(PendingIntent.FLAG_NO_CREATE));
        if (pendingIntent != null) {
            pendingIntent.cancel();
        }
        new NotificationPool(context).removeNotificationFromDB(NotificationAction.getLocalNotificationLabelFromAction(action));
    }

    /**
     * The pool entry is removed even when no alarm is pending; true only when a matching
     * PendingIntent existed and was cancelled both on its own and in AlarmManager.
     */
    public static boolean cancelLocalNotification(@NonNull Context context, @NonNull String uId) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        String action = NotificationAction.getLocalNotificationActionWithLabel(uId);

        Intent intent = new Intent(context, PushLocalNotificationReceiver.class);
        intent.setAction(action);

        new NotificationPool(context).removeNotificationFromDB(uId);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, intent, getIntentFlags(PendingIntent.FLAG_NO_CREATE));
        if (pendingIntent != null) {
            pendingIntent.cancel();
            alarmManager.cancel(pendingIntent);
            return true;
        }
        return false;
    }

    /**
     * Cancels each stored alarm, then clears the pool; a null entry recreates the store and
     * returns before removeAllNotification.
     */
    public static void cancelAllLocalNotification(@NonNull Context context) {
        NotificationPool notificationPool = new NotificationPool(context);

        Iterator<PushLocalDataModel> itr = notificationPool.getNotificationObjectListIterator();
        while(itr.hasNext()) {
            PushLocalDataModel pushObj = itr.next();
            if(pushObj == null) {
                OmoteLog.e("cursor may be broken.");
                notificationPool.recreateDB();
                return;
            }
            cancelLocalNotification(context, pushObj.getId());
        }

        notificationPool.removeAllNotification();
    }

    // Process when launched by push notification
    @UiThread
    void processIntent(@NonNull Context context) {
        // Requires initialize to have run; the later posts use _callback without checking it
        // again.
        if (_callback == null) {
            OmoteLog.w("PushInternal is not initialized.");
            return;
        }

        // When the app opts in and the stored state says so, all local notifications are scheduled
        // again during the launch.
        if (doRescheduleOnExactAlarmPermissionStateChanged(context)) {
            if(PushPreference.isNeedToReScheduleLocalNotification(context)) {
                rescheduleLocalNotification(context);
            }
        }

        AppLauncherActivity.IntentHolder intentHolder = AppLauncherActivity.IntentHolder.getInstance();
        Intent intent = intentHolder.popIntent(); // the held intent is consumed here
        if(intent == null){
            OmoteLog.v("Application is not launched by notification.");
            return;
        }

        // The "action" extra decides between remote and local handling through NotificationType.
        String action = intent.getStringExtra("action");

        NotificationType.Type notificationType = NotificationType.getNotificationTypeFromAction(action);

        if (notificationType == NotificationType.Type.Remote) {

            OmoteLog.v("Application is launched by remote notification: %s", intent.toString());

            try {
                // A remote launch without an "extra" extra is ignored without any log.
                if(intent.hasExtra("extra")) {
                    JSONObject extrasJson = new JSONObject(intent.getStringExtra("extra"));
                    PushRemoteDataModel pushRemoteDataModel = new PushRemoteDataModel(extrasJson);
                    new Handler(Looper.getMainLooper()).post(() -> {
                        _callback.onLaunchFromRemotePushNotification(pushRemoteDataModel, extrasJson);
                    });
                    try {
                        // The id string is parsed into the int that NotificationManager uses; a
                        // non-numeric id is only logged.
                        removeNotification(context, Integer.parseInt(pushRemoteDataModel.getNotificationId()));
                    } catch (NumberFormatException e) {
                        OmoteLog.e("Notification ID (%s) should be an integer.", pushRemoteDataModel.getNotificationId());
                    }

                    // The launch report is queued until an Omotenashi instance is available.
                    pushApiQueue.append(omotenashi ->{
                        omotenashi.sendLaunchFromNotification(
                                pushRemoteDataModel.getMessageId(),
                                pushRemoteDataModel.getMessage(),
                                pushRemoteDataModel.getExtra());
                    });
                }
            } catch (JSONException | ParseException e) {
                OmoteLog.printStackTrace(e);
            }
        } else if (notificationType == NotificationType.Type.Local) {
            OmoteLog.v("Application is launched by local notification: %s", intent.toString());
            try {
                // Local launches carry the model JSON under the "envelop" extra.
                JSONObject envJson = new JSONObject(intent.getStringExtra("envelop"));
                PushLocalDataModel pushLocalDataModel = new PushLocalDataModel(envJson);
                new Handler(Looper.getMainLooper()).post(() -> {
                    _callback.onLaunchFromLocalNotification(pushLocalDataModel);
                });
                try {
                    removeNotification(context, Integer.parseInt(pushLocalDataModel.getNotificationId()));
                } catch (NumberFormatException e) {
                    OmoteLog.e("Notification ID (%s) should be an integer.", pushLocalDataModel.getNotificationId());
                }
            } catch (JSONException e) {
                OmoteLog.printStackTrace(e);
            }
        } else {
            OmoteLog.e("PushInternal Invalid NotificationType");
        }
    }

    private void removeNotification(@NonNull Context context, int notificationId) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notificationId);
    }

    @Nullable
    public static NotificationManager getManager(@NonNull Context context) {
        return (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * The channel name comes from ConfigModel.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private static void createNotificationChannel(@NonNull Context context) {
        ConfigModel configModel = new ConfigModel(context);
        String channelName = configModel.getNotificationChannelName();
        createNotificationChannel(context, channelName);
    }

    /**
     * Every failure becomes IllegalStateException, so callers catch one type and treat it as do
     * nothing or return false.
     */
    static int getTargetSdkVersion(@NonNull Context context) throws IllegalStateException{
        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
            if (applicationInfo == null) {
                throw new IllegalStateException("can not get PackageManager");
            }
            return applicationInfo.targetSdkVersion;
        }catch (PackageManager.NameNotFoundException e) {
            OmoteLog.printStackTrace(e);
            throw new IllegalStateException("there is no Package");
        }catch (Exception e) {
            OmoteLog.printStackTrace(e);
            throw new IllegalStateException("there is no PackageManager");
        }
    }
    private static void createNotificationChannel(@NonNull Context context, @NonNull String notificationChannelName) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        int targetSdkVersion;
        try {
            targetSdkVersion = getTargetSdkVersion(context);
        } catch (Exception e) {
            return;
        }

        // Apps targeting below O don't use channels, so none is created.
        if( targetSdkVersion < Build.VERSION_CODES.O) {
            return;
        }

        // The id "default" matches the channel id that PushLocalNotifier sets on its builders;
        // creating a channel whose id already exists updates it instead of adding a second one.
        NotificationChannel channel = new NotificationChannel("default",
                notificationChannelName, NotificationManager.IMPORTANCE_DEFAULT);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        NotificationManager nm = getManager(context);
        if(nm == null){
            OmoteLog.e("notificationManager is null");
            return;
        }
        nm.createNotificationChannel(channel);
    }

    /**
     * Adapts the FCM token Task: on success it posts to the main looper and calls onTokenReceived
     * only for a non-null, non-empty token; on failure it only logs, with the exception message
     * when there is one.
     */
    abstract static class OnCompleteInstallListener implements OnCompleteListener<String> {
        @Override
        public void onComplete(@NonNull Task<String> task) {
            if(task.isSuccessful()) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    String token = task.getResult();
                    if(token != null && !token.isEmpty()) {
                        onTokenReceived(token);
                    }
                });
            } else {
                Exception exception = task.getException();
                if(exception == null) {
                    OmoteLog.e("FCM token is not registered.");
                } else {
                    final String message = exception.getMessage();
                    OmoteLog.e(
                            "FCM token is not registered. (%s)",
                            (message == null) ? "no message" : message
                    );
                }
            }
        }

        protected abstract void onTokenReceived(@NonNull String token);
    }

    /**
     * TextUtils.equals treats two nulls as equal; while _token is still null, any non-null token
     * counts as new.
     */
    public boolean isNewToken(@NonNull String token) {
        return !TextUtils.equals(_token, token);
    }

    private static class PushHolder {
        private static final PushInternal instance = new PushInternal();
    }
}
