// Stand-in for the maker's names of the noise reduction levels of the standard capture mode.
package com.calvofen.android.media.capture.audio.noise;

public final class StandardNoiseReduction {
    public static final NoiseReduction HIGH = NoiseReduction.HIGH;
    public static final NoiseReduction LOW = NoiseReduction.LOW;

    private StandardNoiseReduction() {
    }
}
