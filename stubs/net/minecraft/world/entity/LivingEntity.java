// Stand-in for the game client (stubs/): a living entity (the one `aim on` puts under the crosshair).
package net.minecraft.world.entity;

public class LivingEntity extends Entity {
    public LivingEntity(double x, double y, double z, float width, float height, float eyeHeight) {
        super(x, y, z, width, height, eyeHeight);
    }
}
