/*
 * Deserialises the "ConferenceCreatedNotification" socket message and converts it with to() into a
 * ConferenceCreatedNotificationEvent holding the conference id and alias. getType returns the same
 * name as the JsonTypeName annotation.
 */
package com.calvofen.sdk.services.notification.internal;

import androidx.annotation.NonNull;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.calvofen.sdk.json.Event;
import com.calvofen.sdk.push.center.subscription.event.ConferenceCreatedNotificationEvent;
import com.calvofen.sdk.utils.InternalEvent;
import com.calvofen.sdk.utils.Opt;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName("ConferenceCreatedNotification")
@InternalEvent
public class WebSocketConferenceCreated extends Event {

    @NonNull
    public EventConference conference;

    public ConferenceCreatedNotificationEvent to() {
        // A null conference, or a null id or alias inside it, becomes an empty string.
        return new ConferenceCreatedNotificationEvent(Opt.of(conference).then(conf -> conf.conferenceId).or(""),
                Opt.of(conference).then(conf -> conf.conferenceAlias).or(""));
    }

    @NonNull
    @Override
    public String getType() {
        return "ConferenceCreatedNotification";
    }
}
