/*
 * Holds a distance and angle as public mutable doubles; outside callers must supply both through
 * the public constructor.
 */
package com.calvofen.sdk.audio;

public class UserPosition {

    public double distance;

    public double angle;

    private UserPosition() {
    }

    public UserPosition(double distance, double angle) {
        this();
        this.distance = distance;
        this.angle = angle;
    }
}
