/*
 * Manages the signed-in user's session: it stores the user info passed to open(), runs the HTTP
 * identify chain, and keeps the open() promise waiting in a list until the web socket reports that
 * it connected or failed. Socket events from the event bus settle that waiting promise, and a
 * ReentrantLock guards the list shared by open(), close() and the event handlers. close() cancels
 * a pending login, leaves any live conference, then asks the server to log out, clears stored
 * preferences and closes the socket, posting a logout success or error event. User identity
 * combines the id stored in CalvofenPreferences with the in-memory user info.
 */
package com.calvofen.sdk.services;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.calvofen.log.factory.LogFactory;
import com.calvofen.sdk.AbstractCalvofenService;
import com.calvofen.sdk.CalvofenHttp;
import com.calvofen.sdk.CalvofenSdk;
import com.calvofen.sdk.events.error.SdkLogoutErrorEvent;
import com.calvofen.sdk.events.error.SocketConnectErrorEvent;
import com.calvofen.sdk.events.sdk.SdkLogoutSuccessEvent;
import com.calvofen.sdk.events.sdk.SocketStateChangeEvent;
import com.calvofen.sdk.json.UserInfo;
import com.calvofen.sdk.models.User;
import com.calvofen.sdk.network.websocket.CalvofenWebSocket;
import com.calvofen.sdk.preferences.CalvofenPreferences;
import com.calvofen.sdk.services.authenticate.WebSocketState;
import com.calvofen.sdk.services.holder.ServiceProviderHolder;
import com.calvofen.sdk.utils.Annotate;
import com.calvofen.sdk.utils.NoDocumentation;

import eu.codlab.simplepromise.Promise;
import eu.codlab.simplepromise.solve.ErrorPromise;
import eu.codlab.simplepromise.solve.PromiseExec;
import eu.codlab.simplepromise.solve.PromiseSolver;
import eu.codlab.simplepromise.solve.Solver;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@Annotate
public class SessionService extends AbstractCalvofenService {

    private static final String TAG = SessionService.class.getSimpleName();

    /**
     * SDK instance given to the constructor; getCalvofenHttp uses it to reach the HTTP client for
     * the identify, logout and cleanup calls.
     */
    private final CalvofenSdk instance;

    //socket management
    private CalvofenWebSocket _calvofen_websocket;

    /**
     * Guards mWaitForLogInSocket: after construction, every read or change of the waiting list in
     * open(), close() and the socket event handlers happens between lockConnectAttempt() and
     * unlockConnectAttempt().
     */
    private ReentrantLock lockConnectAttempt = new ReentrantLock();

    /**
     * Solvers of open() promises still waiting for the socket. It holds at most one entry, because
     * open() adds only when the list is empty and rejects otherwise. It is emptied after a
     * connect, a connect error, a failed identify, or a close() in the proper service state.
     */
    private List<Solver<Boolean>> mWaitForLogInSocket;

    // user management
    private @Nullable
    UserInfo _user_info;

    @NoDocumentation
    public SessionService(CalvofenSdk instance) {
        super(instance, ServiceProviderHolder.DEFAULT);
        this.instance = instance;

        mWaitForLogInSocket = new ArrayList<>();

        //init
        _calvofen_websocket = new CalvofenWebSocket(instance, instance.getCalvofenEnvironmentHolder().getSocketUrl());

        // Registers on the event bus so that the two onEvent handlers receive socket state and
        // connect error events; an open() started while the socket is closed settles only through
        // them or through an identify failure or close().
        registerEventBus();
    }

    @NoDocumentation
    public void connectSocket(CalvofenHttp provider) {
        _calvofen_websocket.connect(provider);
    }

    /**
     * This method tries to log in and connect to the user data.
     *
     * @param information information for the user data
     *
     * @return a promise resolving as a success when the connection is made or a failure if it fails
     */
    public
    @NonNull
    Promise<Boolean> open(@NonNull final UserInfo information) {
        // Stored before delegating, so later calls to open() without arguments and the identify
        // step reuse this info.
        _user_info = information;
        return open();
    }

    /**
     * This method tries to log in and connect to the user data.
     *
     * @return a promise resolving as a success when the connection is made or a failure if it fails
     */
    @SuppressWarnings("unchecked")
    public
    @NonNull
    Promise<Boolean> open() {
        if (null == _user_info) {
            return rejectUserNull("login");
        }

        // When the socket is already connected, no login runs. The promise resolves true at once
        // and also resolves any waiter left in the list with true.
        if (isSocketOpen()) {
            return new Promise(new PromiseSolver<Boolean>() {
                @Override
                public void onCall(@NonNull Solver<Boolean> promise) {
                    Log.d(TAG, "onCall: socket opened");

                    lockConnectAttempt();

                    resolveLoginSockets();

                    unlockConnectAttempt();

                    promise.resolve(true);
                }
            });
        } else {
            return new Promise(new PromiseSolver<Boolean>() {
                @Override
                public void onCall(@NonNull final Solver<Boolean> promise) {

                    // Closes a socket that became open between the check in open() and the moment
                    // this promise body runs, so the new login starts from a closed socket.
                    if (null != _calvofen_websocket && isSocketOpen()) {
                        _calvofen_websocket.close(true);
                    }

                    Log.d(TAG, "onCall: start login in promise");

                    lockConnectAttempt();

                    Log.d(TAG, "onCall: having the list with elements := " + String.valueOf(mWaitForLogInSocket));

                    // Only one login may be pending. The first caller's solver is queued and the
                    // identify chain starts; its success only logs. The promise is settled later
                    // by onEvent when the socket reports CONNECTED (true) or a connect error
                    // (false), or by the error handler below.
                    if (mWaitForLogInSocket.size() == 0) {
                        mWaitForLogInSocket.add(promise);
                        // The lock is released before the HTTP call, so the error handler and the
                        // socket event handlers can take it while the call runs.
                        unlockConnectAttempt();

                        IdentifyInlogin().then(new PromiseExec<Boolean, Object>() {
                            @Override
                            public void onCall(@Nullable Boolean aBoolean, @NonNull Solver<Object> objectSolver) {
                                Log.d(TAG, "onCall: first login part done");
                            }
                        }).error(new ErrorPromise() {
                                     @Override
                                     public void onError(@NonNull Throwable error) {
                                         // A failed identify rejects the queued waiter, which is
                                         // this promise, and empties the list so that the next
                                         // open() may start a fresh attempt.
                                         Log.d(TAG, "onError: login error " + error.getMessage());
                                         lockConnectAttempt();
                                         rejectLoginSockets(error);
                                         clearLoginSockets();

                                         unlockConnectAttempt();

                                         Log.d(TAG, "onError: login error managed");

                                     }
                                 }
                        );
                    } else {
                        Log.d(TAG, "onCall: already have a login attempt in progress");
                        // A second open() while one is pending is rejected with an
                        // IllegalStateException; the pending attempt stays queued and untouched.
                        try {
                            throw new IllegalStateException("Can not open a session while an other one is trying to be started");
                        } catch (Exception e) {
                            promise.reject(e);
                            unlockConnectAttempt();
                        }
                    }

                    Log.d(TAG, "onCall: start login done... can take a time");
                }
            });
        }
    }

    @NoDocumentation
    public void closeSocket() {
        _calvofen_websocket.close(true);
    }

    @Deprecated
    @NoDocumentation
    public void cleanUserSession(@NonNull String payload) {
        getCalvofenHttp(instance).cleanUserSession(payload);
    }

    public boolean isSocketOpen() {
        return _calvofen_websocket.isOpen();
    }

    @NoDocumentation
    @Nullable
    public UserInfo getUserInfo() {
        return _user_info;
    }

    @NoDocumentation
    @Nullable
    public String getUserId() {
        // Read from CalvofenPreferences, independent of _user_info; closeInSafeState() uses it to
        // decide whether a server logout is needed.
        return CalvofenPreferences.id();
    }

    @Nullable
    public User getUser() {
        final String id = getUserId();
        final UserInfo info = getUserInfo();

        // A User exists only when a stored id does. Its info part may still be null, for example
        // when an id is stored but open(UserInfo) was never called on this instance.
        return null != id ? new User(id, info) : null;
    }

    public boolean isLocalUser(@NonNull final User user) {
        final String id = user.getId();
        // False when the given user has no id; otherwise the ids are compared, so a null stored id
        // also gives false.
        return null != id && id.equals(getUserId());
    }

    @NonNull
    public Promise<Boolean> close() {
        return new Promise(new PromiseSolver<Boolean>() {
            @Override
            public void onCall(@NonNull final Solver<Boolean> solver) {
                LogFactory.instance.disconnect();

                Log.d(TAG, "onCall: logout called");

                final ConferenceService service = CalvofenSdk.conference();

                // The lock is held across the service-state check and the rejection of waiters;
                // each branch below releases it once.
                lockConnectAttempt();

                // Proper-state path: pending open() promises are rejected and cleared, the
                // conference information is cleaned, and the server logout runs. The outer promise
                // then takes the result of closeInSafeState().
                if (isInProperServiceState(service) && null != service) {
                    //DO THE CLEAN UP THEN

                    try {
                        throw new IllegalStateException("You have awaiting login, the logout automatically canceled those");
                    } catch (Exception e) {
                        rejectLoginSockets(e);
                        clearLoginSockets();

                        unlockConnectAttempt();

                        try {
                            service.clearConferencesInformation();

                            // Leaving a live conference is fire-and-forget. Its result or error is
                            // only logged and neither delays nor fails the logout below.
                            if (service.isLive())
                                service.leave().then(new PromiseExec<Boolean, Object>() {
                                    @Override
                                    public void onCall(@Nullable Boolean aBoolean, @NonNull Solver<Object> objectSolver) {
                                        Log.d(TAG, "onCall: leaving while logging out done");
                                    }
                                }).error(new ErrorPromise() {
                                    @Override
                                    public void onError(@NonNull Throwable error) {
                                        Log.d(TAG, "onError: leaving when logout error -- for information :");
                                        error.printStackTrace();
                                    }
                                });
                        } catch (Exception e1) {
                            // Any exception from the conference cleanup is logged here, so the
                            // logout still proceeds.
                            Log.d(TAG, "onCall: WARNING :: please report this error :");
                            e1.printStackTrace();
                        }

                        Log.d(TAG, "onCall: clean awaiting sockets done");

                        closeInSafeState()
                                .then(new PromiseExec<Boolean, Object>() {
                                    @Override
                                    public void onCall(@Nullable Boolean aBoolean, @NonNull Solver<Object> objectSolver2) {
                                        Log.d(TAG, "onCall: logout result := " + aBoolean + " ... propagating...");
                                        solver.resolve(aBoolean);
                                    }
                                })
                                .error(new ErrorPromise() {
                                    @Override
                                    public void onError(@NonNull Throwable error) {
                                        solver.reject(error);
                                    }
                                })
                        ;
                        return;
                    }
                } else {
                    // Otherwise, if throwInvalidServices() throws an IllegalStateException, that
                    // exception rejects both the pending open() solvers and the close promise.
                    try {
                        throwInvalidServices();
                    } catch (IllegalStateException e) {
                        rejectLoginSockets(e);
                        solver.reject(e);
                    }
                    unlockConnectAttempt();
                }
            }
        });
    }

    private Promise<Boolean> closeInSafeState() {
        return new Promise<Boolean>(new PromiseSolver<Boolean>() {
            @Override
            public void onCall(@NonNull final Solver<Boolean> solver) {
                // Without a stored id the user counts as already logged out. A success event is
                // posted and the promise resolves true without any server call.
                final String id = getUserId();
                if (null != id) {
                    Log.d(TAG, "Attempting to logout");
                    // start a request to the server to go offline
                    getCalvofenHttp(instance).logout(id)
                            .then(new PromiseExec<Boolean, Object>() {
                                @Override
                                public void onCall(@Nullable Boolean aBoolean, @NonNull Solver<Object> internal_solver) {
                                    // Local preferences are cleared and the socket is closed
                                    // whether the server answered true or false; only the posted
                                    // event and the resolved value differ.
                                    CalvofenPreferences.onLogout();
                                    closeSocket();

                                    if (null != aBoolean && aBoolean) {
                                        String message = "Logout success";
                                        getEventBus().post(new SdkLogoutSuccessEvent(message));
                                        solver.resolve(true);
                                    } else {
                                        String message = "Logout failed";
                                        getEventBus().post(new SdkLogoutErrorEvent(message));
                                        solver.resolve(false);
                                    }
                                }
                            })
                            .error(new ErrorPromise() {
                                @Override
                                public void onError(@NonNull Throwable error) {
                                    // A failed request still clears local state and closes the
                                    // socket. It then posts an error event carrying handleError's
                                    // message and rejects, so close() rejects too.
                                    error.printStackTrace();

                                    CalvofenPreferences.onLogout();
                                    closeSocket();
                                    getEventBus().post(new SdkLogoutErrorEvent(handleError(error)));
                                    solver.reject(error);
                                }
                            });
                } else {
                    final String err = "Already logged out";
                    Log.d(TAG, err);
                    final SdkLogoutSuccessEvent event = new SdkLogoutSuccessEvent(err);
                    getEventBus().post(event);

                    solver.resolve(true);
                }
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(SocketStateChangeEvent event) {
        // Only the CONNECTED state settles waiters, resolving them true; other states are ignored.
        // The subscription delivers this on the main thread.
        if (WebSocketState.CONNECTED.equals(event.state)) {
            //connected
            lockConnectAttempt();

            resolveLoginSockets();

            unlockConnectAttempt();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final SocketConnectErrorEvent event) {
        // A connect failure resolves waiters with false instead of rejecting them, so open()
        // callers must check the boolean to detect it.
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
    private Promise<Boolean> IdentifyInlogin() {
        // Rejects instead of sending a null user; otherwise it returns the HTTP identify chain
        // promise, whose success marks only the first login step.
        if (null == _user_info)
            return rejectUserNull("on login attempt");

        return getCalvofenHttp(instance).identifyChain(_user_info);
    }

    @NoDocumentation
    protected CalvofenWebSocket getSocket() {
        return _calvofen_websocket;
    }

    /**
     * Exceptions from lock() are swallowed, so the caller continues even if the lock was not
     * taken.
     */
    private void lockConnectAttempt() {
        try {
            lockConnectAttempt.lock();
        } catch (Exception e) {
        }
    }

    /**
     * Unlocks only when some thread holds the lock. isLocked() does not check the owner, so an
     * unlock from a non-owning thread throws IllegalMonitorStateException, which is swallowed.
     * Each call releases one hold of the reentrant count, matching one lockConnectAttempt().
     */
    private void unlockConnectAttempt() {
        try {
            if (lockConnectAttempt.isLocked()) {
                lockConnectAttempt.unlock();
            }

        } catch (Exception e) {
        }
    }

    /**
     * Rejects every waiter without clearing the list; callers clear it afterwards where needed. A
     * solver that throws is logged, and the loop moves on to the next one.
     */
    private void rejectLoginSockets(@NonNull Throwable error) {
        try {
            for (int i = 0; i < mWaitForLogInSocket.size(); i++) {
                Log.d(TAG, "onError: calling reject");

                Solver<Boolean> solver = mWaitForLogInSocket.get(i);
                try {
                    solver.reject(error);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    /**
     * Resolves every waiter with true, logging any solver that throws, then empties the list so
     * the next open() can start a new attempt. Callers hold the lock.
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

    private void clearLoginSockets() {
        try {
            mWaitForLogInSocket.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a promise that rejects when run, with an IllegalStateException naming its origin, for
     * example "login" from open() or "on login attempt" from IdentifyInlogin.
     */
    private Promise<Boolean> rejectUserNull(@NonNull final String origin) {
        return new Promise<>(new PromiseSolver<Boolean>() {
            @Override
            public void onCall(@NonNull Solver<Boolean> promise) {
                try {
                    throw new IllegalStateException("Invalid ! user not set ! sent from " + origin);
                } catch (Exception e) {
                    promise.reject(e);
                }
            }
        });
    }
}
