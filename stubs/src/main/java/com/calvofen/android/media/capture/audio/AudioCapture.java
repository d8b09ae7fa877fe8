// Stand-in for the maker's audio capture settings of a media engine: the capture mode it applies to the microphone.
package com.calvofen.android.media.capture.audio;

import com.calvofen.android.media.capture.audio.noise.NoiseReduction;

public class AudioCapture {
    private volatile AudioCaptureMode mode = AudioCaptureMode.standard(NoiseReduction.HIGH, VoiceFont.NONE);

    public AudioCaptureMode get() {
        return mode;
    }

    public void set(AudioCaptureMode mode) {
        if (null == mode) throw new IllegalArgumentException("capture mode is required");
        this.mode = mode;
    }
}
