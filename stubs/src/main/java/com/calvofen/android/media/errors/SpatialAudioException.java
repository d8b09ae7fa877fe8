// Stand-in for the maker's media engine error raised when spatial audio cannot be applied.
package com.calvofen.android.media.errors;

public class SpatialAudioException extends MediaEngineException {
    public SpatialAudioException(String message) {
        super(message);
    }
}
