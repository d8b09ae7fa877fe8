// Stand-in for the maker's media engine error raised when a media stream could not be used.
package com.calvofen.android.media.errors;

public class MediaStreamError extends MediaEngineException {
    public MediaStreamError(String message) {
        super(message);
    }
}
