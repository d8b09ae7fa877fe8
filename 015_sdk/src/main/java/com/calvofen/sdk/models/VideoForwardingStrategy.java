package com.calvofen.sdk.models;

/**
 * Which remote videos the backend forwards when it can't forward all: those of the last speakers,
 * or those of the participants closest in the spatial scene.
 */
public enum VideoForwardingStrategy {
    LAST_SPEAKER,
    CLOSEST_USER
}
