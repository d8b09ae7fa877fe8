/*
 * Extends the media engine with promise-based SDP negotiation for remote peers.
 * createAnswerForPeer goes through the engine queue and runs on a shared cached thread pool. It
 * sets up the peer connection, applies the remote description and candidates, registers a pending
 * ANSWER operation, and only then asks the engine to create the answer. Engine callbacks come back
 * through onSessionCreated and onIceGatheringComplete, which match and remove pending operations
 * under a static lock. ICE candidates are collected per peer under a second static lock. The
 * description timeout and the engine Context are static, so every instance shares them.
 */
package com.calvofen.sdk.media;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.android.media.MediaEngine;
import com.calvofen.android.media.MediaEngineEnvironment;
import com.calvofen.android.media.MediaStream;
import com.calvofen.android.media.SdpCandidate;
import com.calvofen.android.media.errors.CreateAnswerError;
import com.calvofen.android.media.errors.CreatePeerConnectionError;
import com.calvofen.android.media.errors.MediaEngineException;
import com.calvofen.android.media.errors.RemoteDescriptionError;
import com.calvofen.android.media.stream.StreamListener;
import com.calvofen.android.media.utils.PeerConnectionState;
import com.calvofen.android.media.utils.VideoCapturerProvider;
import com.calvofen.promise.Promise;
import com.calvofen.sdk.logger.CalvofenLogger;
import com.calvofen.sdk.media.peer.PendingPeerCallback;
import com.calvofen.sdk.media.peer.PendingPeerOperation;
import com.calvofen.sdk.media.peer.SdpCandidates;
import com.calvofen.sdk.media.peer.SdpDescription;
import com.calvofen.sdk.media.peer.SdpMessage;
import com.calvofen.sdk.media.peer.Type;
import com.calvofen.sdk.utils.DeprecatedSince;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.webrtc.EglBase;
import org.webrtc.PeerConnection;

public class MediaSDK extends MediaEngine {

    /**
     * A static cached pool shared by all instances; it creates threads on demand and reuses idle
     * ones for queued answer tasks.
     */
    private static ExecutorService CACHED_THREAD_POOL = Executors.newCachedThreadPool();

    /**
     * Static and not volatile: setDescriptionTimeout changes it for every instance. A wait that
     * has already started keeps the value that was passed to it.
     */
    private static long DescriptionTimeout = 5000;
    /**
     * Although the operation list and candidate store are per instance, these locks are static, so
     * instances also serialize against each other.
     */
    private static final Object mOperationLock = new Object();
    private static final Object mCandidateLock = new Object();

    public static void setDescriptionTimeout(long timeout) {
        DescriptionTimeout = timeout;
    }

    /**
     * Returns the engine-wide static Context, the same field that setContext writes.
     */
    public static Context context() {
        return MediaEngine.Context;
    }

    @NonNull
    private SdpCandidates mPeerCandidates = new SdpCandidates();
    @NonNull
    private List<PendingPeerOperation> mPeerOperations = new ArrayList<>();

    private final CalvofenLogger logger = new CalvofenLogger(this.getClass().getSimpleName());

    public MediaSDK(
            @NonNull MediaEngineEnvironment environment,
            @NonNull Context context,
            @NonNull VideoCapturerProvider videoCapturerProvider,
            @NonNull StreamListener streamListener,
            boolean supportDVC) {
        super(environment, context, videoCapturerProvider, streamListener, supportDVC);
    }

    /**
     * Posts the new EglBase as an EglBaseRefreshEvent on the default EventBus, so subscribers
     * learn that the base was recreated.
     */
    protected void onEglBaseRecreated(@NonNull EglBase base) {
        EventBus.getDefault().post(new EglBaseRefreshEvent(base));
    }

    @NonNull
    public Promise<SdpMessage> createAnswerForPeer(
            @NonNull String identifier,
            @NonNull PeerConnectionState configuration,
            long streamId,
            @NonNull SdpDescription description,
            @NonNull List<SdpCandidate> candidates
    ) {
        // The enqueue lambda only submits the work to the pool. The promise settles through solver
        // alone: by reject in this block, or by resolve when the matching answer unlocks the
        // pending operation.
        return mQueue.enqueue(solver -> CACHED_THREAD_POOL.submit(() -> {
            try {
                manageConnection(identifier, configuration);
                //add SdpDescription for this peer
                String error = setPeerDescription(identifier, streamId, description.type, description.sdp);
                // A non-null result from setPeerDescription is an error message. The promise is
                // rejected, and no candidates or answer are processed.
                if (null != error) {
                    solver.reject(new RemoteDescriptionError(String.format("Unable set remote SDP " +
                            "for Peer: %s :: %s", identifier, error)));
                    return;
                }
                checkMasterStream();
                //add SdpCandidates for this peer
                for (SdpCandidate candidate : candidates) {
                    // Candidates are applied only after the remote description, because WebRTC
                    // needs a remote description before it accepts ICE candidates.
                    super.setPeerCandidate(identifier, candidate.sdpMid, candidate.sdpMLineIndex, candidate.sdp);
                }
                //Listen to new SdpDescription triggering, so that we can get the answer
                WaitForSdpMessage(identifier, Type.ANSWER, description.oid, solver::resolve);
                //Create answer for this peer
                createAnswer(identifier);
            } catch (MediaEngineException e) {
                // Every MediaEngineException in the block ends up here, including
                // CreatePeerConnectionError and a duplicate pending ANSWER. Each is rewrapped as
                // CreateAnswerError with only the message kept.
                solver.reject(new CreateAnswerError("Unable to create answer for Peer: " +
                        identifier + " " + e.getMessage()));
            }
        }));
    }

    /**
     * The deprecated synchronous variant applies the description and candidates but neither
     * creates a connection nor waits for an answer. It throws RemoteDescriptionError instead of
     * rejecting a promise.
     */
    @Deprecated
    @DeprecatedSince("3.6")
    public void addPeerFromAnswer(
            @NonNull String identifier,
            long streamId,
            @NonNull SdpDescription description,
            @NonNull List<SdpCandidate> sdpCandidates
    ) throws MediaEngineException {
        //add SdpDescription for this peer
        String error = setPeerDescription(identifier, streamId, description.type, description.sdp);
        if (null != error) {
            throw new RemoteDescriptionError(String.format("Unable set remote SDP " +
                    "for Peer: %s :: %s", identifier, error));
        }
        checkMasterStream();
        //add SdpCandidates for this peer
        for (SdpCandidate candidate : sdpCandidates) {
            super.setPeerCandidate(identifier, candidate.sdpMid, candidate.sdpMLineIndex, candidate.sdp);
        }
    }

    /**
     * Engine callback for local descriptions. A type that Type.fromString cannot map (it returns
     * null) is only logged, and no pending operation is unlocked.
     */
    @Override
    public void onSessionCreated(@NonNull String peerId, @NonNull String type, @NonNull String sdp) {
        logger.d(String.format("Session description received for peer: %s with type: %s and SDP: %s", peerId, type, sdp));
        Type operationType = Type.fromString(type);
        if (null != operationType) {
            // For example, when the type maps to ANSWER, the operation that createAnswerForPeer
            // registered for this peer can match, and its listener is solver::resolve.
            unlockPeerOperation(
                    operationType,
                    peerId,
                    new SdpDescription(type, sdp)
            );
        } else {
            logger.w(String.format("Session description received from an unknown type: %s", type));
        }
    }

    @Override
    public void onIceCandidateDiscovered(@NonNull String peerId, @NonNull SdpCandidate[] candidates) {
        logger.d(String.format("ICE candidate discovered for peer: %s with id", peerId));
        //Call the listener
        streamListener.onIceCandidateDiscovered(peerId, candidates);
        //Register the candidate
        synchronized (mCandidateLock) {
            // Candidates reach the outside listener first, outside the lock; they are then stored
            // per peer under mCandidateLock.
            for (SdpCandidate candidate : candidates)
                mPeerCandidates.add(peerId, candidate);
        }
    }

    @Override
    public void onIceGatheringComplete(@NonNull String identifier) {
        logger.d(String.format("ICE candidate gathering complete for peer: %s", identifier));
        //warn when no candidate was gathered, the operation is unlocked in any case
        List<SdpCandidate> list;
        // Only the read is locked, and the emptiness check runs after the lock is released.
        synchronized (mCandidateLock) {
            list = mPeerCandidates.candidates(identifier);
        }
        // An empty list only logs a warning; the CANDIDATES unlock below happens either way.
        if (list.isEmpty()) {
            logger.w(String.format("No ICE candidate gathered for peer: %s", identifier));
        }
        // The value is null because the gathered candidates live in mPeerCandidates rather than in
        // a description.
        unlockPeerOperation(
                Type.CANDIDATES,
                identifier,
                null
        );
    }

    /**
     * Replaces the listener with one whose callbacks all do nothing. Later engine events still
     * update this class's own state but reach no outside listener.
     */
    public void unsetStreamListener() {
        streamListener = new StreamListener() {
            @Override
            public void onStreamAdded(@NonNull String identifier, @NonNull MediaStream stream) {

            }

            @Override
            public void onStreamUpdated(@NonNull String identifier, @NonNull MediaStream stream) {

            }

            @Override
            public void onStreamRemoved(@NonNull String streamId) {

            }

            @Override
            public void onScreenStreamAdded(@NonNull String streamId, @NonNull MediaStream stream) {

            }

            @Override
            public void onScreenStreamRemoved(@NonNull String streamId) {

            }

            @Override
            public void onShutdown() {

            }

            @Override
            public void onIceCandidateDiscovered(@NonNull String identifier, @NonNull SdpCandidate[] candidates) {

            }

            @Override
            public void onPeerConnectionError(@Nullable String identifier, @NonNull Throwable throwable) {

            }

            @Override
            public void onDvcError(@NonNull String identifier, @NonNull String error) {

            }

            @Override
            public void onPeerConnectionStatusChanged(@NonNull String identifier, @NonNull PeerConnection.PeerConnectionState state) {

            }
        };
    }

    /* iNTERNAL */

    /**
     * Create a new RTCPeerConnection for given peerId
     *
     * @throws MediaEngineException when the connection could not be managed
     */
    private void manageConnection(
            @NonNull String identifier,
            @NonNull PeerConnectionState configuration
    ) throws MediaEngineException {
        // Any engine failure is rethrown as CreatePeerConnectionError, with the peer id added to
        // the message.
        try {
            super.managePeerConnection(identifier, configuration);
        } catch (MediaEngineException e) {
            throw new CreatePeerConnectionError(
                    String.format(
                            "Unable to create connection with Peer: %s: %s",
                            identifier,
                            e.getMessage()
                    ));
        }
    }

    /**
     * Create a new pending operation
     *
     * @throws MediaEngineException when the same operation is already pending
     */
    @NonNull
    private PendingPeerOperation createPeerOperation(
            @NonNull Type type,
            @NonNull String id,
            @NonNull String identifier
    ) throws MediaEngineException {
        //Check that there is no pending operation of the same type for same peer
        PendingPeerOperation op = new PendingPeerOperation(type, id, identifier);
        // Duplicate detection relies on PendingPeerOperation.equals through contains. The check
        // and the add share one lock, so two threads cannot both register the same operation.
        synchronized (mOperationLock) {
            if (mPeerOperations.contains(op))
                throw new MediaEngineException(
                        String.format(
                                "An operation of type: %s is already pending for peer: %s",
                                type.name(),
                                identifier
                        ));
            //Register to the pending operations listener
            mPeerOperations.add(op);
        }
        return op;
    }

    /**
     * Try to unlock an operation using given peerId and description
     */
    private void unlockPeerOperation(
            @NonNull Type type,
            @NonNull String identifier,
            @Nullable SdpDescription value
    ) {
        logger.d("unlockPeerOperation: " + type + " " + identifier + " " + value);
        // The list is iterated and modified under the same lock. Breaking right after remove stops
        // the for-each before it can throw ConcurrentModificationException on the changed
        // ArrayList.
        synchronized (mOperationLock) {
            boolean found = false;
            for (PendingPeerOperation operation : mPeerOperations) {
                logger.d("unlockPeerOperation: " + operation + " :: valid value ? " + (null == value));
                if (operation.tryUnlock(type, identifier, value)) {
                    found = true;
                    mPeerOperations.remove(operation);
                    break;
                }
            }

            // An unmatched event is logged and dropped, not kept for a later registration. This is
            // why createAnswerForPeer registers its wait before calling createAnswer.
            if (!found) {
                logger.w(String.format("No pending operation found for peer: %s with type: %s", identifier, type.name()));
            }
        }
    }

    /**
     * Listen for a new description message, only process it if it matches the given type
     *
     * @throws MediaEngineException when the same operation is already pending
     */
    private void WaitForSdpMessage(
            @NonNull String identifier,
            @NonNull Type type,
            @NonNull String localId,
            @NonNull PendingPeerCallback listener
    ) throws MediaEngineException {
        // A duplicate throws here, before any listener is attached.
        PendingPeerOperation operation = createPeerOperation(type, localId, identifier);
        operation.setListener(listener);
        // The listener is set before waiting, so it is already in place whenever the operation is
        // unlocked.
        operation.waitOperation(DescriptionTimeout);
    }

    /**
     * call this if you need to change the context
     */
    public static void setContext(@NonNull Context context) {
        // Overwrites the static engine Context that context() returns for every instance.
        MediaEngine.Context = context;
    }
}
