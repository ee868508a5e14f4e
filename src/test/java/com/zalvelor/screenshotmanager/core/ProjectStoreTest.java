/*
 * Saves layer lists with ProjectStore and RecoveryStore, loads them back, and compares the results
 * by value through the reflective key helper. The second test checks that rejected lists never
 * touch the existing sidecar. It also hand-patches single bytes of a saved file to trigger each
 * load error and its exact message.
 */
package com.zalvelor.screenshotmanager.core;

import static com.zalvelor.screenshotmanager.core.ImageDocument.Filter.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.zalvelor.screenshotmanager.core.ImageDocument.Layer;
import com.zalvelor.screenshotmanager.core.ImageDocument.Operation;
import com.zalvelor.screenshotmanager.core.WorkspacePhoto.Blend;

class ProjectStoreTest {
    @TempDir Path dir;

    /**
     * Gives n distinct values stepping by 7 from -50, for example seq(3) is -50, -43, -36, so a
     * swapped or dropped field shows up after the round trip.
     */
    private static int[] seq(int n) { return IntStream.range(0, n).map(i -> i * 7 - 50).toArray(); }

    /** Records compared by value, arrays included. */
    private static String key(Object o) throws ReflectiveOperationException {
        // Each element's key is followed by ";", so lists of different lengths or orders give
        // different strings.
        if (o instanceof List<?> list) { String s = ""; for (Object e : list) s += key(e) + ";"; return s; }
        // Arrays are expanded by content, because their own toString shows only identity; any
        // other non-record falls back to String.valueOf.
        if (!(o instanceof Record)) return o instanceof int[] a ? Arrays.toString(a) : o instanceof byte[] b ? Arrays.toString(b) : String.valueOf(o);
        String s = o.getClass().getSimpleName();
        // Components are taken in declaration order through their accessors, and nested records
        // and arrays recurse, so two equal layers give the same string.
        for (var c : o.getClass().getRecordComponents()) s += "(" + key(c.getAccessor().invoke(o)) + ")";
        return s;
    }

    /**
     * Every mark field is fixed except thickness; thickness 0 is used later as a value that saves
     * but does not load.
     */
    private static Operation mark(int thickness) {
        return ImageDocument.mark(new ImageDocument.Mark(ImageDocument.Tool.PEN, 1, 2, 3, 4, 0x80FF0000, thickness, 9, "t", List.of(new Point(5, 6))));
    }

    @Test void roundTripOfLayersAndRecovery() throws Exception {
        Path src = Files.writeString(dir.resolve("a.png"), "pixels");
        // One layer of each operation kind, some hidden and some with their own opacity and blend,
        // so every writer and reader is exercised.
        List<Operation> ops = List.of(new Layer(mark(3), false, 40, Blend.MULTIPLY), new Layer(ImageDocument.filter(FLIP), true),
                new Layer(new ImageDocument.Adjustment(1, -2, 3, -4, 5, -6), true, 0, Blend.SCREEN),
                new Layer(new ProPhoto.Tone(seq(17)), true), new Layer(new ProPhoto.Effects(seq(7)), false),
                new Layer(new ProPhoto.Focus(1, 2, 30, 40, true), true),
                new Layer(new ProPhoto.ImageLayer("n", new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9}, 1, 2, 50, 10, 60), true),
                new Layer(new AdvancedPhoto.Adjust(AdvancedPhoto.Kind.HSL, seq(18)), true), new Layer(new AdvancedPhoto.Canvas(100, 80, true), true),
                new Layer(new AdvancedPhoto.Caption("a\nb", 1, 2, 30, 0x11223344, 3, 45), true), new Layer(new LensTilt(LensTilt.miniature()), true));
        ProjectStore.save(src, ops);
        // The recovery file holds only the first two layers, which proves the two stores keep
        // separate files.
        RecoveryStore.save(src, ops.subList(0, 2));
        assertTrue(ProjectStore.exists(src) && RecoveryStore.exists(src));
        assertEquals(key(ops) + key(ops.subList(0, 2)), key(ProjectStore.load(src)) + key(RecoveryStore.load(src)));
        // a first-version file holds no opacity or blend; a hidden geometry layer loads visible
        try (var out = new DataOutputStream(Files.newOutputStream(dir.resolve("a.png.smproject")))) {
            // The hand-written first-version file holds the magic, the hex SHA-256 of the image
            // bytes, a count of 1, visible false, a type byte of 2 and the filter name.
            out.writeUTF("SMPROJECT1");
            out.writeUTF(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(src))));
            out.writeInt(1); out.writeBoolean(false); out.writeByte(2); out.writeUTF("ROTATE");
        }
        // Although false was written, the layer is expected back visible, with the two-argument
        // Layer's defaults.
        assertEquals(key(List.of(new Layer(ImageDocument.filter(ROTATE), true))), key(ProjectStore.load(src)));
    }

    @Test void badProjectsAreNeitherSavedNorLoaded() throws Exception {
        Path src = Files.writeString(dir.resolve("a.png"), "pixels"), side = dir.resolve("a.png.smproject");
        ProjectStore.save(src, List.of(ImageDocument.filter(MONO)));
        // Snapshot of a valid file, used both to prove failed saves leave it alone and as the base
        // for byte patches.
        byte[] good = Files.readAllBytes(side);
        // An Operation the store has no type for.
        Operation unknown = new Operation() {
            public BufferedImage apply(BufferedImage img) { return img; }
            public String label() { return "?"; }
        };
        // Six 1,500,000-byte image layers, about 9 MB of image data in one list.
        var huge = Collections.nCopies(6, (Operation) new ProPhoto.ImageLayer("x", new byte[1_500_000], 0, 0, 100, 0, 100));
        // An unknown operation, 101 layers and the oversized list must each fail to save.
        for (List<Operation> bad : List.of(List.of(unknown), Collections.nCopies(101, ImageDocument.filter(MONO)), huge))
            assertThrows(IOException.class, () -> ProjectStore.save(src, bad));
        assertArrayEquals(good, Files.readAllBytes(side));
        // Only the image and its sidecar remain, so a failed save leaves no extra file behind.
        try (var files = Files.list(dir)) { assertEquals(2, files.count()); }
        // magic 0..11, hash 12..77, count 78..81, visible 82, opacity 83, blend 84..91, type 92
        int[][] patches = {{11, '3'}, {81, 101}, {83, 101}, {86, 'X'}, {92, 99}};
        // Expected messages, paired by index with the patches above.
        String[] why = {"Original image changed", "Invalid layer count", "Invalid layer opacity", "Invalid project", "Unknown layer"};
        for (int i = 0; i < patches.length; i++) {
            // A fresh clone each time, so each load sees exactly one changed byte.
            byte[] bad = good.clone();
            bad[patches[i][0]] = (byte) patches[i][1];
            Files.write(side, bad);
            assertEquals(why[i], assertThrows(IOException.class, () -> ProjectStore.load(src)).getMessage());
        }
        // Cutting off the last two bytes must fail rather than load part of a project.
        Files.write(side, Arrays.copyOf(good, good.length - 2));
        assertThrows(IOException.class, () -> ProjectStore.load(src));
        // These values save without error but load rejects them.
        for (Operation op : List.of(mark(0), new ImageDocument.Adjustment(0, 0, 101, 0, 0, 0))) {
            ProjectStore.save(src, List.of(op));
            assertThrows(IOException.class, () -> ProjectStore.load(src));
        }
        // The file is one byte over 8,000,000 and is refused by size with its own message.
        Files.write(side, new byte[8_000_001]);
        assertEquals("Project too large", assertThrows(IOException.class, () -> ProjectStore.load(src)).getMessage());
        Files.write(side, good);
        // The sidecar is valid again, but the image bytes no longer match the stored hash.
        Files.writeString(src, "changed");
        assertEquals("Original image changed", assertThrows(IOException.class, () -> ProjectStore.load(src)).getMessage());
    }
}
