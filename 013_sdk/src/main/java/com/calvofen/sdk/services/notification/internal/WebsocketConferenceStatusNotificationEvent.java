/*
 * Deserialises the "ConferenceStatusNotification" socket message: the conference id and alias, a
 * live flag, a start timestamp and a participant list. asParticipants converts that list into
 * ParticipantNotification objects. getType returns the name used in the JsonTypeName annotation.
 * Unlike the other socket events here, this class has no InternalEvent marker and no to() method.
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
    @Nullable
    public String conferenceId;

    @JsonProperty("confAlias")
    @Nullable
    public String conferenceAlias;

    /**
     * Being primitives, these fields default to false and 0 when the key is missing from the
     * payload.
     */
    @JsonProperty("live")
    @Nullable
    public boolean isLive;

    @JsonProperty("startTimestamp")
    @Nullable
    public long startTimestamp;

    public List<EventParticipant> participants;

    public List<ParticipantNotification> asParticipants() {
        // A null list gives an empty result. Each entry goes through Opt before its fields are
        // read. A missing status reaches fromString as an empty string rather than null, unlike in
        // EventParticipant.toNotification.
        return Map.map(Opt.of(participants).or(new ArrayList<>()), participant ->
                new ParticipantNotification(
                        (String) Opt.of(participant).then(p -> p.userId).or(""),
                        new ParticipantInfo(
                                (String) Opt.of(participant).then(p -> p.externalName).or(""),
                                (String) Opt.of(participant).then(p -> p.externalId).or(""),
                                (String) Opt.of(participant).then(p -> p.externalAvatarUrl).or("")
                        ), ConferenceParticipantStatus.fromString(
                                Opt.of(participant).then(p -> p.status).or("")
                        )
                )
        );
    }

    @Override
    public String getType() {
        return "ConferenceStatusNotification";
    }
}
