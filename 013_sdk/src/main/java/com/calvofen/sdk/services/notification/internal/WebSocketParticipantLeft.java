/*
 * Deserialises the "ParticipantLeftNotification" socket message and turns it, through to(), into a
 * ParticipantLeftNotificationEvent. It builds the ParticipantNotification itself instead of
 * calling EventParticipant.toNotification. Any absent conference or participant string becomes
 * empty, and the status is set to LEFT whatever the payload sends.
 */
package com.calvofen.sdk.services.notification.internal;

import androidx.annotation.NonNull;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.calvofen.sdk.json.Event;
import com.calvofen.sdk.json.ParticipantInfo;
import com.calvofen.sdk.models.ParticipantNotification;
import com.calvofen.sdk.models.v1.ConferenceParticipantStatus;
import com.calvofen.sdk.push.center.subscription.event.ParticipantLeftNotificationEvent;
import com.calvofen.sdk.utils.InternalEvent;
import com.calvofen.sdk.utils.Opt;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName("ParticipantLeftNotification")
@InternalEvent
public class WebSocketParticipantLeft extends Event {
    @NonNull
    public EventConference conference;

    @NonNull
    public EventParticipant participant;

    public ParticipantLeftNotificationEvent to() {
        return new ParticipantLeftNotificationEvent(
                (String) Opt.of(conference).then(conf -> conf.conferenceId).or(""),
                (String) Opt.of(conference).then(conf -> conf.conferenceAlias).or(""),
                new ParticipantNotification(
                        (String) Opt.of(participant).then(part -> part.userId).or(""),
                        new ParticipantInfo(
                                (String) Opt.of(participant).then(part -> part.externalName).or(""),
                                (String) Opt.of(participant).then(part -> part.externalId).or(""),
                                (String) Opt.of(participant).then(part -> part.externalAvatarUrl).or(""))
                        , ConferenceParticipantStatus.LEFT)
        );
    }

    @NonNull
    @Override
    public String getType() {
        return "ParticipantLeftNotification";
    }
}
