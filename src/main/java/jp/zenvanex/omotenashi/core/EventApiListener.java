package jp.zenvanex.omotenashi.core;

/**
 * Receives the success flag of an event request. Called on the SDK's worker thread.
 */
public interface EventApiListener {
    void onRequestResult(boolean isSuccess);
}
