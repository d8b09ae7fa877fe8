/*
 * Presents a camera-type stream whose peer id, label, volume and tracks come from an optional
 * parent stream, while its own audio flag and two injected callbacks decide which tracks it
 * exposes. Audio tracks come from the parent only when the flag is on and the parent has some.
 * Video tracks come from the parent only when the callback reports video as possibly enabled for
 * the peer, or when the peer is the local participant. set swaps the parent or the flag, so one
 * instance can outlive several underlying streams.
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
    private com.calvofen.android.media.MediaStream parent;
    private final Function0<String> localParticipantId;
    private final Function<String, Boolean> isVideoPossiblyEnabled;

    private boolean audio;

    public FakeMediaStream(@NonNull String peerId, @NonNull String forcedLabel, @Nullable MediaStream parent, boolean audio, Function0<String> localParticipantId, Function<String, Boolean> isVideoPossiblyEnabled) {
        super(peerId, 0L);
        this.audio = audio;
        this.parent = parent;
        // The list keeps exactly one null entry, so with audio on and no parent audio,
        // audioTracks() has size 1 and callers that count tracks see the stream as carrying audio.
        this.tracks.add(null);
        this.localParticipantId = localParticipantId;
        this.isVideoPossiblyEnabled = isVideoPossiblyEnabled;
        // Goes through the overridden label(String), which also pushes the label onto the parent
        // when one is set.
        label(forcedLabel);
    }

    public void set(boolean audio) {
        this.audio = audio;
    }

    public void set(@Nullable MediaStream stream) {
        this.parent = stream;
    }

    @Override
    public String toString() {
        return "FakeMediaStream{" +
                "tracks=" + tracks +
                ", parent=" + parent +
                ", audio=" + audio +
                '}';
    }

    /**
     * Returns false when there is no parent to apply the volume to.
     */
    public boolean setVolume(float volume) {
        if (null != parent) {
            return parent.setVolume(volume);
        }

        return false;
    }

    @NonNull
    public List<AudioTrack> audioTracks() {
        // Example: audio on and the parent has 2 tracks gives those 2; audio on and the parent has
        // none gives the one-null list; audio off always gives a new empty list.
        if (null != parent) {
            List<AudioTrack> audioTracks = parent.audioTracks();
            if (audio && !audioTracks.isEmpty()) {
                return audioTracks;
            }
        }
        return audio ? tracks : new ArrayList<>();
    }

    @NonNull
    public List<VideoTrack> videoTracks() {
        // Video is hidden for a remote peer unless the callback allows it; the local user always
        // sees its own parent video.
        boolean isPossible = isVideoPossiblyEnabled.apply(peerId());
        boolean isLocalUser = peerId().equals(localParticipantId.get());

        if(isPossible || isLocalUser) return Opt.of(parent).then((value) -> value.videoTracks()).or(new ArrayList<>());

        return new ArrayList<>();
    }

    @NonNull
    public List<VideoTrack> underlyingVideoTracks(){
        // Ignores the video gate, so callers can tell whether real video exists even while it is
        // hidden.
        return Opt.of(parent).then((value) -> value.videoTracks()).or(new ArrayList<>());
    }

    @Override
    public String peerId() {
        // Prefers the parent's id, falls back to the id given at construction, and never returns
        // null.
        String id = Opt.of(parent).then((value) -> value.peerId()).orNull();
        if (null == id) id = super.peerId();

        return null == id ? "" : id;
    }

    @Override
    public String label() {
        String label = Opt.of(parent).then((value) -> value.label()).or(super.label());
        return null == label ? "" : label;
    }

    @Override
    public void label(@NonNull String label) {
        if (null != parent) {
            parent.label(label);
        }
        super.label(label);
    }

    @Override
    @NonNull
    public MediaStreamType getType() {
        // The type is fixed, so equals only matches other camera streams.
        return MediaStreamType.Camera;
    }

    public boolean audio() {
        return audio;
    }

    /**
     * Compares streams by their type and peer id
     *
     * @param obj the object to be compared to
     * @return true if they are 2 similar objects
     */
    @Override
    public boolean equals(@Nullable Object obj) {
        // Any MediaStream of the same type and peer id counts as equal, whatever its tracks or
        // class.
        if (obj instanceof MediaStream) {
            MediaStream toCompare = (MediaStream) obj;
            MediaStreamType streamType = toCompare.getType();
            if (null != streamType && streamType.equals(getType())) {
                if (null != peerId() && peerId().equals(toCompare.peerId())) {
                    return true;
                } else return false;
            } else return false;
        }

        return super.equals(obj);
    }
}
