// Stand-in for the game client (stubs/): a key mapping that counts presses of its key.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class KeyMapping {
    private final int key;
    private int clicks;

    public KeyMapping(String name, InputConstants.Type type, int key, String category) { this.key = key; }

    public KeyMapping(String name, InputConstants.Type type, int key, Category category) { this.key = key; }

    public record Category(Identifier id) {}

    /** A press of this key code, counted on every registered mapping bound to it. */
    public static void click(int key) {
        for (KeyMapping m : Minecraft.getInstance().options.keyMappings) if (m.key == key) m.clicks++;
    }

    public boolean consumeClick() {
        if (clicks == 0) return false;
        clicks--;
        return true;
    }

    public Component getTranslatedKeyMessage() { return Component.literal(InputConstants.name(key)); }
}
