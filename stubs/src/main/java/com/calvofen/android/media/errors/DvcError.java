// Stand-in for the maker's media engine error raised when the Dolby Voice codec reported an error.
package com.calvofen.android.media.errors;

public class DvcError extends MediaEngineException {
    public DvcError(String message) {
        super(message);
    }
}
