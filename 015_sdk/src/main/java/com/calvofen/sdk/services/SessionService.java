/*
 * Manages the participant session: it logs in through an HTTP identify step and then a websocket,
 * updates the participant's name and avatar, and logs out after leaving any live conference. Open,
 * update and close are each submitted to one Operations instance under the same SESSION_OPERATION
 * key, together with an input object that describes the request. The participant info is cached in
 * _participant_infos: open stores it and update creates or patches it. The participant id comes
 * from CalvofenPreferences instead. Logout clears those preferences, closes the socket and posts a
 * success or error event on the SDK event bus.
 */
package com.calvofen.sdk.services;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.promise.Promise;
import com.calvofen.promise.solve.PromiseExec;
import com.calvofen.promise.solve.PromiseSolver;
import com.calvofen.promise.solve.ThenPromise;
import com.calvofen.sdk.events.error.SdkLogoutErrorEvent;
import com.calvofen.sdk.events.sdk.SdkLogoutSuccessEvent;
import com.calvofen.sdk.json.AckMessage;
import com.calvofen.sdk.json.ParticipantInfo;
import com.calvofen.sdk.log.factory.LogFactory;
import com.calvofen.sdk.logger.CalvofenLogger;
import com.calvofen.sdk.models.Participant;
import com.calvofen.sdk.network.websocket.CalvofenWebSocket;
import com.calvofen.sdk.network.websocket.WaitForCommsSocket;
import com.calvofen.sdk.preferences.CalvofenPreferences;
import com.calvofen.sdk.services.authenticate.WebSocketExpandedState;
import com.calvofen.sdk.services.authenticate.WebSocketState;
import com.calvofen.sdk.utils.DeprecatedSince;
import com.calvofen.sdk.utils.Operations;
import com.calvofen.sdk.utils.Opt;

import java.util.Objects;

public class SessionService extends AbstractCalvofenService {

    private static final String SESSION_OPERATION = "session-operation";

    /**
     * Inputs passed to operations.submit. Open and Update compare equal when their fields match,
     * while Close is a single shared instance.
     */
    private static abstract class SocketOperationInput {

        static class Open {

            final ParticipantInfo info;

            private Open(ParticipantInfo info) {
                super();
                this.info = info;
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;
                Open open = (Open) o;
                return Objects.equals(info, open.info);
            }

            @Override
            public int hashCode() {
                return Objects.hash(info);
            }
        }

        static class Close {
            static Close INSTANCE = new Close();

            private Close() {
                super();
            }
        }

        static class Update {

            @Nullable
            final String name;
            @Nullable
            final String avatarUrl;

            private Update(@Nullable String name, @Nullable String avatarUrl) {
                super();
                this.name = name;
                this.avatarUrl = avatarUrl;
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;
                Update open = (Update) o;
                return Objects.equals(name, open.name)
                        && Objects.equals(avatarUrl, open.avatarUrl);
            }

            @Override
            public int hashCode() {
                return Objects.hash(name, avatarUrl);
            }
        }
    }

    private final CalvofenLogger logger = new CalvofenLogger(getClass().getSimpleName());

    /**
     * Info from the last open call, or as built or patched by update; open() without arguments
     * reuses it and rejects while it is null.
     */
    @Nullable
    private ParticipantInfo _participant_infos;
    private CalvofenWebSocket webSocket;
    private Operations operations = new Operations();

    public SessionService(@NonNull SdkEnvironmentHolder instance) {
        super(instance);
        webSocket = new CalvofenWebSocket(instance.calvofenEnvironmentHolder, instance.calvofenHttp);
        registerEventBus();
    }

    private void connectSocket() {
        webSocket.connect();
    }

    /**
     * Open session
     *
     * @param participantInfo info
     */
    @NonNull
    public Promise<Boolean> open(@NonNull ParticipantInfo participantInfo) {
        // The null check turns a null argument into a rejected promise instead of an exception
        // further down.
        return (null == participantInfo) ? rejectParticipantNull("open(participantInfo)") : openWithParticipantInfo(participantInfo);
    }

    @NonNull
    public Promise<Boolean> open() {
        return (null == _participant_infos) ? rejectParticipantNull("open") : openWithParticipantInfo(_participant_infos);
    }

    private Promise<Boolean> openWithParticipantInfo(@NonNull ParticipantInfo participantInfo) {
        // The listener is registered on each open call, and its handler only logs the expiry.
        getCalvofenHttp().registerTokenExpirationListener(this::handleTokenExpiration);

        logger.d("onCall: open called");
        return operations.submit(SESSION_OPERATION, new SocketOperationInput.Open(participantInfo), solver -> {
            logger.d("onCall: start login");
            // If the socket is open and the info is equal, the promise resolves true at once.
            // Different info closes the socket so that the login runs again for the new
            // participant.
            if (isOpen()) {
                if (participantInfo.equals(_participant_infos)) {
                    logger.d("onCall: socket already opened");
                    solver.resolve(true);
                    return;
                } else {
                    logger.d("onCall: close socket due different participant info");
                    webSocket.close();
                }
            }

            // Stored before the login succeeds, so a login that fails still leaves this info
            // cached.
            _participant_infos = participantInfo;
            LogFactory.instance.connect();

            getCalvofenHttp().identifyChain(participantInfo)
                    .then(result -> {
                        logger.d("onCall: first login part done success ? " + result);

                        // Any result other than true throws, which skips the later steps and
                        // reaches the error handler below.
                        if (null != result && result)
                            return;
                        else
                            throw new IllegalStateException("Unfortunately, the login could not go through");
                    })
                    .then((a) -> {
                        // The waiter is built with the event bus and initialised before
                        // connectSocket runs, and its promise is returned so the next step
                        // receives the socket result.
                        Promise<Boolean> init = new WaitForCommsSocket(getEventBus())
                                .init().await();

                        //wait for init, then start
                        connectSocket();
                        return init;
                    })
                    .then(result -> {
                        logger.d("onCall: second login part done success ? " + result);
                        if (null != result && result)
                            solver.resolve(result);
                        else {
                            throw new IllegalStateException("Unfortunately, the login could not go through");
                        }
                    })
                    .error(error -> {
                        logger.d("onError: login error " + error.getMessage());
                        solver.reject(error);
                        logger.d("onError: login error managed");
                    });
        });
    }

    @NonNull
    public Promise<Boolean> update(@Nullable String name, @Nullable String avatarUrl) {
        return operations.submit(SESSION_OPERATION, new SocketOperationInput.Update(name, avatarUrl), solver -> {
            //can be null if not live
            String conference_id_optional = getSDKService(ConferenceService.class).getConferenceId();

            getCalvofenHttp().update(name, avatarUrl, conference_id_optional)
                    .then(result -> {
                        //need to update the local information for later access
                        if (null == _participant_infos &&
                                (null != name || null != avatarUrl)) {
                            _participant_infos = new ParticipantInfo(name, null, avatarUrl);
                        } else {
                            if (null != _participant_infos) {
                                _participant_infos.setName(name)
                                        .setAvatarUrl(avatarUrl);
                            }
                        }

                        solver.resolve(result);
                    }).error(solver::reject);
        });
    }

    public void closeSocket() {
        webSocket.close();
    }

    @DeprecatedSince("3.6")
    @Deprecated
    public void cleanParticipantSession(@NonNull String participantId) {
        getCalvofenHttp().cleanParticipantSession(participantId);
    }

    public boolean isOpen() {
        return webSocket.isOpen();
    }

    @DeprecatedSince("3.6")
    @Deprecated
    public boolean isSocketOpen() {
        return isOpen();
    }

    public WebSocketExpandedState expandedSocketState() {
        return webSocket.expandedSocketState();
    }

    public WebSocketState socketState() {
        return webSocket.socketState();
    }

    @Nullable
    public ParticipantInfo getParticipantInfo() {
        return _participant_infos;
    }

    @Nullable
    public String getParticipantId() {
        return CalvofenPreferences.id();
    }

    @Nullable
    public Participant getParticipant() {
        String userID = getParticipantId();
        ParticipantInfo participantInfo = getParticipantInfo();

        // Returns null when no id is stored, or when the conference service or its participant
        // factory is missing.
        return Opt.of(userID)
                .then(str -> {
                    return Opt.of(getSDKService(ConferenceService.class))
                            .then(ConferenceService::getParticipantFactory)
                            .then(factory -> factory.createParticipant(str, participantInfo))
                            .orNull();
                }).orNull();
    }

    public boolean isLocalParticipant(@NonNull Participant participant) {
        String id = participant.getId();
        // A participant with a null id is never treated as local.
        return null != id && id.equals(getParticipantId());
    }

    @NonNull
    public Promise<Boolean> close() {
        logger.d("onCall: close called");
        return operations.submit(SESSION_OPERATION, SocketOperationInput.Close.INSTANCE, solver -> {
            logger.d("onCall: start logout");

            // Log forwarding is disconnected before the leave and logout requests are made.
            LogFactory.instance.disconnect();

            leaveConferenceIfLive()
                    .then((ThenPromise<Boolean, Boolean>) result -> logout())
                    .then(result -> {
                        logger.d("onCall: logout success");
                        solver.resolve(result);
                    })
                    .error(error -> {
                        logger.e("onCall: logout failure", error);
                        solver.reject(error);
                    });
        });
    }

    /**
     * Resolves true when no conference is live or the leave succeeds, and false when the leave
     * fails; it never rejects.
     */
    private Promise<Boolean> leaveConferenceIfLive() {
        return new Promise(solver -> {
            ConferenceService conference_service = getSDKService(ConferenceService.class);

            if (null != conference_service && conference_service.isLive()) {
                conference_service.leave()
                        .then(result -> {
                            logger.d("onCall: leaving while logging out done");
                            solver.resolve(true);
                        })
                        .error(error -> {
                            logger.e("onError: leaving when logout error -- for information :", error);
                            solver.resolve(false);
                        });
                return;
            }

            solver.resolve(true);
        });
    }

    private Promise<Boolean> logout() {
        String id = getParticipantId();
        // A null or empty stored id counts as already logged out: a success event is posted and no
        // HTTP call is made.
        if (!TextUtils.isEmpty(id)) {
            return new Promise((PromiseSolver<Boolean>) solver -> {
                getCalvofenHttp().logout(id)
                        .then((PromiseExec<Boolean, Object>) (result, internalSolver) -> {
                            // Both the result and error branches clear the preferences and close
                            // the socket, so the local session ends even when the server logout
                            // fails. A false or null result resolves false with an error event,
                            // while an HTTP failure rejects.
                            CalvofenPreferences.onLogout();
                            closeSocket();
                            if (null != result && result) {
                                getEventBus().post(new SdkLogoutSuccessEvent("Logout success"));
                                solver.resolve(true);
                            } else {
                                getEventBus().post(new SdkLogoutErrorEvent("Logout failed"));
                                solver.resolve(false);
                            }
                        })
                        .error(error -> {
                            CalvofenPreferences.onLogout();
                            closeSocket();
                            getEventBus().post(new SdkLogoutErrorEvent(handleError(error)));
                            solver.reject(error);
                        });
            });
        } else {
            getEventBus().post(new SdkLogoutSuccessEvent("Already logged out"));
            return Promise.resolve(true);
        }
    }

    private Promise<Boolean> rejectParticipantNull(@NonNull String origin) {
        return Promise.reject(new IllegalStateException("Invalid ! participant not set ! sent from " + origin));
    }

    /**
     * Package-private; returns whatever sendAck reports for the acknowledgement of the conference
     * access token.
     */
    boolean sendConferenceAccessTokenAck(@NonNull String conferenceAccessToken) {
        return webSocket.sendAck(new AckMessage(conferenceAccessToken));
    }

    private void handleTokenExpiration() {
        logger.d("onTokenExpiration: access token expired");
    }
}
