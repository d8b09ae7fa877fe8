/*
 * Builds the per-participant body for individual spatial placement. It takes the positions the
 * engine reports as changed and drops participants whose status is not ON_AIR, removing them from
 * the engine too. It returns null when nothing is left, so no request is sent. After the server
 * accepts the body, the ids it contained are reported back to the engine as updated.
 */
package com.calvofen.sdk.services.conference.spatialisation.impl;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.android.media.errors.SpatialAudioException;
import com.calvofen.android.media.spatialisation.IndividualSpatialPlacement;
import com.calvofen.android.media.spatialisation.PolarPosition;
import com.calvofen.sdk.logger.CalvofenLogger;
import com.calvofen.sdk.models.Participant;
import com.calvofen.sdk.models.v1.ConferenceParticipantStatus;
import com.calvofen.sdk.network.endpoints.IRestApiSpatialisation;
import com.calvofen.sdk.services.ConferenceService;
import com.calvofen.sdk.services.conference.spatialisation.common.SpatialAudioUpdateCallback;
import com.calvofen.sdk.utils.Opt;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

public class IndividualSpatialAudioUpdateCallback implements SpatialAudioUpdateCallback<IRestApiSpatialisation.IndividualSpatialisationBody> {
    private static final CalvofenLogger Logger = new CalvofenLogger(IndividualSpatialAudioUpdateCallback.class.getSimpleName());
    @NonNull
    private final WeakReference<ConferenceService> weakConferenceService;
    @NonNull
    private final IndividualSpatialPlacement individualSpatialPlacement;

    public IndividualSpatialAudioUpdateCallback(@NonNull ConferenceService conferenceService, @NonNull IndividualSpatialPlacement individualSpatialPlacement) {
        this.weakConferenceService = new WeakReference<>(conferenceService);
        this.individualSpatialPlacement = individualSpatialPlacement;
    }

    @Nullable
    @Override
    public IRestApiSpatialisation.IndividualSpatialisationBody createBody() {
        ConferenceService conferenceService = weakConferenceService.get();
        if (null == conferenceService) return null;

        //getting all participants changed positions
        Map<String, PolarPosition> uncleanedPositions = getChangedSpatialPositions();

        //removing from this map all participants who are not ON_AIR
        Map<String, PolarPosition> positions = cleanPositions(conferenceService, uncleanedPositions);

        IRestApiSpatialisation.IndividualSpatialisationBody body = null;
        // A null or empty map after cleaning gives a null body, which SpatialAudioUpdate resolves
        // as false without a request.
        if (null != positions && !positions.isEmpty()) {

            body = new IRestApiSpatialisation.IndividualSpatialisationBody(positions);
        }
        return body;
    }

    @Override
    public void onSuccess(@NonNull IRestApiSpatialisation.IndividualSpatialisationBody body) throws SpatialAudioException {
        // Only the ids in the sent body are marked updated; participants dropped during cleaning
        // are not among them.
        individualSpatialPlacement.setSpatialPositionsUpdated(body.spatialPositions.keySet().toArray(new String[0]));
    }

    @Nullable
    private Map<String, PolarPosition> getChangedSpatialPositions() {
        try {
            return individualSpatialPlacement.getChangedSpatialPositions();
        } catch (SpatialAudioException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Removes "non ON_AIR" participants from positions map
     * And forces the spatial engine to remove them as well
     */
    @Nullable
    private Map<String, PolarPosition> cleanPositions(@Nullable ConferenceService service, @Nullable Map<String, PolarPosition> positions) {
        if (null != service && null != positions) {
            List<Participant> participants = service.getParticipants();
            // Participants are taken from the service's list, so a changed position whose id is
            // not in that list is kept and sent.
            for (Participant participant : participants) {
                String participantId = Opt.of(participant).then(Participant::getId).orNull();
                // Removal needs all of these: a non-null participant, a status other than ON_AIR,
                // a non-null id, and that id present in the changed map.
                if (!(null == participant)
                        && !ConferenceParticipantStatus.ON_AIR.equals(participant.getStatus())
                        && null != participantId
                        && positions.containsKey(participant.getId())) {
                    positions.remove(participantId);
                    // A failed engine removal is only logged; the id is still gone from the map
                    // being sent.
                    try {
                        individualSpatialPlacement.removeSpatialPosition(participantId);
                    } catch (SpatialAudioException e) {
                        Logger.e("executeUpdate, removing spatial position failure ", e);
                    }
                }
            }
            return positions;
        } else return positions;
    }
}
