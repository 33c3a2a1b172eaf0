/*
 * Drives the Push context's functions through AirHost and checks their effects in three places:
 * the events each context records, the requests the measurement test server receives, and Android
 * state held by Robolectric shadows. Requests are told apart by the path v1/MeasurementEvent and
 * the EVENT_ID query value: 10002 for token registrations and 10003 for the notification switch.
 * The SDK answers asynchronously, so positive checks wait through host.await, while checks that
 * something did not happen first idle for a fixed time. Calls made before initializeOmotenashi are
 * held and run after it in call order. Token registration also waits until the base context has
 * sent a conversion.
 */
package jp.zenvanex.OmotenashiANE;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.adobe.fre.FREArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import example.measurement.MeasurementServer.Request;
import jp.zenvanex.omotenashi.push.AppLauncherActivity;
import jp.zenvanex.omotenashi.push.PushRemoteListenerService;

/**
 * The Push context's functions, driven as the AIR runtime, Android and FCM would drive them.
 */
@RunWith(RobolectricTestRunner.class)
public class PushContextTest {
    /**
     * The four values passed to initializeOmotenashi; the first test checks them against the
     * created FirebaseApp's options.
     */
    private static final String API_KEY = "api-key";
    private static final String PROJECT_ID = "example-project";
    private static final String APP_ID = "1:1234567890:android:0a1b2c";
    private static final String SENDER_ID = "1234567890";
    private static final String EVENT_PATH = "v1/MeasurementEvent";
    /**
     * Events are compared as "type/level" strings.
     */
    private static final String TOKEN_EVENT = "OmoteTokenEvent/OmoteTokenReceived";
    private static final String COUNTRY_OK = "OmoteCountryChangedEvent/OmoteCallbackOK";
    private static final String ENABLE_OK = "OmotePushEnableChangedEvent/OmoteCallbackOK";

    @Test
    public void initializeOmotenashiStartsFcmAppAndReleasesWaitingWork() throws Exception {
        AirHost host = new AirHost();
        // The user tapped a local notification: Android starts AppLauncherActivity, which holds the intent.
        Intent tap = new Intent(host.app, AppLauncherActivity.class)
                .putExtra("action", "jp.co.zenvanex.sdk.local_notification.morning")
                .putExtra("envelop", "{\"id\":\"morning\",\"notification_id\":\"1\",\"scheduled_id\":\"morning\","
                        + "\"title\":\"Good morning\",\"message\":\"Hi\",\"scheduled_at\":1797479210191,"
                        + "\"priority\":1,\"badge\":1,\"extra\":\"\"}");
        // Setting up the launcher before initialize makes the SDK hold the tap until it is ready.
        Robolectric.buildActivity(AppLauncherActivity.class, tap).setup();
        // The conversion and the switch change are both made before initialize, so both must wait.
        host.call(host.base, "sendConversion", "viewer-1");
        host.call(host.push, "setNotificationsEnabled", false);
        // Idling 300 ms first means the empty request list below shows the work is held, not
        // merely not yet sent.
        AirHost.idleFor(300);
        // Nothing leaves before the push SDK is initialized.
        assertEquals(List.of(), host.requests());
        assertEquals(List.of(), AirHost.events(host.push));
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // No notification channel exists until initialize runs.
        assertNull(notifications.getNotificationChannel("default"));

        host.call(host.push, "initializeOmotenashi", API_KEY, PROJECT_ID, APP_ID, SENDER_ID);

        // Initialize builds its own FirebaseApp named "omo-fcm" from the four values.
        FirebaseApp fcm = pushFirebaseApp();
        assertEquals("omo-fcm", fcm.getName());
        assertEquals(API_KEY, fcm.getOptions().getApiKey());
        assertEquals(PROJECT_ID, fcm.getOptions().getProjectId());
        assertEquals(APP_ID, fcm.getOptions().getApplicationId());
        assertEquals(SENDER_ID, fcm.getOptions().getGcmSenderId());
        assertNotNull(notifications.getNotificationChannel("default"));
        // The queued call is sent now.
        Request enable = host.awaitRequest(EVENT_PATH, "10003");
        assertNotNull(enable);
        assertEquals("OFF", enable.getBody().get("ITEM_NAME"));
        // The held launch is handed to ActionScript.
        assertTrue(AirHost.events(host.push).toString(), AirHost.events(host.push).contains("OmoteLocalPushEvent/OmoteLocalPushEventLaunch"));
        FREObject launch = host.call(host.push, "getPushLocalDataModel");
        assertEquals("jp.zenvanex.OmotenashiANE.LocalPushInfo", launch.getClassName());
        // The first constructor argument of LocalPushInfo is the identifier from the envelop.
        assertEquals("morning", launch.getConstructorArguments()[0].getValue());
    }

    @Test
    public void initializeByDefaultUsesDefaultFirebaseApp() throws Exception {
        AirHost host = new AirHost();
        // Firebase's own start-up made the default app.
        FirebaseApp.initializeApp(host.app, new FirebaseOptions.Builder().setApiKey("default-key")
                .setProjectId("default-project").setApplicationId("1:555:android:ff").setGcmSenderId("555").build());
        host.call(host.push, "initializeOmotenashiByDefault");
        host.call(host.push, "startPush", "JP");
        AirHost.idleFor(1000);
        awaitEvent(host, host.push, TOKEN_EVENT);
        // Tokens here begin with a sender id and a colon, so the "555:" prefix shows the default
        // app's sender was used.
        assertTrue(token(host).startsWith("555:"));
    }

    @Test
    public void initializeByDefaultWithoutFirebaseAppLogsErrorAndNeverGivesToken() throws Exception {
        AirHost host = new AirHost();
        // Turned on before the call so the error line can be found in the log under the
        // "Omotenashi" tag.
        host.call(host.base, "setDebugLogEnabled", true);
        host.call(host.push, "initializeOmotenashiByDefault");
        assertTrue(ShadowLog.getLogsForTag("Omotenashi").stream().anyMatch(l -> l.msg.contains("Firebase initialize error")));
        host.call(host.push, "startPush", "JP");
        // 1500 ms is past the one-second token delay shown in the next test, so the absence of a
        // token here is meaningful.
        AirHost.idleFor(1500);
        // Handled inside the SDK: no error event, no token.
        assertEquals(List.of(), AirHost.events(host.push));
        assertNull(host.call(host.push, "getToken"));
    }

    @Test
    public void startPushGetsTokenAfterOneSecondAndRegistersItWithCountry() throws Exception {
        AirHost host = initializedHost();
        host.call(host.push, "startPush", "JP");
        // At 900 ms the token is still pending; the next lines show it arrives later.
        AirHost.idleFor(900);
        assertFalse(AirHost.events(host.push).contains(TOKEN_EVENT));
        assertNull(host.call(host.push, "getToken"));
        awaitEvent(host, host.push, TOKEN_EVENT);
        String token = token(host);
        // The token starts with the sender id given at initialize.
        assertTrue(token.startsWith(SENDER_ID + ":"));
        // Registration waits for the conversion.
        assertEquals(List.of(), registrations(host));
        host.call(host.base, "sendConversion", "viewer-1");
        awaitRegistration(host, token, "JP");
        awaitEvent(host, host.push, COUNTRY_OK);
    }

    @Test
    public void updateCountryGetsTokenAtOnceAndRegistersIt() throws Exception {
        AirHost host = initializedHost();
        host.call(host.base, "sendConversion", "viewer-1");
        host.call(host.push, "updateCountry", "US");
        // 100 ms is far below startPush's one-second delay, so updateCountry asks for the token at
        // once.
        AirHost.idleFor(100);
        assertTrue(AirHost.events(host.push).toString(), AirHost.events(host.push).contains(TOKEN_EVENT));
        awaitRegistration(host, token(host), "US");
        awaitEvent(host, host.push, COUNTRY_OK);
    }

    @Test
    public void sendUidAndTokenRegistersOnceAndRefusesEmptyValues() throws Exception {
        AirHost host = initializedHost();
        host.call(host.base, "sendConversion", "viewer-1");
        host.call(host.push, "sendUidAndToken", "app-token", "JP");
        awaitRegistration(host, "app-token", "JP");
        // Let the SDK record the answered pair before repeating it.
        AirHost.idleFor(500);
        host.call(host.push, "sendUidAndToken", "app-token", "JP");
        // An empty token is refused.
        host.call(host.push, "sendUidAndToken", "", "JP");
        // An empty country is refused.
        host.call(host.push, "sendUidAndToken", "other-token", "");
        AirHost.idleFor(500);
        // Only the first call produced a registration request.
        assertEquals(1, registrations(host).size());
    }

    @Test
    public void setNotificationsEnabledStoresAndSendsSwitch() throws Exception {
        AirHost host = initializedHost();
        host.call(host.base, "sendConversion", "viewer-1");
        // Before any change, the switch reads as enabled.
        assertEquals(Boolean.TRUE, pushInfo(host));
        host.call(host.push, "setNotificationsEnabled", false);
        // The stored value changes at once, before the request is answered.
        assertEquals(Boolean.FALSE, pushInfo(host));
        Request sent = host.awaitRequest(EVENT_PATH, "10003");
        assertNotNull(sent);
        assertEquals("OFF", sent.getBody().get("ITEM_NAME"));
        awaitEvent(host, host.push, ENABLE_OK);
    }

    @Test
    public void canScheduleExactAlarmsFollowsSystem() throws Exception {
        AirHost host = new AirHost();
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // No initialize call is needed; the answer follows the system's exact-alarm state at each
        // call.
        assertEquals(Boolean.TRUE, host.call(host.push, "canScheduleExactAlarms").getValue());
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        assertEquals(Boolean.FALSE, host.call(host.push, "canScheduleExactAlarms").getValue());
    }

    @Test
    public void isNotificationAuthorizedFollowsSystem() throws Exception {
        AirHost host = new AirHost();
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(notifications).setNotificationsEnabled(true);
        assertEquals(Boolean.TRUE, host.call(host.push, "isNotificationAuthorized").getValue());
        shadowOf(notifications).setNotificationsEnabled(false);
        assertEquals(Boolean.FALSE, host.call(host.push, "isNotificationAuthorized").getValue());
    }

    @Test
    public void openExactAlarmSettingsStartsSystemScreen() throws Exception {
        AirHost host = new AirHost();
        host.call(host.push, "openExactAlarmSettings");
        Intent started = shadowOf(host.app).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, started.getAction());
        // The settings screen is opened for this app's own package.
        assertEquals(Uri.parse("package:" + host.app.getPackageName()), started.getData());
    }

    @Test
    public void requestNotificationPermissionAsksForPostNotifications() throws Exception {
        AirHost host = new AirHost();
        host.call(host.push, "requestNotificationPermission");
        ShadowActivity.PermissionsRequest request = shadowOf(host.activity).getLastRequestedPermission();
        assertNotNull(request);
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, request.requestedPermissions);
        // The request code must be 103.
        assertEquals(103, request.requestCode);
    }

    @Test
    public void newTokenFromFcmIsReportedAndRegisteredWithKnownCountry() throws Exception {
        AirHost host = initializedHost();
        host.call(host.base, "sendConversion", "viewer-1");
        host.call(host.push, "updateCountry", "JP");
        awaitEvent(host, host.push, COUNTRY_OK);
        // Creating the service as Android would lets onNewToken be called directly, as FCM would
        // call it.
        PushRemoteListenerService service = Robolectric.buildService(PushRemoteListenerService.class).create().get();
        service.onNewToken("fresh-token");
        // updateCountry already produced one token event, so the new token is the second.
        awaitEvents(host, () -> count(host.push, TOKEN_EVENT) == 2);
        assertEquals("fresh-token", token(host));
        // The country JP set earlier is reused for the new token.
        awaitRegistration(host, "fresh-token", "JP");
    }

    // Rules

    @Test
    public void newTokenBeforeAnyCountryIsReportedButNotRegistered() throws Exception {
        AirHost host = initializedHost();
        host.call(host.base, "sendConversion", "viewer-1");
        Robolectric.buildService(PushRemoteListenerService.class).create().get().onNewToken("early-token");
        awaitEvent(host, host.push, TOKEN_EVENT);
        // Gives a registration time to appear before the check that none was sent.
        AirHost.idleFor(500);
        assertEquals(List.of(), registrations(host));
    }

    @Test
    public void registrationIsSkippedOnlyWhenTokenAndCountryBothUnchanged() throws Exception {
        AirHost host = initializedHost();
        host.call(host.base, "sendConversion", "viewer-1");
        host.call(host.push, "sendUidAndToken", "app-token", "JP");
        awaitRegistration(host, "app-token", "JP");
        // Lets the SDK record the answered pair before the next call, as in
        // sendUidAndTokenRegistersOnceAndRefusesEmptyValues.
        AirHost.idleFor(500);
        // Same token, new country.
        host.call(host.push, "sendUidAndToken", "app-token", "US");
        awaitRegistration(host, "app-token", "US");
        AirHost.idleFor(500);
        // New token, same country.
        host.call(host.push, "sendUidAndToken", "new-token", "US");
        awaitRegistration(host, "new-token", "US");
    }

    @Test
    public void onlyLatestCountryWaitingForConversionIsRegistered() throws Exception {
        AirHost host = initializedHost();
        // Both calls come before the conversion, so they wait and only the last country is kept.
        host.call(host.push, "updateCountry", "JP");
        host.call(host.push, "updateCountry", "US");
        host.call(host.base, "sendConversion", "viewer-1");
        // updateCountry already fetched the token, so token(host) can be read here.
        awaitRegistration(host, token(host), "US");
        // The extra idle gives a stray JP registration time to arrive before the count is checked.
        AirHost.idleFor(300);
        assertEquals(1, registrations(host).size());
    }

    @Test
    public void callsQueuedBeforeInitializeRunInCallOrder() throws Exception {
        AirHost host = new AirHost();
        host.call(host.base, "sendConversion", "viewer-1");
        host.call(host.push, "setNotificationsEnabled", false);
        host.call(host.push, "setNotificationsEnabled", true);
        host.call(host.push, "initializeOmotenashi", API_KEY, PROJECT_ID, APP_ID, SENDER_ID);
        // Waits for both answers, so the request list below holds both calls.
        awaitEvents(host, () -> count(host.push, ENABLE_OK) == 2);
        List<String> sent = requests(host, "10003").stream().map(r -> r.getBody().get("ITEM_NAME")).collect(Collectors.toList());
        // OFF then ON matches the order of the calls, not one reordered or merged.
        assertEquals(List.of("OFF", "ON"), sent);
    }

    @Test
    public void refusedRequestsAnswerNG() throws Exception {
        // A base URL the server answers 404 to; 4xx is not retried.
        AirHost host = new AirHost(AirHost.server().getBaseUrl() + "gone/");
        host.call(host.push, "initializeOmotenashi", API_KEY, PROJECT_ID, APP_ID, SENDER_ID);
        host.call(host.base, "sendConversion", "viewer-1");
        host.call(host.push, "updateCountry", "JP");
        // A refused registration answers NG instead of OK.
        awaitEvent(host, host.push, "OmoteCountryChangedEvent/OmoteCallbackNG");
        // true, so an answer taken from the switch instead of the result would show.
        host.call(host.push, "setNotificationsEnabled", true);
        awaitEvent(host, host.push, "OmotePushEnableChangedEvent/OmoteCallbackNG");
        assertFalse(AirHost.events(host.push).contains(COUNTRY_OK));
        assertFalse(AirHost.events(host.push).contains(ENABLE_OK));
        // Every request the server saw was refused.
        assertTrue(host.requests().toString(), host.requests().stream().allMatch(r -> r.getStatusCode() == 404));
    }

    // Helpers

    private static AirHost initializedHost() throws Exception {
        AirHost host = new AirHost();
        // Initializes only; no conversion is sent, so each test controls when registration may
        // start.
        host.call(host.push, "initializeOmotenashi", API_KEY, PROJECT_ID, APP_ID, SENDER_ID);
        return host;
    }

    private static void awaitEvent(AirHost host, FREContext context, String event) {
        // host.await polls the condition and returns whether it became true; the failure message
        // lists the events seen.
        boolean seen = host.await(() -> AirHost.events(context).contains(event));
        assertTrue("no " + event + " in " + AirHost.events(context), seen);
    }

    private static void awaitEvents(AirHost host, BooleanSupplier done) {
        boolean seen = host.await(done);
        // On failure, the message lists the push events that were recorded.
        assertTrue("push events " + AirHost.events(host.push), seen);
    }

    private static long count(FREContext context, String event) {
        // Counts exact matches, so a repeated event such as a second token can be seen.
        return AirHost.events(context).stream().filter(event::equals).count();
    }

    /** The token ActionScript reads with getToken. */
    private static String token(AirHost host) throws Exception {
        FREObject info = host.call(host.push, "getToken");
        assertNotNull(info);
        assertEquals("jp.zenvanex.OmotenashiANE.TokenInfo", info.getClassName());
        // TokenInfo's first constructor argument is the token string.
        return (String) info.getConstructorArguments()[0].getValue();
    }

    /** The availability isNotificationsEnabled gives, checking its [PushInfo(b)] shape. */
    private static Object pushInfo(AirHost host) throws Exception {
        // The result is an array holding exactly one PushInfo, whose first constructor argument is
        // the enabled flag.
        FREArray array = (FREArray) host.call(host.push, "isNotificationsEnabled");
        assertEquals(1, array.getLength());
        FREObject info = array.getObjectAt(0);
        assertEquals("jp.zenvanex.OmotenashiANE.PushInfo", info.getClassName());
        return info.getConstructorArguments()[0].getValue();
    }

    private static List<Request> requests(AirHost host, String eventId) throws Exception {
        return host.requests().stream()
                .filter(r -> r.getPath().equals(EVENT_PATH) && eventId.equals(r.getQuery().get("EVENT_ID")))
                .collect(Collectors.toList());
    }

    private static List<Request> registrations(AirHost host) throws Exception {
        // Event 10002 carries the token registrations.
        return requests(host, "10002");
    }

    /** Waits for a registration of this token and country (ITEM_NAME, ORDER_ID). */
    private static void awaitRegistration(AirHost host, String token, String country) throws Exception {
        boolean sent = host.await(() -> findRegistration(host, token, country) != null);
        assertTrue("no registration of " + token + "/" + country + " in " + registrations(host), sent);
    }

    private static Request findRegistration(AirHost host, String token, String country) {
        try {
            return registrations(host).stream()
                    .filter(r -> token.equals(r.getBody().get("ITEM_NAME")) && country.equals(r.getBody().get("ORDER_ID")))
                    .findFirst().orElse(null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The FirebaseApp the push SDK keeps (PushInternal.firebaseApp). */
    private static FirebaseApp pushFirebaseApp() throws Exception {
        Class<?> type = Class.forName("jp.zenvanex.omotenashi.push.PushInternal");
        // getInstance is static, so it is invoked with a null receiver.
        Method getInstance = type.getMethod("getInstance");
        getInstance.setAccessible(true);
        // getDeclaredField finds the field whatever its access modifier, and setAccessible lets
        // the test read it.
        Field field = type.getDeclaredField("firebaseApp");
        field.setAccessible(true);
        FirebaseApp app = (FirebaseApp) field.get(getInstance.invoke(null));
        assertNotNull(app);
        return app;
    }
}
