/*
 * Builds the spatial audio object for a conference, choosing between an individual and a shared
 * placement model. Each builder wires the same three parts: a placement object, an update callback
 * over that placement, and a SpatialAudioUpdate that joins the callback with the conference
 * service, session service and REST endpoint. The result is wrapped in a SpatialAudioWrapper that
 * callers use through SpatialAudioInterface. Without a REST endpoint, no spatial audio object is
 * built.
 */
package com.calvofen.sdk.services.conference;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.android.media.spatialisation.IndividualSpatialPlacement;
import com.calvofen.android.media.spatialisation.SharedSpatialPlacement;
import com.calvofen.sdk.network.endpoints.IRestApiSpatialisation;
import com.calvofen.sdk.services.ConferenceService;
import com.calvofen.sdk.services.SessionService;
import com.calvofen.sdk.services.conference.spatialisation.SpatialAudioStyle;
import com.calvofen.sdk.services.conference.spatialisation.common.SpatialAudioInterface;
import com.calvofen.sdk.services.conference.spatialisation.common.SpatialAudioUpdate;
import com.calvofen.sdk.services.conference.spatialisation.common.SpatialAudioWrapper;
import com.calvofen.sdk.services.conference.spatialisation.impl.IndividualSpatialAudioUpdateCallback;
import com.calvofen.sdk.services.conference.spatialisation.impl.SharedSpatialAudioUpdateCallback;

public class SpatialAudioProvider {

    public static final String ILLEGAL_STATE_EXCEPTION = "Impossible to set spatialisation: invalid state";
    public static final String UNSUPPORTED_PARTICIPANT_EXCEPTION = "Impossible to set spatialisation: you are a listener";

    public SpatialAudioProvider() {

    }

    public @Nullable
    SpatialAudioInterface createFrom(@Nullable SpatialAudioStyle spatialAudioStyle, @NonNull ConferenceService conferenceService, @NonNull SessionService sessionService, @Nullable IRestApiSpatialisation webservice) {
        // The endpoint is checked first, so a missing webservice gives null even when a style is
        // given.
        if (null == webservice) return null;

        // A null style falls back to INDIVIDUAL, so createFrom(null, conf, session, api) gives the
        // same result as createIndividualAudio(conf, session, api).
        if (null == spatialAudioStyle) spatialAudioStyle = SpatialAudioStyle.INDIVIDUAL;
        switch (spatialAudioStyle) {
            case INDIVIDUAL:
                return createIndividualAudio(conferenceService, sessionService, webservice);
            case SHARED:
                return createSharedAudio(conferenceService, sessionService, webservice);
        }

        // Reached only for a style that no case above handles; callers must accept null here as
        // well as for a missing endpoint.
        return null;
    }

    public SpatialAudioInterface createIndividualAudio(@NonNull ConferenceService conferenceService, @NonNull SessionService sessionService, @NonNull IRestApiSpatialisation webservice) {
        IndividualSpatialPlacement individual = new IndividualSpatialPlacement();

        // The individual callback gets the conference service as well as the placement.
        IndividualSpatialAudioUpdateCallback callback = new IndividualSpatialAudioUpdateCallback(conferenceService, individual);
        SpatialAudioUpdate<IRestApiSpatialisation.IndividualSpatialisationBody> update = new SpatialAudioUpdate<>(conferenceService, sessionService, webservice, callback);

        return new SpatialAudioWrapper<>(individual, update, sessionService);
    }

    public SpatialAudioInterface createSharedAudio(@NonNull ConferenceService conferenceService, @NonNull SessionService sessionService, @NonNull IRestApiSpatialisation webservice) {
        SharedSpatialPlacement shared = new SharedSpatialPlacement();

        // Unlike the individual one, the shared callback is built from the placement alone.
        SharedSpatialAudioUpdateCallback callback = new SharedSpatialAudioUpdateCallback(shared);
        SpatialAudioUpdate<IRestApiSpatialisation.SharedSpatialisationBody> update = new SpatialAudioUpdate<>(conferenceService, sessionService, webservice, callback);

        return new SpatialAudioWrapper<>(shared, update, sessionService);
    }
}
