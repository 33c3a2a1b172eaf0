/*
 * Exposes the push and local-notification operations of the shared OmotenashiController to the AIR
 * runtime as named FREFunction entries. initialize obtains the controller for this context's
 * Activity and registers this context as the push callback, which the data-model and token getters
 * later read from. Each function object unpacks its FREObject arguments into Java strings, ints or
 * booleans and forwards them in order; getFunc then publishes the objects under the same names
 * they were built with. Calls with nothing to return answer null, and calls with too few arguments
 * are ignored rather than reported as errors.
 */
package jp.zenvanex.OmotenashiANE;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import java.util.HashMap;
import java.util.Map;

import jp.zenvanex.OmotenashiANE.fre.AbstractContext;
import jp.zenvanex.OmotenashiANE.fre.AbstractFunction;

public class OmotenashiPushContext extends AbstractContext {

    /**
     * Assigned in initialize; every function dereferences it, so they depend on initialize having
     * run first.
     */
    private OmotenashiController mController;

    @Override
    protected void initialize() {
        // Returns the shared controller, which stays bound to the Activity of whichever context
        // requested it first.
        mController = OmotenashiController.getInstance(getActivity());
        // Replaces any push callback set by an earlier push context, so the most recent context
        // receives push events.
        mController.setupPushCallback(this);
    }

    @NonNull
    protected OmotenashiController getController() {
        return mController;
    }

    /**
     * Arguments in order are API key, project id, application id and GCM sender id, matching the
     * FirebaseOptions fields set in the controller.
     */
    private final AbstractFunction functionInitializeOmotenashi = new AbstractFunction(4, "initializeOmotenashi") {
        @Override
        @Nullable
        protected FREObject call(@Nullable FREObject[] args) throws Exception {
            // The guard covers only a missing or short array; a null element throws
            // NullPointerException out of call, and a non-string element makes getAsString throw.
            if (args != null && args.length >= 4) {
                mController.initializeOmotenashi(args[0].getAsString(),
                                                 args[1].getAsString(),
                                                 args[2].getAsString(),
                                                 args[3].getAsString());
            }
            return null;
        }
    };

    /**
     * Takes no arguments and lets the controller initialize Push without explicit FirebaseOptions.
     */
    private final AbstractFunction functionInitializeOmotenashiByDefault = new AbstractFunction(0, "initializeOmotenashiByDefault") {
        @Override
        @Nullable
        protected FREObject call(@Nullable FREObject[] args) {
            mController.initializeOmotenashiByDefault();
            return null;
        }
    };

    private final AbstractFunction functionStartPush = new AbstractFunction(1, "startPush") {
        @Override
        @Nullable
        protected FREObject call(@Nullable FREObject[] args) throws Exception {
            // The controller posts the work to the UI thread, so this call returns before the push
            // start has run.
            if (args != null && args.length >= 1) {
                mController.startPush(args[0].getAsString());
            }
            return null;
        }
    };

    private final AbstractFunction functionSendUidAndToken = new AbstractFunction(2, "sendUidAndToken") {
        @Override
        @Nullable
        protected FREObject call(@Nullable FREObject[] args) throws Exception {
            // Argument order is token first, then country.
            if (args != null && args.length >= 2) {
                mController.sendUidAndToken(args[0].getAsString(), args[1].getAsString());
            }
            return null;
        }
    };

    private final AbstractFunction functionUpdateCountry = new AbstractFunction(1, "updateCountry") {
        @Override
        @Nullable
        protected FREObject call(@Nullable FREObject[] args) throws Exception {
            if (args != null && args.length >= 1) {
                mController.updateCountry(args[0].getAsString());
            }
            return null;
        }
    };

    /**
     * Arguments in order are identifier, delay in milliseconds, title, priority value, badge count
     * and body.
     */
    private final AbstractFunction functionScheduleLocalNotificationByMsec = new AbstractFunction(6, "scheduleLocalNotificationByMsec") {
        @Override
        @Nullable
        protected FREObject call(@Nullable FREObject[] args) throws Exception {
            if (args != null && args.length >= 6) {
                // The body is the only argument with a null fallback, becoming an empty string,
                // and the controller cuts the delay down to whole seconds, e.g. 2999 gives 2
                // seconds.
                mController.scheduleLocalNotificationByMsec(args[0].getAsString(),
                                                            args[1].getAsInt(),
                                                            args[2].getAsString(),
                                                            args[3].getAsInt(),
                                                            args[4].getAsInt(),
                                                            args[5] == null ? "" : args[5].getAsString());
            }
            return null;
        }
    };

    private final AbstractFunction functionCancelLocalNotification = new AbstractFunction(1, "cancelLocalNotification") {
        @Override
        @Nullable
        protected FREObject call(@Nullable FREObject[] args) throws Exception {
            if (args != null && args.length >= 1) {
                mController.cancelLocalNotification(args[0].getAsString());
            }
            return null;
        }
    };

    private final AbstractFunction functionCancelAllLocalNotification = new AbstractFunction(0, "cancelAllLocalNotification") {
        @Override
        @Nullable
        protected FREObject call(@Nullable FREObject[] args) {
            mController.cancelAllLocalNotification();
            return null;
        }
    };

    private final AbstractFunction functionSetNotificationsEnabled = new AbstractFunction(1, "setNotificationsEnabled") {
        @Override
        @Nullable
        protected FREObject call(@Nullable FREObject[] args) throws Exception {
            if (args != null && args.length >= 1) {
                // Read as an AIR Boolean; a value of another type makes getAsBool throw.
                mController.setNotificationsEnabled(args[0].getAsBool());
            }
            return null;
        }
    };

    private final AbstractFunction functionIsNotificationsEnabled = new AbstractFunction(0, "isNotificationsEnabled") {
        @Override
        @Nullable
        protected FREObject call(@Nullable FREObject[] args) throws Exception {
            // Returns the one-element array holding a PushInfo object, built on the calling thread
            // rather than posted.
            return mController.isNotificationsEnabled();
        }
    };

    private final AbstractFunction functionFocus = new AbstractFunction(0, "focus") {
        @Override
        @Nullable
        protected FREObject call(@Nullable FREObject[] args) {
            // Lets the AIR side ask for the current intent to be processed again, e.g. after the
            // app regains focus.
            mController.focus();
            return null;
        }
    };

    private final AbstractFunction functionGetPushRemoteDataModel = new AbstractFunction(0, "getPushRemoteDataModel") {
        @Override
        @Nullable
        protected FREObject call(@Nullable FREObject[] args) throws Exception {
            // Supplied by the push callback that initialize registered, so it is available once
            // this context exists.
            return mController.getPushRemoteDataModel();
        }
    };

    private final AbstractFunction functionGetPushLocalDataModel = new AbstractFunction(0, "getPushLocalDataModel") {
        @Override
        @Nullable
        protected FREObject call(@Nullable FREObject[] args) throws Exception {
            return mController.getPushLocalDataModel();
        }
    };

    private final AbstractFunction functionGetToken = new AbstractFunction(0, "getToken") {
        @Override
        @Nullable
        protected FREObject call(@Nullable FREObject[] args) throws Exception {
            return mController.getToken();
        }
    };

    private final AbstractFunction functionGetErrorDetail = new AbstractFunction(1, "getErrorDetail") {
        @Override
        @Nullable
        protected FREObject call(@Nullable FREObject[] args) throws Exception {
            if (args != null && args.length >= 1) {
                // The lookup is static on the controller side, so it needs no initialized push
                // state; without an argument the answer is null.
                return mController.getErrorDetail(args[0].getAsString());
            }
            return null;
        }
    };

    private final AbstractFunction functionCanScheduleExactAlarms = new AbstractFunction(0, "canScheduleExactAlarms") {
        @Override
        @Nullable
        protected FREObject call(@Nullable FREObject[] args) throws Exception {
            // Answers an AIR Boolean, which is false when the Activity is gone.
            return mController.canScheduleExactAlarms();
        }
    };

    private final AbstractFunction functionIsNotificationAuthorized = new AbstractFunction(0, "isNotificationAuthorized") {
        @Override
        @Nullable
        protected FREObject call(@Nullable FREObject[] args) throws Exception {
            // Answers an AIR Boolean, which is false when the Activity is gone.
            return mController.isNotificationAuthorized();
        }
    };

    private final AbstractFunction functionRescheduleLocalNotification = new AbstractFunction(0, "rescheduleLocalNotification") {
        @Override
        @Nullable
        protected FREObject call(@Nullable FREObject[] args) {
            // Runs on the calling thread; when the Activity is gone the controller only logs a
            // warning.
            mController.rescheduleLocalNotification();
            return null;
        }
    };

    private final AbstractFunction functionOpenExactAlarmSettings = new AbstractFunction(0, "openExactAlarmSettings") {
        @Override
        @Nullable
        protected FREObject call(@Nullable FREObject[] args) {
            mController.openExactAlarmSettings();
            return null;
        }
    };

    private final AbstractFunction functionRequestNotificationPermission = new AbstractFunction(0, "requestNotificationPermission") {
        @Override
        @Nullable
        protected FREObject call(@Nullable FREObject[] args) {
            // On releases below API 33 the controller requests nothing.
            mController.requestPermission();
            return null;
        }
    };

    @Override
    @NonNull
    protected Map<String, FREFunction> getFunc() {
        // Keys are the names the AIR side calls through this context and match the names given to
        // the function objects; a function not added here cannot be called, and a repeated key
        // would keep only the last entry.
        Map<String, FREFunction> m = new HashMap<>();
        m.put("initializeOmotenashi", functionInitializeOmotenashi);
        m.put("initializeOmotenashiByDefault", functionInitializeOmotenashiByDefault);
        m.put("startPush", functionStartPush);
        m.put("sendUidAndToken", functionSendUidAndToken);
        m.put("updateCountry", functionUpdateCountry);
        m.put("scheduleLocalNotificationByMsec", functionScheduleLocalNotificationByMsec);
        m.put("cancelLocalNotification", functionCancelLocalNotification);
        m.put("cancelAllLocalNotification", functionCancelAllLocalNotification);
        m.put("setNotificationsEnabled", functionSetNotificationsEnabled);
        m.put("isNotificationsEnabled", functionIsNotificationsEnabled);
        m.put("focus", functionFocus);
        m.put("getPushRemoteDataModel", functionGetPushRemoteDataModel);
        m.put("getPushLocalDataModel", functionGetPushLocalDataModel);
        m.put("getToken", functionGetToken);
        m.put("getErrorDetail", functionGetErrorDetail);
        m.put("canScheduleExactAlarms", functionCanScheduleExactAlarms);
        m.put("isNotificationAuthorized", functionIsNotificationAuthorized);
        m.put("rescheduleLocalNotification", functionRescheduleLocalNotification);
        m.put("openExactAlarmSettings", functionOpenExactAlarmSettings);
        m.put("requestNotificationPermission", functionRequestNotificationPermission);
        return m;
    }

    public static void requestPermission() {
    }
}
