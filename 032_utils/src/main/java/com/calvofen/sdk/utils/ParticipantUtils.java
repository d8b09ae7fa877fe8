package com.calvofen.sdk.utils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.sdk.json.ParticipantInfo;
import com.calvofen.sdk.models.Participant;
import com.calvofen.sdk.models.v2.ParticipantType;

public class ParticipantUtils {

    private ParticipantUtils() {

    }

    /**
     * The information of the participant with this id, as the backend sent it: null values stay
     * null. The id itself is not part of the information.
     */
    @NonNull
    public static ParticipantInfo createParticipantInfo(@NonNull String participantId,
                                                        @Nullable String name,
                                                        @Nullable String externalId,
                                                        @Nullable String avatarUrl) {
        return new ParticipantInfo(name, externalId, avatarUrl);
    }

    /**
     * A participant without a type is not a mixer.
     */
    public static boolean isMixer(@Nullable Participant participant) {
        return Opt.of(participant).then(Participant::participantType).or(ParticipantType.NONE).isMixer;
    }
}
