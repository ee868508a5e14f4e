// Stand-in for the game client (stubs/): key types, and GLFW key names both ways.
package com.mojang.blaze3d.platform;

import java.lang.reflect.Field;
import java.util.Locale;

import org.lwjgl.glfw.GLFW;

public final class InputConstants {
    public enum Type { KEYSYM, KEYBOARD }

    private InputConstants() {}

    /** The GLFW key code of a name such as F2, O or LEFT_BRACKET. */
    public static int key(String name) {
        try {
            return GLFW.class.getField("GLFW_KEY_" + name.toUpperCase(Locale.ROOT)).getInt(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Unknown key " + name);
        }
    }

    /** What a key shows on screen: the character for printable keys, else its GLFW name. */
    public static String name(int key) {
        if (key > 32 && key < 97) return String.valueOf((char) key);
        for (Field f : GLFW.class.getFields()) {
            try {
                if (f.getName().startsWith("GLFW_KEY_") && !f.getName().equals("GLFW_KEY_LAST") && f.getInt(null) == key) {
                    return f.getName().substring(9);
                }
            } catch (ReflectiveOperationException ignored) {}
        }
        return "?";
    }
}
