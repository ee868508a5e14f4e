/*
 * Holds 2 to 12 camera poses and samples an eased Catmull-Rom path through them, interpolating
 * position, yaw and pitch on the segment that the progress falls in.
 */
package com.zalvelor.screenshotmanager.core;

import java.util.List;

/** Интерполированная траектория камеры. */
public final class CameraTrack {
    private final List<Pose> poses;
    public record Pose(double x, double y, double z, float yaw, float pitch) { }

    public CameraTrack(List<Pose> poses) {
        if (poses.size() < 2 || poses.size() > 12) throw new IllegalArgumentException("2-12 camera points");
        this.poses = List.copyOf(poses);
    }

    private static double curve(double a, double b, double c, double d, double t) {
        double v = .5 * (2*b + (-a+c)*t + (2*a-5*b+4*c-d)*t*t + (-a+3*b-3*c+d)*t*t*t);
        // Clamping between b and c stops overshoot past the segment's ends.
        return Math.max(Math.min(b, c), Math.min(Math.max(b, c), v));
    }
    /**
     * Moves to within 180 degrees of from, so 350 to 10 gives 370 and the yaw turns the short way.
     */
    private static double angle(double from, double to) { double d = (to - from) % 360; return from + (d > 180 ? d - 360 : d < -180 ? d + 360 : d); }

    public Pose sample(double progress) {
        double p = Math.max(0, Math.min(1, progress)); p = p * p * (3 - 2 * p);
        // i is capped at size−2, so progress 1 gives t=1 on the last segment. Edge segments reuse
        // their end pose as the missing neighbor.
        double f = p * (poses.size() - 1); int i = Math.min(poses.size() - 2, (int)f); double t = f - i;
        Pose a = poses.get(Math.max(0, i - 1)), b = poses.get(i), c = poses.get(i + 1), d = poses.get(Math.min(poses.size() - 1, i + 2));
        double yawA = angle(b.yaw, a.yaw), yawC = angle(b.yaw, c.yaw), yawD = angle(yawC, d.yaw);
        return new Pose(curve(a.x,b.x,c.x,d.x,t), curve(a.y,b.y,c.y,d.y,t), curve(a.z,b.z,c.z,d.z,t),
            (float)curve(yawA,b.yaw,yawC,yawD,t), (float)curve(a.pitch,b.pitch,c.pitch,d.pitch,t));
    }
}
