package jp.zenvanex.OmotenashiANE;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.adobe.fre.FREASErrorException;
import com.adobe.fre.FREArray;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FRENoSuchNameException;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.fre.FREWrongThreadException;

import java.util.Calendar;

import jp.zenvanex.OmotenashiANE.fre.AbstractContext;
import jp.zenvanex.OmotenashiANE.fre.AbstractController;
import jp.zenvanex.omotenashi.OmoteLog;
import jp.zenvanex.omotenashi.push.LocalNotificationPriority;
import jp.zenvanex.omotenashi.push.Push;

/**
 * Push setup happens in the constructor. Most calls are posted to the UI thread, while the
 * FREObject getters run on the calling thread.
 */
@SuppressWarnings("unused")
public class OmotenashiPushController extends AbstractController {

    // Local/Remote PushInfo signature.
    private static final String OMOTE_PUSHINFO_SIGNATURE = "jp.zenvanex.OmotenashiANE.PushInfo";

    @NonNull
    private final NotificationCallback mPushCallback;

    public OmotenashiPushController(@NonNull AbstractContext context) {
        super(context);
        // Initialize this component
        mPushCallback = new NotificationCallback(context);
        // Push only ever receives the application context, never the activity itself.
        Context c = context.getActivity().getApplicationContext();

        // The callback is registered before the launch intent is processed, so anything
        // processIntent delivers has a receiver.
        Push.initialize(c, mPushCallback);
        Push.processIntent(c);
    }

    /**
     * Starts Push
     *
     * @param countryCode for example, "JP"
     */
    public void startPush(@NonNull final String countryCode) {
        // Posted to the UI thread. The push start happens after this method returns.
        getContext().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Push.startPush(getContext().getActivity().getApplicationContext(), countryCode);
            }
        });
    }

    /**
     * Sends UID and token
     *
     * @param registrationId the registration token
     * @param countryCode    for example, "JP"
     */
    public void sendUidAndToken(@NonNull final String registrationId, @NonNull final String countryCode) {
        getContext().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Push.sendUidAndToken(getContext().getActivity().getApplicationContext(),
                        registrationId, countryCode);
            }
        });
    }

    /**
     * Update self.country
     *
     * @param country for example, "JP"
     */
    public void updateCountry(@SuppressWarnings("SameParameterValue") @NonNull final String country) {
        getContext().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Push.updateCountry(getContext().getActivity().getApplicationContext(), country);
            }
        });
    }

    /**
     * scheduleLocalNotification
     *
     * @param message        the message for your user
     * @param milliseconds   Intervals(in milliseconds) from how long the this local notification
     *                       will be fired.
     * @param identifier     a unique identifier for each local notification
     * @param priority       A priority {@link jp.zenvanex.omotenashi.push.LocalNotificationPriority}
     * @param notificationId the notification id
     * @param extra          extra information
     */
    public void scheduleLocalNotificationByMsec(@NonNull final String message, final int milliseconds,
                                                @NonNull final String identifier, final int priority,
                                                final int notificationId,
                                                @NonNull final String extra) {

        // The time is computed when this method is called, not when the posted runnable runs.
        Calendar c = Calendar.getInstance();
        // Integer division truncates toward zero. 90500 ms adds 90 seconds, 999 ms adds 0 seconds,
        // and -1500 ms adds -1 second.
        c.add(Calendar.SECOND, milliseconds / 1000);
        scheduleLocalNotification(message, c, identifier, priority, notificationId, extra);
    }

    /**
     * scheduleLocalNotification
     *
     * @param message         the message for your user
     * @param calendar       the timing when the this local notification will be fired.
     * @param identifier      a unique identifier for each local notification
     * @param priority        a priority {@link jp.zenvanex.omotenashi.push.LocalNotificationPriority}
     * @param notificationId  the notification id
     * @param extra           extra information
     */
    public void scheduleLocalNotification(@NonNull final String message, @NonNull final Calendar calendar,
                                          @NonNull final String identifier,
                                          final int priority,
                                          final int notificationId,
                                          @NonNull final String extra) {

        // The Calendar is read only when the runnable runs, so a caller that changes it after this
        // call changes the firing time.
        getContext().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The int priority is converted with PRIORITY_FROM_VALUE. Two of the arguments are
                // always passed as null here.
                Push.scheduleLocalNotification(
                        getContext().getActivity().getApplicationContext(),
                        null,
                        message,
                        calendar,
                        identifier,
                        LocalNotificationPriority.PRIORITY_FROM_VALUE(priority),
                        notificationId,
                        null,
                        extra);
            }
        });
    }

    /**
     * Cancel a local notification specified by the identifier
     *
     * @param identifier the identifier of your local notification
     */
    public void cancelLocalNotification(@NonNull final String identifier) {

        getContext().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Push.cancelLocalNotification(
                        getContext().getActivity().getApplicationContext(), identifier);
            }
        });
    }

    /**
     * Cancel all local notifications your app scheduled before
     */
    public void cancelAllLocalNotification() {

        getContext().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Push.cancelAllLocalNotification(getContext().getActivity().getApplicationContext());
            }
        });
    }

    /**
     * Enable/Disable local/remote notifications for Android OS
     * @param enable Enables local/remote notifications if true.
     */
    public void setNotificationsEnabled(final boolean enable) {

        getContext().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Push.setNotificationsEnabled(getContext().getActivity().getApplicationContext(), enable);
            }
        });
    }

    /**
     * Returns whether this app can get notification.
     * @return FREArray that contains only one boolean FREObject
     *         true is returned if this local/remote notifications are allowed. Otherwise false is returned.
     */
    public FREObject isNotificationsEnabled() throws FRETypeMismatchException, FREWrongThreadException,
            FREASErrorException, FRENoSuchNameException, FREInvalidObjectException {
        // Built on the calling thread and returned directly rather than posted, because the
        // FREObjects are created here and handed straight back.
        final FREArray freArray = FREArray.newArray(1);
        boolean isEnabled = Push.isRemoteNotificationEnabled(getContext().getActivity().getApplicationContext());
        FREObject freIsEnabled = FREObject.newObject(isEnabled);
        // If the PushInfo object cannot be built, the error is logged and the one-element array is
        // returned with index 0 left unset.
        try {
            freArray.setObjectAt(0L, FREObject.newObject(OMOTE_PUSHINFO_SIGNATURE, new FREObject[]{freIsEnabled}));
        } catch (FRETypeMismatchException | FREWrongThreadException | FREASErrorException | FRENoSuchNameException | FREInvalidObjectException e) {
            OmoteLog.printStackTrace(e);
        }
        return freArray;
    }

    /**
     * Processes the current intent again when the app regains focus
     */
    public void focus() {

        // Runs synchronously on the calling thread, unlike the posted calls above.
        Push.processIntent(getContext().getActivity().getApplicationContext());
    }

    @Nullable
    public FREObject getPushRemoteDataModel() {
        // Conversion errors are logged and turn into a null return.
        try {
            return mPushCallback.getFREPushRemoteDataModel();
        } catch (FRETypeMismatchException | FREWrongThreadException | FREASErrorException | FRENoSuchNameException | FREInvalidObjectException e) {
            OmoteLog.printStackTrace(e);
        }
        return null;
    }

    @Nullable
    public FREObject getPushLocalDataModel() {
        try {
            return mPushCallback.getFREPushLocalDataModel();
        } catch (FRETypeMismatchException | FREWrongThreadException | FREASErrorException | FRENoSuchNameException | FREInvalidObjectException e) {
            OmoteLog.printStackTrace(e);
        }
        return null;
    }

    @Nullable
    public FREObject getToken() {
        try {
            return mPushCallback.getFREToken();
        } catch (FRETypeMismatchException | FREWrongThreadException | FREASErrorException | FRENoSuchNameException | FREInvalidObjectException e) {
            OmoteLog.printStackTrace(e);
        }
        return null;
    }
}
