/*
 * Builds the shared-placement body from the engine's current position and direction, sending both
 * every time rather than only what changed.
 */
package com.calvofen.sdk.services.conference.spatialisation.impl;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.android.media.errors.SpatialAudioException;
import com.calvofen.android.media.spatialisation.SharedSpatialPlacement;
import com.calvofen.android.media.spatialisation.SpatialDirection;
import com.calvofen.android.media.spatialisation.SpatialPosition;
import com.calvofen.sdk.network.endpoints.IRestApiSpatialisation;
import com.calvofen.sdk.services.conference.spatialisation.common.SpatialAudioUpdateCallback;

public class SharedSpatialAudioUpdateCallback implements SpatialAudioUpdateCallback<IRestApiSpatialisation.SharedSpatialisationBody> {
    @NonNull
    private final SharedSpatialPlacement instance;

    public SharedSpatialAudioUpdateCallback(@NonNull SharedSpatialPlacement instance) {
        this.instance = instance;
    }

    @Nullable
    @Override
    public IRestApiSpatialisation.SharedSpatialisationBody createBody() {
        // If either read throws, the error is printed and null is returned, so SpatialAudioUpdate
        // sends nothing and resolves false.
        try {
            SpatialPosition position = instance.getSpatialPosition();
            SpatialDirection direction = instance.getSpatialDirection();
            return new IRestApiSpatialisation.SharedSpatialisationBody(position, direction);
        } catch (SpatialAudioException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void onSuccess(@NonNull IRestApiSpatialisation.SharedSpatialisationBody body) throws SpatialAudioException {
        //default: no local update
    }
}
