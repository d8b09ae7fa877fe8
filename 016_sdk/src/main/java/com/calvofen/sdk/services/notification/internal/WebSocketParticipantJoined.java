/*
 * Deserialized form of the ParticipantJoinedNotification websocket message, holding the conference
 * and the joining participant. to() flattens both into a ParticipantJoinedNotificationEvent,
 * nesting the participant as a ParticipantNotification whose status is set to ON_AIR.
 */
package com.calvofen.sdk.services.notification.internal;

import android.support.annotation.NonNull;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.calvofen.sdk.json.Event;
import com.calvofen.sdk.json.ParticipantInfo;
import com.calvofen.sdk.models.ParticipantNotification;
import com.calvofen.sdk.models.v1.ConferenceParticipantStatus;
import com.calvofen.sdk.push.center.subscription.event.ParticipantJoinedNotificationEvent;
import com.calvofen.sdk.utils.FromWebsocket;
import com.calvofen.sdk.utils.InternalEvent;
import com.calvofen.sdk.utils.Opt;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName("ParticipantJoinedNotification")
@InternalEvent
@FromWebsocket
public class WebSocketParticipantJoined extends Event {
    @NonNull
    public EventConference conference;

    /**
     * Only userId, externalName, externalId and externalAvatarUrl are read from this by to(); its
     * status field is not used.
     */
    @NonNull
    public EventParticipant participant;

    @NonNull
    @Override
    public String getType() {
        return "ParticipantJoinedNotification";
    }

    /**
     * Conference id and alias come first, then the participant; ParticipantInfo takes
     * externalName, externalId, externalAvatarUrl in that order. Every string goes through Opt
     * with "" as the default, and the status is always ON_AIR whatever the payload says.
     */
    public ParticipantJoinedNotificationEvent to() {
        return new ParticipantJoinedNotificationEvent(
                Opt.of(conference).then(it -> it.conferenceId).or(""),
                Opt.of(conference).then(it -> it.conferenceAlias).or(""),
                new ParticipantNotification(
                        Opt.of(this.participant).then(it -> it.userId).or(""),
                        new ParticipantInfo(
                                Opt.of(participant).then(it -> it.externalName).or(""),
                                Opt.of(participant).then(it -> it.externalId).or(""),
                                Opt.of(participant).then(it -> it.externalAvatarUrl).or(""))
                        , ConferenceParticipantStatus.ON_AIR)
        );
    }
}
