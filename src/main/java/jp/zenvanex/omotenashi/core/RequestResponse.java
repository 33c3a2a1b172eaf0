package jp.zenvanex.omotenashi.core;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

/**
 * {@link Callback} によって渡されるバックエンドAPIレスポンスの内容を保持します。
 *
 *
 * {@link #getHeader()} 送信時の Header
 * {@link #getBody()} 送信時の Body のデータ
 * {@link #getEndpoint()} リクエスト先のAPIエンドポイント
 * {@link #getResponse()} レスポンスのJSONデータ
 * {@link #getResponseCode()} レスポンスのHTTPステータスコード
 * {@link #getRequestType()} リクエスト種別
 * {@link #getIsSuceess()} リクエスト成功したかどうか
 */
public class RequestResponse {

    // リクエスト時のHeaderパラメーター
    @NonNull
    private final JSONObject headers;

    // リクエスト時のボディ
    @NonNull
    private final JSONObject body;

    // リクエスト先
    @NonNull
    private final String endpoint;

    // レスポンスのJSONボディ
    @Nullable
    private final String response;

    // レスポンスのステータスコード
    private final int statusCode;

    // リクエストタイプ
    private final RequestType requestType;

    // リクエストの成功・失敗
    private final boolean isSuccess;

    /**
     * Takes a snapshot of the ApiResponse at construction. The header and body maps become
     * JSONObjects here, so later reads never go back to the ApiResponse.
     */
    RequestResponse(@NonNull ApiResponse response) {
        headers = new JSONObject(response.getRequestHeaders());
        body = new JSONObject(response.getRequestBody());
        endpoint = response.getRequestPath();
        // This may be null; getResponse() substitutes an empty string.
        this.response = response.getResponseBody();
        statusCode = response.getStatusCode();
        // Internal request types are mapped to the public enum, so callers of this class never see
        // ApiRequestType.
        requestType = RequestType.fromApiRequestType(response.getRequestType());
        isSuccess = response.isSuccess();
    }

    /**
     * リクエスト時の HTTP Header パラメータを返します。
     * 内容は { "key" : "value", ... }です。
     *
     * @return { "key" : "value", ... }
     */
    @NonNull
    public JSONObject getHeader() {
        return headers;
    }

    /**
     * リクエスト時の HTTP Body パラメータを返します。
     *
     * @return リクエスト時のBODYパラメータ
     */
    @NonNull
    public JSONObject getBody() {
        return body;
    }

    /**
     * リクエスト先のAPIパスを返します。
     * 例 : v2/session
     *
     * @return リクエスト先のAPIパス
     */
    @NonNull
    public String getEndpoint() {
        return endpoint;
    }

    /**
     * バックエンドAPIのレスポンスボディを返します。
     * レスポンスボディがない場合、空の文字列を返します。
     *
     * @return サーバーレスポンスのJSONデータ文字列
     */
    @NonNull
    public String getResponse() {
        return response == null ? "" : response;
    }

    /**
     * レスポンスのHTTPステータスコードを返します。
     *
     * @return HTTPステータスコード
     */
    public int getResponseCode() {
        return statusCode;
    }

    /**
     * リクエストタイプを返します。
     *
     * @return リクエストタイプ
     */
    @NonNull
    public RequestType getRequestType() {
        return requestType;
    }

    /**
     * リクエストが成功だったかどうかを返します。
     *
     * @return isSuccess
     */
    public boolean getIsSuceess() {
        return isSuccess;
    }

    /**
     * バックエンドAPIのリクエスト種別を表す列挙型
     */
    public enum RequestType {

        // セッション通信
        SESSION,

        // Push通知起動
        LAUNCH_FROM_PUSH,

        // デバイストークン取得
        DEVICE_TOKEN_RECEIVED,

        // Push通知有効・無効
        IS_ENABLED_PUSH,

        // 端末情報の削除要求のリクエスト
        UNREGISTER,

        // 未定義のリクエストタイプ
        UNDEFINED;

        /**
         * Translates internal names to public ones, e.g. LAUNCH_FROM_NOTIFICATION becomes
         * LAUNCH_FROM_PUSH and REGISTER_TOKEN becomes DEVICE_TOKEN_RECEIVED. Any ApiRequestType
         * without a case here becomes UNDEFINED instead of throwing.
         */
        @NonNull
        private static RequestType fromApiRequestType(@NonNull ApiRequestType type) {
            switch (type) {
                case SESSION:
                    return SESSION;
                case LAUNCH_FROM_NOTIFICATION:
                    return LAUNCH_FROM_PUSH;
                case REGISTER_TOKEN:
                    return DEVICE_TOKEN_RECEIVED;
                case SEND_ENABLE_PUSH:
                    return IS_ENABLED_PUSH;
                case UNREGISTER:
                    return UNREGISTER;
                default:
                    return UNDEFINED;
            }
        }

    }

}
