/*
 * Holds the body of the server's reply to a conference join, filled by Jackson and read through
 * plain getters and setters. It carries the participant list, recording details, the offer
 * description and candidates, the conference state, RTS info and free-form metadata. conferenceId
 * and conferenceAlias have getters but no setters in this class.
 */
package com.calvofen.sdk.models.v1;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.calvofen.sdk.utils.InternalEvent;
import com.calvofen.sdk.utils.Opt;

import java.util.HashMap;
import java.util.List;

/**
 * Unknown JSON properties are skipped instead of failing the parse, so new server fields don't
 * break deserialization of this reply.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@InternalEvent
public class JoinConferenceResponse {
    private String conferenceType;
    private List<RestParticipant> participants;
    private String quality;
    private String recordingStatus;
    private String recordingUser;
    /**
     * A primitive long, so an absent or null value reads as 0 rather than null.
     */
    private long startRecordTimestamp;

    private String conferenceId;
    private String conferenceAlias;
    private OfferDescription description;
    private List<OfferCandidate> candidates;
    private String state;

    private RtsInfo rtsInfo;

    /**
     * May be null when the reply has no metadata; getMetadata() hides that from callers.
     */
    private HashMap<String, Object> metadata;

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

    public void setMetadata(@Nullable HashMap<String, Object> metadata) {
        this.metadata = metadata;
    }

    @NonNull
    public HashMap<String, Object> getMetadata() {
        // With no stored metadata, a new empty map is returned but never saved, so changes made to
        // it are lost and the next call returns another empty map.
        return Opt.of(metadata).or(new HashMap<>());
    }

    public void setState(@Nullable String state) {
        this.state = state;
    }

    /**
     * Null when the reply carried no state.
     */
    @Nullable
    public String getState() {
        return this.state;
    }

    /**
     * Null when the reply carried no RTS info.
     */
    @Nullable
    public RtsInfo getRtsInfo() {
        return rtsInfo;
    }

    public void setRtsInfo(RtsInfo rtsInfo) {
        this.rtsInfo = rtsInfo;
    }
}
