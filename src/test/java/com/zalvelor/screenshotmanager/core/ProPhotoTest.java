package com.zalvelor.screenshotmanager.core;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

class ProPhotoTest {
    private static BufferedImage solid(int w, int h, int argb) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, argb);
        return img;
    }

    /** Tone with the given (index, value) pairs, applied to one pixel. */
    private static int tone(int pixel, int... pairs) {
        int[] v = new int[ProPhoto.TONE_COUNT];
        for (int i = 0; i < pairs.length; i += 2) v[pairs[i]] = pairs[i + 1];
        return new ProPhoto.Tone(v).apply(solid(1, 1, pixel)).getRGB(0, 0);
    }

    private static byte[] png(int w, int h, int argb) throws IOException {
        var out = new ByteArrayOutputStream();
        ImageIO.write(solid(w, h, argb), "png", out);
        return out.toByteArray();
    }

    @Test void toneCurves() {
        assertEquals(List.of(96.0, 255.0, 164.0), List.of(ProPhoto.curve(96, 0, 0, 0), ProPhoto.curve(255, 0, 0, 0), ProPhoto.curve(128, 100, -100, 0)));
        assertThrows(IllegalArgumentException.class, () -> new ProPhoto.Tone(new int[16]));
        // identity, gamma 2 lifts 64 to 128 (alpha kept), midtones +70, black and white points, no saturation
        assertEquals(List.of(0xFF336699, 0x80808080, 0xFFC6C6C6, 0xFF000000, -1, 0xFF5F5F5F),
                List.of(tone(0xFF336699), tone(0x80404040, 5, 100), tone(0xFF808080, 1, 100), tone(0xFF646464, 3, 100),
                        tone(0xFF9B9B9B, 4, 100), tone(0xFF336699, 15, -100)));
    }

    @Test void effectsBarsAndColourShift() {
        assertArrayEquals(new int[]{-100, 100, 0, 0, 0, 0, 250}, new ProPhoto.Effects(new int[]{-200, 200, 0, 0, 0, 0, 300}).values());
        BufferedImage bars = new ProPhoto.Effects(new int[]{0, 0, 0, 0, 0, 0, 100}).apply(solid(2, 1000, 0xFF336699));
        assertEquals(List.of(0xFF000000, 0xFF336699, 0xFF336699, 0xFF000000),
                List.of(bars.getRGB(0, 99), bars.getRGB(0, 100), bars.getRGB(0, 899), bars.getRGB(0, 900)));
        // 450 px wide: a one pixel shift, red taken from the right, blue from the left
        BufferedImage line = solid(450, 1, 0xFF000000);
        line.setRGB(10, 0, -1);
        new ProPhoto.Effects(new int[]{0, 0, 100, 0, 0, 0, 0}).apply(line);
        assertEquals(List.of(0xFFFF0000, 0xFF00FF00, 0xFF0000FF), List.of(line.getRGB(9, 0), line.getRGB(10, 0), line.getRGB(11, 0)));
        // glow with the shift: grey 160 gains about 10 in every channel, red and blue too
        assertEquals(0xFFAAAAAA, new ProPhoto.Effects(new int[]{100, 0, 100, 0, 0, 0, 0}).apply(solid(450, 2, 0xFFA0A0A0)).getRGB(200, 0));
    }

    @Test void imageLayerPlacement() throws IOException {
        assertThrows(IllegalArgumentException.class, () -> new ProPhoto.ImageLayer("x", new byte[1_500_001], 0, 0, 100, 0, 100));
        var layer = new ProPhoto.ImageLayer("n", png(40, 40, 0xFFFF0000), 50, 40, 100, 0, 100);
        // 100x80 with a 40x40 layer at size 100: drawn 1:1, centred on (50, 40)
        BufferedImage img = layer.apply(solid(100, 80, 0xFF000000));
        assertEquals(List.of(0xFFFF0000, 0xFF000000, 0xFFFF0000, 0xFF000000),
                List.of(img.getRGB(31, 40), img.getRGB(28, 40), img.getRGB(50, 21), img.getRGB(50, 18)));
        assertEquals(0xFF000000, layer.transform(50, 40, 50, 0, 100).apply(solid(100, 80, 0xFF000000)).getRGB(35, 40));
    }

    /** Radius 10 on 100x100: untouched within 10 px, half shaded at 15, black beyond 20. */
    @Test void focusShadesAroundPoint() {
        BufferedImage img = new ProPhoto.Focus(50, 50, 10, 100, true).apply(solid(100, 100, -1));
        assertEquals(List.of(-1, 0xFF808080, 0xFF000000), List.of(img.getRGB(59, 50), img.getRGB(65, 50), img.getRGB(71, 50)));
    }
}
