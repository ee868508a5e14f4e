package com.zalvelor.screenshotmanager.core;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RadialGradientPaint;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/** Thumbnails: a fixed output size, a layout, a title and a subtitle over a screenshot. */
public final class ThumbnailComposer {
    private ThumbnailComposer() { }

    /** Index i of NAMES has the output size SIZES[i]. */
    public static final String[] NAMES = {"16:9 1280x720", "1:1 1080x1080", "4:5 1080x1350", "9:16 1080x1920"};
    private static final int[][] SIZES = {{1280, 720}, {1080, 1080}, {1080, 1350}, {1080, 1920}};

    /**
     * guides are drawn by ThumbnailScreen over the preview only, never into the image.
     * layout 0..3: Clean, Cinematic, Showcase, Left fade. x is the left edge of the text and y
     * the title's baseline, both in percent of the output; size is the title height in percent.
     */
    public record Settings(int format, int layout, String title, String subtitle, int color, int x, int y, int size, boolean guides) { }

    public static BufferedImage compose(BufferedImage source, Settings s, int maxSide) {
        int w = SIZES[s.format()][0], h = SIZES[s.format()][1], m = Math.min(w, h);
        // Cover scaling, centred: the source fills the format and the overflow is cropped.
        BufferedImage out = new AdvancedPhoto.Canvas(w, h, true).apply(source);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        switch (s.layout()) {
            // Letterbox bars, each a tenth of the height.
            case 1 -> { g.setColor(Color.BLACK); g.fillRect(0, 0, w, h / 10); g.fillRect(0, h - h / 10, w, h / 10); }
            // Vignette to the corners, then a thin frame in the text colour inset by 3% of the short side.
            case 2 -> { g.setPaint(new RadialGradientPaint(w / 2f, h / 2f, (float) Math.hypot(w, h) / 2, new float[]{.45f, 1f},
                            new Color[]{new Color(0, 0, 0, 0), new Color(0, 0, 0, 190)})); g.fillRect(0, 0, w, h);
                        int inset = m * 3 / 100; g.setColor(new Color(s.color(), true)); g.setStroke(new BasicStroke(Math.max(2, m / 180f)));
                        g.drawRect(inset, inset, w - 2 * inset, h - 2 * inset); }
            // Dark on the left, clear from 60% of the width.
            case 3 -> { g.setPaint(new GradientPaint(0, 0, new Color(0, 0, 0, 215), w * .6f, 0, new Color(0, 0, 0, 0))); g.fillRect(0, 0, w, h); }
            default -> { }
        }
        g.dispose();
        // Caption style 2 draws the shadow. The subtitle is 45% of the title size, its baseline below
        // the title's descenders.
        int size = h * s.size() / 100, sub = size * 45 / 100, x = w * s.x() / 100, y = h * s.y() / 100;
        new AdvancedPhoto.Caption(s.title(), x, y, size, s.color(), 2, 0).apply(out);
        new AdvancedPhoto.Caption(s.subtitle(), x, y + size * 3 / 10 + sub, sub, s.color(), 2, 0).apply(out);
        return maxSide > 0 ? ImageDocument.resize(out, maxSide) : out;
    }
}
