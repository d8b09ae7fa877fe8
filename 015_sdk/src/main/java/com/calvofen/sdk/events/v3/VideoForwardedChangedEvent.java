/*
 * Maps a socket message whose type is EventNames.VFS_CHANGED_EVENT onto public fields, skipping
 * unknown keys. getType returns that same name, so the message's type and the Java class stay
 * matched.
 */
package com.calvofen.sdk.events.v3;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.calvofen.sdk.json.Event;
import com.calvofen.sdk.json.EventNames;

import java.util.List;

/**
 * The participants whose video the backend now forwards to this participant.
 */
@JsonTypeName(EventNames.VFS_CHANGED_EVENT)
@JsonIgnoreProperties(ignoreUnknown = true)
public class VideoForwardedChangedEvent extends Event {
    public String conferenceId;
    /**
     * Ids of the forwarded participants, in the order the message lists them; null when the
     * message omits the field.
     */
    public List<String> videoForwardedId;

    @Override
    public String getType() {
        return EventNames.VFS_CHANGED_EVENT;
    }
}
