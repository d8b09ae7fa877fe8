/*
 * Holds a websocket message listing a conference's active participants, read by Jackson under the
 * type name ActiveParticipantsEvent with unknown properties ignored, and turns it into the public
 * ActiveParticipantsEvent.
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
    public @Nullable List<EventParticipant> participants;

    public @Nullable Integer participantCount;

    public @Nullable Integer viewerCount;

    public @NonNull EventConference conference;

    /**
     * Builds the public event. An empty string stands in for a missing conference id or alias, an
     * empty list for missing participants, and 0 for either missing count. Each participant is
     * converted with EventParticipant::toNotification.
     */
    public ActiveParticipantsEvent to() {
        return new ActiveParticipantsEvent(
                Opt.of(conference).then(conference -> conference.conferenceId).or(""),
                Opt.of(conference).then(conference -> conference.conferenceAlias).or(""),
                Opt.of(participants).then(participants -> Map.map(participants, EventParticipant::toNotification)).or(new ArrayList<>()),
                Opt.of(participantCount).or(0),
                Opt.of(viewerCount).or(0));
    }

    @NonNull
    @Override
    public String getType() {
        // Returns the same string given to @JsonTypeName, so the reported type matches the name
        // Jackson binds.
        return "ActiveParticipantsEvent";
    }
}
