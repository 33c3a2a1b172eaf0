package jp.zenvanex.omotenashi.core;

/**
 * リクエスト種別. Each type says whether its first attempt may wait a random time and whether a
 * failed attempt is sent again.
 */
enum ApiRequestType {
    SESSION(false, true),
    // Launches from one push campaign come all at once, so the first attempt is spread out.
    LAUNCH_FROM_NOTIFICATION(true, true),
    REGISTER_TOKEN(false, true),
    SEND_ENABLE_PUSH(false, true),
    // The listener gets every attempt's result, so an unregister answers once.
    UNREGISTER(false, false);

    private final boolean mAllowInitialDelay;
    private final boolean mShouldRetry;

    ApiRequestType(boolean allowInitialDelay, boolean shouldRetry) {
        mAllowInitialDelay = allowInitialDelay;
        mShouldRetry = shouldRetry;
    }

    boolean allowInitialDelay() {
        return mAllowInitialDelay;
    }

    boolean shouldRetry() {
        return mShouldRetry;
    }
}
