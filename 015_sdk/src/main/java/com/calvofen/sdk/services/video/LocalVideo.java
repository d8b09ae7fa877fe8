package com.calvofen.sdk.services.video;

import androidx.annotation.NonNull;

import com.calvofen.promise.Promise;

/**
 * Contract for the local participant's camera video in the current conference.
 */
public interface LocalVideo {

    /**
     * Starts the camera with the camera context's default facing.
     */
    @NonNull
    Promise<Boolean> start();

    @NonNull
    Promise<Boolean> start(boolean defaultFacing);

    @NonNull
    Promise<Boolean> stop();
}
