/*
 * Declares asynchronous start and stop of remote audio for one participant, each resolving to a
 * Boolean.
 */
package com.calvofen.sdk.services.audio;

import androidx.annotation.NonNull;

import com.calvofen.promise.Promise;
import com.calvofen.sdk.models.Participant;

public interface RemoteAudio {
    @NonNull
    Promise<Boolean> start(@NonNull Participant participant);

    @NonNull
    Promise<Boolean> stop(@NonNull Participant participant);
}
