/*
 * Data object for a REST response that describes a conference to resume: its participants and
 * recording details, its identity and type, and an offer description with its candidates. Most
 * fields have a getter and setter pair and no defaults, so each stays at its Java default until
 * set or filled from JSON.
 */
package com.calvofen.sdk.events.restapi;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.calvofen.sdk.models.v1.OfferCandidate;
import com.calvofen.sdk.models.v1.OfferDescription;
import com.calvofen.sdk.models.v1.RestParticipant;
import com.calvofen.sdk.utils.FromRestAPI;
import com.calvofen.sdk.utils.InternalEvent;

import java.util.List;

/**
 * Unknown JSON properties are skipped rather than raising an error, so extra fields in the server
 * response do not break parsing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@InternalEvent
@FromRestAPI
public class ResumeConference {
    /**
     * Left null, not empty, when the response omits participants; callers must check before
     * iterating, as with candidates.
     */
    private List<RestParticipant> participants;

    private String quality;

    private String recordingStatus;

    private String recordingUser;

    /**
     * Primitive long, so a missing value reads as 0 rather than null.
     */
    private long startRecordTimestamp;

    private String conferenceType;

    private String conferenceAlias;
    private String conferenceId;

    private OfferDescription description;
    private List<OfferCandidate> candidates;

    public List<RestParticipant> getParticipants() {
        return participants;
    }

    public void setParticipants(List<RestParticipant> participants) {
        this.participants = participants;
    }

    public String getQuality() {
        return quality;
    }

    public void setQuality(String quality) {
        this.quality = quality;
    }

    public String getRecordingStatus() {
        return recordingStatus;
    }

    public void setRecordingStatus(String recordingStatus) {
        this.recordingStatus = recordingStatus;
    }

    public String getRecordingUser() {
        return recordingUser;
    }

    public void setRecordingUser(String recordingUser) {
        this.recordingUser = recordingUser;
    }

    public long getStartRecordTimestamp() {
        return startRecordTimestamp;
    }

    public void setStartRecordTimestamp(long startRecordTimestamp) {
        this.startRecordTimestamp = startRecordTimestamp;
    }

    public String getConferenceType() {
        return conferenceType;
    }

    public void setConferenceType(String conferenceType) {
        this.conferenceType = conferenceType;
    }

    /**
     * conferenceId and conferenceAlias have getters but no setters here, so other code can read
     * them but not change them.
     */
    public String getConferenceId() {
        return conferenceId;
    }

    public String getConferenceAlias() {
        return conferenceAlias;
    }

    public OfferDescription getDescription() {
        return description;
    }

    public void setDescription(OfferDescription description) {
        this.description = description;
    }

    public List<OfferCandidate> getCandidates() {
        return candidates;
    }

    public void setCandidates(List<OfferCandidate> candidates) {
        this.candidates = candidates;
    }
}
