/*
 * Holds an invitation as Jackson reads it. The wire keys confAlias, conferenceInfo and confToken
 * fill differently named Java fields, and the nested inviter object is read into
 * ParticipantInviter. getInviterId and getInviterParticipantInfo derive values from that inviter
 * and return null when the message has none. @JsonIgnore keeps both helpers out of any JSON
 * written from this object.
 */
package com.calvofen.sdk.events.websocket;

import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.calvofen.sdk.json.Event;
import com.calvofen.sdk.json.EventNames;
import com.calvofen.sdk.json.ParticipantInfo;
import com.calvofen.sdk.models.v1.Conference;

/**
 * An invitation to a conference, as the socket carries it; ConferenceEvents turns it into InvitationReceivedEvent.
 */
@JsonTypeName(EventNames.INVITATION_RECEIVED)
@JsonIgnoreProperties(ignoreUnknown = true)
public class InternalInvitationReceivedEvent extends Event {
    public String conferenceId;

    /**
     * Filled from the JSON key confAlias; renaming the Java field leaves the mapping intact, but
     * changing the annotation breaks it.
     */
    @JsonProperty("confAlias")
    public String conferenceAlias;

    @JsonProperty("userId")
    public String userId;

    @JsonProperty("participantId")
    public String participantId;

    @JsonProperty("externalId")
    public String externalId;

    @JsonProperty("externalName")
    public String externalName;

    @JsonProperty("externalAvatarUrl")
    public String externalAvatarUrl;

    public ParticipantInviter inviter;

    @JsonProperty("conferenceInfo")
    public Conference conference;

    /**
     * Filled from the JSON key confToken; the underscore name exists only on the Java side.
     */
    @JsonProperty("confToken")
    public String conference_token;

    /**
     * The participant who sent the invitation.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ParticipantInviter {
        public String userId;
        public String externalId;
        public String nickName;
        public String externalAvatarUrl;
    }

    /**
     * Id of the inviter, null when the message names none.
     */
    @Nullable
    @JsonIgnore
    public String getInviterId() {
        return null != inviter ? inviter.userId : null;
    }

    /**
     * Builds a new ParticipantInfo from the inviter's nickName, externalId and externalAvatarUrl.
     * The inviter's userId is not carried into it, so use getInviterId for that.
     */
    @Nullable
    @JsonIgnore
    public ParticipantInfo getInviterParticipantInfo() {
        if (null == inviter) return null;
        return new ParticipantInfo(inviter.nickName, inviter.externalId, inviter.externalAvatarUrl);
    }

    @Override
    public String getType() {
        return EventNames.INVITATION_RECEIVED;
    }
}
