/*
 * Runs one scripted tour of the extension as a single JUnit test: it builds an AirHost, calls Base
 * and Push functions section by section, and after each call prints the result and whatever is new
 * since the last print. Three counters (mEventsShown per context, mLogsShown, mRequestsShown) let
 * printNews show each status event, warning log and server request once. Steps that finish on the
 * SDK's own thread go through await, which idles the main looper and then prints, so output
 * follows the order of the calls. Sections must run in order, because later steps read alarms,
 * notifications and server records that earlier ones created.
 */
package jp.zenvanex.OmotenashiANE;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

import example.measurement.MeasurementServer;
import jp.zenvanex.omotenashi.push.AppLauncherActivity;
import jp.zenvanex.omotenashi.push.PushRemoteListenerService;
import pinball.ResourceANE.ResourceExtension;

/**
 * The example: does the AIR runtime's part under Robolectric, which plays Android. It loads the
 * extension, creates its contexts, calls their functions as ActionScript would and prints each
 * result, each status event, the SDK's warnings and what reached the measurement server stand-in.
 * Android's and FCM's own starts (an alarm firing, a message arriving, a notification tap) are
 * driven the way the system would. Run it with the README's example command.
 */
@RunWith(RobolectricTestRunner.class)
public class AirHostExample {
    /**
     * Index of the first unprinted status event per context; printNews starts there and moves it
     * to the list's end, and awaitEvents only looks past it.
     */
    private final Map<FREContext, Integer> mEventsShown = new HashMap<>();
    /**
     * The contexts printNews walks, in print order: base, then push.
     */
    private final List<FREContext> mContexts = new ArrayList<>();
    /**
     * The server AirHost.server() started; printNews reads its whole request list, not only this
     * device's.
     */
    private MeasurementServer mServer;
    private AirHost mHost;
    /**
     * How many "Omotenashi" log items printNews has already scanned.
     */
    private int mLogsShown;
    /**
     * Index of the first unprinted server request; awaitRequests(mRequestsShown + 1) uses it to
     * wait for one request beyond those already shown.
     */
    private int mRequestsShown;

    @Test
    public void run() throws Exception {
        // AirHost.server() starts the server once and caches it, so this is the same server the
        // host's no-argument constructor points the SDK at.
        mServer = AirHost.server();
        mHost = new AirHost();
        Application app = mHost.app;
        Activity activity = mHost.activity;
        FREContext base = mHost.base;
        FREContext push = mHost.push;
        mContexts.add(base);
        mContexts.add(push);
        // The function names go through a TreeSet so they print sorted, whatever order the map
        // keeps.
        for (FREContext context : mContexts) {
            mEventsShown.put(context, 0);
            System.out.println("createContext -> " + context.getClass().getSimpleName()
                    + " " + new TreeSet<>(mHost.functions(context).keySet()));
        }

        section("Base: logging, FCM version, sandbox, session");
        call(base, "setDebugLogEnabled", FREObject.newObject(true));
        call(base, "getFcmVersion");
        call(base, "setSandbox", FREObject.newObject(true));
        call(base, "sendSession", FREObject.newObject("campaign"), FREObject.newObject("spring"));
        // The count is a total over the server, not relative to mRequestsShown, so this returns as
        // soon as the server holds any request.
        awaitRequests(1);

        section("Push: set-up, token and country (registration waits for the conversion)");
        call(push, "initializeOmotenashiByDefault");
        call(push, "initializeOmotenashi", FREObject.newObject("api-key"), FREObject.newObject("example-project"),
                FREObject.newObject("1:1234567890:android:0a1b2c"), FREObject.newObject("1234567890"));
        call(push, "startPush", FREObject.newObject("JP"));
        // Gives startPush's work a second of both real and looper time before the token is asked
        // for.
        AirHost.idleFor(1000);
        call(push, "getToken");
        call(base, "sendConversion", FREObject.newObject("viewer-001"));
        // awaitEvents takes its start index after call has printed, so only a country event
        // arriving after sendConversion counts; the second wait likewise needs a new event from
        // updateCountry.
        awaitEvents(push, "OmoteCountryChangedEvent");
        call(push, "updateCountry", FREObject.newObject("US"));
        awaitEvents(push, "OmoteCountryChangedEvent");
        call(push, "sendUidAndToken", FREObject.newObject("token-from-app"), FREObject.newObject("US"));
        awaitRequests(mRequestsShown + 1);
        // Same token and country again with no wait after it; anything it sends appears in a later
        // print.
        call(push, "sendUidAndToken", FREObject.newObject("token-from-app"), FREObject.newObject("US"));

        section("Push: switches and system state");
        call(push, "setNotificationsEnabled", FREObject.newObject(false));
        awaitEvents(push, "OmotePushEnableChangedEvent");
        call(push, "isNotificationsEnabled");
        call(push, "canScheduleExactAlarms");
        call(push, "isNotificationAuthorized");
        call(push, "openExactAlarmSettings");
        // getNextStartedActivity takes the next intent from Robolectric's queue of started
        // activities, so this shows what openExactAlarmSettings started, or null.
        System.out.println("  started: " + shadowOf(app).getNextStartedActivity());
        call(push, "requestNotificationPermission");
        System.out.println("  permission request: " + Arrays.toString(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                + " code " + shadowOf(activity).getLastRequestedPermission().requestCode);

        section("Push: local notifications");
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The 60000 ms delay shows in printAlarms as seconds left, truncated by integer division:
        // 59987 ms left prints 59.
        call(push, "scheduleLocalNotificationByMsec", FREObject.newObject("morning"), FREObject.newObject(60000),
                FREObject.newObject("Good morning"), FREObject.newObject(1), FREObject.newObject(1), FREObject.newObject("Time to check in"));
        call(push, "scheduleLocalNotificationByMsec", FREObject.newObject("evening"), FREObject.newObject(120000),
                FREObject.newObject("Good evening"), FREObject.newObject(2), FREObject.newObject(1), FREObject.newObject("See you tomorrow"));
        printAlarms(alarms);
        call(push, "cancelLocalNotification", FREObject.newObject("evening"));
        printAlarms(alarms);
        call(push, "rescheduleLocalNotification");
        printAlarms(alarms);
        // The receiver posts to the status bar only when AppForegroundDetector reports the app is
        // not in the foreground; this sets the process importance Android would report.
        mHost.setForeground(false);
        System.out.println("  Android fires the alarm (app in the background)");
        // Fires whichever alarm is first after the cancel and the reschedule; idle then runs the
        // receiver's posted work.
        alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
        AirHost.idle();
        Notification local = printNotifications(app);
        // Reading the model before the tap and again after tap and focus prints what each step
        // changes.
        call(push, "getPushLocalDataModel");
        tap(app, local);
        call(push, "focus");
        call(push, "getPushLocalDataModel");
        call(push, "scheduleLocalNotificationByMsec", FREObject.newObject("night"), FREObject.newObject(180000),
                FREObject.newObject("Good night"), FREObject.newObject(2), FREObject.newObject(1), FREObject.newObject("Sleep well"));
        call(push, "cancelAllLocalNotification");
        // After cancelAllLocalNotification the count shows how many alarms are left.
        printAlarms(alarms);

        section("FCM: a message in the background, its tap, a new token");
        // A real service instance; calling its callbacks directly plays FCM delivering a message
        // and a token.
        PushRemoteListenerService service = Robolectric.buildService(PushRemoteListenerService.class).create().get();
        Map<String, String> data = new HashMap<>();
        // created_at is written in the yyyy-MM-dd HH:mm:ss form that UtilDataModelHelper's
        // non-lenient parser accepts.
        data.put("message", "{\"id\":\"msg-42\",\"notification_id\":\"42\",\"message\":\"Sale starts now\",\"created_at\":\"2026-12-17 09:00:00\"}");
        data.put("v2", "{\"priority\":\"high\",\"category\":\"promo\"}");
        data.put("extra", "{\"coupon\":\"WINTER\"}");
        service.onMessageReceived(new RemoteMessage(data, RemoteMessage.PRIORITY_HIGH, RemoteMessage.PRIORITY_HIGH));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The message is handled off the main thread, so this waits until any notification is
        // posted.
        await(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
        Notification remote = printNotifications(app);
        call(push, "getPushRemoteDataModel");
        tap(app, remote);
        call(push, "focus");
        call(push, "getPushRemoteDataModel");
        // Waits for one request beyond those already printed.
        awaitRequests(mRequestsShown + 1);
        service.onNewToken("refreshed-token");
        awaitEvents(push, "OmoteTokenEvent");
        awaitRequests(mRequestsShown + 1);

        section("Base: unregister and errors");
        call(base, "unregister", FREObject.newObject(false));
        awaitEvents(base, "OmoteUnregister");
        call(base, "getUnregisterResult");
        call(base, "unregister", FREObject.newObject(true));
        call(base, "getUnregisterResult");
        call(base, "sendConversion");
        call(base, "setSandbox", FREObject.newObject("yes"));
        List<String[]> events = base.getStatusEvents();
        // The status event's level field holds the error id, which getErrorDetail looks up.
        call(base, "getErrorDetail", FREObject.newObject(events.get(events.size() - 1)[1]));

        section("ResourceANE");
        ResourceExtension resources = new ResourceExtension();
        resources.initialize();
        FREContext resourceContext = resources.createContext("any");
        System.out.println("  createContext -> " + resourceContext.getClass().getName() + ", functions "
                + resourceContext.getFunctions().keySet() + ", same on a second call: " + (resources.createContext("other") == resourceContext));
        resources.dispose();
        mHost.extension.dispose();
    }

    private void call(FREContext context, String name, FREObject... args) throws Exception {
        // The cast passes the FREObject array as the varargs array itself instead of as one
        // element; AirHost.call then hands each FREObject through unchanged.
        FREObject result = mHost.call(context, name, (Object[]) args);
        // Dropping "Omotenashi" and "Context" from the class name and turning the list brackets
        // into parentheses makes each line read like a call, e.g. Push.getToken() -> result.
        System.out.println(context.getClass().getSimpleName().replace("Omotenashi", "").replace("Context", "")
                + "." + name + Arrays.toString(args).replace('[', '(').replace(']', ')') + " -> " + result);
        printNews();
    }

    private void printNews() {
        for (FREContext context : mContexts) {
            List<String[]> events = context.getStatusEvents();
            for (int i = mEventsShown.get(context); i < events.size(); i++) {
                System.out.println("  event " + events.get(i)[0] + " / " + events.get(i)[1]);
            }
            mEventsShown.put(context, events.size());
        }
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Omotenashi");
        for (int i = mLogsShown; i < logs.size(); i++) {
            // Only WARN and above print; anything above WARN is labelled "E: ".
            if (logs.get(i).type >= Log.WARN) {
                System.out.println("  log " + (logs.get(i).type == Log.WARN ? "W: " : "E: ") + logs.get(i).msg);
            }
        }
        mLogsShown = logs.size();
        List<MeasurementServer.Request> requests = mServer.getRequests();
        // With 7 requests printed and 3 left on the server, the index becomes 2, so only the last
        // request prints.
        if (requests.size() < mRequestsShown) {
            // An unregister made the server forget this device's earlier records.
            mRequestsShown = requests.size() - 1;
        }
        for (int i = mRequestsShown; i < requests.size(); i++) {
            MeasurementServer.Request r = requests.get(i);
            // Shows each request's status, path, query, the viewer-id and sandbox headers and the
            // body.
            System.out.println("  server " + r.getStatusCode() + " POST " + r.getPath() + " " + r.getQuery()
                    + " App-viewer-id=" + r.getHeader("App-viewer-id") + " Is-sandbox=" + r.getHeader("Is-sandbox") + " " + r.getBody());
        }
        mRequestsShown = requests.size();
    }

    private void awaitRequests(int count) {
        await(() -> mServer.getRequests().size() >= count);
    }

    private void awaitEvents(FREContext context, String code) {
        int from = mEventsShown.get(context);
        // from is fixed when the wait starts, so events printed before it never satisfy the
        // condition.
        await(() -> context.getStatusEvents().subList(from, context.getStatusEvents().size()).stream()
                .anyMatch(event -> event[0].equals(code)));
    }

    private void await(BooleanSupplier done) {
        // AirHost.await gives up after five seconds and its result is ignored here: the example
        // goes on and prints whatever arrived.
        mHost.await(done);
        printNews();
    }

    private static void section(String title) {
        System.out.println();
        System.out.println("== " + title);
    }

    private static void printAlarms(ShadowAlarmManager alarms) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // The action printed is the alarm intent's action, which the receiver passes to
            // completeLocalNotification to remove that entry from the pool.
            System.out.println("  alarm in " + (alarm.triggerAtTime - System.currentTimeMillis()) / 1000 + " s: "
                    + shadowOf(alarm.operation).getSavedIntent().getAction());
        }
        System.out.println("  alarms set: " + alarms.getScheduledAlarms().size());
    }

    private static Notification printNotifications(Application app) {
        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        for (Notification n : posted) {
            System.out.println("  status bar: \"" + n.extras.getCharSequence(Notification.EXTRA_TITLE) + "\" / \""
                    + n.extras.getCharSequence(Notification.EXTRA_TEXT) + "\" on channel " + n.getChannelId());
        }
        // The last posted notification is the one tapped next; with none posted, get(-1) throws.
        return posted.get(posted.size() - 1);
    }

    /** The user taps the notification: Android starts AppLauncherActivity, which relays to the app. */
    private static void tap(Application app, Notification notification) throws Exception {
        notification.contentIntent.send();
        AirHost.idle();
        Intent tapped = shadowOf(app).getNextStartedActivity();
        System.out.println("  tap starts " + tapped.getComponent().getShortClassName() + " with " + tapped.getExtras());
        // Building the activity with the tap intent and running setup lets AppLauncherActivity
        // relay to the app's activity, which the next started intent shows.
        Activity launcher = Robolectric.buildActivity(AppLauncherActivity.class, tapped).setup().get();
        Intent relayed = shadowOf(app).getNextStartedActivity();
        System.out.println("  which starts " + relayed.getComponent().getClassName() + " and finishes: " + launcher.isFinishing());
    }
}
