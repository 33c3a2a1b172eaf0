package jp.zenvanex.OmotenashiANE;

import androidx.annotation.Nullable;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Objects;

import jp.zenvanex.omotenashi.core.OmoteLog;

/**
 * Creates contexts by name through reflection. The context type chooses the class.
 */
public class OmotenashiExtension implements FREExtension {
    @Nullable
    private FREContext mFreContext;

    @Retention(RetentionPolicy.SOURCE)
    public @interface ContextType {}

    private static final String CONTEXT_TYPE_BASE = "Base";
    private static final String CONTEXT_TYPE_PUSH = "Push";

    /**
     * Called when the extension is loaded.
     */
    @Override
    public void initialize() {
    }

    /**
     * Creates a new FREContext instance for the given context type by instantiating
     * the class named "Omotenashi" + contextType + "Context" in this package.
     *
     * @param contextType Name of the context to create
     * @return FREContext, or null if it could not be created
     */
    @Override
    public FREContext createContext(String contextType) {
        // For example, "Push" gives jp.zenvanex.OmotenashiANE.OmotenashiPushContext, which needs an
        // accessible no-argument constructor.
        String contextName = "Omotenashi" + contextType + "Context";
        String contextClassName = Objects.requireNonNull(OmotenashiExtension.class.getPackage()).getName() + "." + contextName;
        try {
            Class contextClass = Class.forName(contextClassName);
            // Each call overwrites mFreContext, so dispose acts only on the most recently created
            // context.
            mFreContext = (FREContext) contextClass.newInstance();
        } catch (IllegalAccessException e) {
            OmoteLog.e("IllegalAccess Exception occurred on creating context: %s", contextClassName);
            // These three failures return null. Other exceptions, such as a failed cast,
            // propagate.
            return null;
        } catch (InstantiationException e) {
            OmoteLog.e("InstantiationException Exception occurred on creating context: %s", contextClassName);
            return null;
        } catch (ClassNotFoundException e) {
            OmoteLog.e("ClassNotFoundException Exception occurred on creating context: %s", contextClassName);
            return null;
        }

        return mFreContext;
    }

    /**
     * Disposes the context created by this extension.
     */
    @Override
    public void dispose() {
        if (mFreContext != null) {
            mFreContext.dispose();
        }
    }
}
