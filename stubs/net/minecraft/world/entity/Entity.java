// Stand-in for the game client (stubs/): an entity with a position, a view and a box.
package net.minecraft.world.entity;

public class Entity {
    private final float width, height, eyeHeight;
    private double x, y, z;
    private float yRot, xRot;
    private boolean removed;

    public Entity(double x, double y, double z, float width, float height, float eyeHeight) {
        this.width = width;
        this.height = height;
        this.eyeHeight = eyeHeight;
        setPos(x, y, z);
    }

    public void setPos(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }

    public void setRot(float yRot, float xRot) { this.yRot = yRot; this.xRot = xRot; }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public double getEyeY() { return y + eyeHeight; }
    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    public float getBbWidth() { return width; }
    public float getBbHeight() { return height; }
    /** Takes the entity out of its level for good. */
    public void discard() { removed = true; }

    public boolean isRemoved() { return removed; }
    public boolean isAlive() { return !isRemoved(); }
    public boolean isInvisible() { return false; }
}
