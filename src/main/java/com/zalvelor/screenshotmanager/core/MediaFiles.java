/*
 * Lists image files under a root folder, moves them between the main folders and their mirrors
 * under trash, and renames them in place. list scans the root and its edited and clips folders
 * plus the matching trash folders. move and rename check that an entry lies under the root and has
 * an image extension, then hand source and target paths to moveBundle. moveBundle carries sidecar
 * files along and rolls back on failure.
 */
package com.zalvelor.screenshotmanager.core;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class MediaFiles {
    public record Entry(Path path, boolean trash) {}
    /**
     * Sidecars share the media file's full name plus one of these suffixes, such as
     * shot.png.smproject.
     */
    private static final List<String> SIDECARS = List.of(".smproject", ".smrecovery", ".smdepth", ".world.json");

    public static List<Entry> list(Path root) throws IOException {
        var list = new ArrayList<Entry>();
        // The empty entry is the root itself; folders are not scanned recursively, and each
        // contributes at most 2000 files.
        for (var dir : List.of("", "edited", "clips", "trash", "trash/edited", "trash/clips")) {
            var folder = root.resolve(dir);
            if (!Files.isDirectory(folder)) continue;
            try (var stream = Files.list(folder)) {
                stream.filter(Files::isRegularFile).filter(MediaFiles::media).limit(2000)
                        .forEach(p -> list.add(new Entry(p, dir.startsWith("trash"))));
            }
        }
        // Sorting by bare file name interleaves entries from all folders; the returned list cannot
        // be modified.
        list.sort(Comparator.comparing(e -> e.path().getFileName().toString(), String.CASE_INSENSITIVE_ORDER));
        return List.copyOf(list);
    }

    private static boolean media(Path p) {
        var n = p.getFileName().toString().toLowerCase(Locale.ROOT);
        return n.endsWith(".png") || n.endsWith(".jpg") || n.endsWith(".jpeg") || n.endsWith(".gif");
    }

    public static Path move(Path root, Entry entry, boolean trash) throws IOException {
        Path base = root.toAbsolutePath().normalize();
        Path source = entry.path().toAbsolutePath().normalize();
        // Fails unless the entry's trash flag differs from the requested state.
        if (!source.startsWith(base) || !media(source) || entry.trash() == trash) throw new IOException("Invalid media operation");
        // Trash mirrors the main layout: root/edited/a.png moves to root/trash/edited/a.png, and
        // restoring strips the trash prefix again.
        var rel = entry.trash() ? base.resolve("trash").relativize(source) : base.relativize(source);
        var target = (trash ? base.resolve("trash") : base).resolve(rel).normalize();
        return moveBundle(source, target);
    }

    public static Path rename(Path root, Entry entry, String name) throws IOException {
        // Names may use only letters, digits, spaces, underscores, dots and hyphens, so they
        // cannot contain path separators.
        if (entry.trash() || !name.matches("[a-zA-Z0-9 _.-]{1,100}") || name.equals(".") || name.equals("..")) {
            throw new IOException("Use a simple file name");
        }
        var source = entry.path().toAbsolutePath().normalize();
        if (!source.startsWith(root.toAbsolutePath().normalize()) || !media(source)) throw new IOException("Invalid path");
        var old = source.getFileName().toString();
        var ext = old.substring(old.lastIndexOf('.'));
        // The old extension is added unless the name already ends with it: renaming shot.png to
        // final gives final.png, while final.png stays as is.
        var next = name.endsWith(ext) ? name : name + ext;
        return moveBundle(source, source.resolveSibling(next));
    }

    // Moves the file with its sidecar files, undoing finished moves if one fails.
    private static Path moveBundle(Path source, Path target) throws IOException {
        if (source.equals(target)) return source;
        Files.createDirectories(target.getParent());
        var paths = new LinkedHashMap<Path, Path>();
        paths.put(source, target);
        for (var suffix : SIDECARS) {
            var from = source.resolveSibling(source.getFileName() + suffix);
            var to = target.resolveSibling(target.getFileName() + suffix);
            if (Files.exists(from)) paths.put(from, to);
        }
        // Every destination is checked before the first move, so a clash moves nothing.
        for (var to : paths.values()) if (Files.exists(to)) throw new IOException("Destination exists");
        var done = new ArrayList<Map.Entry<Path, Path>>();
        try {
            for (var entry : paths.entrySet()) {
                Files.move(entry.getKey(), entry.getValue());
                done.add(entry);
            }
            return target;
        } catch (IOException e) {
            // Rollback undoes moves in reverse order, ignores its own failures and then rethrows
            // the original error.
            Collections.reverse(done);
            for (var item : done) try {Files.move(item.getValue(), item.getKey());} catch (IOException ignored) {}
            throw e;
        }
    }
}
