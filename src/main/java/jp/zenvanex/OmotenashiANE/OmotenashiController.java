/*
 * Bridges calls from the AIR-side extension contexts to the Omotenashi core and the Push API on
 * Android, through one process-wide instance created on first request. The Activity is held only
 * through a weak reference, so each entry point resolves it first and skips its work when it is
 * gone. Fire-and-forget operations are posted to the Activity's UI thread, while getters build
 * FREObject results on the calling thread from the callbacks that contexts install through
 * setupBaseCallback and setupPushCallback. Those setup calls must come before any method that
 * reads baseCallback or pushCallback, because those reads throw NullPointerException while the
 * field is still null.
 */
package jp.zenvanex.OmotenashiANE;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adobe.fre.FREASErrorException;
import com.adobe.fre.FREArray;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FRENoSuchNameException;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.fre.FREWrongThreadException;
import com.google.firebase.FirebaseOptions;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Objects;

import jp.zenvanex.OmotenashiANE.fre.AbstractContext;
import jp.zenvanex.omotenashi.core.OmoteLog;
import jp.zenvanex.omotenashi.core.Omotenashi;
import jp.zenvanex.omotenashi.push.LocalNotificationPriority;
import jp.zenvanex.omotenashi.push.Push;

public class OmotenashiController {
    @NonNull
    private final Omotenashi omotenashi;

    /**
     * Fully qualified ActionScript class name that isNotificationsEnabled instantiates around its
     * boolean result.
     */
    private static final String OMOTE_PUSHINFO_SIGNATURE = "jp.zenvanex.OmotenashiANE.PushInfo";

    /**
     * Weak so the long-lived singleton does not keep a finished Activity reachable; once it is
     * cleared, posted actions are dropped and the activity-based queries answer false.
     */
    @NonNull
    private final WeakReference<Activity> activity;

    /**
     * Set by the first getInstance call and never reset, so it lives for the rest of the process.
     */
    @Nullable
    private static OmotenashiController instance;

    /**
     * Null until setupBaseCallback runs; unregister, getUnregisterResult and getFcmVersion throw
     * NullPointerException before then, and a later setup call replaces the earlier callback.
     */
    @Nullable
    private BaseCallback baseCallback;

    /**
     * Null until setupPushCallback runs; both initialize methods and the push data getters throw
     * NullPointerException before then.
     */
    @Nullable
    private NotificationCallback pushCallback;

    /**
     * Synchronized so that concurrent first calls create only one instance; the Activity argument
     * matters only on that first call, e.g. getInstance(a1) then getInstance(a2) both return the
     * object bound to a1.
     */
    @NonNull
    static synchronized OmotenashiController getInstance(@NonNull Activity activity) {
        if(instance == null) {
            instance = new OmotenashiController(activity);
        }
        return instance;
    }

    private OmotenashiController(@NonNull Activity activity) {
        this.activity = new WeakReference<>(activity);
        // Passing the application context rather than the Activity keeps the core object
        // independent of the Activity's lifetime.
        omotenashi = new Omotenashi(activity.getApplicationContext(), new PlatformAirInfoProvider());
    }

    void setupBaseCallback(@NonNull AbstractContext context) {
        baseCallback = new BaseCallback(context, omotenashi);
    }

    void setupPushCallback(@NonNull AbstractContext context) {
        pushCallback = new NotificationCallback(context);
    }

    // Base

    public void sendConversion(@NonNull String appViewerId) {
        runOnUiThread(activity -> omotenashi.sendConversion(appViewerId));
    }

    public void sendSession(@Nullable  String sessionKey, @Nullable  String sessionValue) {
        runOnUiThread(activity -> omotenashi.sendSession(sessionKey, sessionValue));
    }

    public void setDebugLogEnabled(boolean enabled) {
        runOnUiThread(activity -> Omotenashi.setDebugLogEnabled(enabled));
    }
    public void unregister(boolean isLocalOnly) {
        // requireNonNull runs inside the posted lambda on the UI thread, so a missing base
        // callback throws there rather than in the caller, and the callback installed at that
        // moment is the one that receives the unregister result.
        runOnUiThread(activity -> omotenashi.unregister(isLocalOnly, Objects.requireNonNull(baseCallback)::onUnregistered));
    }
    @NonNull
    public FREObject getUnregisterResult() throws FREASErrorException, FRETypeMismatchException, FRENoSuchNameException, FREInvalidObjectException, FREWrongThreadException  {
        // Read synchronously on the calling thread rather than posted, so it reflects whatever the
        // callback holds at the time of the call.
        return Objects.requireNonNull(baseCallback).getUnregisterResult();
    }
    public void setSandbox(boolean isSandbox) {
        runOnUiThread(activity -> omotenashi.setSandbox(isSandbox));
    }

    @NonNull
    public FREObject getFcmVersion() throws FRETypeMismatchException, FREWrongThreadException, FREASErrorException, FRENoSuchNameException, FREInvalidObjectException {
        return Objects.requireNonNull(baseCallback).getFcmVersion();
    }

    @Nullable
    public FREObject getErrorDetail(@NonNull String errorCodeStr) throws FRETypeMismatchException, FREWrongThreadException, FREASErrorException, FRENoSuchNameException, FREInvalidObjectException {
        // Static lookup that uses no instance state, so it works even before any callback is set
        // up.
        return NotificationCallback.getFREErrorDetail(errorCodeStr);
    }

    // Push

    public void initializeOmotenashi(@NonNull String apiKey,
                                     @NonNull String projectId,
                                     @NonNull String applicationId,
                                     @NonNull String gcmSenderId) {
        OmoteLog.d("initializeOmotenashi start");
        // Runs on the calling thread rather than being posted, so Push is initialized before this
        // method returns.
        Activity activity = this.activity.get();
        if (activity == null) {
            OmoteLog.w("Firebase is not initialized due to null activity");
            return;
        }

        Context applicationContext = activity.getApplicationContext();

        // The four strings become the FirebaseOptions for Push; pushCallback is checked after the
        // options are built, so a missing callback throws before Push.initialize is reached.
        Push.initialize(applicationContext,
                new FirebaseOptions.Builder()
                        .setApiKey(apiKey)
                        .setProjectId(projectId)
                        .setApplicationId(applicationId)
                        .setGcmSenderId(gcmSenderId)
                        .build(),
                Objects.requireNonNull(pushCallback),
                omotenashi
        );
        // Processes the launching intent right after initialization; focus repeats this step later
        // for intents that arrive while running.
        Push.processIntent(applicationContext);
        OmoteLog.d("initializeOmotenashi finish");
    }

    public void initializeOmotenashiByDefault() {
        Activity activity = this.activity.get();
        if (activity == null) {
            OmoteLog.w("Firebase is not initialized due to null activity");
            return;
        }

        Context applicationContext = activity.getApplicationContext();

        // Passes no explicit FirebaseOptions and leaves the choice of configuration to
        // Push.initialize; the callback rule and the intent step match initializeOmotenashi.
        Push.initialize(applicationContext,
                null,
                Objects.requireNonNull(pushCallback),
                omotenashi);
        Push.processIntent(applicationContext);
    }

    public void startPush(@NonNull String country) {
        runOnUiThread(activity -> Push.startPush(country));
    }

    public void sendUidAndToken(@NonNull String token, @NonNull String country) {
        runOnUiThread(activity -> Push.sendUidAndToken(token, country));
    }

    public void updateCountry(@NonNull String country) {
        runOnUiThread(activity -> Push.updateCountry(country));
    }

    public void scheduleLocalNotificationByMsec(@NonNull String identifier,
                                                int timeIntervalMsec,
                                                @NonNull String title,
                                                int priority,
                                                int badge,
                                                @NonNull String body) {
        Calendar cal = Calendar.getInstance();
        // Integer division drops the milliseconds remainder, e.g. 90500 gives 90 seconds, while
        // any value from 0 to 999 schedules for the current time.
        cal.add(Calendar.SECOND, timeIntervalMsec / 1000);
        scheduleLocalNotification(identifier, cal, title, priority, badge, body);
    }

    public void scheduleLocalNotification(@NonNull String identifier,
                                          @NonNull Calendar fireDate,
                                          @NonNull String title,
                                          int priority,
                                          int badge,
                                          @NonNull String body) {
        // The application context comes from the Activity resolved when the action was posted, and
        // the integer priority is mapped through LocalNotificationPriority.PRIORITY_FROM_VALUE
        // before scheduling.
        runOnUiThread(activity -> Push.scheduleLocalNotification(activity.getApplicationContext(),
                null,
                identifier,
                fireDate,
                title,
                LocalNotificationPriority.PRIORITY_FROM_VALUE(priority),
                badge,
                null,
                body)
        );
    }

    public void cancelLocalNotification(@NonNull String identifier) {
        runOnUiThread(activity -> Push.cancelLocalNotification(activity.getApplicationContext(), identifier));
    }

    public void cancelAllLocalNotification() {
        runOnUiThread(activity -> Push.cancelAllLocalNotification(activity.getApplicationContext()));
    }

    public void setNotificationsEnabled(boolean enabled) {
        runOnUiThread(activity -> Push.setNotificationsEnabled(activity.getApplicationContext(), enabled));
    }

    public FREObject isNotificationsEnabled() throws FRETypeMismatchException, FREWrongThreadException, FREASErrorException, FRENoSuchNameException, FREInvalidObjectException {
        Activity activity = this.activity.get();
        // Short-circuits to false when the Activity is gone, without asking Push.
        boolean availability = (activity != null && Push.isRemoteNotificationEnabled(activity.getApplicationContext()));
        FREObject result = FREObject.newObject(availability);
        FREArray array = FREArray.newArray(1);
        // Wraps the boolean as the sole constructor argument of one PushInfo object inside a
        // one-element array, e.g. enabled gives [PushInfo(true)].
        array.setObjectAt(0, FREObject.newObject(OMOTE_PUSHINFO_SIGNATURE, new FREObject[] { result }));
        return array;
    }

    public void focus() {
        Activity activity = this.activity.get();
        if (activity != null) {
            // Re-processes the current intent so that a notification that brought the app back to
            // the foreground is handled.
            Push.processIntent(activity.getApplicationContext());
        }
    }

    @Nullable
    public FREObject getPushRemoteDataModel() throws FRETypeMismatchException, FREWrongThreadException, FREASErrorException, FRENoSuchNameException, FREInvalidObjectException {
        // Both data models and the token come from the push callback installed by
        // setupPushCallback.
        return Objects.requireNonNull(pushCallback).getFREPushRemoteDataModel();
    }

    @Nullable
    public FREObject getPushLocalDataModel() throws FRETypeMismatchException, FREWrongThreadException, FREASErrorException, FRENoSuchNameException, FREInvalidObjectException {
        return Objects.requireNonNull(pushCallback).getFREPushLocalDataModel();
    }

    @Nullable
    public FREObject getToken() throws FRETypeMismatchException, FREWrongThreadException, FREASErrorException, FRENoSuchNameException, FREInvalidObjectException {
        return Objects.requireNonNull(pushCallback).getFREToken();
    }

    /**
     * Checks if the app can schedule exact alarms.
     *
     * @return true if the app can schedule exact alarms, false if the activity is gone
     */
    @Nullable
    public FREObject canScheduleExactAlarms() throws FREWrongThreadException {
        Activity activity = this.activity.get();
        if (activity != null) {
          // Hands the Activity itself to Push, not its application context as most other calls do.
          boolean canScheduleExactAlarms = Push.canScheduleExactAlarms(activity);
          return FREObject.newObject(canScheduleExactAlarms);
        } else{
          OmoteLog.w("canScheduleExactAlarms: Activity has been destroyed.");
          return FREObject.newObject(false);
        }
    }

    /**
     * Reschedules the local notifications.
     */
    public void rescheduleLocalNotification() {
      Activity activity = this.activity.get();
      if (activity != null) {
        // Runs on the calling thread rather than being posted, and passes the Activity itself to
        // Push.
        Push.rescheduleLocalNotification(activity);
      } else {
        OmoteLog.w("rescheduleLocalNotification: Activity has been destroyed.");
      }
    }

    /**
     * Opens the system settings for exact alarm permission.
     */
    public void openExactAlarmSettings() {
        Activity activity = this.activity.get();
        if (activity != null) {
            Push.openExactAlarmSettings(activity);
        }
    }

    /**
     * Identifies this request in the Activity's permission result callback.
     */
    public static final int PERMISSIONS_REQUEST_CODE_POST_NOTIFICATION = 103;

    public void requestPermission(){
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so on older releases
        // nothing is requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            String[] permissions = new String[]{
                    android.Manifest.permission.POST_NOTIFICATIONS};
            Activity activity = this.activity.get();
            if (activity != null) {
                activity.requestPermissions(permissions, PERMISSIONS_REQUEST_CODE_POST_NOTIFICATION);
            }
        }
    }

    /**
     * Checks if notifications are authorized.
     *
     * @return true if notifications are authorized, false if the activity is gone
     */
    public FREObject isNotificationAuthorized() throws FREWrongThreadException {
        Activity activity = this.activity.get();
        if (activity != null) {
            boolean authorized = Push.isNotificationAuthorized(activity.getApplicationContext());
            return FREObject.newObject(authorized);
        }
        return FREObject.newObject(false);
    }

    /**
     * Resolves the Activity once when posting and captures it strongly in the posted lambda, so it
     * stays reachable until the action runs; when the reference is already cleared the action is
     * dropped without any log.
     */
    private void runOnUiThread(@NonNull ActivityThreadRunnable runnable) {
        Activity activity = this.activity.get();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                runnable.run(activity);
            });
        }
    }

    /**
     * Receives the Activity resolved at posting time, so actions need not resolve the weak
     * reference again.
     */
    private interface ActivityThreadRunnable {
        void run(@NonNull Activity activity);
    }
}
