package jp.zenvanex.OmotenashiANE;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adobe.air.AppEntry;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.google.firebase.FirebaseApp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import example.measurement.MeasurementServer;
import jp.zenvanex.omotenashi.core.Omotenashi;

/**
 * Plays the AIR runtime for the example and the tests, under Robolectric: points the SDK at the
 * measurement-server stand-in, builds the app's activity, loads the extension with its Base and
 * Push contexts, calls their functions with ActionScript values and waits for what the SDK
 * answers from its own thread. The SDK's singletons outlive a test in Robolectric's sandbox, so
 * each host starts them afresh.
 */
public class AirHost {
    private static MeasurementServer sServer;

    public final Application app = RuntimeEnvironment.getApplication();
    public final Activity activity;
    public final OmotenashiExtension extension = new OmotenashiExtension();
    public final FREContext base;
    public final FREContext push;
    private final Map<FREContext, Map<String, FREFunction>> mFunctions = new HashMap<>();

    public AirHost() throws Exception {
        this(server().getBaseUrl());
    }

    public AirHost(@NonNull String serverBaseUrl) throws Exception {
        resetSingletons();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("DEV_OMOTENASHI_SDK_SERVER_BASE_URL", serverBaseUrl);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3c9a0e27b14d68");
        activity = Robolectric.buildActivity(AppEntry.class).setup().get();
        extension.initialize();
        base = createContext("Base");
        push = createContext("Push");
    }

    @NonNull
    public static synchronized MeasurementServer server() throws Exception {
        if (sServer == null) {
            sServer = MeasurementServer.start();
        }
        return sServer;
    }

    @NonNull
    public FREContext createContext(@NonNull String type) {
        FREContext context = extension.createContext(type);
        context.setActivity(activity);
        // The runtime asks each context for its functions once.
        mFunctions.put(context, context.getFunctions());
        return context;
    }

    @NonNull
    public Map<String, FREFunction> functions(@NonNull FREContext context) {
        return mFunctions.get(context);
    }

    /**
     * Calls a function as ActionScript does: each argument is a String, Boolean, Integer or an
     * FREObject. Posted work runs before this returns.
     */
    @Nullable
    public FREObject call(@NonNull FREContext context, @NonNull String name, @NonNull Object... args) throws Exception {
        FREObject[] values = new FREObject[args.length];
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];
            values[i] = arg instanceof FREObject ? (FREObject) arg
                    : arg instanceof Boolean ? FREObject.newObject((boolean) arg)
                    : arg instanceof Integer ? FREObject.newObject((int) arg)
                    : FREObject.newObject((String) arg);
        }
        FREObject result = mFunctions.get(context).get(name).call(context, values);
        idle();
        return result;
    }

    /**
     * Each status event of the context so far, as "code/level".
     */
    @NonNull
    public static List<String> events(@NonNull FREContext context) {
        return context.getStatusEvents().stream().map(e -> e[0] + "/" + e[1]).collect(Collectors.toList());
    }

    /**
     * The requests this device sent to the server stand-in (devices differ by Unique-id).
     */
    @NonNull
    public List<MeasurementServer.Request> requests() throws Exception {
        String uniqueId = app.getSharedPreferences("omo", Context.MODE_PRIVATE).getString("OMOTENASHI_UUID", null);
        List<MeasurementServer.Request> mine = new ArrayList<>();
        for (MeasurementServer.Request request : server().getRequests()) {
            if (request.getHeader("Unique-id") != null && request.getHeader("Unique-id").equals(uniqueId)) {
                mine.add(request);
            }
        }
        return mine;
    }

    /**
     * Waits for this device's request to the path (and EVENT_ID, when given), or gives null.
     */
    @Nullable
    public MeasurementServer.Request awaitRequest(@NonNull String path, @Nullable String eventId) throws Exception {
        await(() -> find(path, eventId) != null);
        return find(path, eventId);
    }

    @Nullable
    private MeasurementServer.Request find(String path, String eventId) {
        try {
            for (MeasurementServer.Request request : requests()) {
                if (request.getPath().equals(path) && (eventId == null || eventId.equals(request.getQuery().get("EVENT_ID")))) {
                    return request;
                }
            }
            return null;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The SDK answers on its own thread and posts back to the main looper: idles that looper
     * until the condition holds, for five seconds at most.
     */
    public boolean await(@NonNull BooleanSupplier done) {
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            idleFor(20);
        }
        idleFor(100);
        return true;
    }

    /**
     * Lets real and looper time pass together.
     */
    public static void idleFor(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Puts this app's process in the foreground or the background, as Android reports it.
     */
    public void setForeground(boolean foreground) {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), android.os.Process.myPid(), null);
        info.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(info));
    }

    /**
     * The constructor values of an ActionScript object the extension made.
     */
    @NonNull
    public static List<Object> values(@NonNull FREObject object) {
        return Arrays.stream(object.getConstructorArguments()).map(FREObject::getValue).collect(Collectors.toList());
    }

    @NonNull
    public static String last(@NonNull List<String> list) {
        return list.get(list.size() - 1);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void resetSingletons() throws Exception {
        set(OmotenashiController.class, null, "instance", null);
        Class<?> pushInternal = Class.forName("jp.zenvanex.omotenashi.push.PushInternal");
        Object push = invoke(pushInternal, null, "getInstance");
        for (String field : new String[]{"_callback", "_token", "_country", "firebaseApp", "mReceiver"}) {
            set(pushInternal, push, field, null);
        }
        Constructor<?> newQueue = Class.forName("jp.zenvanex.omotenashi.push.PushApiQueue").getDeclaredConstructor();
        newQueue.setAccessible(true);
        set(pushInternal, push, "pushApiQueue", newQueue.newInstance());
        Class<?> apiClient = Class.forName("jp.zenvanex.omotenashi.core.ApiClient");
        invoke(apiClient, invoke(apiClient, null, "getInstance"), "notifyUninstall");
        Class<?> holder = Class.forName("jp.zenvanex.omotenashi.push.AppLauncherActivity$IntentHolder");
        invoke(holder, invoke(holder, null, "getInstance"), "popIntent");
        FirebaseApp.clearInstancesForTest();
        Omotenashi.setDebugLogEnabled(false);
    }

    @Nullable
    private static Object invoke(Class<?> type, @Nullable Object target, String name) throws Exception {
        Method method = type.getDeclaredMethod(name);
        method.setAccessible(true);
        return method.invoke(target);
    }

    private static void set(Class<?> type, @Nullable Object target, String name, @Nullable Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
