// Stand-in for the game client (stubs/): registered textures by id.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    private final Map<ResourceLocation, DynamicTexture> textures = new HashMap<>();
    private final Map<String, Integer> counts = new HashMap<>();

    /** Registers under minecraft:dynamic/<name>_<n>, n counting registrations of that name. */
    public ResourceLocation register(String name, DynamicTexture texture) {
        ResourceLocation id = ResourceLocation.withDefaultNamespace("dynamic/" + name + "_" + counts.merge(name, 1, Integer::sum));
        textures.put(id, texture);
        return id;
    }

    public DynamicTexture getTexture(ResourceLocation id) { return textures.get(id); }

    public void release(ResourceLocation id) {
        DynamicTexture texture = textures.remove(id);
        if (texture != null) texture.close();
    }
}
