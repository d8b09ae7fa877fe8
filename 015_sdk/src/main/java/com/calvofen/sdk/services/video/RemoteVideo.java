package com.calvofen.sdk.services.video;

import androidx.annotation.NonNull;

import com.calvofen.promise.Promise;
import com.calvofen.sdk.models.Participant;

/**
 * Contract for receiving or not a remote participant's video in the current conference.
 */
public interface RemoteVideo {

    @NonNull
    Promise<Boolean> start(@NonNull Participant participant);

    @NonNull
    Promise<Boolean> stop(@NonNull Participant participant);
}
