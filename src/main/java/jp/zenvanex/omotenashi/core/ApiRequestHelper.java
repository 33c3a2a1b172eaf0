/*
 * Static helpers that build the parts of an API request: the target Uri, the header map and the
 * form-encoded body. Both header builders put their own identity fields into a small map and pass
 * it to createCommonHeaders. That method adds device, app, config and timing fields, then lays the
 * small map over them last. createBody adds a fixed ID and an optional sandbox flag to the given
 * pairs and URL-encodes the whole map into UTF-8 bytes. createMeasurementEventBody maps one
 * event's fields onto createBody.
 */
package jp.zenvanex.omotenashi.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

final class ApiRequestHelper {
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final String BODY_ENCODING_CHARSET = "UTF-8";

    private ApiRequestHelper() {
    }

    @NonNull
    static Uri getUri(@NonNull final String baseUrl, @NonNull final String path) {
        return getUri(baseUrl, path, null);
    }

    @NonNull
    static Uri getUri(@NonNull final String baseUrl, @NonNull final String path, @Nullable final Map<String, String> queryParameters) {
        // appendEncodedPath keeps the path exactly as given, so a path "a%20b" stays unchanged,
        // while appendQueryParameter encodes each query value.
        final Uri.Builder builder = Uri.parse(baseUrl).buildUpon().appendEncodedPath(path);
        // A null or empty map adds no query string.
        if (queryParameters != null && queryParameters.size() > 0) {
            for (Map.Entry<String, String> entry : queryParameters.entrySet()) {
                builder.appendQueryParameter(entry.getKey(), entry.getValue());
            }
        }
        return builder.build();
    }

    public static Map<String, String> createV1Headers(
            @NonNull final Context context,
            @NonNull final Config config,
            final boolean isSandbox,
            @NonNull final Date eventDate,
            @NonNull final String appViewerId,
            @NonNull final String uniqueId,
            @NonNull final String persistentId,
            final int retryCount,
            @NonNull final PlatformInfoProvider platformInfoProvider
    ) {
        // V1 identifies the user by appViewerId alone.
        Map<String, String> data = new HashMap<>();
        data.put("App-viewer-id", appViewerId);
        return createCommonHeaders(
                context,
                config,
                isSandbox,
                eventDate,
                retryCount,
                uniqueId,
                persistentId,
                data,
                platformInfoProvider
        );
    }

    public static Map<String, String> createV2Headers(
            @NonNull final Context context,
            @NonNull final Config config,
            final boolean isSandbox,
            @NonNull final Date eventDate,
            @Nullable final String customUserId,
            @Nullable final String deviceId,
            @NonNull final String uniqueId,
            @NonNull final String persistentId,
            final int retryCount,
            @NonNull final PlatformInfoProvider platformInfoProvider
    ) {
        Map<String, String> data = new HashMap<>();
        // V2 sends both IDs; either may be null, and HashMap stores null values as given.
        data.put("User-id", customUserId);
        data.put("Device-id", deviceId);
        return createCommonHeaders(
                context,
                config,
                isSandbox,
                eventDate,
                retryCount,
                uniqueId,
                persistentId,
                data,
                platformInfoProvider
        );
    }

    public static byte[] createBody(@NonNull final Map<String, String> data, boolean isSandbox) {
        final Map<String, String> params = new HashMap<>();
        // Put first, so a matching key in data overrides it.
        params.put("ID", "YOUR_API_ID");

        if (isSandbox) {
            params.put("IS_SANDBOX", String.valueOf(1));
        }

        // data wins any key clash with ID or IS_SANDBOX; HashMap order is unspecified, so the
        // order of pairs in the body can vary.
        params.putAll(data);

        final StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> parameter : params.entrySet()) {
            try {
                final String key = URLEncoder.encode(parameter.getKey(), BODY_ENCODING_CHARSET);
                // URLEncoder turns a space into '+': ACTION "buy now" becomes ACTION=buy+now.
                final String value = URLEncoder.encode(parameter.getValue(), BODY_ENCODING_CHARSET);
                // '&' goes before every pair except the first, so there is no leading or trailing
                // separator.
                if (sb.length() > 0) {
                    sb.append("&");
                }
                sb.append(key);
                sb.append("=");
                sb.append(value);
            } catch (UnsupportedEncodingException e) {
                // A pair that fails to encode is logged and left out of the body.
                OmoteLog.e("Unsupported Encoding: %s", BODY_ENCODING_CHARSET);
            }
        }
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    public static byte[] createMeasurementEventBody(final int eventId,
                                            @NonNull final String eventAction,
                                            @Nullable final String eventLabel,
                                            @NonNull final String itemId,
                                            @NonNull final String itemCode,
                                            @NonNull final String itemName,
                                            final double itemPrice,
                                            final int itemCount,
                                            @Nullable final String currency,
                                            final boolean isSandbox) {
        final Map<String, String> data = new HashMap<String, String>();
        data.put("EVENT_ID", String.valueOf(eventId));
        data.put("ACTION", eventAction);
        // A null label becomes "" and a null currency becomes "JPY".
        data.put("LABEL", eventLabel == null ? "" : eventLabel);
        data.put("ORDER_ID", itemId);
        data.put("SKU", itemCode);
        data.put("ITEM_NAME", itemName);
        // Double text form: 100 becomes "100.0" and 1.5 stays "1.5".
        data.put("PRICE", String.valueOf(itemPrice));
        data.put("QUANTITY", String.valueOf(itemCount));
        data.put("CURRENCY", currency == null ? "JPY" : currency);

        return createBody(data, isSandbox);
    }

    @NonNull
    private static Map<String, String> createCommonHeaders(
            @NonNull final Context context,
            @NonNull final Config config,
            final boolean isSandbox,
            @NonNull final Date eventDate,
            final int retryCount,
            @NonNull final String uniqueId,
            @NonNull final String persistentId,
            @NonNull final Map<String, String> additionalData,
            @NonNull final PlatformInfoProvider platformInfoProvider) {
        final Map<String, String> data = new HashMap<>();
        // Matches the form-encoded body that createBody produces.
        data.put("Content-type", "application/x-www-form-urlencoded");
        data.put("Os", "Android");
        data.put("Sdk-version", Omotenashi.getSdkVersion());
        data.put("Os-version", String.valueOf(Build.VERSION.SDK_INT));
        data.put("App-version", getAppVersion(context));
        data.put("Fcm-version", platformInfoProvider.getFcmVersion(context));
        data.put("Device-model", TextUtils.isEmpty(Build.MODEL) ? "" : Build.MODEL);
        data.put("Carrier", getCarrier(context));
        data.put("Install-id", "AA0000000000"); // ダミーデータ
        data.put("App-id", config.getAppId());
        // The salt is sent as a header; ApiClient masks this key when it logs headers.
        data.put("App-salt", config.getAppSalt());
        data.put("Environment-mode", config.getAppOption());
        data.put("Is-sandbox", getSandboxValue(isSandbox));
        // The retry count is part of the headers, so each attempt rebuilds them with its own
        // count.
        data.put("Retry-count", String.valueOf(retryCount));
        data.put("Event-date", formatEventDate(eventDate));
        data.put("Unique-id", uniqueId);
        data.put("Persistent-id", persistentId);
        // Added last, so V1/V2 entries replace any common header of the same name.
        data.putAll(additionalData);
        return data;
    }

    @NonNull
    private static String getAppVersion(@NonNull final Context context) {
        final PackageManager pm = context.getPackageManager();
        try {
            final PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            // The app's versionName; any failure of the lookup gives "".
            return packageInfo.versionName;
        } catch (Exception e) {
            OmoteLog.printStackTrace(e);
            return "";
        }
    }

    @NonNull
    private static String getCarrier(@NonNull final Context context) {
        final TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Name of the network operator the device is registered with.
        return manager.getNetworkOperatorName();
    }

    @NonNull
    private static String formatEventDate(@NonNull final Date eventDate) {
        // A new formatter on each call, since SimpleDateFormat instances are not thread-safe;
        // Locale.US keeps the digits ASCII, and the device's default time zone applies.
        final SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        return format.format(eventDate);
    }

    @NonNull
    private static String getSandboxValue(boolean isSandbox) {
        return isSandbox ? "1" : "0";
    }
}
