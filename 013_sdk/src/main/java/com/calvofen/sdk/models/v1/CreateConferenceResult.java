package com.calvofen.sdk.models.v1;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * An object describing a created conference.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CreateConferenceResult {
    /**
     * The conference ID.
     */
    public String conferenceId;
    /**
     * The conference alias.
     */
    public String conferenceAlias;
    /**
     * The status of the conference. The value <code>true</code> means a conference was
     * created.
     */
    public boolean isNew;
    /**
     * The audio_only mode. The value <code>true</code> means the audio_only mode is enabled.
     */
    public boolean isAudioOnly;
    /** the protected mode **/
    public boolean isProtected;
    /**
     * A key used to identify the user as a conference owner.
     */
    public String ownerToken;
}
