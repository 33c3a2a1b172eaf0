/*
 * Stand-in for the measurement server (default https://api.measurement.example/api/), which can't
 * be had here. It runs on 127.0.0.1; the code reaches it through the manifest meta-data
 * DEV_OMOTENASHI_SDK_SERVER_BASE_URL set to getBaseUrl(). It takes the SDK's form-encoded POSTs
 * and keeps every request so the example and the tests can read them back.
 */
package example.measurement;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;

public class MeasurementServer {
    private static final String API_PREFIX = "/api/";
    private static final String PATH_SESSION = "v2/session";
    private static final String PATH_EVENT = "v1/MeasurementEvent";
    private static final String PATH_UNREGISTER = "v1/Unregister";

    @NonNull
    private final HttpServer mServer;
    /**
     * Every received request in arrival order; guarded by this.
     */
    @NonNull
    private final List<Request> mRequests = new ArrayList<>();

    private MeasurementServer(@NonNull HttpServer server) {
        mServer = server;
    }

    /**
     * Starts a server on 127.0.0.1 with a free port.
     */
    @NonNull
    public static MeasurementServer start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        MeasurementServer measurementServer = new MeasurementServer(server);
        server.createContext("/", measurementServer::handle);
        server.setExecutor(Executors.newFixedThreadPool(2));
        server.start();
        return measurementServer;
    }

    /**
     * The value for the DEV_OMOTENASHI_SDK_SERVER_BASE_URL meta-data.
     */
    @NonNull
    public String getBaseUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + API_PREFIX;
    }

    /**
     * A snapshot of the kept requests, in arrival order.
     */
    @NonNull
    public synchronized List<Request> getRequests() {
        return new ArrayList<>(mRequests);
    }

    private void handle(@NonNull HttpExchange exchange) throws IOException {
        String fullPath = exchange.getRequestURI().getPath();
        // Paths outside /api/ are kept as they came, with their leading slash.
        String path = fullPath.startsWith(API_PREFIX) ? fullPath.substring(API_PREFIX.length()) : fullPath;
        Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
        Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (Map.Entry<String, List<String>> entry : exchange.getRequestHeaders().entrySet()) {
            headers.put(entry.getKey(), entry.getValue().isEmpty() ? "" : entry.getValue().get(0));
        }
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }

        int status;
        String response;
        boolean known = path.equals(PATH_SESSION) || path.equals(PATH_EVENT) || path.equals(PATH_UNREGISTER);
        String appId = headers.get("App-id");
        if (!known || !"POST".equals(exchange.getRequestMethod())) {
            status = 404;
            response = "{\"error\":\"not found\"}";
        } else if (appId == null || appId.isEmpty()) {
            status = 401;
            response = "{\"error\":\"missing App-id\"}";
        } else if (path.equals(PATH_EVENT) && (query.get("EVENT_ID") == null || query.get("EVENT_ID").isEmpty())) {
            status = 400;
            response = "{\"error\":\"missing EVENT_ID\"}";
        } else {
            status = 200;
            response = "{\"status\":\"ok\"}";
        }

        Request request = new Request(path, query, headers, parseForm(body), status);
        // Kept before answering, so the request is readable once the SDK sees the response.
        synchronized (this) {
            if (status == 200 && path.equals(PATH_UNREGISTER)) {
                String uniqueId = request.getHeader("Unique-id");
                if (uniqueId != null) {
                    mRequests.removeIf(r -> uniqueId.equals(r.getHeader("Unique-id")));
                }
            }
            mRequests.add(request);
        }

        byte[] bytes = response.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Decodes "a=1&b=2" pairs; a repeated key keeps its last value.
     */
    @NonNull
    private static Map<String, String> parseForm(@Nullable String encoded) {
        Map<String, String> result = new LinkedHashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return result;
        }
        for (String pair : encoded.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int index = pair.indexOf('=');
            String key = index < 0 ? pair : pair.substring(0, index);
            String value = index < 0 ? "" : pair.substring(index + 1);
            result.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return result;
    }

    /**
     * One received request and the status it was answered with.
     */
    public static final class Request {
        @NonNull
        private final String mPath;
        @NonNull
        private final Map<String, String> mQuery;
        @NonNull
        private final Map<String, String> mHeaders;
        @NonNull
        private final Map<String, String> mBody;
        private final int mStatusCode;

        Request(@NonNull String path, @NonNull Map<String, String> query, @NonNull Map<String, String> headers,
                @NonNull Map<String, String> body, int statusCode) {
            mPath = path;
            mQuery = Collections.unmodifiableMap(query);
            mHeaders = Collections.unmodifiableMap(headers);
            mBody = Collections.unmodifiableMap(body);
            mStatusCode = statusCode;
        }

        /**
         * The path relative to /api/, e.g. "v1/MeasurementEvent".
         */
        @NonNull
        public String getPath() {
            return mPath;
        }

        @NonNull
        public Map<String, String> getQuery() {
            return mQuery;
        }

        /**
         * Case-insensitive; the first value when the header was sent more than once.
         */
        @Nullable
        public String getHeader(@NonNull String name) {
            return mHeaders.get(name);
        }

        /**
         * The URL-decoded form body.
         */
        @NonNull
        public Map<String, String> getBody() {
            return mBody;
        }

        public int getStatusCode() {
            return mStatusCode;
        }

        @Override
        @NonNull
        public String toString() {
            return mStatusCode + " " + mPath + " " + mQuery + " " + mBody;
        }
    }
}
