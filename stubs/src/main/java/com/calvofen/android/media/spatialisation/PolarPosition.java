// Stand-in for the maker's PolarPosition: where a participant is heard from, seen by the local listener
// (azimuth to the right and elevation upwards in degrees, distance in meters).
package com.calvofen.android.media.spatialisation;

public class PolarPosition {
    public final double azimuth;
    public final double elevation;
    public final double distance;

    public PolarPosition(double azimuth, double elevation, double distance) {
        this.azimuth = azimuth;
        this.elevation = elevation;
        this.distance = distance;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PolarPosition)) return false;
        PolarPosition other = (PolarPosition) o;
        return azimuth == other.azimuth && elevation == other.elevation && distance == other.distance;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(azimuth) * 961 + Double.hashCode(elevation) * 31 + Double.hashCode(distance);
    }
}
