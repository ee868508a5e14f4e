package com.zalvelor.screenshotmanager.core;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.util.List;

import org.junit.jupiter.api.Test;

class LensTiltTest {
    @Test void settingsAndZones() {
        assertThrows(IllegalArgumentException.class, () -> new LensTilt(new int[8]));
        assertArrayEquals(new int[]{-100, 0, 100, 100, 50, 50, -100, 100, 0}, new LensTilt(new int[]{-150, -5, 150, 101, 50, 50, -101, 200, -1}).values());
        // sharp on the line, full blur below (values[3]) and above (values[4]); offset 100 moves the
        // line down by half the image, angle 50 turns it by 90 degrees
        LensTilt mini = new LensTilt(LensTilt.miniature()), down = new LensTilt(new int[]{100, 0, 0, 0, 0, 0, 0, 0, 0});
        assertArrayEquals(new double[]{.0528, .1246, 0, .95, .85, -.5, .5}, new double[]{mini.band(), mini.feather(), mini.radius(.5, .5),
                mini.radius(.5, 1), mini.radius(.5, 0), down.axis(.5, .5), new LensTilt(new int[]{0, 0, 50, 0, 0, 0, 0, 0, 0}).axis(1, .2)}, 1e-9);
    }

    /** Checkerboard: the sharp centre row keeps it, the top row blurs it to grey; a 230 glow adds 14. */
    @Test void applyBlursOutsideTheBand() {
        BufferedImage zero = new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB);
        assertSame(zero, new LensTilt(new int[9]).apply(zero));
        BufferedImage board = new BufferedImage(64, 65, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 65; y++) for (int x = 0; x < 64; x++) board.setRGB(x, y, (x + y) % 2 == 0 ? 0x80FFFFFF : 0x80000000);
        new LensTilt(new int[]{0, 0, 0, 100, 100, 0, 0, 0, 0}).apply(board);
        assertEquals(List.of(0x80FFFFFF, 0x80000000, 0x80), List.of(board.getRGB(0, 32), board.getRGB(1, 32), board.getRGB(10, 0) >>> 24));
        assertEquals(128, board.getRGB(10, 0) & 255, 10);
        BufferedImage bright = new BufferedImage(8, 9, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 9; y++) for (int x = 0; x < 8; x++) bright.setRGB(x, y, 0xE6E6E6);
        new LensTilt(new int[]{0, 0, 0, 100, 100, 0, 0, 0, 100}).apply(bright);
        assertEquals(List.of(230 + 14, 230), List.of(bright.getRGB(3, 0) & 255, bright.getRGB(3, 4) & 255));
    }
}
