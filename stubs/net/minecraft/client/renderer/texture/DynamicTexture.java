// Stand-in for the game client (stubs/): a texture made from a NativeImage, kept as an ARGB image
// for GuiGraphics to draw.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

public class DynamicTexture implements AutoCloseable {
    private final NativeImage pixels;
    private final BufferedImage image;

    public DynamicTexture(NativeImage pixels) {
        this.pixels = pixels;
        int w = pixels.getWidth(), h = pixels.getHeight();
        image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        int[] data = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) data[y * w + x] = NativeImage.swap(pixels.getPixelRGBA(x, y));
    }

    public BufferedImage image() { return image; }

    @Override public void close() { pixels.close(); }
}
