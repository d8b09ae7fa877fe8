/*
 * Base of an SDK that ties together an HTTP client, a websocket and a map of services, all sharing
 * the default EventBus. Construction registers an exception reporter and the promise handler,
 * creates the socket, then builds the HTTP client so that a successful identify connects that
 * socket. Construction then subscribes itself to the bus, initialises preferences and lets the
 * subclass fill the service map. Logging in queues promise solvers in a list guarded by a
 * ReentrantLock. The first caller starts identify, and socket connect or error events, or an
 * identify failure, settle and clear the queue. Services are looked up by type through an instance
 * check over the map.
 */
package com.calvofen.sdk.core;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.calvofen.sdk.core.abs.ConferenceService;
import com.calvofen.sdk.core.network.websocket.CalvofenWebSocket;
import com.calvofen.sdk.core.preferences.CalvofenPreferences;
import com.calvofen.sdk.core.services.AudioService;
import com.calvofen.sdk.core.services.LocalStatsService;
import com.calvofen.sdk.core.services.MediaService;
import com.calvofen.sdk.core.services.ScreenShareService;
import com.calvofen.sdk.core.services.UserService;
import com.calvofen.sdk.core.services.authenticate.WebSocketState;
import com.calvofen.sdk.core.services.authenticate.token.RefreshTokenCallback;
import com.calvofen.sdk.events.error.SocketConnectErrorEvent;
import com.calvofen.sdk.events.success.SocketConnectEvent;
import com.calvofen.sdk.events.success.SocketStateChangeEvent;
import com.calvofen.sdk.exceptions.ExceptionManager;
import com.calvofen.sdk.exceptions.CalvofenSentry;
import com.calvofen.sdk.factories.EventsFactory;
import com.calvofen.sdk.json.Event;
import com.calvofen.sdk.json.UserInfo;
import com.calvofen.sdk.media.MediaSDK;
import com.calvofen.sdk.utils.AbstractCalvofenEnvironmentHolder;

import eu.codlab.simplepromise.Promise;
import eu.codlab.simplepromise.solve.ErrorPromise;
import eu.codlab.simplepromise.solve.PromiseExec;
import eu.codlab.simplepromise.solve.PromiseSolver;
import eu.codlab.simplepromise.solve.Solver;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import okhttp3.OkHttpClient;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusException;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Retrofit;

/**
 * Subclasses supply initServices and getTag; everything else, including login queuing and service
 * lookup, lives here and is shared by them.
 */
public abstract class CalvofenSdkTemplate {
    private static final String TAG = "CalvofenSdk";

    private CalvofenWebSocket _calvofen_websocket;
    private CalvofenHttp _calvofen_http;
    private UserInfo _user_info;

    protected EventBus _event_bus;

    protected Context _application_context;

    private AbstractCalvofenEnvironmentHolder _calvofen_environment_holder;

    /**
     * Keyed by service class, but getServiceForKlass matches values with isInstance, so a lookup
     * can find a service registered under a different key class.
     */
    private HashMap<Class<? extends AbstractCalvofenService>, AbstractCalvofenService> _services;

    /**
     * 60 * 1000 = 60000 milliseconds, one minute.
     */
    static final long DEFAULT_TIMEOUT_MS = 60 * 1000;

    /**
     * Solvers of login promises still waiting for the socket; the list is non-empty only while an
     * identify or socket connect started by logCurrentlySelectedUserWithChain is in flight, and
     * every read or change should hold lockConnectAttempt.
     */
    private List<Solver<Boolean>> mWaitForLogInSocket;
    private CalvofenSentry calvofenSentry;

    /**
     * Private so that instances are only built through the chained constructors below, which
     * perform the full setup.
     */
    private CalvofenSdkTemplate() {
    }

    /**
     * Consumer key and secret route: the access token and refresh callback are passed on as null.
     */
    protected CalvofenSdkTemplate(@NonNull final Application application_context,
                                @NonNull final String consumerKey,
                                @NonNull final String consumerSecret,
                                @NonNull final UserInfo userInfo,
                                @NonNull final AbstractCalvofenEnvironmentHolder environmentHolder,
                                final boolean verbose) {
        this(application_context, consumerKey, consumerSecret, userInfo, null, null, environmentHolder, verbose);
    }

    /**
     * Token route: consumer key and secret are passed on as null, and the refresh callback may be
     * null.
     */
    protected CalvofenSdkTemplate(@NonNull final Application application_context,
                                @NonNull final String tokenAccess,
                                @Nullable final RefreshTokenCallback tokenRefresh,
                                @NonNull final UserInfo userInfo,
                                @NonNull final AbstractCalvofenEnvironmentHolder environmentHolder,
                                final boolean verbose) {
        this(application_context, null, null, userInfo, tokenAccess, tokenRefresh, environmentHolder, verbose);
    }

    /**
     * Shared setup; the order of steps below matters because later objects capture earlier ones.
     */
    private CalvofenSdkTemplate(@NonNull final Application application_context,
                              @Nullable final String consumerKey,
                              @Nullable final String consumerSecret,
                              @NonNull final UserInfo userInfo,
                              @Nullable final String tokenAccess,
                              @Nullable final RefreshTokenCallback tokenRefresh,
                              @NonNull final AbstractCalvofenEnvironmentHolder environmentHolder,
                              final boolean verbose) {
        this();

        // Runs before any other setup step.
        initExceptionIfOk(application_context);


        // Created before anything else can reach the login methods, which index into this list.
        mWaitForLogInSocket = new ArrayList<>();
        _application_context = application_context;

        _event_bus = EventBus.getDefault();
        // promise callbacks are dispatched on the main thread
        Promise.setHandler(new Handler(Looper.getMainLooper()));

        _user_info = userInfo;

        Log.d("CalvofenSDK", "CalvofenSdkTemplate: version := " + environmentHolder.getVersionName());

        _calvofen_environment_holder = environmentHolder;
        // Built before CalvofenHttp because the identify listener below connects this socket on
        // success.
        _calvofen_websocket = new CalvofenWebSocket(this, _calvofen_environment_holder.getSocketUrl());

        CalvofenHttp.Builder builder = new CalvofenHttp.Builder()
                .setApplication(application_context)
                .setCalvofenSDK(this)
                .setServerUrl(_calvofen_environment_holder.getServerUrl())
                .setServerPort(_calvofen_environment_holder.getServerPort())
                .setAppId(consumerKey)
                .setPassword(consumerSecret)
                .setTokenAccess(tokenAccess)
                .setTokenRefresh(tokenRefresh)
                .setCalvofenServiceListener(new CalvofenHttp.CalvofenServiceListener() {
                    @Override
                    public void onIdentifySuccess(CalvofenHttp calvofenHttp) {
                        // The authenticated HTTP client is handed to the socket; the queued login
                        // promises are settled later by the SocketConnectEvent and
                        // SocketConnectErrorEvent handlers of this class.
                        _calvofen_websocket.connect(calvofenHttp);
                    }

                    @Override
                    public void onIdentifyError(String message) {
                        // Substitutes fallback text so Log.e always receives a non-null message.
                        if (null == message)
                            message = "identfify error";

                        Log.e(getTag(), message);

                        // Only a CLOSED state change is posted here; solvers waiting in
                        // mWaitForLogInSocket are not touched by this path.
                        _event_bus.post(new SocketStateChangeEvent(WebSocketState.CLOSED.name()));
                    }

                    @Override
                    public void onNetworkError(UnknownHostException e) {
                        // A host lookup failure is reported the same way as an identify error, as
                        // a CLOSED socket state.
                        _event_bus.post(new SocketStateChangeEvent(WebSocketState.CLOSED.name()));
                    }
                }).setDebug(verbose);

        _calvofen_http = builder.build();

        // Must exist before initServices runs, since subclasses reach it through getServices.
        _services = new HashMap<>();

        // The check avoids EventBus throwing on a second registration of the same subscriber.
        if (!_event_bus.isRegistered(this))
            _event_bus.register(this);

        CalvofenPreferences.init(getApplicationContext(), getCalvofenEnvironmentHolder());

        // Called last so the HTTP client, socket, bus and preferences already exist; as an
        // abstract call from a constructor it runs before the subclass constructor body, so
        // subclass fields are not yet set.
        initServices();
    }

    /**
     * Creates the error reporter for this application and registers it with ExceptionManager.
     */
    private void initExceptionIfOk(@NonNull Application application_context) {
        Log.d(TAG, "initExceptionIfOk: checking for exception to log internally");

        calvofenSentry = new CalvofenSentry(application_context);
        ExceptionManager.register(calvofenSentry);

        Log.d(TAG, "initExceptionIfOk: finished to try implementing error management");
    }

    public void resetCalvofenHttp() {
        _calvofen_http.resetCalvofenHttp();
    }

    /**
     * Fire-and-forget wrapper over logUserWithChain: the outcome is only logged, and errors are
     * printed rather than returned.
     */
    @Deprecated
    public void logUser(@NonNull UserInfo userInfo) {

        _user_info = userInfo;
        logUserWithChain(userInfo)
                .then(new PromiseExec<Boolean, Object>() {
                    @Override
                    public void onCall(@Nullable Boolean result, @NonNull Solver<Object> solver) {
                        Log.d(TAG, "onCall: deprecated logUser method finished");
                    }
                })
                .error(new ErrorPromise() {
                    @Override
                    public void onError(@NonNull Throwable error) {
                        error.printStackTrace();
                    }
                });
    }

    /**
     * Replaces the stored user, so the identify started by the chained login uses this user.
     */
    public Promise<Boolean> logUserWithChain(@NonNull UserInfo userInfo) {
        _user_info = userInfo;
        return logCurrentlySelectedUserWithChain();
    }

    /**
     * Resolves true once the socket is connected, false on a socket connect error, and rejects on
     * identify failure or when another login is already pending.
     */
    public Promise<Boolean> logCurrentlySelectedUserWithChain() {
        // Already connected: any queued solvers are resolved and cleared too, then this promise
        // resolves true immediately.
        if (isSocketOpen()) {
            return new Promise<>(new PromiseSolver<Boolean>() {
                @Override
                public void onCall(@NonNull Solver<Boolean> solver) {
                    Log.d(TAG, "onCall: socket opened");
                    lockConnectAttempt();
                    resolveLoginSockets();
                    unlockConnectAttempt();
                    solver.resolve(true);
                }
            });
        } else {
            return new Promise<>(new PromiseSolver<Boolean>() {
                @Override
                public void onCall(@NonNull final Solver<Boolean> solver) {

                    //close the socket for now
                    //ensure we can attempt to be successfully authenticated
                    if (null != _calvofen_websocket && isSocketOpen())
                        _calvofen_websocket.close(true);

                    Log.d(TAG, "onCall: start login in promise");

                    // Held while the queue size is checked and the solver added, so two logins
                    // cannot both see an empty list.
                    lockConnectAttempt();

                    Log.d(TAG, "onCall: having the list with elements := " + mWaitForLogInSocket);

                    // Only the first caller starts identify. Example: two calls before the socket
                    // connects give a list of size 1 after the first call, the second call is
                    // rejected, and a later SocketConnectEvent resolves the single queued solver
                    // with true.
                    if (mWaitForLogInSocket.size() == 0) {
                        mWaitForLogInSocket.add(solver);

                        // Released before identify starts, so the event handlers and error path
                        // below can take the lock themselves.
                        unlockConnectAttempt();

                        // Completion of identifyChain alone does not settle the outer promise;
                        // that waits for the socket event handlers.
                        openSdkSessionChain()
                                .then(new PromiseExec<Boolean, Object>() {
                                    @Override
                                    public void onCall(@Nullable Boolean result, @NonNull Solver<Object> solver) {
                                        Log.d(TAG, "onCall: first login part done");
                                    }
                                })
                                .error(new ErrorPromise() {
                                    @Override
                                    public void onError(@NonNull Throwable error) {
                                        Log.d(TAG, "onError: login error " + error.getMessage());
                                        // Identify failed: every queued solver is rejected with
                                        // the same error, and the list is emptied so a later login
                                        // can start a fresh attempt.
                                        lockConnectAttempt();
                                        rejectLoginSockets(error);
                                        clearLoginSockets();
                                        unlockConnectAttempt();
                                        Log.d(TAG, "onError: login error managed");
                                    }
                                });

                    } else {
                        // A second concurrent attempt is rejected with IllegalStateException; the
                        // solver already queued stays pending.
                        Log.d(TAG, "onCall: already have a login attempt in progress");
                        try {
                            throw new IllegalStateException("Can not open a session while an other one is trying to be started");
                        } catch (Exception e) {
                            solver.reject(e);
                            unlockConnectAttempt();
                        }
                    }

                    // Reached before login completes, since the outer promise settles
                    // asynchronously.
                    Log.d(TAG, "onCall: start login done... can take a time");
                }
            });
        }
    }

    protected abstract void initServices();

    /**
     * Mutable map given to subclasses so initServices can add their services.
     */
    protected HashMap<Class<? extends AbstractCalvofenService>, AbstractCalvofenService> getServices() {
        return _services;
    }

    public ConferenceService getConferenceService() {
        return (ConferenceService) this.getServiceForKlass(ConferenceService.class);
    }

    public ScreenShareService getScreenShareService() {
        return (ScreenShareService) this.getServiceForKlass(ScreenShareService.class);
    }

    public AudioService getAudioService() {
        return (AudioService) getServiceForKlass(AudioService.class);
    }

    @SuppressWarnings("unchecked")
    <T extends AbstractCalvofenService> T getServiceForKlass(Class<T> klass) {
        T elementFound = null;
        Set<Class<? extends AbstractCalvofenService>> calvofenServices = _services.keySet();
        for (Class<? extends AbstractCalvofenService> calvofenService : calvofenServices) {
            AbstractCalvofenService abstractCalvofenService = _services.get(calvofenService);
            if (klass.isInstance(abstractCalvofenService))
                elementFound = (T) abstractCalvofenService;
        }

        if (null == elementFound) {
            Log.d(TAG, klass.getSimpleName() + " not found in the list of services");
        }

        return elementFound;
    }

    /**
     * Does nothing when no UserService has been registered.
     */
    public void getUploadToken() {
        UserService userService = getServiceForKlass(UserService.class);
        if (null != userService) {
            userService.getUploadToken();
        }
    }

    public Event decode(String messageRaw) {
        return EventsFactory.decode(messageRaw);
    }

    /**
     * Both accessors delegate to the HTTP client built in the constructor.
     */
    public Retrofit getRetrofit() {
        return this._calvofen_http.getRetrofit();
    }

    public OkHttpClient getClient() {
        return this._calvofen_http.getClient();
    }

    public Context getApplicationContext() {
        return _application_context;
    }

    public AbstractCalvofenEnvironmentHolder getCalvofenEnvironmentHolder() {
        return _calvofen_environment_holder;
    }

    /**
     * Asks each registered service to reset, skipping null values; the map itself keeps its
     * entries.
     */
    public void resetServices() {
        Set<Class<? extends AbstractCalvofenService>> calvofenServices = _services.keySet();

        for (Class<? extends AbstractCalvofenService> calvofenService : calvofenServices) {
            AbstractCalvofenService abstractCalvofenService = _services.get(calvofenService);
            if (null != abstractCalvofenService) {
                abstractCalvofenService.resetService();
            }
        }
    }

    public EventBus getEventBus() {
        return _event_bus;
    }

    protected CalvofenWebSocket getSocket() {
        return _calvofen_websocket;
    }

    CalvofenHttp getCalvofenHttp() {
        return _calvofen_http;
    }

    /**
     * Closes the socket directly, without touching the login queue.
     */
    public void closeSocket() {
        _calvofen_websocket.close(true);
    }

    public void cleanUserSession(@NonNull String type) {
        _calvofen_http.cleanUserSession(type);
    }

    public boolean isSocketOpen() {
        return _calvofen_websocket.isOpen();
    }

    /**
     * Identify without a promise; on success the socket still connects, and any queued solvers are
     * settled by the socket event handlers.
     */
    public void openSdkSession() {
        _calvofen_http.identify(_user_info);
    }

    /**
     * Promise form used by logCurrentlySelectedUserWithChain so an identify failure can reject the
     * queued solvers.
     */
    private Promise<Boolean> openSdkSessionChain() {
        return _calvofen_http.identifyChain(_user_info);
    }

    public UserInfo getUserInfo() {
        return _user_info;
    }

    protected abstract String getTag();

    /**
     * Same as the two-argument form with no subscriber.
     */
    public boolean register(@NonNull Context context) {
        return register(context, null);
    }

    /**
     * Returns false only when setting the MediaSDK context throws UnsatisfiedLinkError, meaning a
     * native library could not be linked; an EventBusException from registering the subscriber is
     * ignored and true is returned.
     */
    public boolean register(@NonNull Context context, @Nullable Object object) {
        try {
            MediaSDK.setContext(context);

            if (null != object)
                if (!getEventBus().isRegistered(object))
                    getEventBus().register(object);

        } catch (EventBusException e) {
        } catch (UnsatisfiedLinkError e) {
            return false;
        }

        return true;
    }

    /**
     * Checked first so unregistering an object that was never registered is a no-op.
     */
    public void unregister(@NonNull Object object) {
        if (getEventBus().isRegistered(object))
            getEventBus().unregister(object);
    }

    /**
     * Delivered on the main thread; every queued login resolves true and the queue is cleared.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(SocketConnectEvent socketConnectEvent) {
        Log.d(TAG, "onEvent: ");
        lockConnectAttempt();
        resolveLoginSockets();
        unlockConnectAttempt();
    }

    /**
     * A socket connect failure resolves waiting logins with false instead of rejecting them, so
     * callers see a false result rather than an error; an exception from one solver does not stop
     * the rest.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(SocketConnectErrorEvent socketConnectErrorEvent) {
        lockConnectAttempt();
        for (int i = 0; i < mWaitForLogInSocket.size(); i++) {
            Log.d(TAG, "onEvent: calling resolved false");
            Solver<Boolean> solver = mWaitForLogInSocket.get(i);
            try {
                solver.resolve(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        clearLoginSockets();
        unlockConnectAttempt();
    }

    @NonNull
    public MediaService getMediaService() {
        return getServiceForKlass(MediaService.class);
    }

    @NonNull
    public LocalStatsService getLocalStatsService() {
        return getServiceForKlass(LocalStatsService.class);
    }

    /**
     * Guards mWaitForLogInSocket across the login promise bodies and the event handlers.
     */
    private ReentrantLock lockConnectAttempt = new ReentrantLock();

    /**
     * Any exception from taking the lock is swallowed, so callers continue as if the lock were
     * held.
     */
    void lockConnectAttempt() {
        try {
            lockConnectAttempt.lock();
        } catch (Exception e) {
        }
    }

    /**
     * Unlocks only when some thread holds the lock; exceptions thrown by unlock are swallowed.
     */
    void unlockConnectAttempt() {
        try {
            if (lockConnectAttempt.isLocked())
                lockConnectAttempt.unlock();
        } catch (Exception e) {
        }
    }

    /**
     * Rejects each queued solver and keeps going if one throws; it does not clear the list, so
     * callers follow it with clearLoginSockets.
     */
    void rejectLoginSockets(@Nullable Throwable e) {
        try {
            for (int i = 0; i < mWaitForLogInSocket.size(); i++) {
                Log.d(TAG, "onError: calling reject");
                Solver<Boolean> solver = mWaitForLogInSocket.get(i);
                try {
                    solver.reject(e);
                } catch (Exception err) {
                    err.printStackTrace();
                }
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Resolves each queued solver with true, then clears the list so the next login starts a new
     * attempt.
     */
    private void resolveLoginSockets() {
        try {
            for (int i = 0; i < mWaitForLogInSocket.size(); i++) {
                Log.d(TAG, "onEvent: calling resolved true");
                Solver<Boolean> solver = mWaitForLogInSocket.get(i);
                try {
                    solver.resolve(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        clearLoginSockets();
    }

    /**
     * Called with the lock held by each caller in this class.
     */
    void clearLoginSockets() {
        try {
            mWaitForLogInSocket.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
