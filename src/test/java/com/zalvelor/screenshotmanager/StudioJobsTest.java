/*
 * Plays a shared NeoForge game through the library, settings, studio editor and thumbnail screens,
 * checking shown text, sampled frame pixels and exported files. Setup takes two shots; after every
 * test close presses Escape to back out of open screens. Tests run in @Order and build on each
 * other: the library makes a collage and renames and restores the oldest shot, settings turns the
 * screenshot notice off, and later tests open the newest file with studio. out, added and files
 * find exports by diffing folder listings, and edits waits on the studio's edit counter.
 */
package com.zalvelor.screenshotmanager;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import net.minecraft.client.main.Main;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The library, settings, studio and thumbnails, played through the launcher as NeoForge.
 * Coordinates are GUI ones on the 640x360 screen; the studio canvas shows a 1280x720 shot at
 * x 75..469, y 81..303.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StudioJobsTest {
    @TempDir static Path dir;
    static Main game;
    static Path shots;

    @BeforeAll static void start() {
        game = Main.start("neoforge", dir);
        shots = dir.resolve("screenshots");
        // Each shot is waited for before the next F2, so the two land as separate files.
        for (int i = 0; i < 2; i++) { Set<Path> old = files(shots); run("key F2"); added(shots, old); }
        until(() -> has("Screenshot saved"));
    }

    /**
     * Up to six Escapes back out of nested screens, stopping as soon as none is open.
     */
    @AfterEach void close() { for (int i = 0; i < 6 && game.minecraft().screen != null; i++) run("key ESCAPE"); }

    static void run(String... lines) { for (String line : lines) { game.command(line); game.command("tick"); } }
    static boolean has(String s) { return game.texts().stream().anyMatch(t -> t.contains(s)); }
    static String screen() { return game.minecraft().screen == null ? "" : game.minecraft().screen.getClass().getSimpleName(); }
    static void until(BooleanSupplier done) { for (int i = 0; i < 150 && !done.getAsBoolean(); i++) game.command("run 100"); assertTrue(done.getAsBoolean()); }
    /**
     * The prefix also matches the plural, and "0 edit" is not found inside "10 edits", since the
     * text before the digits differs.
     */
    static void edits(int n) { until(() -> has("Ready  |  " + n + " edit")); }
    /**
     * Scales a GUI point on the 640x360 screen to frame pixels, e.g. 200,250 on a 1280x720 frame
     * reads 400,500, with alpha masked off.
     */
    static int pixel(int x, int y) { BufferedImage f = game.frame(); return f.getRGB(x * f.getWidth() / 640, y * f.getHeight() / 360) & 0xFFFFFF; }
    /**
     * The channel sum serves as a rough brightness for comparing before and after.
     */
    static int sum(int rgb) { return (rgb >> 16 & 255) + (rgb >> 8 & 255) + (rgb & 255); }

    static Set<Path> files(Path folder) {
        // Both PNG and JPEG exports count.
        try (Stream<Path> s = Files.list(folder)) { return s.filter(p -> p.toString().matches(".*\\.(png|jpg)")).collect(Collectors.toSet()); }
        catch (IOException e) { return Set.of(); }
    }
    /** Waits for a picture that was not in old, then lets the game take the result in. */
    static Path added(Path folder, Set<Path> old) {
        Path[] found = {null};
        until(() -> (found[0] = files(folder).stream().filter(p -> !old.contains(p)).findFirst().orElse(null)) != null);
        run("run 400");
        return found[0];
    }
    /** The file that these lines export under screenshots/edited. */
    static Path out(String... lines) { Set<Path> old = files(shots.resolve("edited")); run(lines); return added(shots.resolve("edited"), old); }
    static BufferedImage img(Path p) { try { return ImageIO.read(p.toFile()); } catch (IOException e) { throw new UncheckedIOException(e); } }
    static int diff(BufferedImage a, BufferedImage b) {
        // Sizes must match first, and the result is the number of differing pixels.
        assertEquals(a.getWidth() + "x" + a.getHeight(), b.getWidth() + "x" + b.getHeight());
        int n = 0;
        for (int y = 0; y < a.getHeight(); y++) for (int x = 0; x < a.getWidth(); x++) if (a.getRGB(x, y) != b.getRGB(x, y)) n++;
        return n;
    }
    /**
     * The newest file by modification time, which may be an export written by an earlier test.
     */
    static Path latest() { return files(shots).stream().max(Comparator.comparingLong(p -> p.toFile().lastModified())).orElseThrow(); }
    /** O opens the studio on the latest shot; returns that shot as it is on disk. */
    static BufferedImage studio() {
        String name = latest().getFileName().toString();
        run("key O");
        // Waiting for both the zero-edit status and the file name ensures the studio has loaded
        // this shot and not a previous one.
        until(() -> has("Ready  |  0 edit") && has(name));
        return img(latest());
    }
    /**
     * Index of the first shown text with the prefix, or -1; comparing two indexes tells list
     * order.
     */
    static int first(String prefix) { List<String> t = game.texts(); for (int i = 0; i < t.size(); i++) if (t.get(i).startsWith(prefix)) return i; return -1; }

    @Test @Order(1) void library() {
        Path oldest = files(shots).stream().min(Comparator.comparingLong(p -> p.toFile().lastModified())).orElseThrow();
        run("key P");
        until(() -> has("2 screenshots"));
        run("click 36 212", "click 317 58");                       // star the newest, Favorites tab
        assertTrue(has("|  1"));
        run("click 49 58", "click 100 80", "type trip", "click 219 212"); // album draft, To album on the oldest
        assertTrue(has("Added to trip"));
        run("click 448 80");                                       // album filter
        assertTrue(has("Album: trip") && has("|  1"));
        run("click 448 80", "click 66 150 1", "click 191 150 1");  // all albums, select two tiles
        BufferedImage collage = img(out("click 163 102"));
        // Two 960-pixel tiles plus three 8-pixel gaps give 1944.
        assertEquals(2 * 960 + 3 * 8, collage.getWidth());
        // The collage is saved into the library, which now counts three.
        until(() -> has("3 screenshots"));
        run("click 228 58");                                       // Edited tab
        assertTrue(has("|  1"));
        run("click 139 58");                                       // Originals tab
        assertTrue(has("|  2"));
        run("click 49 58");                                        // All, newest first
        // The collage's name starts with studio_, and the oldest shot is found by its first four
        // characters, so newest-first must list the collage above it.
        assertTrue(first("studio_") < first(oldest.getFileName().toString().substring(0, 4)));
        run("click 406 58");                                       // Oldest first
        assertTrue(first("studio_") > first(oldest.getFileName().toString().substring(0, 4)));
        // Typing "studio" in the search box leaves only the collage.
        run("click 320 35", "type studio", "key ESCAPE");
        assertTrue(has("|  1"));
        run("click 66 150");                                       // opens the collage in the studio
        assertEquals("StudioScreen", screen());
        run("key ESCAPE", "click 556 102");                        // back, then Manage
        until(() -> has(" files"));
        run("click 320 53", "click 320 315");                      // select the oldest, then its name box
        // One backspace per character clears the old name from the box.
        for (char c : oldest.getFileName().toString().toCharArray()) run("key BACKSPACE");
        run("type renamed", "click 317 334");                      // Rename
        Path renamed = shots.resolve("renamed.png");
        until(() -> has("renamed.png"));                           // listed once the scan is done
        assertTrue(Files.exists(renamed) && !Files.exists(oldest));
        run("click 320 71", "click 441 334");                      // trash it
        // Trashing moves the file into screenshots/trash under the same name.
        until(() -> Files.exists(shots.resolve("trash/renamed.png")));
        run("click 527 33");                                       // Trash tab
        until(() -> has("renamed.png"));
        run("click 320 53", "click 441 334");                      // restore
        until(() -> Files.exists(renamed));
        run("click 111 33");                                       // Images tab
        until(() -> has("renamed.png"));
        run("click 320 71", "click 565 334");                      // open it
        assertEquals("StudioScreen", screen());
    }

    @Test @Order(2) void settings() throws IOException {
        run("key P", "click 607 80");
        assertEquals("StudioSettingsScreen", screen());
        // Six clicks at y 43, 70, 97, 124, 151 and 178 step one setting each.
        for (int y = 43; y <= 178; y += 27) run("click 393 " + y);
        assertTrue(has("6 s") && has("188 px") && has("Bottom left"));
        Properties saved = new Properties();
        try (Reader r = Files.newBufferedReader(dir.resolve("config/screenshotmanager.properties"))) { saved.load(r); }
        // The properties file must hold these values in this key order, e.g. hud.enabled 0 and
        // hud.seconds 6.
        assertEquals("0 6 188 1 0 0", Stream.of("hud.enabled", "hud.seconds", "hud.width", "hud.corner", "hud.flash", "photo.grid")
                .map(saved::getProperty).collect(Collectors.joining(" ")));
        // close is called directly to leave the settings before taking the next shot.
        close();
        Set<Path> old = files(shots);
        run("key F2");
        added(shots, old);
        run("run 1000");
        // With the notice off, no "Screenshot saved" appears after a second.
        assertFalse(has("Screenshot saved"));                      // the preview is off
    }

    @Test @Order(3) void annotate() {
        BufferedImage original = studio();
        run("drag 150 150 300 250");                               // arrow, the default tool
        edits(1);
        run("key T", "click 250 200", "type Hi", "key ENTER");
        edits(2);
        run("key C", "click 39 107", "drag 100 100 200 150");      // Copy area
        until(() -> has("Region copied"));
        Path clip = dir.resolve("clip.png");
        run("clipboard " + clip);
        // The canvas spans 469 - 75 = 394 GUI pixels for the full width, so 100 GUI pixels on a
        // 1280-wide shot copy 100 * 1280 / 394 ≈ 325 image pixels, within 3.
        assertEquals(100.0 * original.getWidth() / 394, img(clip).getWidth(), 3);
        run("key C", "drag 100 100 400 280");                      // crop
        edits(3);
        // The click at 407,33 exports, and the crop must make the export narrower.
        assertTrue(img(out("click 407 33")).getWidth() < original.getWidth());
        run("click 97 33");                                        // Undo
        edits(2);
        assertTrue(diff(original, img(out("click 407 33"))) > 0);
        run("click 159 33");                                       // Redo
        edits(3);
        // Undo all needs a second click to confirm, then the count returns to 0.
        run("click 221 33", "click 221 33");                       // Undo all asks twice
        edits(0);
        assertEquals(0, diff(original, img(out("click 407 33"))));
    }

    @Test @Order(4) void layers() {
        BufferedImage original = studio();
        // GUI 100..180 maps to image (100 - 75) * 1280 / 394 ≈ 81 up to about 341.
        run("click 39 235", "drag 100 100 180 180");               // Fill rect at image 81..341 x 61..321
        edits(1);
        // The 100 GUI pixel drag moves the layer about 325 image pixels, to roughly 406..666.
        run("click 536 57", "click 557 92", "drag 140 140 240 140"); // Layers, select, move it 325 px right
        edits(1);
        BufferedImage moved = img(out("click 407 33"));
        // x 211 was inside the old rectangle but lies left of the moved one, so it matches the
        // original, while 536 falls inside the moved one.
        assertEquals(original.getRGB(211, 191), moved.getRGB(211, 191));
        assertNotEquals(original.getRGB(536, 191), moved.getRGB(536, 191));
        run("click 557 301");                                      // Duplicate
        edits(2);
        // Duplicate then Delete brings the count back to one layer.
        run("click 517 284");                                      // Delete
        edits(1);
        run("click 504 267");                                      // On/Off
        edits(1);
        assertTrue(has("OFF FILLED_RECT"));
        // With the only layer off, the export must equal the original.
        assertEquals(0, diff(original, img(out("click 407 33"))));
        run("click 504 267");
        edits(1);
        run("click 557 77", "click 556 125", "click 517 166");     // blend page, opacity 50, Apply
        edits(1);
        assertTrue(has("Opacity 50%"));
        BufferedImage half = img(out("click 407 33"));
        assertNotEquals(original.getRGB(536, 191), half.getRGB(536, 191));
        // Half opacity must differ from both the untouched and the fully opaque pixel.
        assertNotEquals(moved.getRGB(536, 191), half.getRGB(536, 191));
        run("click 557 146", "click 517 166");                     // next blend mode, Apply
        edits(1);
        // Stepping the blend mode must leave NORMAL.
        assertFalse(has("NORMAL"));
        assertNotEquals(half.getRGB(536, 191), img(out("click 407 33")).getRGB(536, 191));
    }

    @Test @Order(5) void colour() {
        BufferedImage original = studio();
        run("click 574 57");                                       // Color tab
        // Two points are read before grading: one for the left of the later compare view and one
        // for its right.
        int before = pixel(200, 250), left = pixel(150, 250), right = pixel(400, 250);
        run("click 630 104");                                      // Brightness 100: live preview
        until(() -> sum(pixel(200, 250)) > sum(before));
        run("click 555 318");                                      // Cancel
        // Cancel must bring the live preview back to the exact earlier pixel.
        until(() -> pixel(200, 250) == before);
        run("click 630 104");
        until(() -> pixel(200, 250) != before);
        run("click 504 318");                                      // Apply
        edits(1);
        assertTrue(diff(original, img(out("click 407 33"))) > 0);
        int graded = pixel(200, 250);
        // Ten clicks step the mode selector to Film styles.
        for (int i = 0; i < 10; i++) run("click 625 75");          // through the modes to Film styles
        assertTrue(has("Film styles"));
        until(() -> pixel(200, 250) != graded);                    // its preview starts at once
        run("click 504 318");
        edits(2);
        run("click 531 33");                                       // Compare
        until(() -> has("BEFORE"));
        assertEquals(left, pixel(150, 250));
        // In Compare the left point shows the ungraded value and the right point does not.
        assertNotEquals(right, pixel(400, 250));
    }

    @Test @Order(6) void file() throws IOException {
        Set<Path> old = files(shots);
        run("key F4");                                             // a depth shot to focus on
        Path shot = added(shots, old);
        // The depth data file must exist before the studio can focus on it.
        until(() -> Files.exists(Path.of(shot + ".smdepth")));
        run("run 1000");
        studio();
        // The second click in each group pair is part of reaching the tool; the pick at 272,192
        // sets the focus from depth.
        run("click 39 56", "click 39 56", "click 39 107", "click 272 192"); // Focus group, Depth focus, pick
        edits(1);
        run("click 39 56", "click 39 56", "click 39 107", "drag 150 150 300 250"); // Draw group, arrow
        edits(2);
        run("click 612 57", "click 557 76");                       // File tab, Save project
        until(() -> has("Project saved"));
        // Undo after saving leaves the recovery file with one edit while the project holds two, so
        // the loads below tell the two apart.
        run("click 97 33");                                        // Undo: recovery holds one edit
        edits(1);
        close();
        BufferedImage original = studio();
        run("click 612 57", "click 557 92");                       // Load / recover
        edits(1);
        // With the recovery file gone, loading falls back to the saved project.
        Files.delete(Path.of(shot + ".smrecovery"));
        run("click 557 92");                                       // without recovery: the project
        edits(2);
        // These clicks set format, quality, long side and size limit to the values asserted next.
        run("click 557 108", "click 557 124", "click 557 140", "click 557 140", "click 557 140", "click 557 140", "click 557 156");
        assertTrue(has("Format: JPEG") && has("Quality: 80%") && has("Long side: 840") && has("Limit: 2000 KB"));
        Path jpeg = out("click 557 172");
        // A 2000 KB limit is checked as at most 2,000,000 bytes.
        assertTrue(jpeg.toString().endsWith(".jpg") && Files.size(jpeg) <= 2_000_000);
        assertEquals(840, img(jpeg).getWidth());
        run("click 345 33");                                       // Copy
        until(() -> has("Copied image"));
        Path clip = dir.resolve("copy.png");
        run("clipboard " + clip);
        // Copy copies the image at full width, not the 840-pixel export size.
        assertEquals(original.getWidth(), img(clip).getWidth());
        BufferedImage green = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        // The index walks rows of 64, filling every pixel green.
        for (int i = 0; i < 64 * 64; i++) green.setRGB(i % 64, i / 64, 0x00FF00);
        Files.createDirectories(shots.resolve("imports"));
        ImageIO.write(green, "png", shots.resolve("imports/green.png").toFile());
        // The file is put on the clipboard and then pasted into the studio with ctrl+V.
        run("paste " + shots.resolve("imports/green.png"), "key V ctrl");
        edits(3);
        BufferedImage pasted = img(out("click 407 33"));
        // The centre pixel of the export is expected to be green from the pasted image.
        assertEquals(0x00FF00, pasted.getRGB(pasted.getWidth() / 2, pasted.getHeight() / 2) & 0xFFFFFF);
        run("click 612 57", "click 557 188");                      // Pick import
        until(() -> has("Selected green.png"));
        run("click 557 204");                                      // Add image
        edits(4);
        run("click 612 57", "click 557 220");                      // Scene info
        // Scene info replaces the ready status, and its text must not be the missing-metadata
        // notice.
        until(() -> !has("Ready  |"));
        assertFalse(has("No scene metadata"));
        run("click 557 252", "click 557 268");                     // Canvas 840x473, Resize / fit
        edits(5);
        BufferedImage canvas = img(out("click 407 33"));
        // The canvas is resized to 840x473 and the export must match.
        assertEquals("840x473", canvas.getWidth() + "x" + canvas.getHeight());
        // The side-by-side export must be wider than two 840-wide images.
        assertTrue(img(out("key S ctrl shift")).getWidth() > 2 * 840); // side-by-side comparison
    }

    @Test @Order(7) void thumbnail() {
        studio();
        run("click 612 57", "click 557 236");                      // File tab, Thumbnail Studio
        assertEquals("ThumbnailScreen", screen());
        BufferedImage plain = img(out("click 436 35"));
        run("click 560 63", "type HELLO");
        BufferedImage titled = img(out("click 436 35"));
        // Typing a title must change the exported thumbnail.
        assertTrue(diff(plain, titled) > 0);
        run("click 560 107");                                      // next layout
        assertTrue(diff(titled, img(out("click 436 35"))) > 0);
        run("click 560 35");                                       // next format
        BufferedImage other = img(out("click 436 35"));
        // The next format must change the thumbnail's size.
        assertNotEquals(plain.getWidth() + "x" + plain.getHeight(), other.getWidth() + "x" + other.getHeight());
        String opened = out("click 560 345").getFileName().toString(); // Open in Studio
        // Open in Studio exports a file, and the studio must then show it with zero edits.
        until(() -> has("Ready  |  0 edit") && has(opened));
    }
}
