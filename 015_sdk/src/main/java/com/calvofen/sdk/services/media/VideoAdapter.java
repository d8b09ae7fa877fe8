package com.calvofen.sdk.services.media;

import androidx.annotation.NonNull;

/**
 * Told about every remote offer SDP before it is answered, so it can adapt the local video
 * capture to what the offer asks for.
 */
public interface VideoAdapter {

    void updateSDP(@NonNull String sdp);
}
