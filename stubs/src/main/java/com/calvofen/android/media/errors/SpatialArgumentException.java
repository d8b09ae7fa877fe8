// Stand-in for the maker's media engine error raised when spatial audio arguments are invalid.
package com.calvofen.android.media.errors;

public class SpatialArgumentException extends SpatialAudioException {
    public SpatialArgumentException(String message) {
        super(message);
    }
}
