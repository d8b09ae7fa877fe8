package com.calvofen.sdk.json;

/**
 * Replay request: where to start in the recording, in milliseconds.
 */
public class SdkConferenceReplayBody {
    public long offset;

    public SdkConferenceReplayBody(long offset) {
        this.offset = offset;
    }
}
