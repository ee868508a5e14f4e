/*
 * Tests DepthMap, a grid of 16-bit depths saved beside a screenshot path with a ".smdepth" suffix.
 * The map is loaded back, passed through Data streams with write and read, and sampled by valueAt
 * at fractional positions. DepthMap.Focus then uses it to blur an image by depth, measured on
 * black and white stripes.
 */
package com.zalvelor.screenshotmanager.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DepthMapTest {
    @TempDir Path dir;

    private static DataInputStream in(byte[] b) { return new DataInputStream(new ByteArrayInputStream(b)); }

    @Test void roundTrips() throws IOException {
        Path shot = dir.resolve("a.png");
        // Loading before any save fails with NoSuchFileException.
        assertThrows(NoSuchFileException.class, () -> DepthMap.load(shot));
        short[] v = new short[8];
        // Values up to 63000 overflow short and are stored negative; valueAt reads them back
        // unsigned.
        for (int i = 0; i < 8; i++) v[i] = (short) (i * 9000);
        new DepthMap(4, 2, v).save(shot);
        assertTrue(Files.isRegularFile(dir.resolve("a.png.smdepth")));
        var bytes = new ByteArrayOutputStream();
        // Round trip through the file, then through write and read on a byte stream.
        DepthMap.load(shot).write(new DataOutputStream(bytes));
        DepthMap map = DepthMap.read(in(bytes.toByteArray()));
        // Row-major from the top, read back unsigned.
        assertEquals(27000, map.valueAt(1, 0));
        assertEquals(36000, map.valueAt(0, 1));
        assertEquals(63000, map.valueAt(.9, .8));
        // A short malformed stream is refused with IOException.
        assertThrows(IOException.class, () -> DepthMap.read(in(new byte[]{0, 0, 0, 0, 0, 0, 0, 1})));
    }

    /** Difference between columns x and x+1 of vertical black and white stripes. */
    private static int contrast(BufferedImage img, int x) { return Math.abs((img.getRGB(x, 5) & 255) - (img.getRGB(x + 1, 5) & 255)); }

    private static BufferedImage focus(int range) {
        var img = new BufferedImage(60, 10, BufferedImage.TYPE_INT_ARGB);
        // Alternating white and black columns give full 255 contrast between any neighbours before
        // blurring.
        for (int y = 0; y < 10; y++) for (int x = 0; x < 60; x++) img.setRGB(x, y, x % 2 == 0 ? 0xFFFFFFFF : 0xFF000000);
        // Columns 0..14 at depth 0, 15..44 at 3000, 45..59 far.
        var map = new DepthMap(3, 1, new short[]{0, 3000, (short) 65535});
        // Only the range argument differs between the calls in focusBlursByDepth.
        return new DepthMap.Focus(map, 0, range, 100).apply(img);
    }

    @Test void focusBlursByDepth() {
        var wide = focus(25);
        assertEquals(255, contrast(wide, 4));
        assertEquals(255, contrast(wide, 30));
        assertTrue(contrast(wide, 52) < 64);
        assertTrue(contrast(focus(5), 30) < 64);
    }
}
