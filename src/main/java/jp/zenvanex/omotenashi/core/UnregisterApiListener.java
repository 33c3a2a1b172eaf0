package jp.zenvanex.omotenashi.core;

/**
 * Receives the result of an unregister: true when the local reset (or the server) succeeded.
 */
public interface UnregisterApiListener {
    void onUnregistered(boolean isSuccess);
}
