/*
 * Carries a participant-left notification read by Jackson and converts it into a
 * ParticipantLeftNotificationEvent for the push subscription side. Conference identifiers come
 * from EventConference and participant details from EventParticipant.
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

    public @NonNull EventConference conference;
    public @NonNull EventParticipant participant;

    public WebSocketParticipantLeft() {

    }

    /**
     * Every value is wrapped in Opt, so a null conference or participant yields empty strings
     * rather than a NullPointerException; the status is fixed to LEFT and the participant's own
     * status field is not read.
     */
    public ParticipantLeftNotificationEvent to() {
        return new ParticipantLeftNotificationEvent(
                Opt.of(conference).then(given -> given.conferenceId).or("")
                , Opt.of(conference).then(given -> given.conferenceAlias).or("")
                , new ParticipantNotification(
                Opt.of(participant).then(given -> given.id).or("")
                , new ParticipantInfo(
                Opt.of(participant).then(given -> given.externalName).or("")
                , Opt.of(participant).then(given -> given.externalId).or("")
                , Opt.of(participant).then(given -> given.externalAvatarUrl).or("")
        )
                , ConferenceParticipantStatus.LEFT
        ));
    }

    @Override
    public @NonNull String getType() {
        // Returns the same name as the JsonTypeName annotation.
        return "ParticipantLeftNotification";
    }
}
