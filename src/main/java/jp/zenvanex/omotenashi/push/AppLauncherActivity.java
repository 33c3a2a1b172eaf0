/*
 * Acts as a pass-through screen for notification taps. onCreate stores the incoming intent in the
 * process-wide IntentHolder. onResume then builds an explicit intent for the app's launch
 * activity, copies one payload extra from the stored intent, starts that intent in a new task and
 * finishes. The holder keeps the stored intent afterwards, so later code can read it again or take
 * it with popIntent.
 */
package jp.zenvanex.omotenashi.push;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import jp.zenvanex.omotenashi.core.OmoteLog;

/**
 * リモートプッシュ通知から起動するテンポラリアクティビティ
 * これはMainActivityへ起動リクエストを投げるためだけに存在する
 * AppLauncherActivity→MainActivityの起動フローを挟むことにより、
 * MainActivityのlaunchModeに関わらずインテントを受け取ることが可能となる
 */
public class AppLauncherActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentHolder.getInstance().setIntent(getIntent());
        OmoteLog.v("AppLauncherActivity onCreate (Intent = %s)", getIntent().toString());
    }

    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_MAIN);

        // ConfigModel reads the manifest on every resume and throws if the launch activity or the
        // small icon setting cannot be resolved.
        ConfigModel configModel = new ConfigModel(getApplicationContext());
        String launchActivityName = configModel.getLaunchActivityName();
        intent.setClassName(getApplicationContext().getPackageName(), launchActivityName);

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Intent receivedIntent = IntentHolder.getInstance().getIntent();
        if(receivedIntent != null) {
            // The "action" extra decides which payload is copied: "extra" for a remote
            // notification, "envelop" for a local one, and nothing for any other type.
            NotificationType.Type type = NotificationType.getNotificationTypeFromAction(receivedIntent.getStringExtra("action"));
            if (type == NotificationType.Type.Remote) {
                if(receivedIntent.hasExtra("extra")) {
                    intent.putExtra("extra", receivedIntent.getStringExtra("extra"));
                }
            } else if (type == NotificationType.Type.Local) {
                if (receivedIntent.hasExtra("envelop")) {
                    intent.putExtra("envelop", receivedIntent.getStringExtra("envelop"));
                }
            }
        }

        startActivity(intent);
        finish();
    }

    static class IntentHolder {
        private static class Holder {
            /**
             * Created once, the first time getInstance touches Holder, relying on the JVM's
             * class-initialisation guarantee.
             */
            private static final IntentHolder sInstance = new IntentHolder();
        }

        @Nullable
        private Intent mIntent;

        @NonNull
        public static IntentHolder getInstance() {
            return IntentHolder.Holder.sInstance;
        }

        @Nullable
        public Intent popIntent() {
            if(mIntent == null) {
                return null;
            }
            // Returns a copy and clears the slot, so a second pop returns null until setIntent is
            // called again.
            Intent ret = (Intent)mIntent.clone();
            mIntent = null;
            return ret;
        }

        public void setIntent(@NonNull Intent intent) {
            mIntent = intent;
        }

        @Nullable
        public Intent getIntent() {
            return mIntent;
        }
    }

}
