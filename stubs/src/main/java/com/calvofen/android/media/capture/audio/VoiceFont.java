// Stand-in for the maker's voice fonts, effects applied to the captured voice in the standard capture mode.
package com.calvofen.android.media.capture.audio;

public enum VoiceFont {
    NONE,
    LOWER_PITCH,
    HIGHER_PITCH,
    ROBOT
}
