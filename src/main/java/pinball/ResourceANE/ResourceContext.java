/*
 * An FRE context that exposes no native functions: getFunctions returns a new empty map on each
 * call and dispose does nothing.
 */
package pinball.ResourceANE;

import android.support.annotation.NonNull;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;

import java.util.HashMap;
import java.util.Map;

public class ResourceContext extends FREContext {
    @NonNull
    @Override
    public Map<String, FREFunction> getFunctions() {
        return new HashMap<>();
    }

    @Override
    public void dispose() {
    }
}
