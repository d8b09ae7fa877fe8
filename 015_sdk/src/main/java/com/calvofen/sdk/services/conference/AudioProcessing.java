package com.calvofen.sdk.services.conference;

/**
 * VOICE processes the captured audio for speech. ENVIRONMENT keeps the surrounding sound (the
 * engine's transparent mode).
 */
public enum AudioProcessing {
    VOICE,
    ENVIRONMENT
}
