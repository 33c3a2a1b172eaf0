/*
 * Offers the SDK's public entry points. Each send method gathers sandbox mode, the stored id, the
 * hashed device id and the current date from the Component and turns them into an API request.
 * Session and unregister requests go straight to ApiClient.send, while the three event requests
 * are queued with enqueueWaitConversion under a name tag. Every response is routed through
 * onRequestResponse to the callback block, if one is set at that moment, and some methods also
 * report success to a per-call listener. Only sendConversion and sendSession check the
 * request-enabled flag themselves.
 */
package jp.zenvanex.omotenashi.core;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Date;

import org.json.JSONObject;

public final class Omotenashi {
    @NonNull
    private final Component component;

    @MainThread
    public Omotenashi(@NonNull Context context, @NonNull PlatformInfoProvider platformInfoProvider) {
        // Logged only if debug logging was enabled before construction.
        OmoteLog.i("Omotenashi SDK version: %s", getSdkVersion());
        // Component builds Config and Preference from the context here, so manifest meta-data is
        // read once per instance.
        component = new Component(context, platformInfoProvider);
    }

    /**
     * インストール計測を送信
     *
     * @param conversion conversion値
     */
    @MainThread
    public void sendConversion(@NonNull String conversion) {
        // When requests are turned off, nothing is sent and no callback runs.
        if(!component.getPreference().isRequestEnabled()) {
            OmoteLog.i("API 通信モードが停止されているため、インストール計測を行いません。");
            return;
        }

        // インストール計測
        ApiClient.getInstance().notifyConversion(component.getContext(), conversion);
    }

    /**
     * ファン計測を送信
     *
     * @param sessionKey   ファン計測の場合の任意のセッションキー
     *                     ファン計測でない場合はnull、ファン計測をcategoryで使用する場合はcategory
     * @param sessionValue ファン計測の場合の任意のセッション値
     *                     ファン計測でない場合はnull、ファン計測をcategoryで使用する場合はlabel
     */
    @MainThread
    public void sendSession(@Nullable String sessionKey, @Nullable String sessionValue) {
        if(!component.getPreference().isRequestEnabled()) {
            OmoteLog.i("API 通信モードが停止されているため、インストール計測を行いません。");
            return;
        }
        // ファン計測
        SessionApiRequest request =
                new SessionApiRequest(
                        component.getContext(),
                        component.getConfig(),
                        component.getPreference().isSandbox(),
                        new Date(),
                        sessionKey,
                        sessionValue,
                        component.getPreference().getOmotenashiId(),
                        component.getPersistentId(),
                        NotificationStatus.getCurrentStatus(component.getContext()),
                        (e) -> onRequestResponse(e),
                        component.getPlatformInfoProvider());

        // send is used directly here, so unlike the event methods this request does not go through
        // enqueueWaitConversion.
        ApiClient.getInstance().send(request);
    }

    /**
     * 通知計測を送信
     *
     * @param category categoryタグの値
     * @param label    labelタグの値
     * @param series   その他のタグの値
     */
    @MainThread
    public void sendLaunchFromNotification(
            @NonNull String category,
            @NonNull String label,
            @Nullable JSONObject series) {

        // Arguments are shifted into the event slots: category fills label, label fills itemName,
        // and the series JSON (or an empty string when null) fills sku.
        final ApiPendingRequest pendingRequest =
                EventApiPendingRequest.createLaunchFromNotificationApiPendingRequest(
                        component.getConfig(),
                        component.getPreference().isSandbox(),
                        new Date(),
                        component.getPreference().getOmotenashiId(),
                        component.getPersistentId(),
                        category,
                        label,
                        (series == null ? "" : series.toString()),
                        (e) -> onRequestResponse(e),
                        component.getPlatformInfoProvider());

        // The string names this pending request for the queue. The request itself is only built
        // once createRequest is called with an app viewer id.
        ApiClient.getInstance().enqueueWaitConversion(
                component.getContext(),
                "LaunchFromNotification",
                pendingRequest);
    }

    /**
     * プッシュ計測を送信
     *
     * @param deviceToken デバイストークン
     */
    @MainThread
    public void sendUidAndToken(
            @NonNull String deviceToken,
            @NonNull String serverCountry,
            @Nullable EventApiListener listener) {

        // An empty token or country stops here, before any pending request is built, and the
        // listener is not called.
        if (TextUtils.isEmpty(deviceToken) || TextUtils.isEmpty(serverCountry)) {
            OmoteLog.e("国もしくはトークンが空です。キャンセルしました。");
            return;
        }

        final ApiPendingRequest pendingRequest =
                EventApiPendingRequest.createRegisterTokenApiPendingRequest(
                        component.getConfig(),
                        component.getPreference().isSandbox(),
                        new Date(),
                        component.getPreference().getOmotenashiId(),
                        component.getPersistentId(),
                        deviceToken,
                        serverCountry,
                        (e) -> {
                            // The shared callback block runs first; the listener then receives
                            // only whether the request succeeded.
                            onRequestResponse(e);

                            if(listener != null) {
                                listener.onRequestResult(e.isSuccess());
                            }
                        },
                        component.getPlatformInfoProvider());

        ApiClient.getInstance().enqueueWaitConversion(
                component.getContext(),
                "RegisterToken",
                pendingRequest);
    }

    /**
     * プッシュ許諾の設定状況を送信
     *
     * @param enable 通知可能
     */
    @MainThread
    public void sendIsEnablePush(boolean enable, @Nullable EventApiListener listener) {
        // The enable flag is sent as given; this method does not read NotificationStatus itself.
        final ApiPendingRequest pendingRequest =
                EventApiPendingRequest.createSetEnableApiPendingRequest(
                        component.getConfig(),
                        component.getPreference().isSandbox(),
                        new Date(),
                        component.getPreference().getOmotenashiId(),
                        component.getPersistentId(),
                        enable,
                        (e) -> {
                            onRequestResponse(e);

                            if(listener != null) {
                                listener.onRequestResult(e.isSuccess());
                            }
                        },
                        component.getPlatformInfoProvider());

        ApiClient.getInstance().enqueueWaitConversion(
                component.getContext(),
                "IsEnablePush",
                pendingRequest);
    }

    /**
     * 通信完了時に呼び出されるコールバックを設定
     *
     * @param callbackBlock コールバック
     */
    public void setCallbackBlock(@NonNull CallbackBlock callbackBlock) {
        component.setCallbackBlock(callbackBlock);
    }

    /**
     * サンドボックスモードを設定
     *
     * @param isSandbox サンドボックスモードを有効化する場合はtrue
     */
    public void setSandbox(boolean isSandbox) {
        // Stored through Preference and read again by each later send method when it builds its
        // request.
        component.getPreference().setSandbox(isSandbox);
    }

    /**
     * サンドボックスモードを返す
     *
     * @return isSandbox
     */
    public boolean isSandbox() {
        return component.getPreference().isSandbox();
    }

    /**
     * 通信の有効/無効を設定する
     * <p>
     * trueの場合は通信を行う。falseの場合は通信を行わない。
     *
     * @param requestEnabled 通信の有効/無効
     */
    public void setRequestEnabled(final boolean requestEnabled) {
        // In this class, only sendConversion and sendSession check this flag.
        component.getPreference().setRequestEnabled(requestEnabled);
    }

    /**
     * 通信の有効/無効を返す
     * <p>
     * 有効な場合はtrue。無効な場合はfalseを返す。
     *
     * @return 通信の有効/無効
     */
    public boolean isRequestEnabled() {
        return component.getPreference().isRequestEnabled();
    }

    // region ---------- Public Static Methods ----------

    /**
     * デバッグモードのログ表示を設定
     *
     * @param isDebugLogEnabled デバッグモードのログを表示する場合はtrue
     */
    public static void setDebugLogEnabled(boolean isDebugLogEnabled) {
        OmoteLog.setDebugLogEnabled(isDebugLogEnabled);
    }

    /**
     * SDKバージョンを返す
     *
     * @return SDKのバージョン文字列
     */
    @NonNull
    public static String getSdkVersion() {
        return "4.32.1";
    }

    /**
     * AppViewerIdを返す
     *
     * @return appViewerId
     */
    @NonNull
    public static String getAppViewerId() {
        // A null id from ApiClient is returned as the empty string.
        final String appViewerId = ApiClient.getInstance().getAppViewerId();

        return (appViewerId == null ? "" : appViewerId);
    }

    /**
     * 利用デバイスをサーバからアンレジスタする
     *
     * @param isLocalOnly trueの場合はサーバへ送信せずローカルのみで処理する
     * */
    public void unregister(boolean isLocalOnly, @Nullable UnregisterApiListener listener) {
        // The id is read once and used both for choosing the path and in the server request.
        final String appViewerId = ApiClient.getInstance().getAppViewerId();
        // A null or empty app viewer id takes the local path even when isLocalOnly is false. The
        // local path reports true to the listener and never calls the callback block.
        if (isLocalOnly || appViewerId == null || appViewerId.isEmpty()) {
            // ローカル処理
            ApiClient.getInstance().notifyUninstall();

            if (listener != null) {
                listener.onUnregistered(true);
            }
        } else {
            // サーバ処理
            final UnregisterApiRequest request = new UnregisterApiRequest(
                    component.getContext(),
                    component.getConfig(),
                    component.getPreference().isSandbox(),
                    new Date(),
                    appViewerId,
                    component.getPreference().getOmotenashiId(),
                    component.getPersistentId(),
                    (e) -> {
                        // notifyUninstall runs only on success, and on failure the listener gets
                        // false. The callback block runs last in both cases.
                        if (e.isSuccess()) {
                            ApiClient.getInstance().notifyUninstall();
                        }
                        if (listener != null) {
                            listener.onUnregistered(e.isSuccess());
                        }
                        onRequestResponse(e);
                    },
                    component.getPlatformInfoProvider()
            );

            ApiClient.getInstance().send(request);
        }
    }

    @NonNull
    public String getServerUrl() {
        // Returns the manifest's debug override if it is set, otherwise the built-in address.
        return component.getConfig().getServerUrl();
    }

    /**
     * 現在インストールされているFCMのバージョンを取得する
     * */
    @NonNull
    public String getFcmVersion() {
        return component.getPlatformInfoProvider().getFcmVersion(component.getContext());
    }

    // endregion

    /**
     * Apiリクエストに対するレスポンスを処理する
     *
     * @param response レスポンス
     */
    private void onRequestResponse(@NonNull ApiResponse response) {
        // The callback block is read when the response arrives, so a block set after a request was
        // sent still receives that request's result, and a null block drops it silently.
        final RequestResponse requestResponse = new RequestResponse(response);
        final CallbackBlock callback = component.getCallbackBlock();

        if (callback != null) {
            callback.onRequestResult(requestResponse);
        }
    }
}
