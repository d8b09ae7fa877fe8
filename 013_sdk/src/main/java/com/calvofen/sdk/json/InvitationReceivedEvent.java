/*
 * Invitation event assembled from a decoded InternalInvitationReceivedEvent plus an inviter
 * Participant. The constructor copies each wire field across. alias, id and type prefer the
 * top-level fields when they are non-empty and fall back to the nested conference otherwise.
 */
package com.calvofen.sdk.json;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.calvofen.sdk.events.websocket.InternalInvitationReceivedEvent;
import com.calvofen.sdk.models.Participant;
import com.calvofen.sdk.models.v1.Conference;
import com.calvofen.sdk.models.v1.ConferenceType;
import com.calvofen.sdk.utils.InternalEvent;
import com.calvofen.sdk.utils.Opt;

@InternalEvent
public class InvitationReceivedEvent extends Event {
    public String conferenceId;
    @Nullable
    @JsonProperty("confAlias")
    public String conferenceAlias;

    @Nullable
    @JsonProperty("userId")
    public String userId;

    @Nullable
    @JsonProperty("participantId")
    public String participantId;

    @Nullable
    @JsonProperty("externalId")
    public String externalId;

    @Nullable
    @JsonProperty("externalName")
    public String externalName;

    @JsonProperty("externalAvatarUrl")
    public String externalAvatarUrl;

    @Nullable
    public InternalInvitationReceivedEvent.ParticipantInviter inviter;

    @Nullable
    @JsonProperty("conferenceInfo")
    public Conference conference;

    @Nullable
    @JsonProperty("confToken")
    public String conference_token;

    // inner processing
    @Nullable
    public Participant inviterParticipantRepresentation;

    /**
     * Copies field by field, so a field added to the internal event is lost here until it is
     * copied too. The inviter may be null, and getInviter then returns null.
     */
    public InvitationReceivedEvent(@NonNull InternalInvitationReceivedEvent event,
                                   @Nullable Participant inviter) {
        this.conferenceId = event.conferenceId;
        this.conferenceAlias = event.conferenceAlias;
        this.userId = event.userId;
        this.participantId = event.participantId;
        this.externalId = event.externalId;
        this.externalName = event.externalName;
        this.externalAvatarUrl = event.externalAvatarUrl;
        this.inviter = event.inviter;
        this.conference = event.conference;
        this.conference_token = event.conference_token;
        this.inviterParticipantRepresentation = inviter;
    }

    @Override
    public String getType() {
        return EventNames.INVITATION_RECEIVED;
    }

    @Nullable
    public Participant getInviter() {
        return inviterParticipantRepresentation;
    }


    @Nullable
    public String alias() {
        // TextUtils.isEmpty treats null and "" alike, so an empty top-level alias falls through to
        // the conference's alias. When conference is null, the Opt chain ends in orNull.
        if (!TextUtils.isEmpty(conferenceAlias)) return conferenceAlias;
        return Opt.of(conference)
                .then(Conference::getConferenceAlias)
                .orNull();
    }

    @NonNull
    public String id() {
        // Uses the same precedence as alias, but the fallback is an empty string, so the @NonNull
        // contract holds even when no id exists anywhere.
        if (!TextUtils.isEmpty(conferenceId)) return conferenceId;
        return Opt.of(conference)
                .then(Conference::getConferenceId)
                .or("");
    }

    @NonNull
    public ConferenceType type() {
        // A missing conference or a null type id defaults to SDK_CONF; otherwise
        // ConferenceType.fromId maps the stored id.
        if (null == conference || null == conference.getConferenceType())
            return ConferenceType.SDK_CONF;

        return ConferenceType.fromId(conference.getConferenceType());
    }
}
