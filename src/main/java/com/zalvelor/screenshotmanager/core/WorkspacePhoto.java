package com.zalvelor.screenshotmanager.core;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.Arrays;

/**
 * Layer blending, histogram, RGB curves, three-way wheels, perspective and styled text.
 */
public final class WorkspacePhoto {
    private WorkspacePhoto() { }

    /** Layer blend modes; the Layers tab cycles them in this order. */
    public enum Blend { NORMAL, MULTIPLY, SCREEN, OVERLAY, SOFT_LIGHT, DARKEN, LIGHTEN, DIFFERENCE }

    private static int clamp(int v, int min, int max) { return Math.max(min, Math.min(max, v)); }

    /** Blend of one channel, base a and top b both in 0..1. */
    private static double mix(Blend mode, double a, double b) {
        return switch (mode) {
            case NORMAL -> b;
            case MULTIPLY -> a * b;
            case SCREEN -> 1 - (1 - a) * (1 - b);
            case OVERLAY -> a < .5 ? 2 * a * b : 1 - 2 * (1 - a) * (1 - b);
            // The W3C soft light: a darker top burns the base softly, a lighter one dodges it.
            case SOFT_LIGHT -> b <= .5 ? a - (1 - 2 * b) * a * (1 - a) : a + (2 * b - 1) * ((a <= .25 ? ((16 * a - 12) * a + 4) * a : Math.sqrt(a)) - a);
            case DARKEN -> Math.min(a, b);
            case LIGHTEN -> Math.max(a, b);
            case DIFFERENCE -> Math.abs(a - b);
        };
    }

    /**
     * Returns a new image of the base's size. The top's own alpha times opacity/100 is its
     * coverage; where the base is opaque the result is base + (blend - base) × coverage, so
     * opacity 0 gives the base back and 100 with NORMAL gives the opaque top pixels.
     */
    public static BufferedImage composite(BufferedImage base, BufferedImage top, int opacity, Blend mode) {
        BufferedImage out = ImageDocument.copy(base); int w = out.getWidth(), h = out.getHeight();
        double k = clamp(opacity, 0, 100) / 100.0; int[] a = new int[w], b = new int[w];
        for (int y = 0; y < h; y++) { out.getRGB(0, y, w, 1, a, 0, w); top.getRGB(0, y, w, 1, b, 0, w);
            for (int x = 0; x < w; x++) { int p = a[x], q = b[x]; double as = (q >>> 24) / 255.0 * k, ab = (p >>> 24) / 255.0, ao = as + ab * (1 - as);
                if (as == 0) continue;
                // Porter-Duff source-over with the blended colour where both layers cover.
                int c = 0; for (int shift = 0; shift <= 16; shift += 8) { double cb = (p >>> shift & 255) / 255.0, cs = (q >>> shift & 255) / 255.0;
                    c |= AdvancedPhoto.clip(255 * (as * (1 - ab) * cs + as * ab * mix(mode, cb, cs) + (1 - as) * ab * cb) / ao) << shift; }
                a[x] = AdvancedPhoto.clip(ao * 255) << 24 | c; }
            out.setRGB(0, y, w, 1, a, 0, w); }
        return out;
    }

    /**
     * Counts of [4][256]: channel 0 is Rec. 709 luminance rounded, 1..3 are R, G and B. Every
     * pixel counts once per channel, whatever its alpha.
     */
    public static int[][] histogram(BufferedImage img) {
        int[][] counts = new int[4][256]; int w = img.getWidth(); int[] row = new int[w];
        for (int y = 0; y < img.getHeight(); y++) { img.getRGB(0, y, w, 1, row, 0, w);
            for (int p : row) { counts[0][AdvancedPhoto.clip(AdvancedPhoto.lum(p))]++; counts[1][(p >>> 16) & 255]++; counts[2][(p >>> 8) & 255]++; counts[3][p & 255]++; } }
        return counts;
    }

    /** Four straight curves (RGB, R, G, B) of nine nodes: 0, 32, 64, 96, 128, 159, 191, 223, 255. */
    public static int[][] identity() {
        int[][] nodes = new int[4][9];
        for (int[] curve : nodes) for (int i = 0; i < 9; i++) curve[i] = (int)Math.round(i * 255 / 8.0);
        return nodes;
    }

    /**
     * Cubic Hermite curve through the nodes, node i at x = round(i × 255 / 8), the same values
     * identity() holds. Inner tangents are the slopes between the neighbours and end tangents the
     * one-sided slope, so nodes on a straight line give exactly that line and identity() maps
     * every level to itself. Input and output are clamped to 0..255.
     */
    public static double curve(int[] nodes, double in) {
        int last = nodes.length - 1, k = 0; double x = Math.max(0, Math.min(255, in));
        while (k < last - 1 && x >= knot(k + 1, last)) k++;
        double x0 = knot(k, last), span = knot(k + 1, last) - x0, t = (x - x0) / span, t2 = t * t, t3 = t2 * t;
        double v = (2 * t3 - 3 * t2 + 1) * nodes[k] + (t3 - 2 * t2 + t) * span * slope(nodes, k) + (-2 * t3 + 3 * t2) * nodes[k + 1] + (t3 - t2) * span * slope(nodes, k + 1);
        return Math.max(0, Math.min(255, v));
    }
    private static double knot(int i, int last) { return Math.round(i * 255.0 / last); }
    private static double slope(int[] nodes, int i) {
        int last = nodes.length - 1, a = Math.max(0, i - 1), b = Math.min(last, i + 1);
        return (nodes[b] - nodes[a]) / (knot(b, last) - knot(a, last));
    }

    /**
     * "#RRGGBB" or "RRGGBB", either case, to an opaque ARGB colour.
     */
    public static int hex(String value) {
        String digits = value.startsWith("#") ? value.substring(1) : value;
        if (digits.length() != 6 || !digits.chars().allMatch(c -> Character.digit(c, 16) >= 0)) throw new IllegalArgumentException("Invalid hex colour");
        return 0xFF000000 | Integer.parseInt(digits, 16);
    }

    /** Four curves of nine nodes: the master RGB curve, then red, green and blue. */
    public record Curves(int[][] nodes) implements ImageDocument.Operation {
        public Curves {
            if (nodes.length != 4 || Arrays.stream(nodes).anyMatch(c -> c.length != 9)) throw new IllegalArgumentException("Invalid curves");
            // Deep copy clamped to 0..255, the range a saved project keeps.
            nodes = Arrays.stream(nodes).map(c -> Arrays.stream(c).map(v -> clamp(v, 0, 255)).toArray()).toArray(int[][]::new);
        }
        @Override public int[][] nodes() { return Arrays.stream(nodes).map(int[]::clone).toArray(int[][]::new); }
        @Override public String label() { return "RGB curves"; }
        @Override public BufferedImage apply(BufferedImage img) {
            // Baked into three tables: each channel goes through the master curve, then its own.
            int[][] lut = new int[3][256];
            for (int c = 0; c < 3; c++) for (int i = 0; i < 256; i++) lut[c][i] = AdvancedPhoto.clip(curve(nodes[c + 1], curve(nodes[0], i)));
            int w = img.getWidth(); int[] row = new int[w];
            for (int y = 0; y < img.getHeight(); y++) { img.getRGB(0, y, w, 1, row, 0, w);
                for (int x = 0; x < w; x++) { int p = row[x]; row[x] = p & 0xFF000000 | lut[0][(p >>> 16) & 255] << 16 | lut[1][(p >>> 8) & 255] << 8 | lut[2][p & 255]; }
                img.setRGB(0, y, w, 1, row, 0, w); }
            return img;
        }
    }

    /**
     * Shadows, midtones and lights, each (x, y, luminance) in -100..100. x and y are the wheel
     * offset in percent of its radius, with y pointing down as on screen.
     */
    public record Wheels(int[] values) implements ImageDocument.Operation {
        public Wheels {
            if (values.length != 9) throw new IllegalArgumentException("Invalid wheels");
            values = Arrays.stream(values).map(v -> clamp(v, -100, 100)).toArray();
        }
        @Override public int[] values() { return values.clone(); }
        @Override public String label() { return "3-way wheels"; }
        @Override public BufferedImage apply(BufferedImage img) {
            if (Arrays.stream(values).allMatch(v -> v == 0)) return img;
            // Each wheel becomes an RGB shift: the hue under the marker (the same angle the wheel
            // control paints) minus its mean, so it tints without brightening, scaled by the
            // distance from the centre. At the rim a channel moves by up to about ±57; luminance
            // ±100 adds ±60.
            double[][] shift = new double[3][3];
            for (int i = 0; i < 3; i++) { int x = values[i * 3], y = values[i * 3 + 1]; double amount = Math.min(1, Math.hypot(x, y) / 100);
                int hueRgb = Color.HSBtoRGB((float)((Math.atan2(y, x) / (Math.PI * 2) + 1) % 1), 1f, 1f);
                double r = (hueRgb >>> 16) & 255, g = (hueRgb >>> 8) & 255, b = hueRgb & 255, mean = (r + g + b) / 3, l = values[i * 3 + 2] * .6;
                shift[i] = new double[]{(r - mean) * amount * .335 + l, (g - mean) * amount * .335 + l, (b - mean) * amount * .335 + l}; }
            int w = img.getWidth(); int[] row = new int[w];
            for (int y = 0; y < img.getHeight(); y++) { img.getRGB(0, y, w, 1, row, 0, w);
                for (int x = 0; x < w; x++) { int p = row[x]; double luma = AdvancedPhoto.lum(p) / 255;
                    // Tonal weights: shadows fall off as (1-l)², lights rise as l², midtones peak at 0.5.
                    double[] wt = {(1 - luma) * (1 - luma), 4 * luma * (1 - luma), luma * luma}; double[] d = new double[3];
                    for (int i = 0; i < 3; i++) for (int c = 0; c < 3; c++) d[c] += wt[i] * shift[i][c];
                    row[x] = AdvancedPhoto.rgb(p, ((p >>> 16) & 255) + d[0], ((p >>> 8) & 255) + d[1], (p & 255) + d[2]); }
                img.setRGB(0, y, w, 1, row, 0, w); }
            return img;
        }
    }

    /**
     * Keystone warp, -100..100 each. The output keeps the image size and is filled from a
     * trapezoid inside the source: vertical > 0 narrows its top edge (< 0 the bottom), horizontal
     * > 0 its right edge (< 0 the left), by up to 30% of the side on each end. So converging
     * lines are straightened and no empty corners appear.
     */
    public record Perspective(int horizontal, int vertical) implements ImageDocument.Operation {
        public Perspective { horizontal = clamp(horizontal, -100, 100); vertical = clamp(vertical, -100, 100); }
        @Override public String label() { return "Perspective " + horizontal + " / " + vertical; }
        @Override public BufferedImage apply(BufferedImage img) {
            if (horizontal == 0 && vertical == 0) return img;
            int w = img.getWidth(), h = img.getHeight(); double kv = Math.abs(vertical) * .003 * w, kh = Math.abs(horizontal) * .003 * h;
            // Source corners for the output's top-left, top-right, bottom-right and bottom-left.
            double[] x = {0, w, w, 0}, y = {0, 0, h, h};
            if (vertical > 0) { x[0] += kv; x[1] -= kv; } else { x[3] += kv; x[2] -= kv; }
            if (horizontal > 0) { y[1] += kh; y[2] -= kh; } else { y[0] += kh; y[3] -= kh; }
            // Unit square to quadrilateral (Heckbert): source = (a u + b v + c, d u + e v + f) / (g u + hh v + 1).
            double dx1 = x[1] - x[2], dx2 = x[3] - x[2], dx3 = x[0] - x[1] + x[2] - x[3], dy1 = y[1] - y[2], dy2 = y[3] - y[2], dy3 = y[0] - y[1] + y[2] - y[3];
            double det = dx1 * dy2 - dx2 * dy1, g = (dx3 * dy2 - dx2 * dy3) / det, hh = (dx1 * dy3 - dx3 * dy1) / det;
            double a = x[1] - x[0] + g * x[1], b = x[3] - x[0] + hh * x[3], c = x[0], d = y[1] - y[0] + g * y[1], e = y[3] - y[0] + hh * y[3], f = y[0];
            BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB); int[] row = new int[w];
            for (int py = 0; py < h; py++) { for (int px = 0; px < w; px++) { double u = (px + .5) / w, v = (py + .5) / h, z = g * u + hh * v + 1;
                    row[px] = LensTilt.sample(img, ((a * u + b * v + c) / z - .5) / Math.max(1, w - 1), ((d * u + e * v + f) / z - .5) / Math.max(1, h - 1)); }
                out.setRGB(0, py, w, 1, row, 0, w); }
            return out;
        }
    }

    /**
     * Text in any font family, with y the baseline and (x, y) the rotation pivot. Style 0..3 is
     * Plain, Outline, Shadow, Label; fontStyle 0..3 is Regular, Bold, Italic, Bold italic.
     */
    public record Text(String text, String family, int x, int y, int size, int color, int style, int angle, int fontStyle) implements ImageDocument.Operation {
        /**
         * Text over 500 characters is cut. Size and angle are clamped as in Caption, both styles to 0..3.
         */
        public Text { if (text.length() > 500) text = text.substring(0, 500); size = clamp(size, 8, 512); style = clamp(style, 0, 3); angle = clamp(angle, -180, 180); fontStyle = clamp(fontStyle, 0, 3); }
        public Text move(int dx, int dy) { return new Text(text, family, x + dx, y + dy, size, color, style, angle, fontStyle); }
        @Override public String label() { return "Text: " + text; }
        /**
         * Draws onto the given image and returns it.
         */
        @Override public BufferedImage apply(BufferedImage in) {
            Graphics2D g = in.createGraphics();
            try { g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON); g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                g.translate(x, y); g.rotate(Math.toRadians(angle));
                // Font.BOLD is 1 and Font.ITALIC 2, so fontStyle 0..3 is already the AWT style.
                g.setFont(new Font(family, fontStyle, size));
                AdvancedPhoto.Caption.styled(g, g.getFont().createGlyphVector(g.getFontRenderContext(), text).getOutline(0, 0), style, size, color);
            } finally { g.dispose(); }
            return in;
        }
    }
}
