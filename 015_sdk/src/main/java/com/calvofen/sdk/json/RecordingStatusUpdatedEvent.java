package com.calvofen.sdk.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;

/**
 * Recording state change of a conference: a RecordingStatus name, who recorded and when it started (ms).
 */
@JsonTypeName(EventNames.RECORDING_STATUS_UPDATE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class RecordingStatusUpdatedEvent extends Event {
    public String conferenceId;
    public String participantId;
    public String recordingStatus;
    public Long timeStamp = 0L;

    @Override
    public String getType() {
        return EventNames.RECORDING_STATUS_UPDATE;
    }
}
