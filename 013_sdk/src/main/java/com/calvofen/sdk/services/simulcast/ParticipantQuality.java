/*
 * Pairs a participant id with a Quality and logs each creation. The one-argument constructor uses
 * the wildcard id "*" held in ALL. Both fields are final and set once.
 */
package com.calvofen.sdk.services.simulcast;

import androidx.annotation.NonNull;

import com.calvofen.sdk.logger.CalvofenLogger;

public class ParticipantQuality {

    private final CalvofenLogger logger = new CalvofenLogger(this.getClass().getSimpleName());

    public static final String ALL = "*";

    public final String id;

    public final Quality quality;

    public ParticipantQuality(@NonNull Quality quality) {
        this(ALL, quality);
    }

    public ParticipantQuality(@NonNull String id, @NonNull Quality quality) {
        logger.d("create for " + id + " " + quality);
        this.id = id;
        this.quality = quality;
    }
}
