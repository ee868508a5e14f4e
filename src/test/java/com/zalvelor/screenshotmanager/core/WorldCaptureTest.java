/*
 * Checks that WorldCapture.save stores a scene for a screenshot path and that read returns it as
 * one summary line.
 */
package com.zalvelor.screenshotmanager.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WorldCaptureTest {
    @TempDir Path dir;

    @Test void summarizesScene() throws IOException {
        Path shot = dir.resolve("a.png");
        // No file exists yet in the fresh temp directory, so read must throw.
        assertThrows(NoSuchFileException.class, () -> WorldCapture.read(shot));
        WorldCapture.save(shot, new WorldCapture.Scene("minecraft:overworld", 12.5, 64, -3.25, 185, 10, 70, 42000, true, true, false, 0));
        // Expects -3.25 shown as -3.3, yaw 185 as north and time 42000 as 00:00.
        assertEquals("minecraft:overworld  12.5, 64.0, -3.3  facing north  00:00 thunder", WorldCapture.read(shot));
        // A second save to the same path must replace the first scene.
        WorldCapture.save(shot, new WorldCapture.Scene("minecraft:the_nether", 0, 0, 0, -80, 0, 70, 1500, true, false, false, 0));
        assertEquals("minecraft:the_nether  0.0, 0.0, 0.0  facing east  07:30 rain", WorldCapture.read(shot));
    }
}
