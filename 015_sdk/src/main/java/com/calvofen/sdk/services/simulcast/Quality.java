package com.calvofen.sdk.services.simulcast;

/**
 * Simulcast layer requested for a participant, from the highest to the lowest.
 */
public enum Quality {
    HD,
    MD,
    SD
}
