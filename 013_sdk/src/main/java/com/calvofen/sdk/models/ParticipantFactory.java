/*
 * Builds Participant objects from the several source shapes the SDK receives and passes the
 * InteractorImpl given at construction into each one. Sources that carry a status pass it on,
 * while the RestParticipant and bare-info paths use the constructor without a status.
 */
package com.calvofen.sdk.models;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.sdk.json.ParticipantInfo;
import com.calvofen.sdk.models.v1.ConferenceParticipantStatus;
import com.calvofen.sdk.models.v1.ConferenceUser;
import com.calvofen.sdk.models.v1.RestParticipant;
import com.calvofen.sdk.models.v1.SdkParticipant;

public class ParticipantFactory {

    /**
     * Callback set shared by every Participant this factory creates, through the instance passed
     * to their constructors.
     */
    public interface InteractorImpl {
        boolean isLocal(@NonNull Participant participant);
        boolean isTransmittingAudio(@NonNull Participant participant);
        boolean isReceivingAudio(@NonNull Participant participant);
    }

    private InteractorImpl instance;

    public ParticipantFactory(@NonNull InteractorImpl instance) {
        this.instance = instance;
    }

    /**
     * Status is fixed to UNKNOWN whatever the source.
     */
    @NonNull
    public Participant createParticipant(@Nullable String userId, @Nullable ParticipantInfo participantInfo) {
        return new Participant(userId, participantInfo, ConferenceParticipantStatus.UNKNOWN, instance);
    }

    @NonNull
    public Participant createParticipant(@NonNull ConferenceUser source) {
        return new Participant(source.getUserId(), source.getParticipantInfo(), source.getConferenceStatus(), instance);
    }

    /**
     * No user id: the Participant gets only its info.
     */
    @NonNull
    public Participant createParticipant(@Nullable ParticipantInfo info) {
        return new Participant(null, info, instance);
    }

    /**
     * Copies name, external id and avatar URL into a new ParticipantInfo. The REST status is not
     * passed here, and Conference.updateParticipant applies it only to participants already in the
     * list.
     */
    @NonNull
    public Participant createParticipant(@NonNull RestParticipant source) {
        return new Participant(
                source.getParticipantId(),
                new ParticipantInfo(
                        source.getName(),
                        source.getExternalId(),
                        source.getAvatarUrl()
                ),
                instance
        );
    }

    @NonNull
    public Participant createParticipant(@NonNull SdkParticipant source) {
        // getMetadata must not be null. The status string is converted with fromString.
        return new Participant(
                source.getUserId(),
                new ParticipantInfo(
                        source.getMetadata().getExternalName(),
                        source.getMetadata().getExternalId(),
                        source.getMetadata().getExternalPhotoUrl()
                ),
                ConferenceParticipantStatus.fromString(source.getStatus()),
                instance
        );
    }
}
