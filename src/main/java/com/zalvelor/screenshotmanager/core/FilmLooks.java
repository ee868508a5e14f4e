package com.zalvelor.screenshotmanager.core;

import java.awt.image.BufferedImage;
import java.util.Arrays;

/**
 * Film styles and photo-mode camera presets, each with a colour grade and five defaults.
 */
public final class FilmLooks {
    private FilmLooks() { }

    /**
     * Camera presets also set the photo-mode FOV; film styles keep the game's default 70. The
     * grade is saturation and contrast factors, a black lift, warmth (red against blue) and tint
     * (green against magenta). Defaults are Strength, Grain, Distortion, Texture, Vignette.
     */
    public enum Profile {
        WARM_FILM("Warm film", "Golden tones, soft contrast", 70, false, 1.08, .95, 10, 14, 2, 80, 18, 0, 10, 25),
        COOL_FILM("Cool film", "Blue shadows, crisp light", 70, false, .95, 1.06, 6, -14, -2, 80, 14, 0, 12, 20),
        FADED("Faded", "Lifted blacks, muted colour", 70, false, .72, .86, 34, 4, 0, 85, 22, 0, 6, 15),
        VIVID("Vivid slide", "Rich colour, deep blacks", 70, false, 1.35, 1.14, 0, 2, 0, 75, 8, 0, 16, 20),
        MONO("Black & white", "Classic monochrome, strong grain", 70, false, 0, 1.18, 4, 0, 0, 100, 35, 0, 18, 30),
        CINEMA("Cinema", "Teal shadows, warm skin", 70, false, 1.1, 1.08, 8, 8, -6, 75, 12, 0, 10, 35),
        PORTRAIT("Portrait", "Tight frame, soft warm light", 40, true, .98, .94, 6, 10, 3, 70, 6, 0, 0, 30),
        LANDSCAPE("Landscape", "Wide view, vivid colour", 85, true, 1.25, 1.08, 0, 4, -2, 70, 4, 0, 20, 15),
        TELEPHOTO("Telephoto", "Distant subject, flat depth", 30, true, 1.05, 1.12, 2, 0, 0, 60, 6, 0, 12, 10),
        STREET("Street", "Natural view, gritty contrast", 55, true, .85, 1.2, 4, -4, 0, 75, 24, 0, 24, 25),
        ACTION("Action cam", "Very wide, barrel lens", 110, true, 1.18, 1.1, 0, 0, 0, 70, 10, 60, 14, 30);

        public final String title;
        public final String hint;
        public final int fov;
        public final boolean camera;
        private final double saturation, contrast;
        private final int lift, warmth, tint;
        private final int[] defaults;

        Profile(String title, String hint, int fov, boolean camera, double saturation, double contrast, int lift, int warmth, int tint, int... defaults) {
            this.title = title; this.hint = hint; this.fov = fov; this.camera = camera;
            this.saturation = saturation; this.contrast = contrast; this.lift = lift; this.warmth = warmth; this.tint = tint; this.defaults = defaults;
        }
        public int[] defaults() { return defaults.clone(); }
    }

    /** The film styles, or with camera the five photo-mode presets, in declaration order. */
    public static Profile[] profiles(boolean camera) { return Arrays.stream(Profile.values()).filter(p -> p.camera == camera).toArray(Profile[]::new); }

    /** A profile's grade with Strength, Grain, Distortion, Texture and Vignette, each 0..100. */
    public record Look(Profile profile, int[] values) implements ImageDocument.Operation {
        public Look {
            if (values.length != 5) throw new IllegalArgumentException("Invalid look");
            values = Arrays.stream(values).map(v -> Math.max(0, Math.min(100, v))).toArray();
        }
        @Override public int[] values() { return values.clone(); }
        @Override public String label() { return (profile.camera ? "Photo: " : "Film: ") + profile.title; }
        @Override public BufferedImage apply(BufferedImage img) {
            int w = img.getWidth(), h = img.getHeight(); Profile p = profile; int[] v = values;
            // Distortion bulges the centre (barrel) while the corners stay put: a pixel at squared
            // radius r² (1 at a corner) samples the source at r × (1 + k r²) / (1 + k).
            BufferedImage src = ImageDocument.copy(img); double k = v[2] / 200.0;
            if (k > 0) { BufferedImage bent = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB); int[] row = new int[w];
                double cx = (w - 1) / 2.0, cy = (h - 1) / 2.0;
                for (int y = 0; y < h; y++) { for (int x = 0; x < w; x++) { double nx = (x - cx) / Math.max(1, cx), ny = (y - cy) / Math.max(1, cy), s = (1 + k * (nx * nx + ny * ny) / 2) / (1 + k);
                        row[x] = LensTilt.sample(src, .5 + (x - cx) * s / Math.max(1, w - 1), .5 + (y - cy) * s / Math.max(1, h - 1)); }
                    bent.setRGB(0, y, w, 1, row, 0, w); }
                src = bent; }
            double strength = v[0] / 100.0; int[] row = new int[w];
            for (int y = 0; y < h; y++) { src.getRGB(0, y, w, 1, row, 0, w);
                for (int x = 0; x < w; x++) { int c = row[x]; double r = (c >>> 16) & 255, g = (c >>> 8) & 255, b = c & 255, l = AdvancedPhoto.lum(c);
                    // The profile grade, mixed with the plain pixel by Strength.
                    double gr = l + (r - l) * p.saturation, gg = l + (g - l) * p.saturation, gb = l + (b - l) * p.saturation;
                    gr = p.lift + ((gr - 128) * p.contrast + 128 + p.warmth + p.tint * .5) * (255 - p.lift) / 255;
                    gg = p.lift + ((gg - 128) * p.contrast + 128 - p.tint) * (255 - p.lift) / 255;
                    gb = p.lift + ((gb - 128) * p.contrast + 128 - p.warmth + p.tint * .5) * (255 - p.lift) / 255;
                    r += (gr - r) * strength; g += (gg - g) * strength; b += (gb - b) * strength;
                    // Texture: pixel luma minus its four neighbours' mean (edges clamped), up to ×2.
                    if (v[3] > 0) { double edge = (l - (AdvancedPhoto.lum(src.getRGB(Math.max(0, x - 1), y)) + AdvancedPhoto.lum(src.getRGB(Math.min(w - 1, x + 1), y))
                            + AdvancedPhoto.lum(src.getRGB(x, Math.max(0, y - 1))) + AdvancedPhoto.lum(src.getRGB(x, Math.min(h - 1, y + 1)))) / 4) * v[3] / 50.0;
                        r += edge; g += edge; b += edge; }
                    // Vignette: corners darken by up to 60%, the centre not at all.
                    double dx = 2.0 * x / Math.max(1, w - 1) - 1, dy = 2.0 * y / Math.max(1, h - 1) - 1, fade = 1 - v[4] / 100.0 * .6 * Math.min(1, (dx * dx + dy * dy) / 2);
                    // Grain hashes the position and profile, so a reloaded project renders the same
                    // noise. At 100 it spans ±30 on all channels alike.
                    int hash = x * 374761393 + y * 668265263 + p.ordinal() * 1013904223; hash = (hash ^ (hash >>> 13)) * 1274126177; hash ^= hash >>> 16;
                    double noise = ((hash & 255) / 255.0 - .5) * v[1] * .6;
                    row[x] = AdvancedPhoto.rgb(c, r * fade + noise, g * fade + noise, b * fade + noise); }
                img.setRGB(0, y, w, 1, row, 0, w); }
            return img;
        }
    }
}
