// Stand-in for the maker's IndividualSpatialPlacement: the local listener places every other participant; the
// positions that changed since they were last sent are reported until marked as sent, each with the value reported.
package com.calvofen.android.media.spatialisation;

import com.calvofen.android.media.errors.SpatialAudioException;

import java.util.HashMap;
import java.util.Map;

public class IndividualSpatialPlacement extends SpatialPlacement {
    private final Map<String, PolarPosition> sent = new HashMap<>();
    private final Map<String, PolarPosition> reported = new HashMap<>();

    public synchronized Map<String, PolarPosition> getChangedSpatialPositions() throws SpatialAudioException {
        checkAlive();
        Map<String, PolarPosition> changed = new HashMap<>();
        for (String participantId : positions.keySet()) {
            PolarPosition polar = polar(participantId);
            if (!polar.equals(sent.get(participantId))) changed.put(participantId, polar);
        }
        reported.putAll(changed);
        return changed;
    }

    public synchronized void setSpatialPositionsUpdated(String[] participantIds) throws SpatialAudioException {
        checkAlive();
        for (String participantId : participantIds) {
            if (reported.containsKey(participantId)) sent.put(participantId, reported.get(participantId));
        }
    }

    public synchronized void removeSpatialPosition(String participantId) throws SpatialAudioException {
        checkAlive();
        positions.remove(participantId);
        sent.remove(participantId);
        reported.remove(participantId);
    }
}
