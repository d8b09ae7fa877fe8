package com.calvofen.sdk.services.conference.information;

/**
 * State of a conference as the SDK sees it. ConferenceInformation starts at UNINITIALIZED.
 */
public enum ConferenceStatus {
    UNINITIALIZED,
    CREATING,
    CREATED,
    JOINING,
    JOINED,
    LEAVING,
    LEFT,
    ENDED,
    DESTROYED,
    ERROR
}
