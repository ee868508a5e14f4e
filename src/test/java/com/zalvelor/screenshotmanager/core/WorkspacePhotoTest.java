/*
 * Checks WorkspacePhoto blending, curves, histograms, hex colours, colour wheels and perspective,
 * along with the FilmLooks presets. Most checks are single pixels with the arithmetic worked into
 * the expected constants. The last test saves and reloads a layered project with ProjectStore. It
 * then requires the same labels, opacity, blend, visibility and rendered pixels after the round
 * trip. fill builds solid ARGB images, and pixels reads a whole image for array comparison.
 */
package com.zalvelor.screenshotmanager.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WorkspacePhotoTest {
    private static BufferedImage fill(int w, int h, int argb) {
        var img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, argb);
        return img;
    }
    /**
     * Reads every pixel as packed ARGB, row by row, so two images can be compared with
     * assertArrayEquals.
     */
    private static int[] pixels(BufferedImage img) { return img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth()); }

    @Test void blend() {
        BufferedImage base = fill(2, 1, 0xFF646464), top = fill(2, 1, 0xFFC83200);
        // Base is grey 100; the top pixel is (200, 50, 0) on the left and fully transparent on the
        // right.
        top.setRGB(1, 0, 0);
        // At opacity 0 the result must equal the base pixel for pixel.
        assertArrayEquals(pixels(base), pixels(WorkspacePhoto.composite(base, top, 0, WorkspacePhoto.Blend.NORMAL)));
        var normal = WorkspacePhoto.composite(base, top, 100, WorkspacePhoto.Blend.NORMAL);
        assertEquals(0xFFC83200, normal.getRGB(0, 0));
        // A transparent top pixel leaves the base as it was.
        assertEquals(0xFF646464, normal.getRGB(1, 0));
        // Half opacity averages each channel: (100+200)/2 = 150 = 0x96, (100+50)/2 = 75 = 0x4B,
        // 100/2 = 50 = 0x32.
        assertEquals(0xFF964B32, WorkspacePhoto.composite(base, top, 50, WorkspacePhoto.Blend.NORMAL).getRGB(0, 0));
        // Multiply: 100 × 200 / 255 = 78, 100 × 50 / 255 = 20.
        assertEquals(0xFF4E1400, WorkspacePhoto.composite(base, top, 100, WorkspacePhoto.Blend.MULTIPLY).getRGB(0, 0));
        // Difference: |100−200| = 100 = 0x64, |100−50| = 50 = 0x32, |100−0| = 100 = 0x64.
        assertEquals(0xFF643264, WorkspacePhoto.composite(base, top, 100, WorkspacePhoto.Blend.DIFFERENCE).getRGB(0, 0));
        // Compositing returned a new image; the base is unchanged.
        assertEquals(0xFF646464, base.getRGB(0, 0));
    }

    @Test void curves() {
        int[][] id = WorkspacePhoto.identity();
        int[] n = {0, 20, 80, 100, 140, 200, 210, 250, 255};
        // The curve passes exactly through each node, taking identity row 0 as the nine input
        // positions.
        for (int i = 0; i < 9; i++) assertEquals(n[i], WorkspacePhoto.curve(n, id[0][i]), 1e-9);
        int[] step = {0, 0, 0, 0, 255, 255, 255, 255, 255};
        for (int i = 0; i <= 255; i++) {
            double v = WorkspacePhoto.curve(step, i);
            // Even a hard step between nodes must stay within 0 to 255.
            assertTrue(v >= 0 && v <= 255);
            assertEquals(i, WorkspacePhoto.curve(id[1], i), 1e-9);
        }
        var img = new BufferedImage(256, 1, BufferedImage.TYPE_INT_ARGB);
        for (int i = 0; i < 256; i++) img.setRGB(i, 0, 0xFF000000 | i * 0x010101);
        // Identity curves must reproduce a 256-step grey ramp exactly.
        assertArrayEquals(pixels(ImageDocument.copy(img)), pixels(new WorkspacePhoto.Curves(id).apply(img)));
        // Master inverted first, then blue flattened to 0.
        for (int i = 0; i < 9; i++) { id[0][i] = 255 - id[1][i]; id[3][i] = -5; }
        var curves = new WorkspacePhoto.Curves(id);
        // Input (10, 100, 200) inverted by the master curve gives (245, 155, 55) = F5 9B, and the
        // blue curve then clamps to 0.
        assertEquals(0xFFF59B00, curves.apply(fill(1, 1, 0xFF0A64C8)).getRGB(0, 0));
        curves.nodes()[0][0] = 7;
        // nodes() hands out a copy: writing 7 into it leaves the stored 255, that is 255 − 0, in
        // place.
        assertEquals(255, curves.nodes()[0][0]);
        // The -5 written into the blue nodes is stored as 0.
        assertEquals(0, curves.nodes()[3][0]);
        // Each curve needs nine nodes, so eight per row is rejected.
        assertThrows(IllegalArgumentException.class, () -> new WorkspacePhoto.Curves(new int[4][8]));
    }

    @Test void histogramAndHex() {
        var img = fill(3, 1, 0xFFFF0000);
        img.setRGB(2, 0, 0xFF0000FF);
        int[][] h = WorkspacePhoto.histogram(img);
        // Row 0 puts pure red in bin 54 and pure blue in bin 18; rows 1 to 3 count red, green and
        // blue.
        assertEquals(2, h[0][54]);
        assertEquals(1, h[0][18]);
        assertEquals(2, h[1][255]);
        assertEquals(3, h[2][0]);
        assertEquals(1, h[3][255]);
        assertEquals(0xFFFFAA00, WorkspacePhoto.hex("#FFAA00"));
        assertEquals(0xFF0a0b0c, WorkspacePhoto.hex("0a0B0c"));
        // Rejects empty input, a lone "#", five or seven digits, non-hex digits, a doubled "#" and
        // a sign; the valid forms above show "#" is optional, case is ignored and alpha is set to
        // FF.
        for (String bad : new String[]{"", "#", "FFAA0", "#FFAA001", "#GGAA00", "##FFAA0", "+FFAA0"})
            assertThrows(IllegalArgumentException.class, () -> WorkspacePhoto.hex(bad), bad);
    }

    @Test void grades() {
        var wheels = new int[9];
        // Midtone wheel pulled right (red): red rises, green and blue fall, dark pixels barely move.
        wheels[3] = 100;
        int mid = new WorkspacePhoto.Wheels(wheels).apply(fill(1, 1, 0xFF808080)).getRGB(0, 0);
        assertTrue((mid >> 16 & 255) > 180 && (mid >> 8 & 255) < 110 && (mid & 255) < 110, Integer.toHexString(mid));
        // A black pixel stays black, so the midtone wheel leaves the darkest tones alone.
        assertEquals(0xFF000000, new WorkspacePhoto.Wheels(wheels).apply(fill(1, 1, 0xFF000000)).getRGB(0, 0));
        // Strength mixes the profile grade: mono at full strength is grey, at 0 the pixel stays.
        var mono = new FilmLooks.Look(FilmLooks.Profile.MONO, new int[]{100, 0, 0, 0, 0});
        int p = mono.apply(fill(1, 1, 0xFF2080C0)).getRGB(0, 0);
        assertTrue((p >> 16 & 255) == (p & 255) && (p >> 8 & 255) == (p & 255));
        // At strength 0 the pixel is unchanged, even with -9 in the last setting.
        assertEquals(0xFF2080C0, new FilmLooks.Look(FilmLooks.Profile.MONO, new int[]{0, 0, 0, 0, -9}).apply(fill(1, 1, 0xFF2080C0)).getRGB(0, 0));
    }

    /** Vertical keystone: the top row spans the middle 40% of the source, the bottom row all of it. */
    @Test void perspective() {
        var img = new BufferedImage(101, 50, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < 101; x++) for (int y = 0; y < 50; y++) img.setRGB(x, y, 0xFF000000 | x << 16);
        // A zero setting returns the same instance, with no copy made.
        assertSame(img, new WorkspacePhoto.Perspective(0, 0).apply(img));
        var out = new WorkspacePhoto.Perspective(0, 300).apply(img);
        assertEquals(101 * 50, pixels(out).length);
        // Red equals x, so the top row starts near 30 and ends near 70 of the 0 to 100 source,
        // while the bottom row starts at 0.
        assertEquals(30, out.getRGB(0, 0) >> 16 & 255, 1);
        assertEquals(70, out.getRGB(100, 0) >> 16 & 255, 1);
        assertEquals(0, out.getRGB(0, 49) >> 16 & 255, 1);
        // The centre pixel is opaque, with alpha 255 read as −1 after the signed shift.
        assertEquals(-1, out.getRGB(50, 25) >> 24);
    }

    @Test void presets() {
        var camera = FilmLooks.profiles(true);
        assertEquals(5, camera.length);
        for (var p : camera) assertTrue(p.camera && p.fov >= 30 && p.fov <= 110, p.title);
        var films = FilmLooks.profiles(false);
        assertTrue(films.length > 0 && Arrays.stream(films).noneMatch(p -> p.camera));
        // Camera and film profiles together account for every Profile value.
        assertEquals(FilmLooks.Profile.values().length, camera.length + films.length);
    }

    @Test void projectRoundTrip(@TempDir Path dir) throws Exception {
        Path shot = dir.resolve("a.png");
        var src = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) for (int y = 0; y < 48; y++) src.setRGB(x, y, x * 4 << 16 | y * 5 << 8 | 90);
        ImageIO.write(src, "png", shot.toFile());
        int[][] nodes = WorkspacePhoto.identity();
        // Raising one green node shows that the curve nodes survive the reload.
        nodes[2][4] = 180;
        var text = new WorkspacePhoto.Text("Hi", "Serif", 5, 30, 20, 0xFFFFFF00, 1, 15, 2);
        // Covers hidden layers, per-layer opacity and blend, and one text layer moved and one not.
        List<ImageDocument.Operation> ops = List.of(
                new ImageDocument.Layer(new WorkspacePhoto.Perspective(40, -30), true),
                new ImageDocument.Layer(new WorkspacePhoto.Curves(nodes), true, 60, WorkspacePhoto.Blend.SCREEN),
                new ImageDocument.Layer(new WorkspacePhoto.Wheels(new int[]{10, -20, 5, 0, 30, 0, -40, 0, 8}), false),
                new ImageDocument.Layer(text.move(3, 4), true, 80, WorkspacePhoto.Blend.OVERLAY),
                new ImageDocument.Layer(text, true),
                new ImageDocument.Layer(new FilmLooks.Look(FilmLooks.Profile.ACTION, new int[]{70, 50, 40, 30, 20}), true));
        ProjectStore.save(shot, ops);
        var loaded = ProjectStore.load(shot);
        var doc = new ImageDocument(src);
        assertEquals(ops.stream().map(ImageDocument.Operation::label).toList(), loaded.stream().map(ImageDocument.Operation::label).toList());
        for (int i = 0; i < ops.size(); i++) {
            assertEquals(ImageDocument.blend(ops.get(i)), ImageDocument.blend(loaded.get(i)));
            assertEquals(ImageDocument.opacity(ops.get(i)), ImageDocument.opacity(loaded.get(i)));
            assertEquals(ImageDocument.visible(ops.get(i)), ImageDocument.visible(loaded.get(i)));
        }
        // move(3, 4) shifted the text from (5, 30) to (8, 34), and the reloaded record keeps that
        // position.
        assertEquals(new WorkspacePhoto.Text("Hi", "Serif", 8, 34, 20, 0xFFFFFF00, 1, 15, 2), ImageDocument.unwrap(loaded.get(3)));
        assertArrayEquals(nodes, ((WorkspacePhoto.Curves) ImageDocument.unwrap(loaded.get(1))).nodes());
        // Same pixels after reload, grain included.
        assertArrayEquals(pixels(doc.render(ops)), pixels(doc.render(loaded)));
        // Text draws onto the image it is given, as render expects.
        var blank = fill(64, 48, 0xFF000000);
        // Text draws in place and returns the image it was given.
        assertSame(blank, text.apply(blank));
        assertTrue(Arrays.stream(pixels(blank)).anyMatch(p -> p != 0xFF000000));
    }
}
