// Stand-in for the game client (stubs/): a flat overworld, solid below y=64 plus placed blocks, with
// chunks loaded around the player. No weather.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

public class ClientLevel {
    /** Chunks are loaded this many chunks around the player. */
    public static final int LOADED_CHUNKS = 8;
    public static final int GROUND = 64;
    private static final ResourceKey OVERWORLD = new ResourceKey(ResourceLocation.withDefaultNamespace("overworld"));
    private final Set<BlockPos> placed = new HashSet<>();
    private long dayTime;

    public ResourceKey dimension() { return OVERWORLD; }
    public long getDayTime() { return dayTime; }
    public boolean isRaining() { return false; }
    public boolean isThundering() { return false; }
    public int getMinBuildHeight() { return -64; }
    public int getMaxBuildHeight() { return 320; }

    public void tick() { dayTime++; }

    public void setBlock(BlockPos pos) { placed.add(pos); }

    public boolean hasChunkAt(BlockPos pos) {
        var player = Minecraft.getInstance().player;
        return player != null && Math.abs((pos.x() >> 4) - ((int) Math.floor(player.getX()) >> 4)) <= LOADED_CHUNKS
                && Math.abs((pos.z() >> 4) - ((int) Math.floor(player.getZ()) >> 4)) <= LOADED_CHUNKS;
    }

    /** The boxes of the solid blocks that overlap the box. */
    public Iterable<AABB> getBlockCollisions(Entity entity, AABB box) {
        List<AABB> hits = new ArrayList<>();
        for (int x = (int) Math.floor(box.minX); x < box.maxX; x++)
            for (int y = (int) Math.floor(box.minY); y < box.maxY; y++)
                for (int z = (int) Math.floor(box.minZ); z < box.maxZ; z++)
                    if (y >= getMinBuildHeight() && y < GROUND || placed.contains(new BlockPos(x, y, z))) hits.add(new AABB(x, y, z, x + 1, y + 1, z + 1));
        return hits;
    }
}
