/*
 * Drives one game, started once in a temporary folder, through the capture keys and checks what
 * lands on disk, in the shown frame and on the clipboard. The tests run in their @Order sequence
 * and build on each other: later ones rely on the shots, sidecars, camera pose and screens left by
 * earlier ones, so running one alone or reordering them can change the outcome. Commands go to the
 * game as text, and until advances it in 100 ms steps while a probe waits for a notice or a file.
 * New files are found by diffing folder listings taken before and after a key.
 */
package com.zalvelor.screenshotmanager;

import static org.junit.jupiter.api.Assertions.*;

import com.zalvelor.screenshotmanager.core.DepthMap;
import com.zalvelor.screenshotmanager.core.FilmLooks;
import com.zalvelor.screenshotmanager.core.WorldCapture;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

import net.minecraft.client.main.Main;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** The capture tools (F2 to U), driven through the launcher with the mod started as NeoForge does. */
@TestMethodOrder(OrderAnnotation.class)
class CaptureJobsTest {
    @TempDir static Path dir;
    /**
     * One game is shared by every test, so its options, camera and open screen carry over from one
     * test to the next.
     */
    private static Main game;

    @BeforeAll
    static void start() {
        game = Main.start("neoforge", dir);
    }

    /** Runs the game in 100 ms steps until probe gives a non-null, non-false value; at most 20 s. */
    private static <T> T until(Supplier<T> probe) {
        // 200 rounds of 100 ms make the 20 s ceiling; the probe is checked before each step, so a
        // condition that already holds costs no game time.
        for (int i = 0; i < 200; i++) {
            T v = probe.get();
            // The reference check against Boolean.FALSE works because autoboxed boolean probes
            // return the cached constant; any other non-null value, such as a non-empty list, ends
            // the wait and is returned.
            if (v != null && v != Boolean.FALSE) return v;
            game.command("run 100");
        }
        // fail never returns normally, and its generic return type lets the method end here
        // without a dummy value.
        return fail("timed out");
    }

    private static boolean shows(String text) {
        // Matches any fragment of any text the game currently shows, so a notice can be found by a
        // stable prefix.
        return game.texts().stream().anyMatch(t -> t.contains(text));
    }

    /** Files directly in screenshots/folder ending with suffix, sorted by name. */
    private static List<Path> files(String folder, String suffix) {
        // Folder "" resolves to screenshots itself, which is how the tests address top-level
        // shots.
        try (Stream<Path> s = Files.list(dir.resolve("screenshots").resolve(folder))) {
            // Sorting by name gives a stable order, so before and after listings compare cleanly.
            return s.filter(p -> p.getFileName().toString().endsWith(suffix)).sorted().toList();
        } catch (IOException e) {
            // A folder that does not exist yet reads as empty, so waiting on a folder the mod
            // creates at its first save still works.
            return List.of();
        }
    }

    /** Runs command and waits for exactly one new file in folder. */
    private static Path one(String command, String folder, String suffix) {
        // The listing is taken before the command runs, so only files that the command creates
        // count as new.
        List<Path> before = files(folder, suffix);
        game.command(command);
        List<Path> added = until(() -> {
            List<Path> now = files(folder, suffix).stream().filter(p -> !before.contains(p)).toList();
            // null keeps until polling while nothing new has appeared; the first non-empty list
            // ends the wait.
            return now.isEmpty() ? null : now;
        });
        // Two new files in one wait fail the test, so a key that saves twice is caught.
        assertEquals(1, added.size());
        return added.getFirst();
    }

    private static BufferedImage image(Path p) {
        try {
            return ImageIO.read(p.toFile());
        } catch (IOException e) {
            // Read errors fail the test at once, so callers need no throws clause.
            return fail(e);
        }
    }

    private static BufferedImage clipboard() {
        // The clipboard is read by asking the game to write its image to this file and then
        // loading it.
        Path f = dir.resolve("clip.png");
        game.command("clipboard " + f);
        return image(f);
    }

    private static void sameImage(BufferedImage a, BufferedImage b) {
        assertEquals(a.getWidth(), b.getWidth());
        assertEquals(a.getHeight(), b.getHeight());
        // Sizes must match exactly; pixels are sampled on a 37-pixel grid, e.g. 35 by 20 samples
        // on a 1280x720 image.
        for (int y = 0; y < a.getHeight(); y += 37)
            for (int x = 0; x < a.getWidth(); x += 37) assertEquals(a.getRGB(x, y), b.getRGB(x, y));
    }

    @Test @Order(1)
    void screenshotNoticeCaptureAndCopy() throws IOException {
        // Yaw 90 faces west in the sidecar's reckoning, which the facing check below depends on.
        game.command("look 90 -30");
        Path shot = one("key F2", "", ".png");
        until(() -> shows("Screenshot saved"));
        // The extra 300 ms lets the toast settle before its preview is sampled.
        game.command("run 300");
        // The scene sidecar records the view: yaw 90 faces west.
        assertTrue(WorldCapture.read(shot).contains("facing west"));
        // The toast's preview (140x79 at 478,243 in the corner) is the shot: a sky point matches.
        int seen = game.frame().getRGB(1026, 526), taken = image(shot).getRGB(320, 180);
        // Shifts 0, 8 and 16 take blue, green and red in turn, and each channel may differ by at
        // most 24.
        for (int s = 0; s <= 16; s += 8) assertEquals(taken >> s & 255, seen >> s & 255, 24);

        Path marker = dir.resolve("marker.png");
        // A 3x3 black image is pasted first so the clipboard holds something no capture could
        // match; the comparison after F8 then shows F8 replaced it.
        ImageIO.write(new BufferedImage(3, 3, BufferedImage.TYPE_INT_RGB), "png", marker.toFile());
        game.command("paste " + marker);
        Path captured = one("key F8", "", ".png");
        until(() -> shows("Copied to clipboard"));
        sameImage(image(captured), clipboard());

        // Pasting the marker again means the K key must write the clipboard anew, and a width of
        // 1280 tells that it has.
        game.command("paste " + marker);
        game.command("key K");
        until(() -> clipboard().getWidth() == 1280);
        sameImage(image(captured), clipboard());
    }

    @Test @Order(2)
    void cleanShotAndBurst() {
        // The game's white crosshair crosses the centre of the frame, and is left out of the shot.
        assertEquals(0xFFFFFF, game.frame().getRGB(636, 360) & 0xFFFFFF);
        // F10 saves without the crosshair, so the same centre pixel must no longer be white.
        Path clean = one("key F10", "", ".png");
        assertNotEquals(0xFFFFFF, image(clean).getRGB(636, 360) & 0xFFFFFF);
        // The clean shot must leave the game's hideGui option as it found it.
        assertFalse(minecraft().options.hideGui);

        List<Path> before = files("", ".png");
        game.command("key F7");
        until(() -> files("", ".png").size() == before.size() + 5);
        // After five files from F7, another second of running and a recount show no sixth file
        // arrives late.
        game.command("run 1000");
        assertEquals(before.size() + 5, files("", ".png").size());
    }

    @Test @Order(3)
    void depthShot() throws IOException {
        // Facing the horizon puts sky at the top and ground at the bottom of the frame, the two
        // points the depth check compares.
        game.command("look 0 0");
        Path shot = one("key F4", "", ".png");
        until(() -> shows("Depth screenshot saved"));
        assertTrue(Files.exists(shot.resolveSibling(shot.getFileName() + ".smdepth")));
        DepthMap map = DepthMap.load(shot);
        // The points are fractions of width and height: (0.5, 0.05) is near the top centre, (0.5,
        // 0.95) near the bottom centre.
        assertTrue(map.valueAt(.5, .05) > map.valueAt(.5, .95), "sky is farther than the ground");
    }

    @Test @Order(4)
    void photoMode() {
        // The FOV is read first so the overlay text and the restore at the end can be checked
        // against it.
        int fov = minecraft().options.fov().get();
        game.command("key F9");
        until(() -> shows("PHOTO  |  FOV " + fov));
        // Thirds grid: the line at a third of the width is lighter than the sky beside it.
        BufferedImage f = game.frame();
        // A third of 1280 is about 426.7, so x 426 lies on the grid line and x 420 on the sky
        // beside it.
        assertNotEquals(f.getRGB(420, 100), f.getRGB(426, 100));

        // Left bracket lowers the FOV by 5 and right bracket raises it back, e.g. 70 to 65 and
        // back to 70.
        game.command("key LEFT_BRACKET");
        until(() -> shows("FOV " + (fov - 5)));
        game.command("key RIGHT_BRACKET");
        until(() -> shows("FOV " + fov));

        // After N the overlay must show preset 0, and after shift+N preset 4, each with its own
        // title and FOV.
        FilmLooks.Profile[] presets = FilmLooks.profiles(true);
        game.command("key N");
        until(() -> shows(presets[0].title + " | ") && shows("PHOTO  |  FOV " + presets[0].fov));
        game.command("key N shift");
        until(() -> shows(presets[4].title + " | ") && shows("PHOTO  |  FOV " + presets[4].fov));

        // Each notice flashes the screen for 120 ms, so frames are read after 300 ms.
        game.command("run 300");
        int level = game.frame().getRGB(100, 200);
        game.command("key R");
        until(() -> shows("Camera roll 5 degrees"));
        game.command("run 300");
        assertNotEquals(level, game.frame().getRGB(100, 200), "the horizon tilts");

        game.command("key F9");
        until(() -> !shows("PHOTO"));
        // Leaving photo mode must restore the FOV read at the start, even after presets and
        // brackets changed it.
        assertEquals(fov, minecraft().options.fov().get());
    }

    @Test @Order(5)
    void panorama() {
        game.command("look 0 0");
        BufferedImage pano = image(one("key I", "edited", ".png"));
        int w = pano.getWidth(), h = pano.getHeight();
        // The panorama is 2880 wide and half as tall, a 2:1 layout.
        assertEquals(2880, w);
        assertEquals(w / 2, h);
        // Front, right, back, left, up and down come from six different poses.
        int sky = h / 2 - h / 8;
        List<Integer> faces = List.of(pano.getRGB(w / 2, sky), pano.getRGB(w / 4, sky),
                pano.getRGB(4, sky), pano.getRGB(3 * w / 4, sky), pano.getRGB(w / 2, 2),
                pano.getRGB(w / 2, h - 2));
        // Six distinct colours mean no two poses gave the same view; the sampled values are
        // printed on failure.
        assertEquals(6, faces.stream().distinct().count(), faces.toString());
    }

    @Test @Order(6)
    void doubleResolution() {
        BufferedImage big = image(one("key F12", "edited", ".png"));
        // 2560x1440 is twice the 1280x720 window in each direction.
        assertEquals(2560, big.getWidth());
        assertEquals(1440, big.getHeight());
        until(() -> shows("Capture saved in Edited"));
        // The window must stay 1280 wide after the oversized capture.
        assertEquals(1280, game.frame().getWidth());
    }

    @Test @Order(7)
    void ghostOverlay() {
        // The latest shot faces yaw 0; the view now faces yaw 90, so the overlay shows.
        game.command("look 90 0");
        game.command("run 300");
        int plain = game.frame().getRGB(100, 300);
        game.command("key G");
        until(() -> shows("Ghost shot on"));
        game.command("run 300");
        // With the ghost on, the sampled pixel must change from the plain frame.
        assertNotEquals(plain, game.frame().getRGB(100, 300));
        game.command("key G");
        until(() -> shows("Ghost shot off"));
        game.command("run 300");
        // Turning the ghost off must restore the exact earlier pixel, so the overlay leaves
        // nothing behind.
        assertEquals(plain, game.frame().getRGB(100, 300));
    }

    @Test @Order(8)
    void gifClip() throws IOException {
        // F6 starts and stops clip recording, with 1.5 s of game time in between.
        game.command("key F6");
        game.command("run 1500");
        game.command("key F6");
        until(() -> screen().equals("ClipScreen"));
        // Bottom rows at 640x360: ">" then "Set end" trim to frames 1-2; "640 px" becomes 480.
        game.command("click 316 284");
        game.command("click 566 284");
        game.command("click 191 303");
        game.command("click 566 303");
        until(() -> shows("Saved 480x270 / 2 frames"));
        List<Path> gifs = files("clips", ".gif");
        assertEquals(1, gifs.size());
        try (var in = ImageIO.createImageInputStream(gifs.getFirst().toFile())) {
            ImageReader reader = ImageIO.getImageReaders(in).next();
            reader.setInput(in);
            // getNumImages(true) lets the reader scan the whole file to count frames.
            assertEquals(2, reader.getNumImages(true));
            assertEquals(480, reader.getWidth(0));
        }
        // Closed while encoding, then shown again: Export works once more.
        Supplier<Long> saved = () -> files("clips", ".gif").stream().filter(p -> p.getFileName().toString().startsWith("clip_")).count();
        // The clip screen object is kept so it can be shown again after Escape has closed it.
        var clips = minecraft().screen;
        game.command("click 441 303");                             // Reset trim
        game.command("click 566 303");                             // Export GIF
        game.command("key ESCAPE");
        // The export started before Escape must still finish, taking the count of clip_ files to
        // 2.
        until(() -> saved.get() == 2);
        game.command("run 300");
        minecraft().setScreen(clips);
        game.command("click 566 303");
        // Export works again on the reopened screen and adds a third file.
        until(() -> saved.get() == 3);
        game.command("key ESCAPE");
    }

    @Test @Order(9)
    void flyby() {
        // J saves the current position and view as the flyby start.
        game.command("move 0 64 0");
        game.command("look 0 0");
        game.command("key J");
        until(() -> shows("FLYBY: start saved"));
        game.command("move 0 64 12");
        game.command("key L");
        game.command("run 1000");
        // L flies from the saved start toward the new position, and the GUI is hidden during the
        // flight.
        assertTrue(minecraft().options.hideGui, "the flyby hides the GUI");
        int early = game.frame().getRGB(640, 200);
        game.command("run 1500");
        assertNotEquals(early, game.frame().getRGB(640, 200), "the camera moves");
        // Once the flight ends, the start is shown as saved again.
        until(() -> shows("FLYBY: start saved"));

        // Shift+L opens the clip screen.
        game.command("key L shift");
        until(() -> screen().equals("ClipScreen"));
        game.command("key ESCAPE");
        game.command("key H");
        until(() -> shows("Flyby start cleared"));
        // H clears the start, and no FLYBY text may remain.
        assertFalse(shows("FLYBY"));
    }

    @Test @Order(10)
    void entityCutout() {
        // With aim off, U must refuse with a hint; with aim on it produces a cutout and opens
        // StudioScreen.
        game.command("aim off");
        game.command("key U");
        until(() -> shows("Aim at a visible"));
        game.command("aim on");
        game.command("key U");
        until(() -> screen().equals("StudioScreen"));
        // The cutout and its outline share a name, and only the one without the _outline suffix is
        // the cutout itself.
        Path cut = files("edited", ".png").stream()
                .filter(p -> p.getFileName().toString().startsWith("cutout_") && !p.toString().endsWith("_outline.png"))
                .findFirst().orElseThrow();
        BufferedImage cutout = image(cut);
        BufferedImage outline = image(cut.resolveSibling(cut.getFileName().toString().replace(".png", "_outline.png")));
        // The unsigned shift isolates alpha, so zero means the corner pixel is fully transparent.
        assertEquals(0, cutout.getRGB(0, 0) >>> 24, "the background is cut away");
        int subject = opaque(cutout);
        assertTrue(subject > 0, "the entity stays");
        assertTrue(opaque(outline) > subject, "the outline widens the subject");
    }

    /**
     * Counts only fully opaque pixels; partly transparent edge pixels are left out.
     */
    private static int opaque(BufferedImage img) {
        int n = 0;
        for (int y = 0; y < img.getHeight(); y++)
            for (int x = 0; x < img.getWidth(); x++) if (img.getRGB(x, y) >>> 24 == 255) n++;
        return n;
    }

    private static net.minecraft.client.Minecraft minecraft() {
        return game.minecraft();
    }

    private static String screen() {
        // The simple class name, or "" when no screen is open, lets the tests wait on a screen by
        // name.
        return minecraft().screen == null ? "" : minecraft().screen.getClass().getSimpleName();
    }
}
