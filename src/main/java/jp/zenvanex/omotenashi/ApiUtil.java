/*
 * Static helpers that supply values for API requests: request parameter key names, a timestamp,
 * the app version, the screen size and a device IP address. The version and screen size read the
 * context held by Component, so Component.setUp must have run or getInstance throws
 * IllegalStateException.
 */
package jp.zenvanex.omotenashi;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Locale;

/* package */ abstract class ApiUtil {

	static final String STABLE_INSTALL_ID = "AA0000000000";
	static final String DEVICE_INFO_HASH = "";

	// Request Parameters:
	static final String REQUEST_KEY_EVENT_ID = "EVENT_ID";
	static final String REQUEST_KEY_IS_SANDBOX = "IS_SANDBOX";
	static final String REQUEST_KEY_APP_VIEWER_ID = "APP_VIEWER_ID";
	static final String REQUEST_KEY_DEVICE_INFO = "DEVICE_INFO";
	static final String REQUEST_KEY_DEVICE_MODEL = "DEVICE_MODEL";
	static final String REQUEST_KEY_OS = "OS";
	static final String REQUEST_KEY_OS_VERSION = "OS_VERSION";
	static final String REQUEST_KEY_SCREEN_SIZE = "SCREEN_SIZE";
	static final String REQUEST_KEY_IP_ADDRESS = "IP_ADDRESS";
	static final String REQUEST_KEY_CARRIER = "CARRIER";

	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	@NonNull
	static String now() {
		// A new SimpleDateFormat is built on each call, so no formatter is shared between threads;
		// Locale.US keeps ASCII digits and a 24-hour clock whatever the device locale.
		return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(Calendar.getInstance().getTime());
	}

	@NonNull
	static String getAppVersion() {
		// Starts empty so that a NameNotFoundException below leaves the result as an empty string.
		String appVersion = "";
		Context context = Component.getInstance().getContext();
		PackageInfo packageInfo;
		PackageManager packageManager = context.getPackageManager();

		try {
			packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
			appVersion = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			OmoteLog.printStackTrace(e);
		}
		return appVersion;
	}

	@NonNull
	static String getScreenSizeDescription() {
		DisplayMetrics metrics = Component.getInstance().getContext().getResources().getDisplayMetrics();
		int w = metrics.widthPixels;
		int h = metrics.heightPixels;
		// Width comes first and follows the current orientation; e.g. a portrait screen 1080
		// pixels wide and 1920 high gives "1080x1920".
		return String.format(Locale.US, "%dx%d", w, h);
	}

	/**
	 * ApiRequest で必要な IP アドレスを取得します
	 *
	 * @return IP Address
	 */
	@NonNull
	static String getIpAddress() {
		try {
			for (Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
				 interfaces.hasMoreElements(); ) {
				NetworkInterface ni = interfaces.nextElement();
				for (Enumeration<InetAddress> addresses = ni.getInetAddresses();
					 addresses.hasMoreElements(); ) {
					InetAddress inetAddress = addresses.nextElement();
					if (inetAddress.isLoopbackAddress()) {
						OmoteLog.v("IPAddress (Loopback): %s", inetAddress.getHostAddress());
					} else if (inetAddress.isAnyLocalAddress()) {
						OmoteLog.v("IPAddress (AnyLocal): %s", inetAddress.getHostAddress());
					} else if (inetAddress.isLinkLocalAddress()) {
						OmoteLog.v("IPAddress (LinkLocal) %s", inetAddress.getHostAddress());
					} else {
						OmoteLog.v("IPAddress: %s", inetAddress.getHostAddress());
						return inetAddress.getHostAddress();
					}
				}
			}
		} catch (SocketException e) {
			OmoteLog.w("Failed to get network interfaces.");
		}
		// Empty string when no address qualifies or listing the interfaces fails.
		return "";
	}
}
