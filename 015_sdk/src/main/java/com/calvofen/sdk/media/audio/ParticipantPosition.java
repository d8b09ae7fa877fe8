package com.calvofen.sdk.media.audio;

/**
 * Where a participant stands in the spatial audio scene, around the local participant: the
 * direction (angle) and the distance.
 */
public class ParticipantPosition {
    public final double angle;
    public final double distance;

    public ParticipantPosition(double angle, double distance) {
        this.angle = angle;
        this.distance = distance;
    }
}
