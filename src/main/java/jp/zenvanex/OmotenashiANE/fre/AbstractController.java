/*
 * Base for controllers that keep the extension context they were built with and hand it to
 * subclasses.
 */
package jp.zenvanex.OmotenashiANE.fre;

import androidx.annotation.NonNull;

public abstract class AbstractController {

    private final AbstractContext mContext;

    public AbstractController(@NonNull final AbstractContext context) {
        mContext = context;
    }

    @NonNull
    protected AbstractContext getContext() {
        return mContext;
    }

}
