// Stand-in for the maker's media engine error raised when creating an SDP offer failed.
package com.calvofen.android.media.errors;

public class CreateOfferError extends MediaEngineException {
    public CreateOfferError(String message) {
        super(message);
    }
}
