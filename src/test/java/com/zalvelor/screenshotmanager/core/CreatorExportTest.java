/*
 * Tests CreatorExport.save and CreatorExport.collage. save writes an image into a directory as PNG
 * or JPEG with a quality, an optional width and an optional byte limit. collage packs two to six
 * images into a grid. Saved files are read back with ImageIO to check alpha, width and byte size.
 * Grid pixels are checked at computed cell positions.
 */
package com.zalvelor.screenshotmanager.core;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CreatorExportTest {
    @TempDir Path dir;

    private static BufferedImage read(Path p) throws IOException { return ImageIO.read(p.toFile()); }

    /** Noise on the left half, transparent white on the right. */
    @Test void saveMeetsFormatSizeAndLimit() throws IOException {
        BufferedImage img = new BufferedImage(256, 128, BufferedImage.TYPE_INT_ARGB);
        Random noise = new Random(2);
        // Left half opaque random noise, right half fully transparent white.
        for (int y = 0; y < 128; y++) for (int x = 0; x < 256; x++) img.setRGB(x, y, x < 128 ? 0xFF000000 | noise.nextInt() : 0x00FFFFFF);
        // Arguments: JPEG flag, quality, width (0 keeps it), byte limit (0 means none); the PNG
        // keeps the transparent pixel exactly.
        Path png = CreatorExport.save(dir, img, false, 90, 0, 0);
        assertEquals(0x00FFFFFF, read(png).getRGB(200, 5));
        assertEquals(100, read(CreatorExport.save(dir, img, false, 90, 100, 0)).getWidth());
        // The size of a quality-40 JPEG becomes the limit for the next two saves.
        long limit = Files.size(CreatorExport.save(dir, img, true, 40, 0, 0));
        // quality falls 100, 90 ... 40 before the size is touched
        Path jpg = CreatorExport.save(dir, img, true, 100, 0, limit);
        // Starting at quality 100 under that limit lands on exactly the quality-40 file at full
        // width.
        assertEquals(limit, Files.size(jpg));
        assertEquals(256, read(jpg).getWidth());
        // JPEG drops alpha, and the transparent half comes out near black: the top three bits of
        // each channel are zero.
        assertTrue((read(jpg).getRGB(200, 64) & 0xE0E0E0) == 0);
        // below quality 40 it shrinks instead
        Path small = CreatorExport.save(dir, img, true, 100, 0, limit - 1);
        assertTrue(Files.size(small) < limit && read(small).getWidth() < 256);
        // A PNG cannot meet a 1-byte limit and is refused.
        assertThrows(IOException.class, () -> CreatorExport.save(dir, img, false, 90, 0, 1));
        // Five successful saves give five files; the refused one leaves none.
        try (var files = Files.list(dir)) { assertEquals(5, files.count()); }
    }

    @Test void collageFitsImagesInCells() {
        BufferedImage red = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 100; y++) for (int x = 0; x < 100; x++) red.setRGB(x, y, 0xFF0000);
        // One image and seven images are both refused.
        for (int n : new int[]{1, 7}) assertThrows(IllegalArgumentException.class, () -> CreatorExport.collage(Collections.nCopies(n, red), false));
        BufferedImage grid = CreatorExport.collage(Collections.nCopies(5, red), false);
        // Two columns of 960 and three rows of 540 with 8-pixel gaps: 2*960+3*8=1944 and
        // 3*540+4*8=1652.
        assertEquals("1944x1652", grid.getWidth() + "x" + grid.getHeight());
        // fifth image: row 3, column 1, scaled to 540x540 in the middle of its cell
        int bg = 0xFF12161C, top = 8 + 2 * 548;
        // The 540-wide image centred in a 960 cell starts at 8+210=218, so x 220 is red and 216
        // background. 976+480 is the middle of the empty second cell in that row.
        assertEquals(List.of(0xFFFF0000, bg, bg), List.of(grid.getRGB(220, top + 2), grid.getRGB(216, top + 270), grid.getRGB(976 + 480, top + 270)));
    }
}
