/*
 * Declares the spatial-audio operations a conference exposes: configuring the coordinate
 * environment, placing the local user and other participants, turning the local user, reading
 * computed positions and releasing the engine. SpatialAudioWrapper implements it by applying each
 * change to a placement engine and then scheduling a server update.
 */
package com.calvofen.sdk.services.conference.spatialisation.common;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.android.media.errors.SpatialArgumentException;
import com.calvofen.android.media.errors.SpatialAudioException;
import com.calvofen.android.media.spatialisation.PolarPosition;
import com.calvofen.android.media.spatialisation.SpatialDirection;
import com.calvofen.android.media.spatialisation.SpatialPosition;
import com.calvofen.android.media.spatialisation.SpatialScale;
import com.calvofen.sdk.models.Participant;

import java.util.HashMap;

public interface SpatialAudioInterface {

    void setSpatialEnvironment(@NonNull SpatialScale scale, @NonNull SpatialPosition forward,
                               @NonNull SpatialPosition up, @NonNull SpatialPosition right) throws SpatialArgumentException, SpatialAudioException;

    //when the user changes its position
    void setSpatialPosition(@NonNull SpatialPosition localPosition) throws SpatialAudioException;

    /**
     * Takes a Participant rather than an id; the wrapper resolves its id and routes the local
     * participant to the single-argument overload.
     */
    void setSpatialPosition(@NonNull Participant participant, @NonNull SpatialPosition position) throws SpatialAudioException;

    //when the user changes its direction
    void setSpatialDirection(@NonNull SpatialDirection localDirection) throws SpatialAudioException;

    /**
     * May return null; the wrapper returns null when the engine throws.
     */
    @Nullable HashMap<String, PolarPosition> getSpatialPositions();

    void release();
}
