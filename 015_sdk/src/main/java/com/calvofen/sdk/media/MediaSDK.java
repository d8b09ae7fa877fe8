/*
 * Bridges the media engine's asynchronous SDP and ICE callbacks to promise-returning peer
 * operations. Each public peer operation is enqueued on mQueue and then run on a shared cached
 * thread pool. The offer and answer steps register a PendingPeerOperation keyed by type and peer
 * before asking the engine for a description. onSessionCreated later finds that operation and
 * resolves the promise with the SDP; otherwise the operation's timeout resolves it with null.
 * Discovered ICE candidates are forwarded to the stream listener and kept per peer in
 * mPeerCandidates, and gathering completion unlocks a pending CANDIDATES operation.
 */
package com.calvofen.sdk.media;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.android.media.MediaEngine;
import com.calvofen.android.media.MediaEngineEnvironment;
import com.calvofen.android.media.MediaStream;
import com.calvofen.android.media.SdpCandidate;
import com.calvofen.android.media.errors.ClosePeerConnectionError;
import com.calvofen.android.media.errors.CreateAnswerError;
import com.calvofen.android.media.errors.CreateOfferError;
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
    public MediaSDK(@NonNull MediaEngineEnvironment environmentProvider,
                    @NonNull Context context,
                    @NonNull VideoCapturerProvider capturerProvider,
                    @NonNull StreamListener streamListener,
                    boolean isDolbyVoice) {
        super(environmentProvider, context, capturerProvider, streamListener, isDolbyVoice);
    }

    //region sdpCondidates proxy
    public void onSessionCreated(@NonNull String peer, @NonNull String type, @NonNull String sdp) {
        this.logger.d(String.format("Session description received for peer: %s with type: %s and SDP: %s", peer, type, sdp));

        // Type.fromString yields null for a type string it does not recognise; such descriptions
        // are only logged, and no pending operation is completed.
        Type resolvedType = Type.fromString(type);

        if (null != resolvedType) {
            // Completes the first pending operation whose type and peer match; that operation's
            // oid and state are stamped onto the description before it is delivered.
            unlockPeerOperation(resolvedType, peer, new SdpDescription(type, sdp));
        } else {
            this.logger.w(String.format("Session description received from an unknown type: %s", type));
        }
    }

    //endregion

    //region Interface SdpCandidates

    public void onIceCandidateDiscovered(@NonNull String peer,
                                         @NonNull SdpCandidate[] candidates) {
       this.logger.d(String.format("ICE candidate discovered for peer: %s with id", peer));
        // The listener sees the candidates before they are stored. After unsetStreamListener this
        // call reaches a no-op listener, while the candidates are still recorded.
        this.streamListener.onIceCandidateDiscovered(peer, candidates);
        //we backup new ICE candidate
        synchronized (MediaSDK.mCandidateLock) {
            // Runs under the static mCandidateLock, which is shared by all MediaSDK instances;
            // each candidate is appended under the peer's key in this instance's store.
            for (SdpCandidate candidate : candidates) {
                this.mPeerCandidates.add(peer, candidate);
            }
        }
    }

    public void onIceGatheringComplete(@NonNull String peer) {
        this.logger.d(String.format("ICE candidate gathering complete for peer: %s", peer));
        List<SdpCandidate> peerCandidates;

        synchronized (MediaSDK.mCandidateLock) {
            // Read under the same lock as the writes in onIceCandidateDiscovered; the list is used
            // here only to warn when no candidate was gathered.
            peerCandidates = this.mPeerCandidates.candidates(peer);
        }

        if (peerCandidates.isEmpty())
            this.logger.w(String.format("No ICE candidate gathered for peer: %s", peer));

        // A null description is passed, so a matching CANDIDATES operation completes with an
        // SdpMessage whose description is null and whose candidate list is empty.
        unlockPeerOperation(Type.CANDIDATES, peer, null);
    }

    public void unsetStreamListener() {
        // Replaces the listener with one whose callbacks all do nothing, so later engine events
        // such as discovered candidates are dropped instead of reaching the previous listener.
        this.streamListener = new StreamListener() {
            @Override
            public void onStreamAdded(@NonNull String peer, @NonNull MediaStream stream) {
                // Empty implementation
            }

            @Override
            public void onStreamUpdated(@NonNull String peer, @NonNull MediaStream stream) {
                // Empty implementation
            }

            @Override
            public void onStreamRemoved(@NonNull String peer) {
                // Empty implementation
            }

            @Override
            public void onScreenStreamAdded(@NonNull String peer, @NonNull MediaStream stream) {
                // Empty implementation
            }

            @Override
            public void onScreenStreamRemoved(@NonNull String peer) {
                // Empty implementation
            }

            @Override
            public void onShutdown() {
                // Empty implementation
            }

            @Override
            public void onIceCandidateDiscovered(String peer, @NonNull SdpCandidate[] candidates) {
                // Empty implementation
            }

            @Override
            public void onPeerConnectionError(@Nullable String peer, @NonNull Throwable error) {
                // Empty implementation
            }

            @Override
            public void onDvcError(@NonNull String participantId, @NonNull String error) {
                // Empty implementation
            }

            @Override
            public void onPeerConnectionStatusChanged(@NonNull String participantId, @NonNull PeerConnection.PeerConnectionState status) { }

            @Override
            public void onDnrStatusChanged(@NonNull String dnrStatus) { //NOSONAR
                //empty implementation
            }
        };
    }

    //endregion

    //region Interface Peer
    @NonNull
    public Promise<SdpMessage> createAnswerForPeer(@NonNull String peer,
                                                   @NonNull PeerConnectionState status,
                                                   long reconnectToken,
                                                   @NonNull SdpDescription offerSdpDescription,
                                                   @NonNull List<SdpCandidate> candidates) {
        // The enqueued step hands the work to the shared pool and settles promiseSolver from
        // there; every failure path below rejects before the answer is requested.
        return this.mQueue.enqueue(promiseSolver -> this.CACHED_THREAD_POOL.submit(() -> {
            try {
                // The answering side is set up with an empty ICE server list.
                manageConnection(peer, new PeerConnection.RTCConfiguration(new ArrayList<>()), status);

                // setRemoteDescription reports failure as a non-null message rather than an
                // exception, so the result is checked explicitly and the method returns early.
                String errorMessage = this.setRemoteDescription(peer, reconnectToken, offerSdpDescription.type, offerSdpDescription.sdp);
                if (null != errorMessage) {
                    promiseSolver.reject(new RemoteDescriptionError(String.format("Unable set remote SDP for Peer: %s :: %s", peer, errorMessage)));
                    return;
                }

                this.checkMasterStream();

                // Remote candidates are applied only after the remote offer is set, because they
                // refer to its media sections.
                for (SdpCandidate sdpCandidate : candidates)
                    this.setPeerCandidate(peer, sdpCandidate.sdpMid, sdpCandidate.sdpMLineIndex, sdpCandidate.sdp);

                // The wait must be registered before createAnswer. Otherwise a quick
                // onSessionCreated callback would find no pending operation, and the promise would
                // settle only on timeout, with null. WaitForSdpMessage returns at once; it throws
                // if an ANSWER wait for this peer is already pending, and that rejects the promise
                // below.
                WaitForSdpMessage(peer, Type.ANSWER, offerSdpDescription.oid, offerSdpDescription.state, promiseSolver::resolve);
                this.createAnswer(peer);
            } catch (MediaEngineException exception) {
                promiseSolver.reject(new CreateAnswerError(String.format("Unable to create answer for Peer: %s %s", peer, exception.getMessage())));
            }
        }));
    }

    @DeprecatedSince("3.6")
    @Deprecated
    public void addPeerFromAnswer(@NonNull String peer,
                                  long reconnectToken,
                                  @NonNull SdpDescription answerSdpDescription,
                                  @NonNull List<SdpCandidate> candidates) throws MediaEngineException {

        // This synchronous variant of the answer path neither goes through mQueue nor creates a
        // pending operation, and its failures are thrown to the caller.
        String errorMessage = this.setRemoteDescription(peer, reconnectToken, answerSdpDescription.type, answerSdpDescription.sdp);

        if (null != errorMessage) {
            throw new RemoteDescriptionError(String.format("Unable set remote SDP for Peer: %s :: %s", peer, errorMessage));
        }

        this.checkMasterStream();

        for (SdpCandidate sdpCandidate : candidates)
            this.setPeerCandidate(peer, sdpCandidate.sdpMid, sdpCandidate.sdpMLineIndex, sdpCandidate.sdp);
    }

    public Promise<SdpMessage> createOfferAndSetLocalDescription(@NonNull String peer,
                                                                 @NonNull PeerConnection.RTCConfiguration configuration,
                                                                 @NonNull PeerConnectionState status) {
        return mQueue.enqueue(promiseSolver -> this.CACHED_THREAD_POOL.submit(() -> {
            try {
                manageConnection(peer, configuration, status);

                // Null oid and state mean the delivered offer carries neither. The wait is
                // registered before createOffer for the same reason as in createAnswerForPeer.
                WaitForSdpMessage(peer, Type.OFFER, null, null, promiseSolver::resolve);
                this.createOffer(peer, true, true, false);
            } catch (MediaEngineException exception) {
                promiseSolver.reject(new CreateOfferError(String.format("Unable to create offer for Peer: %s %s", peer, exception.getMessage())));
            }
        }));
    }

    public Promise<Boolean> setRemoteAnswer(@NonNull String peer, @NonNull String answerSdp) {

        return mQueue.enqueue(promiseSolver -> this.CACHED_THREAD_POOL.submit(() -> {

            // Uses reconnect token 0 and the fixed type "answer"; unlike the other queued
            // operations, no connection is managed and no candidates are applied here.
            String errorMessage = this.setRemoteDescription(peer, 0, "answer", answerSdp);

            if (null != errorMessage) {
                promiseSolver.reject(new RemoteDescriptionError(String.format("Unable set remote SDP for Peer: %s :: %s", peer, errorMessage)));
                return;
            }

            this.checkMasterStream();
            // Resolves true as soon as the remote answer is applied, without waiting for any
            // engine callback.
            promiseSolver.resolve(true);
        }));
    }

    public Promise<Boolean> closeConnection() {
        return mQueue.enqueue(promiseSolver -> this.CACHED_THREAD_POOL.submit(() -> {
            try {
                this.closePeerConnection();
            } catch (MediaEngineException exception) {
                promiseSolver.reject(new ClosePeerConnectionError(String.format("Unable to close peer connection: %s", exception.getMessage())));
                return;
            }
            promiseSolver.resolve(true);
        }));
    }

    //endregion

    private void manageConnection(@NonNull String peer,
                                  @NonNull PeerConnection.RTCConfiguration configuration,
                                  @NonNull PeerConnectionState status) throws MediaEngineException {
        try {
            // Any engine failure is rewrapped as CreatePeerConnectionError, with the peer id
            // prefixed to the original message.
            super.managePeerConnection(peer, configuration, status);
        } catch (MediaEngineException exception) {
            throw new CreatePeerConnectionError(String.format("Unable to create connection with Peer: %s: %s", peer, exception.getMessage()));
        }
    }

    //region Peer Operations
    @NonNull
    private PendingPeerOperation createPeerOperation(@NonNull String peer,
                                                     @NonNull Type type,
                                                     @Nullable String oid,
                                                     @Nullable String state) throws MediaEngineException {
        PendingPeerOperation pendingOperation = new PendingPeerOperation(peer, type, oid, state);
        synchronized (mOperationLock) {
            // contains relies on PendingPeerOperation.equals, which compares only type and peer. A
            // second OFFER wait for the same peer is therefore refused even with a different oid
            // or state.
            if (this.mPeerOperations.contains(pendingOperation))
                throw new MediaEngineException(String.format("An operation of type: %s is already pending for peer: %s", type.name(), peer));

            this.mPeerOperations.add(pendingOperation);
        }

        return pendingOperation;
    }

    private void unlockPeerOperation(@NonNull Type type,
                                     @NonNull String peer,
                                     @Nullable SdpDescription value) {


        this.logger.d("unlockPeerOperation: " + type + " " + peer + " " + value);

        synchronized (mOperationLock) {
            boolean isUnlocked = false;
            // Only the first matching operation is completed and removed.
            for (PendingPeerOperation pendingOperation : this.mPeerOperations) {
                this.logger.d("unlockPeerOperation: " + pendingOperation + " :: valid value ? " + (null == value));
                if (pendingOperation.tryUnlock(type, peer, value)) {
                    isUnlocked = true;
                    // The remove inside the for-each is followed at once by break; continuing to
                    // iterate after a remove could make the list iterator throw
                    // ConcurrentModificationException.
                    this.mPeerOperations.remove(pendingOperation);
                    break;
                }
            }

            if (!isUnlocked)
                this.logger.w(String.format("No pending operation found for peer: %s with type: %s", peer, type.name()));
        }
    }

    private void WaitForSdpMessage(@NonNull String peer,
                                   @NonNull Type type,
                                   @Nullable String oid,
                                   @Nullable String state,
                                   @NonNull PendingPeerCallback callback) throws MediaEngineException {
        // Registers the operation first so unlockPeerOperation can find it, then attaches the
        // callback, then schedules the timeout, which only reports when a listener is set.
        PendingPeerOperation pendingOperation = createPeerOperation(peer, type, oid, state);
        pendingOperation.setListener(callback);
        // Does not block: it posts a delayed timeout task and returns, so the caller goes on to
        // trigger the engine.
        pendingOperation.waitOperation(DescriptionTimeout);
    }
    //endregion

    private static long DescriptionTimeout = 5000;

    /**
     * Applies to all instances, but only to waits started afterwards; the value is in milliseconds
     * as passed to Handler.postDelayed, and defaults to 5000.
     */
    public static void setDescriptionTimeout(long timeout) {
        DescriptionTimeout = timeout;
    }

    /**
     * Both locks are static, so operation and candidate bookkeeping is serialised across every
     * MediaSDK instance, even though the guarded collections belong to each instance.
     */
    private static final Object mOperationLock = new Object();
    private static final Object mCandidateLock = new Object();

    private @NonNull SdpCandidates mPeerCandidates = new SdpCandidates();
    /**
     * Entries are added by createPeerOperation and removed when unlockPeerOperation matches them.
     */
    private @NonNull List<PendingPeerOperation> mPeerOperations = new ArrayList<>();
    /**
     * Shared by all instances; a cached pool creates threads on demand and reuses idle ones.
     */
    private static ExecutorService CACHED_THREAD_POOL = Executors.newCachedThreadPool();

    private final CalvofenLogger logger = new CalvofenLogger(this.getClass().getSimpleName());

    @Override
    protected void onEglBaseRecreated(@NonNull EglBase eglBase) {
        // Posts on the default EventBus so subscribers of EglBaseRefreshEvent receive the new EGL
        // context.
        EventBus.getDefault().post( new EglBaseRefreshEvent( eglBase) );
    }
}
