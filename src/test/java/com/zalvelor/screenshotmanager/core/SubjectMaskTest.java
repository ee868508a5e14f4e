/*
 * Checks two SubjectMask operations. extract recovers a subject and its alpha from the same scene
 * drawn once on black and once on white. outline draws a ring of a given width around the opaque
 * shape.
 */
package com.zalvelor.screenshotmanager.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

class SubjectMaskTest {
    /** A 10x10 square at 20..29 in colour c over background bg; (40,40) is c at alpha 1/3. */
    private static BufferedImage pose(int bg) {
        BufferedImage img = new BufferedImage(60, 60, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 60; y++) for (int x = 0; x < 60; x++) img.setRGB(x, y, x / 10 == 2 && y / 10 == 2 ? 0xCC6633 : bg);
        // At alpha 1/3, 0xCC6633 over black gives 0x442211 (204/3 = 68 = 0x44); over white it
        // gives 68 + 170 = 238 = 0xEE and so on, which yields 0xEECCBB.
        img.setRGB(40, 40, bg == 0 ? 0x442211 : 0xEECCBB);
        return img;
    }

    @Test void extractAndOutline() {
        BufferedImage cut = SubjectMask.extract(pose(0), pose(0xFFFFFF));
        // This pixel differs fully between black and white, so it is fully transparent.
        assertEquals(0, cut.getRGB(5, 5));
        assertEquals(0xFFCC6633, cut.getRGB(25, 25));
        assertEquals(0x55CC6633, cut.getRGB(40, 40));
        BufferedImage out = SubjectMask.outline(cut, 3, 0xFF00FF00);
        assertEquals(0xFFCC6633, out.getRGB(20, 25));
        // The square starts at x 20, so x 17 is 3 pixels out, still inside the width-3 ring, and x
        // 16 is outside it.
        assertEquals(0xFF00FF00, out.getRGB(17, 25));
        assertEquals(0xFF00FF00, out.getRGB(25, 32));
        assertEquals(0, out.getRGB(16, 25) >>> 24);
        assertEquals(0, out.getRGB(25, 33) >>> 24);
        // (17,17) is 3 pixels out on both axes, about 4.24 away from the corner, so the ring's
        // corner is rounded and this pixel stays clear.
        assertEquals(0, out.getRGB(17, 17) >>> 24);
    }
}
