package com.calvofen.testing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import com.calvofen.CalvofenSDK;
import com.calvofen.backend.Backend;
import com.calvofen.promise.Promise;
import com.calvofen.sdk.authent.injector.InterceptorInjectionFactory;
import com.calvofen.sdk.json.ParticipantInfo;
import com.calvofen.sdk.logger.CalvofenLoggers;
import com.calvofen.sdk.manifests.CalvofenSdkProvider;
import com.calvofen.sdk.models.Conference;
import com.calvofen.sdk.network.websocket.CalvofenWebSocket;
import com.calvofen.sdk.network.websocket.RtsWebSocket;
import com.calvofen.sdk.services.CalvofenDispatcher;
import com.calvofen.sdk.services.SessionService;
import com.calvofen.sdk.services.builders.ConferenceCreateOptions;
import com.calvofen.sdk.services.builders.ConferenceJoinOptions;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import okhttp3.Request;
import sun.misc.Unsafe;

/**
 * Starts the backend stand-in on a free port, lets the host install the SDK provider, and
 * points the SDK at the stand-in through its own region setting. The SDK's facade and the default
 * event bus are static: they are cleared before each test, as a new process would have them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestCase {

    public static final String KEY = "key";
    public static final String SECRET = "secret";

    protected Backend backend;

    private static final List<Request> SENT = new CopyOnWriteArrayList<>();
    private static boolean recording;

    @Before
    public void startBackendAndHost() throws Exception {
        clearStatic(CalvofenSDK.class, "holder");
        clearStatic(CalvofenSDK.class, "applicationContext");
        clearStatic(EventBus.class, "defaultInstance");
        // The socket dispatcher keeps the bus of its first use: it posts to the new one.
        staticField(CalvofenDispatcher.class, "eventBus").set(null, EventBus.getDefault());
        // and so does the RTS socket, in a constant its class initializer sets once per process
        setConstant(RtsWebSocket.class, "eventBus", EventBus.getDefault());
        // Each environment adds its logger: one at a time, as in a new process.
        CalvofenLoggers.getLoggers().clear();
        backend = new Backend().addApp(KEY, SECRET).start(backendPort());
        // as the host installs it: the provider info the manifest declares
        Robolectric.buildContentProvider(CalvofenSdkProvider.class).create();
    }

    /**
     * The backend's port; 0 takes a free one. Tests of the telemetry or RTS endpoints, which the
     * SDK's resources fix at localhost:8080 whatever the region, return 8080.
     */
    protected int backendPort() {
        return 0;
    }

    @After
    public void stopBackend() throws Exception {
        // Closes the SDK's comms socket, which would otherwise reconnect for the rest of the run.
        if (null != CalvofenSDK.session()) {
            Field socket = SessionService.class.getDeclaredField("webSocket");
            socket.setAccessible(true);
            ((CalvofenWebSocket) socket.get(CalvofenSDK.session())).close();
        }
        backend.stop();
    }

    /** initialize as an app calls it, then the SDK's region setting points it at the stand-in. */
    protected void initialize() {
        CalvofenSDK.initialize(KEY, SECRET);
        pointAtBackend();
    }

    protected void pointAtBackend() {
        CalvofenSDK.environment().setRegion("localhost:" + backend.port());
    }

    /** From the SDK's start: grants the microphone and camera, initializes and opens a session as Ann. */
    protected void openSession() throws Throwable {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        initialize();
        await(CalvofenSDK.session().open(new ParticipantInfo("Ann", "ext-ann", null)));
    }

    /** openSession, then create and join as an app calls them: creates the conference and joins it. */
    protected Conference joinConference(String alias) throws Throwable {
        openSession();
        Conference created = await(CalvofenSDK.conference().create(new ConferenceCreateOptions.Builder()
                .setConferenceAlias(alias).build()));
        return await(CalvofenSDK.conference().join(new ConferenceJoinOptions.Builder(created).build()));
    }

    /**
     * From here on, records the requests the SDK's HTTP clients send, through an app interceptor
     * registered once: the registry keeps its interceptors for the process.
     */
    protected static void recordRequests() {
        if (!recording) {
            InterceptorInjectionFactory.instance.register(chain -> {
                SENT.add(chain.request());
                return chain.proceed(chain.request());
            });
            recording = true;
        }
        SENT.clear();
    }

    /** The recorded requests whose path ends with the given one (e.g. "v2/users/identify"). */
    protected static List<Request> sentTo(String path) {
        return SENT.stream().filter(r -> r.url().encodedPath().endsWith(path)).collect(Collectors.toList());
    }

    /** Runs the main looper until the promise settles; returns its value or throws its error. */
    public static <T> T await(Promise<T> promise) throws Throwable {
        AtomicReference<Object> value = new AtomicReference<>();
        AtomicReference<Throwable> error = new AtomicReference<>();
        AtomicBoolean settled = new AtomicBoolean();
        promise.then(result -> {
            value.set(result);
            settled.set(true);
        }).error(e -> {
            error.set(e);
            settled.set(true);
        });
        waitFor(settled::get);
        if (null != error.get()) throw error.get();
        @SuppressWarnings("unchecked") T result = (T) value.get();
        return result;
    }

    /** Runs the main looper until the condition holds, for 10 seconds at most. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }

    private static void clearStatic(Class<?> klass, String name) throws Exception {
        staticField(klass, name).set(null, null);
    }

    private static void setConstant(Class<?> klass, String name, Object value) throws Exception {
        Unsafe unsafe = (Unsafe) staticField(Unsafe.class, "theUnsafe").get(null);
        Field field = klass.getDeclaredField(name);
        unsafe.putObject(unsafe.staticFieldBase(field), unsafe.staticFieldOffset(field), value);
    }

    private static Field staticField(Class<?> klass, String name) throws Exception {
        Field field = klass.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
