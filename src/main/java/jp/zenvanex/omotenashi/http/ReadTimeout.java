/*
 * Fixed read-timeout presets in milliseconds, NORMAL at 1000 and LONG at 3000, each read through
 * getTimeoutMsec.
 */
package jp.zenvanex.omotenashi.http;

import android.support.annotation.IntRange;

public enum ReadTimeout {
    NORMAL(1000),
    LONG(3000);

    @IntRange(from = 0L)
    private final int mTimeout;

    ReadTimeout(@IntRange(from = 0L) final int timeout) {
        this.mTimeout = timeout;
    }

    @IntRange(from = 0L)
    public int getTimeoutMsec() {
        return mTimeout;
    }
}
