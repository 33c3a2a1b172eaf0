/*
 * Builds and sends a single measurement event to the MeasurementEvent endpoint. Both static
 * senders check the Preference request switch, construct a request whose URL carries the event ID
 * and whose URL-encoded body carries the event fields, and hand it to an OmotenashiApiWaitTask
 * created with the CONVERSION wait target; they differ only in read timeout. The outcome reaches
 * the optional listener as a single boolean through the three request callbacks.
 */
package jp.zenvanex.omotenashi;

import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.EnumSet;

import jp.zenvanex.omotenashi.http.AbstractApiRequest;
import jp.zenvanex.omotenashi.http.ApiRequestBody;
import jp.zenvanex.omotenashi.http.ApiRequestHeader;
import jp.zenvanex.omotenashi.http.ApiRequestUrl;
import jp.zenvanex.omotenashi.http.ReadTimeout;

/* package */ class EventApiRequest extends AbstractApiRequest {

	// EndPoint
	/* package */ static final String ENDPOINT = "MeasurementEvent";

	// Request Parameters:
	private static final String EVENT_PARAM_EVENT_ID = "EVENT_ID";
	private static final String EVENT_PARAM_ACTION = "ACTION";
	private static final String EVENT_PARAM_LABEL = "LABEL";
	private static final String EVENT_PARAM_ORDER_ID = "ORDER_ID";
	private static final String EVENT_PARAM_SKU = "SKU";
	private static final String EVENT_PARAM_ITEM_NAME = "ITEM_NAME";
	private static final String EVENT_PARAM_PRICE = "PRICE";
	private static final String EVENT_PARAM_QUANTITY = "QUANTITY";
	private static final String EVENT_PARAM_CURRENCY = "CURRENCY";
	private static final String EVENT_PARAM_IS_SANDBOX = "IS_SANDBOX";

	@NonNull
	private final ApiRequestUrl mRequestUri;
	@NonNull
	private final UrlEncodedApiRequestBody mRequestBody;
	@Nullable
	private final EventApiListener mListener;

	@MainThread
	public static void sendEvent(int eventId,
								 @Nullable String action,
								 @Nullable String label,
								 @Nullable String orderId,
								 @Nullable String sku,
								 @Nullable String itemName,
								 double price,
								 int quantity,
								 @Nullable String currency,
								 boolean isSandbox,
								 @Nullable EventApiListener listener) {
		// Component.getInstance throws IllegalStateException if setUp has not run; when requests
		// are switched off the event is dropped with only a log line and the listener is never
		// called.
		boolean isRequestEnabled = Component.getInstance().getPreference().isRequestEnabled();
		if (!isRequestEnabled) {
			OmoteLog.i("API 通信モードが停止されているため、イベント計測を行いません。");
			return;
		}

		EventApiRequest request = new EventApiRequest(eventId, action, label, orderId, sku, itemName, price, quantity, currency, isSandbox, listener);
		OmotenashiApiWaitTask task = new OmotenashiApiWaitTask(
				request,
				EnumSet.of(OmotenashiApiWaitTask.WaitTarget.CONVERSION),
				true,
				ReadTimeout.NORMAL);
		request.doSend(task, false);
	}

	// for SystemEvent
	@MainThread
	public static void sendSystemEvent(int eventId,
									   @Nullable String action,
									   @Nullable String label,
									   @Nullable String orderId,
									   @Nullable String sku,
									   @Nullable String itemName,
									   double price,
									   int quantity,
									   @Nullable String currency,
									   boolean isSandbox,
									   @Nullable EventApiListener listener) {
		boolean isRequestEnabled = Component.getInstance().getPreference().isRequestEnabled();
		if (!isRequestEnabled) {
			OmoteLog.i("API 通信モードが停止されているため、イベント計測を行いません。");
			return;
		}

		EventApiRequest request = new EventApiRequest(eventId, action, label, orderId, sku, itemName, price, quantity, currency, isSandbox, listener);
		// Same as sendEvent except that the task uses ReadTimeout.LONG instead of NORMAL.
		OmotenashiApiWaitTask task = new OmotenashiApiWaitTask(
				request,
				EnumSet.of(OmotenashiApiWaitTask.WaitTarget.CONVERSION),
				true,
				ReadTimeout.LONG);
		request.doSend(task, false);
	}

	private EventApiRequest(int eventId,
							@Nullable String action,
							@Nullable String label,
							@Nullable String orderId,
							@Nullable String sku,
							@Nullable String itemName,
							double price,
							int quantity,
							@Nullable String currency,
							boolean isSandbox,
							@Nullable EventApiListener listener) {
		// The event ID goes in both the query string and the body.
		mRequestUri = new OmotenashiApiRequestUrl(ENDPOINT);
		mRequestUri.addQueryParam(EVENT_PARAM_EVENT_ID, String.valueOf(eventId));

		UrlEncodedApiRequestBody.Builder bodyBuilder = new UrlEncodedApiRequestBody.Builder();
		bodyBuilder.addParam(EVENT_PARAM_EVENT_ID, String.valueOf(eventId), "");
		bodyBuilder.addParam(EVENT_PARAM_ACTION, action, "");
		bodyBuilder.addParam(EVENT_PARAM_LABEL, label, "");
		bodyBuilder.addParam(EVENT_PARAM_ORDER_ID, orderId, "");
		bodyBuilder.addParam(EVENT_PARAM_SKU, sku, "");
		bodyBuilder.addParam(EVENT_PARAM_ITEM_NAME, itemName, "");
		// String.valueOf on a double always prints a decimal part and switches to exponent form
		// from ten million up, so 1200 becomes "1200.0" and 10000000 becomes "1.0E7".
		bodyBuilder.addParam(EVENT_PARAM_PRICE, String.valueOf(price));
		bodyBuilder.addParam(EVENT_PARAM_QUANTITY, String.valueOf(quantity));
		bodyBuilder.addParam(EVENT_PARAM_CURRENCY, currency, "JPY");
		// Non-sandbox requests leave the IS_SANDBOX key out of the body entirely rather than
		// sending a zero.
		if (isSandbox) {
			bodyBuilder.addParam(EVENT_PARAM_IS_SANDBOX, "1", "1");
		}
		mRequestBody = bodyBuilder.build();

		// The listener may be null; each result callback below checks it before use.
		mListener = listener;
	}

	@NonNull
	@Override
	public ApiRequestUrl getUrl() {
		return mRequestUri;
	}

	@NonNull
	@Override
	public ApiRequestBody getBody() {
		return mRequestBody;
	}

	@NonNull
	@Override
	public ApiRequestHeader getHeader() {
		// A fresh header object is built on every call instead of being kept in a field.
		return new OmotenashiApiRequestHeader();
	}

	@Override
	public void onRequestSuccess(@NonNull String body) {
		// The base class handles the response before the listener hears of it.
		super.onRequestSuccess(body);

		if (mListener != null) {
			mListener.onRequestResult(true);
		}
	}

	@Override
	public void onRequestError(@NonNull String body) {
		super.onRequestError(body);

		// Both an error response and a fatal exception report false, so the listener cannot tell
		// them apart.
		if (mListener != null) {
			mListener.onRequestResult(false);
		}
	}

	@Override
	public void onRequestFatal(@NonNull Exception e) {
		super.onRequestFatal(e);

		if (mListener != null) {
			mListener.onRequestResult(false);
		}
	}

	/**
	 * Builds a request with no listener, skipping the request-switch check and never sending it,
	 * so its URL and body can be inspected directly.
	 */
	@NonNull
	public static EventApiRequest getInstanceForTest(int eventId,
											 @Nullable String action,
											 @Nullable String label,
											 @Nullable String orderId,
											 @Nullable String sku,
											 @Nullable String itemName,
											 double price,
											 int quantity,
											 @Nullable String currency,
											 boolean isSandbox) {
		return new EventApiRequest(eventId, action, label, orderId, sku, itemName, price, quantity, currency, isSandbox, null);
	}
}
