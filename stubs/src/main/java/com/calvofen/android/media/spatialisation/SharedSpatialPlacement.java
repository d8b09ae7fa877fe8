// Stand-in for the maker's SharedSpatialPlacement: every participant shares one scene, so only the local
// listener's own position and direction are sent.
package com.calvofen.android.media.spatialisation;

import com.calvofen.android.media.errors.SpatialAudioException;

public class SharedSpatialPlacement extends SpatialPlacement {

    public synchronized SpatialPosition getSpatialPosition() throws SpatialAudioException {
        checkAlive();
        if (null == localPosition) throw new SpatialAudioException("The local position is not set");
        return localPosition;
    }

    public synchronized SpatialDirection getSpatialDirection() throws SpatialAudioException {
        checkAlive();
        return localDirection;
    }
}
