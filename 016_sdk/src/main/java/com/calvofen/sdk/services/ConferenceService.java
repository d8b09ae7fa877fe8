/*
 * Runs the local user's side of a conference: it creates, joins, replays, leaves and declines
 * conferences through promise objects, negotiates WebRTC media with each peer through SDP offers
 * and answers, and keeps each conference's user list and state current. Server events arrive as
 * EventBus messages on the main thread, update the User objects and the ConferenceInformation that
 * mConferenceId selects from mConferenceInformationHolder, and are re-posted as public events such
 * as UserAddedEvent or StreamAddedEvent. Media-engine callbacks are moved to the main thread
 * before they touch user streams. Answers are built on a thread pool and then posted over REST. A
 * join initialises media before it calls the join endpoint, and closeMedia ends every session by
 * clearing mConferenceId and the in-conference flag.
 */
package com.calvofen.sdk.services;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.calvofen.android.media.MediaEngine;
import com.calvofen.android.media.MediaEngineException;
import com.calvofen.android.media.MediaStream;
import com.calvofen.android.media.MediaStreamType;
import com.calvofen.android.media.SdpCandidate;
import com.calvofen.audio.AudioRoute;
import com.calvofen.authent.models.DeviceType;
import com.calvofen.push.center.invitation.InvitationBundle;
import com.calvofen.push.center.management.PushConferenceDestroyed;
import com.calvofen.sdk.AbstractCalvofenService;
import com.calvofen.sdk.CalvofenSdk;
import com.calvofen.sdk.events.error.HttpException;
import com.calvofen.sdk.events.error.ParticipantAddedErrorEvent;
import com.calvofen.sdk.events.error.PermissionRefusedEvent;
import com.calvofen.sdk.events.promises.InConferenceException;
import com.calvofen.sdk.events.promises.NotInConferenceException;
import com.calvofen.sdk.events.promises.ParticipantAddedErrorEventException;
import com.calvofen.sdk.events.promises.ServerErrorException;
import com.calvofen.sdk.events.restapi.ConferenceStatusResult;
import com.calvofen.sdk.events.restapi.ResumeConference;
import com.calvofen.sdk.events.sdk.ConferenceHistoryResult;
import com.calvofen.sdk.events.sdk.ConferenceStateEvent;
import com.calvofen.sdk.events.sdk.ConferenceUserQualityUpdatedEvent;
import com.calvofen.sdk.events.sdk.ConferenceUsersInvitedResult;
import com.calvofen.sdk.events.sdk.IncomingCallEvent;
import com.calvofen.sdk.events.sdk.SocketStateChangeEvent;
import com.calvofen.sdk.events.v2.StreamAddedEvent;
import com.calvofen.sdk.events.v2.StreamRemovedEvent;
import com.calvofen.sdk.events.v2.StreamUpdatedEvent;
import com.calvofen.sdk.events.v2.UserAddedEvent;
import com.calvofen.sdk.events.v2.UserUpdatedEvent;
import com.calvofen.sdk.events.websocket.RenegociationEndedEvent;
import com.calvofen.sdk.exceptions.ExceptionManager;
import com.calvofen.sdk.json.ConferenceDestroyedPush;
import com.calvofen.sdk.json.ConferenceEnded;
import com.calvofen.sdk.json.InvitationReceivedEvent;
import com.calvofen.sdk.json.JoinParameters;
import com.calvofen.sdk.json.OfferCreated;
import com.calvofen.sdk.json.OwnConferenceCreated;
import com.calvofen.sdk.json.OwnConferenceUserSwitch;
import com.calvofen.sdk.json.ParticipantAdded;
import com.calvofen.sdk.json.ParticipantUpdated;
import com.calvofen.sdk.json.QualityUpdated;
import com.calvofen.sdk.json.UserInfo;
import com.calvofen.sdk.json.internal.MetadataHolder;
import com.calvofen.sdk.json.internal.ParamsHolder;
import com.calvofen.sdk.media.MediaSDK;
import com.calvofen.sdk.media.audio.UserPosition;
import com.calvofen.sdk.media.camera.CameraContext;
import com.calvofen.sdk.media.peer.PendingPeerCallback;
import com.calvofen.sdk.media.peer.SdpDescription;
import com.calvofen.sdk.media.peer.SdpMessage;
import com.calvofen.sdk.models.Conference;
import com.calvofen.sdk.models.User;
import com.calvofen.sdk.models.v1.CandidatesPush;
import com.calvofen.sdk.models.v1.ConferenceType;
import com.calvofen.sdk.models.v1.ConferenceUser;
import com.calvofen.sdk.models.v1.ConferenceUserStatus;
import com.calvofen.sdk.models.v1.CreateConferenceResult;
import com.calvofen.sdk.models.v1.Invitation;
import com.calvofen.sdk.models.v1.OfferCandidate;
import com.calvofen.sdk.models.v1.OfferDescription;
import com.calvofen.sdk.models.v1.Participant;
import com.calvofen.sdk.models.v1.SdkParticipant;
import com.calvofen.sdk.models.v2.ServerErrorOrigin;
import com.calvofen.sdk.network.endpoints.IRestApiConferenceAccess;
import com.calvofen.sdk.network.endpoints.IRestApiMedia;
import com.calvofen.sdk.network.endpoints.IRestApiOutConference;
import com.calvofen.sdk.network.endpoints.IRestApiVideo;
import com.calvofen.sdk.preferences.CalvofenPreferences;
import com.calvofen.sdk.services.authenticate.WebSocketState;
import com.calvofen.sdk.services.builders.ConferenceCreateInformation;
import com.calvofen.sdk.services.builders.ConferenceJoinInformation;
import com.calvofen.sdk.services.conference.ConferenceConfigurations;
import com.calvofen.sdk.services.conference.information.ConferenceInformation;
import com.calvofen.sdk.services.conference.information.ConferenceInformationHolder;
import com.calvofen.sdk.services.conference.information.ConferenceState;
import com.calvofen.sdk.services.conference.information.ConferenceUserType;
import com.calvofen.sdk.services.conference.information.LocalConferenceType;
import com.calvofen.sdk.services.conference.promises.CreateConferencePromiseable;
import com.calvofen.sdk.services.conference.promises.DeclinePromise;
import com.calvofen.sdk.services.conference.promises.GetConferenceHistoryPromiseable;
import com.calvofen.sdk.services.conference.promises.GetConferenceStatus;
import com.calvofen.sdk.services.conference.promises.GetConferenceStatusPromiseable;
import com.calvofen.sdk.services.conference.promises.InvitePromise;
import com.calvofen.sdk.services.conference.promises.JoinPromise;
import com.calvofen.sdk.services.conference.promises.LeavePromise;
import com.calvofen.sdk.services.conference.promises.ReplayPromise;
import com.calvofen.sdk.services.conference.promises.StartVideoPromise;
import com.calvofen.sdk.services.conference.promises.StopVideoPromise;
import com.calvofen.sdk.services.conference.promises.SubscribeConferenceEventPromiseable;
import com.calvofen.sdk.services.conference.promises.SubscribeForCallStartPromiseable;
import com.calvofen.sdk.services.conference.promises.UnsubscribeConferenceEventPromiseable;
import com.calvofen.sdk.services.conference.promises.UnsubscribeForCallStartPromiseable;
import com.calvofen.sdk.services.media.VideoState;
import com.calvofen.sdk.utils.AndroidManifest;
import com.calvofen.sdk.utils.Annotate;
import com.calvofen.sdk.utils.ConferenceUtils;
import com.calvofen.sdk.utils.HttpHelper;
import com.calvofen.sdk.utils.NoDocumentation;
import com.calvofen.sdk.utils.PeerInformation;
import com.calvofen.sdk.utils.Validate;

import eu.codlab.simplepromise.Promise;
import eu.codlab.simplepromise.solve.ErrorPromise;
import eu.codlab.simplepromise.solve.PromiseExec;
import eu.codlab.simplepromise.solve.PromiseSolver;
import eu.codlab.simplepromise.solve.Solver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;

import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.webrtc.CameraVideoCapturer;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * This service is the core of the Calvofen conference system, it contains all bits required to
 * start, manage and stop any call manually.
 */
@Annotate
public class ConferenceService extends AbstractCalvofenService<IRestApiConferenceAccess> {
    private static final String TAG = ConferenceService.class.getSimpleName();

    /**
     * Is the current user in a conference
     */
    private boolean mInConference = false;

    /**
     * Taken and released through joinLock() and joinUnlock(). joinUnlock releases it only while
     * some thread holds it; if the calling thread does not own it, the unlock throws
     * IllegalMonitorStateException, which is caught and printed.
     */
    private ReentrantLock joinLock = new ReentrantLock();

    /**
     * The current joined conference
     */
    private String mConferenceId = null;

    /**
     * Maps conference ids to their ConferenceInformation. Every lookup goes through
     * getConferenceInformation, which is declared non-null, so callers read the information of any
     * id without a null check. startVideo, stopVideo and closeMedia also hand it this holder so
     * the video state can be recorded per conference.
     */
    @NonNull
    private ConferenceInformationHolder mConferenceInformationHolder = new ConferenceInformationHolder();

    /**
     * Contains the Calvofen Conference Service configuration data
     */
    public final ConferenceConfigurations ConferenceConfigurations = new ConferenceConfigurations();

    /**
     * Set to the same SDK instance as mSDK. This reference is passed to JoinPromise, while mSDK is
     * what getCalvofenSDK returns.
     */
    private final CalvofenSdk mInstance;

    private CalvofenSdk mSDK;
    private EventBus mEventBus;
    private Context mContext;

    /**
     * Cached pool that runs createAnswerForPeer off the caller's thread, so building an SDP answer
     * never blocks the main thread where the event handlers run.
     */
    private ExecutorService executorService = Executors.newCachedThreadPool();

    /**
     * REST proxies built from the SDK's Retrofit instance in the constructor. conferenceAccess
     * serves create, join, leave, decline, invite, replay and demo; mediaAccess sends ICE
     * candidates, SDP answers and ICE restarts; outConferenceAccess serves status, history and
     * subscriptions; videoAccess serves the start and stop video promises.
     */
    private final IRestApiConferenceAccess conferenceAccess;
    private final IRestApiMedia mediaAccess;
    private final IRestApiOutConference outConferenceAccess;
    private final IRestApiVideo videoAccess;

    /**
     * Created by sendTimeoutCallbacks and cancelled by removeTimeoutCallbacks. The reference is
     * never reset to null, so once the runnable has fired, isTriggered() stays readable and
     * onUserAddedOrUpdated stops posting user events.
     */
    @Nullable
    /** pending timeout while waiting for participants */
    private TimeoutRunnable timeoutRunnable = null;

    /**
     * Receives stream callbacks from the media engine, possibly off the main thread. Each callback
     * tags the peer with Camera or ScreenShare through PeerInformation and hands off to a shared
     * helper. The helper posts the work to the main thread, so user streams are changed and events
     * are posted on the same thread as the EventBus subscribers below.
     */
    private MediaEngine.StreamListener mediaStreamListener = new MediaEngine.StreamListener() {
        public void onStreamAdded(@NonNull String peer, @NonNull MediaStream stream) {
            // Camera callbacks and screen callbacks differ only in this type, which later selects
            // the stream slot to insert into or remove from.
            PeerInformation peerInformation = new PeerInformation(peer, MediaStreamType.Camera);
            onStreamAddedFromInformation(peerInformation, stream);
        }

        public void onStreamUpdated(@NonNull String peer, @NonNull MediaStream stream) {
            PeerInformation peerInformation = new PeerInformation(peer, MediaStreamType.Camera);
            onStreamUpdatedFromInformation(peerInformation, stream);
        }

        public void onStreamRemoved(@NonNull String peer) {
            PeerInformation peerInformation = new PeerInformation(peer, MediaStreamType.Camera);
            onStreamRemovedFromInformation(peerInformation);
        }

        public void onScreenStreamAdded(@NonNull String peer, @NonNull MediaStream stream) {
            PeerInformation peerInformation = new PeerInformation(peer, MediaStreamType.ScreenShare);
            onStreamAddedFromInformation(peerInformation, stream);
        }

        public void onScreenStreamRemoved(@NonNull String peer) {
            PeerInformation peerInformation = new PeerInformation(peer, MediaStreamType.ScreenShare);
            onStreamRemovedFromInformation(peerInformation);
        }

        // Stores a newly received stream on its user, recomputes the conference state and posts
        // StreamAddedEvent. A peer that is not yet known in the current conference gets a
        // placeholder User with no info, so a stream that arrives before the participant event is
        // not dropped.
        private void onStreamAddedFromInformation(@NonNull final PeerInformation peerInformation, @NonNull final MediaStream stream) {
            final String peer = peerInformation.peerId;

            Log.d("DUMP_INFORMATION", "onStreamAdded: stream for peer " + peer + " " + stream.getType());
            // The lookup and the mutation are deferred to the main thread because the user list is
            // also changed by main-thread event handlers.
            postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    ConferenceInformation conferenceInformation = getCurrentConference();
                    User user = findUserById(peer);
                    Log.d("DUMP_INFORMATION", "New stream for user " + peer + " user := " + user);
                    // A placeholder is created only when there is a current conference to attach
                    // it to; with no conference the user stays null and the stream is only logged.
                    if (null != conferenceInformation && null == user) {
                        Log.d(TAG, "run: WARNING obtained stream for user which did not existed " + peer);
                        user = new User(peer, null);
                        conferenceInformation.getConference().updateUser(user);
                    }

                    if (null != user) {
                        // Only a remote peer's stream counts as a participant arriving, so the
                        // telecom waiting timeout is cancelled for other users but not for the
                        // local user's own stream. The id comparison ignores case.
                        if (!peer.equalsIgnoreCase(CalvofenSdk.session().getUserId())) {
                            // A timeout setting of -1 disables the telecom waiting timer, so there
                            // is then nothing to cancel.
                            if (ConferenceConfigurations.TelecomWaitingForParticipantTimeout != -1) {
                                removeTimeoutCallbacks();
                            }
                        }
                        // The stream must be stored before updateConferenceFromUsers runs, because
                        // hasParticipants inspects users' streams to move the state from JOINED to
                        // FIRST_PARTICIPANT.
                        user.streamsHandler().insertOrUpdate(stream);
                        ConferenceService.this.updateConferenceFromUsers();
                        mEventBus.post(new StreamAddedEvent(conferenceInformation.getConference(), user, stream));
                    } else {
                        Log.d(TAG, "run: unknown user in stream added");
                    }
                }
            });
        }

        // Same flow as a stream being added, including the placeholder user, but it never touches
        // the telecom timeout and posts StreamUpdatedEvent.
        private void onStreamUpdatedFromInformation(@NonNull final PeerInformation peerInformation, @NonNull final MediaStream stream) {
            final String peer = peerInformation.peerId;

            Log.d("DUMP_INFORMATION", "onStreamUpdated: screen for peer " + peer);
            postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    ConferenceInformation conferenceInformation = getCurrentConference();

                    User user = findUserById(peer);
                    if (null != conferenceInformation && null == user) {
                        Log.d("DUMP_INFORMATION", "run: WARNING obtained stream for user which did not existed " + peer);
                        user = new User(peer, null);
                        conferenceInformation.getConference().updateUser(user);
                    }

                    Log.d(TAG, "Updated stream for user " + user);

                    // The user is non-null here only when it was found or a placeholder was made
                    // for the current conference.
                    if (null != user) {
                        user.streamsHandler().insertOrUpdate(stream);
                        ConferenceService.this.updateConferenceFromUsers();
                        mEventBus.post(new StreamUpdatedEvent(conferenceInformation.getConference(), user, stream));
                    } else {
                        Log.d(TAG, "run: unknown user in stream updated");
                    }
                }
            });
        }

        // A removal carries only the peer and the stream type, so the main-thread work is
        // delegated to removeStreamForUser with that type.
        public void onStreamRemovedFromInformation(@NonNull final PeerInformation peerInformation) {
            final String peer = peerInformation.peerId;
            //remove all stream and peer related
            Log.d("DUMP_INFORMATION", "onStreamRemoved: OnStreamRemoved");

            postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    removeStreamForUser(peer, peerInformation.calculatedMediaStreamType);
                }
            });
        }

        public void onShutdown() {}

        // Forwards locally discovered ICE candidates for one peer to the server under the current
        // conference id. The REST result is only logged; a failed send is printed and not retried.
        @Override
        public void onIceCandidateDiscovered(String userId, SdpCandidate[] sdpCandidates) {
            // Candidates found when no conference id is set are dropped, since the endpoint needs
            // one.
            if (null == getConferenceId()) return;
            //send ice candidate
            Call<ResponseBody> call = mediaAccess.candidates(getConferenceId(), userId, new CandidatesPush(sdpCandidates));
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
     * Removes the first stream of the given type from a user and posts StreamRemovedEvent with it.
     * A placeholder user is created for an unknown peer in the current conference, in the same way
     * as for added streams.
     */
    private void removeStreamForUser(@NonNull String peer, MediaStreamType mediaStreamType) {
        ConferenceInformation conferenceInformation = getCurrentConference();

        User user = findUserById(peer);
        if (null != conferenceInformation && null == user) {
            Log.d(TAG, "run: WARNING obtained stream for user which did not existed " + peer);
            user = new User(peer, null);
            conferenceInformation.getConference().updateUser(user);
        }

        Log.d(TAG, "Remove stream " + mediaStreamType + " for user " + user);

        if (null != user) {
            // The stream is read before it is removed so the event can still carry the removed
            // stream; it may be null if the user had none of that type.
            MediaStream mediaStream = user.streamsHandler().getFirst(mediaStreamType);
            user.streamsHandler().remove(mediaStreamType);
            ConferenceService.this.updateConferenceFromUsers();

            // Posted after updateConferenceFromUsers, so subscribers see the state as it stands
            // after the removal.
            mEventBus.post(new StreamRemovedEvent(conferenceInformation.getConference(), user, mediaStream));
        } else {
            Log.d(TAG, "run: unknown user in stream updated" + Arrays.toString(getUsers().toArray()));
        }
    }

    /**
     * WebRTC camera callbacks. Only a camera error has an effect: it stops the local video through
     * stopVideo. The other callbacks only log.
     */
    private CameraVideoCapturer.CameraEventsHandler cameraEventsHandler = new CameraVideoCapturer.CameraEventsHandler() {
        @Override
        public void onCameraError(String s) {
            Log.d(TAG, "onCameraError: error...");
            // The stop result is only logged and failures are printed, so a camera error never
            // reaches the app as a rejected promise.
            stopVideo().then(new PromiseExec<Boolean, Object>() {
                @Override
                public void onCall(@Nullable Boolean result, @NonNull Solver<Object> solver) {
                    Log.d(TAG, "onCall: stopped video after camera issue " + result);
                }
            }).error(new ErrorPromise() {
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
     * Constructor
     *
     * @param instance current SDK instance if existing
     * @param timeout  the timeout to wait for participants in telecom mode, -1 to disable it
     */
    @NoDocumentation
    public ConferenceService(CalvofenSdk instance, final long timeout) {
        // Registers IRestApiConferenceAccess with the base service. The four endpoint proxies
        // below are built from the same Retrofit instance.
        super(instance, IRestApiConferenceAccess.class);

        mInstance = instance;
        this.conferenceAccess = (IRestApiConferenceAccess) instance.getRetrofit().create(IRestApiConferenceAccess.class);
        this.mediaAccess = (IRestApiMedia) instance.getRetrofit().create(IRestApiMedia.class);
        this.outConferenceAccess = (IRestApiOutConference) instance.getRetrofit().create(IRestApiOutConference.class);
        this.videoAccess = (IRestApiVideo) instance.getRetrofit().create(IRestApiVideo.class);
        mSDK = instance;

        // Stored as the delay that sendTimeoutCallbacks passes to postDelayed. -1 turns the
        // telecom waiting timer off everywhere it is checked.
        ConferenceConfigurations.TelecomWaitingForParticipantTimeout = timeout;
        mEventBus = EventBus.getDefault();
        mContext = instance.getApplicationContext();

        // Read from the app manifest metadata, with null when the key is absent. On a successful
        // join, a conference whose alias starts with this prefix is switched to telecom mode.
        ConferenceConfigurations.automaticTelecomModePrefix =
                AndroidManifest.readMetadata(mContext, "calvofen_automatic_telecom_conference_alias_prefix", null);

        /* register the internal services */
        registerEventBus();
    }

    /**
     * Set mute of the current media
     *
     * @param isMute the current mute process
     */
    public boolean mute(boolean isMute) {
        // With no media device service or no engine there is nothing to change, and the method
        // still returns true. It returns false only when unmuting is refused for lack of
        // microphone permission.
        MediaDeviceService service = CalvofenSdk.mediaDevice();
        MediaEngine media = (null != service) ? service.getMedia() : null;
        if (null != media) {
            // Unmuting happens only when the engine is currently muted, so unmuting an already
            // unmuted engine does not check permissions again.
            if (!isMute && media.isMuted()) {
                // Without the microphone permission the engine stays muted and
                // PermissionRefusedEvent(MICROPHONE) is posted for the app to request it.
                if (Validate.hasMicrophonePermissions(this.context)) {
                    media.unMute();
                } else {
                    getEventBus().post(new PermissionRefusedEvent(PermissionRefusedEvent.Permission.MICROPHONE));
                    return false;
                }
            } else if (isMute) {
                // Muting needs no permission check.
                media.mute();
            }
        }
        return true;
    }

    /**
     * @return if the user is currently muted
     */
    public boolean isMuted() {
        // No engine counts as muted, because no microphone is being captured.
        MediaEngine media = CalvofenSdk.mediaDevice().getMedia();
        return null == media || media.isMuted();
    }

    /**
     * @deprecated
     */
    @Deprecated
    @NoDocumentation
    public boolean isUserMuted(String userId) {
        // Always returns false whatever userId is given.
        return false;
    }

    /**
     * @return If applicable, will return the current speaker id of the current conference
     */
    @NoDocumentation
    @Nullable
    public String currentSpeaker() {
        // Picks the loudest remote, locally active user by VU meter level. If there are no
        // eligible users it returns null; with no engine or no conference it returns the session's
        // own user id.
        MediaEngine media = CalvofenSdk.mediaDevice().getMedia();
        Conference conference = getConference();

        if (null != media && null != conference) {
            // The first eligible user becomes the leader whatever its level. A later user replaces
            // the leader only if its level is above 0.001 and above the leader's current reading.
            // Example: A=0, B=0.2, C=0.05 gives A, then B (0.2 > 0.001 and 0 < 0.2), and C does
            // not replace B, so the result is B.
            String highest = null;

            List<User> users = conference.getUsers();
            for (User user : users) {
                // The local user (by stored preference id), users with no id and users not locally
                // active are never candidates.
                if (null == user.getId() || user.getId().equals(CalvofenPreferences.id())
                        || !user.isLocallyActive()) {
                    continue;
                }

                double level = media.getPeerVuMeter(user.getId());

                // A NaN meter reading is treated as silence.
                if (Double.isNaN(level)) {
                    level = 0;
                }

                if (null == highest || (level > 0.001 && media.getPeerVuMeter(highest) < level)) {
                    highest = user.getId();
                }
            }

            return highest;
        }

        return CalvofenSdk.session().getUserId();
    }

    /**
     * Verify if the user is currently talking
     *
     * @param conferenceUser the user to check
     * @return if the user is currently talking
     */
    public boolean isUserSpeaking(@NonNull User conferenceUser) {
        // Uses the same 0.001 threshold as currentSpeaker. getLevel(User) returns 0 for the local
        // user and for inactive users, so they never count as speaking.
        MediaEngine media = CalvofenSdk.mediaDevice().getMedia();
        Conference conference = getConference();

        if (null != media && null != conference) {
            // getLevel(User) goes through getLevel(String), which checks that it is running on the
            // UI thread.
            double level = getLevel(conferenceUser);
            return level > 0.001;
        }

        return false;
    }

    @NonNull
    private String currentUserOrEmpty() {
        // Returns an empty string instead of null so the invitation handler can pass it straight
        // to findUsersMatching.
        String user_id = CalvofenPreferences.id();
        if (null != user_id) return user_id;
        else return "";
    }

    /**
     * Will try to find an user from the current list of joined participant
     *
     * @param userId the conference userId
     * @return the user if found, else null
     */
    @Nullable
    public User findUserById(String userId) {
        // Searches only the current conference; returns null when no conference id is set.
        Conference conference = getConference();
        return null != conference ? conference.findUserById(userId) : null;
    }

    /**
     * Obtain the conference ID
     *
     * @return the current conference ID
     */
    @NoDocumentation
    @Nullable
    public String getConferenceId() {
        // Set by joins, OwnConferenceCreated, setConference and handleAnswer, and cleared to null
        // by closeMedia. It selects the ConferenceInformation that getCurrentConference returns.
        return mConferenceId;
    }

    /**
     * @deprecated
     */
    @Deprecated
    @NoDocumentation
    public boolean muteUser(@NonNull String userId, boolean isMute) {
        return false;
    }

    private boolean isVideoOn() {
        // Used by initMedia so that a media engine created while own video was requested starts
        // with video.
        ConferenceInformation information = getCurrentConference();

        return null != information && information.isOwnVideoStarted();
    }

    /**
     * @hide
     * @deprecated
     */
    @Deprecated
    @NoDocumentation
    public boolean setDefaultVideo(boolean video) {
        return false;
    }

    /**
     * @deprecated
     */
    @Deprecated
    @NoDocumentation
    public boolean setUserPosition(String userId, double azimuth, double distance) {
        // Returns false only when there is no media engine. Otherwise the position is recorded in
        // the conference information (when a conference is current) so it can be read back later,
        // and is also applied to the engine.
        MediaEngine media = CalvofenSdk.mediaDevice().getMedia();
        if (null != media) {
            ConferenceInformation conference = getCurrentConference();
            if (null != conference) {
                // The current position is read and changed in place, then stored back under the
                // same user id.
                UserPosition position = conference.getPosition(userId);
                position.angle = azimuth;
                position.distance = distance;
                conference.setPosition(userId, position);
            }

            // The engine is updated even when no conference is current.
            media.changePeerPosition(userId, azimuth, distance);
            return true;
        }
        return false;
    }

    /**
     * Obtain the current conference status
     *
     * @return the current local conference type
     */
    @NonNull
    public LocalConferenceType getConferenceType() {
        // getCurrentConference already returns null when mConferenceId is null, so NONE means
        // there is no current conference.
        ConferenceInformation information = getCurrentConference();
        if (null != information && null != mConferenceId) {
            return information.getConferenceType();
        }

        return LocalConferenceType.NONE;
    }

    /**
     * Obtain the current joined conference information
     *
     * @return the current conference if existing, else, null
     */
    @Nullable
    public Conference getConference() {
        // Null exactly when no conference id is set.
        ConferenceInformation information = getCurrentConference();
        if (null == information) {
            return null;
        }
        return information.getConference();
    }

    /**
     * Verify if the current user is in a conference (Joined or joining)
     *
     * @return if the user is currently in a conference
     */
    public boolean isInConference() {
        // True from the moment a join starts, before the server confirms it, until closeMedia or a
        // failed join clears it.
        return mInConference;
    }

    /**
     * @hide
     */
    @NoDocumentation
    void setIsInConference(boolean inConference) {
        // Package-private so that the promise classes in this package can mark the join and leave
        // transitions.
        mInConference = inConference;
    }

    @NoDocumentation
    public double getLevel(@Nullable String key) {
        // Validate checks that this runs on the UI thread. The level comes straight from the
        // engine for the given peer key.
        Validate.runningOnUiThread();
        MediaEngine media = CalvofenSdk.mediaDevice().getMedia();
        if (null != media && null != key) {
            double level = media.getPeerVuMeter(key);

            // NaN readings are reported as 0, and so are a missing engine or a null key.
            return Double.isNaN(level) ? 0 : level;
        }

        return 0;
    }

    /**
     * Obtain the participant reference
     *
     * @param participant the user which will have its level processed
     * @return the level
     */
    public double getLevel(@Nullable User participant) {
        // The local user, users with no id and users not locally active always report 0, so the
        // local microphone never shows up as a remote speaker.
        if (null == participant || null == participant.getId() || participant.getId().equals(CalvofenPreferences.id())
                || !participant.isLocallyActive()) {
            return 0;
        }

        return getLevel(participant.getId());
    }

    /**
     * Return the current list of participants (active or not) for the curent conference
     *
     * @return the internal list of participants. It is a reference
     */
    @NoDocumentation
    @NonNull
    public List<User> getUsers() {
        // Outside a conference a new empty list is returned, so adding to it changes nothing.
        // Inside a conference the caller gets the conference's own list.
        Conference conference = getConference();
        if (null == conference) {
            Log.d(TAG, "getConferenceUsers: returning a new instance :: NOT IN A CONFERENCE");
            // The log text names the case this branch covers: there is no current conference.
            return new ArrayList<>();
        }

        return conference.getUsers();
    }

    @NoDocumentation
    @NonNull
    public List<User> getLastInvitationUsers() {
        // Holds the inviters that the invitation handler recorded for the current conference;
        // empty when no conference is current.
        ConferenceInformation information = getCurrentConference();
        if (null == information) {
            return new ArrayList<>();
        }

        return information.getLastInvitationReceived();
    }

    @NoDocumentation
    public boolean isLive() {
        // True as soon as a conference id is set, which includes conferences that are still
        // joining.
        return null != getConference();
    }

    /**
     * Will cancel the timeout timer if existing
     *
     * @return the current conference service
     */
    @NonNull
    public ConferenceService cancelTimeout() {
        // Returns this so calls can be chained.
        removeTimeoutCallbacks();

        return this;
    }

    /**
     * Decline current invitation. In order to use that method, you must have an active notification
     *
     * @return a deferred instance which will trigger once everything has been processed
     */
    @NonNull
    public Promise<Boolean> decline(String conferenceId) {
        // The information is looked up by the given id, not the current one, so an invitation can
        // be declined while another conference is current.
        return new DeclinePromise(
                this,
                CalvofenSdk.mediaDevice(),
                conferenceAccess,
                getConferenceInformation(conferenceId),
                getEventBus(),
                conferenceId
        ).createPromise();
    }

    @NoDocumentation
    public void onUserCanceledScreenShare() {
        // Stops screen capture on the engine if there is one, and clears the screen share flag on
        // the current conference so the state matches.
        MediaEngine media = CalvofenSdk.mediaDevice().getMedia();
        if (null != media) {
            media.stopScreenCapturer();
        }

        ConferenceInformation information = getCurrentConference();
        if (null != information) {
            information.setScreenShareOn(false);
        }
    }

    /**
     * Call this method to start your video with the default camera.
     *
     * @return the promise which will publish the resolve status of the operation
     */
    @NonNull
    public Promise<Boolean> startVideo() {
        // Uses the camera context's default facing and delegates to startVideo(boolean).
        CameraContext provider = CalvofenSdk.mediaDevice().getCameraContext();

        return startVideo(provider.isDefaultFrontFacing());
    }

    /**
     * Call this method to start your video.
     *
     * @param front if wanting to use the front or rear camera
     * @return the promise which will publish the resolve status of the operation
     */
    @NonNull
    public Promise<Boolean> startVideo(final boolean front) {
        // Passes the current conference (null when none is set) and the information holder, so the
        // promise can record the resulting video state for that conference.
        return new StartVideoPromise(
                this,
                CalvofenSdk.mediaDevice(),
                videoAccess,
                getCurrentConference(),
                getEventBus(),
                front,
                mConferenceInformationHolder
        ).createPromise();
    }

    /**
     * Call this method to stop your video.
     *
     * @return the promise which will publish the resolve status of the operation
     */
    @NonNull
    public Promise<Boolean> stopVideo() {
        // Built the same way as StartVideoPromise, without the camera facing.
        return new StopVideoPromise(
                this,
                CalvofenSdk.mediaDevice(),
                videoAccess,
                getCurrentConference(),
                getEventBus(),
                mConferenceInformationHolder
        ).createPromise();
    }

    @NoDocumentation
    Promise<Boolean> createVideoAnswer(
            @NonNull final String userId,
            @Nullable final OfferDescription offer,
            final List<OfferCandidate> candidates) {

        // Answers a video offer for one peer. A missing engine rejects; a null offer stops local
        // video and resolves false. Otherwise the answer is built on the worker pool and posted to
        // the server. Errors while posting resolve false instead of rejecting, while failures to
        // build the answer reject.
        return new Promise<>(new PromiseSolver<Boolean>() {
            @Override
            public void onCall(@NonNull final Solver<Boolean> solver) {
                // Resolved when the promise runs, not when it is created, so it sees the engine as
                // it is at that moment.
                final MediaSDK media = CalvofenSdk.mediaDevice().getMedia();

                // Empty defaults are used only when there is no offer, and that case returns below
                // before they are read.
                String offerSdp = "";
                String offerType = "";
                if (null != offer) {
                    offerSdp = offer.sdp;
                    offerType = offer.type;
                }

                // The throw and catch only route the exception into solver.reject, followed by
                // return.
                try {
                    if (null == media) {
                        throw new MediaEngineException("media is null");
                    }
                } catch (MediaEngineException e) {
                    solver.reject(e);
                    return;
                }

                // A null offer is treated as having no video to receive, which the log links to
                // listener mode. Local video is stopped and the promise resolves false instead of
                // failing.
                if (null == offer) {
                    //we stop the video
                    stopVideo().execute();
                    Log.d(TAG, "onCall: unable to start video, are you a listener?");
                    solver.resolve(false);
                    return;
                }

                SdpDescription offerDescription = new SdpDescription(offerType, offerSdp);

                // A null candidate list is allowed and gives an empty list.
                List<SdpCandidate> sdpCandidates = new ArrayList<>();
                if (null != candidates) {
                    for (OfferCandidate offer_candidate : candidates) {
                        // The m-line index arrives as a string and is parsed to an int here; a
                        // value that is not numeric throws NumberFormatException while the promise
                        // is running.
                        sdpCandidates.add(new SdpCandidate(offer_candidate.getMid(),
                                Integer.parseInt(offer_candidate.getmLine()),
                                offer_candidate.getSdp()));
                    }
                }

                // The last argument marks the peer as master only when the offer concerns the
                // session's own user id.
                createAnswerForPeerThreaded(
                        media,
                        userId,
                        offerDescription.ssrc,
                        offerDescription,
                        sdpCandidates,
                        userId.equals(CalvofenSdk.session().getUserId())
                ).then(new PromiseExec<SdpMessage, Object>() {
                    @Override
                    public void onCall(@Nullable SdpMessage sdpMessage, @NonNull Solver<Object> internal_solver) {
                        Log.d(TAG, "onMessage: having a message " + sdpMessage);
                        answer(userId, sdpMessage).then(new PromiseExec<Integer, Object>() {
                            @Override
                            public void onCall(@Nullable Integer result, @NonNull Solver<Object> internal_solver) {
                                Log.d(TAG, "onSuccess: " + result);
                                solver.resolve(true);
                            }
                        }).error(new ErrorPromise() {
                            @Override
                            public void onError(Throwable error) {
                                // Answer errors that carry a ParticipantAddedErrorEvent are
                                // re-posted on the bus for the app; other errors are printed.
                                // Either way the result is false.
                                if (error instanceof ParticipantAddedErrorEventException) {
                                    mEventBus.post(((ParticipantAddedErrorEventException) error).getEvent());
                                } else {
                                    error.printStackTrace();
                                }

                                solver.resolve(false);
                            }
                        });
                    }
                }).error(new ErrorPromise() {
                    @Override
                    public void onError(@NonNull Throwable error) {
                        // Only a failure to build the answer rejects the outer promise.
                        error.printStackTrace();
                        solver.reject(error);
                    }
                });

            }
        });
    }

    /**
     * Create a conference with the given alias. It will invoke
     * {@link #create(ConferenceCreateInformation)}  internally with a
     * {@link ConferenceCreateInformation} built with the given alias.
     *
     * @param conferenceAlias the alias for the conference. Can be null
     * @return a promise containing a Result object
     */
    public Promise<CreateConferenceResult> create(@Nullable String conferenceAlias) {
        // Builds a ConferenceCreateInformation holding just the alias and delegates.
        return create(new ConferenceCreateInformation.Builder()
                .setConferenceAlias(conferenceAlias)
                .build());
    }

    /**
     * Create a conference using the given metadata and params holders
     *
     * @param conferenceAlias the alias for the conference. Can be null
     * @deprecated use the {@link #create(ConferenceCreateInformation)} method
     */
    @Deprecated
    @NoDocumentation
    public Promise<CreateConferenceResult> create(@Nullable String conferenceAlias,
                                                  @Nullable MetadataHolder metadata,
                                                  @Nullable ParamsHolder paramsHolder) {
        return create(new ConferenceCreateInformation.Builder()
                .setConferenceAlias(conferenceAlias)
                .setMetadataHolder(metadata)
                .setParamsHolder(paramsHolder)
                .build());
    }

    /**
     * Create a new conference with the given information.
     *
     * @param information the information used to create the conference
     * @return a promise containing a Result object
     */
    @NonNull
    public Promise<CreateConferenceResult> create(@NonNull ConferenceCreateInformation information) {
        // The current conference (possibly null) is passed, since the new conference has no id yet
        // to look its information up by.
        return new CreateConferencePromiseable(
                this,
                CalvofenSdk.mediaDevice(),
                conferenceAccess,
                getCurrentConference(),
                getEventBus(),
                information.getConferenceAlias(),
                information.getMetadataHolder(),
                information.getParamsHolder())
                .createPromise();
    }

    /**
     * Joins the given conference in listener mode.
     *
     * @param referenceId the conference to join
     * @return a promise containing the Conference object
     */
    public Promise<Conference> listen(@NonNull String referenceId) {
        // Listener mode is passed to JoinPromise and then to initMedia, where it skips the
        // microphone permission requirement and microphone capture.
        return join(new ConferenceJoinInformation.Builder(referenceId)
                .setConferenceUserType(ConferenceUserType.LISTENER)
                .build());
    }

    /**
     * Joins the given conference in broadcaster mode.
     *
     * @param referenceId the conference to join
     * @return a promise containing the Conference object
     */
    public Promise<Conference> broadcast(@NonNull String referenceId) {
        // Same as join, with the BROADCASTER user type.
        return join(new ConferenceJoinInformation.Builder(referenceId)
                .setConferenceUserType(ConferenceUserType.BROADCASTER)
                .build());
    }

    /**
     * Joins the given conference.
     *
     * @param referenceId the conference to join
     * @return a promise containing the Conference object
     */
    @NonNull
    public Promise<Conference> join(@NonNull String referenceId) {
        // NORMAL is the default participant type.
        return join(new ConferenceJoinInformation.Builder(referenceId)
                .setConferenceUserType(ConferenceUserType.NORMAL)
                .build());
    }

    private Promise<Conference> join(@NonNull ConferenceJoinInformation information) {
        // The information is looked up by the requested id, so the promise works on that
        // conference's entry even if another one is current.
        return new JoinPromise(
                this,
                CalvofenSdk.audio(),
                CalvofenSdk.mediaDevice(),
                conferenceAccess,
                getConferenceInformation(information.getConferenceId()),
                getEventBus(),
                mInstance,
                information.getConferenceId(),
                information.getConferenceUserType()
        ).createPromise();
    }

    /**
     * launch this method to join the Calvofen demo
     *
     * @return the correct status handled using the current promise instance
     */
    @NoDocumentation
    public Promise<Conference> demo() {
        // Asks the server for a demo conference and then joins it in listener mode.
        return new Promise<>(new PromiseSolver<Conference>() {
            @Override
            public void onCall(@NonNull final Solver<Conference> solver) {
                HttpHelper.enqueue(conferenceAccess.demo(),
                        new HttpHelper.HttpCallback<CreateConferenceResult>() {
                            @Override
                            public void onSuccess(@NonNull CreateConferenceResult object,
                                                  @NonNull Response<CreateConferenceResult> response) {
                                // The solver receives the promise from listen, so the outer
                                // promise settles with the join of the returned conference id.
                                solver.resolve(listen(response.body().conferenceId));
                            }

                            @Override
                            public void onFailure(@NonNull Throwable throwable,
                                                  @Nullable Response<CreateConferenceResult> response) {
                                // Failures dump the error response body before rejecting with the
                                // original throwable.
                                HttpException.dumpErrorResponse(response);
                                solver.reject(throwable);
                            }
                        });
            }
        });
    }

    /**
     * @param conferenceId the conference if
     * @param users        the users to invite
     * @hide
     */
    @NoDocumentation
    @NonNull
    public Promise<List<User>> invite(final String conferenceId, final List<UserInfo> users) {
        // Invites users by external id. Before the request is sent, any user already in the
        // conference with the same external id (ignoring case) gets its name and avatar refreshed
        // from the given info.
        return new Promise<>(new PromiseSolver<List<User>>() {
            @Override
            public void onCall(@NonNull Solver<List<User>> solver) {
                // The live user list of the current conference, or an empty list when none is
                // current, in which case no refresh happens.
                List<User> internal_users = getUsers();

                List<String> array = new ArrayList<>();

                if (null != users) {
                    for (UserInfo user : users) {
                        // Null entries and entries without an external id are skipped and not
                        // invited. Example: [{ext "a"}, null, {ext null}] sends only ["a"].
                        if (null == user || null == user.getExternalId()) continue;

                        for (int i = 0; i < internal_users.size(); i++) {
                            User buffer_user = internal_users.get(i);

                            if (null == buffer_user || null == buffer_user.getUserInfo())
                                continue;
                            String externalId = user.getExternalId();
                            // The given info must have a non-null external id here, so
                            // equalsIgnoreCase is called on it and the stored external id may be
                            // null.
                            if (externalId.equalsIgnoreCase(buffer_user.getUserInfo().getExternalId())) {
                                buffer_user.updateIfNeeded(user.getName(), user.getAvatarUrl());
                            }
                        }
                        // Duplicates are not removed; each valid entry adds its external id once.
                        array.add(user.getExternalId());
                    }
                }

                // The outer promise resolves with the InvitePromise's promise for the collected
                // ids.
                solver.resolve(
                        new InvitePromise(
                                ConferenceService.this,
                                CalvofenSdk.mediaDevice(),
                                conferenceAccess,
                                ConferenceService.this.getCurrentConference(),
                                ConferenceService.this.getEventBus(),
                                conferenceId,
                                array
                        ).createPromise()
                );
            }
        });
    }

    @NonNull
    public Promise<Conference> replay(String conferenceId, long timestamp) {
        // The timestamp passes through unchanged to ReplayPromise.
        return new ReplayPromise(
                this,
                CalvofenSdk.mediaDevice(),
                conferenceAccess,
                getConferenceInformation(conferenceId),
                getEventBus(),
                conferenceId,
                timestamp
        ).createPromise();
    }

    @NonNull
    public Promise<ConferenceStatusResult> getConferenceStatus(final String conferenceId) {
        // conferenceId is used only to look up the conference information that the promise
        // receives.
        return new GetConferenceStatusPromiseable(
                this,
                CalvofenSdk.mediaDevice(),
                outConferenceAccess,
                getConferenceInformation(conferenceId),
                getEventBus()
        ).createPromise();
    }

    /**
     * It will create a new promise which will allow to fetch the current conference history
     */
    @NoDocumentation
    public Promise<ConferenceHistoryResult> conferenceHistory(String conferenceId) {
        // The history request is built from the looked-up information, in the same way as the
        // status request.
        return new GetConferenceHistoryPromiseable(
                this,
                CalvofenSdk.mediaDevice(),
                outConferenceAccess,
                getConferenceInformation(conferenceId),
                getEventBus()
        ).createPromise();
    }

    /**
     * It will subscribe to the given conference events
     */
    @NoDocumentation
    public Promise<Boolean> subscribe(@NonNull String conferenceId) {
        // The subscribe and unsubscribe methods below all build their promise from the information
        // for the given id and outConferenceAccess.
        return new SubscribeConferenceEventPromiseable(
                this,
                CalvofenSdk.mediaDevice(),
                outConferenceAccess,
                getConferenceInformation(conferenceId),
                getEventBus()
        ).createPromise();
    }

    /**
     * It will unsubscribe from the given conference events
     */
    @NoDocumentation
    public Promise<Boolean> unSubscribe(@NonNull String conferenceId) {
        return new UnsubscribeConferenceEventPromiseable(
                this,
                CalvofenSdk.mediaDevice(),
                outConferenceAccess,
                getConferenceInformation(conferenceId),
                getEventBus()
        ).createPromise();
    }

    /**
     * It will subscribe to the start of a call in the given conference
     */
    @NoDocumentation
    public Promise<Boolean> subscribeForCall(String conferenceId) {
        // Subscribes to call-start notifications rather than to all conference events.
        return new SubscribeForCallStartPromiseable(
                this,
                CalvofenSdk.mediaDevice(),
                outConferenceAccess,
                getConferenceInformation(conferenceId),
                getEventBus()
        ).createPromise();
    }

    /**
     * It will unsubscribe from the start of a call in the given conference
     */
    @NoDocumentation
    public Promise<Boolean> unSubscribeFromCall(String conferenceId) {
        return new UnsubscribeForCallStartPromiseable(
                this,
                CalvofenSdk.mediaDevice(),
                outConferenceAccess,
                getConferenceInformation(conferenceId),
                getEventBus()
        ).createPromise();
    }

    ////////////
    //// EVENTS

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final PushConferenceDestroyed pushConferenceDestroyed) {
        // The push is re-posted as ConferenceDestroyedPush, which this service also subscribes to
        // with priority 999, so a destruction push ends up in onEndOrDestroyed.
        EventBus.getDefault().post(new ConferenceDestroyedPush(pushConferenceDestroyed.conferenceId));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(@NonNull final OwnConferenceUserSwitch event) {
        // When the own user switches while a conference is live, that conference is left. The
        // result of the leave is only logged.
        Log.d(TAG, "onEvent: OwnConferenceUserSwitch : type ? " + event.getType());

        // isLive is true as soon as a conference id is set, so a conference that is still joining
        // is also left.
        if (isLive()) {
            leave().then(new PromiseExec<Boolean, Object>() {
                @Override
                public void onCall(@Nullable Boolean result, @NonNull Solver<Object> solver) {
                    Log.d(TAG, "onCall: on leave for switch user");
                }
            }).error(new ErrorPromise() {
                @Override
                public void onError(@NonNull Throwable error) {
                    Log.d(TAG, "onError: on leave for switch user");
                }
            });
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(@NonNull final SocketStateChangeEvent event) {
        // When the websocket reconnects during a joined conference, the server is asked to restart
        // ICE so that media can recover without a new join. Other socket states are ignored.
        if (WebSocketState.CONNECTED.equals(event.state)) {
            String conferenceId = getConferenceId();

            ConferenceInformation information = getCurrentConference();
            // Only the exact JOINED state qualifies. The FIRST_PARTICIPANT and NO_MORE_PARTICIPANT
            // states, which updateConferenceFromUsers moves a JOINED conference to, do not trigger
            // a restart.
            if (null != conferenceId && null != information
                    && ConferenceState.JOINED.equals(information.getConferenceState())) {
                //reconnect here the ice information
                if (ConferenceConfigurations.isICERestartEnabled) {
                    Log.d(TAG, "onEvent: SocketConnectEvent Joined <3");
                    // The restart is sent only when ConferenceConfigurations.isICERestartEnabled
                    // is set; its result is only logged.
                    Call<ResponseBody> iceRestart = this.mediaAccess.iceRestart(conferenceId);

                    HttpHelper.enqueue(iceRestart, new HttpHelper.HttpCallback<ResponseBody>() {
                        @Override
                        public void onSuccess(@NonNull ResponseBody object, @NonNull Response<ResponseBody> response) {
                            Log.d(TAG, "onEvent: SocketConnectEvent Joined responded <3");
                        }

                        @Override
                        public void onFailure(@NonNull Throwable throwable, @Nullable Response<ResponseBody> response) {
                            Log.d(TAG, "onEvent: SocketConnectEvent Joined error </3");
                            HttpException.dumpErrorResponse(response);
                        }
                    });
                } else {
                    Log.d(TAG, "onEvent: socket state opened while in conference but no isICERestartEnabled() = true. A reconnect may be longer");
                }
            } else {
                // DEFAULT is shown in the log when there is no current conference information.
                ConferenceState now = ConferenceState.DEFAULT;
                if (null != information) now = information.getConferenceState();

                Log.d(TAG, "onEvent: SocketConnectEvent not rejoined </3 " + now + " " + conferenceId);
            }
        }
    }

    @NonNull
    private Promise<Conference> joinCalvofenConference(@NonNull final String conferenceId) {
        // Joins a conference by id. It refuses with InConferenceException when a join is already
        // underway for a different id, or for no id, and otherwise marks the service as in
        // conference and delegates to joinConferenceInternalPackage.
        return new Promise<>(new PromiseSolver<Conference>() {
            @Override
            public void onCall(@NonNull final Solver<Conference> solver) {
                String conference_id = getConferenceId();

                Log.d(TAG, "onCall: " + mInConference + " " + conference_id + " " + conferenceId);

                // Calling again with the same id while in that conference passes, so a rejoin is
                // allowed. Example: in "A" and asking for "A" passes; asking for "B" rejects.
                if (mInConference && (null == conference_id || !conference_id.equals(conferenceId))) {
                    try {
                        throw new InConferenceException();
                    } catch (InConferenceException e) {
                        solver.reject(e);
                        return;
                    }
                }
                // Any pending telecom timeout is cancelled before joining.
                removeTimeoutCallbacks();
                Log.d(TAG, "joining " + conferenceId);

                // The flag and id are set before the lookup so that getCurrentConference resolves
                // the requested conference.
                setIsInConference(true);
                mConferenceId = conferenceId;

                // The delegate's promise is handed to the solver, so the outer promise settles
                // with the actual join.
                ConferenceInformation information = getCurrentConference();
                if (null != information) {
                    solver.resolve(joinConferenceInternalPackage(information));
                } else {
                    Log.d(TAG, "onCall: WARNING :: IMPROPER RESULT !!");
                    try {
                        throw new NotInConferenceException();
                    } catch (NotInConferenceException e) {
                        solver.reject(e);
                    }
                }
            }
        });
    }

    @NoDocumentation
    void setCurrentConferenceIfNotInPreviousConference(@NonNull final ConferenceInformation information) {
        // Adopts the given conference as current only when its id is non-null and either no
        // conference is joined or the current id is null or equal to it. Example: joined in "A"
        // with "B" given leaves "A"; not joined with "B" given selects "B".
        String conference_id = information.getConference().getId();

        boolean invalidId = null == conference_id;
        boolean inConference = isInConference();
        boolean sameConference = null == mConferenceId || mConferenceId.equals(conference_id);
        // The id can be replaced only when there is no active conference or it is the same
        // conference.
        boolean canOverride = !inConference || sameConference;

        // A null conference id is never adopted.
        if (!invalidId && canOverride) {
            mConferenceId = conference_id;
        }

        Log.d(TAG, "setCurrentConferenceIfNotInPreviousConference: "
                + " invalidId = " + invalidId
                + " inConference = " + inConference
                + " sameConference = " + sameConference
                + " (" + mConferenceId + " " + conference_id + ") "
                + " canOverride = " + canOverride
                + " mConferenceId = " + mConferenceId
        );
    }

    @NonNull
    @NoDocumentation
    Promise<Conference> joinConferenceInternalPackage(@NonNull final ConferenceInformation information) {
        // Performs the actual join for the given information. It moves the state to JOINING,
        // enables echo cancellation and noise suppression, initialises media, posts the state,
        // calls the join endpoint, and on success records the server's id and alias, detects
        // telecom mode, marks JOINED and resumes the conference. The only check is for a missing
        // id, so it replaces the current conference id even when another conference is active.
        return new Promise<>(new PromiseSolver<Conference>() {
            @Override
            public void onCall(@NonNull final Solver<Conference> solver) {
                String conference_id = information.getConference().getId();


                boolean invalidId = null == conference_id;
                boolean inConference = isInConference();
                boolean sameConference = null == mConferenceId || mConferenceId.equals(conference_id);
                boolean canOverride = inConference && !sameConference;


                Log.d(TAG, "onCall: join conference "
                        + information
                        + " invalidId:=" + invalidId
                        + " inConference:=" + inConference
                        + " sameConference:=" + sameConference
                        + " canOverride:=" + canOverride
                        + " mConferenceId:=" + mConferenceId
                        + " conferenceId:=" + conference_id

                );
                String conferenceId = conference_id;

                Log.d(TAG, "onCall: Not checking for conference joined. Method internally used -- in case of regression please contact support for this specific");

                // A conference without an id rejects with InConferenceException before any state
                // changes.
                if (invalidId) {
                    try {
                        throw new InConferenceException();
                    } catch (InConferenceException e) {
                        solver.reject(e);
                        return;
                    }
                }
                // The pending telecom timeout is cancelled before the join proceeds.
                removeTimeoutCallbacks();
                Log.d(TAG, "joining " + conferenceId);

                setIsInConference(true);
                mConferenceId = conferenceId;

                // JOINING is set before initMedia so that the state posted below, on success,
                // reflects the join in progress.
                information.setConferenceState(ConferenceState.JOINING);

                //configure audio
                AudioService audioService = CalvofenSdk.audio();
                // The audio service may be missing; echo cancellation and noise suppression are
                // enabled only when it is present.
                if (null != audioService) {
                    audioService.enableAec(true);
                    audioService.enableNoiseSuppressor(true);
                }

                // Media must exist before the join request. initMedia creates an engine only when
                // none exists, and returns false for a missing microphone permission or a failure
                // to create the engine.
                boolean isSuccess = initMedia(information.isListener());
                final Conference conference = information.getConference();
                // A media failure undoes the join: the flag is cleared, the state becomes LEFT,
                // media is closed, the state is posted, and the promise rejects with
                // MediaEngineException.
                if (!isSuccess) { //media init failed, the conference is marked as left
                    Log.d(TAG, "onCall: InitMedia failed... new state = left");

                    try {
                        setIsInConference(false);
                        information.setConferenceState(ConferenceState.LEFT);
                        closeMedia();

                        // The event is built before the throw so subscribers learn that the
                        // conference was left even though the promise rejects.
                        ConferenceStateEvent event = new ConferenceStateEvent(conference, conference.getState());
                        mEventBus.post(event);

                        throw new MediaEngineException("onCall: InitMedia failed... new state = left");
                    } catch (MediaEngineException e) {
                        solver.reject(e);
                    }
                    return;
                } else {
                    // On success the JOINING state is published before the server is contacted.
                    mEventBus.post(new ConferenceStateEvent(conference, conference.getState()));
                }

                // The request declares an Android device and whether the user joins as a listener.
                Call<ResumeConference> call = conferenceAccess.join(conferenceId, new JoinParameters(DeviceType.ANDROID, information.isListener()));

                HttpHelper.enqueue(call, new HttpHelper.HttpCallback<ResumeConference>() {
                    @Override
                    public void onSuccess(@NonNull ResumeConference object,
                                          @NonNull Response<ResumeConference> response) {
                        // The server may return a different id or alias; this stores them on the
                        // information for the returned id.
                        ConferenceService.this.createOrSetConferenceWithParams(
                                object.getConferenceId(),
                                object.getConferenceAlias()
                        );

                        // Called again after the server accepts; if an engine already exists it
                        // returns true at once.
                        initMedia(information.isListener());

                        String current_prefix = ConferenceService.this.ConferenceConfigurations.automaticTelecomModePrefix;
                        // Telecom detection is attempted only when a non-empty prefix was read
                        // from the manifest; TextUtils.isEmpty covers null.
                        boolean automatic_telecom = null != current_prefix && !TextUtils.isEmpty(current_prefix);
                        Log.d(TAG, "onSuccess: trying to join conference, will an attempt to be telecom be made ? " + automatic_telecom);
                        ConferenceInformation current = getCurrentConference();
                        if (null != current) {
                            // Example: prefix "tel-" with alias "tel-42" turns telecom mode on,
                            // while alias "room" leaves it to the app to set.
                            if (automatic_telecom
                                    && !TextUtils.isEmpty(object.getConferenceAlias())
                                    && object.getConferenceAlias().startsWith(current_prefix)) {
                                Log.d(TAG, "onSuccess: the conference is now in telecom mode");
                                current.setTelecomMode(true);
                            } else {
                                Log.d(TAG, "onSuccess: the prefix does not match - if the telecom mode is required, it must be done programmatically at this point");
                            }
                            // JOINED is set before onConferenceResumedInternal, whose state event
                            // then carries it.
                            current.setConferenceState(ConferenceState.JOINED);
                        }

                        // The same solver is passed on, so the join resolves only after any
                        // initial offer has been answered.
                        onConferenceResumedInternal(object, solver);
                    }

                    @Override
                    public void onFailure(@NonNull Throwable throwable, @Nullable Response<ResumeConference> response) {
                        // Network and server failures undo the join in the same way as a media
                        // failure.
                        setIsInConference(false);
                        information.setConferenceState(ConferenceState.LEFT);
                        closeMedia();

                        Conference conference = information.getConference();
                        ConferenceStateEvent event = new ConferenceStateEvent(conference, conference.getState());
                        getEventBus().post(event);

                        // An HttpException is wrapped into a ServerErrorException with origin
                        // JOIN; any other throwable is rejected as it is.
                        if (throwable instanceof HttpException) {
                            try {
                                throw new ServerErrorException(
                                        ((HttpException) throwable).error,
                                        ServerErrorOrigin.JOIN
                                );
                            } catch (Throwable e) {
                                solver.reject(e);
                            }
                        } else {
                            solver.reject(throwable);
                        }
                    }
                });
            }
        });
    }


    /**
     * Completes a successful join. It adopts the server's conference id and alias, loads the
     * participants, routes audio to the phone, posts the state, and replays each participant as an
     * added user. If the server sent an SDP description or candidates, it answers them before
     * resolving.
     */
    private void onConferenceResumedInternal(@NonNull final ResumeConference object, @NonNull final Solver<Conference> solver) {
        // The server id becomes current even if it differs from the id the join was started with.
        mConferenceId = object.getConferenceId();

        ConferenceInformation information = getCurrentConference();
        Conference conference = information.getConference();

        conference.setConferenceId(object.getConferenceId());
        // The alias is first set to the id and then replaced by the server alias when there is
        // one, so the conference always has an alias.
        conference.setConferenceAlias(object.getConferenceId());
        if (null != object.getConferenceAlias())
            conference.setConferenceAlias(object.getConferenceAlias());

        // The server participants are converted into the conference's user records before the
        // per-participant replay below.
        information.participantsToConferenceUsers(object.getParticipants());

        setIsInConference(true);

        // Audio is routed to the phone on every resume, whatever the route was before.
        CalvofenSdk.audio().setAudioRoute(AudioRoute.ROUTE_PHONE);

        mEventBus.post(new ConferenceStateEvent(conference, conference.getState()));

        List<Participant> participants = object.getParticipants();

        // -1 appears only in the log, to tell a null participant list from an empty one.
        int participantsSize = null != participants ? participants.size() : -1;
        Log.d(TAG, "onConferenceResumedInternal: resuming with participants ? " + participants + " " + participantsSize);
        if (null != participants) {
            // Each participant passes through onUserAddedOrUpdated with added set to true, so
            // known users get their info refreshed and the app receives user events.
            for (Participant participant : participants) {
                Log.d(TAG, "onConferenceResumedInternal: call onUserAddedOrUpdated " + participant);
                onUserAddedOrUpdated(
                        conference.getId(),
                        participant.getParticipantId(),
                        participant.getUserInfos(),
                        ConferenceUserStatus.fromString(participant.getStatus()), true);
            }
        }
        // With neither a description nor candidates there is nothing to negotiate, and the join
        // resolves at once.
        if (null == object.getCandidates() && null == object.getDescription()) {
            Log.d(TAG, "onConferenceResumedInternal: candidates + description");
            solver.resolve(conference);
        } else {
            Log.d(TAG, "onConferenceResumedInternal: having candidates and description");
            UserInfo userInfo = CalvofenSdk.session().getUserInfo();
            // Empty defaults satisfy handleAnswer's non-null parameters when there is no session
            // user info.
            String nickname = "";
            String externalId = "";
            String avatarUrl = "";
            String userId = "";

            if (null != userInfo) {
                // The stored preference id may be null even when user info exists; the call below
                // then substitutes an empty string.
                userId = CalvofenPreferences.id();
                nickname = userInfo.getName();
                externalId = userInfo.getExternalId();
                avatarUrl = userInfo.getAvatarUrl();
            }

            // The own offer is answered as master with device "ANDROID". The join resolves with
            // this conference once the answer is posted.
            handleAnswer(object.getConferenceId(),
                    null != userId ? userId : "", externalId, nickname, avatarUrl,
                    "ANDROID", true,
                    object.getDescription(), object.getCandidates()
            ).then(new PromiseExec<Conference, Object>() {
                @Override
                public void onCall(@Nullable Conference result, @NonNull Solver<Object> s) {
                    solver.resolve(conference);
                }
            }).error(new ErrorPromise() {
                @Override
                public void onError(@NonNull Throwable error) {
                    error.printStackTrace();
                    // Answer failures are reported to ExceptionManager and then reject the join.
                    ExceptionManager.sendException(error);
                    solver.reject(error);
                }
            });
        }
    }

    /**
     * Obtain the users invited to the given conference
     *
     * @param conferenceId the conference id to fetch
     * @return a promise that contains the information from the server
     */
    @NonNull
    public Promise<ConferenceUsersInvitedResult> getInvitedUsers(@NonNull String conferenceId) {
        // Reads the invited users from the status endpoint through the information for the given
        // id.
        return new GetConferenceStatus(
                this,
                CalvofenSdk.mediaDevice(),
                outConferenceAccess,
                getConferenceInformation(conferenceId),
                getEventBus()).createPromise();
    }

    /**
     * Leave a conference
     *
     * @return the promise that will wait for the status to be either success or not.
     */
    @NonNull
    public Promise<Boolean> leave() {
        // Works on the current conference information, which is null when no conference is set.
        return new LeavePromise(
                this, CalvofenSdk.mediaDevice(), conferenceAccess,
                getCurrentConference(),
                getEventBus())
                .createPromise();
    }

    /**
     * Will be called internally when an invitation is received
     *
     * @param invitationReceivedEvent the received invitation
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final InvitationReceivedEvent invitationReceivedEvent) {
        // Turns a server invitation into a local notification and an IncomingCallEvent. It ignores
        // invitations for the current conference, records the inviter, then fetches the conference
        // status to find who invited and fill the notification fields.
        String conferenceId = invitationReceivedEvent.conferenceId;
        if (null == conferenceId && null != invitationReceivedEvent.conference) {
            conferenceId = invitationReceivedEvent.conference.getConferenceId();
        }

        Log.d(TAG, "onEvent: current mConferenceId " + mConferenceId + " vs " + invitationReceivedEvent.conferenceId + " vs " + conferenceId);

        // An invitation to the conference already selected is dropped, so joining never notifies
        // the user about their own conference.
        if (null != mConferenceId && mConferenceId.equals(conferenceId)) {
            Log.d(TAG, "onEvent: receiving invitation for our conference, we prevent this");
            return;
        }

        // An empty key is used when no id is known, so the lookup still returns an information
        // object.
        final ConferenceInformation information =
                getConferenceInformation(null != conferenceId ? conferenceId : "");
        // Invitations carrying the own user id are acted on only for scheduled conferences.
        boolean is_own_user = invitationReceivedEvent.userId.equals(CalvofenPreferences.id());
        ConferenceType type = null != invitationReceivedEvent.conference
                ? ConferenceType.fromId(invitationReceivedEvent.conference.getConferenceType()) : null;

        if (isLive() && null != getConferenceId() && getConferenceId().equals(conferenceId)) {
            Log.d(TAG, "onEvent: receiving invitation for the same conference, invalidate the call");
            return;
        }

        if (!is_own_user || ConferenceType.SCHEDULED.equals(type)) {
            InvitationReceivedEvent.UserInviter user_inviter = invitationReceivedEvent.getInviter();
            List<Invitation> invitations = invitationReceivedEvent.invitations;

            // A one-element array lets the anonymous callback below replace the inviter chosen
            // here.
            final User[] inviter = {null};

            // The inviter is recorded only when both its user id and its external id are present;
            // it is added to the last-invitation list and its external id is cached by user id.
            if (null != user_inviter && null != user_inviter.externalId && null != user_inviter.userId) {
                Log.d(TAG, "onEvent: Invitation with inviter " + user_inviter.userId + " " + user_inviter.externalId);
                UserInfo userInfo = new UserInfo(user_inviter.nickName, user_inviter.externalId, user_inviter.externalAvatarUrl);
                User user = new User(user_inviter.userId, userInfo);
                inviter[0] = user;
                information.getLastInvitationReceived().add(user);
                information.getUserIdsCached().put(user_inviter.userId, user_inviter.externalId);
            } else {
                Log.d(TAG, "onEvent: Invitation with invalid inviter");
            }

            // The status request runs asynchronously. Its failure is only printed, so no
            // notification is shown.
            getConferenceStatus(conferenceId)
                    .then(new PromiseExec<ConferenceStatusResult, Object>() {
                        @Override
                        public void onCall(@Nullable ConferenceStatusResult result, @NonNull Solver<Object> internal_solver) {
                            Log.d(TAG, "onSuccess: " + result);

                            // Nothing is notified when the status lists no conference users.
                            if (result.getConferenceUsers().size() > 0) {
                                Log.d(TAG, "onEvent: users " + result.getConferenceUsers().size());

                                String externalId = null;

                                // Server participants plus the recorded inviters form the pool
                                // that findUsersMatching filters against the own id.
                                List<User> merged_list = new ArrayList<>();
                                for (SdkParticipant participant : result.participants) {
                                    merged_list.add(new User(participant));
                                }
                                merged_list.addAll(getLastInvitationUsers());

                                List<User> list = ConferenceUtils.findUsersMatching(currentUserOrEmpty(), merged_list);

                                // The search stops taking matches once an external id is found or
                                // when there is no information. The first listed user becomes the
                                // inviter if none was recorded.
                                for (User conferenceUser : list) {
                                    String currentUserId = conferenceUser.getId();

                                    if (null != externalId || null == information) {
                                        continue;
                                    }

                                    String own_external_id = conferenceUser.getUserInfo().getExternalId();
                                    String cached_external = information.getUserIdsCached().get(currentUserId);

                                    Log.d(TAG, "onEvent: " + currentUserId + " " + own_external_id + " " + cached_external);

                                    if (null == inviter[0]) {
                                        inviter[0] = conferenceUser;
                                    }

                                    // Users whose external id is set and differs from their user
                                    // id are skipped.
                                    if (null == currentUserId
                                            || (null != own_external_id && !currentUserId.equals(own_external_id))) {
                                        continue;
                                    }

                                    // The assignment inside the condition replaces own_external_id
                                    // with the cached value; only a cache miss skips the user.
                                    // Example: id "u1" with cache {"u1":"ext1"} gives externalId
                                    // "ext1".
                                    if (null == (own_external_id = cached_external)) {
                                        continue;
                                    }

                                    externalId = cached_external;
                                }

                                // With an inviter but no cached external id, the inviter's user id
                                // is used as the external id.
                                if (null != inviter[0] && null == externalId) {
                                    externalId = inviter[0].getId();

                                    Log.d(TAG, "externalId is null, setting it to userId");
                                }

                                // The keys are read by InvitationBundle. Each field falls back to
                                // an empty string when there is no inviter or the value is null.
                                Map<String, String> mapData = new HashMap<>();
                                mapData.put("UserId", null != inviter[0] ? inviter[0].getId() : "");
                                mapData.put("DisplayName", null != inviter[0] ? inviter[0].getUserInfo().getName() : "");
                                mapData.put("NotifType", null != result.getType() ? result.getType() : "");
                                mapData.put("ExternalId", null != inviter[0] ? externalId : "");
                                mapData.put("AvatarUrl", null != inviter[0] ? inviter[0].getUserInfo().getAvatarUrl() : "");
                                mapData.put("ConfId", null != result.conferenceId ? result.conferenceId : "");

                                // The notification is shown only when a notification service is
                                // available; the IncomingCallEvent is posted either way.
                                NotificationService service = CalvofenSdk.notification();

                                if (null != service) {
                                    service.onInvitationReceived(context, new InvitationBundle(mapData));
                                }

                                mEventBus.post(new IncomingCallEvent(result.conferenceId));
                            }
                        }
                    }).error(new ErrorPromise() {
                public void onError(@NonNull Throwable error) {
                    error.printStackTrace();
                }
            });
        }
    }

    /**
     * Occurs when someone created the conference
     *
     * @param ownConferenceStartedEvent the creation event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final OwnConferenceCreated ownConferenceStartedEvent) {
        // The created conference becomes current before its infos are stored, so getConference
        // below finds its information.
        if (null != ownConferenceStartedEvent.conferenceInfos) {
            mConferenceId = ownConferenceStartedEvent.conferenceInfos.getConferenceId();
        }
        Conference conference = getConference();
        if (null != conference)
            conference.setConferenceInfos(ownConferenceStartedEvent.conferenceInfos);
    }

    /**
     * When a renegotiation pop
     *
     * @param renegociationEndedEvent the renegotiation event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final RenegociationEndedEvent renegociationEndedEvent) {
        // Only logs the renegotiation details; it changes no state.
        Log.d(TAG, "onEvent: Renegociation "
                + renegociationEndedEvent.getConferenceId()
                + " " + renegociationEndedEvent.getType()
                + " " + renegociationEndedEvent.getAnswerReceived()
                + " " + renegociationEndedEvent.getOfferSent()
        );
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final OfferCreated offerCreated) {
        // Answers an offer from another participant, but only for the current conference.
        Conference conference = getConference();
        String id = null != conference ? conference.getId() : null;

        // Offers for any other conference id, or when no conference is current, are only logged.
        if (null != id && id.equals(offerCreated.getConferenceId())) {
            User participant = findUserById(offerCreated.getUserId());
            // An unknown offerer is added with the info from the offer, and UserAddedEvent is
            // posted before answering so the app knows the user before its stream arrives.
            if (null == participant) {
                participant = new User(offerCreated.getUserId(),
                        new UserInfo(offerCreated.getName(), offerCreated.getExternalId(), offerCreated.getAvatarUrl()));

                Log.d(TAG, "run: WARNING obtained OfferCreated for user which did not existed " + participant);
                conference.updateUser(participant);
                mEventBus.post(new UserAddedEvent(conference, participant));
            }

            // The offer's own device and master flag are passed through. Failures are printed and
            // reported to ExceptionManager without a bus event.
            handleAnswer(
                    offerCreated.getConferenceId(), offerCreated.getUserId(),
                    offerCreated.getExternalId(), offerCreated.getName(), offerCreated.getAvatarUrl(),
                    offerCreated.getDevice(), offerCreated.isMaster(), offerCreated.getDescription(), offerCreated.getCandidates())
                    .then(new PromiseExec<Conference, Object>() {
                        @Override
                        public void onCall(@Nullable Conference result, @NonNull Solver<Object> solver) {
                            Log.d(TAG, "onCall: answer called, result is " + result + " " + offerCreated.getUserId() + " " + CalvofenPreferences.id());
                        }
                    }).error(new ErrorPromise() {
                @Override
                public void onError(@NonNull Throwable error) {
                    error.printStackTrace();
                    ExceptionManager.sendException(error);
                }
            });
        } else {
            Log.d(TAG, "onEvent: OfferCreated for another conference");
        }
    }

    /**
     * Occurs when someone join the conference
     *
     * @param participantAdded the event that occures when a user has been added
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final ParticipantAdded participantAdded) {
        // A join event sets added to true, so the user's info is replaced by the name, external id
        // and avatar it carries.
        onUserAddedOrUpdated(participantAdded.conferenceId, participantAdded.userId,
                new UserInfo(participantAdded.name, participantAdded.externalId, participantAdded.avatarUrl),
                ConferenceUserStatus.fromString(participantAdded.status), true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final ParticipantUpdated participantUpdated) {
        // The status goes through fromString, as for ParticipantAdded.
        onUserAddedOrUpdated(participantUpdated.conferenceId, participantUpdated.userId, null, ConferenceUserStatus.fromString(participantUpdated.status), false);
    }

    /**
     * Applies a status change for one user. It finds or creates the user in the conference for the
     * given id, updates the status and the conference state, cancels the timeout on a remote
     * CONNECTING, drops the streams and the peer on DECLINE or LEFT, and, unless the telecom
     * timeout has fired, runs the telecom check and posts UserAddedEvent or UserUpdatedEvent.
     */
    private void onUserAddedOrUpdated(@NonNull String conferenceId, @NonNull String userId, @Nullable UserInfo userInfo, @NonNull ConferenceUserStatus status, boolean added) {
        boolean known_user = false;

        MediaEngine media = CalvofenSdk.mediaDevice().getMedia();

        Conference conference = null;

        // This lookup in the current conference is replaced below by the lookup in the conference
        // for the event's id.
        User user = findUserById(userId);
        // Declared non-null, so the event's own conference is always the one searched and changed.
        ConferenceInformation information = getConferenceInformation(conferenceId);
        if (null != information) {
            conference = information.getConference();
            user = conference.findUserById(userId);

            // A known user leads to UserUpdatedEvent, an unknown one to UserAddedEvent.
            if (null != user) {
                known_user = true;
                // Info is replaced only on add events that carry it; updates never change names or
                // avatars.
                if (added && null != userInfo) {
                    user.setUserInfo(userInfo);
                }
            } else {
                // A user first seen through an update is created with null info.
                user = new User(userId, userInfo);
                conference.updateUser(user);
            }
        }

        // The status must be applied before updateConferenceFromUsers, which reads it through
        // hasParticipants.
        if (null != user) {
            user.updateStatus(status);
        }

        // We update the conference user status
        updateConferenceFromUsers();

        switch (status) {
            // A remote user connecting counts as the participant arriving, which cancels the
            // telecom waiting timer.
            case CONNECTING:
                if (null != user && !user.getId().equals(CalvofenSdk.session().getUserId())) {
                    Log.d(TAG, "Cancelling timeout timer from user connecting");
                    removeTimeoutCallbacks();
                }
                break;
            // Declining and leaving are handled alike here: every stream the user had is dropped
            // and the peer connection is removed from the engine.
            case DECLINE:
            case LEFT:
                if (null != media && null != user) {
                    //remove all streams related to the current user
                    user.streamsHandler().removeAllStreams();
                    Log.d(TAG, "In mConference user with id: " + user + " status updated to " + status);
                    // The peer is removed only when an engine exists.
                    media.removePeer(userId);
                }
                break;
            default:
                Log.d(TAG, "status not managed updated to " + status);
        }

        // Once the waiting timeout has fired, no telecom leave and no user events are issued from
        // here.
        boolean timeout_triggered = null != timeoutRunnable && timeoutRunnable.isTriggered();

        if (!timeout_triggered) {
            switch (status) {
                case LEFT:
                    checkForTelecomEvent(conference.getId(), user.getId());
                    break;
                case DECLINE:
                    // A remote decline triggers the telecom check and posts UserUpdatedEvent, then
                    // returns, skipping the second state update and the event below.
                    if (!userId.equals(CalvofenSdk.session().getUserId())) {
                        Log.d(TAG, "Conference user with id: " + userId + " declined the call");
                        checkForTelecomEvent(conferenceId, userId);
                        mEventBus.post(new UserUpdatedEvent(conference, user));
                        return;
                    }
                    checkForTelecomEvent(conference.getId(), user.getId());
                    break;
                default:
                    break;
            }

            // Recomputed again after the telecom check, since leaving can change the participants.
            updateConferenceFromUsers();

            if (known_user) {
                mEventBus.post(new UserUpdatedEvent(conference, user));
            } else {
                mEventBus.post(new UserAddedEvent(conference, user));
            }
        }
    }

    /**
     * In telecom mode, a two-party call ends for this user once another user leaves or declines.
     * The check acts only on the current conference and ignores events about the own user or an
     * empty id.
     */
    private void checkForTelecomEvent(String conferenceId, String userId) {
        ConferenceInformation current = getCurrentConference();
        Log.d(TAG, "checkForTelecomEvent: having currentConference ? " + current);
        // Outside telecom mode, or with no current conference, it only logs.
        if (null != current && current.isTelecomMode()) {
            Conference conference = current.getConference();
            if (null != conferenceId && conferenceId.equals(conference.getId())) {
                String own_user_id = CalvofenPreferences.id();

                // Example: own id "me" and userId "peer" in the current conference lead to
                // leave(); userId "me" or "" does not.
                if (!TextUtils.isEmpty(userId) && null != own_user_id && !own_user_id.equals(userId)) {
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

    /**
     * Conference has been destroyed
     *
     * @param pushConferenceDestroyed the destruction event
     */
    @Subscribe(threadMode = ThreadMode.MAIN, priority = 999)
    public void onEvent(final ConferenceDestroyedPush pushConferenceDestroyed) {
        // Priority 999 lets this run before lower-priority subscribers of the same event, so the
        // local teardown happens first.
        onEndOrDestroyed(pushConferenceDestroyed.conferenceId, ConferenceState.DESTROYED);
    }

    /**
     * Conference has ended
     *
     * @param conferenceEnded the end event
     */
    @Subscribe(threadMode = ThreadMode.MAIN, priority = 999)
    public void onEvent(final ConferenceEnded conferenceEnded) {
        // Same handling as destruction, but ENDED is recorded.
        onEndOrDestroyed(conferenceEnded.conferenceId, ConferenceState.ENDED);
    }

    private void onEndOrDestroyed(@Nullable String eventConferenceId, ConferenceState state) {
        // The id stored on the current conference takes precedence when it is non-empty, so events
        // are matched against the server's id.
        String currentConferenceId = mConferenceId;
        ConferenceInformation information = getCurrentConference();
        if (null != information && !TextUtils.isEmpty(information.getConference().getId())) {
            currentConferenceId = information.getConference().getId();
        }

        // TextUtils.isEmpty treats null as empty, so an event without an id never matches.
        // Information is non-null past this guard, because a current id implies current
        // information.
        if (TextUtils.isEmpty(currentConferenceId) || !currentConferenceId.equals(eventConferenceId)) {
            Log.d(TAG, "onEvent: another conference has ended");
            return;
        }

        // closeMedia then sets the information to LEFT when an engine exists, but the event below
        // still carries the given state.
        information.setConferenceState(state);

        // Closing media also clears mConferenceId and the in-conference flag, so no conference
        // remains current afterwards.
        closeMedia();
        Conference conference = information.getConference();

        mEventBus.post(new ConferenceStateEvent(conference, state));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final QualityUpdated qualityUpdated) {
        // Each reported user that is in the current conference gets its quality updated and its
        // own event; unknown ids are skipped.
        for (ConferenceUser user : qualityUpdated.user) {
            User current = findUserById(user.getUserId());
            if (null != current) {
                current.setQuality(user.getQuality());
                mEventBus.post(new ConferenceUserQualityUpdatedEvent(current));
            }
        }
    }

    //////////////////////////////////////////////
    ////                                      ////
    //// Inversion of Control Related methods ////
    ////                                      ////
    //////////////////////////////////////////////

    @NoDocumentation
    @NonNull
    protected User createConferenceUser(final String userId, final String device, final UserInfo userInfos) {
        // Builds the User from the id and info only.
        return new User(userId, userInfos);
    }

    @NoDocumentation
    protected void setConference(@NonNull Conference conference) {
        // The new id is set first, so getCurrentConference returns the information for this
        // conference, which then receives it.
        mConferenceId = conference.getId();

        ConferenceInformation current = getCurrentConference();
        current.setConference(conference);
    }

    @NoDocumentation
    protected void setConferenceAlias(String alias) {
        // Changes the alias of the current conference.
        Conference conference = getConference();
        conference.setConferenceAlias(alias);
    }

    @NoDocumentation
    protected boolean isSDK() {
        // Always true for this service.
        return true;
    }

    @NoDocumentation
    protected Promise<Integer> answer(final String userId, final SdpMessage sdpMessage) {
        // Posts one SDP answer for a peer in the current conference. It rejects with
        // NotInConferenceException when no conference id is set, and with
        // ParticipantAddedErrorEventException for a null message or a failed post.
        return new Promise<>(new PromiseSolver<Integer>() {
            @Override
            public void onCall(@NonNull final Solver<Integer> solver) {
                try {
                    // The id is read when the promise runs, so a conference that was closed in the
                    // meantime rejects here.
                    if (null == mConferenceId) {
                        throw new NotInConferenceException();
                    }
                } catch (NotInConferenceException e) {
                    solver.reject(e);
                    return;
                }

                try {
                    // A null message, possible when the engine's answer callback sends null, is
                    // reported as "Invalid message".
                    if (null == sdpMessage) {
                        ParticipantAddedErrorEvent event = new ParticipantAddedErrorEvent("Invalid message");
                        throw new ParticipantAddedErrorEventException(event);
                    }
                } catch (ParticipantAddedErrorEventException e) {
                    solver.reject(e);
                    return;
                }

                Log.d("SDKMEDIA", "answer: peer := " + userId + " message := " + sdpMessage);

                // The answer is posted under the current conference id, not an id taken from the
                // message.
                Call<ResponseBody> answer = mediaAccess.answerConference(
                        mConferenceId,
                        userId,
                        sdpMessage.getDescription()
                );

                HttpHelper.enqueue(answer, new HttpHelper.HttpCallback<ResponseBody>() {
                    @Override
                    public void onSuccess(@NonNull ResponseBody body,
                                          @NonNull Response<ResponseBody> response) {
                        try {
                            // Only 200 counts as success. A response with any other code that
                            // reaches onSuccess, such as 204, rejects with the code as its
                            // message.
                            if (response.code() != 200) {
                                ParticipantAddedErrorEvent event = new ParticipantAddedErrorEvent("" + response.code());
                                throw new ParticipantAddedErrorEventException(event);
                            }
                            solver.resolve(response.code());
                        } catch (ParticipantAddedErrorEventException e) {
                            solver.reject(e);
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Throwable throwable,
                                          @Nullable Response<ResponseBody> response) {
                        HttpException.dumpErrorResponse(response);
                        try {
                            // The error text comes from handleError on the throwable, after the
                            // error response has been dumped.
                            ParticipantAddedErrorEvent event = new ParticipantAddedErrorEvent(
                                    handleError(throwable)
                            );
                            throw new ParticipantAddedErrorEventException(event);
                        } catch (ParticipantAddedErrorEventException e) {
                            solver.reject(e);
                        }
                    }
                });
            }
        });
    }

    @NoDocumentation
    protected Promise<Conference> handleAnswer(@NonNull final String conferenceId, @NonNull final String userId,
                                               @NonNull final String externalId,
                                               @NonNull final String userName,
                                               @NonNull final String avatarUrl,
                                               @NonNull final String device,
                                               final boolean is_master,
                                               @NonNull final OfferDescription description,
                                               @NonNull final List<OfferCandidate> candidates) {
        // Builds and posts the answer to a peer's offer. It converts the description and
        // candidates, creates the answer on the worker pool, then makes sure the peer exists in
        // the conference with the given info, sets a default spatial position, posts the answer
        // and resolves with the conference.
        return new Promise<>(new PromiseSolver<Conference>() {
            @Override
            public void onCall(@NonNull final Solver<Conference> solver) {
                MediaSDK media = CalvofenSdk.mediaDevice().getMedia();
                try {
                    if (null == media) {
                        throw new MediaEngineException("handleAnswer media is null");
                    }
                } catch (MediaEngineException e) {
                    solver.reject(e);
                    return;
                }

                // Looked up by the offer's conference id, which creates or returns its entry.
                ConferenceInformation information = getConferenceInformation(conferenceId);
                information.getConference();

                // A mismatch with the current conference is only logged; the answer still goes
                // ahead.
                if (!conferenceId.equals(mConferenceId)) {
                    Log.d(TAG, "onCall: CONFERENCE IS NOT THE SAME ! ANSWER SHALL BE DISCARDED");
                }

                // The SSRC taken from the parsed description is what the engine receives for this
                // peer.
                SdpDescription descriptionSdp = new SdpDescription(description.type, description.sdp);

                List<SdpCandidate> sdpCandidates = new ArrayList<>();
                // Each candidate's m-line string is parsed to an int; a value that is not numeric
                // throws NumberFormatException while the promise is running.
                for (OfferCandidate candidate : candidates) {
                    Log.d(TAG, "onCall: sdpcandidate " + candidate.getMid() + " " + candidate.getmLine());
                    sdpCandidates.add(new SdpCandidate(candidate.getMid(),
                            Integer.parseInt(candidate.getmLine()),
                            candidate.getSdp()));
                }

                Log.d(TAG, "handleAnswer: offer := " + userId + " " + externalId);
                Log.d("SDKMEDIA", "handleAnswer: " + userId + " " + externalId + " " + descriptionSdp.ssrc);

                // Creates Answer for Peer
                createAnswerForPeerThreaded(media, userId, descriptionSdp.ssrc,
                        descriptionSdp, sdpCandidates, is_master).then(
                        new PromiseExec<SdpMessage, Object>() {
                            @Override
                            public void onCall(@Nullable final SdpMessage sdpMessage,
                                               @NonNull Solver<Object> internal_solver) {
                                // Any exception in this block, such as a missing current
                                // conference, rejects the promise instead of escaping the
                                // callback.
                                try {
                                    // If the current conference was cleared meanwhile, the offer's
                                    // conference id becomes current again.
                                    if (null == mConferenceId) {
                                        Log.d(TAG, "onMessage: INVALID CONFERENCE ID WHEN OFFER IS RECEIVED");
                                        mConferenceId = conferenceId;
                                    }

                                    final Conference conference = getConference();
                                    User participant = null;
                                    // The whole list is scanned, so if an id appears twice the
                                    // last matching user is used.
                                    for (User in_conf : conference.getUsers()) {
                                        if (null != in_conf.getId() && in_conf.getId().equals(userId)) {
                                            participant = in_conf;
                                        }
                                    }

                                    // The info passed in always replaces the participant's info,
                                    // even for a known participant.
                                    UserInfo infos = new UserInfo(userName, externalId, avatarUrl);

                                    if (null == participant) {
                                        participant = new User(userId, infos);
                                        conference.updateUser(participant);
                                    } else {
                                        participant.setUserInfo(infos);
                                    }

                                    // Every answered peer is placed at azimuth 0 and distance 0.5,
                                    // and this position is stored in the conference information as
                                    // well.
                                    setUserPosition(userId, 0d, 0.5d);

                                    // Resolves with the conference only after the server has
                                    // accepted the answer.
                                    answer(userId, sdpMessage).then(new PromiseExec<Integer, Object>() {
                                        @Override
                                        public void onCall(@Nullable Integer result, @NonNull Solver<Object> internal_solver) {
                                            Log.d(TAG, "onSuccess: " + result);
                                            solver.resolve(conference);
                                        }
                                    }).error(new ErrorPromise() {
                                        @Override
                                        public void onError(Throwable error) {
                                            if (error instanceof ParticipantAddedErrorEventException) {
                                                mEventBus.post(((ParticipantAddedErrorEventException) error).getEvent());
                                            } else {
                                                error.printStackTrace();
                                            }
                                            solver.reject(error);
                                        }
                                    });
                                } catch (Exception e) {
                                    // The log text does not match this branch; the exception
                                    // simply rejects the promise.
                                    Log.d(TAG, "onMessage: unlockPeerOperation" + e.getMessage());
                                    solver.reject(e);
                                }
                            }
                        }).error(new ErrorPromise() {
                    // Failures to build the answer reject without posting anything.
                    @Override
                    public void onError(@NonNull Throwable error) {
                        error.printStackTrace();
                        solver.reject(error);
                    }
                });
            }
        });
    }

    @NoDocumentation
    protected User updateConferenceParticipants(final String userId, final ConferenceUserStatus status) {
        // Changes only the status; no events are posted and the conference state is not
        // recomputed. Returns null for an unknown user or when no conference is current.
        User user = findUserById(userId);

        Conference conference = getConference();
        if (null == user || null == conference) {
            return null;
        }

        user.updateStatus(status);
        return user;
    }

    @NoDocumentation
    protected boolean initMedia(boolean isListener) {
        // Both the context and the stored user id must be present before media setup.
        Validate.notNull(mContext, "mContext");
        Validate.notNull(CalvofenPreferences.id(), "user id");

        // An existing engine is reused: the method returns true and skips all setup, including the
        // audio configuration.
        MediaEngine media = CalvofenSdk.mediaDevice().getMedia();

        if (null == media) {
            // A listener may join without the microphone permission. Anyone else without it gets
            // PermissionRefusedEvent and a false result, which the join turns into leaving.
            if (!isListener && !Validate.hasMicrophonePermissions(context)) {
                //we must have a mic!!!

                Log.d(TAG, "the app does not seem to have mic permission, disabling mic");
                mute(true);
                getEventBus().post(new PermissionRefusedEvent(PermissionRefusedEvent.Permission.MICROPHONE));
                return false;
            }

            // Only IllegalStateException and MediaEngineException turn into a false result; other
            // runtime exceptions propagate.
            try {
                AudioService audioService = CalvofenSdk.audio();
                MediaDeviceService mediaDeviceService = CalvofenSdk.mediaDevice();

                // Both services must exist before the engine is created.
                if (null == audioService || null == mediaDeviceService) {
                    throw new IllegalStateException("Invalid services state");
                }

                // Audio is enabled before the engine is created.
                audioService.enable(); //forced enabled

                // Video starts if the configuration defaults to it or if own video was already
                // requested for the current conference. The microphone is captured only for
                // non-listeners with permission.
                mediaDeviceService.createMedia(
                        this.context,
                        CalvofenPreferences.id(),
                        mediaStreamListener,
                        cameraEventsHandler,
                        ConferenceConfigurations.isDefaultVideo || isVideoOn(),
                        !isListener && Validate.hasMicrophonePermissions(this.context)
                );

                // Read back because createMedia sets the engine on the device service instead of
                // returning it.
                media = mediaDeviceService.getMedia();

                // Speaker mode, media route and audio focus are applied after the engine exists.
                audioService.setSpeakerMode(ConferenceConfigurations.isDefaultOnSpeaker);
                audioService
                        .unsetMediaRoute()
                        .requestAudioFocus();

                // The configured default mute state is applied to the new engine.
                if (null != media) {
                    if (ConferenceConfigurations.isDefaultMute) {
                        media.mute();
                    } else {
                        media.unMute();
                    }
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
                return false;
            } catch (MediaEngineException e) {
                e.printStackTrace();
                return false;
            }
        }

        return true;
    }

    @NoDocumentation
    protected void closeMedia() {
        // Teardown of the engine runs only when one exists, but the flag and the id are cleared in
        // every case.
        MediaSDK media = CalvofenSdk.mediaDevice().getMedia();
        if (null != media) {
            Conference conference = getConference();
            ConferenceInformation information = getCurrentConference();
            if (null != information) {
                // The current conference's video state, own-video request and screen share are
                // reset and its state becomes LEFT.
                mConferenceInformationHolder.setVideoState(information, VideoState.STOPPED);

                information.setRequestedOwnVideo(false);
                information.setScreenShareOn(false);
                information.setConferenceState(ConferenceState.LEFT);
            }

            // Each known peer is removed before the engine is released; an error here is logged
            // and the teardown continues.
            try {
                if (null != conference) {
                    for (User user : conference.getUsers()) {
                        if (null != user && null != user.getId())
                            media.removePeer(user.getId());
                    }
                }
            } catch (Exception ex) {
                Log.e(TAG, "Error", ex);
            }
            // Audio focus is given up and the audio service disabled, undoing what initMedia set
            // up.
            CalvofenSdk.audio()
                    .abandonAudioFocusRequest()
                    .setMediaRoute()
                    .disable();
            // The stream listener is unset after the release, on the engine reference read at the
            // start.
            CalvofenSdk.mediaDevice().releaseMedia();
            media.unsetStreamListener();
        }
        // Done even without an engine, so a failed join also leaves no current conference.
        setIsInConference(false);
        mConferenceId = null;
    }

    @NoDocumentation
    protected void removeTimeoutCallbacks() {
        // The runnable is marked canceled as well as removed from the handler queue. The reference
        // is kept so isTriggered can still be read.
        if (null != timeoutRunnable) {
            timeoutRunnable.setCanceled(true);
            handler.removeCallbacks(timeoutRunnable);
        }
    }

    @NoDocumentation
    protected void sendTimeoutCallbacks() {
        // -1 disables the timer. Otherwise a new runnable is scheduled after the configured delay;
        // the previous reference is replaced without being cancelled.
        if (ConferenceConfigurations.TelecomWaitingForParticipantTimeout != -1) {
            timeoutRunnable = new TimeoutRunnable(this,
                    mEventBus,
                    ConferenceConfigurations.TelecomWaitingForParticipantTimeout);
            handler.postDelayed(timeoutRunnable,
                    ConferenceConfigurations.TelecomWaitingForParticipantTimeout);
        }
    }

    @NoDocumentation
    protected CalvofenSdk getCalvofenSDK() {
        // Returns the SDK instance given to the constructor.
        return mSDK;
    }

    /**
     * Create a conference with the given parameters
     * if an existing conference exists, will set the value instead
     *
     * @param conferenceId    the backend conference id
     * @param conferenceAlias the optional backend alias of the conference
     * @return the information of the conference
     */
    @NonNull
    @NoDocumentation
    protected ConferenceInformation createOrSetConferenceWithParams(@NonNull String conferenceId, @Nullable String conferenceAlias) {
        // Returns the information for the id with the id stored on its conference. The alias is
        // overwritten only when a new one is given or none was stored.
        Log.d(TAG, "createOrSetConferenceWithParams: set conference id := " + conferenceId);

        ConferenceInformation information = getConferenceInformation(conferenceId);
        Conference conference = information.getConference();

        conference.setConferenceId(conferenceId);
        // A null alias never clears an existing one. Example: stored "room" with null given stays
        // "room"; nothing stored with null given stays null.
        if (null != conferenceAlias || null == conference.getAlias()) {
            conference.setConferenceAlias(conferenceAlias);
        }

        return information;
    }

    /**
     * Obtain the information of the current conference
     *
     * @return the current conference information, or null if no conference id is set
     */
    @Nullable
    public ConferenceInformation getCurrentConference() {
        // Every current-conference lookup goes through here, so a null id means no current
        // conference throughout the service.
        if (null == mConferenceId) return null;
        return getConferenceInformation(mConferenceId);
    }

    public boolean hasParticipants() {
        // True when the local side has streams or any user is ON_AIR; false without a conference.
        // This drives the participant state transitions.
        Conference current = getConference();
        if (null == current) return false;

        //we check if the local user has streams
        if (current.hasLocalStreams(false)) {
            return true;
        }

        return current.hasAny(ConferenceUserStatus.ON_AIR, false);
    }

    @NonNull
    @NoDocumentation
    public Context getContext() {
        return this.mContext;
    }


    @NonNull
    public ConferenceInformation getConferenceInformation(@NonNull String conferenceId) {
        // All conference information, current or not, is obtained through the holder by id.
        return mConferenceInformationHolder.getInformation(conferenceId);
    }

    @NoDocumentation
    void joinLock() {
        try {
            // Blocks until the lock is free. ReentrantLock lets the owning thread lock again, and
            // each lock then needs its own unlock.
            joinLock.lock();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @NoDocumentation
    void joinUnlock() {
        try {
            // The check is on any holder, not on the calling thread.
            if (joinLock.isLocked()) joinLock.unlock();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateConferenceFromUsers() {
        // Moves the conference state by participant presence: JOINED goes to FIRST_PARTICIPANT
        // once someone is present, FIRST_PARTICIPANT goes to NO_MORE_PARTICIPANT when everyone is
        // gone, and NO_MORE_PARTICIPANT goes back to FIRST_PARTICIPANT.
        ConferenceInformation information = getCurrentConference();
        ConferenceState state;
        if (null != information) {
            state = information.getConferenceState();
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
                // Other states, such as JOINING, LEFT or ENDED, are never changed here, so a
                // conference still joining does not jump ahead.
                default:
                    break;
            }
            state = information.getConferenceState();
        }
    }

    @Nullable
    private String getUserId() {
        // Null when there is no session service.
        SessionService session = CalvofenSdk.session();
        return null != session ? session.getUserId() : null;
    }

    /**
     * removes all conferences in the current memory
     */
    @NoDocumentation
    void clearConferencesInformation() {
        // Drops every stored conference information entry, the current one included.
        mConferenceInformationHolder.clearConferencesInformation();
    }

    @NoDocumentation
    public void moveConference(@NonNull String toKey, @NonNull ConferenceInformation conferenceInformation) {
        Log.d(TAG, "moveConference: change " + conferenceInformation.getConference().getId() + " to " + toKey);

        // Stores the information under toKey in the holder. Later lookups by toKey, including
        // getCurrentConference when mConferenceId equals toKey, then return it.
        mConferenceInformationHolder.moveConference(toKey, conferenceInformation);
    }

    private Promise<SdpMessage> createAnswerForPeerThreaded(
            @NonNull final MediaSDK media,
            @NonNull final String userId,
            final long ssrc,
            @NonNull final SdpDescription description,
            @NonNull final List<SdpCandidate> candidates,
            final boolean is_master) {

        // Runs the blocking answer creation on the pool. The promise settles from whatever thread
        // the engine calls the callback on.
        return new Promise<>(new PromiseSolver<SdpMessage>() {
            @Override
            public void onCall(@NonNull final Solver<SdpMessage> solver) {
                // Each call is a separate pool task, so answers for several peers can be built at
                // the same time.
                executorService.submit(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            media.createAnswerForPeer(
                                    userId,
                                    ssrc,
                                    description,
                                    candidates,
                                    is_master,
                                    new PendingPeerCallback() {
                                        @Override
                                        public void onMessage(@Nullable SdpMessage sdpMessage) {
                                            // Resolves with the engine's message even when it is
                                            // null; answer() then rejects with "Invalid message".
                                            solver.resolve(sdpMessage);
                                        }
                                    });
                        } catch (MediaEngineException e) {
                            // Only MediaEngineException is caught and turned into a rejection.
                            e.printStackTrace();
                            solver.reject(e);
                        }
                    }
                });
            }
        });
    }
}
