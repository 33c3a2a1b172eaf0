/*
 * Stand-in for the Adobe AIR runtime's FREContext (the runtime can't be had here; see README).
 * The host side (setActivity, getStatusEvents) is what the runtime does and is used by the
 * example and the tests in its place.
 */
package com.adobe.fre;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public abstract class FREContext {
    private Activity mActivity;
    private final List<String[]> mStatusEvents = Collections.synchronizedList(new ArrayList<>());

    public abstract Map<String, FREFunction> getFunctions();

    public abstract void dispose();

    /**
     * The activity of the AIR application that hosts this context.
     */
    public Activity getActivity() {
        return mActivity;
    }

    /**
     * Queues a StatusEvent for ActionScript. Safe from any thread.
     */
    public void dispatchStatusEventAsync(String code, String level) {
        mStatusEvents.add(new String[]{code, level});
    }

    /**
     * Host side: the runtime hands the context its application's activity.
     */
    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    /**
     * Host side: every status event dispatched so far, in order, each as {code, level}.
     */
    public List<String[]> getStatusEvents() {
        synchronized (mStatusEvents) {
            return new ArrayList<>(mStatusEvents);
        }
    }
}
