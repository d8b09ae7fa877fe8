/*
 * Holds one conference participant's id, details and status as values that the public constructor
 * sets once and that the getters and toString only read.
 */
package com.calvofen.sdk.models;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.sdk.json.ParticipantInfo;
import com.calvofen.sdk.models.v1.ConferenceParticipantStatus;
import com.calvofen.sdk.utils.Annotate;
import com.calvofen.sdk.utils.NoDocumentation;

@Annotate
public class ParticipantNotification
{
    @Nullable
    private String id;

    @Nullable
    private ParticipantInfo participantInfo;

    @NonNull
    private ConferenceParticipantStatus status;

    private String quality;

    /**
     * Being private, it cannot be called from outside the class, so other code must use the public
     * constructor and pass a status.
     */
    private ParticipantNotification()
    {
    }

    @NoDocumentation
    public ParticipantNotification(@Nullable String id, @Nullable ParticipantInfo participantInfo, @NonNull ConferenceParticipantStatus status)
    {
        this();
        this.id = id;
        this.participantInfo = participantInfo;
        // The given references are stored as they are, with no copying or checks.
        this.status = status;
    }

    /**
     * The current participant id
     *
     * @return the current participant id
     */
    @Nullable
    public String getId()
    {
        return id;
    }

    /**
     * The current participant information
     *
     * @return the current participant information
     */
    @Nullable
    public ParticipantInfo getInfo()
    {
        return participantInfo;
    }

    /**
     * The participant status
     *
     * @return the participant status
     */
    @NonNull
    public ConferenceParticipantStatus getStatus()
    {
        return status;
    }

    @NoDocumentation
    @Override
    @NonNull
    public String toString()
    {
        // String concatenation prints any null field as the text null, so a notification with id a
        // and no info reads Participant{id='a', participantInfo=null, status=..., quality='null'}.
        return "Participant{" + "id='" + id + '\'' + ", participantInfo=" + participantInfo + ", status=" + status + ", quality='" + quality + '\'' + '}';
    }
}
