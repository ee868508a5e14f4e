/*
 * Static, client-wide list of up to ten recent screenshots, newest first, with no duplicate paths;
 * add keeps the order and limit, and the readers never change it.
 */
package com.zalvelor.screenshotmanager.client;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Optional;

public final class ScreenshotHistory {
    private static final int LIMIT = 10;
    private static final Deque<ScreenshotEntry> ENTRIES = new ArrayDeque<>();

    private ScreenshotHistory() {
    }

    public static void add(ScreenshotEntry entry) {
        // Re-adding a path moves it to the front instead of duplicating it; past ten entries, the
        // oldest are dropped.
        ENTRIES.removeIf(existing -> existing.path().equals(entry.path()));
        ENTRIES.addFirst(entry);
        while (ENTRIES.size() > LIMIT) {
            ENTRIES.removeLast();
        }
    }

    public static Optional<ScreenshotEntry> latest() {
        return Optional.ofNullable(ENTRIES.peekFirst());
    }

    public static List<ScreenshotEntry> snapshot() {
        // Returns a copy, so changes to the returned list do not affect the history.
        return new ArrayList<>(ENTRIES);
    }
}
