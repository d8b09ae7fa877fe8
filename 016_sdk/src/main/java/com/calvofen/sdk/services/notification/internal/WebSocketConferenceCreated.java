/*
 * Deserialized form of the ConferenceCreatedNotification websocket message, whose nested
 * EventConference is turned by to() into the ConferenceCreatedNotificationEvent used by push
 * subscriptions.
 */
package com.calvofen.sdk.services.notification.internal;

import android.support.annotation.NonNull;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.calvofen.sdk.json.Event;
import com.calvofen.sdk.push.center.subscription.event.ConferenceCreatedNotificationEvent;
import com.calvofen.sdk.utils.FromWebsocket;
import com.calvofen.sdk.utils.InternalEvent;
import com.calvofen.sdk.utils.Opt;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName("ConferenceCreatedNotification")
@InternalEvent
@FromWebsocket
public class WebSocketConferenceCreated extends Event {

    @NonNull
    public EventConference conference;

    @NonNull
    @Override
    public String getType() {
        // Matches the @JsonTypeName value on this class.
        return "ConferenceCreatedNotification";
    }

    /**
     * Passes conferenceId first and conferenceAlias second to the event constructor, each read
     * through Opt with "" given as the default for a missing conference or field.
     */
    public ConferenceCreatedNotificationEvent to() {
        return new ConferenceCreatedNotificationEvent(
                Opt.of(this.conference).then(it -> it.conferenceId).or(""),
                Opt.of(this.conference).then(it -> it.conferenceAlias).or(""));
    }
}
