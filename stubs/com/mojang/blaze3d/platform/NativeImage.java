// Stand-in for the game client (stubs/): an image in memory, pixels stored ABGR (0xAABBGGRR).
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public final class NativeImage implements AutoCloseable {
    private final int width, height;
    private int[] pixels;

    /**
     * calloc is ignored in this stub: a Java array always starts zeroed, whereas the game
     * allocates native memory and zeroes it only when calloc is true.
     */
    public NativeImage(int width, int height, boolean calloc) {
        this.width = width;
        this.height = height;
        pixels = new int[width * height];
    }

    public int getWidth() { return width; }
    public int getHeight() { return height; }

    public int getPixelRGBA(int x, int y) { return pixels[index(x, y)]; }
    public void setPixelRGBA(int x, int y, int abgr) { pixels[index(x, y)] = abgr; }

    /** Swaps red and blue: ABGR to ARGB and back. */
    public static int swap(int c) { return (c & 0xFF00FF00) | (c >> 16 & 0xFF) | (c & 0xFF) << 16; }

    private int index(int x, int y) {
        if (pixels == null) throw new IllegalStateException("Image is not allocated");
        if (x < 0 || y < 0 || x >= width || y >= height) throw new IllegalArgumentException("(" + x + ", " + y + ") outside " + width + "x" + height);
        return y * width + x;
    }

    /** Writes an opaque PNG. */
    public void writeToFile(File file) throws IOException {
        BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < pixels.length; i++) out.setRGB(i % width, i / width, swap(pixels[i]));
        if (!ImageIO.write(out, "png", file)) throw new IOException("No PNG writer");
    }

    @Override public void close() { pixels = null; }
}
