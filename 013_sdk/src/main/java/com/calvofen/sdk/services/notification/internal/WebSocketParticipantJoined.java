/*
 * Deserialises the "ParticipantJoinedNotification" socket message, which holds a conference and a
 * single participant. to() builds a ParticipantJoinedNotificationEvent from them. getType returns
 * the name that matches the JsonTypeName annotation.
 */
package com.calvofen.sdk.services.notification.internal;

import androidx.annotation.NonNull;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.calvofen.sdk.json.Event;
import com.calvofen.sdk.push.center.subscription.event.ParticipantJoinedNotificationEvent;
import com.calvofen.sdk.utils.InternalEvent;
import com.calvofen.sdk.utils.Opt;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName("ParticipantJoinedNotification")
@InternalEvent
public class WebSocketParticipantJoined extends Event {

    @NonNull
    public EventConference conference;

    @NonNull
    public EventParticipant participant;

    public ParticipantJoinedNotificationEvent to() {
        // The conference id and alias fall back to empty strings. The participant is converted by
        // toNotification, so its own status string decides the ConferenceParticipantStatus.
        return new ParticipantJoinedNotificationEvent(
                Opt.of(conference).then(conf -> conf.conferenceId).or(""),
                Opt.of(conference).then(conf -> conf.conferenceAlias).or(""),
                participant.toNotification());
    }

    @NonNull
    @Override
    public String getType() {
        return "ParticipantJoinedNotification";
    }
}
