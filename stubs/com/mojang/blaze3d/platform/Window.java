// Stand-in for the game client (stubs/): a hidden GLFW window whose GL context is current on this thread.
package com.mojang.blaze3d.platform;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWErrorCallback;
import org.lwjgl.opengl.GL;
import org.lwjgl.system.MemoryUtil;

public final class Window {
    private final int width, height, guiScale;

    public Window(int width, int height, int guiScale) {
        this.width = width;
        this.height = height;
        this.guiScale = guiScale;
        GLFWErrorCallback.createPrint(System.err).set();
        if (!GLFW.glfwInit()) throw new IllegalStateException("GLFW unavailable (no display?)");
        GLFW.glfwDefaultWindowHints();
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
        long handle = GLFW.glfwCreateWindow(width, height, "Minecraft", MemoryUtil.NULL, MemoryUtil.NULL);
        if (handle == MemoryUtil.NULL) throw new IllegalStateException("No GL window");
        GLFW.glfwMakeContextCurrent(handle);
        GL.createCapabilities();
    }

    public int getWidth() { return width; }
    public int getHeight() { return height; }
    /**
     * Rounds down in this stub; the game rounds a fractional result up, so 1000 at scale 3 gives
     * 333 here but 334 there.
     */
    public int getGuiScaledWidth() { return width / guiScale; }
    public int getGuiScaledHeight() { return height / guiScale; }
}
