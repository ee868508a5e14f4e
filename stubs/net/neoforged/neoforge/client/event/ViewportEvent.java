// Stand-in for NeoForge (stubs/): camera angles and FOV, posted each frame before the world is drawn.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.Camera;
import net.neoforged.bus.api.Event;

/**
 * Holds the camera and the angles or field of view that listeners may overwrite; unlike NeoForge's
 * event, it carries no renderer or partial tick.
 */
public abstract class ViewportEvent extends Event {
    private final Camera camera;

    protected ViewportEvent(Camera camera) { this.camera = camera; }

    public Camera getCamera() { return camera; }

    public static class ComputeCameraAngles extends ViewportEvent {
        private float yaw, pitch, roll;

        public ComputeCameraAngles(Camera camera, float yaw, float pitch, float roll) {
            super(camera);
            this.yaw = yaw;
            this.pitch = pitch;
            this.roll = roll;
        }

        public float getYaw() { return yaw; }
        public void setYaw(float yaw) { this.yaw = yaw; }
        public float getPitch() { return pitch; }
        public void setPitch(float pitch) { this.pitch = pitch; }
        public float getRoll() { return roll; }
        public void setRoll(float roll) { this.roll = roll; }
    }

    public static class ComputeFov extends ViewportEvent {
        private double fov;

        public ComputeFov(Camera camera, double fov) {
            super(camera);
            this.fov = fov;
        }

        public double getFOV() { return fov; }
        public void setFOV(double fov) { this.fov = fov; }
    }
}
