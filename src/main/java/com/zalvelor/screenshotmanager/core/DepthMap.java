package com.zalvelor.screenshotmanager.core;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * 16-bit depth per pixel, rows from the top, 0 near and 65535 far (DepthCapture's log scale).
 * Stored beside the screenshot as "<name>.smdepth".
 */
public final class DepthMap {
    // DepthCapture keeps the long side at 640 or less.
    private static final int MAX = 640;
    private final int width, height;
    private final short[] values;

    public DepthMap(int width, int height, short[] values) {
        if (width < 1 || height < 1 || width > MAX || height > MAX || values.length != width * height)
            throw new IllegalArgumentException("Invalid depth map");
        this.width = width;
        this.height = height;
        this.values = values;
    }

    private static Path sidecar(Path screenshot) {
        return screenshot.resolveSibling(screenshot.getFileName() + ".smdepth");
    }

    public void save(Path screenshot) throws IOException {
        try (var out = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(sidecar(screenshot))))) {
            write(out);
        }
    }

    /** A missing sidecar throws NoSuchFileException, a short one EOFException. */
    public static DepthMap load(Path screenshot) throws IOException {
        try (var in = new DataInputStream(new BufferedInputStream(Files.newInputStream(sidecar(screenshot))))) {
            return read(in);
        }
    }

    public void write(DataOutputStream out) throws IOException {
        out.writeInt(width);
        out.writeInt(height);
        for (short v : values) out.writeShort(v);
    }

    public static DepthMap read(DataInputStream in) throws IOException {
        int w = in.readInt(), h = in.readInt();
        // Checked before the array is made, so a corrupt size cannot drive a huge allocation.
        if (w < 1 || h < 1 || w > MAX || h > MAX) throw new IOException("Invalid depth map");
        var v = new short[w * h];
        for (int i = 0; i < v.length; i++) v[i] = in.readShort();
        return new DepthMap(w, h, v);
    }

    /** Nearest sample; x and y run 0..1 across the whole image, and are clamped. */
    public int valueAt(double x, double y) {
        int ix = (int) Math.round(Math.max(0, Math.min(1, x)) * (width - 1));
        int iy = (int) Math.round(Math.max(0, Math.min(1, y)) * (height - 1));
        return values[iy * width + ix] & 0xFFFF;
    }

    /**
     * Depth of field around the picked depth. Range 100 keeps a quarter of the depth scale sharp
     * on either side of distance; the blur then grows over the same span to its full strength.
     */
    public record Focus(DepthMap map, int distance, int range, int amount) implements ImageDocument.Operation {
        public Focus {
            distance = Math.max(0, Math.min(65535, distance));
            range = Math.max(5, Math.min(100, range));
            amount = Math.max(0, Math.min(100, amount));
        }

        @Override public String label() { return "Depth focus"; }

        @Override public BufferedImage apply(BufferedImage img) {
            if (amount == 0) return img;
            int w = img.getWidth(), h = img.getHeight();
            // Levels 1..3 blur ever more; level 3 has ProPhoto.Focus's divisor at the same amount
            // (20 at 100).
            var levels = new int[4][];
            for (int k = 1; k < 4; k++) levels[k] = AdvancedPhoto.softBlur(img, Math.max(2, amount * k / 15)).getRGB(0, 0, w, h, null, 0, w);
            double band = range / 100.0 * .25;
            int[] row = new int[w];
            for (int y = 0; y < h; y++) {
                img.getRGB(0, y, w, 1, row, 0, w);
                for (int x = 0; x < w; x++) {
                    double d = Math.abs(map.valueAt(x / (double) Math.max(1, w - 1), y / (double) Math.max(1, h - 1)) - distance) / 65535.0;
                    double t = Math.max(0, Math.min(1, (d - band) / band));
                    if (t == 0) continue;
                    // Smoothstep, then a blend of the two nearest levels; level 0 is the pixel itself.
                    double index = t * t * (3 - 2 * t) * 3;
                    int lo = Math.min(2, (int) index), c = row[x], p = lo == 0 ? c : levels[lo][y * w + x], q = levels[lo + 1][y * w + x];
                    double frac = index - lo;
                    int out = c & 0xFF000000;
                    for (int shift = 0; shift < 24; shift += 8)
                        out |= (int) Math.round((p >>> shift & 255) * (1 - frac) + (q >>> shift & 255) * frac) << shift;
                    row[x] = out;
                }
                img.setRGB(0, y, w, 1, row, 0, w);
            }
            return img;
        }
    }
}
