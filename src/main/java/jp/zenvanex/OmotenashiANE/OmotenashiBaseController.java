/*
 * Bridges calls from an AIR extension context to the static Omotenashi API: the constructor sets
 * Omotenashi up with the context's activity, and every other method posts its Omotenashi call to
 * that activity's UI thread, so a call from another thread returns before the work runs.
 */
package jp.zenvanex.OmotenashiANE;

import android.support.annotation.NonNull;

import jp.zenvanex.OmotenashiANE.fre.AbstractContext;
import jp.zenvanex.OmotenashiANE.fre.AbstractController;
import jp.zenvanex.omotenashi.Omotenashi;

public class OmotenashiBaseController extends AbstractController {

    public OmotenashiBaseController(@NonNull AbstractContext context) {
        super(context);
        // Setup Omotenashi component
        Omotenashi.setUp(getContext().getActivity());
    }

    // Sends a conversion
    public void sendConversion(@NonNull final String appViewerId) {

        // The appViewerId is captured final so the Runnable can read it later; nothing checks it
        // for empty before it reaches Omotenashi.
        getContext().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Omotenashi.sendConversion(appViewerId);
            }
        });

    }

    // Sends a session
    public void sendSession() {
        getContext().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Omotenashi.sendSession();
            }
        });
    }

    /**
     * Enable/Disable the debug log
     *
     * @param isEnabled boolean to enable debug log
     */
    public void setDebugLogEnabled(final boolean isEnabled) {
        // The flag takes effect only once the UI thread runs this Runnable, so a call made right
        // after from another thread may still see the old setting.
        getContext().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Omotenashi.setDebugLogEnabled(isEnabled);
            }
        });

    }

    // Deletes the App Viewer ID preference
    public void deleteAppViewerId() {
        // No result or error comes back to the caller; the deletion happens later on the UI
        // thread.
        getContext().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Omotenashi.deleteAppViewerId();
            }
        });
    }

    /**
     * Enable/Disable using Sandbox API
     *
     * @param isSandbox boolean to enable Sandbox API
     */
    public void setSandbox(final boolean isSandbox) {
        // As with the debug flag, the sandbox switch applies only after the UI thread runs the
        // Runnable.
        getContext().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Omotenashi.setSandbox(isSandbox);
            }
        });
    }


}
