/*
 * Tests three ShotFiles operations against a fresh temporary root. list returns images in the root
 * and edited folders, newest first. read enforces a 64 megapixel limit and can scale to a
 * thumbnail. export writes new files under edited. file() makes placeholder files with a set
 * modification time, and png() writes real 1-bit images so large sizes stay cheap.
 */
package com.zalvelor.screenshotmanager.core;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ShotFilesTest {
    @TempDir Path root;

    /**
     * The content is the name, not image data, so these files only serve for listing; the
     * modification time is set so newest-first order is fixed.
     */
    private Path file(String name, long time) throws IOException {
        Path p = root.resolve(name);
        Files.createDirectories(p.getParent());
        Files.writeString(p, name);
        return Files.setLastModifiedTime(p, FileTime.fromMillis(time));
    }

    /** A 1-bit image: cheap to hold and to encode even at 64 MP. */
    private Path png(String name, int w, int h) throws IOException {
        Path p = root.resolve(name);
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_BYTE_BINARY), "png", p.toFile());
        return p;
    }

    @Test void listsImagesNewestFirst() throws IOException {
        // c.JPEG and d.png share time 2000 and are expected in that order; the upper-case
        // extension still counts as an image.
        Path a = file("a.png", 1000), b = file("edited/b.jpg", 3000), c = file("c.JPEG", 2000), d = file("d.png", 2000);
        // e.gif and deep/f.png are newest but must not be listed.
        file("e.gif", 5000); file("deep/f.png", 5000);
        assertEquals(List.of(b, c, d, a), ShotFiles.list(root).stream().map(ShotFiles.Shot::path).toList());
        // A missing folder gives an empty list rather than an exception.
        assertEquals(List.of(), ShotFiles.list(root.resolve("missing")));
    }

    @Test void readIsBoundedTo64Megapixels() throws IOException {
        // 8000 × 8000 is exactly 64,000,000 pixels, still allowed, and is scaled down to 256 on
        // both sides.
        BufferedImage thumb = ShotFiles.read(png("max.png", 8000, 8000), 256);
        assertEquals("256x256", thumb.getWidth() + "x" + thumb.getHeight());
        // 8001 × 8000 is 64,008,000 pixels, just over the limit.
        Path over = png("over.png", 8001, 8000);
        assertEquals("Image exceeds 64 MP safety limit", assertThrows(IOException.class, () -> ShotFiles.read(over, 256)).getMessage());
        // A size of 0 keeps the full width of 300.
        assertEquals(300, ShotFiles.read(png("s.png", 300, 20), 0).getWidth());
        // A .png file holding text cannot be decoded, so read throws.
        assertThrows(IOException.class, () -> ShotFiles.read(file("t.png", 0), 0));
    }

    @Test void exportWritesNewFilesUnderEdited() throws IOException {
        BufferedImage img = new BufferedImage(40, 20, BufferedImage.TYPE_INT_ARGB);
        // The left 20 columns are opaque red and the right 20 are fully transparent white.
        for (int i = 0; i < 800; i++) img.setRGB(i % 40, i / 40, i % 40 < 20 ? 0xFFFF0000 : 0x00FFFFFF);
        var shot = new ShotFiles.Shot(root.resolve("a.b.png"), 0);
        // The PNG is capped at width 10; the JPEG is kept at full size.
        Path png = ShotFiles.export(root, shot, img, false, 10), jpg = ShotFiles.export(root, shot, img, true, 0);
        assertEquals(root.resolve("edited"), png.getParent());
        // Only the last extension is dropped, so a.b.png gives the prefix a.b_edited_.
        assertTrue(png.getFileName().toString().startsWith("a.b_edited_"));
        assertEquals(10, ImageIO.read(png.toFile()).getWidth());
        int clear = ImageIO.read(jpg.toFile()).getRGB(35, 10);
        // Transparent white must come out near black in the JPEG: masking the top four bits of
        // each channel to zero means every channel is below 16.
        assertTrue((clear & 0xF0F0F0) == 0, Integer.toHexString(clear));
        // Two exports of the same shot produce two separate files, so neither overwrote the other.
        try (var files = Files.list(root.resolve("edited"))) { assertEquals(2, files.count()); }
    }
}
