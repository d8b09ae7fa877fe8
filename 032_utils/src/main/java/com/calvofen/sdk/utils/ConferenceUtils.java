package com.calvofen.sdk.utils;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.sdk.json.ConferencePermission;
import com.calvofen.sdk.media.constraints.Constraints;
import com.calvofen.sdk.models.Participant;
import com.calvofen.sdk.models.v1.ConferenceParticipantStatus;
import com.calvofen.sdk.models.v2.ServerErrorOrigin;

import java.util.List;
import java.util.Set;

public class ConferenceUtils {

    /**
     * The id the backend gives the participant that stands for the conference's mixed media.
     */
    private static final String FAKE_PARTICIPANT_ID = "00000000-0000-0000-0000-000000000000";

    private ConferenceUtils() {

    }

    /**
     * True for the placeholder participant of the mixed media, which is no person and whose
     * streams are not announced to the application.
     */
    public static boolean isFakeParticipant(@Nullable Participant participant) {
        return null != participant && FAKE_PARTICIPANT_ID.equals(participant.getId());
    }

    /**
     * The participants of the list that have the given status, in their order.
     */
    @NonNull
    public static List<Participant> getConferenceUserInState(@Nullable List<Participant> participants,
                                                             @NonNull ConferenceParticipantStatus status) {
        return Map.filter(participants, participant -> null != participant && status.equals(participant.getStatus()));
    }

    /**
     * Leaves on only the media the participant may and can send: a listener sends nothing, audio
     * needs SEND_AUDIO and the microphone permission, video needs SEND_VIDEO and the camera
     * permission.
     */
    public static void checkAndUpdateConstraints(@NonNull Constraints constraints,
                                                 @NonNull Context context,
                                                 @NonNull Set<ConferencePermission> permissions,
                                                 boolean isListener) {
        if (isListener) {
            constraints.audio = false;
            constraints.video = false;
            return;
        }

        if (constraints.audio && (!permissions.contains(ConferencePermission.SEND_AUDIO)
                || !Validate.hasMicrophonePermissions(context))) {
            constraints.audio = false;
        }

        if (constraints.video && (!permissions.contains(ConferencePermission.SEND_VIDEO)
                || !Validate.hasCameraPermissions(context))) {
            constraints.video = false;
        }
    }

    /**
     * The error a failed join rejects with: an HTTP failure becomes a server error of the JOIN
     * operation, any other error is kept.
     */
    @NonNull
    public static Throwable handleConferenceError(@NonNull Throwable error) {
        return HttpHelper.manageThrowableOrServerError(error, ServerErrorOrigin.JOIN);
    }
}
