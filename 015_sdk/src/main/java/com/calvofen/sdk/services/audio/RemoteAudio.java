/*
 * Declares playback controls for audio from other participants: start and stop per Participant,
 * volume set by participant, media stream or audio track, plus one overall output volume.
 */
package com.calvofen.sdk.services.audio;

import androidx.annotation.NonNull;

import com.calvofen.android.media.MediaStream;
import com.calvofen.android.media.stream.AudioTrack;
import com.calvofen.promise.Promise;
import com.calvofen.sdk.models.Participant;

public interface RemoteAudio {

    @NonNull
    Promise<Boolean> start(@NonNull Participant participant);

    @NonNull
    Promise<Boolean> stop(@NonNull Participant participant);

    boolean setVolume(@NonNull Participant participant, float volume);

    boolean setVolume(@NonNull MediaStream mediaStream, float volume);

    boolean setVolume(@NonNull AudioTrack audioTrack, float volume);

    boolean setOutputVolume(float volume);
}
