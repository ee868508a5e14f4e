// Stand-in for the game client (stubs/): the camera, set up from the player each frame.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class Camera {
    private Vec3 position = new Vec3(0, 0, 0);
    private float yRot, xRot, roll;
    private boolean initialized;

    /**
     * First person at the eyes only in this stub; the game's setup also takes detached, mirrored
     * and partial-tick arguments.
     */
    public void setup(Entity entity) {
        initialized = true;
        setPosition(entity.getX(), entity.getEyeY(), entity.getZ());
        setRotation(entity.getYRot(), entity.getXRot(), 0);
    }

    public boolean isInitialized() { return initialized; }
    public Vec3 getPosition() { return position; }
    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    public float getRoll() { return roll; }

    public void setPosition(double x, double y, double z) { position = new Vec3(x, y, z); }

    public void setRotation(float yRot, float xRot, float roll) {
        this.yRot = yRot;
        this.xRot = xRot;
        this.roll = roll;
    }
}
