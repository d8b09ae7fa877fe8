/*
 * Immutable record of a stream added to a participant: the conference, the participant owning it
 * and the MediaStream, all stored as given. The removed and updated stream events have the same
 * fields, so subscribers tell them apart by class.
 */
package com.calvofen.sdk.events.v2;

import androidx.annotation.NonNull;

import com.calvofen.android.media.MediaStream;
import com.calvofen.sdk.models.Conference;
import com.calvofen.sdk.models.Participant;

/**
 * A media stream of a participant was added.
 */
public class StreamAddedEvent {
    @NonNull
    public final Conference conference;

    @NonNull
    public final Participant participant;

    @NonNull
    public final MediaStream mediaStream;

    public StreamAddedEvent(@NonNull Conference conference, @NonNull Participant participant, @NonNull MediaStream mediaStream) {
        this.conference = conference;
        this.participant = participant;
        this.mediaStream = mediaStream;
    }
}
