// Stand-in for the maker's media engine error raised when creating a peer connection failed.
package com.calvofen.android.media.errors;

public class CreatePeerConnectionError extends MediaEngineException {
    public CreatePeerConnectionError(String message) {
        super(message);
    }
}
