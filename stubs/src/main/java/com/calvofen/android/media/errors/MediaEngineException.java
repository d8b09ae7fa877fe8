// Stand-in for the maker's media engine errors: the base of every error the engine reports.
package com.calvofen.android.media.errors;

public class MediaEngineException extends Exception {
    public MediaEngineException(String message) {
        super(message);
    }
}
