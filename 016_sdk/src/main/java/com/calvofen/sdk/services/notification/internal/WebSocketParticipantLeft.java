/*
 * Deserialized form of the ParticipantLeftNotification websocket message, holding the conference
 * and the departing participant. to() flattens both into a ParticipantLeftNotificationEvent whose
 * nested ParticipantNotification carries the status LEFT.
 */
package com.calvofen.sdk.services.notification.internal;

import android.support.annotation.NonNull;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.calvofen.sdk.json.Event;
import com.calvofen.sdk.json.ParticipantInfo;
import com.calvofen.sdk.models.ParticipantNotification;
import com.calvofen.sdk.models.v1.ConferenceParticipantStatus;
import com.calvofen.sdk.push.center.subscription.event.ParticipantLeftNotificationEvent;
import com.calvofen.sdk.utils.FromWebsocket;
import com.calvofen.sdk.utils.InternalEvent;
import com.calvofen.sdk.utils.Opt;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName("ParticipantLeftNotification")
@InternalEvent
@FromWebsocket
public class WebSocketParticipantLeft extends Event {
    @NonNull
    public EventConference conference;

    /**
     * to() reads the user id and external fields from this, never its status.
     */
    @NonNull
    public EventParticipant participant;

    @NonNull
    @Override
    public String getType() {
        return "ParticipantLeftNotification";
    }

    /**
     * Same layout as the joined case: conference id, alias, then a ParticipantNotification built
     * from userId and a ParticipantInfo of externalName, externalId, externalAvatarUrl, each
     * defaulting to "" through Opt. The status is fixed to LEFT.
     */
    public ParticipantLeftNotificationEvent to() {
        return new ParticipantLeftNotificationEvent(
                Opt.of(conference).then(it -> it.conferenceId).or(""),
                Opt.of(conference).then(it -> it.conferenceAlias).or(""),
                new ParticipantNotification(
                        Opt.of(this.participant).then(it -> it.userId).or(""),
                        new ParticipantInfo(
                                Opt.of(participant).then(it -> it.externalName).or(""),
                                Opt.of(participant).then(it -> it.externalId).or(""),
                                Opt.of(participant).then(it -> it.externalAvatarUrl).or("")),
                        ConferenceParticipantStatus.LEFT
                )
        );
    }
}
