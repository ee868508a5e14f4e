// Stand-in for the game client (stubs/): maths helpers.
package net.minecraft.util;

public final class Mth {
    private Mth() {}

    public static int clamp(int value, int min, int max) { return Math.min(Math.max(value, min), max); }

    public static float lerp(float delta, float start, float end) { return start + delta * (end - start); }
}
