package com.calvofen.sdk.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.calvofen.sdk.models.v1.OfferCandidate;
import com.calvofen.sdk.models.v1.OfferDescription;

import java.util.List;

/**
 * Answer to a media start or stop request: the new offer of the backend for the peer of the
 * participant, with its candidates and peer state. No description means nothing to negotiate.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MediaResponse {
    public String conferenceId;
    public String participantId;
    public OfferDescription description;
    public List<OfferCandidate> candidates;
    public String state;
}
