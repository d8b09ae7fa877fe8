package com.calvofen.sdk.services.conference.spatialisation;

/**
 * Spatial audio style of a conference, read from its "spatialAudioStyle" metadata by name and
 * written to the conference parameters in lower case.
 */
public enum SpatialAudioStyle {
    DISABLED,
    INDIVIDUAL,
    SHARED
}
