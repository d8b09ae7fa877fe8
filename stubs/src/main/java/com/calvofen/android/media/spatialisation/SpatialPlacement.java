// Stand-in for the maker's SpatialPlacement: the spatial audio scene of the local listener. It keeps the
// environment (scale and axes), the listener's position and direction and the other participants' positions, and
// works out where each participant is heard from.
package com.calvofen.android.media.spatialisation;

import com.calvofen.android.media.errors.SpatialArgumentException;
import com.calvofen.android.media.errors.SpatialAudioException;

import java.util.HashMap;
import java.util.Map;

public abstract class SpatialPlacement {
    private SpatialScale scale = new SpatialScale(1, 1, 1);
    private SpatialPosition forward = new SpatialPosition(0, 0, 1);
    private SpatialPosition up = new SpatialPosition(0, 1, 0);
    private SpatialPosition right = new SpatialPosition(1, 0, 0);
    protected SpatialPosition localPosition;
    protected SpatialDirection localDirection = new SpatialDirection(0, 0, 0);
    protected final Map<String, SpatialPosition> positions = new HashMap<>();
    private boolean released;

    public synchronized void setSpatialEnvironment(SpatialScale scale, SpatialPosition forward, SpatialPosition up,
                                                   SpatialPosition right) throws SpatialAudioException {
        checkAlive();
        if (null == scale || scale.x <= 0 || scale.y <= 0 || scale.z <= 0)
            throw new SpatialArgumentException("The scale must be positive on every axis");
        if (!isUnit(forward) || !isUnit(up) || !isUnit(right)
                || Math.abs(dot(forward, up)) > 1e-3 || Math.abs(dot(forward, right)) > 1e-3 || Math.abs(dot(up, right)) > 1e-3)
            throw new SpatialArgumentException("forward, up and right must be orthogonal unit vectors");
        this.scale = scale;
        this.forward = forward;
        this.up = up;
        this.right = right;
    }

    public synchronized void setSpatialPosition(SpatialPosition position) throws SpatialAudioException {
        checkAlive();
        if (null == position) throw new SpatialArgumentException("The position is required");
        localPosition = position;
    }

    public synchronized void setSpatialPosition(String participantId, SpatialPosition position) throws SpatialAudioException {
        checkAlive();
        if (null == participantId || null == position) throw new SpatialArgumentException("The participant and position are required");
        positions.put(participantId, position);
    }

    public synchronized void setSpatialDirection(SpatialDirection direction) throws SpatialAudioException {
        checkAlive();
        if (null == direction) throw new SpatialArgumentException("The direction is required");
        localDirection = direction;
    }

    public synchronized HashMap<String, PolarPosition> getSpatialPositions() throws SpatialAudioException {
        checkAlive();
        HashMap<String, PolarPosition> result = new HashMap<>();
        for (String participantId : positions.keySet()) result.put(participantId, polar(participantId));
        return result;
    }

    public synchronized void release() {
        released = true;
        positions.clear();
    }

    public synchronized boolean isReleased() {
        return released;
    }

    protected void checkAlive() throws SpatialAudioException {
        if (released) throw new SpatialAudioException("The spatial placement is released");
    }

    /**
     * The participant's position relative to the listener: expressed in meters on the environment's right, up and
     * forward axes, then turned by the inverse of the listener's direction (yaw, then pitch, then roll).
     */
    protected PolarPosition polar(String participantId) {
        SpatialPosition position = positions.get(participantId);
        SpatialPosition origin = null == localPosition ? new SpatialPosition(0, 0, 0) : localPosition;
        SpatialPosition d = new SpatialPosition(position.x - origin.x, position.y - origin.y, position.z - origin.z);
        double r = dot(d, right) / scale.x;
        double u = dot(d, up) / scale.y;
        double f = dot(d, forward) / scale.z;

        double yaw = Math.toRadians(-localDirection.y);
        double r1 = r * Math.cos(yaw) - f * Math.sin(yaw);
        double f1 = r * Math.sin(yaw) + f * Math.cos(yaw);
        double pitch = Math.toRadians(-localDirection.x);
        double u2 = u * Math.cos(pitch) - f1 * Math.sin(pitch);
        double f2 = u * Math.sin(pitch) + f1 * Math.cos(pitch);
        double roll = Math.toRadians(-localDirection.z);
        double r3 = r1 * Math.cos(roll) - u2 * Math.sin(roll);
        double u3 = r1 * Math.sin(roll) + u2 * Math.cos(roll);

        double distance = Math.sqrt(r3 * r3 + u3 * u3 + f2 * f2);
        double azimuth = Math.toDegrees(Math.atan2(r3, f2));
        double elevation = Math.toDegrees(Math.atan2(u3, Math.sqrt(r3 * r3 + f2 * f2)));
        return new PolarPosition(azimuth, elevation, distance);
    }

    private static double dot(SpatialPosition a, SpatialPosition b) {
        return a.x * b.x + a.y * b.y + a.z * b.z;
    }

    private static boolean isUnit(SpatialPosition v) {
        return null != v && Math.abs(Math.sqrt(dot(v, v)) - 1) < 1e-3;
    }
}
