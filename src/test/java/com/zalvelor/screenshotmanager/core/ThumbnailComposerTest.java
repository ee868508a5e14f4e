/*
 * Composes every named thumbnail format from one 400×300 source. The tests check the full output
 * size, the size when scaled, and that the title is drawn at its percentage position with the
 * baseline at y.
 */
package com.zalvelor.screenshotmanager.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

class ThumbnailComposerTest {
    private static final BufferedImage SRC = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);

    @Test void sizes() {
        for (int f = 0; f < ThumbnailComposer.NAMES.length; f++) {
            // The size is read from the text after the last space in the format name and split on
            // "x".
            String[] wh = ThumbnailComposer.NAMES[f].replaceAll(".* ", "").split("x");
            int w = Integer.parseInt(wh[0]), h = Integer.parseInt(wh[1]);
            var s = new ThumbnailComposer.Settings(f, f, "T", "S", -1, 6, 72, 11, true);
            // 0 gives the full format size; 720 limits the longer side to 720 and keeps the aspect
            // ratio within 0.01.
            BufferedImage full = ThumbnailComposer.compose(SRC, s, 0), small = ThumbnailComposer.compose(SRC, s, 720);
            assertEquals(w + "x" + h, full.getWidth() + "x" + full.getHeight());
            assertEquals(720, Math.max(small.getWidth(), small.getHeight()));
            assertEquals((double) w / h, (double) small.getWidth() / small.getHeight(), .01);
        }
    }

    /** Red title pixels lie just right of x% and just above y% (the baseline), nowhere else. */
    @Test void textPosition() {
        for (int[] p : new int[][]{{10, 30}, {60, 85}}) {
            BufferedImage img = ThumbnailComposer.compose(SRC, new ThumbnailComposer.Settings(0, 0, "HHH", "", 0xFFFF0000, p[0], p[1], 10, false), 0);
            // For 10% and 30%, x0 is 128 and y0 is 216, so red pixels must lie in x 128 to 327 and
            // y 145 to 216.
            int x0 = 1280 * p[0] / 100, y0 = 720 * p[1] / 100, n = 0;
            for (int y = 0; y < 720; y++) for (int x = 0; x < 1280; x++) if (img.getRGB(x, y) == 0xFFFF0000) {
                n++;
                assertTrue(x >= x0 && x < x0 + 200 && y <= y0 && y > y0 - 72, x + "," + y);
            }
            // Requiring over 500 red pixels keeps the box check from passing with nothing drawn.
            assertTrue(n > 500);
        }
    }
}
