/*
 * Holds the id, alias and type of a conference as read from JSON. Fields beyond these are skipped.
 */
package com.calvofen.sdk.models.v1;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Conference information attached to an invitation.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Conference {
    private String conferenceId;
    private String conferenceAlias;
    /**
     * Kept as the raw string, and ConferenceType.fromId turns such a string into a type.
     */
    private String conferenceType;

    public String getConferenceId() {
        return conferenceId;
    }

    public String getConferenceAlias() {
        return conferenceAlias;
    }

    public String getConferenceType() {
        return conferenceType;
    }
}
