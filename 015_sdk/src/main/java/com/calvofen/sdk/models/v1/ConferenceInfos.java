package com.calvofen.sdk.models.v1;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Identity of a conference as the socket messages about the own conference carry it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ConferenceInfos {
    private String conferenceId;
    private String conferenceAlias;

    public String getConferenceId() {
        return conferenceId;
    }

    public String getConferenceAlias() {
        return conferenceAlias;
    }
}
