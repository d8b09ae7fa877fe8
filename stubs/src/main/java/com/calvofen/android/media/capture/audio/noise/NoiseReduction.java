// Stand-in for the maker's noise reduction levels of the standard capture mode.
package com.calvofen.android.media.capture.audio.noise;

public enum NoiseReduction {
    HIGH,
    LOW
}
