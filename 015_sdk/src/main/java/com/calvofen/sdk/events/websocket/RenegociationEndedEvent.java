/*
 * Maps an EventNames.RENEGOCIATION_ENDED message onto private fields that are exposed only through
 * getters. Unknown keys are skipped.
 */
package com.calvofen.sdk.events.websocket;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.calvofen.sdk.json.Event;
import com.calvofen.sdk.json.EventNames;

/**
 * End of a media renegotiation of the backend with this participant.
 */
@JsonTypeName(EventNames.RENEGOCIATION_ENDED)
@JsonIgnoreProperties(ignoreUnknown = true)
public class RenegociationEndedEvent extends Event {
    private String conferenceId;
    private String participantId;
    private boolean answerReceived;
    private boolean offerSent;

    public String getConferenceId() {
        return conferenceId;
    }

    public String getParticipantId() {
        return participantId;
    }

    /**
     * A primitive boolean, so this is false when the message omits answerReceived; offerSent
     * behaves the same way.
     */
    public boolean getAnswerReceived() {
        return answerReceived;
    }

    public boolean getOfferSent() {
        return offerSent;
    }

    @Override
    public String getType() {
        return EventNames.RENEGOCIATION_ENDED;
    }
}
