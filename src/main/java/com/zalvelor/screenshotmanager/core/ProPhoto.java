/*
 * Defines four image operations that plug into ImageDocument: tone and RGB curves, cinematic
 * effects, a placed picture layer, and a radial focus blur or shade. Each record clamps its
 * settings in its compact constructor. Each apply writes into the image it receives and returns
 * that same object. Shared helpers clamp values, round them to channel bytes, compute luma, and
 * rebuild a pixel while keeping its alpha. Settings arrays and PNG bytes are cloned both when a
 * record is built and when its accessor returns them.
 */
package com.zalvelor.screenshotmanager.core;

import java.awt.AlphaComposite;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Path;

import javax.imageio.ImageIO;

public final class ProPhoto {
    /**
     * The class only holds constants, helpers and nested records, so it has no instances.
     */
    private ProPhoto() {
    }

    /**
     * A Tone settings array must have exactly this many slots, and apply reads indices 0 through
     * 16.
     */
    public static final int TONE_COUNT = 17;
    /**
     * An Effects settings array must have exactly this many slots, and apply reads indices 0
     * through 6.
     */
    public static final int EFFECT_COUNT = 7;

    private static int clamp(int n, int min, int max) {
        return Math.max(min, Math.min(max, n));
    }

    private static int byteValue(double v) {
        // Rounds half up, then clamps to one byte: 127.5 becomes 128, 300.4 becomes 255 and -3
        // becomes 0.
        return clamp((int) Math.round(v), 0, 255);
    }

    // Keeps the alpha of the original pixel and replaces its colour channels.
    private static int rgb(int original, double r, double g, double b) {
        return original & ~0xffffff | byteValue(r) << 16 | byteValue(g) << 8 | byteValue(b);
    }

    private static double luma(int c) {
        // Uses Rec. 709 weights, which sum to 1, so opaque white gives 255. The shifts and masks
        // ignore alpha.
        return .2126 * (c >>> 16 & 255) + .7152 * (c >>> 8 & 255) + .0722 * (c & 255);
    }

    // Copies the settings and clamps each one to -100..100.
    private static int[] validated(int[] input, int count) {
        // The length is checked before anything is clamped, and a null array fails here.
        if (input.length != count) {
            throw new IllegalArgumentException("Invalid effect settings");
        }
        var a = input.clone();
        for (int i = 0; i < a.length; i++) {
            a[i] = clamp(a[i], -100, 100);
        }
        return a;
    }

    public record Tone(int[] values) implements ImageDocument.Operation {
        public Tone {
            // The stored array is a clamped copy, so later changes to the caller's array do not
            // reach the record.
            values = validated(values, TONE_COUNT);
        }

        @Override
        public int[] values() {
            return values.clone();
        }

        @Override
        public String label() {
            return "Tone / RGB curves";
        }

        @Override
        public BufferedImage apply(BufferedImage img) {
            int[] a = values;
            var maps = new int[3][256];
            // The black point stays in 0..100 and the white point in 155..255, so white minus
            // black is at least 55 and never zero. For example, 20 and 10 give 20→0 and 245→255.
            int black = clamp(a[3], 0, 100);
            int white = 255 - clamp(a[4], 0, 100);
            // Gamma runs from 0.5 to 2. With a[5]=100 the gamma is 2, and the midpoint 0.5 becomes
            // 0.5^0.5≈0.71, about 180.
            double gamma = Math.pow(2, a[5] / 100.0);
            for (int c = 0; c < 3; c++) {
                for (int i = 0; i < 256; i++) {
                    double v = 255 * Math.pow(Math.max(0, Math.min(1, (i - black) / (double) (white - black))), 1 / gamma);
                    // The master curve uses a[6..8]. Each channel then gets its own low/high pair
                    // with mid fixed at 0: red uses 9/10, green 11/12 and blue 13/14.
                    v = curve(v, a[6], a[7], a[8]);
                    v = curve(v, a[9 + c * 2], 0, a[10 + c * 2]);
                    maps[c][i] = byteValue(v);
                }
            }

            int w = img.getWidth();
            int h = img.getHeight();
            var row = new int[w];
            for (int y = 0; y < h; y++) {
                img.getRGB(0, y, w, 1, row, 0, w);
                for (int x = 0; x < w; x++) {
                    int c = row[x];
                    double v = luma(c) / 255;
                    // The weights peak in shadows ((1-v)^3), midtones (4v(1-v), which is 1 at
                    // v=.5) and highlights (v^3). At mid-grey, a[1]=100 adds 70 to every channel.
                    // v comes from the unmapped pixel.
                    double delta = (a[0] * .7 * Math.pow(1 - v, 3) + a[1] * .7 * 4 * v * (1 - v) + a[2] * .7 * v * v * v);
                    double r = maps[0][c >>> 16 & 255] + delta;
                    double g = maps[1][c >>> 8 & 255] + delta;
                    double b = maps[2][c & 255] + delta;
                    double gray = .2126 * r + .7152 * g + .0722 * b;
                    double max = Math.max(r, Math.max(g, b));
                    double min = Math.min(r, Math.min(g, b));
                    // a[16] is weighted by how muted the pixel is. A grey pixel with a[16]=50 gets
                    // s=1.5, and a fully saturated one gets 1. a[15]=-100 with a[16]=0 gives s=0,
                    // which is pure grey.
                    double s = 1 + a[15] / 100.0 + a[16] / 100.0 * (1 - Math.min(1, (max - min) / 255));
                    row[x] = rgb(c, gray + (r - gray) * s, gray + (g - gray) * s, gray + (b - gray) * s);
                }
                img.setRGB(0, y, w, 1, row, 0, w);
            }
            return img;
        }
    }

    /**
     * Piecewise-linear map through outputs at inputs 0, 64, 128, 192 and 255. The offsets move the
     * middle three outputs, and zero offsets give identity: 100 maps to 100.
     */
    public static double curve(double v, int low, int mid, int high) {
        var nodes = new double[]{0, clamp(64 + low, 0, 255), clamp(128 + mid, 0, 255),
            clamp(192 + high, 0, 255), 255};
        for (int i = 1; i < nodes.length; i++) {
            // Forces outputs to be non-decreasing so the curve never inverts. For example,
            // low=+100 (164) with mid=-100 (28) lifts mid to 164.
            nodes[i] = Math.max(nodes[i - 1], nodes[i]);
        }
        double x = Math.max(0, Math.min(255, v));
        int k = Math.min(3, (int) (x / 64));
        // The last segment spans 192..255, which is 63 wide, so x=255 gives t=1 and exactly
        // nodes[4].
        double t = (x - k * 64) / (k == 3 ? 63 : 64);
        return nodes[k] + (nodes[k + 1] - nodes[k]) * t;
    }

    public record Effects(int[] values) implements ImageDocument.Operation {
        public Effects {
            if (values.length != EFFECT_COUNT) {
                throw new IllegalArgumentException("Invalid effects");
            }
            // Slot 6 is read before validated clamps everything to -100..100, because bars allow
            // 0..250 thousandths of the height per band.
            int bars = clamp(values[6], 0, 250);
            values = validated(values, EFFECT_COUNT);
            values[6] = bars;
        }

        @Override
        public int[] values() {
            return values.clone();
        }

        @Override
        public String label() {
            return "Cinematic effects";
        }

        @Override
        public BufferedImage apply(BufferedImage img) {
            int[] a = values;
            int w = img.getWidth();
            int h = img.getHeight();
            // The glow map is built from a copy resized with max(w,h)/12, at least 1. For a
            // 1920-wide frame that is 160.
            var small = ImageDocument.resize(img, Math.max(1, Math.max(w, h) / 12));
            int sw = small.getWidth();
            int sh = small.getHeight();
            if (a[0] > 0) {
                for (int y = 0; y < sh; y++) {
                    for (int x = 0; x < sw; x++) {
                        int c = small.getRGB(x, y);
                        // Pixels with luma of 150 or less go black, and brighter ones scale up to
                        // full at 255. Luma 202.5 keeps half.
                        double k = Math.max(0, (luma(c) - 150) / 105);
                        small.setRGB(x, y, rgb(c,
                            (c >>> 16 & 255) * k,
                            (c >>> 8 & 255) * k,
                            (c & 255) * k));
                    }
                }
            }
            // Shift and edge sampling read neighbouring pixels, including the row above that this
            // loop has already rewritten, so they need an unmodified copy.
            var src = a[2] > 0 || a[4] > 0 ? ImageDocument.copy(img) : img;
            var row = new int[w];
            // Integer pixel offset: a[2]=100 on 1920 gives 4, and a[2]=10 gives 0.
            int shift = Math.max(0, a[2]) * Math.max(w, h) / 45000;
            for (int y = 0; y < h; y++) {
                img.getRGB(0, y, w, 1, row, 0, w);
                for (int x = 0; x < w; x++) {
                    int c = row[x];
                    double r = c >>> 16 & 255, g = c >>> 8 & 255, b = c & 255;
                    if (a[0] > 0) {
                        int glow = small.getRGB(Math.min(sw - 1, x * sw / w), Math.min(sh - 1, y * sh / h));
                        // At most 65% of the glow colour is added.
                        double t = a[0] / 100.0 * .65;
                        r += (glow >>> 16 & 255) * t;
                        g += (glow >>> 8 & 255) * t;
                        b += (glow & 255) * t;
                    }
                    if (shift > 0) {
                        // Red comes from shift pixels to the right and blue from the left, while
                        // green stays unshifted. The difference is added so earlier glow is kept.
                        r += (src.getRGB(clamp(x + shift, 0, w - 1), y) >>> 16 & 255) - (c >>> 16 & 255);
                        b += (src.getRGB(clamp(x - shift, 0, w - 1), y) & 255) - (c & 255);
                    }
                    double nx = 2.0 * x / Math.max(1, w - 1) - 1;
                    double ny = 2.0 * y / Math.max(1, h - 1) - 1;
                    // Coordinates span -1..1. Darkening grows with squared distance and caps at 1,
                    // so at the edges a[3]=100 leaves 30% brightness.
                    double v = 1 - Math.max(0, a[3]) / 100.0 * .7 * Math.min(1, nx * nx + ny * ny);
                    // Deterministic per-pixel hash used as film grain.
                    int hash = x * 374761393 + y * 668265263;
                    hash = (hash ^ (hash >>> 13)) * 1274126177;
                    // The multiplications wrap in int arithmetic. The same x and y always give the
                    // same grain, up to ±32.5 at a[1]=100.
                    double noise = ((hash & 255) / 255.0 - .5) * Math.max(0, a[1]) * .65;
                    if (a[4] > 0) {
                        // The centre luma minus the mean of its four neighbours, clamped at the
                        // borders. Flat areas give 0.
                        double edge = luma(src.getRGB(x, y)) - (luma(src.getRGB(Math.max(0, x - 1), y))
                            + luma(src.getRGB(Math.min(w - 1, x + 1), y))
                            + luma(src.getRGB(x, Math.max(0, y - 1)))
                            + luma(src.getRGB(x, Math.min(h - 1, y + 1)))) / 4;
                        // At a[4]=75 the edge difference is added once.
                        r += edge * a[4] / 75;
                        g += edge * a[4] / 75;
                        b += edge * a[4] / 75;
                    }
                    // Blends toward the fixed colour (175,192,215), by up to 18% at a[5]=100.
                    double fog = Math.max(0, a[5]) / 100.0 * .18;
                    row[x] = rgb(c,
                        (r * v + noise) * (1 - fog) + 175 * fog,
                        (g * v + noise) * (1 - fog) + 192 * fog,
                        (b * v + noise) * (1 - fog) + 215 * fog);
                    // With h=1000 and a[6]=120, rows 0..119 and 880..999 become opaque black, and
                    // their alpha is replaced too.
                    if (a[6] > 0 && (y < h * a[6] / 1000 || y >= h - h * a[6] / 1000)) {
                        row[x] = 0xFF000000;
                    }
                }
                img.setRGB(0, y, w, 1, row, 0, w);
            }
            return img;
        }
    }

    public record ImageLayer(String name, byte[] png, int x, int y, int size,
                             int rotation, int opacity) implements ImageDocument.Operation {
        public ImageLayer {
            // Accepts 8 to 1,500,000 bytes, although the message names only the upper bound.
            if (png.length < 8 || png.length > 1500000) {
                throw new IllegalArgumentException("Image layer exceeds 1.5 MB");
            }
            png = png.clone();
            size = clamp(size, 10, 200);
            rotation = clamp(rotation, -180, 180);
            opacity = clamp(opacity, 0, 100);
            if (name.length() > 128) {
                // Display names longer than 128 characters are cut to 128.
                name = name.substring(0, 128);
            }
        }

        @Override
        public byte[] png() {
            return png.clone();
        }

        @Override
        public String label() {
            return "Image: " + name;
        }

        public ImageLayer transform(int x, int y, int size, int rotation, int opacity) {
            // The constructor clones and clamps again, so the returned layer holds its own byte
            // array.
            return new ImageLayer(name, png, x, y, size, rotation, opacity);
        }

        public static ImageLayer load(Path path, int x, int y) throws IOException {
            BufferedImage image = ShotFiles.read(path, 768);
            // Tries smaller sides until the PNG fits the constructor's 1.5 MB limit. It starts at
            // full size, with rotation 0 and full opacity.
            for (int side : new int[]{768, 640, 512, 384, 256}) {
                var out = new ByteArrayOutputStream();
                ImageIO.write(ImageDocument.resize(image, side), "png", out);
                if (out.size() <= 1500000) {
                    return new ImageLayer(path.getFileName().toString(), out.toByteArray(), x, y, 100, 0, 100);
                }
            }
            throw new IOException("Image is too large");
        }

        @Override
        public BufferedImage apply(BufferedImage img) {
            // The bytes are decoded again on every apply, and nothing is cached.
            try (var in = ImageIO.createImageInputStream(new ByteArrayInputStream(png))) {
                var it = ImageIO.getImageReaders(in);
                if (!it.hasNext()) {
                    throw new IOException("Invalid image layer");
                }
                var reader = it.next();
                BufferedImage layer;
                try {
                    reader.setInput(in, true, true);
                    // Dimensions are checked from the header before read(0), which matches the 768
                    // cap that load uses.
                    if (reader.getWidth(0) > 768
                        || reader.getHeight(0) > 768) {
                        throw new IOException("Layer dimensions exceed limit");
                    }
                    layer = reader.read(0);
                } finally {
                    reader.dispose();
                }
                // Fits the layer within half the image in each axis, then applies size%. A
                // 1920×1080 image with a 768-pixel layer at 100 gives min(1.25, 0.70)=0.70.
                double k = Math.min(img.getWidth() * .5 / layer.getWidth(),
                    img.getHeight() * .5 / layer.getHeight()) * size / 100.0;
                var g = img.createGraphics();
                try {
                    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                        RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                    g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
                        opacity / 100f));
                    // Translate, rotate, scale, then draw offset by half the layer's size. This
                    // centres the layer on (x,y) and rotates it about its centre.
                    g.translate(x, y);
                    g.rotate(Math.toRadians(rotation));
                    g.scale(k, k);
                    g.drawImage(layer, -layer.getWidth() / 2, -layer.getHeight() / 2, null);
                } finally {
                    g.dispose();
                }
                return img;
            } catch (IOException e) {
                // apply cannot throw checked exceptions, so decode failures become unchecked.
                throw new IllegalStateException("Could not decode imported image", e);
            }
        }
    }

    public record Focus(int x, int y, int radius, int amount,
                        boolean dark) implements ImageDocument.Operation {
        public Focus {
            radius = clamp(radius, 5, 100);
            amount = clamp(amount, 0, 100);
        }

        @Override
        public String label() {
            return dark ? "Smart focus / shade" : "Smart focus / blur";
        }

        @Override
        public BufferedImage apply(BufferedImage img) {
            int w = img.getWidth();
            int h = img.getHeight();
            // The divisor is max(2, amount/5), which is 20 at amount 100. Bilinear upscaling of
            // the small copy produces the blur.
            var small = ImageDocument.resize(img, Math.max(1, Math.max(w, h) / Math.max(2, amount / 5)));
            var blurred = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            var g = blurred.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(small, 0, 0, w, h, null);
            g.dispose();
            // The radius is a percentage of the shorter side: 30 on 1080 gives 324 pixels, and
            // never less than 1.
            double r = Math.max(1, Math.min(w, h) * radius / 100.0);
            for (int iy = 0; iy < h; iy++) {
                for (int ix = 0; ix < w; ix++) {
                    double t = Math.max(0, Math.min(1,
                        (Math.hypot(ix - x, iy - y) - r) / r));
                    // t is 0 inside r and reaches 1 at 2r, eased by smoothstep. At 1.5r, t is 0.5,
                    // and amount 60 makes it 0.3.
                    t = (t * t * (3 - 2 * t)) * amount / 100.0;
                    int c = img.getRGB(ix, iy);
                    // Shade mode blends toward opaque black instead of the blurred copy.
                    int d = dark ? 0xFF000000 : blurred.getRGB(ix, iy);
                    img.setRGB(ix, iy, rgb(c,
                        (c >>> 16 & 255) * (1 - t) + (d >>> 16 & 255) * t,
                        (c >>> 8 & 255) * (1 - t) + (d >>> 8 & 255) * t,
                        (c & 255) * (1 - t) + (d & 255) * t));
                }
            }
            return img;
        }
    }
}
