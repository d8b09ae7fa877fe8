/*
 * Manages the client side of a conference: REST calls, local media, audio routing and
 * per-conference state, and turns server and media events into events for the application. State
 * for each conference is kept in ConferenceInformation objects looked up by conference id, and
 * mConferenceId selects the current one, so most getters return null or empty values when it is
 * unset. Most public actions build a promise object and hand it this service, the media service,
 * the REST provider, a ConferenceInformation and the event bus. The join path is
 * joinConferenceInternalPackage, then the REST join, then onConferenceResumedInternal, then
 * handleAnswer, then answer, which posts the local SDP back to the server. Media engine callbacks
 * and main-thread EventBus subscribers update users, stream maps and the conference state, and
 * closeMedia resets everything at the end.
 */
package com.calvofen.sdk.core.abs;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.calvofen.android.media.MediaEngine;
import com.calvofen.android.media.MediaEngineException;
import com.calvofen.android.media.MediaStream;
import com.calvofen.android.media.SdpCandidate;
import com.calvofen.audio.AudioRoute;
import com.calvofen.sdk.audio.UserPosition;
import com.calvofen.sdk.core.AbstractCalvofenService;
import com.calvofen.sdk.core.CalvofenSdkTemplate;
import com.calvofen.sdk.core.abs.information.ConferenceInformation;
import com.calvofen.sdk.core.abs.information.ConferenceInformationHolder;
import com.calvofen.sdk.core.abs.information.ConferenceState;
import com.calvofen.sdk.core.abs.information.ConferenceUserType;
import com.calvofen.sdk.core.abs.information.LocalConferenceType;
import com.calvofen.sdk.core.abs.promises.CreateConferencePromiseable;
import com.calvofen.sdk.core.abs.promises.DeclinePromise;
import com.calvofen.sdk.core.abs.promises.GetConferenceHistoryPromiseable;
import com.calvofen.sdk.core.abs.promises.GetConferenceStatus;
import com.calvofen.sdk.core.abs.promises.GetConferenceStatusPromiseable;
import com.calvofen.sdk.core.abs.promises.InvitePromise;
import com.calvofen.sdk.core.abs.promises.JoinPromise;
import com.calvofen.sdk.core.abs.promises.LeavePromise;
import com.calvofen.sdk.core.abs.promises.LogoutPromise;
import com.calvofen.sdk.core.abs.promises.ReplayPromise;
import com.calvofen.sdk.core.abs.promises.SendBroadcastMessagePromise;
import com.calvofen.sdk.core.abs.promises.StartRecordingPromiseable;
import com.calvofen.sdk.core.abs.promises.StartScreensharePromise;
import com.calvofen.sdk.core.abs.promises.StartVideoPromise;
import com.calvofen.sdk.core.abs.promises.StopRecordingPromiseable;
import com.calvofen.sdk.core.abs.promises.StopScreenSharePromise;
import com.calvofen.sdk.core.abs.promises.StopVideoPromise;
import com.calvofen.sdk.core.abs.promises.SubscribeConferenceEventPromiseable;
import com.calvofen.sdk.core.abs.promises.SubscribeForCallStartPromiseable;
import com.calvofen.sdk.core.abs.promises.UnsubscribeConferenceEventPromiseable;
import com.calvofen.sdk.core.abs.promises.UnsubscribeForCallStartPromiseable;
import com.calvofen.sdk.core.network.DeviceType;
import com.calvofen.sdk.core.network.endpoints.ISdkConferenceRService;
import com.calvofen.sdk.core.preferences.CalvofenPreferences;
import com.calvofen.sdk.core.services.AudioService;
import com.calvofen.sdk.core.services.MediaService;
import com.calvofen.sdk.core.services.TimeoutRunnable;
import com.calvofen.sdk.core.services.builders.ConferenceCreateInformation;
import com.calvofen.sdk.core.services.builders.ConferenceJoinInformation;
import com.calvofen.sdk.core.services.holder.ServiceProviderHolder;
import com.calvofen.sdk.events.error.ConferenceCreatedError;
import com.calvofen.sdk.events.error.ConferenceJoinedError;
import com.calvofen.sdk.events.error.HttpException;
import com.calvofen.sdk.events.error.ParticipantAddedErrorEvent;
import com.calvofen.sdk.events.error.PermissionRefusedEvent;
import com.calvofen.sdk.events.promises.InConferenceException;
import com.calvofen.sdk.events.promises.NotInConferenceException;
import com.calvofen.sdk.events.promises.PromiseConferenceJoinedErrorException;
import com.calvofen.sdk.events.promises.PromiseParticipantAddedErrorEventException;
import com.calvofen.sdk.events.success.ConferenceCreationSuccess;
import com.calvofen.sdk.events.success.ConferenceDestroyedPushEvent;
import com.calvofen.sdk.events.success.ConferenceEndedEvent;
import com.calvofen.sdk.events.success.ConferenceJoinedSuccessEvent;
import com.calvofen.sdk.events.success.ConferencePreJoinedEvent;
import com.calvofen.sdk.events.success.ConferenceRefreshedEvent;
import com.calvofen.sdk.events.success.ConferenceStatsEvent;
import com.calvofen.sdk.events.success.ConferenceUpdatedEvent;
import com.calvofen.sdk.events.success.ConferenceUserAddedEvent;
import com.calvofen.sdk.events.success.ConferenceUserCallDeclinedEvent;
import com.calvofen.sdk.events.success.ConferenceUserJoinedEvent;
import com.calvofen.sdk.events.success.ConferenceUserLeftEvent;
import com.calvofen.sdk.events.success.ConferenceUserQualityUpdatedEvent;
import com.calvofen.sdk.events.success.ConferenceUserUpdatedEvent;
import com.calvofen.sdk.events.success.ConferenceUsersInvitedEvent;
import com.calvofen.sdk.events.success.DeclineConferenceResultEvent;
import com.calvofen.sdk.events.success.GetConferenceHistoryEvent;
import com.calvofen.sdk.events.success.GetConferenceStatusEvent;
import com.calvofen.sdk.events.success.IncomingCallEvent;
import com.calvofen.sdk.events.success.InvitationReceived;
import com.calvofen.sdk.events.success.OfferCreatedEvent;
import com.calvofen.sdk.events.success.OwnConferenceStartedEvent;
import com.calvofen.sdk.events.success.OwnConferenceUserSwitchEvent;
import com.calvofen.sdk.events.success.ParticipantUpdatedEvent;
import com.calvofen.sdk.events.success.QualityIndicators;
import com.calvofen.sdk.events.success.QualityUpdatedEvent;
import com.calvofen.sdk.events.success.RecordingStatusUpdate;
import com.calvofen.sdk.events.success.RenegociationEndedEvent;
import com.calvofen.sdk.events.success.RenegociationUpdate;
import com.calvofen.sdk.events.success.ResumeConference;
import com.calvofen.sdk.events.success.ScreenStreamAddedEvent;
import com.calvofen.sdk.events.success.ScreenStreamRemovedEvent;
import com.calvofen.sdk.events.success.SocketConnectEvent;
import com.calvofen.sdk.events.success.StartVideoAnswerEvent;
import com.calvofen.sdk.exceptions.ExceptionManager;
import com.calvofen.sdk.factories.CalvofenIntentFactory;
import com.calvofen.sdk.json.ConferenceStats;
import com.calvofen.sdk.json.ConferenceUserAdded;
import com.calvofen.sdk.json.InvitationReceivedEvent;
import com.calvofen.sdk.json.JoinParameters;
import com.calvofen.sdk.json.OfferCreated;
import com.calvofen.sdk.json.OwnConferenceUserSwitch;
import com.calvofen.sdk.json.RecordingStatusUpdateEvent;
import com.calvofen.sdk.json.UserInfo;
import com.calvofen.sdk.json.internal.MetadataHolder;
import com.calvofen.sdk.json.internal.ParamsHolder;
import com.calvofen.sdk.media.MediaSDK;
import com.calvofen.sdk.media.camera.CameraInformationProvider;
import com.calvofen.sdk.media.peer.PendingPeerCallback;
import com.calvofen.sdk.media.peer.SdpDescription;
import com.calvofen.sdk.media.peer.SdpMessage;
import com.calvofen.sdk.models.CandidatesPush;
import com.calvofen.sdk.models.ConferenceQuality;
import com.calvofen.sdk.models.ConferenceResponse;
import com.calvofen.sdk.models.ConferenceType;
import com.calvofen.sdk.models.ConferenceUserStatus;
import com.calvofen.sdk.models.NormalConferenceResponse;
import com.calvofen.sdk.models.OfferCandidate;
import com.calvofen.sdk.models.OfferDescription;
import com.calvofen.sdk.models.RecordingStatus;
import com.calvofen.sdk.models.abs.Conference;
import com.calvofen.sdk.models.abs.ConferenceUser;
import com.calvofen.sdk.utils.AndroidManifest;
import com.calvofen.sdk.utils.ConferenceUtils;
import com.calvofen.sdk.utils.HttpHelper;
import com.calvofen.sdk.utils.Validate;

import eu.codlab.simplepromise.Promise;
import eu.codlab.simplepromise.solve.ErrorPromise;
import eu.codlab.simplepromise.solve.PromiseExec;
import eu.codlab.simplepromise.solve.PromiseSolver;
import eu.codlab.simplepromise.solve.Solver;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.EglBaseMethods;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * State is split between fields on this service (current id, in-conference flag, stream maps,
 * timeout runnable) and ConferenceInformation objects kept per conference id. Because lookups go
 * through mConferenceId, clearing it in closeMedia cuts off every getter that reads the current
 * conference, even though the information object itself is still held.
 */
public class ConferenceService extends AbstractCalvofenService<ISdkConferenceRService> {
    private static final String TAG = ConferenceService.class.getSimpleName();

    /**
     * SDK instance used to reach the media, audio and camera services and the local user info.
     * mSDK below is assigned the same object and is the one returned by the SDK getter.
     */
    private final CalvofenSdkTemplate mInstance;
    private CalvofenSdkTemplate mSDK;

    /**
     * Builds every Retrofit call this service makes, and is handed to each promise object so they
     * share the same REST endpoints.
     */
    private ConferenceSdkObservableProvider mConferenceObservableProvider;

    /**
     * Set to EventBus.getDefault() rather than the bus given to the superclass. The getEventBus
     * override returns this field, so the promises and every post in this class use the default
     * bus.
     */
    private EventBus mEventBus;

    /**
     * Speaker preference applied by initMedia when media is created. The constructor sets it to
     * true, so the speaker is on unless the application changes it before joining.
     */
    private boolean isDefaultOnSpeaker;


    /**
     * Updated only by RecordingStatusUpdate events. toggleRecording reads it to choose between
     * starting and stopping, so it reflects the last server report and not the outcome of a
     * pending request.
     */
    private boolean isRecording = false;

    /**
     * Set to true when a join starts and set back to false on join failure or in closeMedia. While
     * it is true, joinCalvofenConference rejects a join for any other conference id.
     */
    private boolean mInConference = false;
    /**
     * Key of the current conference. When it is null, getCurrentConferenceInformation returns null
     * and most getters fall back to null, false, 0 or empty lists. It can be set by a join, by the
     * server response, by OwnConferenceStartedEvent, by setConference or by handleAnswer, and
     * closeMedia clears it.
     */
    private String mConferenceId = null;
    /**
     * Maps conference ids to their ConferenceInformation. It is only queried through
     * getConferenceInformation, which returns null without calling it when the id is null.
     */
    private ConferenceInformationHolder mConferenceInformationHolder = new ConferenceInformationHolder();
    /**
     * Application context used for microphone permission checks, media creation and starting the
     * incoming-call activity.
     */
    private Context mContext;

    /**
     * @param instance the sdk instance
     * @param timeout  time out timer
     */
    public ConferenceService(CalvofenSdkTemplate instance, long timeout) {
        // The superclass receives a provider holder built from the SDK's Retrofit instance,
        // service interface, event bus and HTTP client. getService on the next lines depends on
        // this being done first.
        super(instance, new ServiceProviderHolder.Builder()
                .setRetrofit(instance.getRetrofit())
                .setService(ISdkConferenceRService.class)
                .setEventBus(instance.getEventBus())
                .setClient(instance.getClient())
                .build());
        mInstance = instance;
        mConferenceObservableProvider = new ConferenceSdkObservableProvider();
        // Wires the provider to the Retrofit service the superclass created, so every REST call
        // made here goes through that same instance.
        mConferenceObservableProvider.setRetrofitInstantiatedProvider(getService());
        mSDK = instance;
        // Timeout in milliseconds used by sendTimeoutCallbacks. A value of -1 disables the
        // conference timeout.
        mTimeOutTimer = timeout;
        mEventBus = EventBus.getDefault();
        mContext = instance.getApplicationContext();
        // Also writes the speaker default to preferences, so a new service always starts with the
        // speaker preference set to on.
        setDefaultBuiltInSpeaker(true);

        // Reads the alias prefix from manifest metadata and leaves it null when the key is absent.
        // During a join, a conference whose alias starts with this prefix is switched to telecom
        // mode automatically.
        this.automaticTelecomModePrefix = AndroidManifest.readMetadata(mContext, "calvofen_automatic_telecom_conference_alias_prefix", null);

        // Subscribes this service to the event bus so its @Subscribe handlers run. unregister must
        // be called to detach it, otherwise the bus keeps delivering events to this instance.
        register();
    }

    /**
     * Does nothing when there is no media and returns true in that case. Unmuting a muted
     * microphone needs microphone permission: without it a PermissionRefusedEvent is posted and
     * false is returned. For example, mute(false) on muted media without permission gives false
     * and the mic stays muted, while mute(true) always mutes and returns true.
     */
    public boolean mute(boolean mute) {
        if (getMediaService().hasMedia()) {
            if (!mute && getMediaService().getMedia().isMuted()) {
                if(!Validate.hasMicrophonePermissions(context)) {
                    getEventBus().post(new PermissionRefusedEvent(PermissionRefusedEvent.Permission.MICROPHONE));
                    return false;
                } else {
                    getMedia().unMute();
                }
            } else if (mute) {
                getMedia().mute();
            }
        }
        return true;
    }

    /**
     * Reads the live media state, so it returns false whenever no media exists, even if a default
     * mute is configured.
     */
    public boolean isMuted() {
        return getMedia() != null && getMedia().isMuted();
    }

    /**
     * Reads the local per-user flag that muteUser sets, not any server-side state. Returns false
     * for unknown users or when there is no current conference.
     */
    public boolean isUserMuted(String userId) {
        ConferenceUser user = findUserById(userId);
        return user != null && user.isMuted();
    }

    /**
     * Only switches the local microphone, with no permission check unlike mute. It does not change
     * the ConferenceInformation listener flag that isListenerMode reports.
     */
    public void setListenerMode(boolean isListener) {
        if (getMediaService().hasMedia()) {
            MediaSDK media = getMediaService().getMedia();

            if (!isListener) {
                media.unMute();
            } else {
                media.mute();
            }
        }
    }

    public void register() {
        registerEventBus();
    }

    public void unregister() {
        unRegisterEventBus();
    }

    /**
     * Toggles the video status
     */
    public void toggleVideo() {
        // The choice depends on the current conference's own-video flag, so with no current
        // conference it always tries startVideo. The result is only logged, and errors are printed
        // through manageError.
        Promise<Boolean> promise = isVideoOn() ? stopVideo() : startVideo();

        promise.then(new PromiseExec<Boolean, Object>() {
            @Override
            public void onCall(@Nullable Boolean result, @NonNull Solver<Object> solver) {
                Log.d(TAG, "onSuccess: toggleVideo " + result);
            }
        }).error(manageError());
    }

    /**
     * Toggles the screen share status
     */
    public void toggleScreenShare() {
        // Turning on only sends the start request to the screen share service. The capture
        // actually starts later, when the application passes the projection intent to
        // startScreenShare.
        if (isScreenShareOn()) {
            stopScreenShare()
                    .then(new PromiseExec<Boolean, Object>() {
                        @Override
                        public void onCall(@Nullable Boolean result, @NonNull Solver<Object> solver) {
                            Log.d(TAG, "onSuccess: toggleScreenShare " + result);
                        }
            })
                    .error(manageError());
        } else {
            getCalvofenSDK().getScreenShareService().sendRequestStartScreenShare();
        }
    }

    public String getCurrentConferenceId() {
        return mConferenceId;
    }

    /**
     * Returns 0 when there is no current conference.
     */
    public int getConferenceRoomSize() {
        ConferenceInformation information = getCurrentConferenceInformation();
        if (null != information) {
            return information.getConference().getConferenceRoomSize();
        }

        return 0;
    }

    /**
     * Among ON_AIR users other than the local one, the first one becomes the candidate. A later
     * user replaces it when its level is above 0.001 and higher than the current candidate's,
     * re-read from the media. For example, with A at 0.0 and B at 0.2, A is picked first and then
     * B replaces it. The result is null when no remote user is on air, and the local id is
     * returned when there is no media or no conference.
     */
    public String currentSpeaker() {
        Conference conference = getConference();
        if (hasMedia() && conference != null) {
            String currentSpeaker = null;
            for (ConferenceUser user : conference.getConferenceUsers()) {
                if (user.getUserId() != null && !user.getUserId().equals(CalvofenPreferences.id())) {
                    if (ConferenceUserStatus.ON_AIR.equals(user.getConferenceStatus())) {

                        double peerVuMeter = getMedia().getPeerVuMeter(user.getUserId());
                        // A NaN level from the engine counts as silence, so that user can still
                        // become the first candidate but never wins the comparison.
                        if (Double.isNaN(peerVuMeter)) {
                            peerVuMeter = 0d;
                        }

                        if (currentSpeaker == null || (peerVuMeter > 0.001 && getMedia().getPeerVuMeter(currentSpeaker) < peerVuMeter)) {
                            currentSpeaker = user.getUserId();
                        }
                    }
                }
            }

            return currentSpeaker;
        }
        return CalvofenPreferences.id();
    }

    @NonNull
    private String currentUserOrEmpty() {
        String currentUserId = CalvofenPreferences.id();
        return null != currentUserId ? currentUserId : "";
    }

    /**
     * Must be called on the UI thread. Returns 0 when there is no media or when peerId is null;
     * otherwise it returns the engine's level for that peer.
     */
    public double getSdkPeerVuMeter(@Nullable String peerId) {
        Validate.runningOnUiThread();
        return hasMedia() && null != peerId ? getMedia().getPeerVuMeter(peerId) : 0d;
    }

    /**
     * Searches only the current conference and returns null when there is none.
     */
    public ConferenceUser findUserById(String userId) {
        Conference conference = getConference();
        return null != conference ? conference.findUserById(userId) : null;
    }

    public String getAliasId() {
        Conference conference = getConference();
        return null != conference ? conference.getConferenceAlias() : null;
    }

    /**
     * Service-wide telecom flag. setTelecomMode also copies it onto the current conference, but
     * checkForTelecomEvent reads the conference's own flag, which the automatic prefix match can
     * also set.
     */
    private boolean telecomMode = false;

    /**
     * Sets the telecom mode up
     * The new mode is also applied to the current conference, if any
     *
     * @param telecomMode new telecom mode
     */
    public void setTelecomMode(boolean telecomMode) {
        // A conference joined later does not inherit this flag from here. Only the current
        // conference at the time of this call is updated.
        this.telecomMode = telecomMode;

        ConferenceInformation information = getCurrentConferenceInformation();
        if (null != information) {
            information.setTelecomMode(telecomMode);
        }
    }

    /**
     * Returns true if the telecom mode is enabled
     * @return the telecom mode
     */
    public boolean isTelecomMode() {
        return this.telecomMode;
    }

    /**
     * Alias prefix read from manifest metadata in the constructor. It is null when the metadata
     * key is absent, in which case no automatic telecom switch happens on join.
     */
    private String automaticTelecomModePrefix = null;

    /**
     * Gets the automatic telecom mode prefix
     * A prefix is used to check if the telecom mode should be automatically used.
     *
     * This method is used internally
     *
     * @return the prefix to match
     */
    public String getAutomaticTelecomModePrefix() {
        return this.automaticTelecomModePrefix;
    }

    /**
     * Callbacks from the media engine. The stream added, updated and removed callbacks move their
     * work to the main thread before touching the maps and users, while the screen stream
     * callbacks change the screen map and post events on the calling thread.
     */
    private MediaEngine.StreamListener mediaStreamListener = new MediaEngine.StreamListener() {
        @Override
        public void onStreamAdded(@NonNull final String peer, @NonNull final MediaStream stream) {
            Log.d(TAG, "onStreamAdded: stream for peer " + peer);

            postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "New mConference user joined with id: " + peer + " checking... (ours is " + CalvofenPreferences.id());
                    // The stream is stored before the participant is updated, so events and later
                    // lookups for this peer can find it.
                    mapOfStreams.put(peer, stream);

                    // Marks the user ON_AIR and resets its owner flag and quality. It returns null
                    // when the peer is unknown or no conference is current, and then no events are
                    // posted.
                    ConferenceUser user = updateConferenceParticipants(peer, ConferenceUserStatus.ON_AIR);


                    if (user != null) {
                        // Only a remote peer's stream cancels the pending conference timeout, and
                        // only when a timeout is configured (not -1). The local stream leaves it
                        // running.
                        if (!peer.equalsIgnoreCase(CalvofenPreferences.id())) {
                            if (mTimeOutTimer != -1) {
                                removeTimeoutCallbacks();
                            }
                        }
                        // The conference state is updated before the events are posted, so
                        // listeners already see FIRST_PARTICIPANT when the first remote user
                        // arrives.
                        updateConferenceFromUsers();
                        // Both a joined event and an updated event are posted for the same
                        // arrival. An empty string stands in for the id when no conference is
                        // current.
                        mEventBus.post(new ConferenceUserJoinedEvent(user, getSafeConferenceId(), getConference(), stream));
                        mEventBus.post(new ConferenceUserUpdatedEvent(user, getSafeConferenceId(), getConference(), stream));
                    } else {
                        Log.d(TAG, "run: unknown user in stream added");
                    }
                }
            });
        }

        @Override
        public void onStreamUpdated(@NonNull final String peer, @NonNull final MediaStream stream) {
            Log.d(TAG, "onStreamUpdated: screen for peer " + peer);

            postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    // Screen-share streams and camera streams go to separate maps, so an update
                    // for one never replaces the other for the same peer.
                    if (stream.isScreenShare())
                        mapOfScreenShareStreams.put(peer, stream);
                    else {
                        mapOfStreams.put(peer, stream);
                    }
                    ConferenceUser user = findUserById(peer);
                    if (user != null) {
                        updateConferenceFromUsers();
                        mEventBus.post(new ConferenceUserUpdatedEvent(user, getSafeConferenceId(), getConference(), stream));
                    } else {
                        Log.d(TAG, "run: unknown user in stream updated");
                    }
                }
            });

        }

        @Override
        public void onStreamRemoved(@NonNull final String peer) {
            Log.d(TAG, "onStreamRemoved: OnStreamRemoved");

            postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    // A removed stream is treated as the user leaving, but only while a current
                    // conference exists.
                    String conferenceId = getConferenceId();
                    if (null != conferenceId) {
                        onUserLeft(conferenceId, peer);
                    }
                }
            });
        }

        @Override
        public void onScreenStreamAdded(@NonNull String peer, @NonNull MediaStream stream) {
            Log.d(TAG, "onScreenStreamAdded: screen for peer " + peer);
            // Runs on the engine's thread, with no main-thread post, and stores the stream before
            // telling listeners.
            mapOfScreenShareStreams.put(peer, stream);
            mEventBus.post(new ScreenStreamAddedEvent(peer, stream));
        }

        @Override
        public void onScreenStreamRemoved(@NonNull String peer) {
            mapOfScreenShareStreams.remove(peer);
            mEventBus.post(new ScreenStreamRemovedEvent(peer));
        }

        @Override
        public void onShutdown() {
        }

        @Override
        public void onIceCandidateDiscovered(String peer, SdpCandidate[] sdpCandidates) {

            // Candidates are dropped when no conference is current. The REST response is only
            // logged and failures are printed, with no retry.
            String conferenceId = getConferenceId();

            if (null == conferenceId) {
                return;
            }

            Call<ResponseBody> call = mConferenceObservableProvider.candidates(getConferenceId(),
                    peer, new CandidatesPush(sdpCandidates));
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    Log.d(TAG, "onResponse: Candidates sent ");
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    t.printStackTrace();
                }
            });
        }
    };

    /**
     * Any camera error stops the local video. The other camera callbacks only log.
     */
    private CameraVideoCapturer.CameraEventsHandler cameraEventsHandler = new CameraVideoCapturer.CameraEventsHandler() {
        @Override
        public void onCameraError(String s) {
            Log.d(TAG, "onCameraError: error...");

            // Stops video through the normal promise path, so the current conference's video flag
            // and the server state follow.
            stopVideo()
                    .then(new PromiseExec<Boolean, Object>() {
                        @Override
                        public void onCall(@Nullable Boolean result, @NonNull Solver<Object> solver) {
                            Log.d(TAG, "onCall: stopped video after camera issue " + result);
                        }
            })
                    .error(new ErrorPromise() {
                        @Override
                        public void onError(@NonNull Throwable error) {
                            error.printStackTrace();
                        }
            });
        }

        @Override
        public void onCameraDisconnected() {
            Log.d(TAG, "onCameraDisconnected");
        }

        @Override
        public void onCameraFreezed(String s) {
            Log.d(TAG, "onCameraFreezed: " + s);
        }

        @Override
        public void onCameraOpening(String s) {
            Log.d(TAG, "onCameraOpening: " + s);
        }

        @Override
        public void onFirstFrameAvailable() {
            Log.d(TAG, "onFirstFrameAvailable");
        }

        @Override
        public void onCameraClosed() {
            Log.d(TAG, "onCameraClosed");
        }
    };

    /**
     * Mapping of peerId -- MediaStream
     */
    private HashMap<String, MediaStream> mapOfStreams = new HashMap<>();
    /**
     * Peer id to screen-share stream. It is filled by stream updates and screen callbacks, and
     * emptied per peer on removal or when the user leaves.
     */
    private HashMap<String, MediaStream> mapOfScreenShareStreams = new HashMap<>();
    /**
     * Conference timeout delay in milliseconds, passed to postDelayed. The default of -1 means no
     * timeout is ever scheduled.
     */
    private long mTimeOutTimer = -1;


    @Nullable
    public String getConferenceId() {
        return mConferenceId;
    }

    /**
     * Provides a non-null id for event constructors, using an empty string when no conference is
     * current.
     */
    @NonNull
    private String getSafeConferenceId() {
        String conferenceId = getConferenceId();
        if (null == conferenceId) conferenceId = "";

        return conferenceId;
    }

    @Nullable
    public EglBaseMethods.Context getEglContext() {
        return getMediaService().getEglContext();
    }

    /**
     * Returns -1 when the timeout is disabled.
     */
    public long getTimeout() {
        return mTimeOutTimer;
    }

    public void toggleRecording() {
        // Whether to start or stop is decided by the last RecordingStatusUpdate seen, not by the
        // result of earlier toggles. The outcome is only logged and errors are printed.
        Promise<Boolean> promise = isRecording ? stopRecording() : startRecording();
        promise.then(new PromiseExec<Boolean, Object>() {
            @Override
            public void onCall(@Nullable Boolean result, @NonNull Solver<Object> solver) {
                Log.d(TAG, "onSuccess: toggle done " + result);
            }
        })
                .error(new ErrorPromise() {
            @Override
            public void onError(Throwable error) {
                error.printStackTrace();
            }
        });
    }


    /**
     * Must run on the UI thread. It sets the user's local mute flag and the peer gain on the
     * media, 0 to silence and 1 to restore. Returns false, changing nothing, when the user is not
     * in the current conference.
     */
    public boolean muteUser(@NonNull String userId, boolean shouldMute) {
        Validate.runningOnUiThread();

        ConferenceUser user = findUserById(userId);
        if (null != user) {
            user.setMuted(shouldMute);
            getMedia().changePeerGain(userId, shouldMute ? 0f : 1f);
        }

        return null != user;
    }

    /**
     * @return true if the own video is started in the current conference
     */
    @Deprecated
    public boolean isVideoOn() {
        // Returns false when no conference is current.
        ConferenceInformation information = getCurrentConferenceInformation();
        return null != information && information.isOwnVideoStarted();
    }

    /**
     * @return true if the screen share is on in the current conference
     */
    @Deprecated
    public boolean isScreenShareOn() {
        ConferenceInformation information = getCurrentConferenceInformation();
        return null != information && information.isScreenShareOn();
    }

    private boolean isDefaultVideo = false;

    /**
     * Deprecated, will always return false
     * @return false all the time
     */
    @Deprecated
    public boolean setDefaultVideo(boolean default_state) {
        // The argument is ignored and nothing is stored.
        return false;
    }


    /**
     * Applied by initMedia right after media creation: muted when true, otherwise explicitly
     * unmuted.
     */
    private boolean isDefaultMute = false;

    /**
     * @param default_state true / false whether you want to mute the microphone by default or not
     * @return true
     */
    public boolean setDefaultMute(boolean default_state) {
        // Only affects media created later. Media that already exists is not touched.
        isDefaultMute = default_state;
        return true;
    }

    /**
     * @param default_state true / false whether you want to activate the speaker by default or not
     * @return true
     */
    public boolean setDefaultBuiltInSpeaker(boolean default_state) {
        // Persisted to preferences as well as kept here. initMedia applies it when creating media.
        this.isDefaultOnSpeaker = default_state;
        CalvofenPreferences.setDefaultBuiltInSpeakerOn(default_state);
        return true;
    }

    /**
     * Set the timeout value used by the conference timeout callbacks
     *
     * @param timeout The new value we want to see defined as the timeout for the conference
     * @return true
     */
    public boolean setTimeOut(long timeout) {
        // Only affects timeouts scheduled after this call, and -1 disables them. A runnable
        // already posted keeps its old delay.
        this.mTimeOutTimer = timeout;
        return true;
    }

    public boolean setUserPosition(String userId, double angle, double distance) {
        // Without media nothing is stored and false is returned. Otherwise the position is saved
        // in the current conference, if any, so it can be read back later, and it is always pushed
        // to the media engine. handleAnswer uses this with angle 0 and distance 0.5 for each newly
        // answered peer.
        if (hasMedia()) {
            ConferenceInformation conference = getCurrentConferenceInformation();

            if (null != conference) {
                UserPosition position = conference.getPosition(userId);
                position.angle = angle;
                position.distance = distance;
                conference.setPosition(userId, position);
            }

            getMedia().changePeerPosition(userId, angle, distance);
        }
        return hasMedia();
    }

    /**
     * Returns NONE unless both a current conference id and its information exist.
     */
    @NonNull
    public LocalConferenceType getConferenceType() {
        ConferenceInformation information = getCurrentConferenceInformation();
        if (null != information && null != mConferenceId) {
            return information.getConferenceType();
        }

        return LocalConferenceType.NONE;
    }

    @Nullable
    public Conference getConference() {
        ConferenceInformation information = getCurrentConferenceInformation();
        if (null == information) {
            return null;
        }

        return information.getConference();
    }

    @NonNull
    private Conference getOrSetConference(@NonNull String conferenceId) {
        ConferenceInformation information = getConferenceInformation(conferenceId);
        if (null != information) {
            return information.getConference();
        }

        Log.d(TAG, "getOrSetConference: INVALID CALL FOR GET OR SET CONFERENCE WITH " + conferenceId);
        return new Conference();
    }


    public boolean isInConference() {
        return mInConference;
    }

    /**
     * Only changes the flag. The current id and the media are not touched.
     */
    protected void setIsInConference(boolean status) {
        this.mInConference = status;
    }


    /**
     * Same result as getSdkPeerVuMeter: 0 without media or when peerId is null, and it must be
     * called on the UI thread.
     */
    public double getPeerVuMeter(@Nullable String peerId) {
        Validate.runningOnUiThread();
        return hasMedia() && null != peerId ? getMedia().getPeerVuMeter(peerId) : 0d;
    }


    @NonNull
    public List<ConferenceUser> getConferenceUsers() {
        Conference conference = getConference();
        if (null == conference) {
            Log.d(TAG, "getConferenceUsers: returning a new instance :: NOT IN A CONFERENCE");
            return new ArrayList<>();
        }

        return conference.getConferenceUsers();
    }

    @NonNull
    public List<ConferenceUser> getLastInvitationUsers() {
        ConferenceInformation information = getCurrentConferenceInformation();
        if (null == information) {
            return new ArrayList<>();
        }

        return information.getLastInvitationReceived();
    }

    public boolean isLive() {
        // True whenever the current id resolves to information holding a conference, which can
        // already be the case during the join, before the server confirms it.
        return (null != getConference());
    }

    public boolean isListenerMode() {
        ConferenceInformation information = getCurrentConferenceInformation();
        // Reads the listener flag stored with the conference. setListenerMode does not change it.
        return null != information && information.isListener();
    }

    @Nullable
    public ConferenceUser getUser(String userId) {
        Conference conference = getConference();
        if (null != conference) {
            return ConferenceUtils.findUserById(userId, conference.getConferenceUsers());
        }

        return null;
    }

    @Deprecated
    @NonNull
    public HashMap<String, MediaStream> getMapOfStreams() {
        return mapOfStreams;
    }

    @Deprecated
    @NonNull
    public HashMap<String, MediaStream> getMapOfScreenShareStreams() {
        return mapOfScreenShareStreams;
    }

    /**
     * Cancels the pending timeout callbacks
     *
     * @return this service
     */
    public ConferenceService cancelTimeout() {
        removeTimeoutCallbacks();
        return this;
    }

    /**
     * Decline the incoming call of the given conference
     *
     * @param conferenceId Conference to be declined
     * @return a promise to deal with the call status
     */
    public Promise<DeclineConferenceResultEvent> decline(String conferenceId) {
        // Information is looked up for the given id, so it is null when the id is null.
        return new DeclinePromise(this,
                getMediaService(),
                mConferenceObservableProvider,
                getConferenceInformation(conferenceId),
                getEventBus(),
                conferenceId)
                .createPromise();
    }


    public void sendRequestStartScreenShare() {
        // Same as the start branch of toggleScreenShare: it only forwards the request to the
        // screen share service.
        getCalvofenSDK().getScreenShareService().sendRequestStartScreenShare();
    }

    /**
     * To be called by the application when the screen share is canceled by the user on this side.
     */
    public void onUserCanceledScreenShare() {
        // The capture stops only when media exists, but the screen-share flag is cleared even
        // without media.
        if (hasMedia())
            getMedia().stopScreenCapturer();

        ConferenceInformation information = getCurrentConferenceInformation();
        if (null != information) {
            information.setScreenShareOn(false);
        }
    }

    /**
     * Starts the screen share from the given media projection intent.
     * This method is asynchronous
     *
     * @param intent An intent containing the media projection
     * @param width  width of the screenshare
     * @param height height of the screenshare
     * @return promise resolving the result
     */
    public Promise<Boolean> startScreenShare(@NonNull Intent intent, int width, int height) {
        // Uses the current conference's information, so it applies to the conference selected by
        // mConferenceId.
        return new StartScreensharePromise(this,
                getMediaService(),
                mConferenceObservableProvider,
                getCurrentConferenceInformation(),
                getEventBus(),
                intent, width, height)
                .createPromise();
    }

    /**
     * Stops the screen share
     */
    public Promise<Boolean> stopScreenShare() {

        return new StopScreenSharePromise(this,
                getMediaService(),
                mConferenceObservableProvider,
                getCurrentConferenceInformation(),
                getEventBus())
                .createPromise();
    }

    /**
     * The video will be started by the SDK with the selected settings
     *
     * @return the called video to add a callback to our promise system to run when the result is there
     */
    public Promise<Boolean> startVideo() {
        // Uses the camera provider's default facing. The overload below does the actual work.
        CameraInformationProvider provider = mInstance.getMediaService().getCameraInformationProvider();
        return startVideo(provider.isDefaultFrontFacing());
    }

    /**
     * The video will be started by the SDK with the selected settings
     *
     * @param isDefaultFrontFacing define the current video type camera (front / back)
     * @return the called video to add a callback to our promise system to run when the result is there
     */
    public Promise<Boolean> startVideo(boolean isDefaultFrontFacing) {
        // The promise gets the current conference's information, which is null when no conference
        // is current.
        return new StartVideoPromise(this,
                getMediaService(),
                mConferenceObservableProvider,
                getCurrentConferenceInformation(),
                getEventBus(),
                isDefaultFrontFacing)
                .createPromise();
    }

    /**
     * The video will be stopped by the SDK or cannot be started successfully
     *
     * @return the called video to add a callback to our promise system to run when the result is there
     */
    public Promise<Boolean> stopVideo() {
        return new StopVideoPromise(this,
                getMediaService(),
                mConferenceObservableProvider,
                getCurrentConferenceInformation(),
                getEventBus())
                .createPromise();
    }

    /**
     * Rejects when there is no media. A null offer means no video can be negotiated, for example
     * for a listener, so video is stopped and the promise resolves false. Otherwise an answer is
     * built for the peer, acting as master only when userId is the local id, and the SDP message
     * is sent through answer. Failures of answer are reported and resolve false; only media engine
     * exceptions reject.
     */
    protected Promise<Boolean> createVideoAnswer(@NonNull final String userId, @Nullable final OfferDescription offerDescription, final List<OfferCandidate> offerCandidates) {
        return new Promise<>(new PromiseSolver<Boolean>() {
            @Override
            public void onCall(@NonNull final Solver<Boolean> solver) {
                String sdp = "";
                String type = "";

                if (null != offerDescription) {
                    sdp = offerDescription.sdp;
                    type = offerDescription.type;
                }

                try {
                    if (!hasMedia()) {
                        throw new MediaEngineException("media is null");
                    }
                } catch (MediaEngineException exception) {
                    solver.reject(exception);
                    return;
                }

                if (null == offerDescription) {
                    // Runs the stop without waiting for it, since this promise resolves false
                    // right away.
                    stopVideo().execute();
                    Log.d(TAG, "onCall: unable to start video, are you a listener?");
                    solver.resolve(false);
                    return;
                }

                SdpDescription description = new SdpDescription(type, sdp);
                final List<SdpCandidate> candidates = new ArrayList<>();
                if (offerCandidates != null) {
                    for (OfferCandidate candidate : offerCandidates) {
                        // mLine arrives as a string and is parsed to the integer line index, for
                        // example "1" becomes 1.
                        candidates.add(new SdpCandidate(candidate.getMid(), Integer.parseInt(candidate.getmLine()), candidate.getSdp()));
                    }
                }
                try {
                    getMedia().createAnswerForPeer(userId, description.ssrc, description, candidates, CalvofenPreferences.id().equalsIgnoreCase(userId), new PendingPeerCallback() {
                        @Override
                        public void onMessage(@Nullable SdpMessage message) {
                            Log.d(TAG, "onMessage: having a message " + message);

                            answer(userId, message)
                                    .then(new PromiseExec<Integer, Object>() {
                                        @Override
                                        public void onCall(@Nullable Integer result, @NonNull Solver<Object> internal_solver) {
                                            Log.d(TAG, "onSuccess: " + result);

                                            solver.resolve(true);
                                        }
                            })
                                    .error(new ErrorPromise() {
                                        @Override
                                        public void onError(Throwable error) {
                                            // A non-200 or failed answer arrives as this exception
                                            // type, and its event is re-posted so listeners learn
                                            // that the peer was not added.
                                            if (error instanceof PromiseParticipantAddedErrorEventException) {
                                                ParticipantAddedErrorEvent event = ((PromiseParticipantAddedErrorEventException) error).getEvent();
                                                mEventBus.post(event);
                                            } else {
                                                error.printStackTrace();
                                            }

                                            solver.resolve(false);
                                        }
                            });
                        }
                    });
                } catch (MediaEngineException e) {
                    e.printStackTrace();
                    solver.reject(e);
                }
            }
        });
    }

    @Deprecated
    public Promise<ConferenceResponse> create() {
        // All create overloads end in the builder-based variant. Here the alias, metadata and
        // params are all null.
        return create(null, null, null);
    }

    @Deprecated
    public Promise<ConferenceResponse> create(@Nullable final MetadataHolder metadata, @Nullable final ParamsHolder params) {
        return create(null, metadata, params);
    }

    public Promise<ConferenceResponse> create(@Nullable String conferenceAlias) {
        // Only the alias is set; metadata and params stay unset in the builder.
        return create(new ConferenceCreateInformation.Builder()
                .setConferenceAlias(conferenceAlias)
                .build());
    }

    @Deprecated
    public Promise<ConferenceResponse> create(@Nullable final String conferenceAlias, @Nullable final MetadataHolder metadata, @Nullable final ParamsHolder paramsholder) {
        return create(new ConferenceCreateInformation.Builder()
                .setConferenceAlias(conferenceAlias)
                .setMetadataHolder(metadata)
                .setParamsHolder(paramsholder)
                .build());
    }

    public Promise<ConferenceResponse> create(@NonNull ConferenceCreateInformation conferenceCreateInformation) {
        // The promise receives the current conference's information, not that of the conference
        // about to be created.
        return new CreateConferencePromiseable(this,
                getMediaService(),
                mConferenceObservableProvider,
                getCurrentConferenceInformation(),
                getEventBus(),
                conferenceCreateInformation.getConferenceAlias(),
                conferenceCreateInformation.getMetadataHolder(),
                conferenceCreateInformation.getParamsHolder())
                .createPromise();
    }

    public Promise<Boolean> listenConference(@NonNull String conferenceId) {
        // Joins as a listener. initMedia then skips the microphone permission requirement and
        // creates media with the mic disabled.
        return join(new ConferenceJoinInformation.Builder(conferenceId)
                .setConferenceUserType(ConferenceUserType.LISTENER)
                .build());
    }

    public Promise<Boolean> broadcastConference(@NonNull String conferenceId) {
        // Same join path with the BROADCASTER user type.
        return join(new ConferenceJoinInformation.Builder(conferenceId)
                .setConferenceUserType(ConferenceUserType.BROADCASTER)
                .build());
    }

    public Promise<Boolean> join(@NonNull String conferenceId) {
        return join(new ConferenceJoinInformation.Builder(conferenceId)
                .setConferenceUserType(ConferenceUserType.NORMAL)
                .build());
    }

    /**
     * All public join variants end here. The information passed is the target conference's, looked
     * up by its id.
     */
    private Promise<Boolean> join(@NonNull ConferenceJoinInformation conferenceJoinInformation) {
        return new JoinPromise(this,
                getAudioService(),
                getMediaService(),
                mConferenceObservableProvider,
                getConferenceInformation(conferenceJoinInformation.getConferenceId()),
                getEventBus(),
                mInstance,
                conferenceJoinInformation.getConferenceId(),
                conferenceJoinInformation.getConferenceUserType()
        ).createPromise();
    }


    /**
     * Ensures information exists with the given id and alias, marks it CREATED, posts
     * ConferenceCreationSuccess, then joins. Join errors are printed and resolve false instead of
     * rejecting, so callers only see false.
     */
    protected Promise<Boolean> onConferenceCreated(@NonNull final String conferenceId, @NonNull final String conferenceAlias,
                                                   @Nullable final NormalConferenceResponse other) {
        return new Promise<>(new PromiseSolver<Boolean>() {
            @Override
            public void onCall(@NonNull final Solver<Boolean> solver) {
                createOrSetConferenceWithParams(conferenceId, conferenceAlias);
                // Looks up the same information that the line above created or updated, so the
                // state change lands on that object.
                getConferenceInformation(conferenceId).setConferenceState(ConferenceState.CREATED);

                mEventBus.post(new ConferenceCreationSuccess(conferenceId, conferenceAlias));
                joinCalvofenConference(conferenceId)
                        .then(new PromiseExec<Boolean, Object>() {
                            @Override
                            public void onCall(@Nullable Boolean result, @NonNull Solver<Object> internal_solver) {
                                solver.resolve(result);
                            }
                }).error(new ErrorPromise() {
                    @Override
                    public void onError(Throwable error) {
                        error.printStackTrace();
                        solver.resolve(false);
                    }
                });
            }
        });
    }

    /**
     * Joins a demo conference asynchronously
     *
     * @return promise resolving the listening of the demo conference
     */
    public Promise<Boolean> demo() {
        // Creates a demo conference over REST, then joins it as a listener, resolving with that
        // join's promise. A REST failure dumps the error body, posts ConferenceCreatedError and
        // rejects.
        return new Promise<>(new PromiseSolver<Boolean>() {
            @Override
            public void onCall(@NonNull final Solver<Boolean> solver) {
                Call<ConferenceResponse> user = mConferenceObservableProvider.getCreateDemoObservable();
                HttpHelper.enqueue(user, new HttpHelper.HttpCallback<ConferenceResponse>() {
                    @Override
                    public void onSuccess(@NonNull ConferenceResponse object, @NonNull Response<ConferenceResponse> response) {
                        solver.resolve(listenConference(response.body().getConfId()));
                    }

                    @Override
                    public void onFailure(@NonNull Throwable e, @Nullable Response<ConferenceResponse> response) {
                        HttpException.dumpErrorResponse(response);

                        mEventBus.post(new ConferenceCreatedError(handleError(e)));
                        solver.reject(e);
                    }
                });
            }
        });
    }


    @NonNull
    public Promise<List<ConferenceRefreshedEvent>> inviteUserInfos(final String conferenceId, final List<UserInfo> userInfos) {
        return new Promise<>(new PromiseSolver<List<ConferenceRefreshedEvent>>() {
            @Override
            public void onCall(@NonNull final Solver<List<ConferenceRefreshedEvent>> solver) {
                List<ConferenceUser> users = getConferenceUsers();
                List<String> strings = new ArrayList<>();
                if (null != userInfos) {
                    for (UserInfo info : userInfos) {
                        if (null != info && info.getExternalId() != null) {
                            for (int i = 0; i < users.size(); i++) {
                                ConferenceUser user = users.get(i);
                                if (null != user && null != user.getUserInfo()) {
                                    if (info.getExternalId().equalsIgnoreCase(user.getUserInfo().getExternalId())) {
                                        user.updateIfNeeded(info.getName(), info.getAvatarUrl());
                                    }
                                }
                            }
                            strings.add(info.getExternalId());
                        }
                    }
                }

                // Resolves with the invite promise itself, so this promise follows the result of
                // the invite.
                solver.resolve(invite(conferenceId, strings));
            }
        });
    }

    /**
     * Invites the given users into the conference
     *
     * @param conferenceId the conference to invite into
     * @param ids          of users that'll be called
     * @return promise of the refreshed conference events
     */
    @Deprecated
    @NonNull
    public Promise<List<ConferenceRefreshedEvent>> invite(String conferenceId, List<String> ids) {
        // The information passed is the current conference's, whatever conferenceId is given. Only
        // the id itself is forwarded separately.
        return new InvitePromise(this,
                getMediaService(),
                mConferenceObservableProvider,
                getCurrentConferenceInformation(),
                getEventBus(),
                conferenceId,
                ids)
                .createPromise();
    }

    /**
     * Logs out
     *
     * @return boolean if the result is a success or not
     */
    public Promise<Boolean> logout() {
        // No conference information is passed, since logout does not concern any single
        // conference.
        return new LogoutPromise(this,
                getMediaService(),
                mConferenceObservableProvider,
                null,
                getEventBus())
                .createPromise();
    }


    /**
     * Replays the event from the selected timestamp in offset
     *
     * @param conferenceId id of the conference
     * @param offset       timestamp to replay from
     * @return successful method result or not
     */
    public Promise<Boolean> replay(String conferenceId, long offset) {
        // offset is the timestamp to replay from and is passed unchanged to the promise.
        return new ReplayPromise(this,
                getMediaService(),
                mConferenceObservableProvider,
                getConferenceInformation(conferenceId),
                getEventBus(),
                conferenceId,
                offset)
                .createPromise();
    }

    public Promise<Boolean> startRecording() {
        // Works on the current conference. isRecording only changes when the server's
        // RecordingStatusUpdate arrives.
        return new StartRecordingPromiseable(this,
                getMediaService(),
                mConferenceObservableProvider,
                getCurrentConferenceInformation(),
                getEventBus())
                .createPromise();
    }

    public Promise<Boolean> stopRecording() {
        return new StopRecordingPromiseable(this,
                getMediaService(),
                mConferenceObservableProvider,
                getCurrentConferenceInformation(),
                getEventBus())
                .createPromise();
    }

    /**
     * get conference status of the specified conference id
     *
     * @param conferenceId conference id you want to fetch status
     * @return a Promise of getConferenceStatusEvent
     */
    public Promise<GetConferenceStatusEvent> getConferenceStatus(String conferenceId) {
        // Works for any conference id, not only the current one. The invitation handler uses it to
        // list the users of an incoming conference.
        return new GetConferenceStatusPromiseable(this,
                getMediaService(),
                mConferenceObservableProvider,
                getConferenceInformation(conferenceId),
                getEventBus())
                .createPromise();
    }

    /**
     * get conference history
     */
    public Promise<GetConferenceHistoryEvent> conferenceHistory(String conferenceId) {
        return new GetConferenceHistoryPromiseable(this,
                getMediaService(),
                mConferenceObservableProvider,
                getConferenceInformation(conferenceId),
                getEventBus())
                .createPromise();
    }

    /**
     * This method will help you switch the camera used from backfacing to frontfacing for your conference.
     * It must be done after launching the video.
     *
     * @return a promise of the switch result
     */
    @Deprecated
    public Promise<Boolean> switchCamera() {
        // Delegates straight to the media service with no conference check.
        return getMediaService().switchCamera();
    }

    /**
     * Subscribe to conference events
     */
    public Promise<Boolean> subscribe(@NonNull String conferenceId) {
        // Information for the given id is passed to the subscription promise. The unsubscribe and
        // call-start variants below follow the same pattern.
        return new SubscribeConferenceEventPromiseable(this,
                getMediaService(),
                mConferenceObservableProvider,
                getConferenceInformation(conferenceId),
                getEventBus())
                .createPromise();
    }

    /**
     * UnSubscribe to conference events
     */
    public Promise<Boolean> unSubscribe(@NonNull String conferenceId) {
        return new UnsubscribeConferenceEventPromiseable(this,
                getMediaService(),
                mConferenceObservableProvider,
                getConferenceInformation(conferenceId),
                getEventBus())
                .createPromise();
    }

    /**
     * Subscribe to conference call start
     */
    public Promise<Boolean> subscribeForCall(String conferenceId) {
        return new SubscribeForCallStartPromiseable(this,
                getMediaService(),
                mConferenceObservableProvider,
                getConferenceInformation(conferenceId),
                getEventBus())
                .createPromise();
    }

    /**
     * UnSubscribe from conference call start
     */
    public Promise<Boolean> unSubscribeFromCall(String conferenceId) {
        return new UnsubscribeForCallStartPromiseable(this,
                getMediaService(),
                mConferenceObservableProvider,
                getConferenceInformation(conferenceId),
                getEventBus())
                .createPromise();
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(@NonNull OwnConferenceUserSwitchEvent event) {
        OwnConferenceUserSwitch switchEvent = event.getEvent();

        Log.d(TAG, "onEvent: OwnConferenceUserSwitchEvent : type ? " + switchEvent.getType());
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(@NonNull SocketConnectEvent event) {
        String conferenceId = getConferenceId();
        ConferenceInformation information = getCurrentConferenceInformation();
        if (null != conferenceId && null != information && ConferenceState.JOINED.equals(information.getConferenceState())) {
            if (isICERestartEnabled()) {
                Log.d(TAG, "onEvent: SocketConnectEvent Joined <3");
                Call<ResponseBody> user = mConferenceObservableProvider.iceRestart(conferenceId);
                HttpHelper.enqueue(user, new HttpHelper.HttpCallback<ResponseBody>() {
                    @Override
                    public void onSuccess(@NonNull ResponseBody object, @NonNull Response<ResponseBody> response) {
                        Log.d(TAG, "onEvent: SocketConnectEvent Joined responded <3");
                    }

                    @Override
                    public void onFailure(@NonNull Throwable e, @Nullable Response<ResponseBody> response) {
                        Log.d(TAG, "onEvent: SocketConnectEvent Joined error </3");
                        HttpException.dumpErrorResponse(response);
                    }
                });
            } else {
                Log.d(TAG, "onEvent: socket state opened while in conference but no isICERestartEnabled() = true. A reconnect may be longer");
            }
        } else {
            ConferenceState state = ConferenceState.DEFAULT;
            if (null != information) state = information.getConferenceState();

            Log.d(TAG, "onEvent: SocketConnectEvent not rejoined </3 " + state + " " + conferenceId);
        }
    }

    @NonNull
    private Promise<Boolean> joinCalvofenConference(@NonNull final String conferenceId) {
        return new Promise<>(new PromiseSolver<Boolean>() {
            @Override
            public void onCall(@NonNull final Solver<Boolean> solver) {
                String existingConferenceId = getConferenceId();

                Log.d(TAG, "onCall: " + mInConference + " " + existingConferenceId + " " + conferenceId);

                if (mInConference && (null == existingConferenceId || !existingConferenceId.equals(conferenceId))) {
                    try {
                        throw new InConferenceException();
                    } catch (InConferenceException exception) {
                        solver.reject(exception);
                        return;
                    }
                }

                removeTimeoutCallbacks();

                Log.d(TAG, "joining " + conferenceId);
                setIsInConference(true);
                // The id must be set before the lookup on the next lines, which resolves the
                // information through mConferenceId.
                mConferenceId = conferenceId;

                ConferenceInformation information = getCurrentConferenceInformation();
                if (null != information) {
                    solver.resolve(joinConferenceInternalPackage(information));
                } else {
                    Log.d(TAG, "onCall: WARNING :: IMPROPER RESULT !!");
                    solver.resolve(false);
                }
            }
        });
    }

    /**
     * Tries really force this to the current conference id used for the SDK.
     * Before overriding, it checks that the conference is not already started in 1) not null 2) not the
     * same as a started conference
     *
     * @param conference NotNull conference from which we may want to force the current conference id
     */
    protected void setCurrentConferenceIfNotInPreviousConference(@NonNull ConferenceInformation conference) {
        String conferenceId = conference.getConference().getConferenceId();
        boolean invalidId = null == conferenceId;
        boolean inConference = isInConference();
        boolean sameConference = null == mConferenceId || mConferenceId.equals(conferenceId);
        boolean canOverride = !inConference || sameConference;

        if (!invalidId && canOverride) {
            mConferenceId = conferenceId;
        }

        Log.d(TAG, "setCurrentConferenceIfNotInPreviousConference: " +
                " invalidId = " + invalidId +
                " inConference = " + inConference +
                " sameConference = " + sameConference +
                " (" + mConferenceId + " " + conferenceId + ")" +
                " canOverride = " + canOverride +
                " mConferenceId = " + mConferenceId);
    }

    /**
     * Joins the given conference without checking whether another conference is already in
     * progress; that check happens only in joinCalvofenConference. The promise rejects with
     * InConferenceException only when the conference has no id. On every failure path the state
     * goes back to LEFT, the in-conference flag is cleared and the media is closed before the
     * error is posted and the promise rejected.
     */
    @NonNull
    protected Promise<Boolean> joinConferenceInternalPackage(@NonNull final ConferenceInformation conference) {
        return new Promise<>(new PromiseSolver<Boolean>() {
            @Override
            public void onCall(@NonNull final Solver<Boolean> solver) {
                final String conferenceId = conference.getConference().getConferenceId();
                boolean invalidId = null == conferenceId;
                boolean inConference = isInConference();
                // Computed only for the log line. No branch below depends on it.
                boolean sameConference = null == mConferenceId || mConferenceId.equals(conferenceId);

                Log.d(TAG, "onCall: join conference " + conference +
                        " invalidId:=" + invalidId +
                        " inConference:=" + inConference +
                        " sameConference:=" + sameConference +
                        " canOverride:=" + (inConference && !sameConference)+
                        " mConferenceId:=" + mConferenceId +
                        " conferenceId:=" + conferenceId);

                Log.d(TAG, "onCall: Not checking for conference joined. Method internally used -- in case of regression please contact support for this specific");

                if (invalidId) {
                    try {
                        throw new InConferenceException();
                    } catch (InConferenceException exception) {
                        solver.reject(exception);
                        return;
                    }
                }

                // Cancels the pending timeout before the state changes, so a timeout cannot fire
                // during the join.
                removeTimeoutCallbacks();

                Log.d(TAG, "joining " + conferenceId);
                setIsInConference(true);
                mConferenceId = conferenceId;
                // JOINING stays in place until the server answers, which then sets JOINED or LEFT.
                conference.setConferenceState(ConferenceState.JOINING);

                // Echo cancellation and noise suppression are enabled before media exists, so the
                // new media uses them.
                AudioService service = mInstance.getAudioService();
                if (null != service) {
                    service.enableAec(true);
                    service.enableNoiseSuppressor(true);
                }

                // A listener does not need microphone permission. When media already exists this
                // returns true without recreating it.
                boolean isSuccess = initMedia(conference.isListener());

                if (!isSuccess) {
                    Log.d(TAG, "onCall: InitMedia failed... new state = left");
                    try {
                        setIsInConference(false);
                        conference.setConferenceState(ConferenceState.LEFT);
                        closeMedia();
                        ConferenceJoinedError error = new ConferenceJoinedError(handleError(null));
                        mEventBus.post(error);
                        // The exception is thrown and caught at once, so the rejection carries the
                        // error event posted just above.
                        throw new PromiseConferenceJoinedErrorException(error, null);
                    } catch (PromiseConferenceJoinedErrorException exception) {
                        solver.reject(exception);
                        return;
                    }
                }

                // Posted once local media is ready but before the server confirms the join.
                mEventBus.post(new ConferencePreJoinedEvent(getConferenceId(), getAliasId()));

                // Sends the device type and the listener flag. The server's reply carries the
                // final id, alias, participants and possibly an SDP offer.
                Call<ResumeConference> user = mConferenceObservableProvider.joinConference(conferenceId, new JoinParameters(DeviceType.ANDROID, conference.isListener()));
                HttpHelper.enqueue(user, new HttpHelper.HttpCallback<ResumeConference>() {
                    @Override
                    public void onSuccess(@NonNull ResumeConference object, @NonNull Response<ResumeConference> response) {
                        // Stores the id and alias the server returned, which can create
                        // information under an id different from the one requested.
                        createOrSetConferenceWithParams(object.getConferenceId(), object.getConferenceAlias());

                        // Media normally exists already, so this usually returns true at once. It
                        // only creates media if something released it during the request.
                        initMedia(conference.isListener());

                        String automaticTelecomModePrefix = getAutomaticTelecomModePrefix();

                        // TextUtils.isEmpty also covers null. For example, prefix "tel-" with
                        // alias "tel-42" switches telecom mode on, while alias "42" leaves it as
                        // set.
                        boolean hasAutomaticPrefix = null != automaticTelecomModePrefix && !TextUtils.isEmpty(automaticTelecomModePrefix);

                        Log.d(TAG, "onSuccess: trying to join conference, will an attempt to be telecom be made ? " + hasAutomaticPrefix);

                        ConferenceInformation information = getCurrentConferenceInformation();
                        if (null != information) {
                            //the following conditions are used to see if the conference can be in telecom mode
                            if (hasAutomaticPrefix && !TextUtils.isEmpty(object.getConferenceAlias())
                                    && object.getConferenceAlias().startsWith(automaticTelecomModePrefix)) {
                                Log.d(TAG, "onSuccess: the conference is now in telecom mode");
                                information.setTelecomMode(true);
                            } else {
                                Log.d(TAG, "onSuccess: the prefix does not match - if the telecom mode is required, it must be done programmatically at this point");
                            }

                            // JOINED is set before participants are converted, and
                            // updateConferenceFromUsers later moves it on to FIRST_PARTICIPANT.
                            information.setConferenceState(ConferenceState.JOINED);
                        }

                        // Hands the join solver on, so the join promise settles only after
                        // participants and any SDP offer have been handled.
                        onConferenceResumedInternal(object, solver);
                    }

                    @Override
                    public void onFailure(@NonNull Throwable e, @Nullable Response<ResumeConference> response) {
                        HttpException.dumpErrorResponse(response);
                        try {
                            e.printStackTrace();
                            setIsInConference(false);
                            // On failure the conference goes back to LEFT and the media is closed,
                            // which also clears the current id.
                            conference.setConferenceState(ConferenceState.LEFT);
                            closeMedia();
                            ConferenceJoinedError error = new ConferenceJoinedError(handleError(e));
                            mEventBus.post(error);
                            throw new PromiseConferenceJoinedErrorException(error, e);
                        } catch (PromiseConferenceJoinedErrorException exception) {
                            solver.reject(exception);
                        }
                    }
                });
            }
        });
    }

    /**
     * Switches the current id to the server's and sets the alias to the id, then replaces it with
     * the server alias when one exists. Participants are converted into conference users, audio is
     * routed to the phone and ConferenceJoinedSuccessEvent is posted. When the server sent an
     * offer description or candidates, the local side answers it as master; otherwise the join
     * resolves true at once.
     */
    protected void onConferenceResumedInternal(@NonNull ResumeConference response, @NonNull Solver<Boolean> solver) {
        mConferenceId = response.getConferenceId();
        // Must follow the id assignment above, which decides which information is returned.
        ConferenceInformation information = getCurrentConferenceInformation();

        Conference conference = information.getConference();
        conference.setConferenceId(response.getConferenceId());
        conference.setConferenceAlias(response.getConferenceId());
        if (response.getConferenceAlias() != null) {
            conference.setConferenceAlias(response.getConferenceAlias());
        }

        information.participantsToConferenceUsers(response.getParticipants());

        setIsInConference(true);

        getAudioService().setAudioRoute(AudioRoute.ROUTE_PHONE);

        mEventBus.post(new ConferenceJoinedSuccessEvent(getConferenceId(), getAliasId()));

        if (null != response.getCandidates() || null != response.getDescription()) {
            Log.d(TAG, "onConferenceResumedInternal: having candidates and description");

            // When no user info is set, all four values stay empty, including userId, and the
            // answer is created for an empty peer id.
            String name = "", externalId = "", avatarUrl = "", userId = "";

            UserInfo info = mInstance.getUserInfo();
            if (null != info) {
                userId = CalvofenPreferences.id();
                name = info.getName();
                externalId = info.getExternalId();
                avatarUrl = info.getAvatarUrl();
            }

            // The device is always "ANDROID" and isMaster is true, because this answers the
            // server's offer for the local user.
            handleAnswer(response.getConferenceId(), userId, externalId, name, avatarUrl, "ANDROID", true, response.getDescription(), response.getCandidates())
                    .then(new PromiseExec<Boolean, Object>() {
                        @Override
                        public void onCall(@Nullable Boolean aBoolean, @NonNull Solver<Object> s) {
                            Log.d(TAG, "onCall: answer called, result is " + aBoolean + " " + CalvofenPreferences.id());

                            solver.resolve(true);
                        }
            })
                    .error(new ErrorPromise() {
                        @Override
                        public void onError(@NonNull Throwable error) {
                            // Answer errors are reported to ExceptionManager and reject the join.
                            // Errors for other peers in the OfferCreatedEvent handler are only
                            // reported.
                            error.printStackTrace();
                            ExceptionManager.sendException(error);
                            solver.reject(error);
                        }
            });
        } else {
            Log.d(TAG, "onConferenceResumedInternal: candidates + description");

            solver.resolve(true);
        }
    }

    public Promise<ConferenceUsersInvitedEvent> getInvitedUsers(@NonNull String conferenceId) {
        // Uses the GetConferenceStatus promise and the information of the given conference to
        // return the invited users.
        return new GetConferenceStatus(this,
                getMediaService(),
                mConferenceObservableProvider,
                getConferenceInformation(conferenceId),
                getEventBus())
                .createPromise();
    }

    public Promise<Boolean> sendMessage(@NonNull String conferenceId, @NonNull String message) {
        // Both the id and the message go to the promise together with that conference's
        // information.
        return new SendBroadcastMessagePromise(this,
                getMediaService(),
                mConferenceObservableProvider,
                getConferenceInformation(conferenceId),
                getEventBus(),
                conferenceId, message)
                .createPromise();
    }

    /**
     * Leave the current conference
     *
     * @return a promise of the result
     */
    public Promise<Boolean> leave() {
        // Acts on the current conference's information, which is null when no conference is
        // current.
        return new LeavePromise(this,
                getMediaService(),
                mConferenceObservableProvider,
                getCurrentConferenceInformation(),
                getEventBus())
                .createPromise();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ConferenceStatsEvent event) {
        ConferenceStats stats = event.getEvent();
        if (stats.getConference_id() != null && stats.getConference_id().equals(getConferenceId())) {
            float mos = stats.getScore(CalvofenPreferences.id());
            mEventBus.post(new QualityIndicators(mos));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ConferenceUpdatedEvent event) {

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(InvitationReceived invitation) {
        try {
            // Unwraps the payload and reuses the handler below. Exceptions are printed so a
            // malformed invitation does not propagate into the event bus.
            onEvent(invitation.getEvent());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(InvitationReceivedEvent invitation) {

        String conferenceId = invitation.getConferenceId();
        // Falls back to the nested conference's id when the invitation carries none at top level.
        if (null == conferenceId && null != invitation.getConference()) {
            conferenceId = invitation.getConference().getConferenceId();
        }

        Log.d(TAG, "onEvent: current mConferenceId " + mConferenceId + " vs " + invitation.getConferenceId() + " vs " + conferenceId);

        if (null != mConferenceId && mConferenceId.equals(conferenceId)) {
            Log.d(TAG, "onEvent: receiving invitation for our conference, we prevent this");
            return;
        }

        // conference object : to get the conference alias && id
        // userID : to get the user(if match call own id, else the user inviter might be here if found)

        ConferenceInformation information = getConferenceInformation(conferenceId);
        Conference conference = invitation.getConference();
        // True when the invitation's user id is the local user's id. Such invitations are kept
        // only for scheduled conferences.
        boolean is_own_user = invitation.getUserId().equals(CalvofenPreferences.id());
        // Converts the numeric conference type into a ConferenceType so scheduled conferences can
        // be recognised.
        ConferenceType type = ConferenceType.fromId(conference.getConferenceType());

        if (isLive() && null != getConferenceId() && getConferenceId().equals(conferenceId)) {
            Log.d(TAG, "onEvent: receiving invitation for the same conference, invalidate the call");
            return;
        }

        /*
         * Discards invitations of the own user on non scheduled conferences.
         */
        if (is_own_user && !ConferenceType.SCHEDULED.equals(type)) {
            return;
        }


        InvitationReceivedEvent.UserInviter inviter = invitation.getInviter();
        invitation.getInvitations();
        // One-element arrays let the anonymous callback below assign the chosen user and login.
        final ConferenceUser[] foundUser = new ConferenceUser[]{null};

        if (null == information) {
            Log.d(TAG, "onEvent: INVALID INFORMATION FOR THE CONFERENCE");
        }

        // The inviter is recorded only when it has both a user id and an external id. It is kept
        // in the last-invitation list, and its user id to external id pair is cached for the
        // matching below.
        if (null != inviter && null != inviter.externalId && null != inviter.userId) {
            Log.d(TAG, "onEvent: Invitation with inviter " + inviter.userId + " " + inviter.externalId);

            UserInfo info = createUserInfo(inviter.nickName, inviter.externalId, inviter.externalAvatarUrl);
            ConferenceUser inviter_user = new ConferenceUser(inviter.userId, "", info);

            foundUser[0] = inviter_user;

            if (null != information) {
                information.getLastInvitationReceived().add(inviter_user);
                information.getUserIdsCached().put(inviter.userId, inviter.externalId);
            }
        } else {
            Log.d(TAG, "onEvent: Invitation with invalid inviter");
        }

        final String finalConferenceId = conferenceId;

        // Queries the status by the nested conference's id. If none of the fetched users is
        // present, nothing else happens.
        getConferenceStatus(conference.getConferenceId())
                .then(new PromiseExec<GetConferenceStatusEvent, Object>() {
                    @Override
                    public void onCall(@Nullable GetConferenceStatusEvent result, @NonNull Solver<Object> internal_solver) {
                        Log.d(TAG, "onSuccess: " + result);


                        // With no users in the status, no activity is started and no event is
                        // posted.
                        if (result.getConferenceUsers().size() > 0) {
                            Log.d(TAG, "onEvent: users " + result.getConferenceUsers().size());

                            final String[] foundLogin = new String[]{null};

                            List<ConferenceUser> merged_list
                                    = new ArrayList<>();

                            // Status users come first and then the recorded inviters, so a
                            // matching status user is examined before the cached inviter.
                            merged_list.addAll(result.getConferenceUsers());
                            merged_list.addAll(getLastInvitationUsers());

                            // Narrows the merged list with ConferenceUtils.findUsersMatching,
                            // passing the local user's id or an empty string when none is stored.
                            List<ConferenceUser> list = ConferenceUtils.findUsersMatching(currentUserOrEmpty(), merged_list);

                            for (ConferenceUser conferenceUser : list) {
                                String userId = conferenceUser.getUserId();

                                // The loop keeps running but does nothing once a login has been
                                // found, and nothing happens without conference information.
                                final boolean notFoundLogin = null == foundLogin[0];
                                final boolean hasInformation = null != information;


                                //there is no current found login
                                if (notFoundLogin && hasInformation) {
                                    String externalId = conferenceUser.getUserInfo().getExternalId();
                                    String cachedExternalId = information.getUserIdsCached().get(userId);

                                    Log.d(TAG, "onEvent: " + userId + " "  + externalId + " " + cachedExternalId);
                                    //When pushing it, let's be sure we set the userId as externalId if none is provided

                                    if (null == foundUser[0]) foundUser[0] = conferenceUser;

                                    if (null != userId) {
                                        // When a user has no external id, or it equals its user
                                        // id, the cached external id is used. For example, user
                                        // "u1" with external id "u1" and a cached entry u1 to
                                        // "alice" gives the login "alice".
                                        if (null == externalId || userId.equals(externalId)) {
                                            externalId = cachedExternalId;
                                            if (null != externalId) {
                                                foundLogin[0] = cachedExternalId;
                                            }
                                        }

                                    }

                                }
                            }

                            // finally, set the userId as the externalId
                            if (foundUser[0] != null && null == foundLogin[0]) {
                                foundLogin[0] = foundUser[0].getUserId();
                                Log.d(TAG, "externalId is null, setting it to userId");
                            }

                            Map<String, String> infos = new HashMap<>();

                            if (null != foundUser[0]) {
                            }

                            // Each extra is an empty string when no user was chosen, so the intent
                            // factory always receives all six keys.
                            infos.put("UserId", null != foundUser[0] ? foundUser[0].getUserId() : "");
                            infos.put("DisplayName", null != foundUser[0] ? foundUser[0].getUserInfo().getName() : "");
                            infos.put("NotifType", null != result.getType() ? result.getType() : "");
                            infos.put("ExternalId", null != foundUser[0] ? foundLogin[0] : "");
                            infos.put("AvatarUrl", null != foundUser[0] ? foundUser[0].getUserInfo().getAvatarUrl() : "");
                            infos.put("ConfId", null != result.getConferenceId() ? result.getConferenceId() : "");


                            // Builds the intent for the stored default activity with these extras.
                            // When no intent can be built, no activity is started but
                            // IncomingCallEvent is still posted.
                            Intent intent = CalvofenIntentFactory.buildFrom(mContext, CalvofenPreferences.getDefaultActivity(), infos);

                            if (intent != null) {
                                // Started from the application context held by this service.
                                mContext.startActivity(intent);
                            }

                            mEventBus.post(new IncomingCallEvent());
                        }
                    }
                })
                .error(new ErrorPromise() {
                           @Override
                           public void onError(@NonNull Throwable error) {
                               error.printStackTrace();
                           }
                       }
                );
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(OwnConferenceStartedEvent ownConferenceStartedEvent) {
        if(null != ownConferenceStartedEvent.event().getConferenceInfos())
            mConferenceId = ownConferenceStartedEvent.event().getConferenceInfos().getConferenceId();

        Conference conference = getConference();
        if (null != conference)
            conference.setConferenceInfos(ownConferenceStartedEvent.event().getConferenceInfos());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(StartVideoAnswerEvent event) {
        Log.d(TAG, "onEvent: start video event " + event.isSuccess() + " " + event.message());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(RenegociationUpdate event) {
        RenegociationEndedEvent renego = event.getEvent();
        Log.d(TAG, "onEvent: Renegociation " + renego.getConferenceId() + " " + renego.getType() + " " + renego.getAnswerReceived() + " " + renego.getOfferSent());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final OfferCreatedEvent event) {
        Log.d(TAG, "onEvent: OfferCreatedEvent " + event.message());

        OfferCreated offer = event.offer();
        handleAnswer(offer.getConferenceId(), offer.getUserId(), offer.getExternalId(),offer.getName(),offer.getAvatarUrl(),offer.getDevice(),offer.isMaster(), offer.getDescription(), offer.getCandidates())
                .then(new PromiseExec<Boolean, Object>() {
                    @Override
                    public void onCall(@Nullable Boolean aBoolean, @NonNull Solver<Object> solver) {
                        Log.d(TAG, "onCall: answer called, result is " + aBoolean + " " + event.offer().getUserId() + " " + CalvofenPreferences.id());
                    }
        })
                .error(new ErrorPromise() {
                    @Override
                    public void onError(@NonNull Throwable error) {
                        error.printStackTrace();
                        ExceptionManager.sendException(error);
                    }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ConferenceUserAddedEvent event) {
        if (null == mConferenceId || !mConferenceId.equals(event.getEvent().getConferenceId())) {
            Log.d(TAG, "onEvent: USER ADDED FOR ANOTHER CONFERENCE");
        }

        String conferenceId = event.getEvent().getConferenceId();
        if (null == conferenceId) conferenceId = "";

        // When no information is found, the user is added to a conference that is not stored, so
        // the change only reaches the posted event.
        Conference conference = getOrSetConference(conferenceId);

        ConferenceUserAdded content = event.getEvent();
        if (null != content) {
            Log.d(TAG, "onEvent: ParticipantAdded " + content + " " + content.getUserId() + " " + conference.getConferenceUsers().size());

            ConferenceUser user = conference.findUserById(content.getUserId());

            // Unknown users are created as non-owners with the event's name, external id and
            // avatar.
            if (null == user) {
                user = new ConferenceUser(content.getUserId(), null);
                user.setIsOwner(false);
                user.setUserInfo(new UserInfo(content.getName(), content.getExternalId(), content.getAvatarUrl()));
                conference.getConferenceUsers().add(user);
            }

            // Known users whose user info is missing get it rebuilt from the event before the
            // update below reads it.
            if (null == user.getUserInfo()) {
                Log.d(TAG, "onEvent: existing user info are invalid, refreshing");
                user.setUserInfo(new UserInfo(content.getName(), content.getExternalId(), content.getAvatarUrl()));
            }
            user.updateIfNeeded(content.getName(), content.getAvatarUrl());

            // fromString gives null for an unknown status string, and then the user's status is
            // left unchanged.
            ConferenceUserStatus status = ConferenceUserStatus.fromString(content.getStatus());
            if (null != status) {
                user.setConferenceStatus(status);
                user.setStatus(content.getStatus());
            }

            MediaStream stream = null;
            if (hasMedia()) {
                HashMap<String, MediaStream> streams = getMapOfStreams();

                // Attaches the peer's camera stream when media exists and one has been received,
                // otherwise null.
                if (streams.containsKey(user.getUserId())) {
                    stream = streams.get(user.getUserId());
                }
            }

            updateConferenceFromUsers();

            // Posted for new users and for users already known alike.
            mEventBus.post(new ConferenceUserJoinedEvent(user, conferenceId, conference, stream));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ParticipantUpdatedEvent event) {
        String conferenceId = event.getConfId();

        if (null == conferenceId) conferenceId = "";

        Conference conference = null;

        ConferenceUser user = findUserById(event.getUserId());

        ConferenceInformation information = getConferenceInformation(conferenceId);
        if (null != information) {
            conference = information.getConference();
            user = conference.findUserById(event.getUserId());
        }

        // Enum valueOf throws IllegalArgumentException for an unknown status string and
        // NullPointerException for null, so the event must carry a valid status name.
        final ConferenceUserStatus status = ConferenceUserStatus.valueOf(event.getStatus());

        if (user != null) {
            user.setStatus(event.getStatus());
        }

        updateConferenceFromUsers();

        // First pass, media side: a remote user CONNECTING cancels the conference timeout, and
        // LEFT or DECLINE removes the peer from the media.
        switch (status) {
            case CONNECTING:
                if (null != user && !user.getUserId().equals(CalvofenPreferences.id())) {
                    Log.d(TAG, "Cancelling timeout timer from user connecting");
                    removeTimeoutCallbacks();
                }
                break;
            case LEFT:
            case DECLINE:
                if (hasMedia() && user != null) {
                    Log.d(TAG, "In mConference user with id: " + event.getUserId() + " status updated to " + event.getStatus());
                    getMedia().removePeer(event.getUserId());
                }
                break;
            default:
                Log.d(TAG, "status not managed updated to " + event.getStatus());
                break;
        }

        // Once the timeout runnable has fired, this handler posts no left, declined or updated
        // events for the participant.
        final boolean timeout_managed = timeoutRunnable != null && timeoutRunnable.isTriggered();
        if (!timeout_managed) {
            switch (status) {
                case LEFT:
                    onUserLeft(event.getConfId(), event.getUserId());
                    break;
                case DECLINE:
                    // The local user's own decline is not re-posted. Remote declines are posted
                    // and come back to this service through the bus.
                    if (!event.getUserId().equals(CalvofenPreferences.id())) {
                        Log.d(TAG, "Conference user with id: " + event.getUserId() + " declined the call");
                        mEventBus.post(new ConferenceUserCallDeclinedEvent(event.getConfId(), event.getUserId(), event.getStatus()));
                    }
                    break;
                default:
                    MediaStream stream = null;
                    if (hasMedia() && null != user) {
                        HashMap<String, MediaStream> streams = getMapOfStreams();

                        if (streams.containsKey(user.getUserId())) {
                            stream = streams.get(user.getUserId());
                        }
                    }
                    // Other statuses post an update with the user's camera stream when one is
                    // known.
                    if (null != user) mEventBus.post(new ConferenceUserUpdatedEvent(user, conferenceId, conference, stream));
                    break;
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ConferenceUserCallDeclinedEvent event) {
        checkForTelecomEvent(event.getConfId(), event.getUserId());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ConferenceUserLeftEvent event) {
        Log.d(TAG, "onEvent: ConferenceUserLeftEvent ? checking for telecom mode");
        checkForTelecomEvent(event.getConferenceId(), event.getUser().getUserId());
    }

    /**
     * Leaves the current conference only when it is in telecom mode, the event is for that same
     * conference, and the user who left or declined is not the local user. An empty user id is
     * ignored.
     */
    private void checkForTelecomEvent(String conferenceId, String userId) {
        ConferenceInformation currentConference = getCurrentConferenceInformation();
        Log.d(TAG, "checkForTelecomEvent: having currentConference ? " + currentConference);
        if (null != currentConference && currentConference.isTelecomMode()) {
            Conference conference = currentConference.getConference();
            if (null != conferenceId && conferenceId.equals(conference.getConferenceId())) {
                String id = CalvofenPreferences.id();
                if (!TextUtils.isEmpty(userId) && null != id && !id.equals(userId)) {
                    //OK, here we can safely leave the conference because the user left/declined the call
                    leave().then(new PromiseExec<Boolean, Object>() {
                        @Override
                        public void onCall(@Nullable Boolean result, @NonNull Solver<Object> solver) {
                            Log.d(TAG, "onCall: conference left since declined/left event");
                        }
                    }).error(new ErrorPromise() {
                        @Override
                        public void onError(@NonNull Throwable error) {
                            Log.e(TAG, "onError: conference left since declined/left event", error);
                        }
                    });
                }
            }
        } else {
            Log.d(TAG, "checkForTelecomEvent: not a telecom mode");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ConferenceDestroyedPushEvent event) {
        if(null != mConferenceId && !mConferenceId.equals(event.getPush().getConferenceId())) {
            Log.d(TAG, "onEvent: another conference has ended");
        } else {
            closeMedia();
            mEventBus.post(event.getPush());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ConferenceEndedEvent event) {
        if(null != mConferenceId && !mConferenceId.equals(event.getEvent().getConferenceId())) {
            Log.d(TAG, "onEvent: another conference has ended");
        } else {
            closeMedia();
            mEventBus.post(event.getEvent());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(QualityUpdatedEvent event) {
        for (ConferenceUser conferenceUser : event.getEvent().getUser()) {
            ConferenceUser user = findUserById(conferenceUser.getUserId());

            if (user != null) {
                user.setQuality(conferenceUser.getQuality());
                mEventBus.post(new ConferenceUserQualityUpdatedEvent(user));
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(RecordingStatusUpdate event) {
        String conferenceId = event.getEvent().getConferenceId();
        Log.d(TAG, "onEvent: eevnt for " + conferenceId);
        // The conference comes from the event's id, while the user is looked up in the current
        // conference. If that lookup finds nothing, no state changes.
        Conference conference = getConferenceInformation(conferenceId).getConference();

        RecordingStatusUpdateEvent recordingStatusUpdateEvent = event.getEvent();

        ConferenceUser user = findUserById(recordingStatusUpdateEvent.getUserId());
        if (user != null) {
            // valueOf throws for an unknown status name. Every status other than RECORDING resets
            // the recording fields.
            RecordingStatus status = RecordingStatus.valueOf(recordingStatusUpdateEvent.getRecordingStatus());
            if (status == RecordingStatus.RECORDING) {
                isRecording = true;
                // The event timestamp is used as milliseconds since the epoch, as the Date(long)
                // constructor expects.
                conference.setStartRecordTimestamp(new Date(recordingStatusUpdateEvent.getTimeStamp()));
                conference.setRecordingStatus(RecordingStatus.RECORDING);
                conference.setRecordingUser(recordingStatusUpdateEvent.getUserId());
                user.setIsRecordingOwner(true);
            } else {
                isRecording = false;
                conference.setStartRecordTimestamp(null);
                conference.setRecordingStatus(RecordingStatus.NOT_RECORDING);
                conference.setRecordingUser(null);
                user.setIsRecordingOwner(false);
            }
        }

        // Re-posted whether or not the user was found, so listeners always see the raw update.
        mEventBus.post(recordingStatusUpdateEvent);
    }

    /**
     * Overridable hook used by handleAnswer to build users it has not seen before.
     */
    protected ConferenceUser createConferenceUser(String userId, String device, UserInfo userInfo) {
        return new ConferenceUser(userId, device, userInfo);
    }

    /**
     * Overridable hook used by the invitation and answer paths to build user info.
     */
    protected UserInfo createUserInfo(String userName, String externalId, String avatarUrl) {
        return new UserInfo(userName, externalId, avatarUrl);
    }

    protected void setConference(@NonNull Conference conference) {
        // Selects the conference's id as current first, so the stored conference goes into the
        // information for that id.
        mConferenceId = conference.getConferenceId();
        ConferenceInformation information = getCurrentConferenceInformation();
        information.setConference(conference);
    }

    protected void setConferenceAlias(String alias) {
        // Applies to the current conference only.
        Conference conference = getConference();
        conference.setConferenceAlias(alias);
    }

    @Override
    public EventBus getEventBus() {
        return mEventBus;
    }

    protected MediaSDK getMedia() {
        // Null when no media has been created, which is what hasMedia tests.
        return getMediaService().getMedia();
    }

    protected boolean isSDK() {
        return true;
    }

    /**
     * Rejects with NotInConferenceException when no conference is current. Otherwise it posts the
     * SDP description for the peer to the current conference. A 200 response resolves with the
     * code; any other code, for example 204, rejects with a ParticipantAddedErrorEvent carrying
     * "204", and transport failures reject with the handled error.
     */
    protected Promise<Integer> answer(final String peer, final SdpMessage message) {
        return new Promise<>(new PromiseSolver<Integer>() {
            @Override
            public void onCall(@NonNull final Solver<Integer> solver) {
                try {
                    if (null == mConferenceId) {
                        throw new NotInConferenceException();
                    }
                } catch (NotInConferenceException exception) {
                    solver.reject(exception);
                    return;
                }

                Log.d("SDKMEDIA", "answer: peer := " + peer + " message := " + message);
                Call<ResponseBody> user = mConferenceObservableProvider.answerConference(mConferenceId, peer, message.getDescription());
                HttpHelper.enqueue(user, new HttpHelper.HttpCallback<ResponseBody>() {
                    @Override
                    public void onSuccess(@NonNull ResponseBody object, @NonNull Response<ResponseBody> response) {
                        if (response.code() != 200) {
                            try {
                                ParticipantAddedErrorEvent event = new ParticipantAddedErrorEvent(response.code() + "");
                                throw new PromiseParticipantAddedErrorEventException(event);
                            } catch (PromiseParticipantAddedErrorEventException exception) {
                                solver.reject(exception);
                            }
                        } else {
                            solver.resolve(response.code());
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Throwable e, @Nullable Response<ResponseBody> response) {
                        HttpException.dumpErrorResponse(response);
                        try {
                            ParticipantAddedErrorEvent event = new ParticipantAddedErrorEvent(handleError(e));
                            throw new PromiseParticipantAddedErrorEventException(event);
                        } catch (PromiseParticipantAddedErrorEventException exception) {
                            solver.reject(exception);
                        }
                    }
                });
            }
        });
    }

    /**
     * Rejects when there is no media. A conference id different from the current one is only
     * logged, and the answer goes ahead. Candidates are converted and an answer is created for the
     * peer. When the SDP message arrives, the peer is added to or updated in the current
     * conference, given the default position, and the answer is posted. The promise resolves true
     * or false from then on and rejects only on media engine errors.
     */
    protected Promise<Boolean> handleAnswer(final @NonNull String conferenceId, final @NonNull String userId, final @NonNull String externalId, final @NonNull String userName,
                                            final @NonNull String avatarUrl, final @NonNull String device, final boolean isMaster,
                                            final @NonNull OfferDescription offerDescription, final @NonNull List<OfferCandidate> offerCandidates) {

        return new Promise<>(new PromiseSolver<Boolean>() {
            @Override
            public void onCall(@NonNull final Solver<Boolean> solver) {
                if (!hasMedia()) {
                    try {
                        throw new MediaEngineException("handleAnswer media is null");
                    } catch (MediaEngineException exception) {
                        solver.reject(exception);
                        return;
                    }
                }

                if (!conferenceId.equals(mConferenceId)) {
                    Log.d(TAG, "onCall: CONFERENCE IS NOT THE SAME ! ANSWER SHALL BE DISCARDED");
                }

                final SdpDescription description = new SdpDescription(offerDescription.type, offerDescription.sdp);
                final List<SdpCandidate> candidates = new ArrayList<>();
                for (OfferCandidate candidate : offerCandidates) {
                    Log.d(TAG, "onCall: sdpcandidate " + candidate.getMid() + " " + candidate.getmLine());
                    // Parses the candidate's line index from its string form, for example "0"
                    // becomes 0.
                    candidates.add(new SdpCandidate(candidate.getMid(), Integer.parseInt(candidate.getmLine()), candidate.getSdp()));
                }

                Log.d(TAG, "handleAnswer: offer := " + userId + " " + externalId);
                Log.d("SDKMEDIA", "handleAnswer: " + userId + " " + externalId + " " + description.ssrc);

                try {
                    getMedia().createAnswerForPeer(userId, description.ssrc, description, candidates, isMaster, new PendingPeerCallback() {
                        @Override
                        public void onMessage(@Nullable SdpMessage message) {
                            try {
                                if (null == mConferenceId) {
                                    Log.d(TAG, "onMessage: INVALID CONFERENCE ID WHEN OFFER IS RECEIVED");
                                    // Adopts the offer's conference when none is current, so
                                    // answer below has an id to post to.
                                    mConferenceId = conferenceId;
                                }
                                Conference conference = getConference();

                                ConferenceUser user = null;
                                // The loop does not stop at the first match, so the last user with
                                // this id is the one updated.
                                for (ConferenceUser in_conf : conference.getConferenceUsers()) {
                                    if (null != in_conf.getUserId() && in_conf.getUserId().equals(userId)) {
                                        user = in_conf;
                                    }
                                }

                                UserInfo infos = createUserInfo(userName, externalId, avatarUrl);

                                // New peers are added with the offer's device and info; existing
                                // ones get their info replaced.
                                if (user == null) {
                                    user = createConferenceUser(userId, device, infos);
                                    conference.getConferenceUsers().add(user);
                                } else {
                                    user.setUserInfo(infos);
                                }

                                // Places every answered peer at angle 0 and distance 0.5. Without
                                // media this only returns false.
                                setUserPosition(userId, 0, 0.5);

                                answer(userId, message)
                                        .then(new PromiseExec<Integer, Object>() {
                                            @Override
                                            public void onCall(@Nullable Integer result, @NonNull Solver<Object> internal_solver) {
                                                Log.d(TAG, "onSuccess: " + result);

                                                solver.resolve(true);
                                            }
                                })
                                        .error(new ErrorPromise() {
                                            @Override
                                            public void onError(Throwable error) {
                                                if (error instanceof PromiseParticipantAddedErrorEventException) {
                                                    ParticipantAddedErrorEvent event = ((PromiseParticipantAddedErrorEventException) error).getEvent();
                                                    mEventBus.post(event);
                                                } else {
                                                    error.printStackTrace();
                                                }

                                                solver.resolve(false);
                                            }
                                });
                            } catch (Exception e) {
                                Log.d(TAG, "onMessage: unlockPeerOperation" + e.getMessage());
                                solver.resolve(false);
                            }
                        }
                    });
                } catch (MediaEngineException e) {
                    e.printStackTrace();
                    solver.reject(e);
                }
            }
        });
    }

    /**
     * The user becomes owner when the conference has no owner profile or the owner's id matches
     * the user's profile id. Status is set to ON_AIR and quality to the ULTRA_HIGH string. Returns
     * null, changing nothing, when the user or the conference is missing.
     */
    protected ConferenceUser updateConferenceParticipants(String userId, ConferenceUserStatus status) {
        ConferenceUser user = findUserById(userId);
        Conference conference = getConference();
        if (null != user && null != conference) {
            user.setIsOwner(conference.getOwnerProfile() == null || conference.getOwnerProfile().getUserId().equals(user.getProfile().getUserId()))
                    .setConferenceStatus(status)
                    .setQuality(ConferenceQuality.ULTRA_HIGH.StringValue());

            return user;
        }
        return null;
    }


    /**
     * Requires a context and a stored user id. Returns true without changes when media already
     * exists. Otherwise media is created only in listener mode or with microphone permission;
     * without either, the mic is muted, PermissionRefusedEvent is posted and false is returned. A
     * MediaEngineException also gives false.
     */
    protected boolean initMedia(boolean listenerMode) {
        Validate.notNull(mContext, "mContext");
        Validate.notNull(CalvofenPreferences.id(), "user id");

        if (!hasMedia()) {
            try {
                if(listenerMode || Validate.hasMicrophonePermissions(context)) {
                    getAudioService().enable();
                    // The microphone is enabled only for non-listeners with permission. Video is
                    // requested when the default-video flag is set or the current conference
                    // already has video on.
                    getMediaService().createMedia(context, CalvofenPreferences.id(), mediaStreamListener, cameraEventsHandler, isDefaultVideo || isVideoOn(), !listenerMode && Validate.hasMicrophonePermissions(context));
                    getAudioService().setSpeakerMode(isDefaultOnSpeaker);

                    // The media route is unset and audio focus requested only after the speaker
                    // mode is set, so the new media starts on the configured output.
                    getAudioService().unsetMediaRoute().requestAudioFocus();

                    // Applies the default mute to the new media, explicitly unmuting otherwise.
                    if (isDefaultMute) getMedia().mute();
                    else getMedia().unMute();

                    return true;
                } else {
                    Log.d(TAG, "the app does not seem to have mic permission, disabling mic");
                    // Media does not exist yet here, so this mute does nothing and only the
                    // permission event informs the application.
                    mute(true);
                    getEventBus().post(new PermissionRefusedEvent(PermissionRefusedEvent.Permission.MICROPHONE));
                    return false;
                }
            } catch (MediaEngineException e) {
                e.printStackTrace();
                return false;
            }
        }

        return true;
    }


    /**
     * With media present, the video and screen flags are cleared, every known peer is removed,
     * audio focus is abandoned and the media route restored, audio is disabled, and the media is
     * released. Whether or not media exists, the in-conference flag and the current id are
     * cleared.
     */
    protected void closeMedia() {
        if (hasMedia()) {
            MediaSDK media = getMedia();
            Conference conference = getConference();

            ConferenceInformation information = getCurrentConferenceInformation();
            if (null != information) {
                information.setOwnVideoStarted(false);
                information.setScreenShareOn(false);
            }

            // Errors while removing peers are logged, so the audio and media release below still
            // runs.
            try {
                if (null != conference) {
                    // removes every peer before the media is released
                    for (ConferenceUser user : conference.getConferenceUsers()) {
                        if (user != null && user.getUserId() != null) {
                            media.removePeer(user.getUserId());
                        }
                    }
                }
            } catch (Exception ex) {
                Log.e(TAG, "Error", ex);
            }

            getAudioService().abandonAudioFocusRequest().setMediaRoute();
            getAudioService().disable();
            getMediaService().releaseMedia();
            // Uses the reference taken before the release, because getMedia may return null
            // afterwards.
            media.unsetStreamListener();
        }

        setIsInConference(false);
        // After this, getCurrentConferenceInformation returns null, although the information stays
        // in the holder.
        mConferenceId = null;
    }

    @Nullable
    private TimeoutRunnable timeoutRunnable = null;
    /**
     * Does nothing when no timeout was ever scheduled. Otherwise it flags the runnable as canceled
     * and removes it from the handler, so a run already underway can see the flag.
     */
    protected void removeTimeoutCallbacks() {
        if (timeoutRunnable != null) {
            timeoutRunnable.setCanceled(true);
            handler.removeCallbacks(timeoutRunnable);
        }
    }

    /**
     * Schedules nothing when the timeout is -1. With a value of 30000, the runnable fires 30
     * seconds after this call.
     */
    protected void sendTimeoutCallbacks() {
        if (mTimeOutTimer != -1) {
            timeoutRunnable = new TimeoutRunnable(this, mEventBus, mTimeOutTimer);
            handler.postDelayed(timeoutRunnable, mTimeOutTimer);
        }
    }

    /**
     * Marks the user LEFT and removes it from the conference's user list along with both of its
     * streams. The state is then updated and ConferenceUserLeftEvent is posted, which this service
     * also receives for the telecom check. Unknown peers are only logged.
     */
    private void onUserLeft(@NonNull String conferenceId, @NonNull String peer) {
        Log.d(TAG, "onUserLeft: checking for conference user left");
        ConferenceUser user = findUserById(peer);

        if (user != null) {
            user.setConferenceStatus(ConferenceUserStatus.LEFT);
            // getConferenceUsers returns the conference's own list here, so the removal persists.
            getConferenceUsers().remove(user);
            mapOfStreams.remove(user.getUserId());
            mapOfScreenShareStreams.remove(user.getUserId());

            updateConferenceFromUsers();

            mEventBus.post(new ConferenceUserLeftEvent(conferenceId, user));
        } else {
            Log.d(TAG, "run: unknown user in stream left");
        }
    }

    protected CalvofenSdkTemplate getCalvofenSDK() {
        return mSDK;
    }

    private AudioService getAudioService() {
        // Audio is reached through the SDK instance each time, not kept in a field.
        return getCalvofenSDK().getAudioService();
    }

    /**
     * This methods tries to create a conference from the given information
     * If the conference already exists, it will just put the parameters given
     * if not null in replacement
     *
     * @param conferenceId ID not be null
     * @param conferenceAlias alias of the conference, may be null
     * @return the ConferenceInformation of the conference
     */
    @NonNull
    protected ConferenceInformation createOrSetConferenceWithParams(@NonNull String conferenceId,
                                                                   @Nullable String conferenceAlias) {
        Log.d(TAG, "createOrSetConferenceWithParams: set conference id := " + conferenceId);
        ConferenceInformation information = getConferenceInformation(conferenceId);
        Conference conference = information.getConference();
        conference.setConferenceId(conferenceId);

        if (null != conferenceAlias || null == conference.getConferenceAlias()) {
            conference.setConferenceAlias(conferenceAlias);
        }

        return information;
    }

    /**
     * Returns the conference information of the current conferenceId
     * @return the ConferenceInformation, null if there is no current conference
     */
    @Nullable
    public ConferenceInformation getCurrentConferenceInformation() {
        return getConferenceInformation(mConferenceId);
    }

    /**
     * Returns the conference information of the given conference id.
     *
     * @param conferenceId ID of the conference
     * @return the ConferenceInformation, null if the given id is null
     */
    @Nullable
    protected ConferenceInformation getConferenceInformation(@Nullable String conferenceId) {
        if (null == conferenceId) {
            return null;
        }
        return mConferenceInformationHolder.getInformation(conferenceId);
    }

    /**
     * Moves the current conference from JOINED to FIRST_PARTICIPANT when a remote user is on air,
     * from FIRST_PARTICIPANT to NO_MORE_PARTICIPANT when none remain, and back to
     * FIRST_PARTICIPANT when one returns. Other states, such as JOINING or LEFT, are left
     * unchanged.
     */
    private void updateConferenceFromUsers() {
        ConferenceInformation information = getCurrentConferenceInformation();

        if (null != information) {
            ConferenceState state = information.getState();

            switch (state) {
                case JOINED:
                    if (hasParticipants()) {
                        information.setConferenceState(ConferenceState.FIRST_PARTICIPANT);
                    }
                    break;
                case FIRST_PARTICIPANT:
                    if (!hasParticipants()) {
                        information.setConferenceState(ConferenceState.NO_MORE_PARTICIPANT);
                    }
                    break;
                case NO_MORE_PARTICIPANT:
                    if (hasParticipants()) {
                        information.setConferenceState(ConferenceState.FIRST_PARTICIPANT);
                    }
                    break;
                default:
                    break;
            }

            state = information.getState();
        }
    }

    /**
     * True only for a user other than the local one whose status is ON_AIR. Users without an id
     * are skipped, and with no current conference the list is empty.
     */
    public boolean hasParticipants() {
        List<ConferenceUser> users = getConferenceUsers();

        for (ConferenceUser user : users) {
            ConferenceUserStatus status = user.getConferenceStatus();
            if (null != user.getUserId() && !user.getUserId().equals(CalvofenPreferences.id())) {
                if (ConferenceUserStatus.ON_AIR.equals(status)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Off by default. When off, a socket reconnect during a joined conference only logs.
     */
    private boolean isICERestartEnabled = false;

    /**
     * Enables or disables the ice restart feature.
     * If the ice restart is set to false (default), the feature won't be triggered.
     *
     * @param new_state enable ot disable the feature
     */
    public void setICERestartEnabled(boolean new_state) {
        isICERestartEnabled = new_state;
    }

    /**
     * Test at any time if the ICE restart flag is set to true
     *
     * @return if the ICE restart is enabled
     */
    public boolean isICERestartEnabled() {
        return isICERestartEnabled;
    }

    @NonNull
    public Context getContext() {
        return mContext;
    }

    private boolean hasMedia() {
        // Media exists exactly when the media service returns a non-null MediaSDK.
        return null != getMedia();
    }

    @NonNull
    private MediaService getMediaService() {
        // Media is always taken from the SDK instance's media service, so created and released
        // media is seen here right away.
        return mInstance.getMediaService();
    }

    /**
     * Package-level lock exposed through joinLock and joinUnlock. No method in this class takes it
     * itself.
     */
    private ReentrantLock joinLock = new ReentrantLock();

    void joinLock() {
        try {
            joinLock.lock();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void joinUnlock() {
        try {
            // isLocked is true when any thread holds the lock. An unlock from another thread
            // throws IllegalMonitorStateException, which is caught and printed.
            if (joinLock.isLocked()) joinLock.unlock();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @NonNull
    private ErrorPromise manageError() {
        return new ErrorPromise() {
            @Override
            public void onError(@NonNull Throwable error) {
                error.printStackTrace();
            }
        };
    }
}
