// Stand-in for the maker's SpatialPosition: a point in the application's spatial audio coordinates.
package com.calvofen.android.media.spatialisation;

public class SpatialPosition {
    public final double x;
    public final double y;
    public final double z;

    public SpatialPosition(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
