// Stand-in for the maker's SpatialDirection: a listener's rotation, in degrees around the x (pitch), y (yaw) and z (roll) axes.
package com.calvofen.android.media.spatialisation;

public class SpatialDirection {
    public final double x;
    public final double y;
    public final double z;

    public SpatialDirection(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
