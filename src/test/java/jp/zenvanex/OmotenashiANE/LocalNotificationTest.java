/*
 * Tests local notifications end to end under Robolectric. Each test schedules through the Push
 * context via AirHost and finds the resulting alarm in the shadow AlarmManager. It then fires the
 * alarm and checks the posted notification, the OmoteLocalPushEvent callbacks and the identifiers
 * left in the SDK's SQLite store. setUp initializes the push SDK before every test, so scheduling
 * always runs on an initialized Push context. Alarms are tied to identifiers through the action of
 * their PendingIntent's saved intent, and an alarm whose PendingIntent is cancelled is treated as
 * gone even if the shadow still lists it.
 */
package jp.zenvanex.OmotenashiANE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.adobe.fre.FREObject;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import jp.zenvanex.omotenashi.push.AppLauncherActivity;

/**
 * Local notifications driven as the AIR app and Android would: scheduling through the Push
 * context, AlarmManager firing the alarm, the user tapping the notification.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {
    /**
     * Each alarm's intent action is this prefix followed by the notification identifier, so
     * liveAlarms("morning") looks for the prefix plus "morning".
     */
    private static final String ACTION_PREFIX = "jp.co.zenvanex.sdk.local_notification.";

    /**
     * A new host for each test, set up in setUp.
     */
    private AirHost host;
    private AlarmManager alarmManager;
    /**
     * Shadow of alarmManager, used to list the scheduled alarms and to fire them by hand.
     */
    private ShadowAlarmManager alarms;
    /**
     * Read through its shadow to see the posted status-bar notifications.
     */
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        host = new AirHost();
        // The four values are the Firebase API key, project id, application id and sender id, in
        // the same order PushContextTest checks against the FirebaseApp options.
        host.call(host.push, "initializeOmotenashi", "api-key", "example-project",
                "1:1234567890:android:0a1b2c", "1234567890");
        alarmManager = (AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE);
        alarms = shadowOf(alarmManager);
        notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    // Stored, alarm at the asked whole second; firing in the background posts and calls back.
    @Test
    public void scheduledNotificationFiresInBackground() throws Exception {
        // The clock is read before and after scheduling, so the trigger time can be bounded
        // without knowing the exact instant. For example, before=1000 and after=1004 allow a
        // trigger between 62000 and 62004.
        long before = System.currentTimeMillis();
        // Arguments are identifier, offset in ms, title, priority and body; see schedule.
        schedule("morning", 61_999, "Good morning", 2, "Time to check in");
        long after = System.currentTimeMillis();

        assertEquals(List.of("morning"), stored());
        ScheduledAlarm alarm = liveAlarm("morning");
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // 61 999 ms is truncated to 61 s.
        assertTrue(alarm.triggerAtTime >= before + 61_000 && alarm.triggerAtTime <= after + 61_000);

        // With the app in the background, firing posts a status-bar notification as well as the
        // callback.
        host.setForeground(false);
        fire(alarm);

        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        assertEquals(1, posted.size());
        Notification n = posted.get(0);
        assertEquals("Good morning", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("Time to check in", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertEquals("default", n.getChannelId());
        // Events are recorded as "type/level" strings, and exactly one local event is expected
        // from a single firing.
        assertEquals(List.of("OmoteLocalPushEvent/OmoteLocalPushEventBackground"), localEvents());

        // The model describes the entry that just fired.
        FREObject info = host.call(host.push, "getPushLocalDataModel");
        assertEquals("jp.zenvanex.OmotenashiANE.LocalPushInfo", info.getClassName());
        // The fourth value is the trigger time as a string and equals the alarm time, so the
        // stored time and the alarm agree. The fifth repeats the identifier, the sixth is null and
        // the seventh is empty.
        assertEquals(Arrays.asList("morning", "Good morning", "Time to check in",
                String.valueOf(alarm.triggerAtTime), "morning", null, ""), AirHost.values(info));
        // The fired entry leaves the pool.
        assertEquals(List.of(), stored());
    }

    // In the foreground: only the callback, no status-bar notification.
    @Test
    public void firingInForegroundOnlyCallsBack() throws Exception {
        // Priority 1 here; the priority does not change the foreground outcome checked below.
        schedule("noon", 60_000, "Lunch", 1, "Time to eat");
        host.setForeground(true);
        fire(liveAlarm("noon"));

        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        assertEquals(List.of("OmoteLocalPushEvent/OmoteLocalPushEventForeground"), localEvents());
        assertEquals("Lunch", AirHost.values(host.call(host.push, "getPushLocalDataModel")).get(1));
        assertEquals(List.of(), stored());
    }

    // The cancelled alarm and entry go, another stays.
    @Test
    public void cancelRemovesOnlyThatNotification() throws Exception {
        schedule("a", 60_000, "A", 2, "first");
        schedule("b", 120_000, "B", 2, "second");
        // Cancels by identifier only; no alarm object is passed.
        host.call(host.push, "cancelLocalNotification", "a");

        // liveAlarms skips cancelled PendingIntents, so an empty result means the alarm was
        // cancelled or removed.
        assertTrue(liveAlarms("a").isEmpty());
        assertEquals(1, liveAlarms("b").size());
        assertEquals(List.of("b"), stored());
    }

    @Test
    public void cancelAllRemovesEverything() throws Exception {
        schedule("a", 60_000, "A", 2, "first");
        schedule("b", 120_000, "B", 1, "second");
        // Takes no identifier and clears both the alarms and the store.
        host.call(host.push, "cancelAllLocalNotification");

        assertTrue(liveAlarms("a").isEmpty());
        assertTrue(liveAlarms("b").isEmpty());
        assertEquals(List.of(), stored());
    }

    // Stored future entries get their alarms again; passed ones leave the pool.
    @Test
    public void rescheduleRestoresFutureAlarmsAndDropsPassed() throws Exception {
        schedule("later", 120_000, "Later", 2, "still to come");
        // A negative offset stores an entry whose time has already passed when reschedule runs.
        schedule("passed", -60_000, "Passed", 2, "missed");
        // The original trigger is kept so the restored alarm can be shown to use the stored time
        // rather than one recomputed from now.
        long trigger = liveAlarm("later").triggerAtTime;
        dropAllAlarms();

        host.call(host.push, "rescheduleLocalNotification");

        // Equality proves the time came from the store; a fresh offset from the current clock
        // would be later.
        assertEquals(trigger, liveAlarm("later").triggerAtTime);
        assertEquals(List.of("later"), stored());
    }

    // The reset broadcast (and the exact-alarm permission change) reschedule.
    @Test
    public void resetBroadcastsReschedule() throws Exception {
        schedule("later", 120_000, "Later", 2, "still to come");
        long trigger = liveAlarm("later").triggerAtTime;

        dropAllAlarms();
        host.app.sendBroadcast(new Intent("jp.co.zenvanex.omotenashi.ResetNotification"));
        // Lets the queued broadcast reach its receiver before the alarm is checked.
        AirHost.idle();
        assertEquals(trigger, liveAlarm("later").triggerAtTime);

        dropAllAlarms();
        host.app.sendBroadcast(new Intent(AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED));
        AirHost.idle();
        assertEquals(trigger, liveAlarm("later").triggerAtTime);
    }

    // The tap relays the envelop to the app; focus reports the launch and clears the bar.
    @Test
    public void tapLaunchesAppAndFocusReportsLaunch() throws Exception {
        schedule("tap", 60_000, "Tap me", 2, "Open the app");
        host.setForeground(false);
        fire(liveAlarm("tap"));
        Notification n = shadowOf(notifications).getAllNotifications().get(0);
        // The model is read once after firing, so the read after focus follows the launch event
        // rather than being the first read.
        host.call(host.push, "getPushLocalDataModel");

        // Sending the PendingIntent records the activity it starts, which getNextStartedActivity
        // then returns.
        n.contentIntent.send();
        AirHost.idle();
        Intent tapped = shadowOf(host.app).getNextStartedActivity();
        assertEquals(AppLauncherActivity.class.getName(), tapped.getComponent().getClassName());
        // Creating the launcher with the tapped intent runs its start-up. That start-up starts
        // AIR's AppEntry with the envelop and finishes the launcher, as the next checks show.
        Activity launcher = Robolectric.buildActivity(AppLauncherActivity.class, tapped).setup().get();
        Intent relayed = shadowOf(host.app).getNextStartedActivity();
        assertEquals("com.adobe.air.AppEntry", relayed.getComponent().getClassName());
        // The envelop is JSON whose "id" field is the notification identifier.
        assertEquals("tap", new JSONObject(relayed.getStringExtra("envelop")).getString("id"));
        assertTrue(launcher.isFinishing());

        // Called as the AIR app regaining focus. It turns the held tap into a Launch event and
        // clears the posted notification.
        host.call(host.push, "focus");
        assertEquals("OmoteLocalPushEvent/OmoteLocalPushEventLaunch", AirHost.last(localEvents()));
        assertEquals("Tap me", AirHost.values(host.call(host.push, "getPushLocalDataModel")).get(1));
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    // Scheduling an identifier again replaces its entry and alarm.
    @Test
    public void schedulingSameIdentifierReplacesIt() throws Exception {
        schedule("dup", 60_000, "Old", 2, "old body");
        // Taken after the first call, so a trigger at least 180 s past it can only come from the
        // second call; the first would be about 60 s.
        long before = System.currentTimeMillis();
        schedule("dup", 180_000, "New", 2, "new body");

        assertEquals(List.of("dup"), stored());
        List<ScheduledAlarm> live = liveAlarms("dup");
        assertEquals(1, live.size());
        assertTrue(live.get(0).triggerAtTime >= before + 180_000);

        host.setForeground(false);
        fire(live.get(0));
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        assertEquals(1, posted.size());
        // The single notification shows the replacement title, so the old entry did not fire.
        assertEquals("New", String.valueOf(posted.get(0).extras.getCharSequence(Notification.EXTRA_TITLE)));
    }

    // Priority 1 allows the alarm while idle, 2 doesn't; exact only when the system allows it.
    @Test
    public void priorityAndExactAlarmStateChooseAlarmKind() throws Exception {
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        schedule("high", 60_000, "H", 1, "high");
        schedule("normal", 60_000, "N", 2, "normal");
        assertTrue(liveAlarm("high").isAllowWhileIdle());
        assertFalse(liveAlarm("normal").isAllowWhileIdle());
        assertNotEquals(ShadowAlarmManager.WINDOW_EXACT, liveAlarm("high").getWindowLengthMs());
        assertNotEquals(ShadowAlarmManager.WINDOW_EXACT, liveAlarm("normal").getWindowLengthMs());

        // The flag is read at each schedule call, so both states are covered within one test.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        schedule("exactHigh", 60_000, "H", 1, "high");
        schedule("exactNormal", 60_000, "N", 2, "normal");
        assertTrue(liveAlarm("exactHigh").isAllowWhileIdle());
        assertFalse(liveAlarm("exactNormal").isAllowWhileIdle());
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, liveAlarm("exactHigh").getWindowLengthMs());
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, liveAlarm("exactNormal").getWindowLengthMs());
    }

    // Wrong argument count or type: an error event, nothing scheduled.
    @Test
    public void badArgumentsScheduleNothing() throws Exception {
        // Only five arguments: the body is missing.
        host.call(host.push, "scheduleLocalNotificationByMsec", "x", 60_000, "X", 1, 1);
        // The offset is passed as a String instead of an int.
        host.call(host.push, "scheduleLocalNotificationByMsec", "y", "60000", "Y", 1, 1, "body");

        // One error event is expected for each bad call, so two in total.
        List<String> errors = AirHost.events(host.push).stream()
                .filter(e -> e.startsWith("OmoteErrorEvent/")).collect(Collectors.toList());
        assertEquals(2, errors.size());
        // Not even a cancelled alarm is listed, so neither call reached the AlarmManager.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals(List.of(), stored());
    }

    /**
     * The fifth argument passed to the SDK is always 1 in these tests.
     */
    private void schedule(String id, int msec, String title, int priority, String body) throws Exception {
        host.call(host.push, "scheduleLocalNotificationByMsec", id, msec, title, priority, 1, body);
    }

    // Alarms for the identifier whose PendingIntent is still alive.
    private List<ScheduledAlarm> liveAlarms(String id) {
        List<ScheduledAlarm> live = new ArrayList<>();
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // The alarm's own PendingIntent must still be live, and its saved intent's action must
            // match the identifier's action exactly.
            if (!shadowOf(alarm.operation).isCanceled()
                    && (ACTION_PREFIX + id).equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                live.add(alarm);
            }
        }
        return live;
    }

    private ScheduledAlarm liveAlarm(String id) {
        List<ScheduledAlarm> live = liveAlarms(id);
        // Exactly one live alarm is required, so a missing or duplicated alarm fails here with the
        // identifier in the message.
        assertEquals("live alarms for " + id, 1, live.size());
        return live.get(0);
    }

    // As after a reboot: the system holds no alarms of the app.
    private void dropAllAlarms() {
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Cancelling through the real manager removes each alarm from the shadow's list, as
            // the following assertion confirms.
            alarmManager.cancel(alarm.operation);
        }
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    private void fire(ScheduledAlarm alarm) {
        // Sends the alarm's PendingIntent; idle then lets the receiver handle it before the caller
        // checks anything.
        alarms.fireAlarm(alarm);
        AirHost.idle();
    }

    // Identifiers in the SDK's local notification store.
    private List<String> stored() {
        File file = host.app.getDatabasePath("omotenashi_local_notification.db");
        List<String> ids = new ArrayList<>();
        // No database file means nothing was ever stored, and returning early avoids creating one.
        if (!file.exists()) {
            return ids;
        }
        // Opened read-only so the check does not create or change the SDK's store.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = db.rawQuery("SELECT uid FROM local_notification ORDER BY scheduled_at", null)) {
            while (cursor.moveToNext()) {
                ids.add(cursor.getString(0));
            }
        }
        return ids;
    }

    private List<String> localEvents() {
        // Keeps only local-push events, dropping error and other callbacks from the Push context.
        return AirHost.events(host.push).stream()
                .filter(e -> e.startsWith("OmoteLocalPushEvent/")).collect(Collectors.toList());
    }
}
