package jp.zenvanex.omotenashi.push;

/**
 * How the FirebaseApp used for push was obtained.
 */
enum InitializedStatus {
    /**
     * No FirebaseApp yet: initialize has not run or Firebase failed to start.
     */
    NOT_INITIALIZED,

    /**
     * A named FirebaseApp made from the options the app passed to initialize.
     */
    USER_INIT,

    /**
     * The default FirebaseApp that Firebase's own start-up created.
     */
    AUTO_INIT
}
