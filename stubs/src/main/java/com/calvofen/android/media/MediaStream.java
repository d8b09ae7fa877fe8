// Stand-in for the maker's MediaStream: the audio and video tracks one participant sends, with a label and a type
// (camera or screen share). The engine fills the tracks; subclasses may present them differently.
package com.calvofen.android.media;

import com.calvofen.android.media.stream.AudioTrack;
import com.calvofen.android.media.stream.MediaStreamType;
import com.calvofen.android.media.stream.VideoTrack;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MediaStream {
    private final String peerId;
    private final long handle;
    private volatile String label = "";
    private volatile MediaStreamType type = MediaStreamType.Camera;
    private final List<AudioTrack> audioTracks = new CopyOnWriteArrayList<>();
    private final List<VideoTrack> videoTracks = new CopyOnWriteArrayList<>();

    /**
     * @param peerId the participant sending the stream
     * @param handle the engine's number for the stream, 0 for a stream the engine did not create
     */
    public MediaStream(String peerId, long handle) {
        this.peerId = peerId;
        this.handle = handle;
    }

    public String peerId() {
        return peerId;
    }

    public String label() {
        return label;
    }

    public void label(String label) {
        this.label = label;
    }

    public MediaStreamType getType() {
        return type;
    }

    public List<AudioTrack> audioTracks() {
        return new ArrayList<>(audioTracks);
    }

    public List<VideoTrack> videoTracks() {
        return new ArrayList<>(videoTracks);
    }

    /**
     * Sets the playout volume of every audio track of the stream.
     *
     * @return false when the stream has no audio track or the volume is refused
     */
    public boolean setVolume(float volume) {
        boolean set = !audioTracks.isEmpty();
        for (AudioTrack track : audioTracks) set &= track.setVolume(volume);
        return set;
    }

    void type(MediaStreamType type) {
        this.type = type;
    }

    void addTrack(AudioTrack track) {
        audioTracks.add(track);
    }

    void addTrack(VideoTrack track) {
        videoTracks.add(track);
    }

    void removeAudioTracks() {
        audioTracks.clear();
    }

    void removeVideoTracks() {
        videoTracks.clear();
    }

    @Override
    public String toString() {
        return "MediaStream{" + handle + ", peerId=" + peerId + ", label=" + label + ", type=" + type
                + ", audio=" + audioTracks + ", video=" + videoTracks + "}";
    }
}
