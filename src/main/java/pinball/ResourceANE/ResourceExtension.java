package pinball.ResourceANE;

import android.support.annotation.Nullable;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

import java.util.Objects;

public class ResourceExtension implements FREExtension {
    @Nullable
    private FREContext mFreContext;

    @Override
    public void initialize() {
    }

    /**
     * The first successful call creates the context, and later calls return that same instance;
     * contextType is ignored. On a reflection failure it returns null and tries again on the next call.
     */
    @Override
    public FREContext createContext(final String contextType) {
        try {
            if (Objects.isNull(mFreContext)) {
                final Class<?> c = Class.forName("pinball.ResourceANE.ResourceContext");
                mFreContext = (FREContext) c.newInstance();
            }
        } catch (IllegalAccessException e) {
            return null;
        } catch (InstantiationException e) {
            return null;
        } catch (ClassNotFoundException e) {
            return null;
        }

        return mFreContext;
    }

    @Override
    public void dispose() {
        // Does nothing if no context was ever created.
        if (Objects.nonNull(mFreContext)) {
            mFreContext.dispose();
        }
    }
}
