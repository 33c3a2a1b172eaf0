package jp.zenvanex.omotenashi.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import jp.zenvanex.omotenashi.core.OmoteLog;

/**
 * Schedules the stored local notifications again when the exact alarm permission changes or the
 * app broadcasts "jp.co.zenvanex.omotenashi.ResetNotification". PushInternal registers it.
 */
class NotificationResetReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(@NonNull Context context, @NonNull Intent intent) {
        OmoteLog.v("Rescheduling local notifications: %s", String.valueOf(intent.getAction()));
        PushInternal.rescheduleLocalNotification(context);
    }
}
