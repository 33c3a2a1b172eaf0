/*
 * Native extension context that exposes Omotenashi controller operations to ActionScript under
 * string names. initialize fetches the controller for the current activity and registers this
 * context for base callbacks, and getFunc then builds the name-to-function table. Setter-style
 * functions forward their arguments and return null. getErrorDetail, getFcmVersion and
 * getUnregisterResult return ActionScript objects produced by the controller.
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

class OmotenashiBaseContext extends AbstractContext {
    @Nullable
    private OmotenashiController mController;

    @Override
    protected void initialize() {
        mController = OmotenashiController.getInstance(getActivity());
        // Registering this context gives the controller's base callback a context to dispatch
        // status events through, such as the unregister event.
        mController.setupBaseCallback(this);
    }

    @Override
    @NonNull
    protected Map<String, FREFunction> getFunc() {
        final Map<String, FREFunction> functionMap = new HashMap<>();

        functionMap.put("sendConversion", new AbstractFunction(1, "sendConversion") {
            @Nullable
            @Override
            protected FREObject call(@Nullable FREObject[] args) throws Exception {
                if (mController != null && args != null) {
                    mController.sendConversion(args[0].getAsString());
                }
                return null;
            }
        });

        functionMap.put("sendSession", new AbstractFunction(2, "sendSession") {
            @Nullable
            @Override
            protected FREObject call(@Nullable FREObject[] args) throws Exception {
                // Either argument may be null and is passed on as a null string rather than read;
                // with fewer than two arguments the call is skipped.
                if (mController != null && args != null && args.length >= 2) {
                    mController.sendSession(
                            (args[0] != null) ? args[0].getAsString() : null,
                            (args[1] != null) ? args[1].getAsString() : null);
                }

                return null;
            }
        });

        functionMap.put("setDebugLogEnabled", new AbstractFunction(1, "setDebugLogEnabled") {
            @Nullable
            @Override
            protected FREObject call(@Nullable FREObject[] args) throws Exception {
                if (mController != null && args != null) {
                    mController.setDebugLogEnabled(args[0].getAsBool());
                }

                return null;
            }
        });

        functionMap.put("unregister", new AbstractFunction(1, "unregister") {
            @Nullable
            @Override
            protected FREObject call(@Nullable FREObject[] args) throws Exception {
                // The call is skipped entirely when the argument is missing or null, rather than
                // defaulting to false.
                if (mController != null && args != null && args.length >= 1 && args[0] != null) {
                    mController.unregister(args[0].getAsBool());
                }

                return null;
            }
        });

        functionMap.put("setSandbox", new AbstractFunction(1, "setSandbox") {
            @Nullable
            @Override
            protected FREObject call(@Nullable FREObject[] args) throws Exception {
                if (mController != null && args != null && args.length >= 1) {
                    mController.setSandbox(args[0].getAsBool());
                }

                return null;
            }
        });

        // These three are fields created once with the context, so each getFunc call puts the same
        // instances into its new map.
        functionMap.put("getErrorDetail", functionGetErrorDetail);
        functionMap.put("getFcmVersion", functionGetFcmVersion);
        functionMap.put("getUnregisterResult", functionGetUnregisterResult);

        return functionMap;
    }

    /**
     * Unlike the setters above, these field functions use mController without a null check, so
     * they depend on initialize having run first.
     */
    @NonNull
    private final AbstractFunction functionGetErrorDetail =  new AbstractFunction(1, "getErrorDetail"){
            @Nullable
            @Override
            protected FREObject call(@Nullable FREObject[] args) throws Exception {
                // A missing id returns null without reaching the controller.
                if (args == null || args.length < 1) {
                    return null;
                }

                return mController.getErrorDetail(args[0].getAsString());
            }
        };

    private final AbstractFunction functionGetFcmVersion = new AbstractFunction(0, "getFcmVersion") {
        @Nullable
        @Override
        protected FREObject call(@Nullable FREObject[] args) throws Exception {
            // Takes no arguments; the version text comes from the controller and arrives wrapped
            // in an FCMVersionInfo object.
            return mController.getFcmVersion();
        }
    };

    @NonNull
    private final AbstractFunction functionGetUnregisterResult = new AbstractFunction(0, "getUnregisterResult") {
        @NonNull
        @Override
        protected FREObject call(@Nullable FREObject[] args) throws Exception {
            // Meant to be called after the unregister status event; before any unregister result
            // arrives, the reported value is the controller's default.
            return mController.getUnregisterResult();
        }
    };

}
