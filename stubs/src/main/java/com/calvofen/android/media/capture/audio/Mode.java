// Stand-in for the maker's audio capture modes: processed for voice, or unprocessed.
package com.calvofen.android.media.capture.audio;

public enum Mode {
    STANDARD,
    UNPROCESSED
}
