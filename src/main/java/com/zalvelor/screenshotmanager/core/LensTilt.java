/*
 * Applies a tilt-shift effect as an image document operation: nine clamped settings place a sharp
 * band across the image, and each pixel outside the band is blended from a pyramid of downscaled
 * and blurred copies, then recoloured. axis gives the signed distance of a normalized point from
 * the band's centre line. radius turns that distance into a blur strength from 0 to 1. apply uses
 * that strength to choose the two pyramid levels to mix and to weight clarity and glow.
 */
package com.zalvelor.screenshotmanager.core;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.Arrays;

public record LensTilt(int[] values) implements ImageDocument.Operation {
    public static final int COUNT = 9;

    public LensTilt {
        if (values.length != COUNT) throw new IllegalArgumentException("Invalid tilt");
        // Copying here and in values() keeps callers' arrays from changing the stored settings
        // after construction.
        values = values.clone();
        // Offset, angle and saturation are signed; the rest range from 0 to 100.
        for (var i = 0; i < COUNT; i++) {
            values[i] = Math.max(i == 0 || i == 2 || i == 6 ? -100 : 0, Math.min(100, values[i]));
        }
    }
    public int[] values() {return values.clone();}

    /**
     * Preset for a miniature look: a narrow horizontal band through the centre with strong blur on
     * both sides.
     */
    public static int[] miniature() {return new int[]{0, 14, 0, 95, 85, 28, 22, 20, 16};}
    @Override public String label() {return "Lens Tilt Shift";}

    private static double unit(double v) {return Math.max(0, Math.min(1, v));}
    /**
     * Smoothstep: clamps to 0..1 and eases so the ramp has zero slope at both ends; 0.5 maps to
     * 0.5.
     */
    private static double smooth(double v) {v = unit(v); return v * v * (3 - 2 * v);}
    private static int clip(double v) {return (int) Math.round(Math.max(0, Math.min(255, v)));}

    public double axis(double x, double y) {
        // Settings from -100 to 100 map to -180 to 180 degrees; at angle 0 the result is y - 0.5
        // minus the offset, so the band runs horizontally and values[0] shifts it by up to half
        // the image.
        var a = Math.toRadians(values[2] * 1.8);
        return (y - .5) * Math.cos(a) + (x - .5) * Math.sin(a) - values[0] / 200.0;
    }

    public double band() {return .015 + values[1] * .0027;}
    public double feather() {return .035 + values[5] * .0032;}
    public double radius(double x, double y) {
        var z = axis(x, y);
        // Zero inside the band, then rises over the feather width to values[3] percent on the
        // non-negative side or values[4] percent on the other; with the miniature preset (band
        // .0528, feather .1246) the bottom edge has z = .5, smooth(3.59) = 1, so .95.
        return smooth((Math.abs(z) - band()) / feather()) * (z >= 0 ? values[3] : values[4]) / 100.0;
    }

    private static BufferedImage down(BufferedImage img, int divisor) {
        var w = Math.max(1, img.getWidth() / divisor);
        var h = Math.max(1, img.getHeight() / divisor);
        var out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        var g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(img, 0, 0, w, h, null);
        g.dispose();
        return out;
    }

    private static BufferedImage blur(BufferedImage img, int r) {
        var w = img.getWidth();
        var h = img.getHeight();
        var pixels = img.getRGB(0, 0, w, h, null, 0, w);
        var scratch = new int[pixels.length];
        // Three horizontal-then-vertical box passes approximate a Gaussian; each vertical pass
        // writes back into pixels, so the final result is there.
        for (var pass = 0; pass < 3; ++pass) {
            box(pixels, scratch, w, h, r, true);
            box(scratch, pixels, w, h, r, false);
        }
        var out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        out.setRGB(0, 0, w, h, pixels, 0, w);
        return out;
    }

    // Running-sum box blur along rows or columns, clamping at the edges.
    private static void box(int[] src, int[] dst, int w, int h, int r, boolean horizontal) {
        var lines = horizontal ? h : w;
        var n = horizontal ? w : h;
        var step = horizontal ? 1 : w;
        var div = 2 * r + 1;
        for (var l = 0; l < lines; ++l) {
            var start = horizontal ? l * w : l;
            var a = 0; var rr = 0; var gg = 0; var bb = 0;
            // The starting window covers -r..r clamped to the line, so edge pixels count several
            // times; afterwards each step drops the pixel leaving and adds the one entering, and
            // division truncates.
            for (var j = -r; j <= r; ++j) {
                var c = src[start + Math.max(0, Math.min(n - 1, j)) * step];
                a += c >>> 24; rr += c >>> 16 & 255; gg += c >>> 8 & 255; bb += c & 255;
            }
            for (var k = 0; k < n; ++k) {
                dst[start + k * step] = a / div << 24 | rr / div << 16 | gg / div << 8 | bb / div;
                var old = src[start + Math.max(0, k - r) * step];
                var next = src[start + Math.min(n - 1, k + r + 1) * step];
                a += (next >>> 24) - (old >>> 24);
                rr += (next >>> 16 & 255) - (old >>> 16 & 255);
                gg += (next >>> 8 & 255) - (old >>> 8 & 255);
                bb += (next & 255) - (old & 255);
            }
        }
    }

    /**
     * Bilinear sample at normalized coordinates clamped to 0..1, interpolating all four 8-bit
     * channels including alpha.
     */
    static int sample(BufferedImage img, double x, double y) {
        var sx = unit(x) * (img.getWidth() - 1);
        var sy = unit(y) * (img.getHeight() - 1);
        var ix = (int) sx;
        var iy = (int) sy;
        var jx = Math.min(img.getWidth() - 1, ix + 1);
        var jy = Math.min(img.getHeight() - 1, iy + 1);
        var p = img.getRGB(ix, iy); var q = img.getRGB(jx, iy);
        var r = img.getRGB(ix, jy); var s = img.getRGB(jx, jy);
        var out = 0; var dx = sx - ix; var dy = sy - iy;
        for (var shift = 0; shift <= 24; shift += 8) {
            var a = p >>> shift & 255; var b = q >>> shift & 255;
            var c = r >>> shift & 255; var d = s >>> shift & 255;
            out |= clip((a + (b - a) * dx) * (1 - dy) + (c + (d - c) * dx) * dy) << shift;
        }
        return out;
    }

    @Override
    public BufferedImage apply(BufferedImage img) {
        // All-zero settings return the input untouched; otherwise the input is rewritten row by
        // row while pixels are read from a copy, so written rows never feed later reads.
        if (Arrays.stream(values).allMatch(v -> v == 0)) return img;
        var w = img.getWidth(); var h = img.getHeight();
        var src = ImageDocument.copy(img);
        var levels = new BufferedImage[6];
        levels[0] = src;
        for (var i = 1; i < levels.length; ++i) {
            var d = 1 << i;
            // Levels 1 to 5 are 1/2 to 1/32 scale, each blurred with a radius of 0.18% of the
            // shorter side, at least 1; 1920x1080 gives radius 2.
            levels[i] = blur(down(src, d), Math.max(1, (int) Math.round(Math.min(w, h) * .0018)));
        }
        var row = new int[w];
        for (var y = 0; y < h; ++y) {
        for (var x = 0; x < w; ++x) {
            // Dividing by w - 1 puts the last column at exactly 1; the max avoids division by zero
            // for one-pixel images.
            var nx = x / (double) Math.max(1, w - 1);
            var ny = y / (double) Math.max(1, h - 1);
            var t = radius(nx, ny) ;
            // Blend between the two nearest blur levels for this pixel's radius.
            var index = Math.pow(t, .7) * 5;
            // The exponent lifts small radii: t = .5 gives index 3.08, mixing levels 3 and 4 with
            // frac .08; t = 1 gives index 5, and capping lo at 4 turns that into level 5 with frac
            // 1.
            var lo = Math.min(4, (int) index);
            var hi = lo + 1;
            var frac = index - lo;
            var c = src.getRGB(x, y);
            var r = (double) (c >>> 16 & 255); var g = (double) (c >>> 8 & 255); var b = (double) (c & 255);
            if (t > 0) {
                // Level 0 is the unscaled copy, so its pixel is used directly instead of being
                // sampled.
                var p = lo == 0 ? c : sample(levels[lo], nx, ny);
                var q = sample(levels[hi], nx, ny);
                r = (p >>> 16 & 255) * (1 - frac) + (q >>> 16 & 255) * frac;
                g = (p >>> 8 & 255) * (1 - frac) + (q >>> 8 & 255) * frac;
                b = (p & 255) * (1 - frac) + (q & 255) * frac;
            }
            var gray = .2126 * r + .7152 * g + .0722 * b;
            // Saturation runs from grayscale at -100 to double at 100 and applies even where t is
            // 0; clarity is a contrast gain about 128 of up to 1.24 that fades where blur is full;
            // glow brightens only luma above 180 and grows with blur.
            var sat = 1 + values[6] / 100.0;
            var clarity = 1 + values[7] / 100.0 * .24 * (1 - t);
            var glow = Math.max(0, gray - 180) * values[8] / 100.0 * t * .28;
            row[x] = (c & 0xff000000)
                | clip((gray + (r - gray) * sat - 128) * clarity + 128 + glow) << 16
                | clip((gray + (g - gray) * sat - 128) * clarity + 128 + glow) << 8
                | clip((gray + (b - gray) * sat - 128) * clarity + 128 + glow);
        }
        img.setRGB(0, y, w, 1, row, 0, w);
        }
        return img;
    }
}
