/*
 * Deserialized form of the ConferenceEndedNotification websocket message; to() maps its nested
 * EventConference onto a ConferenceEndedNotificationEvent for push subscriptions.
 */
package com.calvofen.sdk.services.notification.internal;

import android.support.annotation.NonNull;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.calvofen.sdk.json.Event;
import com.calvofen.sdk.push.center.subscription.event.ConferenceEndedNotificationEvent;
import com.calvofen.sdk.utils.FromWebsocket;
import com.calvofen.sdk.utils.InternalEvent;
import com.calvofen.sdk.utils.Opt;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName("ConferenceEndedNotification")
@InternalEvent
@FromWebsocket
public class WebSocketConferenceEnded extends Event {

    @NonNull
    public EventConference conference;

    @NonNull
    @Override
    public String getType() {
        // Matches the @JsonTypeName value on this class.
        return "ConferenceEndedNotification";
    }

    /**
     * Builds the event from conferenceId then conferenceAlias, each read through Opt with "" as
     * the default, so a missing conference or field yields empty strings in the event.
     */
    public ConferenceEndedNotificationEvent to() {
        return new ConferenceEndedNotificationEvent(
                Opt.of(this.conference).then(it -> it.conferenceId).or(""),
                Opt.of(this.conference).then(it -> it.conferenceAlias).or("")
        );
    }
}
