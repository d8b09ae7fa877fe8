/*
 * Deserialized form of the ConferenceStatusNotification websocket message: conference id and
 * alias, live flag, start timestamp and a participant list. asParticipants() converts that list
 * into ParticipantNotification objects, taking each participant's status from the payload rather
 * than fixing it.
 */
package com.calvofen.sdk.services.notification.internal;

import android.support.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.calvofen.sdk.json.Event;
import com.calvofen.sdk.json.ParticipantInfo;
import com.calvofen.sdk.models.ParticipantNotification;
import com.calvofen.sdk.models.v1.ConferenceParticipantStatus;
import com.calvofen.sdk.utils.FromWebsocket;
import com.calvofen.sdk.utils.Map;
import com.calvofen.sdk.utils.NoDocumentation;
import com.calvofen.sdk.utils.Opt;

import java.util.ArrayList;
import java.util.List;

@FromWebsocket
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
     * A primitive, so a message without the live key leaves it false.
     */
    @JsonProperty("live")
    @Nullable
    public boolean isLive;

    /**
     * A primitive, so a message without startTimestamp leaves it 0.
     */
    @JsonProperty("startTimestamp")
    @Nullable
    public long startTimestamp;

    /**
     * Read from the JSON key participants; may stay null when the key is absent.
     */
    public List<EventParticipant> participants;

    @Override
    @NoDocumentation
    public String getType() {
        return "ConferenceStatusNotification";
    }

    /**
     * A null list is replaced by an empty one, so the result is an empty list in that case. For
     * each item the lambda builds a ParticipantNotification from userId and a ParticipantInfo of
     * externalName, externalId, externalAvatarUrl, each defaulting to "". The status string, ""
     * when missing, is handed to ConferenceParticipantStatus.fromString.
     */
    public List<ParticipantNotification> asParticipants() {
        return Map.map(Opt.of(participants).or(new ArrayList<EventParticipant>()), item -> new ParticipantNotification(
                Opt.of(item).then(it -> it.userId).or(""),
                new ParticipantInfo(
                        Opt.of(item).then(it -> it.externalName).or(""),
                        Opt.of(item).then(it -> it.externalId).or(""),
                        Opt.of(item).then(it -> it.externalAvatarUrl).or("")),
                ConferenceParticipantStatus.fromString(Opt.of(item).then(it -> it.status).or(""))
        ));
    }
}
