/*
 * Maps an EventNames.PEER_CONNECTION_UPDATED message: conference, participant and the connection
 * status as a raw string.
 */
package com.calvofen.sdk.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;

/**
 * The backend's view of a peer connection of a participant.
 */
@JsonTypeName(EventNames.PEER_CONNECTION_UPDATED)
@JsonIgnoreProperties(ignoreUnknown = true)
public class PeerConnectionStatusUpdated extends Event {
    public String conferenceId;
    public String participantId;
    /**
     * Kept as text; no enum check is made here.
     */
    public String status;

    @Override
    public String getType() {
        return EventNames.PEER_CONNECTION_UPDATED;
    }
}
