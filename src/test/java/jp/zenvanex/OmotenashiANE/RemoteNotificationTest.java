/*
 * Drives the push side of the AIR extension end to end under Robolectric: FCM data maps go to
 * PushRemoteListenerService, notifications are tapped, and the AIR app is refocused. Each test
 * starts from a fresh AirHost and usually calls initializeOmotenashi through it first. The helpers
 * build the payload (a message JSON string, optional v2 options and an optional extra), deliver it
 * through a newly created service and simulate the tap. Results are read back as status events
 * filtered by prefix, notifications from the shadowed NotificationManager, and started-activity
 * intents. Within one test, events and posted notifications accumulate across receive calls.
 */
package jp.zenvanex.OmotenashiANE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.adobe.fre.FREObject;
import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import example.measurement.MeasurementServer;
import jp.zenvanex.omotenashi.push.AppLauncherActivity;
import jp.zenvanex.omotenashi.push.PushRemoteListenerService;

/**
 * Remote notifications driven as FCM and Android would: a data message reaching the listener
 * service, the user tapping the notification, the AIR app regaining focus.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteNotificationTest {
    // A 1x1 PNG.
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");
    /**
     * Sent as the "extra" field; the tests expect it back nested under "extra" in the relayed JSON
     * and verbatim as the SKU of the measurement request.
     */
    private static final String EXTRA = "{\"coupon\":\"WINTER\"}";

    private AirHost host;
    /**
     * posted() reads the Robolectric shadow of this manager, taken from the host's application
     * context.
     */
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        // A new host per test, so status events and notifications from one test never reach
        // another.
        host = new AirHost();
        notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    // Foreground: callback only.
    @Test
    public void foregroundMessageOnlyCallsBack() throws Exception {
        initialize();
        // Foreground selects the branch that only dispatches the Foreground event and posts
        // nothing.
        host.setForeground(true);
        receive(payload(message("msg-1", "1", "Hello", "2026-12-17 09:00:00"), "{\"priority\":\"high\"}", EXTRA));

        assertEquals(List.of("OmoteRemotePushEvent/OmoteRemotePushEventForeground"), remoteEvents());
        // Letting time pass before checking for no notification keeps a late post from slipping
        // past an early check.
        AirHost.idleFor(300);
        assertTrue(posted().isEmpty());
    }

    // Background: callback and a status-bar notification with the message text.
    @Test
    public void backgroundMessagePostsNotification() throws Exception {
        initialize();
        host.setForeground(false);
        receive(payload(message("msg-2", "2", "Sale starts now", "2026-12-17 09:00:00"),
                "{\"priority\":\"high\",\"category\":\"promo\"}", EXTRA));

        // await polls because the post may complete after receive has returned.
        assertTrue(host.await(() -> !posted().isEmpty()));
        Notification n = posted().get(0);
        assertEquals("Sale starts now", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        // The payload carries no title, so "Omotenashi" is supplied by the code under test.
        assertEquals("Omotenashi", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("default", n.getChannelId());
        // The v2 "category" value "promo" becomes Notification.CATEGORY_PROMO.
        assertEquals(Notification.CATEGORY_PROMO, n.category);
        assertEquals(List.of("OmoteRemotePushEvent/OmoteRemotePushEventBackground"), remoteEvents());
    }

    // With a large image: big-picture style; an image that fails to load still posts.
    @Test
    public void largeImageGivesBigPictureStyle() throws Exception {
        // Port 0 lets the OS choose a free port, read back below to build the image URLs.
        HttpServer images = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        images.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/banner.png");
            // A length of -1 tells HttpServer to send no body, so gone.png gets a bare 404.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? PNG.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (found) {
                    out.write(PNG);
                }
            }
        });
        images.start();
        try {
            String base = "http://127.0.0.1:" + images.getAddress().getPort();
            initialize();
            host.setForeground(false);
            receive(payload(message("msg-3", "3", "Look at this", "2026-12-17 09:00:00"),
                    new JSONObject().put("large_image_url", base + "/banner.png").toString(), EXTRA));
            // This second message points at a path the handler answers with 404.
            receive(payload(message("msg-4", "4", "Image gone", "2026-12-17 09:00:00"),
                    new JSONObject().put("large_image_url", base + "/gone.png").toString(), EXTRA));

            // Both must be posted; their order is not relied on, so byText finds each by its text.
            assertTrue(host.await(() -> posted().size() == 2));
            Notification picture = byText("Look at this");
            assertEquals(Notification.BigPictureStyle.class.getName(), picture.extras.getString(Notification.EXTRA_TEMPLATE));
            // The big-picture summary repeats the message text.
            assertEquals("Look at this", String.valueOf(picture.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT)));
            // An image that fails to load still gives a notification, falling back to
            // BigTextStyle.
            assertEquals(Notification.BigTextStyle.class.getName(), byText("Image gone").extras.getString(Notification.EXTRA_TEMPLATE));
        } finally {
            // Stopping in finally frees the port even when an assertion above fails.
            images.stop(0);
        }
    }

    // Branches that post nothing: silent calls back only; no "message" or a bad date drops it.
    @Test
    public void payloadsThatPostNothing() throws Exception {
        initialize();
        host.setForeground(false);
        // Empty message text with no v2 or extra is the silent case: one Background event and no
        // notification.
        receive(payload(message("silent", "5", "", "2026-12-17 09:00:00"), null, null));
        assertEquals(List.of("OmoteRemotePushEvent/OmoteRemotePushEventBackground"), remoteEvents());

        // A payload with no "message" key at all.
        Map<String, String> noMessage = new HashMap<>();
        noMessage.put("v2", "{\"priority\":\"high\"}");
        noMessage.put("extra", EXTRA);
        receive(noMessage);
        // A created_at written with slashes and without seconds does not parse, so this message is
        // dropped.
        receive(payload(message("bad-date", "6", "Bad date", "2026/12/17 09:00"), null, EXTRA));

        AirHost.idleFor(300);
        // Only the silent message produced an event; the other two dropped payloads produce none.
        assertEquals(1, remoteEvents().size());
        assertTrue(posted().isEmpty());
    }

    // The tap starts AppLauncherActivity, which relays "extra" to the launch activity.
    @Test
    public void tapRelaysPayloadToLaunchActivity() throws Exception {
        initialize();
        host.setForeground(false);
        Map<String, String> data = payload(message("msg-7", "7", "Tap me", "2026-12-17 09:00:00"), null, EXTRA);
        receive(data);
        assertTrue(host.await(() -> !posted().isEmpty()));

        // tap returns the intent AppLauncherActivity started after it finished.
        Intent relayed = tap(posted().get(0));
        // The relay targets AppEntry, the AIR runtime's launcher activity.
        assertEquals("com.adobe.air.AppEntry", relayed.getComponent().getClassName());
        // The relayed "extra" is a JSON object wrapping the whole payload: "message" parsed into
        // an object and the original extra nested under "extra".
        JSONObject extra = new JSONObject(relayed.getStringExtra("extra"));
        assertEquals("msg-7", extra.getJSONObject("message").getString("id"));
        assertEquals("WINTER", extra.getJSONObject("extra").getString("coupon"));
    }

    // Focus reports the launch; the measurement waits for the app viewer id.
    @Test
    public void focusAfterTapReportsLaunchAndMeasuresIt() throws Exception {
        initialize();
        host.setForeground(false);
        receive(payload(message("msg-8", "8", "Welcome back", "2026-12-17 09:00:00"), null, EXTRA));
        assertTrue(host.await(() -> !posted().isEmpty()));
        host.call(host.push, "getPushRemoteDataModel");
        tap(posted().get(0));

        // Focus after the tap is what reports the Launch event.
        host.call(host.push, "focus");
        assertEquals("OmoteRemotePushEvent/OmoteRemotePushEventLaunch", AirHost.last(remoteEvents()));
        FREObject info = host.call(host.push, "getPushRemoteDataModel");
        assertEquals("jp.zenvanex.OmotenashiANE.RemotePushInfo", info.getClassName());
        // The values are RemotePushInfo's constructor arguments in order: message id, message
        // text, then the payload JSON.
        List<Object> values = AirHost.values(info);
        assertEquals("msg-8", values.get(0));
        assertEquals("Welcome back", values.get(1));
        assertEquals("8", new JSONObject((String) values.get(2)).getJSONObject("message").getString("notification_id"));
        // After the launch is reported, the tapped notification is no longer among the posted
        // ones.
        assertTrue(posted().isEmpty());
        // The launch is handled once.
        host.call(host.push, "focus");
        // The second focus adds no further Launch event.
        assertEquals(1, remoteEvents().stream().filter(e -> e.endsWith("Launch")).count());

        // No app viewer id yet: nothing sent.
        AirHost.idleFor(500);
        // Event 10001 is the launch measurement; it must stay unsent while no app viewer id is
        // known.
        assertTrue(host.requests().stream().noneMatch(r -> "10001".equals(r.getQuery().get("EVENT_ID"))));
        // Supplying the viewer id through the base context releases the held measurement.
        host.call(host.base, "sendConversion", "viewer-001");
        MeasurementServer.Request request = host.awaitRequest("v1/MeasurementEvent", "10001");
        assertNotNull(request);
        assertEquals("viewer-001", request.getHeader("App-viewer-id"));
        // The measurement body maps LABEL to the message id, ITEM_NAME to its text and SKU to the
        // raw extra string.
        assertEquals("msg-8", request.getBody().get("LABEL"));
        assertEquals("Welcome back", request.getBody().get("ITEM_NAME"));
        assertEquals(EXTRA, request.getBody().get("SKU"));
    }

    // A tap held before initializeOmotenashi is reported by it.
    @Test
    public void initializeReportsLaunchHeldBeforeIt() throws Exception {
        // initialize is deliberately not called first, so the tap arrives before the extension is
        // set up.
        host.setForeground(false);
        receive(payload(message("msg-9", "9", "Cold start", "2026-12-17 09:00:00"), null, EXTRA));
        assertTrue(host.await(() -> !posted().isEmpty()));
        tap(posted().get(0));
        // No Launch event can be dispatched yet; the tap is held.
        assertTrue(remoteEvents().isEmpty());

        initialize();
        // initializeOmotenashi reports the held launch exactly once.
        assertEquals(List.of("OmoteRemotePushEvent/OmoteRemotePushEventLaunch"), remoteEvents());
        assertEquals("Cold start", AirHost.values(host.call(host.push, "getPushRemoteDataModel")).get(1));
    }

    private void initialize() throws Exception {
        host.call(host.push, "initializeOmotenashi", "api-key", "example-project",
                "1:1234567890:android:0a1b2c", "1234567890");
    }

    /**
     * The message goes in as a JSON string because FCM data values are strings.
     */
    private static String message(String id, String notificationId, String text, String createdAt) throws Exception {
        return new JSONObject().put("id", id).put("notification_id", notificationId)
                .put("message", text).put("created_at", createdAt).toString();
    }

    /**
     * A null v2 or extra leaves the key absent rather than empty, which the silent case relies on.
     */
    private static Map<String, String> payload(String message, String v2, String extra) {
        Map<String, String> data = new HashMap<>();
        data.put("message", message);
        if (v2 != null) {
            data.put("v2", v2);
        }
        if (extra != null) {
            data.put("extra", extra);
        }
        return data;
    }

    // FCM delivers the message to the listener service.
    private void receive(Map<String, String> data) {
        // Each delivery builds and creates a new service instance, as Android would for an
        // incoming message.
        PushRemoteListenerService service = Robolectric.buildService(PushRemoteListenerService.class).create().get();
        service.onMessageReceived(new RemoteMessage(data, RemoteMessage.PRIORITY_HIGH, RemoteMessage.PRIORITY_HIGH));
        // Runs main-looper work queued during onMessageReceived, so foreground callbacks can be
        // asserted right after.
        AirHost.idle();
    }

    // The user taps: Android starts AppLauncherActivity, which must relay and finish.
    private Intent tap(Notification notification) throws Exception {
        // Sending the contentIntent stands in for the user's tap.
        notification.contentIntent.send();
        AirHost.idle();
        // Robolectric only records started activities, so the test builds AppLauncherActivity
        // itself from the recorded intent.
        Intent tapped = shadowOf(host.app).getNextStartedActivity();
        assertEquals(AppLauncherActivity.class.getName(), tapped.getComponent().getClassName());
        Activity launcher = Robolectric.buildActivity(AppLauncherActivity.class, tapped).setup().get();
        // AppLauncherActivity must finish straight after relaying, leaving only the launch
        // activity.
        assertTrue(launcher.isFinishing());
        Intent relayed = shadowOf(host.app).getNextStartedActivity();
        assertNotNull(relayed);
        return relayed;
    }

    private List<Notification> posted() {
        return shadowOf(notifications).getAllNotifications();
    }

    private Notification byText(String text) {
        for (Notification n : posted()) {
            if (text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
                return n;
            }
        }
        // Fails the test with the missing text rather than returning null.
        throw new AssertionError("no notification with " + text);
    }

    private List<String> remoteEvents() {
        // The prefix filter drops status events of other kinds, so the lists compare only remote
        // push events.
        return AirHost.events(host.push).stream()
                .filter(e -> e.startsWith("OmoteRemotePushEvent/")).collect(Collectors.toList());
    }
}
