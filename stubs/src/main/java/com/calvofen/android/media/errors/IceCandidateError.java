// Stand-in for the maker's media engine error raised when an ICE candidate was refused.
package com.calvofen.android.media.errors;

public class IceCandidateError extends MediaEngineException {
    public IceCandidateError(String message) {
        super(message);
    }
}
