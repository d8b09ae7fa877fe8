/*
 * Waits for an SDP result of one type from one peer and hands it to a listener, either when it
 * arrives or when the wait times out. waitOperation schedules the timeout on the main looper.
 * tryUnlock is offered each incoming result; on a type and peer match it stores the value and
 * forwards it in an SdpMessage with an empty candidate list. onMessage drops messages while no
 * listener is set, so setListener must come first. Equality and hashing use only type and peer, so
 * an operation can be found in a collection by that pair.
 */
package com.calvofen.sdk.media.peer;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.android.media.errors.MediaEngineException;
import com.calvofen.sdk.logger.CalvofenLogger;

import java.util.Collections;

public class PendingPeerOperation implements PendingPeerCallback {
    private final CalvofenLogger logger = new CalvofenLogger(getClass().getSimpleName());
    private Type mType;
    private String mPeer; // peer id
    private SdpDescription mValue;
    private Handler handle = new Handler(Looper.getMainLooper());

    @Nullable
    private PendingPeerCallback mListener;

    public PendingPeerOperation(Type type, String peer) {
        mType = type;
        mPeer = peer;
    }

    /**
     * Despite the name this does not block: it posts a check that sends null to the listener if no
     * value has arrived within timeout milliseconds.
     */
    public void waitOperation(final long timeout) throws MediaEngineException {
        logger.d("waitOperation: " + Looper.myLooper());
        handle.postDelayed(() -> {
            if (mListener != null && mValue == null) {
                onMessage(null);
                logger.d(String.format("Timeout reached while waiting for operation: %s for mPeer: %s", mType.name(), mPeer));
            }
        }, timeout);
    }

    public boolean tryUnlock(@NonNull Type type, @NonNull String peer, @Nullable SdpDescription value) {
        logger.d("tryUnlock: " + Looper.myLooper());
        logger.d("tryUnlock: " + type + " " + peer + " " + (null != value ? value.type + " " + value.sdp : "null"));
        // A match with a null value still unlocks, and sends a message whose description is null.
        if (mType == type && mPeer.equals(peer)) {
            mValue = value;
            SdpMessage message = new SdpMessage(value, Collections.emptyList());
            logger.d("unlocked: " + type + " " + peer + " " + (null != value ? value.type + " " + value.sdp : "null"));
            onMessage(message);
            return true;
        } else {
            return false;
        }
    }

    public void setListener(@NonNull PendingPeerCallback listener) {
        this.mListener = listener;
    }

    private boolean equals(PendingPeerOperation operation) {
        if (operation == this) {
            return true;
        } else {
            logger.d("equals: " + operation.mPeer + " " + mPeer + " " + mType + " " + operation.mType);
            if (mType == operation.mType
                    && (null == mPeer ? null == operation.mPeer : mPeer.equals(operation.mPeer))) {
                return true;
            } else {
                return false;
            }
        }
    }

    public boolean equals(Object value) {
        logger.d("equals: " + value);
        if (null != value && value instanceof PendingPeerOperation) {
            return equals((PendingPeerOperation) value);
        } else {
            return false;
        }
    }

    public int hashCode() {
        // Multiplication binds tighter than XOR, so a type value of 2 with peer hash h gives 794 ^
        // h.
        return mType.value() * 397 ^ (null != mPeer ? mPeer.hashCode() : 0);
    }

    public void onMessage(@Nullable SdpMessage message) {
        if (null != message)
            logger.d("onMessage: " + (null != message.getDescription() ? message.getDescription().type : "null") + " "
                    + message.getDescription());
        else
            logger.d("onMessage: null");
        if (null != this.mListener) {
            this.mListener.onMessage(message);
        }
    }
}
