// Stand-in for the maker's media engine error raised when a remote SDP description was refused.
package com.calvofen.android.media.errors;

public class RemoteDescriptionError extends MediaEngineException {
    public RemoteDescriptionError(String message) {
        super(message);
    }
}
