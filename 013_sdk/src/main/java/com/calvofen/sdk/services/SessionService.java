/*
 * Opens and closes the participant's session. Opening logs in over HTTP, then connects the
 * websocket and waits until it reports success. Closing leaves any live conference and then logs
 * out. Both operations go through one Operations queue under a shared key, so they run in the
 * order they were called. The participant info from the last open is kept for the no-argument open
 * and for spotting a repeated open with the same info. Each open also registers a token-expiration
 * listener that leaves a live conference.
 */
package com.calvofen.sdk.services;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.promise.Promise;
import com.calvofen.sdk.events.error.SdkLogoutErrorEvent;
import com.calvofen.sdk.events.sdk.SdkLogoutSuccessEvent;
import com.calvofen.sdk.json.AckMessage;
import com.calvofen.sdk.json.ParticipantInfo;
import com.calvofen.sdk.log.factory.LogFactory;
import com.calvofen.sdk.logger.CalvofenLogger;
import com.calvofen.sdk.models.Participant;
import com.calvofen.sdk.network.websocket.CalvofenWebSocket;
import com.calvofen.sdk.preferences.CalvofenPreferences;
import com.calvofen.sdk.services.authenticate.WebSocketExpandedState;
import com.calvofen.sdk.services.authenticate.WebSocketState;
import com.calvofen.sdk.services.session.WaitForSocket;
import com.calvofen.sdk.utils.DeprecatedSince;
import com.calvofen.sdk.utils.Operations;
import com.calvofen.sdk.utils.Opt;

import java.util.Objects;

public class SessionService extends AbstractCalvofenService {

    /**
     * One key is shared by open and close so that both are serialized in the same queue.
     */
    private static final String SESSION_OPERATION = "session-operation";

    private final CalvofenLogger logger = new CalvofenLogger(this.getClass().getSimpleName());

    private CalvofenWebSocket webSocket;

    // serializes the open and close calls
    private Operations operations = new Operations();

    /**
     * Only assigned inside the open operation, before login has finished, so it holds the latest
     * requested info even if that login fails.
     */
    @Nullable
    private ParticipantInfo _participant_infos;

    public SessionService(@NonNull SdkEnvironmentHolder instance) {
        super(instance);

        this.webSocket = new CalvofenWebSocket(instance.calvofenEnvironmentHolder, instance.calvofenHttp);
        registerEventBus();
    }

    private void connectSocket() {
        this.webSocket.connect();
    }

    @NonNull
    public Promise<Boolean> open(@NonNull ParticipantInfo participantInfo) {
        // A null argument returns a rejected promise instead of throwing.
        if (null == participantInfo) {
            return rejectParticipantNull("open(participantInfo)");
        }

        return openWithParticipantInfo(participantInfo);
    }

    @NonNull
    public Promise<Boolean> open() {
        // The no-argument open only works after an earlier open(ParticipantInfo) has stored the
        // info.
        if (null == _participant_infos) {
            return rejectParticipantNull("open");
        }

        return openWithParticipantInfo(_participant_infos);
    }

    private Promise<Boolean> openWithParticipantInfo(@NonNull ParticipantInfo participantInfo) {
        // When the HTTP layer reports an expired access token, handleTokenExpiration leaves any
        // live conference.
        getCalvofenHttp().registerTokenExpirationListener(this::handleTokenExpiration);

        // open should go through the operations in order to avoid parallel call
        // and be sure to do open, close, open, close in order. (doesn't do open, open, close, close)
        logger.d("onCall: open called");
        // The queued input carries the participant info, and Open inputs compare equal by that
        // info alone.
        return operations.submit(SESSION_OPERATION, new SocketOperationInput.Open(participantInfo), solver -> {
            logger.d("onCall: start login");

            // if we are open with the same participant info
            if (isOpen()) {
                // With the socket open and equal info, open resolves true without logging in
                // again. With different info, the socket is closed first and the full login runs.
                if (participantInfo.equals(this._participant_infos)) {
                    logger.d("onCall: socket already opened");
                    solver.resolve(true);
                    return;
                } else {
                    logger.d("onCall: close socket due different participant info");
                    webSocket.close(true);
                }
            }

            // override participant info
            _participant_infos = participantInfo;

            //connect
            LogFactory.instance.connect();

            // Each step must produce true. A null or false result throws, which skips the
            // remaining steps and reaches the error handler.
            getCalvofenHttp()
                    .identifyChain(participantInfo)
                    .then(result -> {
                        logger.d("onCall: first login part done success ? " + result);
                        if (null == result || !result)
                            throw new IllegalStateException("Unfortunately, the login could not go through");
                    })
                    .then(result -> {
                        // The waiter is created and initialized before connect is called, so it is
                        // already listening on the event bus when the socket reports its state.
                        Promise<Boolean> waiter = new WaitForSocket(getEventBus()).init().await();
                        connectSocket();

                        return waiter;
                    })
                    .then(result -> {
                        logger.d("onCall: second login part done success ? " + result);
                        if (null == result || !result)
                            throw new IllegalStateException("Unfortunately, the login could not go through");

                        solver.resolve(result);
                    })
                    .error(error -> {
                        logger.d("onError: login error " + error.getMessage());
                        solver.reject(error);
                        logger.d("onError: login error managed");
                    });
        });
    }

    public void closeSocket() {
        this.webSocket.close(true);
    }

    /**
     * @deprecated from 3.6
     */
    @Deprecated
    @DeprecatedSince("3.6")
    public void cleanParticipantSession(@NonNull String externalId) {
        getCalvofenHttp().cleanParticipantSession(externalId);
    }

    public boolean isOpen() {
        return webSocket.isOpen();
    }

    /**
     * @deprecated since 3.6, use isOpen
     */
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

    /**
     * Read from preferences, not from the stored participant info, so it can be set even when
     * getParticipantInfo returns null.
     */
    @Nullable
    public String getParticipantId() {
        String serverId = CalvofenPreferences.id();
        return serverId;
    }

    @Nullable
    public Participant getParticipant() {
        String user_id = getParticipantId();
        ParticipantInfo participantInfo = getParticipantInfo();

        // Returns null when there is no stored id, no ConferenceService or no participant factory.
        return Opt.of(user_id)
                .then(serverId -> Opt.of(getSDKService(ConferenceService.class))
                        .then(ConferenceService::getParticipantFactory)
                        .then(factory -> factory.createParticipant(serverId, participantInfo)))
                .orNull();
    }

    public boolean isLocalParticipant(@NonNull Participant participant) {
        String user_id = participant.getId();
        // A participant with a null id is never local.
        return null != user_id && user_id.equals(getParticipantId());
    }

    @NonNull
    public Promise<Boolean> close() {
        // close should go through the operations in order to avoid parallel call
        // and be sure to do open, close, open, close in order. (doesn't do open, open, close, close)
        logger.d("onCall: close called");
        // Close uses a single shared input instance, and its steps run in order: disconnect
        // logging, leave any live conference, then log out.
        return operations.submit(SESSION_OPERATION, SocketOperationInput.Close.INSTANCE, solver -> {
            logger.d("onCall: start logout");

            LogFactory.instance.disconnect();

            //leave the conference and logout
            leaveConvereceIfLive()
                    .then(leaving -> logout())
                    .then(logout -> {
                        logger.d("onCall: logout success");
                        solver.resolve(logout);
                    })
                    .error(error -> {
                        logger.e("onCall: logout failure", error);
                        solver.reject(error);
                    });
        });
    }

    private Promise<Boolean> leaveConvereceIfLive() {
        return new Promise<>(solver -> {
            ConferenceService conferenceService = this.getSDKService(ConferenceService.class);

            // A failed leave resolves false instead of rejecting, so logout still runs afterwards.
            if (null != conferenceService && conferenceService.isLive()) {
                conferenceService.leave()
                        .then(left -> {
                            logger.d("onCall: leaving while logging out done");
                            solver.resolve(true);
                        }).error(error -> {
                    logger.e("onError: leaving when logout error -- for information :", error);
                    solver.resolve(false);
                });
            } else {
                solver.resolve(true);
            }
        });

    }

    private Promise<Boolean> logout() {
        String participantId = getParticipantId();

        // An empty or null id posts a success event ("Already logged out") and resolves true
        // without any HTTP call.
        if (!TextUtils.isEmpty(participantId)) {
            return new Promise<>(solver -> {
                getCalvofenHttp().logout(participantId)
                        .then((result, next) -> {
                            // Success and failure paths both clear the stored login and close the
                            // socket before reporting. A false result resolves false with an error
                            // event, while an exception rejects.
                            CalvofenPreferences.onLogout();
                            this.closeSocket();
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
                            this.closeSocket();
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
     * this API is allowed to be accessed through the ConferenceService
     *
     * @param uid the conference access token id to be ack'd back
     */
    boolean sendConferenceAccessTokenAck(@NonNull String uid) {
        // Package-private, so it is meant to be called through ConferenceService, and it returns
        // whatever sendAck reports.
        return webSocket.sendAck(new AckMessage(uid));
    }

    private void handleTokenExpiration() {
        logger.d("onTokenExpiration: access token expired");
        // Any exception thrown while checking or leaving is caught and logged, so it never reaches
        // the HTTP layer that triggered this callback.
        ConferenceService conferenceService = (ConferenceService) getSDKService(ConferenceService.class);
        try {
            if (conferenceService.isLive()) {
                conferenceService
                        .leave()
                        .then((result, next) -> logger.d("onCall: leaving while token expired"))
                        .error(error -> {
                            logger.d("onError: leaving when token expired error -- for information :");
                            error.printStackTrace();
                        });
            }
        } catch (Exception ex) {
            logger.d("onCall: WARNING :: please report this error :");
            ex.printStackTrace();
        }
    }

    /**
     * Types for the values queued in the operations queue: Open holds value equality on its
     * participant info, and Close is a single shared instance.
     */
    private static abstract class SocketOperationInput {
        static class Open {
            final ParticipantInfo info;

            private Open(ParticipantInfo info) {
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
            }
        }
    }
}
