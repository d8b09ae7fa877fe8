/*
 * Adapts a REST conference-status result by copying its fields and keeping a ParticipantFactory.
 * getConferenceUsers turns the raw SdkParticipant entries into Participant objects that carry
 * their conference status. getType never returns null.
 */
package com.calvofen.sdk.models.v3;

import androidx.annotation.NonNull;

import com.calvofen.sdk.json.ParticipantInfo;
import com.calvofen.sdk.models.Participant;
import com.calvofen.sdk.models.ParticipantFactory;
import com.calvofen.sdk.models.v1.ConferenceParticipantStatus;
import com.calvofen.sdk.models.v1.SdkParticipant;

import java.util.ArrayList;
import java.util.List;

public class ConferenceStatusResult extends com.calvofen.sdk.events.restapi.ConferenceStatusResult {

    private final ParticipantFactory participantFactory;

    public ConferenceStatusResult(@NonNull com.calvofen.sdk.events.restapi.ConferenceStatusResult parent,
                                  @NonNull ParticipantFactory participantFactory) {
        super();
        this.conferenceAlias = parent.conferenceAlias;
        this.conferenceId = parent.conferenceId;
        this.isLive = parent.isLive;
        // Only the reference is copied, so this object and the parent share one participants list.
        this.participants = parent.participants;
        this.startTimestamp = parent.startTimestamp;
        this.type = parent.type;
        this.participantFactory = participantFactory;

    }

    @Override
    @NonNull
    public List<Participant> getConferenceUsers() {
        List<Participant> user = new ArrayList<>();

        // Any exception while building a participant ends the loop and is only printed.
        // Participants built before the failure are still returned, so the caller may get a
        // partial list rather than an error.
        try {
            if (null != participants) {
                for (SdkParticipant participant : this.participants) {
                    // The participant's metadata supplies the external name, external id and photo
                    // URL for the ParticipantInfo.
                    Participant local = participantFactory.createParticipant(participant.getUserId(), new ParticipantInfo(
                            participant.getMetadata().getExternalName(), participant.getMetadata().getExternalId(),
                            participant.getMetadata().getExternalPhotoUrl()));
                    // The raw status string is converted by fromString and then applied to the
                    // newly created Participant.
                    ConferenceParticipantStatus status = ConferenceParticipantStatus.fromString(participant.getStatus());
                    local.updateStatus(status);
                    user.add(local);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return user;
    }

    @Override
    @NonNull
    public String getType() {
        // A null type from the parent is reported as "" so the @NonNull contract holds.
        return null != super.type ? super.type : "";
    }
}
