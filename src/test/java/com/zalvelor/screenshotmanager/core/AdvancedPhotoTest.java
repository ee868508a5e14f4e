/*
 * JUnit tests for AdvancedPhoto's Adjust, Canvas and Caption operations. Each test builds small
 * ARGB images with solid and checks exact pixels afterwards. Adjust checks cover argument counts,
 * clamping, the no-op case and in-place colour changes. Canvas checks cover its size limits and
 * fit versus cover. Caption checks cover where glyph pixels fall around the given point.
 */
package com.zalvelor.screenshotmanager.core;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.zalvelor.screenshotmanager.core.AdvancedPhoto.Adjust;
import com.zalvelor.screenshotmanager.core.AdvancedPhoto.Kind;

class AdvancedPhotoTest {
    private static BufferedImage solid(int w, int h, int argb) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, argb);
        return img;
    }

    @Test void adjustKinds() {
        assertThrows(IllegalArgumentException.class, () -> new Adjust(Kind.WHEELS, new int[5]));
        // values() reports the clamped numbers: 150 becomes 100 and -150 becomes -100.
        assertArrayEquals(new int[]{100, -100, 0, 0, 0, 0}, new Adjust(Kind.WHEELS, new int[]{150, -150, 0, 0, 0, 0}).values());
        BufferedImage same = solid(2, 2, 0);
        // An all-zero DETAIL adjustment hands back the very same image instance, as assertSame
        // requires.
        assertSame(same, new Adjust(Kind.DETAIL, new int[4]).apply(same));
        // shadow warmth reaches black, not white; a red hue shift turns red yellow and leaves near-grey
        BufferedImage bw = solid(2, 1, 0xFF000000);
        bw.setRGB(1, 0, -1);
        new Adjust(Kind.WHEELS, new int[]{100, 0, 0, 0, 0, 0}).apply(bw);
        BufferedImage hue = solid(2, 1, 0x80FF0000);
        hue.setRGB(1, 0, 0xFF807E7E);
        // Of the 18 HSL values only the first is set.
        int[] hsl = new int[18];
        hsl[0] = 100;
        new Adjust(Kind.HSL, hsl).apply(hue);
        assertEquals(List.of(0xFF2D0000, -1, 0x80FFFF00, 0xFF807E7E), List.of(bw.getRGB(0, 0), bw.getRGB(1, 0), hue.getRGB(0, 0), hue.getRGB(1, 0)));
        // the gradient fades in towards the bottom; angle 100 turns it to the top
        for (int angle : new int[]{0, 100}) {
            // Solid 0x10 grey, one pixel wide and 40 high; only the second value (the angle)
            // changes between passes.
            BufferedImage grad = new Adjust(Kind.GRADIENT, new int[]{0, angle, 0, 100, 0}).apply(solid(1, 40, 0xFF101010));
            // Only the low byte is compared: with angle 0 the top row keeps 0x10 and the bottom
            // reaches 0x6A, and angle 100 swaps the ends.
            assertEquals(List.of(0x10, 0x6A), List.of(grad.getRGB(0, angle == 0 ? 0 : 39) & 255, grad.getRGB(0, angle == 0 ? 39 : 0) & 255));
        }
    }

    @Test void canvasFitsOrCovers() {
        for (int[] bad : new int[][]{{63, 100}, {4096, 4000}})
            assertThrows(IllegalArgumentException.class, () -> new AdvancedPhoto.Canvas(bad[0], bad[1], false));
        new AdvancedPhoto.Canvas(4000, 4000, false);
        BufferedImage wide = solid(200, 100, 0xFFFF0000);
        // Fit scales 200x100 to 100x50 inside the square, so row 10 stays empty (0). Cover fills
        // the square, so row 10 is red.
        BufferedImage fit = new AdvancedPhoto.Canvas(100, 100, false).apply(wide), cover = new AdvancedPhoto.Canvas(100, 100, true).apply(wide);
        assertEquals(List.of(100, 100, 0, 0xFFFF0000, 0xFFFF0000), List.of(fit.getWidth(), fit.getHeight(), fit.getRGB(50, 10), fit.getRGB(50, 50), cover.getRGB(50, 10)));
    }

    /** Red pixels stay right of x and above the baseline y; style 3 adds a box below it. */
    @Test void captionPlacement() {
        // Caption with text "H" at x 20, baseline 40, size 40, red, style 0.
        BufferedImage plain = new AdvancedPhoto.Caption("H", 20, 40, 40, 0xFFFF0000, 0, 0).apply(solid(120, 100, 0));
        for (int y = 0; y < 100; y++) for (int x = 0; x < 120; x++)
            assertTrue(plain.getRGB(x, y) == 0 || x >= 19 && y <= 41 && y > 5, x + "," + y);
        assertEquals(0xFFFF0000, plain.getRGB(25, 30));
        assertEquals(0, plain.getRGB(18, 43));
        assertEquals(175, new AdvancedPhoto.Caption("H", 20, 40, 40, -1, 3, 0).apply(solid(120, 100, 0)).getRGB(18, 43) >>> 24);
    }
}
