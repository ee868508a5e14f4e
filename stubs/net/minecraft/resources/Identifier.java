// Stand-in for the game client (stubs/): a namespaced id (newer name of ResourceLocation).
package net.minecraft.resources;

public record Identifier(String namespace, String path) {
    public static Identifier fromNamespaceAndPath(String namespace, String path) { return new Identifier(namespace, path); }

    @Override public String toString() { return namespace + ":" + path; }
}
