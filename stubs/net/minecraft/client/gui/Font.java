// Stand-in for the game client (stubs/): the GUI font, a small sans-serif measured in GUI pixels.
package net.minecraft.client.gui;

import java.awt.font.FontRenderContext;

public class Font {
    /** Glyph tops sit at the y given to drawString; the baseline is this far below. */
    static final int BASELINE = 7;
    private static final FontRenderContext CONTEXT = new FontRenderContext(null, true, true);
    final java.awt.Font awt = new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.PLAIN, 9);

    public int width(String text) { return (int) Math.ceil(awt.getStringBounds(text, CONTEXT).getWidth()); }

    /** The longest start of the text that fits in maxWidth. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int lo = 0, hi = text.length();
        while (lo < hi) {
            int mid = (lo + hi + 1) / 2;
            if (width(text.substring(0, mid)) <= maxWidth) lo = mid;
            else hi = mid - 1;
        }
        return text.substring(0, lo);
    }
}
