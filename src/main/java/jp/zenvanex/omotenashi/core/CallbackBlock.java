package jp.zenvanex.omotenashi.core;

import androidx.annotation.NonNull;

/**
 * 通信完了時に呼び出されるコールバック. Called on the SDK's worker thread for every attempt.
 */
public interface CallbackBlock {
    void onRequestResult(@NonNull RequestResponse response);
}
