/*
 * Receives the outcome of a pending peer operation; null signals a timeout.
 */
package com.calvofen.sdk.media.peer;

import androidx.annotation.Nullable;

public interface PendingPeerCallback {
    void onMessage(@Nullable SdpMessage message);
}
