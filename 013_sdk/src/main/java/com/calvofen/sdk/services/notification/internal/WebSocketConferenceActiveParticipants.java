/*
 * Maps the "ActiveParticipantsEvent" socket message onto the public ActiveParticipantsEvent.
 * Jackson fills the conference, the participant list and the count. to() then converts them and
 * uses empty strings, an empty list and zero where a value is absent. getType reports the target
 * event's simple class name.
 */
package com.calvofen.sdk.services.notification.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.calvofen.sdk.json.Event;
import com.calvofen.sdk.push.center.subscription.event.ActiveParticipantsEvent;
import com.calvofen.sdk.utils.InternalEvent;
import com.calvofen.sdk.utils.Map;
import com.calvofen.sdk.utils.Opt;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName("ActiveParticipantsEvent")
@InternalEvent
public class WebSocketConferenceActiveParticipants extends Event {

    @NonNull
    public EventConference conference;

    @Nullable
    public List<EventParticipant> participants;

    @Nullable
    public Integer participantCount;

    public ActiveParticipantsEvent to() {
        return new ActiveParticipantsEvent((String) Opt.of(conference).then(conf -> conf.conferenceId).or(""),
                (String) Opt.of(conference).then(conf -> conf.conferenceAlias).or(""),
                Opt.of(participants).then(participants -> Map.map(participants, EventParticipant::toNotification))
                        .or(new ArrayList<>()),
                Opt.of(participantCount).or(0));
    }

    @NonNull
    @Override
    public String getType() {
        return ActiveParticipantsEvent.class.getSimpleName();
    }
}
