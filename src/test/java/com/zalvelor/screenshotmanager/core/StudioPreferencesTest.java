/*
 * Tests StudioPreferences, which keeps favorites, albums and numbers in a properties file. One
 * instance writes, and a fresh instance on the same file reads, which shows each change is stored
 * at once. Shot keys are relative to the screenshots folder.
 */
package com.zalvelor.screenshotmanager.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StudioPreferencesTest {
    @TempDir Path dir;

    @Test void shotsFollowRelocateAndReload() throws IOException {
        Path file = dir.resolve("config/p.properties"), shots = dir.resolve("screenshots");
        Path a = shots.resolve("a.png"), b = shots.resolve("trash/b.png");
        var p = new StudioPreferences(file, shots);
        p.toggleFavorite(a);
        p.album(a, "Trips");
        p.album(shots.resolve("c.png"), "Builds");
        // Relocate moves both the favorite flag and the album from a to the trashed path b.
        p.relocate(a, b);
        var q = new StudioPreferences(file, shots);
        assertFalse(q.favorite(a));
        assertEquals("", q.album(a));
        assertTrue(q.favorite(b));
        assertEquals("Trips", q.album(b));
        // The album list has no duplicates and is sorted by name.
        assertEquals(List.of("Builds", "Trips"), q.albums());
        // Keys are relative, so a moved screenshots folder keeps them.
        assertTrue(new StudioPreferences(file, dir.resolve("moved")).favorite(dir.resolve("moved/trash/b.png")));
        q.toggleFavorite(b);
        // A blank album name clears the shot's album, so Trips drops out of the list.
        q.album(b, " ");
        assertFalse(q.favorite(b));
        assertEquals(List.of("Builds"), new StudioPreferences(file, shots).albums());
    }

    @Test void numbersClampAndFallBack() throws IOException {
        Path file = dir.resolve("p.properties");
        var p = new StudioPreferences(file, dir);
        // Default 5, bounds 2 to 20; nothing is stored yet, so the default is returned.
        assertEquals(5, p.number("hud.seconds", 5, 2, 20));
        p.number("hud.seconds", 99);
        // The stored 99 is clamped to the upper bound 20 when read.
        assertEquals(20, p.number("hud.seconds", 5, 2, 20));
        p.number("hud.seconds", -3);
        // The stored -3 comes back as the lower bound 2, also after a reload.
        assertEquals(2, new StudioPreferences(file, dir).number("hud.seconds", 5, 2, 20));
        Files.writeString(file, "hud.seconds=abc\n");
        // A value that is not a number falls back to the default 5.
        assertEquals(5, new StudioPreferences(file, dir).number("hud.seconds", 5, 2, 20));
    }
}
