package com.calvofen.sdk.events.sdk;

import com.calvofen.sdk.utils.Annotate;
import com.calvofen.sdk.utils.FromSDK;

@Annotate
@FromSDK
public class QualityIndicators {
    //Mean Opinion Score
    public float mos;

    /**
     * Stored unchanged; no range check on the score.
     */
    public QualityIndicators(float mos){
        this.mos = mos;
    }
}
