/*
 * Extends the media engine with peer signalling: it answers remote offers, collects ICE candidates
 * per peer and matches asynchronous engine callbacks to waiting operations. createAnswerForPeer
 * queues a job that applies the remote description and candidates, registers a pending ANSWER
 * operation and then asks the engine for an answer. onSessionCreated later unlocks that operation
 * with the produced SDP. onIceCandidateDiscovered stores candidates, and onIceGatheringComplete
 * releases a pending CANDIDATES operation. Pending operations live in one lock-guarded list, and
 * at most one equal operation can be pending at a time.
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
     * This pool is static, so every instance shares it, and each queued answer job runs on one of
     * its threads instead of the caller's thread.
     */
    private static ExecutorService CACHED_THREAD_POOL = Executors.newCachedThreadPool();
    /**
     * The default wait for a session description is 5 × 1000 = 5000 ms. Because the field is
     * static, setDescriptionTimeout changes it for all instances, but only for waits that start
     * afterwards.
     */
    private static long DescriptionTimeout = 1000L * 5L;

    //region Operations locks
    private static final Object mOperationLock = new Object();
    /**
     * Like mOperationLock, this lock is static, so candidate updates from all instances serialize
     * on it.
     */
    private static final Object mCandidateLock = new Object();
    //endregion

    @NonNull
    private SdpCandidates mPeerCandidates = new SdpCandidates();
    /**
     * Guarded by mOperationLock. Each entry waits for one result of a given type for a given peer
     * and is removed when a matching callback unlocks it.
     */
    @NonNull
    private List<PendingPeerOperation> mPeerOperations = new ArrayList<>();
    private final CalvofenLogger logger = new CalvofenLogger(this.getClass().getSimpleName());

    public static void setDescriptionTimeout(long timeout) {
        DescriptionTimeout = timeout;
    }

    /**
     * Reads and writes the engine-wide static context, so every engine instance shares the value.
     */
    public static Context context(){
        return MediaEngine.Context;
    }

    public static void setContext(@NonNull Context context){
        MediaEngine.Context = context;
    }

    public MediaSDK(@NonNull MediaEngineEnvironment environment, @NonNull Context context, @NonNull VideoCapturerProvider videoCapturerProvider, @NonNull StreamListener streamListener, boolean isDolbyVoice) {
        super(environment, context, videoCapturerProvider, streamListener, isDolbyVoice);
    }

    @Override
    protected void onEglBaseRecreated(@NonNull EglBase eglBase) {
        // Posts the new EglBase on the default EventBus so subscribers elsewhere learn that it was
        // replaced.
        EventBus.getDefault().post(new EglBaseRefreshEvent(eglBase));
    }

    @NonNull
    public Promise<SdpMessage> createAnswerForPeer(@NonNull String id, @NonNull PeerConnectionState connectionState, long stamp, @NonNull SdpDescription sdpDescription, @NonNull List<SdpCandidate> peerCandidates) {
        // The job goes through mQueue and then onto the thread pool. The promise settles only
        // through solver, either by reject or by the pending operation's callback.
        return mQueue.enqueue(solver -> CACHED_THREAD_POOL.submit(() -> {
            try {
                manageConnection(id, connectionState);
                // A non-null return is the engine's error text for a rejected remote description,
                // and null means the description was applied.
                String remote = setPeerDescription(
                        id, stamp,
                        sdpDescription.type, sdpDescription.sdp);
                if (null != remote) {
                    solver.reject(new RemoteDescriptionError(String.format("Unable set remote SDP for Peer: %s :: %s", id, remote)));
                    return;
                }

                checkMasterStream();

                for (SdpCandidate candidate : peerCandidates) {
                    setPeerCandidate(id, candidate.sdpMid, candidate.sdpMLineIndex, candidate.sdp);
                }

                // The ANSWER waiter is registered before createAnswer so that onSessionCreated
                // finds it when the engine delivers the answer. If an equal answer operation for
                // this peer is still pending, this call throws and the promise is rejected.
                WaitForSdpMessage(id, Type.ANSWER, solver::resolve);
                createAnswer(id);
            } catch (MediaEngineException exception) {
                solver.reject(new CreateAnswerError(String.format("Unable to create answer for Peer: %s %s", id, exception.getMessage())));
            }
        }));
    }

    @DeprecatedSince("3.6")
    @Deprecated
    public void addPeerFromAnswer(@NonNull String id, long stamp, @NonNull SdpDescription sdpDescription, @NonNull List<SdpCandidate> peerCandidates) throws MediaEngineException {
        // Runs the same remote-description and candidate steps as createAnswerForPeer, but
        // synchronously on the caller's thread. It throws instead of rejecting and creates no
        // answer.
        String remote = setPeerDescription(
                id, stamp,
                sdpDescription.type, sdpDescription.sdp
        );
        if (null != remote) {
            throw new RemoteDescriptionError(String.format("Unable set remote SDP for Peer: %s :: %s", id, remote));
        }

        checkMasterStream();

        for (SdpCandidate candidate : peerCandidates) {
            setPeerCandidate(id, candidate.sdpMid, candidate.sdpMLineIndex, candidate.sdp);
        }
    }


    public void onSessionCreated(@NonNull String id, @NonNull String type, @NonNull String sdp) {
        logger.d(String.format("Session description received for peer: %s with type: %s and SDP: %s", id, type, sdp));

        // An unrecognised type string yields null, and such descriptions are logged and dropped
        // without touching pending operations.
        final Type operationType = Type.fromString(type);
        if (operationType == null) {
            logger.w(String.format("Session description received from an unknown type: %s", type));
            return;
        }

        unlockPeerOperation(operationType, id, new SdpDescription(type, sdp));
    }

    public void onIceCandidateDiscovered(@NonNull String id, @NonNull SdpCandidate[] candidates) {
        logger.d(String.format("ICE candidate discovered for peer: %s with id", id));

        // The listener receives the candidates first, and they are then stored under the peer id
        // for onIceGatheringComplete to read.
        streamListener.onIceCandidateDiscovered(id, candidates);

        synchronized (mCandidateLock) {
            for (SdpCandidate candidate : candidates) {
                mPeerCandidates.add(id, candidate);
            }
        }
    }

    public void onIceGatheringComplete(@NonNull String id) {
        logger.d(String.format("ICE candidate gathering complete for peer: %s", id));

        List<SdpCandidate> candidates;
        synchronized (mCandidateLock) {
            candidates = mPeerCandidates.candidates(id);
        }
        // An empty list only triggers a warning, and the CANDIDATES operation is still unlocked
        // with no description.
        if (candidates.isEmpty()) {
            logger.w(String.format("No ICE candidate gathered for peer: %s", id));
        }
        unlockPeerOperation(Type.CANDIDATES, id, null);
    }

    public void unsetStreamListener() {
        // Replaces the listener with one whose methods do nothing, so later engine callbacks,
        // including onIceCandidateDiscovered above, are dropped instead of reaching the old
        // listener.
        streamListener = new StreamListener() {
            @Override
            public void onStreamAdded(@NonNull String id, @NonNull MediaStream stream) {

            }

            @Override
            public void onStreamUpdated(@NonNull String id, @NonNull MediaStream stream) {

            }

            @Override
            public void onStreamRemoved(@NonNull String id) {

            }

            @Override
            public void onScreenStreamAdded(@NonNull String id, @NonNull MediaStream stream) {

            }

            @Override
            public void onScreenStreamRemoved(@NonNull String id) {

            }

            @Override
            public void onShutdown() {

            }

            @Override
            public void onIceCandidateDiscovered(String id, @NonNull SdpCandidate[] sdpCandidate) {

            }

            @Override
            public void onPeerConnectionError(@Nullable String id, @NonNull Throwable throwable) {

            }

            @Override
            public void onDvcError(@NonNull String peer, @NonNull String message) {

            }

            @Override
            public void onPeerConnectionStatusChanged(@NonNull String id, @NonNull PeerConnection.PeerConnectionState peerConnectionState) {

            }
        };
    }
    ///////////////////////////////////////////////////////
    /// PRIVATE METHODS
    ///////////////////////////////////////////////////////

    private void manageConnection(@NonNull String peerId, @NonNull PeerConnectionState peerConnectionState) throws MediaEngineException {
        try {
            // Rewraps any engine failure as a CreatePeerConnectionError whose message adds the
            // peer id to the original message.
            managePeerConnection(peerId, peerConnectionState);
        } catch (MediaEngineException e) {
            throw new CreatePeerConnectionError(String.format("Unable to create connection with Peer: %s: %s", peerId, e.getMessage()));
        }
    }


    @NonNull
    private PendingPeerOperation createPeerOperation(@NonNull Type type, @NonNull String peerId) throws MediaEngineException {
        PendingPeerOperation pendingPeerOperation = new PendingPeerOperation(type, peerId);
        synchronized (mOperationLock) {
            // contains relies on PendingPeerOperation.equals, so an operation equal to one already
            // pending is refused instead of being queued twice.
            if (mPeerOperations.contains(pendingPeerOperation)) {
                throw new MediaEngineException(String.format("An operation of type: %s is already pending for peer: %s", type.name(), peerId));
            }
            mPeerOperations.add(pendingPeerOperation);
        }
        return pendingPeerOperation;
    }

    private void unlockPeerOperation(@NonNull Type type, @NonNull String peerId, @Nullable SdpDescription description) {
        logger.d("unlockPeerOperation: " + type + " " + peerId + " " + description);

        synchronized (mOperationLock) {
            boolean found = false;
            for (PendingPeerOperation operation : mPeerOperations) {
                logger.d("unlockPeerOperation: " + operation + " :: valid value ? " + (null == description));
                // Only the first operation whose tryUnlock accepts the result is removed. The
                // break right after remove also ends the for-each before its iterator can detect
                // the change and throw ConcurrentModificationException.
                if (operation.tryUnlock(type, peerId, description)) {
                    found = true;
                    mPeerOperations.remove(operation);
                    break;
                }
            }
            // A result with no matching waiter, for example a second answer after the first has
            // already been unlocked, is only logged.
            if (!found) {
                logger.w(String.format("No pending operation found for peer: %s with type: %s", peerId, type.name()));
            }
        }
    }

    private void WaitForSdpMessage(@NonNull String peerId, @NonNull Type type, @NonNull PendingPeerCallback listener) throws MediaEngineException {
        final PendingPeerOperation descriptionOperation = createPeerOperation(type, peerId);
        // The operation is already in mPeerOperations when its listener is set, and the timeout is
        // read from the static DescriptionTimeout at this moment.
        descriptionOperation.setListener(listener);
        descriptionOperation.waitOperation(DescriptionTimeout);
    }
}
