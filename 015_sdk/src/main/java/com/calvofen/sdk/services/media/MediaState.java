package com.calvofen.sdk.services.media;

/**
 * State of a local media (audio or video) in a conference. STOPPED is the default when unset.
 */
public enum MediaState {
    STARTING,
    STARTED,
    STOPPING,
    STOPPED
}
