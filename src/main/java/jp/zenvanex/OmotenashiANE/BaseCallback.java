/*
 * Holds the result of an unregister request and relays it to the ActionScript side in two steps.
 * onUnregistered records the outcome and fires an asynchronous status event, and the ActionScript
 * listener then calls getUnregisterResult to read it back as an UnregisterInfo object.
 * getFcmVersion wraps the version reported by the Omotenashi instance in an FCMVersionInfo object.
 */
package jp.zenvanex.OmotenashiANE;

import androidx.annotation.NonNull;

import com.adobe.fre.FREASErrorException;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FRENoSuchNameException;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.fre.FREWrongThreadException;

import jp.zenvanex.omotenashi.core.Omotenashi;

class BaseCallback {
    private static final String OMOTE_EVENT_CODE_UNREGISTER = "OmoteUnregister";
    private static final String OMOTE_EVENT_LEVEL_UNREGISTER = "OmoteUnregisterReceived";
    private static final String OMOTE_EVENT_LEVEL_CALLBACK_OK = "OmoteCallbackOK";
    private static final String OMOTE_EVENT_LEVEL_CALLBACK_NG = "OmoteCallbackNG";
    private static final String ACTIONS_SCRIPT_CLASS_NAME_UNREGISTER_INFO = "jp.zenvanex.OmotenashiANE.UnregisterInfo";
    private static final String ACTIONS_SCRIPT_CLASS_NAME_FCMVERSION = "jp.zenvanex.OmotenashiANE.FCMVersionInfo";

    @NonNull
    private final FREContext context;

    @NonNull
    private final Omotenashi omotenashi;

    /**
     * Defaults to false, so reading the result before any onUnregistered call reports
     * OmoteCallbackNG.
     */
    private boolean lastUnregisterResult;

    BaseCallback(@NonNull FREContext context, @NonNull Omotenashi omotenashi) {
        this.context = context;
        this.omotenashi = omotenashi;
    }

    public void onUnregistered(boolean unregisterResult) {
        // Stored before the event is dispatched, so the value is already in place when the
        // listener reacts and calls getUnregisterResult.
        this.lastUnregisterResult = unregisterResult;
        this.context.dispatchStatusEventAsync(OMOTE_EVENT_CODE_UNREGISTER, OMOTE_EVENT_LEVEL_UNREGISTER);
    }

    public FREObject getUnregisterResult() throws
            FREASErrorException,
            FRETypeMismatchException,
            FRENoSuchNameException,
            FREInvalidObjectException,
            FREWrongThreadException {
        // The outcome reaches the UnregisterInfo constructor as the string OmoteCallbackOK or
        // OmoteCallbackNG, not as a boolean.
        return FREObject.newObject(
                ACTIONS_SCRIPT_CLASS_NAME_UNREGISTER_INFO,
                 new FREObject[]{
                         FREObject.newObject(lastUnregisterResult ? OMOTE_EVENT_LEVEL_CALLBACK_OK : OMOTE_EVENT_LEVEL_CALLBACK_NG)
                 }
        );
    }

    @NonNull
    public FREObject getFcmVersion() throws
            FRETypeMismatchException,
            FREWrongThreadException,
            FREASErrorException,
            FRENoSuchNameException,
            FREInvalidObjectException {
        return FREObject.newObject(
            ACTIONS_SCRIPT_CLASS_NAME_FCMVERSION,
                new FREObject[]{FREObject.newObject(omotenashi.getFcmVersion())}
        );
    }
}
