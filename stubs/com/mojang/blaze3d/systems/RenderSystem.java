// Stand-in for the game client (stubs/): the shader colour that tints GUI drawing, and GL depth calls.
package com.mojang.blaze3d.systems;

import org.lwjgl.opengl.GL11;

public final class RenderSystem {
    private static final float[] shaderColor = {1, 1, 1, 1};

    private RenderSystem() {}

    public static float[] getShaderColor() { return shaderColor; }

    public static void setShaderColor(float r, float g, float b, float a) {
        shaderColor[0] = r; shaderColor[1] = g; shaderColor[2] = b; shaderColor[3] = a;
    }

    public static void depthMask(boolean flag) { GL11.glDepthMask(flag); }

    public static void clear(int mask, boolean checkError) { GL11.glClear(mask); }
}
