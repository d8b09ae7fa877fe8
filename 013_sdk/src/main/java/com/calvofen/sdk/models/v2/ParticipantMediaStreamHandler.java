/*
 * Edits, in place, the stream list that a Participant returns from streams(), so a local
 * participant's streams change without building a new Participant. Lookups by type scan that list
 * in order and stop at the first match. insertOrUpdate and remove(MediaStream) go by equals, while
 * remove(MediaStreamType) goes by getType(). Every mutating method calls add, remove or clear on
 * the list from participant.streams(), so that list must support those operations.
 */
package com.calvofen.sdk.models.v2;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.android.media.MediaStream;
import com.calvofen.android.media.stream.MediaStreamType;
import com.calvofen.sdk.models.Participant;

import java.util.List;

/**
 * This class enables updating a local participant stream without need to rebuild the Participant
 * object.
 */
public class ParticipantMediaStreamHandler {
    private Participant participant;

    public ParticipantMediaStreamHandler(@NonNull Participant participant) {
        this.participant = participant;
    }

    //helpers
    public boolean has(@NonNull MediaStreamType streamType) {
        for (MediaStream mediaStream : participant.streams())
            if (streamType.equals(mediaStream.getType()))
                return true;

        return false;
    }

    @Nullable
    public MediaStream getFirst(@NonNull MediaStreamType streamType) {
        for (MediaStream mediaStream : participant.streams())
            if (streamType.equals(mediaStream.getType()))
                return mediaStream;

        return null;
    }

    @NonNull
    public Participant insertOrUpdate(@NonNull MediaStream mediaStream) {
        // If an equal stream is already present, it is removed and the new instance is appended.
        // The replacement therefore moves to the end of the list and takes the place of the old
        // object even though the two compare equal.
        List<MediaStream> streams = participant.streams();

        //contains
        boolean contained = false;
        for (MediaStream current : streams) {
            if (current.equals(mediaStream)) {
                contained = true;
                break;
            }
        }

        if (!contained) {
            //add
            streams.add(mediaStream);
        }
        else {
            // update
            streams.remove(mediaStream);
            streams.add(mediaStream);
        }
        return participant;
    }

    @NonNull
    public Participant removeAllStreams() {
        List<MediaStream> streams = participant.streams();

        streams.clear();

        return participant;
    }

    @NonNull
    public boolean remove(@NonNull MediaStream mediaStream) {
        // List.remove drops only the first element equal to the argument, and returns false when
        // none is found.
        List<MediaStream> streams = participant.streams();

        //handle remove from streams
        return streams.remove(mediaStream);
    }

    @NonNull
    public boolean remove(@NonNull MediaStreamType mediaStreamType) {
        List<MediaStream> streams = participant.streams();

        MediaStream toDelete = null;
        // Only the first stream of the given type is removed. Any later streams of the same type
        // stay, so clearing a type takes repeated calls until this returns false.
        for(MediaStream candidate : streams) if (mediaStreamType.equals(candidate.getType())) {
            toDelete = candidate;
            break;
        }

        //handle remove from streams
        if (null != toDelete) {
            streams.remove(toDelete);
            return true;
        } else {
            return false;
        }
    }
}
