// Stand-in for the maker's SpatialScale: how many application units make one meter along x (right), y (up) and z (forward).
package com.calvofen.android.media.spatialisation;

public class SpatialScale {
    public final double x;
    public final double y;
    public final double z;

    public SpatialScale(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
