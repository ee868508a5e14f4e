package com.zalvelor.screenshotmanager.core;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

/**
 * Settings, favorites and albums in one properties file, written on every change. Shots are keyed
 * by their path relative to the screenshots folder, as "favorite.<path>" and "album.<path>".
 */
public final class StudioPreferences {
    private final Path file;
    private final Path screenshots;
    private final Properties values = new Properties();

    /** A missing or unreadable file starts empty; the next change rewrites it. */
    public StudioPreferences(Path file, Path screenshots) {
        this.file = file;
        this.screenshots = screenshots.toAbsolutePath().normalize();
        try (var in = Files.newBufferedReader(file)) {
            values.load(in);
        } catch (IOException | IllegalArgumentException ignored) {
        }
    }

    private String key(Path shot) {
        return screenshots.relativize(shot.toAbsolutePath().normalize()).toString();
    }

    private void save() throws IOException {
        Files.createDirectories(file.toAbsolutePath().getParent());
        try (var out = Files.newBufferedWriter(file)) {
            values.store(out, "Screenshot Manager");
        }
    }

    /** A missing or non-numeric value gives def; anything else is clamped to min..max. */
    public int number(String key, int def, int min, int max) {
        try {
            return Math.max(min, Math.min(max, Integer.parseInt(values.getProperty(key, "").trim())));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public void number(String key, int value) throws IOException {
        values.setProperty(key, Integer.toString(value));
        save();
    }

    public boolean favorite(Path shot) {
        return values.containsKey("favorite." + key(shot));
    }

    public void toggleFavorite(Path shot) throws IOException {
        String k = "favorite." + key(shot);
        if (values.remove(k) == null) values.setProperty(k, "true");
        save();
    }

    /** "" when the shot is in no album. */
    public String album(Path shot) {
        return values.getProperty("album." + key(shot), "");
    }

    /** A blank name takes the shot out of its album. */
    public void album(Path shot, String name) throws IOException {
        String k = "album." + key(shot);
        if (name.isBlank()) values.remove(k);
        else values.setProperty(k, name.strip());
        save();
    }

    /** Album names in use, sorted. */
    public List<String> albums() {
        var names = new TreeSet<String>();
        for (String k : values.stringPropertyNames()) if (k.startsWith("album.")) names.add(values.getProperty(k));
        return List.copyOf(names);
    }

    /** Moves the favorite and album of a renamed, trashed or restored file to its new path. */
    public void relocate(Path from, Path to) throws IOException {
        boolean changed = false;
        for (String prefix : List.of("favorite.", "album.")) {
            Object v = values.remove(prefix + key(from));
            if (v != null) {
                values.put(prefix + key(to), v);
                changed = true;
            }
        }
        if (changed) save();
    }
}
