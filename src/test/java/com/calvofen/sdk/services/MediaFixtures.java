/*
 * Static helpers shared by the media tests. One installs two shadow cameras in Robolectric's
 * CameraManager; the others pick participants of the joined conference. Participants are told
 * apart only by comparing their id with the open session's participant id, so both lookups need a
 * session and a joined conference.
 */
package com.calvofen.sdk.services;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import com.calvofen.CalvofenSDK;
import com.calvofen.sdk.models.Participant;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;

/** The host's cameras and the participants of the joined conference, for the media tests. */
final class MediaFixtures {

    /**
     * Holds static helpers only and is never instantiated.
     */
    private MediaFixtures() {
    }

    /** Gives the host a front camera "0" and a back camera "1", as a phone has. */
    static void cameras() {
        CameraManager manager = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        int[] facings = {CameraCharacteristics.LENS_FACING_FRONT, CameraCharacteristics.LENS_FACING_BACK};
        // The loop index becomes the camera id, so "0" faces front and "1" faces back, following
        // the order of facings.
        for (int i = 0; i < facings.length; i++) {
            CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
            shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facings[i]);
            shadowOf(manager).addCamera(String.valueOf(i), characteristics);
        }
    }

    static Participant local() {
        return CalvofenSDK.conference().findParticipantById(CalvofenSDK.session().getParticipantId());
    }

    static Participant remote() {
        // Returns the first participant, in getParticipants order, whose id differs from the
        // session's.
        for (Participant participant : CalvofenSDK.conference().getParticipants()) {
            if (!participant.getId().equals(CalvofenSDK.session().getParticipantId())) return participant;
        }
        // Having no such participant fails the calling test with a plain message.
        throw new AssertionError("no remote participant");
    }
}
