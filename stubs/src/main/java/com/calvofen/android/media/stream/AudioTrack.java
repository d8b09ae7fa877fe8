// Stand-in for the maker's audio track: an id, a playout volume and the audio level the engine last measured
// on it (the local microphone track gets levels from the capture, remote tracks stay silent).
package com.calvofen.android.media.stream;

public class AudioTrack {
    private final String id;
    private volatile float volume = 1f;
    private volatile double level;

    public AudioTrack(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    /**
     * @param volume playout gain, 0 (silent) to 10
     * @return false when the volume is out of range
     */
    public boolean setVolume(float volume) {
        if (volume < 0f || volume > 10f) return false;
        this.volume = volume;
        return true;
    }

    public double level() {
        return level;
    }

    public void setLevel(double level) {
        this.level = level;
    }

    @Override
    public String toString() {
        return "AudioTrack{" + id + "}";
    }
}
