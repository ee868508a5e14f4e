// Stand-in for the game client (stubs/): the newer GUI drawing API, drawing through a GuiGraphics.
package net.minecraft.client.gui;

import net.minecraft.resources.ResourceLocation;

public final class GuiGraphicsExtractor {
    private final GuiGraphics graphics;

    public GuiGraphicsExtractor(GuiGraphics graphics) { this.graphics = graphics; }

    public void fill(int x1, int y1, int x2, int y2, int color) { graphics.fill(x1, y1, x2, y2, color); }

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        graphics.drawString(font, text, x, y, color, shadow);
    }

    public void centeredText(Font font, String text, int x, int y, int color) {
        graphics.drawCenteredString(font, text, x, y, color);
    }

    /** Texture coordinates are fractions 0..1 of the texture. */
    public void blit(ResourceLocation id, int x1, int y1, int x2, int y2, float u0, float u1, float v0, float v1) {
        graphics.innerBlit(id, x1, y1, x2, y2, u0, u1, v0, v1);
    }
}
