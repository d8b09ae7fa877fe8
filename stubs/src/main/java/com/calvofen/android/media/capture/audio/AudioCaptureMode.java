// Stand-in for the maker's AudioCaptureMode: a capture mode with, in the standard mode, its noise reduction and
// voice font.
package com.calvofen.android.media.capture.audio;

import com.calvofen.android.media.capture.audio.noise.NoiseReduction;

public final class AudioCaptureMode {
    private final Mode mode;
    private final NoiseReduction noiseReduction;
    private final VoiceFont voiceFont;

    private AudioCaptureMode(Mode mode, NoiseReduction noiseReduction, VoiceFont voiceFont) {
        this.mode = mode;
        this.noiseReduction = noiseReduction;
        this.voiceFont = voiceFont;
    }

    public static AudioCaptureMode standard(NoiseReduction noiseReduction, VoiceFont voiceFont) {
        if (null == noiseReduction || null == voiceFont) throw new IllegalArgumentException("noise reduction and voice font are required");
        return new AudioCaptureMode(Mode.STANDARD, noiseReduction, voiceFont);
    }

    public static AudioCaptureMode unprocessed() {
        return new AudioCaptureMode(Mode.UNPROCESSED, null, null);
    }

    public Mode getMode() {
        return mode;
    }

    public NoiseReduction getNoiseReduction() {
        return noiseReduction;
    }

    public VoiceFont getVoiceFont() {
        return voiceFont;
    }

    @Override
    public String toString() {
        return "AudioCaptureMode{" + mode + ", " + noiseReduction + ", " + voiceFont + "}";
    }
}
