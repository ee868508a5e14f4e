// Stand-in for the game client (stubs/): GUI drawing with Java2D on the main target's colour image,
// in GUI coordinates (scaled to the target), tinted by the shader colour. Records every string drawn.
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.RescaleOp;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

public class GuiGraphics {
    private final Minecraft minecraft;
    private final Graphics2D g;
    private final Deque<Rectangle> scissors = new ArrayDeque<>();
    private final List<String> texts = new ArrayList<>();

    public GuiGraphics(Minecraft minecraft) {
        this.minecraft = minecraft;
        RenderTarget target = minecraft.getMainRenderTarget();
        g = target.image.createGraphics();
        double scale = target.width / (double) minecraft.getWindow().getGuiScaledWidth();
        g.scale(scale, scale);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
    }

    /** Every string drawn so far, in order. */
    public List<String> texts() { return texts; }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        g.setColor(tint(color));
        g.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    /** Returns the x after the text. A colour without alpha bits is drawn opaque. */
    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        texts.add(text);
        if ((color & 0xFC000000) == 0) color |= 0xFF000000;
        g.setFont(font.awt);
        if (shadow) {
            g.setColor(tint(color & 0xFF000000 | (color & 0xFCFCFC) >> 2));
            g.drawString(text, x + 1, y + 1 + Font.BASELINE);
        }
        g.setColor(tint(color));
        g.drawString(text, x, y + Font.BASELINE);
        return x + font.width(text);
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color, true);
    }

    /** Draws the (u, v, uWidth, vHeight) part of a texture taken as textureWidth x textureHeight. */
    public void blit(ResourceLocation id, int x, int y, int width, int height, float u, float v,
            int uWidth, int vHeight, int textureWidth, int textureHeight) {
        innerBlit(id, x, y, x + width, y + height, u / textureWidth, (u + uWidth) / textureWidth,
                v / textureHeight, (v + vHeight) / textureHeight);
    }

    /** Texture coordinates are fractions 0..1 of the texture. */
    void innerBlit(ResourceLocation id, int x1, int y1, int x2, int y2, float u0, float u1, float v0, float v1) {
        DynamicTexture texture = minecraft.getTextureManager().getTexture(id);
        // An unregistered texture draws nothing in this stub; the game would load it by id and
        // fall back to its missing-texture pattern.
        if (texture == null) return;
        BufferedImage image = texture.image();
        float[] c = RenderSystem.getShaderColor();
        if (c[0] != 1 || c[1] != 1 || c[2] != 1) image = new RescaleOp(new float[] {c[0], c[1], c[2], 1}, new float[4], null).filter(image, null);
        Composite old = g.getComposite();
        g.setComposite(AlphaComposite.SrcOver.derive(Math.max(0, Math.min(1, c[3]))));
        int w = image.getWidth(), h = image.getHeight();
        g.drawImage(image, x1, y1, x2, y2, Math.round(u0 * w), Math.round(v0 * h), Math.round(u1 * w), Math.round(v1 * h), null);
        g.setComposite(old);
    }

    /** Nested scissors intersect. */
    public void enableScissor(int x1, int y1, int x2, int y2) {
        Rectangle r = new Rectangle(x1, y1, Math.max(0, x2 - x1), Math.max(0, y2 - y1));
        if (!scissors.isEmpty()) r = r.intersection(scissors.peek());
        scissors.push(r);
        g.setClip(r);
    }

    public void disableScissor() {
        scissors.pop();
        g.setClip(scissors.peek());
    }

    public void setColor(float r, float g, float b, float a) { RenderSystem.setShaderColor(r, g, b, a); }

    /** Java2D draws at once, so there is nothing to flush. */
    public void flush() {}

    private static Color tint(int argb) {
        float[] c = RenderSystem.getShaderColor();
        return new Color(channel(argb >> 16, c[0]), channel(argb >> 8, c[1]), channel(argb, c[2]), channel(argb >>> 24, c[3]));
    }

    private static int channel(int value, float factor) {
        return Math.max(0, Math.min(255, Math.round((value & 0xFF) * factor)));
    }
}
