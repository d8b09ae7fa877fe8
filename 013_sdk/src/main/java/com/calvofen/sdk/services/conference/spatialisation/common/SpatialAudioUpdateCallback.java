/*
 * Supplies SpatialAudioUpdate with the request body to send, or null when nothing needs sending,
 * and receives that body back once the server accepts it.
 */
package com.calvofen.sdk.services.conference.spatialisation.common;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.android.media.errors.SpatialAudioException;
import com.calvofen.sdk.network.endpoints.IRestApiSpatialisation;

public interface SpatialAudioUpdateCallback<RAW_BODY extends IRestApiSpatialisation.AbstractSpatialisationBody> {
    @Nullable RAW_BODY createBody();

    void onSuccess(@NonNull RAW_BODY body) throws SpatialAudioException;
}
