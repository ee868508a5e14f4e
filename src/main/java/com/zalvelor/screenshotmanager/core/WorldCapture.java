package com.zalvelor.screenshotmanager.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

/** Where and when a screenshot was taken, kept beside it as "<name>.world.json". */
public final class WorldCapture {
    private WorldCapture() {}

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** Yaw and pitch in degrees as the game gives them; dayTime in ticks; time in epoch ms. */
    public record Scene(String dimension, double x, double y, double z, float yaw, float pitch, int fov,
                        long dayTime, boolean raining, boolean thundering, boolean hideGui, long time) {}

    private static Path sidecar(Path screenshot) {
        return screenshot.resolveSibling(screenshot.getFileName() + ".world.json");
    }

    public static void save(Path screenshot, Scene scene) throws IOException {
        Files.writeString(sidecar(screenshot), GSON.toJson(scene));
    }

    /**
     * For example "minecraft:overworld  12.5, 64.0, -3.2  facing north  06:00 rain". A missing
     * sidecar throws NoSuchFileException.
     */
    public static String read(Path screenshot) throws IOException {
        Scene s = GSON.fromJson(Files.readString(sidecar(screenshot)), Scene.class);
        if (s == null) throw new IOException("Empty scene");
        // Yaw 0 faces south (+Z) and grows clockwise seen from above: 90 west, 180 north.
        String facing = new String[]{"south", "west", "north", "east"}[(int) Math.floorMod(Math.round(s.yaw() / 90.0), 4L)];
        // Tick 0 of the day is 06:00, and a day is 24000 ticks.
        long tick = Math.floorMod(s.dayTime(), 24000L);
        String weather = s.thundering() ? "thunder" : s.raining() ? "rain" : "clear";
        return String.format(Locale.ROOT, "%s  %.1f, %.1f, %.1f  facing %s  %02d:%02d %s", s.dimension(),
                s.x(), s.y(), s.z(), facing, (tick / 1000 + 6) % 24, tick % 1000 * 60 / 1000, weather);
    }
}
