/*
 * Wraps an optional parent MediaStream as a camera-type stream whose audio and video presence the
 * SDK controls. Peer id and label come from the parent when there is one, then from this object,
 * then fall back to an empty string. Audio appears as a one-element list holding null while audio
 * is on. Video comes from the parent but is hidden for remote peers that isVideoPossiblyEnabled
 * rejects. The set overloads swap the parent or the audio flag later.
 */
package com.calvofen.sdk.media.stream;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.android.media.MediaStream;
import com.calvofen.android.media.stream.AudioTrack;
import com.calvofen.android.media.stream.MediaStreamType;
import com.calvofen.android.media.stream.VideoTrack;
import com.calvofen.sdk.utils.Function;
import com.calvofen.sdk.utils.Function0;
import com.calvofen.sdk.utils.Opt;

import java.util.ArrayList;
import java.util.List;

public class FakeMediaStream extends MediaStream {
    @NonNull
    private ArrayList<AudioTrack> tracks = new ArrayList<>();
    @Nullable
    private MediaStream parent;
    private boolean audio;

    private final Function0<String> localParticipantId;
    private final Function<String, Boolean> isVideoPossiblyEnabled;

    public FakeMediaStream(@NonNull String peerId, @Nullable final MediaStream parent, boolean audio, Function0<String> localParticipantId, Function<String, Boolean> isVideoPossiblyEnabled) {
        super(peerId, 0);
        this.audio = audio;
        this.parent = parent;
        // This single null entry makes audioTracks non-empty when audio is on, without needing a
        // real track object.
        tracks.add(null);

        this.localParticipantId = localParticipantId;
        this.isVideoPossiblyEnabled = isVideoPossiblyEnabled;
    }

    public void set(boolean audio) {
        this.audio = audio;
    }

    public void set(@Nullable final MediaStream parent) {
        this.parent = parent;
    }

    @Override
    public String toString() {
        return "FakeMediaStream{" +
                "tracks=" + tracks +
                ", parent=" + parent +
                ", audio=" + audio +
                '}';
    }

    @NonNull
    @Override
    public List<AudioTrack> audioTracks() {
        return audio ? tracks : new ArrayList<>();
    }

    @NonNull
    @Override
    public List<VideoTrack> videoTracks() {
        boolean isPossible = isVideoPossiblyEnabled.apply(peerId());
        boolean isLocaluser = peerId().equals(localParticipantId.get());

        // The local participant always gets the parent's video, while a remote peer for which the
        // function returns false gets an empty list.
        if (!isPossible && !isLocaluser) return new ArrayList<>();

        return Opt.of(parent).then(parentStream -> parentStream.videoTracks()).or(new ArrayList<>());
    }

    @NonNull
    public List<VideoTrack> underlyingVideoTracks() {
        return Opt.of(parent).then(parentStream -> parentStream.videoTracks()).or(new ArrayList<>());
    }

    @Override
    public String peerId() {
        String id = Opt.of(parent).then(parentStream -> parentStream.peerId()).orNull();
        if (null == id) id = super.peerId();
        if (null == id) id = "";
        return id;
    }

    @Override
    public String label() {
        String label = Opt.of(parent).then(parentStream -> parentStream.label()).orNull();
        if (null == label) label = super.label();
        if (null == label) label = "";
        return label;
    }

    @Override
    public void label(@NonNull String label) {
        // The label is set on both the parent and this stream, so label() reads the new value with
        // or without a parent.
        if (null != parent) parent.label(label);
        super.label(label);
    }

    @NonNull
    @Override
    public MediaStreamType getType() {
        return MediaStreamType.Camera;
    }

    public boolean audio() {
        return audio;
    }

    //streams are equal when they share the same type and peer id
    @Override
    public boolean equals(@Nullable Object obj) {
        if (obj instanceof MediaStream) {
            MediaStream toCompare = (MediaStream) obj;

            MediaStreamType streamType = toCompare.getType();

            if (null == streamType || !streamType.equals(getType())) {
                return false;
            }

            // A parent stream with the same peer id compares equal only if its type is also
            // Camera.
            return null != peerId() && peerId().equals(toCompare.peerId());
        }
        return super.equals(obj);
    }
}
