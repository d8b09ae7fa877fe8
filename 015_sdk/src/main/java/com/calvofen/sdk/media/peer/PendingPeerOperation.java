/*
 * Represents one wait for an SDP message of a given type from a given peer. waitOperation
 * schedules a timeout on the main looper and returns. tryUnlock is called when a matching
 * description arrives; it records the description and builds the message. mCompleted lets
 * whichever of the two comes first notify the listener, so the listener is told at most once.
 * Equality and hashing use only type and peer, which is how the owning list rejects duplicate
 * waits.
 */
package com.calvofen.sdk.media.peer;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.android.media.errors.MediaEngineException;
import com.calvofen.sdk.logger.CalvofenLogger;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

public class PendingPeerOperation implements PendingPeerCallback {

    @Nullable
    private PendingPeerCallback mListener;

    private final CalvofenLogger logger = new CalvofenLogger(this.getClass().getSimpleName());

    public PendingPeerOperation(String peer, Type type, String oid, String state) {
        this.mType = type;
        this.mPeer = peer;
        this.mOid = oid;
        this.mState = state;
    }

    /**
     * Created for each operation on the main looper, so the timeout task runs on the main thread
     * whatever thread called waitOperation.
     */
    private final Handler handle = new Handler(Looper.getMainLooper());

    public void waitOperation(long timeout) throws MediaEngineException {

        this.logger.d("waitOperation: " + Looper.myLooper());

        // Runs on the main thread. It reports null only if a listener is set, no description
        // has been recorded and the operation has not already completed.
        handle.postDelayed(() -> {
            if (null != this.mListener && this.mValue == null && this.mCompleted.compareAndSet(false, true)) {
                this.onMessage(null);
                this.logger.d(String.format("Timeout reached while waiting for operation: %s for mPeer: %s", this.mType.name(), this.mPeer));
            }
        }, timeout);
    }

    /**
     * Returns true on any type and peer match, even after the timeout has fired, so the caller
     * still removes the operation; only the first completion delivers a message.
     */
    public boolean tryUnlock(@NonNull Type type, @NonNull String peer, @Nullable SdpDescription value) {
        this.logger.d("tryUnlock: " + Looper.myLooper());

        this.logger.d("tryUnlock: type=" + type + " peer=" + peer + " oid=" + this.mOid + " state=" + this.mState + " sdp=" + (null != value ? value.type + " " + value.sdp : "null"));

        if (this.mType != type || !this.mPeer.equals(peer)) return false;

        if (null != value) {
            // An answer thereby carries the oid and state of the offer it answers.
            value.oid = this.mOid;
            value.state = this.mState;
        }

        this.mValue = value;

        // The message never carries candidates; a null value yields a message with a null
        // description.
        SdpMessage message = new SdpMessage(value, Collections.emptyList());

        this.logger.d("unlocked: " + type + " " + peer + " " + (null != value ? value.type + " " + value.sdp : "null"));

        if (this.mCompleted.compareAndSet(false, true)) this.onMessage(message);
        return true;
    }

    public void setListener(@NonNull PendingPeerCallback callback) {
        this.mListener = callback;
    }

    /**
     * Ignores oid and state, matching hashCode.
     */
    private boolean equals(PendingPeerOperation operation) {
        if (operation == this) return true;

        this.logger.d("equals: " + operation.mPeer + " " + this.mPeer + " " + this.mType + " " + operation.mType);

        return this.mType == operation.mType
                && (this.mPeer != null ? this.mPeer.equals(operation.mPeer) : operation.mPeer == null);
    }

    @Override
    public boolean equals(Object object) {
        this.logger.d("equals: " + object);

        if (null == object) return false;

        if (object instanceof PendingPeerOperation) {
            return this.equals((PendingPeerOperation) object);
        } else
            return false;

    }

    @Override
    public int hashCode() {
        // Multiplication binds before XOR: a type value of 2 and a peer hash of 5 give (2*397)^5 =
        // 794^5 = 799.
        return this.mType.value() * 397 ^ (this.mPeer != null ? this.mPeer.hashCode() : 0);
    }

    @Override
    public void onMessage(@Nullable SdpMessage message) {
        if (null != message) {
            logger.d("onMessage: " + (null != message.getDescription() ? message.getDescription().type : "null") + " " + message.getDescription());
        } else {
            logger.d("onMessage: null");
        }

        // With no listener the message is dropped, yet a call from tryUnlock has already marked
        // the operation completed.
        if (null != mListener) {
            this.mListener.onMessage(message);
        }
    }

    private final String mPeer;
    private SdpDescription mValue;
    private final AtomicBoolean mCompleted = new AtomicBoolean(false);
    private final Type mType;
    private final String mOid;
    private final String mState;
}
