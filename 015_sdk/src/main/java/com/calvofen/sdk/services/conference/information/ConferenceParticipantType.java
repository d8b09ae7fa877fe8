package com.calvofen.sdk.services.conference.information;

/**
 * How the local participant takes part in a conference: NORMAL sends and receives, LISTENER only
 * receives, BROADCASTER sends.
 */
public enum ConferenceParticipantType {
    NORMAL,
    LISTENER,
    BROADCASTER
}
