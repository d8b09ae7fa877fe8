/*
 * Maps an EventNames.OFFER_CREATED message into private fields that callers read only through
 * getters. The description and candidates feed the answer built for that peer, and the name,
 * externalId, avatarUrl and device fields describe the participant.
 */
package com.calvofen.sdk.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.calvofen.sdk.models.v1.OfferCandidate;
import com.calvofen.sdk.models.v1.OfferDescription;

import java.util.ArrayList;
import java.util.List;

/**
 * An SDP offer of the backend for a peer of a conference, with its candidates; answered by the media negotiator.
 */
@JsonTypeName(EventNames.OFFER_CREATED)
@JsonIgnoreProperties(ignoreUnknown = true)
public class OfferCreated extends Event {
    private String conferenceId;
    private String participantId;
    private String name;
    private String externalId;
    private String avatarUrl;
    private String device;
    private OfferDescription description;
    /**
     * Starts empty, so a message without a candidates key gives an empty list rather than null; an
     * explicit null in the JSON can still replace it.
     */
    private List<OfferCandidate> candidates = new ArrayList<>();
    private String state;

    public String getConferenceId() {
        return conferenceId;
    }

    public String getParticipantId() {
        return participantId;
    }

    public String getName() {
        return name;
    }

    public String getExternalId() {
        return externalId;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getDevice() {
        return device;
    }

    /**
     * The SDP offer itself; null when the message has no description.
     */
    public OfferDescription getDescription() {
        return description;
    }

    public List<OfferCandidate> getCandidates() {
        return candidates;
    }

    public String getState() {
        return state;
    }

    @Override
    public String getType() {
        return EventNames.OFFER_CREATED;
    }
}
