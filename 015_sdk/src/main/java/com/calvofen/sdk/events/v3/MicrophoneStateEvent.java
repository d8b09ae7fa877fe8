/*
 * Immutable record of a mute change of the local microphone: the new MicrophoneState and the
 * conference, which may be null, both stored as given.
 */
package com.calvofen.sdk.events.v3;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.sdk.models.Conference;
import com.calvofen.sdk.services.media.MicrophoneState;

/**
 * The local microphone of a conference was muted or unmuted.
 */
public class MicrophoneStateEvent {
    @NonNull
    public final MicrophoneState state;

    @Nullable
    public final Conference conference;

    public MicrophoneStateEvent(@NonNull MicrophoneState state, @Nullable Conference conference) {
        this.state = state;
        this.conference = conference;
    }
}
