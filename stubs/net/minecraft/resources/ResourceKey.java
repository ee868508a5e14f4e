// Stand-in for the game client (stubs/): a registry key, here a dimension's.
package net.minecraft.resources;

public record ResourceKey(ResourceLocation location) {}
