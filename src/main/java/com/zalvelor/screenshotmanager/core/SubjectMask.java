package com.zalvelor.screenshotmanager.core;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/** Difference matting of one pose drawn over black and over white, and outlines around the result. */
public final class SubjectMask {
    private SubjectMask() { }

    /**
     * Both images must have the same size. Per channel, white - black is 255 times the
     * transparency; the mean of the three channels gives alpha. The colour is black / alpha
     * (black holds colour × alpha). Fully transparent pixels become 0.
     */
    public static BufferedImage extract(BufferedImage overBlack, BufferedImage overWhite) {
        int w = overBlack.getWidth(), h = overBlack.getHeight();
        int[] b = overBlack.getRGB(0, 0, w, h, null, 0, w), wh = overWhite.getRGB(0, 0, w, h, null, 0, w);
        for (int i = 0; i < b.length; i++) {
            int p = b[i], q = wh[i], diff = 0;
            for (int s = 0; s <= 16; s += 8) diff += Math.max(0, (q >>> s & 255) - (p >>> s & 255));
            int a = Math.max(0, 255 - Math.round(diff / 3f)), c = 0;
            // Example: red 100 over black and 228 over white give alpha 127 and red 201.
            if (a > 0) for (int s = 0; s <= 16; s += 8) c |= Math.min(255, ((p >>> s & 255) * 255 + a / 2) / a) << s;
            b[i] = a == 0 ? 0 : a << 24 | c;
        }
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        out.setRGB(0, 0, w, h, b, 0, w);
        return out;
    }

    /**
     * The outline is the alpha dilated by a disc of radius width, filled with color (its alpha
     * scaled by the dilated alpha); the cutout is then drawn over it. Same size as the cutout.
     */
    public static BufferedImage outline(BufferedImage cutout, int width, int color) {
        int w = cutout.getWidth(), h = cutout.getHeight(), r = Math.max(0, width);
        int[] src = cutout.getRGB(0, 0, w, h, null, 0, w), ring = new int[src.length];
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
            int a = 0;
            // Stops early once an opaque neighbour is found.
            for (int dy = -r; dy <= r && a < 255; dy++) { int yy = y + dy; if (yy < 0 || yy >= h) continue;
                for (int dx = -r; dx <= r && a < 255; dx++) { int xx = x + dx;
                    if (xx >= 0 && xx < w && dx * dx + dy * dy <= r * r) a = Math.max(a, src[yy * w + xx] >>> 24); } }
            ring[y * w + x] = (a * (color >>> 24) + 127) / 255 << 24 | color & 0xFFFFFF;
        }
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        out.setRGB(0, 0, w, h, ring, 0, w);
        Graphics2D g = out.createGraphics();
        g.drawImage(cutout, 0, 0, null);
        g.dispose();
        return out;
    }
}
