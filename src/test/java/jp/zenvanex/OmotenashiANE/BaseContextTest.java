/*
 * Checks the Base context and the SDK's request handling behind it by driving the extension
 * through AirHost and asserting on what reached the measurement server, the status events raised
 * and the SDK's log lines. Every test but the ResourceANE one builds a fresh AirHost, which resets
 * the SDK's singletons first. Requests are read through host.requests(), which keeps only those
 * carrying this device's Unique-id, and helper filters pick out measurements, sessions and paths.
 * Where a test must show that nothing more arrives, it idles 200 to 300 ms after the wait before
 * counting. Retry counts are read from the SDK's request logs, so those tests turn debug logging
 * on.
 */
package jp.zenvanex.OmotenashiANE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.stream.Collectors;

import example.measurement.MeasurementServer.Request;
import pinball.ResourceANE.ResourceExtension;

@RunWith(RobolectricTestRunner.class)
public class BaseContextTest {
    /**
     * Paths relative to the server's base URL, compared with Request.getPath().
     */
    private static final String EVENT = "v1/MeasurementEvent";
    private static final String UNREGISTER = "v1/Unregister";
    private static final String SESSION = "v2/session";

    private AirHost host;

    // A measurement that waited for the conversion goes out with its id; "" is ignored.
    @Test
    public void sendConversionReleasesWaitingMeasurements() throws Exception {
        host = new AirHost();
        // The Push context must be initialized before its notification switch makes a measurement.
        initPush();
        // With no conversion yet, this measurement waits instead of being sent.
        host.call(host.push, "setNotificationsEnabled", false);
        host.call(host.base, "sendConversion", "");
        host.call(host.base, "sendConversion", "viewer-1");

        Request request = host.awaitRequest(EVENT, "10003");
        assertNotNull("the waiting measurement was not sent", request);
        assertEquals("viewer-1", request.getHeader("App-viewer-id"));
        assertEquals("OFF", request.getBody().get("ITEM_NAME"));
        // Exactly one: the "" conversion released nothing, and viewer-1 released the waiting
        // request once.
        assertEquals(1, measurements().size());
    }

    // A POST to v2/session with the manifest's ids, key/value as User-id/Device-id, notification status.
    @Test
    public void sendSessionPostsSessionWithHeaders() throws Exception {
        host = new AirHost();
        host.call(host.base, "sendSession", "campaign", "spring");

        Request request = host.awaitRequest(SESSION, null);
        assertNotNull(request);
        assertEquals(200, request.getStatusCode());
        // The App-id comes from the manifest metadata; refusedRequestIsNotRetried removes it and
        // gets a 401.
        assertEquals("1234567890", request.getHeader("App-id"));
        assertEquals("development", request.getHeader("Environment-mode"));
        assertEquals("campaign", request.getHeader("User-id"));
        assertEquals("spring", request.getHeader("Device-id"));
        // MD5 of the device's ANDROID_ID.
        assertEquals("b907dfaf68938126250b50e2e74dd76b", request.getHeader("Persistent-id"));
        assertEquals("8", request.getBody().get("notificationStatus"));

        // The status is read at send time: notifications off gives DENIED (0).
        shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE))
                .setNotificationsEnabled(false);
        host.call(host.base, "sendSession", "campaign", "summer");
        assertTrue(host.await(() -> sessions().size() == 2));
        assertEquals("0", sessions().get(1).getBody().get("notificationStatus"));

        // ActionScript nulls are passed on as null, not rejected.
        host.functions(host.base).get("sendSession").call(host.base, new FREObject[]{null, null});
        assertTrue(host.await(() -> sessions().size() == 3));
        // No error event: neither null was rejected.
        assertTrue(AirHost.events(host.base).isEmpty());
    }

    // The SDK logs only while debug logging is on.
    @Test
    public void setDebugLogEnabledSwitchesSdkLog() throws Exception {
        host = new AirHost();
        host.call(host.base, "setDebugLogEnabled", true);
        host.call(host.base, "sendSession", "on", "1");
        assertNotNull(host.awaitRequest(SESSION, null));
        assertFalse(ShadowLog.getLogsForTag("Omotenashi").isEmpty());

        host.call(host.base, "setDebugLogEnabled", false);
        // Cleared after switching logging off, so the switch call's own log lines are not counted.
        ShadowLog.clear();
        host.call(host.base, "sendSession", "off", "2");
        assertTrue(host.await(() -> sessions().size() == 2));
        // Gives any log line that would follow the sent request time to appear before checking
        // that none did.
        AirHost.idleFor(200);
        assertTrue(ShadowLog.getLogsForTag("Omotenashi").isEmpty());
    }

    // A local unregister answers OK without asking the server.
    @Test
    public void unregisterLocalOnlyReportsOk() throws Exception {
        host = new AirHost();
        host.call(host.base, "sendConversion", "viewer-1");
        host.call(host.base, "unregister", true);

        awaitEvents(host.base, "OmoteUnregister", 1);
        // The first event of the base context is the unregister, with level
        // OmoteUnregisterReceived.
        assertEquals("OmoteUnregister/OmoteUnregisterReceived", AirHost.events(host.base).get(0));
        assertEquals("OmoteCallbackOK", unregisterResult());
        assertTrue(paths().stream().noneMatch(UNREGISTER::equals));
    }

    // After a conversion, unregister asks the server with the app viewer id.
    @Test
    public void unregisterOnServerReportsOk() throws Exception {
        host = new AirHost();
        host.call(host.base, "sendConversion", "viewer-1");
        host.call(host.base, "unregister", false);

        Request request = host.awaitRequest(UNREGISTER, null);
        assertNotNull(request);
        assertEquals("viewer-1", request.getHeader("App-viewer-id"));
        awaitEvents(host.base, "OmoteUnregister", 1);
        assertEquals("OmoteCallbackOK", unregisterResult());
    }

    // An unreachable server gives NG once (no retry) and keeps the app viewer id.
    @Test
    public void unregisterUnreachableServerReportsNgAndKeepsId() throws Exception {
        // closedPort releases its socket before returning, so nothing listens on that port and the
        // connection fails.
        host = new AirHost("http://127.0.0.1:" + closedPort() + "/api/");
        host.call(host.base, "setDebugLogEnabled", true);
        host.call(host.base, "sendConversion", "viewer-1");
        host.call(host.base, "unregister", false);
        awaitEvents(host.base, "OmoteUnregister", 1);
        assertEquals("OmoteCallbackNG", unregisterResult());

        // Kept: the next unregister again goes to the server with the id, not the local path.
        host.call(host.base, "unregister", false);
        awaitEvents(host.base, "OmoteUnregister", 2);
        assertEquals("OmoteCallbackNG", unregisterResult());
        AirHost.idleFor(300);
        // Still two events after 300 ms: no late retry produced a third answer.
        assertEquals(2, AirHost.events(host.base).size());
        List<String> sent = sdkRequestLogs();
        assertEquals(2, sent.size());
        for (String log : sent) {
            assertTrue(log, log.contains(UNREGISTER) && log.contains("App-viewer-id: viewer-1"));
            // Each logged attempt says Retry-count 0, so both are first attempts.
            assertTrue("unregister was retried: " + log, log.contains("Retry-count: 0"));
        }
    }

    // Sandbox mode marks the header and the body of later requests.
    @Test
    public void setSandboxMarksLaterRequests() throws Exception {
        host = new AirHost();
        host.call(host.base, "sendSession", "before", "x");
        assertNotNull(host.awaitRequest(SESSION, null));
        host.call(host.base, "setSandbox", true);
        host.call(host.base, "sendSession", "after", "x");
        assertTrue(host.await(() -> sessions().size() == 2));

        Request before = sessions().get(0);
        Request after = sessions().get(1);
        assertEquals("before", before.getHeader("User-id"));
        assertEquals("0", before.getHeader("Is-sandbox"));
        // Before sandbox mode the body has no IS_SANDBOX key at all, while the header reads "0".
        assertFalse(before.getBody().containsKey("IS_SANDBOX"));
        assertEquals("1", after.getHeader("Is-sandbox"));
        assertEquals("1", after.getBody().get("IS_SANDBOX"));
    }

    // The FCM version comes from the packaged asset.
    @Test
    public void getFcmVersionGivesAssetVersion() throws Exception {
        host = new AirHost();
        FREObject info = host.call(host.base, "getFcmVersion");
        assertNotNull(info);
        assertEquals("jp.zenvanex.OmotenashiANE.FCMVersionInfo", info.getClassName());
        // getConstructorArguments gives the values the ActionScript FCMVersionInfo would be built
        // with.
        assertEquals("24.1.0", info.getConstructorArguments()[0].getValue());
    }

    // Bad arguments raise an error event whose id gives the details.
    @Test
    public void badArgumentsRaiseErrorEvents() throws Exception {
        host = new AirHost();
        // A call with the wrong argument count returns null and raises an OmoteErrorEvent carrying
        // the error's id.
        assertNull(host.call(host.base, "sendConversion"));
        String id = lastErrorId();
        FREObject detail = host.call(host.base, "getErrorDetail", id);
        assertNotNull(detail);
        assertEquals("jp.zenvanex.OmotenashiANE.ErrorInfo", detail.getClassName());
        assertEquals(id, detail.getConstructorArguments()[0].getValue());
        assertEquals("sendConversion Invalid parameter length(expected=1, actual=0)",
                detail.getConstructorArguments()[1].getValue());

        // A wrong type fails inside the function and gets its own id.
        host.call(host.base, "setSandbox", "yes");
        String typeId = lastErrorId();
        assertNotEquals(id, typeId);
        FREObject typeDetail = host.call(host.base, "getErrorDetail", typeId);
        assertNotNull(typeDetail);
        // The detail of a type error names the ActionScript type that was expected.
        assertTrue(String.valueOf(typeDetail.getConstructorArguments()[1].getValue()).contains("Boolean"));

        // An unknown id gives null without raising a new event: the two events are one per bad
        // call.
        assertNull(host.call(host.base, "getErrorDetail", "no-such-id"));
        assertEquals(2, AirHost.events(host.base).size());
    }

    // One shared context without functions.
    @Test
    public void resourceExtensionGivesOneEmptyContext() {
        ResourceExtension extension = new ResourceExtension();
        extension.initialize();
        FREContext context = extension.createContext("any");
        assertNotNull(context);
        assertEquals("pinball.ResourceANE.ResourceContext", context.getClass().getName());
        // Any type gives the same context back.
        assertSame(context, extension.createContext("other"));
        assertTrue(context.getFunctions().isEmpty());
        extension.dispose();
    }

    // Waiting requests: the last of a kind wins, they go out once, and a new id is used later.
    @Test
    public void waitingRequestsAreReleasedOnce() throws Exception {
        host = new AirHost();
        initPush();
        host.call(host.push, "setNotificationsEnabled", false);
        host.call(host.push, "setNotificationsEnabled", true);
        host.call(host.base, "sendConversion", "viewer-1");
        host.call(host.base, "sendConversion", "viewer-2");
        // Three switch calls: OFF waits, ON replaces it, viewer-1 releases ON; viewer-2 then gives
        // the final OFF an id, so it goes out at once. Two requests in all.
        host.call(host.push, "setNotificationsEnabled", false);

        assertTrue(host.await(() -> measurements().size() >= 2));
        AirHost.idleFor(200);
        List<Request> sent = measurements();
        assertEquals(2, sent.size());
        assertEquals("ON", sent.get(0).getBody().get("ITEM_NAME"));
        assertEquals("viewer-1", sent.get(0).getHeader("App-viewer-id"));
        assertEquals("OFF", sent.get(1).getBody().get("ITEM_NAME"));
        assertEquals("viewer-2", sent.get(1).getHeader("App-viewer-id"));
    }

    // Unregister: NG before any, local without an id, and the state (id, waiting requests) is reset.
    @Test
    public void unregisterResetsState() throws Exception {
        host = new AirHost();
        // Before any unregister the stored result is NG.
        assertEquals("OmoteCallbackNG", unregisterResult());
        initPush();
        host.call(host.push, "setNotificationsEnabled", false);

        // No id yet: the server one falls back to local and drops the waiting request.
        host.call(host.base, "unregister", false);
        awaitEvents(host.base, "OmoteUnregister", 1);
        assertEquals("OmoteCallbackOK", unregisterResult());
        host.call(host.base, "sendConversion", "viewer-1");
        host.call(host.push, "setNotificationsEnabled", true);
        assertTrue(host.await(() -> !measurements().isEmpty()));
        AirHost.idleFor(200);
        assertEquals(1, measurements().size());
        assertEquals("ON", measurements().get(0).getBody().get("ITEM_NAME"));
        assertTrue(paths().stream().noneMatch(UNREGISTER::equals));

        // A server unregister clears the id: the next measurement waits for a new conversion.
        host.call(host.base, "unregister", false);
        // This time viewer-1 is held, so the request goes to the server.
        assertNotNull(host.awaitRequest(UNREGISTER, null));
        awaitEvents(host.base, "OmoteUnregister", 2);
        host.call(host.push, "setNotificationsEnabled", false);
        host.call(host.base, "sendConversion", "viewer-2");
        assertTrue(host.await(() -> !measurements().isEmpty()));
        AirHost.idleFor(200);
        // One, not two: after the server unregister the earlier ON is no longer among this
        // device's requests, and the new OFF waited for viewer-2.
        assertEquals(1, measurements().size());
        assertEquals("viewer-2", measurements().get(0).getHeader("App-viewer-id"));
    }

    // A 4xx answer is final: the refused request is not sent again.
    @Test
    public void refusedRequestIsNotRetried() throws Exception {
        // A manifest without the app id: the server refuses with 401.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName())
                .applicationInfo.metaData.remove("OMOTENASHI_SDK_APP_ID");
        host = new AirHost();
        host.call(host.base, "setDebugLogEnabled", true);
        host.call(host.base, "sendSession", "refused", "x");

        Request request = host.awaitRequest(SESSION, null);
        assertNotNull(request);
        assertEquals(401, request.getStatusCode());
        // The SDK's log of the 401 answer shows the refusal reached the SDK, not only the server.
        assertTrue(host.await(() -> logs().stream().anyMatch(m -> m.contains("Status: 401"))));
        AirHost.idleFor(300);
        List<String> sent = sdkRequestLogs();
        assertEquals(1, sent.size());
        // One logged attempt, and it is the first, so the 401 was not resent.
        assertTrue(sent.get(0).contains("Retry-count: 0"));
    }

    // A refusal without a body keeps its status: final, not a network error to retry.
    @Test
    public void refusalWithoutBodyIsNotRetried() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // A length of -1 tells HttpServer the response has no body.
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
        });
        server.start();
        try {
            host = new AirHost("http://127.0.0.1:" + server.getAddress().getPort() + "/api/");
            host.call(host.base, "setDebugLogEnabled", true);
            host.call(host.base, "sendSession", "refused", "x");

            assertTrue(host.await(() -> logs().stream().anyMatch(m -> m.contains("Status: 400"))));
            AirHost.idleFor(300);
            // Still one attempt logged 300 ms after the 400 was logged.
            assertEquals(1, sdkRequestLogs().size());
        } finally {
            // Stopped even when an assertion fails, so the port is released.
            server.stop(0);
        }
    }

    private void initPush() throws Exception {
        host.call(host.push, "initializeOmotenashi", "api-key", "example-project",
                "1:1234567890:android:0a1b2c", "1234567890");
    }

    private String unregisterResult() throws Exception {
        FREObject info = host.call(host.base, "getUnregisterResult");
        assertEquals("jp.zenvanex.OmotenashiANE.UnregisterInfo", info.getClassName());
        // The first constructor argument is the callback code, OmoteCallbackOK or OmoteCallbackNG.
        return (String) info.getConstructorArguments()[0].getValue();
    }

    private String lastErrorId() {
        // Events are "code/level"; for an OmoteErrorEvent the level is the error id.
        List<String> events = AirHost.events(host.base);
        String last = events.get(events.size() - 1);
        assertTrue(last, last.startsWith("OmoteErrorEvent/"));
        return last.substring("OmoteErrorEvent/".length());
    }

    private void awaitEvents(FREContext context, String code, int count) {
        // Counts matching events from the start of the list, so count is a total: 2 means a second
        // event arrived.
        assertTrue("no " + code, host.await(() -> AirHost.events(context).stream()
                .filter(e -> e.startsWith(code + "/")).count() >= count));
    }

    private List<Request> measurements() {
        // Measurements are event requests with EVENT_ID 10003, the id the notification switch
        // tests send.
        return mine().stream().filter(r -> r.getPath().equals(EVENT)
                && "10003".equals(r.getQuery().get("EVENT_ID"))).collect(Collectors.toList());
    }

    private List<Request> sessions() {
        return mine().stream().filter(r -> r.getPath().equals(SESSION)).collect(Collectors.toList());
    }

    private List<String> paths() {
        return mine().stream().map(Request::getPath).collect(Collectors.toList());
    }

    private List<Request> mine() {
        try {
            return host.requests();
        } catch (Exception e) {
            // Rethrown unchecked so the helpers fit in lambdas passed to host.await.
            throw new IllegalStateException(e);
        }
    }

    private static List<String> logs() {
        return ShadowLog.getLogsForTag("Omotenashi").stream().map(l -> l.msg).collect(Collectors.toList());
    }

    // What the SDK logs for each attempt this device sends.
    private List<String> sdkRequestLogs() {
        // The Unique-id is read at each call, so it follows any change the SDK makes to the stored
        // id.
        String uniqueId = host.app.getSharedPreferences("omo", Context.MODE_PRIVATE).getString("OMOTENASHI_UUID", null);
        // Each request line with "--->" is one attempt; it carries the headers, including
        // Retry-count.
        return logs().stream().filter(m -> m.startsWith("omotenashi Request [") && m.contains("--->")
                && m.contains("Unique-id: " + uniqueId)).collect(Collectors.toList());
    }

    private static int closedPort() throws Exception {
        // Port 0 lets the system pick a free port; closing the socket at the end of try leaves
        // nothing listening there.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }
}
