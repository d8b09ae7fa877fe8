/*
 * Maps a conference status notification from Jackson into fields and, through asParticipants, into
 * ParticipantNotification objects, one per entry of the participants array.
 */
package com.calvofen.sdk.services.notification.internal;

import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.calvofen.sdk.json.Event;
import com.calvofen.sdk.json.ParticipantInfo;
import com.calvofen.sdk.models.ParticipantNotification;
import com.calvofen.sdk.models.v1.ConferenceParticipantStatus;
import com.calvofen.sdk.utils.Map;
import com.calvofen.sdk.utils.Opt;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName("ConferenceStatusNotification")
public class WebsocketConferenceStatusNotificationEvent extends Event {

    @JsonProperty("confId")
    public @Nullable String conferenceId;

    @JsonProperty("confAlias")
    public @Nullable String conferenceAlias;

    /**
     * Primitive, so an absent "live" leaves it false; the Nullable mark cannot make it null.
     */
    @JsonProperty("live")
    public @Nullable boolean isLive;

    /**
     * Likewise 0 when "startTimestamp" is absent.
     */
    @JsonProperty("startTimestamp")
    public @Nullable long startTimestamp;

    /**
     * Null when the payload has no participants array; asParticipants treats that as an empty
     * list.
     */
    public List<EventParticipant> participants;

    @Override
    public String getType() {
        return "ConferenceStatusNotification";
    }

    public WebsocketConferenceStatusNotificationEvent() {
    }

    /**
     * A null list maps to an empty result; a null entry becomes a participant with empty id, name,
     * external id and avatar, and its status is looked up from "" instead of null.
     */
    public List<ParticipantNotification> asParticipants() {
        return Map.map(Opt.of(participants).or(new ArrayList<>()),
                eventParticipant -> new ParticipantNotification(
                        Opt.of(eventParticipant).then(given -> given.id).or("")
                        , new ParticipantInfo(
                        Opt.of(eventParticipant).then(given -> given.externalName).or("")
                        , Opt.of(eventParticipant).then(given -> given.externalId).or("")
                        , Opt.of(eventParticipant).then(given -> given.externalAvatarUrl).or("")
                )
                        , ConferenceParticipantStatus.fromString(Opt.of(eventParticipant).then(given -> given.status).or(""))
                )
        );
    }
}
