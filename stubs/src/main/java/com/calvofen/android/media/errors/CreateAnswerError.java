// Stand-in for the maker's media engine error raised when creating an SDP answer failed.
package com.calvofen.android.media.errors;

public class CreateAnswerError extends MediaEngineException {
    public CreateAnswerError(String message) {
        super(message);
    }
}
