/*
 * Plays a shared Fabric game through the screenshot preview and the editor, checking the open
 * screen, live textures and saved files. The two tests depend on their order: the first takes the
 * only shot and leaves the editor open, and the second edits that same shot. run sends each line
 * followed by a tick, until polls in 100 ms steps for up to 15 s, and added finds a new PNG by
 * diffing against an earlier listing. save combines these to export an edit and load the result.
 */
package com.zalvelor.screenshotmanager;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import net.minecraft.client.main.Main;
import net.minecraft.resources.ResourceLocation;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The preview and the editor, played through the launcher as Fabric. The editor shows a 1280x720 shot at
 * GUI x 99..540, y 78..326 (scale 0.3444), and edits with the left button.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class FabricJobsTest {
    @TempDir static Path dir;
    static Main game;

    /**
     * The game runs for a second before any test sends keys.
     */
    @BeforeAll static void start() { game = Main.start("fabric", dir); game.command("run 1000"); }

    /**
     * A tick after each line lets the game act on it before the next line, so multi-step clicks
     * and drags arrive in order.
     */
    static void run(String... lines) { for (String line : lines) { game.command(line); game.command("tick"); } }
    static boolean has(String s) { return game.texts().stream().anyMatch(t -> t.contains(s)); }
    static String screen() { return game.minecraft().screen == null ? "" : game.minecraft().screen.getClass().getSimpleName(); }
    /**
     * 150 rounds of 100 ms cap the wait at 15 s, and the final assert turns a timeout into a
     * failure.
     */
    static void until(BooleanSupplier done) { for (int i = 0; i < 150 && !done.getAsBoolean(); i++) game.command("run 100"); assertTrue(done.getAsBoolean()); }
    static Set<Path> files(Path folder) {
        // Only .png files count; a set keeps no order.
        try (Stream<Path> s = Files.list(folder)) { return s.filter(p -> p.toString().endsWith(".png")).collect(Collectors.toSet()); }
        catch (IOException e) { return Set.of(); }
    }
    static Path added(Path folder, Set<Path> old) {
        Path[] found = {null};
        // The one-element array lets the lambda hand the found path out, and the assignment inside
        // the condition both records it and ends the wait.
        until(() -> (found[0] = files(folder).stream().filter(p -> !old.contains(p)).findFirst().orElse(null)) != null);
        return found[0];
    }
    /** Save names carry the second, so each save waits for the next one. */
    static BufferedImage save() {
        Path edited = dir.resolve("screenshots/edited");
        Set<Path> old = files(edited);
        // 1100 ms of game time is more than a second, so the name cannot clash with the previous
        // save; the click at 96,18 makes the new file appear in edited.
        run("run 1100", "click 96 18");
        return img(added(edited, old));
    }
    /** Live mod textures: the stand-in registers them as dynamic/screenshotmanager/studio_<n>_1. */
    static long textures() {
        var manager = game.minecraft().getTextureManager();
        // Tries ids 1 to 100 and counts those still registered.
        return IntStream.rangeClosed(1, 100).filter(n -> manager.getTexture(ResourceLocation.withDefaultNamespace("dynamic/screenshotmanager/studio_" + n + "_1")) != null).count();
    }
    static BufferedImage img(Path p) { try { return ImageIO.read(p.toFile()); } catch (IOException e) { throw new UncheckedIOException(e); } }
    /** Pixels that differ inside the box x, y, w, h. */
    static int changed(BufferedImage a, BufferedImage b, int x, int y, int w, int h) {
        int n = 0;
        for (int j = y; j < y + h; j++) for (int i = x; i < x + w; i++) if (a.getRGB(i, j) != b.getRGB(i, j)) n++;
        return n;
    }

    @Test @Order(1) void previewThenEditor() {
        run("key O");
        // Before any shot exists, O only posts a chat notice.
        assertTrue(game.chat().stream().anyMatch(c -> c.contains("No screenshots detected yet")));
        Path shots = dir.resolve("screenshots");
        Set<Path> old = files(shots);
        run("key F2");
        String name = added(shots, old).getFileName().toString();
        until(() -> screen().equals("ScreenshotPreviewScreen"));
        assertTrue(has("Screenshot captured"));
        run("click 548 269");                                       // left click on the preview
        assertEquals("ScreenshotEditorScreen", screen());
        // Only one studio texture may remain, so opening the editor freed the preview's texture.
        assertEquals(1, textures(), "the preview released its texture");
        run("click 282 18");                                        // Done
        assertEquals("", screen());
        run("key O");
        assertEquals("ScreenshotEditorScreen", screen());
        // O reopens the editor on the same shot, with CENSOR as the tool.
        assertTrue(has("Tool: CENSOR | " + name));
    }

    @Test @Order(2) void editor() {
        // The first test left exactly one PNG in screenshots, so any element of the set is that
        // shot.
        Path shot = files(dir.resolve("screenshots")).iterator().next();
        BufferedImage original = img(shot);
        // The editor may still be open from the previous test.
        if (!screen().equals("ScreenshotEditorScreen")) run("key O");
        // GUI x 110 maps to (110 - 99) / 0.3444 ≈ 32 in image pixels and x 170 to about 206.
        run("drag 110 90 170 150");                                 // censor: image 32..206 x 35..209
        run("click 171 42", "drag 200 90 300 150");                 // outline: top edge at image y 35
        run("click 246 42", "drag 110 180 200 250");                // highlight: image 32..261 x 296..499
        run("click 316 42", "click 250 230");                       // text "Look here" at image 438, 441
        BufferedImage edited = save();
        int censored = edited.getRGB(119, 122);
        // The brightest channel at this point staying under 90 shows a dark censor fill.
        assertTrue(Math.max(censored >> 16 & 255, Math.max(censored >> 8 & 255, censored & 255)) < 90);
        // The box holds 174 x 174 = 30276 pixels, so more than a third of it must have changed.
        assertTrue(changed(original, edited, 32, 35, 174, 174) > 10_000);
        // x 437 lies halfway along the outline's top edge, which spans image x 293 to about 584.
        int red = edited.getRGB(437, 35);
        assertTrue((red >> 16 & 255) > 200 && (red >> 8 & 255) < 100);
        assertTrue(changed(original, edited, 60, 320, 180, 160) > 10_000);
        assertTrue(changed(original, edited, 438, 420, 100, 24) > 100);
        run("click 106 42", "drag 150 100 250 200");                // crop
        BufferedImage cropped = save();
        // The crop must shrink both sides of the saved image.
        assertTrue(cropped.getWidth() < original.getWidth() && cropped.getHeight() < original.getHeight());
        run("click 36 18");                                         // Copy
        Path clip = dir.resolve("clip.png");
        run("clipboard " + clip);
        BufferedImage copied = img(clip);
        assertEquals(cropped.getWidth() + "x" + cropped.getHeight(), copied.getWidth() + "x" + copied.getHeight());
        run("click 41 42", "drag 220 100 420 300", "clipboard " + clip); // censor after Copy
        // Censoring after Copy must leave the clipboard unchanged, so Copy takes a snapshot of the
        // image at that moment.
        assertEquals(0, changed(copied, img(clip), 0, 0, copied.getWidth(), copied.getHeight()));
        run("click 156 18");                                        // Reset
        BufferedImage reset = save();
        // After Reset the export must match the original shot pixel for pixel.
        assertEquals(0, changed(original, reset, 0, 0, original.getWidth(), original.getHeight()));
    }
}
