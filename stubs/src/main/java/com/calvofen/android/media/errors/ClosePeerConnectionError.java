// Stand-in for the maker's media engine error raised when closing a peer connection failed.
package com.calvofen.android.media.errors;

public class ClosePeerConnectionError extends MediaEngineException {
    public ClosePeerConnectionError(String message) {
        super(message);
    }
}
