/*
 * Checks three things against a fresh JUnit temporary root. MediaFiles lists only image files from
 * the root and the edited, clips, trash and trash/edited folders. Moving a screenshot to or from
 * the trash carries its four sidecar files with it. Renaming a screenshot also carries the
 * sidecars and keeps the image extension. Each test creates its files through touch and checks a
 * whole bundle at once through assertBundle.
 */
package com.zalvelor.screenshotmanager.core;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.zalvelor.screenshotmanager.core.MediaFiles.Entry;

class MediaFilesTest {
    /**
     * Each suffix is appended to the full image name, extension included, so a.png gets
     * a.png.smproject, a.png.world.json and so on.
     */
    private static final List<String> SIDECARS = List.of(".smproject", ".smrecovery", ".smdepth", ".world.json");
    @TempDir Path root;

    /**
     * Creates parent folders first so nested names such as trash/edited/e.png work; the content is
     * just the name, so every file is non-empty but not a real image.
     */
    private Path touch(String name) throws IOException {
        Path p = root.resolve(name);
        Files.createDirectories(p.getParent());
        return Files.writeString(p, name);
    }

    /**
     * With present true, the image and all four sidecars must exist; with false, none may, and the
     * failure message names the file that broke the rule.
     */
    private void assertBundle(String shot, boolean present) {
        assertEquals(present, Files.exists(root.resolve(shot)), shot);
        for (String s : SIDECARS) assertEquals(present, Files.exists(root.resolve(shot + s)), shot + s);
    }

    /**
     * notes.txt, the sidecar, other/f.png and edited/deep/g.png must be skipped; the expected
     * order puts a, B, c together regardless of letter case or folder, with trash entries after
     * them and flagged.
     */
    @Test void listsMediaOfKnownFolders() throws IOException {
        for (String n : List.of("B.png", "edited/a.jpg", "clips/c.gif", "trash/d.jpeg", "trash/edited/e.png",
                "notes.txt", "B.png.smproject", "other/f.png", "edited/deep/g.png")) touch(n);
        assertEquals(List.of("a.jpg", "B.png", "c.gif", "trash d.jpeg", "trash e.png"),
                MediaFiles.list(root).stream().map(e -> (e.trash() ? "trash " : "") + e.path().getFileName()).toList());
    }

    @Test void trashAndRestoreMoveSidecars() throws IOException {
        Path shot = touch("edited/a.png");
        for (String s : SIDECARS) touch("edited/a.png" + s);
        // Trashing keeps the folder under the root, so edited/a.png lands at trash/edited/a.png.
        Path trashed = MediaFiles.move(root, new Entry(shot, false), true);
        assertEquals(root.resolve("trash/edited/a.png"), trashed);
        assertBundle("trash/edited/a.png", true);
        assertBundle("edited/a.png", false);
        // An entry already in the trash cannot be trashed again.
        assertThrows(IOException.class, () -> MediaFiles.move(root, new Entry(trashed, true), true));
        // Restoring returns the image's old path, which shows the trash prefix is stripped.
        assertEquals(shot, MediaFiles.move(root, new Entry(trashed, true), false));
        assertBundle("edited/a.png", true);
        // a taken sidecar destination leaves the whole bundle where it was
        touch("trash/edited/a.png.world.json");
        // The trash already holds a.png.world.json, so the move fails and nothing moves, not even
        // the image or the other sidecars.
        assertThrows(IOException.class, () -> MediaFiles.move(root, new Entry(shot, false), true));
        assertBundle("edited/a.png", true);
        // A root that does not contain the entry is rejected.
        assertThrows(IOException.class, () -> MediaFiles.move(root.resolve("edited/x"), new Entry(shot, false), true));
    }

    @Test void renameKeepsExtensionAndSidecars() throws IOException {
        Path shot = touch("a.png");
        for (String s : SIDECARS) touch("a.png" + s);
        Entry entry = new Entry(shot, false);
        // Names such as ".." and names holding a slash are rejected, so a rename cannot leave the
        // folder.
        for (String bad : List.of("..", "x/y")) assertThrows(IOException.class, () -> MediaFiles.rename(root, entry, bad));
        // Entries in the trash cannot be renamed.
        assertThrows(IOException.class, () -> MediaFiles.rename(root, new Entry(shot, true), "b"));
        // The original extension is appended, so "my shot" becomes "my shot.png" and all four
        // sidecars follow.
        Path renamed = MediaFiles.rename(root, entry, "my shot");
        assertEquals(root.resolve("my shot.png"), renamed);
        assertBundle("my shot.png", true);
        assertBundle("a.png", false);
        // A name that already ends in the same extension is not given it twice.
        assertEquals(root.resolve("b.png"), MediaFiles.rename(root, new Entry(renamed, false), "b.png"));
    }
}
