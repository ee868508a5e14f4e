/*
 * Provides three photo-editor operations, each a record implementing ImageDocument.Operation: a
 * five-mode color and tone adjustment, placement onto a fixed-size canvas, and a multi-line text
 * caption. Adjust walks the image row by row and computes each pixel's new channels in doubles. It
 * writes them back through rgb, which clamps each channel and keeps the pixel's original alpha.
 * Tilt shift and clarity first build a blurred copy with softBlur and blend toward it per pixel.
 * Adjust and Caption draw into the image they receive, while Canvas returns a new image.
 */
package com.zalvelor.screenshotmanager.core;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.Arrays;

/**
 * Фоторедакторные эффекты, холст и подписи.
 */
public final class AdvancedPhoto {
    private AdvancedPhoto() { }

    /**
     * Each kind fixes how many slider values an Adjust must carry, for example eighteen for HSL as
     * six hue sectors of three values.
     */
    public enum Kind {
        HSL(18), WHEELS(6), TILT(6), DETAIL(4), GRADIENT(5);
        public final int count;
        Kind(int count) { this.count = count; }
    }

    /**
     * Rounds and clamps to 0..255, so out-of-range effect results saturate instead of spilling
     * into neighboring bits.
     */
    static int clip(double v) { return (int)Math.round(Math.max(0, Math.min(255, v))); }
    private static double unit(double v) { return Math.max(0, Math.min(1, v)); }
    /**
     * Smoothstep: clamps to 0..1, then eases with 3v²−2v³, giving 0, 0.5 and 1 at 0, 0.5 and 1
     * with flat ends.
     */
    private static double smooth(double v) { v = unit(v); return v * v * (3 - 2 * v); }
    static int rgb(int old, double r, double g, double b) { return old & 0xFF000000 | clip(r) << 16 | clip(g) << 8 | clip(b); }
    static double lum(int p) { return .2126 * ((p >>> 16) & 255) + .7152 * ((p >>> 8) & 255) + .0722 * (p & 255); }

    public record Adjust(Kind kind, int[] values) implements ImageDocument.Operation {
        /**
         * Rejects an array of the wrong length, then stores a private copy clamped to -100..100,
         * so the caller's array cannot change the record later.
         */
        public Adjust {
            if (values.length != kind.count) throw new IllegalArgumentException("Invalid adjustment");
            values = values.clone();
            for (int i = 0; i < values.length; i++) values[i] = Math.max(-100, Math.min(100, values[i]));
        }
        @Override public int[] values() { return values.clone(); }
        @Override public String label() { return switch (kind) { case HSL -> "HSL mixer"; case WHEELS -> "Color wheels"; case TILT -> "Tilt Shift"; case DETAIL -> "Clarity / Dehaze"; case GRADIENT -> "Gradient filter"; }; }
        @Override public BufferedImage apply(BufferedImage in) {
            int w = in.getWidth(), h = in.getHeight(); final int[] v = values;
            if (Arrays.stream(v).allMatch(x -> x == 0)) return in;
            BufferedImage blur = null;
            if (kind == Kind.TILT || kind == Kind.DETAIL) {
                double amount =  kind == Kind.TILT ? Math.max(0, v[3]) : Math.abs(v[0]);
                // The divisor grows with strength: tilt at v[3]=100 gives 30 and clarity at
                // |v[0]|=100 gives 8, and a larger divisor means a softer blur.
                if (amount > 0) blur = AdvancedPhoto.softBlur(in, kind == Kind.TILT ? Math.max(2, (int)(2 + amount * .28)) : Math.max(2, (int)(2 + amount * .06)));
            }
            double theta = Math.toRadians(kind == Kind.TILT ? v[2] * 1.8 : kind == Kind.GRADIENT ? v[1] * 1.8 : 0);
            double s = Math.sin(theta), c = Math.cos(theta);
            int[] row = new int[w], bl = blur == null ? null : new int[w]; float[] hsv = new float[3];
            for (int y = 0; y < h; y++) { in.getRGB(0, y, w, 1, row, 0, w); if (blur != null) blur.getRGB(0, y, w, 1, bl, 0, w);
                for (int x = 0; x < w; x++) { int p = row[x]; double r = (p >>> 16) & 255, g = (p >>> 8) & 255, b = p & 255;
                    // fx and fy map pixel centers to -0.5..0.5. depth is the signed offset across
                    // an axis through the center rotated by theta, where ±100 gives ±180 degrees.
                    // When theta is 0, depth equals fy.
                    double fx = (x + .5) / w - .5, fy = (y + .5) / h - .5, depth = fy * c + fx * s, luma = lum(p) / 255; switch (kind) {
                        // Hue times six picks sector 0..5 and fraction f. Each sector owns a hue,
                        // saturation and lightness triple that is blended toward the next
                        // sector's, and hue/600 shifts the color by at most a sixth of the wheel.
                        case HSL -> { Color.RGBtoHSB((int)r, (int)g, (int)b, hsv); double o = hsv[0] * 6, f = o - Math.floor(o); int sector = (int)o % 6, nextSector = (sector + 1) % 6;
                            double hue = (v[sector*3]*(1-f)+v[nextSector*3]*f)/600, sat = (v[sector*3+1]*(1-f)+v[nextSector*3+1]*f)/100, light = (v[sector*3+2]*(1-f)+v[nextSector*3+2]*f)/100;
                            // Pixels with saturation at most 0.025 are left alone, so neutrals are
                            // not tinted. Lightness moves the HSB value by up to ±0.4.
                            if (hsv[1] > .025) { int q = Color.HSBtoRGB((float)((hsv[0] + hue + 1) % 1), (float)unit(hsv[1] * (1 + sat)), (float)unit(hsv[2] + light * .4)); r = (q >>> 16) & 255; g = (q >>> 8) & 255; b = q & 255; } }
                        // Shadow, midtone and highlight weights peak at luma 0, 0.5 and 1. Slider
                        // pairs (0,1), (2,3) and (4,5) set warmth and tint. At luma 0 with
                        // v[0]=100, red rises by 45 and blue falls by 45.
                        case WHEELS -> { double sh = (1 - luma) * (1 - luma), mid = 4 * luma * (1 - luma), hi = luma * luma; double warm = (sh*v[0] + mid*v[2] + hi*v[4]) * .45, tint = (sh*v[1] + mid*v[3] + hi*v[5]) * .35; r += warm + tint * .5; g -= tint; b -= warm - tint * .5; }
                        // The blend toward the blur is 0 inside the band around the shifted axis
                        // and ramps over the feather width to v[3]/100. With v[1]=v[4]=0, full
                        // strength is reached at |axis| 0.06. Saturation from v[5] follows.
                        case TILT -> { double axis = depth - v[0] / 200.0, band = .025 + Math.max(0, v[1]) * .0035, feather = .035 + Math.max(0, v[4]) * .004; double t = smooth((Math.abs(axis) - band) / feather) * Math.max(0, v[3]) / 100.0; if (bl != null) { int q = bl[x]; r = r*(1-t)+((q>>>16)&255)*t; g = g*(1-t)+((q>>>8)&255)*t; b = b*(1-t)+(q&255)*t; } double lu = .2126 * r + .7152 * g + .0722 * b, sat = 1 + v[5] / 100.0; r = lu + (r - lu) * sat; g = lu + (g - lu) * sat; b = lu + (b - lu) * sat; }
                        // Clarity adds the luma difference from the blur, scaled by v[0]/80, so
                        // negative values soften. Dehaze stretches contrast around 128 by
                        // 0.45..1.55 and shifts by up to 10. Then v[2] scales saturation and v[3]
                        // shifts brightness by up to ±50.
                        case DETAIL -> { double edge = bl == null ? 0 : (lum(p) - lum(bl[x])) * v[0] / 80; double mid = v[1] / 100.0, mix = 1 + mid * .55; r = 128+(r-128)*mix+edge-mid*10; g = 128+(g-128)*mix+edge-mid*10; b = 128+(b-128)*mix+edge-mid*10; double l = .2126*r+.7152*g+.0722*b, sat = 1+v[2]/100.0; r = l+(r-l)*sat+v[3]*.5; g = l+(g-l)*sat+v[3]*.5; b = l+(b-l)*sat+v[3]*.5; }
                        // t rises smoothly from 0 to 1 across a span of 0.08 to 0.98 centered on
                        // the shifted axis, and equals 0.5 on it. v[3] lifts all channels and v[4]
                        // pushes red against blue.
                        case GRADIENT -> { double off = depth - v[0] / 200.0, span = .08 + Math.max(0, v[2]) * .009, t = smooth(.5 + off / span); r += t * (v[3] * .9 + v[4] * .5); g += t * v[3] * .9; b += t * (v[3] * .9 - v[4] * .5); }
                    } row[x] = AdvancedPhoto.rgb(p, r, g, b); }
                // The row is written back into the source image, so the adjustment changes its
                // input.
                in.setRGB(0, y, w, 1, row, 0, w); }
            return in;
        }
    }

    /**
     * Shrinks the image to a long side of max(w,h)/denominator, at least 1, then scales it back up
     * bicubically into a new ARGB image of the original size. A 1920-wide image with divisor 30
     * passes through 64 pixels.
     */
    static BufferedImage softBlur(BufferedImage in, int denominator) {
        int w = in.getWidth(), h = in.getHeight();
        BufferedImage small = ImageDocument.resize(in, Math.max(1, Math.max(w, h) / denominator));
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g.drawImage(small, 0, 0, w, h, null);
        g.dispose();
        return out;
    }

    /** Холст заданного размера; изображение вписывается или заполняет его. */
    public record Canvas(int width, int height, boolean cover) implements ImageDocument.Operation {
        public Canvas {
            // Each side must be 64..4096 and the area at most 16,000,000, so 4096 x 4096 is
            // rejected.
            if (width < 64 || height < 64 || width > 4096 || height > 4096 || (long)width*height > 16_000_000L) throw new IllegalArgumentException("Canvas size outside limits");
        }
        @Override public String label() { return "Canvas " + width + " x " + height; }
        @Override public BufferedImage apply(BufferedImage in) {
            BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB); Graphics2D g = out.createGraphics();
            // Cover takes the larger scale, so the image overflows the canvas; otherwise the
            // smaller scale fits it whole. For 1920x1080 onto 1080x1080, cover draws 1920x1080 at
            // x=-420, and fit draws 1080x608 at y=236 with transparent bars.
            double k = cover ? Math.max((double)width / in.getWidth(), (double)height / in.getHeight()) : Math.min((double)width / in.getWidth(), (double)height / in.getHeight());
            int dw = Math.max(1, (int)Math.round(in.getWidth() * k)), dh = Math.max(1, (int)Math.round(in.getHeight() * k));
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC); g.drawImage(in, (width-dw)/2, (height-dh)/2, dw, dh, null);
            g.dispose(); return out;
        }
    }

    /** Текстовая подпись с контуром, тенью или подложкой. */
    public record Caption(String text, int x, int y, int size, int color, int style, int angle) implements ImageDocument.Operation {
        public Caption { if (text.length() > 500) text = text.substring(0, 500); size = Math.max(8, Math.min(512, size)); style = Math.max(0, Math.min(5, style)); angle = Math.max(-180, Math.min(180, angle)); }
        @Override public String label() { return "Title: " + text.replace('\n', ' '); }
        /**
         * Glyphs are placed from (x,y), rotated by angle. Style 5 is monospaced, style 4 bold
         * italic and all others bold. Splitting with -1 keeps trailing empty lines, each of which
         * still advances the baseline by 1.25 times the size.
         */
        @Override public BufferedImage apply(BufferedImage in) { Graphics2D g = in.createGraphics(); try { g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON); g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON); g.translate(x, y); g.rotate(Math.toRadians(angle)); g.setFont(new Font(style == 5 ? Font.MONOSPACED : Font.SANS_SERIF, style == 4 ? Font.BOLD | Font.ITALIC : Font.BOLD, size)); int yy = 0; for (String line : text.split("\\n", -1)) {
                Shape outline = g.getFont().createGlyphVector(g.getFontRenderContext(), line).getOutline(0, yy);
                styled(g, outline, style, size, color);
                yy += (int)(size * 1.25); }
            } finally { g.dispose(); } return in; }

        /** Draws the style's backdrop for one line of glyphs, then fills them in color. */
        static void styled(Graphics2D g, Shape outline, int style, int size, int color) {
            // Style 3 adds a translucent rounded box, style 2 a shadow offset by 6 and 7 percent
            // of the size, and style 1 a dark round outline drawn before the fill, which then
            // covers its inner half. Styles 0, 4 and 5 get only the fill.
            if (style == 3) { Rectangle b = outline.getBounds(); g.setColor(new Color(0,0,0,175)); g.fillRoundRect(b.x-8, b.y-5, b.width+16, b.height+10, 8, 8); }
            if (style == 2) { g.setColor(new Color(0,0,0,180)); g.fill(AffineTransform.getTranslateInstance(size*0.06, size*0.07).createTransformedShape(outline)); }
            if (style == 1) { g.setColor(new Color(0,0,0,230)); g.setStroke(new BasicStroke(Math.max(1, size*0.09f), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)); g.draw(outline); }
            g.setColor(new Color(color, true)); g.fill(outline); }
    }
}
