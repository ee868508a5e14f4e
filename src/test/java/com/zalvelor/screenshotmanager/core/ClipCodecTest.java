/*
 * Tests for ClipCodec.save, which turns timed Frames into a GIF in a directory and returns a
 * Result with path, frame count, size and byte length. The first test reads the file back with
 * ImageIO's GIF reader. Through node it inspects the native metadata tree for per-frame delays and
 * the NETSCAPE loop block. The second test drives the byte limit to force shrinking, frame
 * skipping or refusal, and checks that failed saves leave no file behind.
 */
package com.zalvelor.screenshotmanager.core;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClipCodecTest {
    @TempDir Path dir;

    private static BufferedImage image(int w, int h, Random noise, int rgb) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        // Alpha is forced opaque; seeded noise gives frames that compress badly, which the limit
        // test needs.
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, 0xFF000000 | (noise == null ? rgb : noise.nextInt()));
        return img;
    }

    private static IIOMetadataNode node(ImageReader reader, int image, String name) throws IOException {
        var tree = (IIOMetadataNode) reader.getImageMetadata(image).getAsTree("javax_imageio_gif_image_1.0");
        return (IIOMetadataNode) tree.getElementsByTagName(name).item(0);
    }

    /** Frames 1..5 at 25 fps keep 0, 39 and 100 ms (the gap must reach 39 ms). */
    @Test void encodesSampledLoopingGif() throws IOException {
        // With range 1..6 only the frames at 0, 20, 39, 100 and 130 ms are candidates. At 25 fps,
        // 20 ms (gap 20) and 130 ms (gap 30 after 100) are dropped, while 39 and 100 are kept.
        long[] times = {-1000, 0, 20, 39, 100, 130, 500};
        int[] colors = {0xFFFFFF, 0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00, 0x00FFFF, 0xFF00FF};
        var frames = new ArrayList<ClipCodec.Frame>();
        for (int i = 0; i < times.length; i++) frames.add(new ClipCodec.Frame(image(128, 96, null, colors[i]), times[i]));
        // Arguments are directory, frames, range start and end, fps, target width and byte limit.
        // 128x96 at width 64 keeps the ratio and gives height 48.
        ClipCodec.Result r = ClipCodec.save(dir, frames, 1, 6, 25, 64, 1_000_000);
        // The file name is taken from the result itself, so only the directory, counts, size and
        // actual byte length are fixed.
        assertEquals(new ClipCodec.Result(dir.resolve(r.path().getFileName()), 3, 64, 48, Files.size(r.path())), r);
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        try (var in = ImageIO.createImageInputStream(r.path().toFile())) {
            reader.setInput(in);
            assertEquals(3, reader.getNumImages(true));
            // Delays are in hundredths of a second: 39 ms rounds to 4 and 61 ms to 6. The last
            // frame gets one 40 ms frame period.
            int[] kept = {1, 3, 4}, delays = {4, 6, 4};
            for (int i = 0; i < 3; i++) {
                assertEquals(delays[i] + "", node(reader, i, "GraphicControlExtension").getAttribute("delayTime"));
                // Colour is compared without alpha at one interior pixel.
                assertEquals(colors[kept[i]], reader.read(i).getRGB(10, 10) & 0xFFFFFF);
            }
            var loop = node(reader, 0, "ApplicationExtension");
            assertEquals("NETSCAPE", loop.getAttribute("applicationID"));
            assertArrayEquals(new byte[]{1, 0, 0}, (byte[]) loop.getUserObject());
            assertNull(node(reader, 1, "ApplicationExtension"));
        } finally { reader.dispose(); }
    }

    @Test void shrinksThenSkipsFramesToMeetLimitOrRefuses() throws IOException {
        Random noise = new Random(1);
        var frames = new ArrayList<ClipCodec.Frame>();
        for (int i = 0; i < 4; i++) frames.add(new ClipCodec.Frame(image(200, 150, noise, 0), i * 100L));
        // Range 0..4 at 10 fps, max width 200, 50,000 bytes: the result is 160 wide and drops
        // frames, so both shrinking and skipping happen.
        ClipCodec.Result r = ClipCodec.save(dir, frames, 0, 4, 10, 200, 50_000);
        assertTrue(r.bytes() <= 50_000 && r.width() == 160 && r.frames() < 4, r.toString());
        // A single noisy frame cannot get under 10,000 bytes, so the save fails.
        assertThrows(IOException.class, () -> ClipCodec.save(dir, frames, 0, 1, 10, 200, 10_000));
        // Each case fails with IOException: range end 5 past four frames, empty range 1..1, 31
        // fps, and a 9,999 byte limit.
        for (int[] b : new int[][]{{0, 5, 10, 10_000}, {1, 1, 10, 10_000}, {0, 2, 31, 10_000}, {0, 2, 10, 9_999}})
            assertThrows(IOException.class, () -> ClipCodec.save(dir, frames, b[0], b[1], b[2], 64, b[3]));
        // Only the first successful file remains, so refused saves leave nothing in the directory.
        try (var files = Files.list(dir)) { assertEquals(List.of(r.path()), files.toList()); }
    }
}
