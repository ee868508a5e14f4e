/*
 * Watches the game's screenshots folder from the client tick and turns each newly appeared PNG
 * into a history entry, then shows a preview screen or a chat hint. init registers a key binding
 * and a tick callback. Each tick drains key presses first, then advances the single pending
 * screenshot, and on every eighth tick scans the folder. The scan and the pending handler share
 * static state: the scan queues one path with a delay, and the handler counts that delay down
 * before it checks the file and records it.
 */
package com.zalvelor.screenshotmanager.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Optional;
import java.util.stream.Stream;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.lwjgl.glfw.GLFW;

public final class ScreenshotManagerClient {
    private static final int SCAN_INTERVAL_TICKS = 8;
    /**
     * Number of handlePendingScreenshot calls a queued file waits before it is checked and added.
     */
    private static final int READ_DELAY_TICKS = 5;

    private static KeyMapping openLatestEditorKey;
    private static boolean initializedFolderState = false;
    /**
     * Modification time of the newest PNG already accounted for; only a strictly newer file is
     * queued.
     */
    private static long newestKnownModifiedMillis = 0L;
    private static int tickCounter = 0;
    /**
     * At most one screenshot is pending; a newer detection replaces it and restarts the delay.
     */
    private static Path pendingScreenshot;
    private static int pendingDelay;

    private ScreenshotManagerClient() {
    }

    public static void init() {
        registerKeyMappings();
        ClientTickEvents.END_CLIENT_TICK.register(ScreenshotManagerClient::onClientTickPost);
    }

    private static void registerKeyMappings() {
        KeyMapping.Category category = new KeyMapping.Category(Identifier.fromNamespaceAndPath("screenshotmanager", "main"));
        openLatestEditorKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
            "key.screenshotmanager.open_editor",
            InputConstants.Type.KEYBOARD,
            GLFW.GLFW_KEY_O,
            category
        ));
    }

    /**
     * Scanning runs after the pending step, so a file queued with delay 5 is counted down on the
     * next five ticks and added on the sixth.
     */
    private static void onClientTickPost(Minecraft minecraft) {
        if (minecraft == null) {
            return;
        }

        handleKey(minecraft);
        handlePendingScreenshot(minecraft);

        tickCounter++;
        // Scans happen when the counter is 8, 16, 24 and so on; since 2^31 is a multiple of 8, the
        // spacing stays the same after the int wraps.
        if (tickCounter % SCAN_INTERVAL_TICKS != 0) {
            return;
        }

        scanForNewScreenshots(minecraft);
    }

    private static void handleKey(Minecraft minecraft) {
        if (openLatestEditorKey == null) {
            return;
        }

        // Every queued press is consumed in this one tick, so repeated presses only leave the last
        // opened editor visible.
        while (openLatestEditorKey.consumeClick()) {
            ScreenshotHistory.latest().ifPresentOrElse(
                entry -> minecraft.gui.setScreen(new ScreenshotEditorScreen(entry)),
                    () -> showClientMessage(minecraft, "No screenshots detected yet. Press F2 first.")
            );
        }
    }

    private static void handlePendingScreenshot(Minecraft minecraft) {
        if (pendingScreenshot == null) {
            return;
        }

        if (pendingDelay > 0) {
            pendingDelay--;
            return;
        }

        // A file deleted or replaced during the delay is dropped without a message.
        if (!Files.isRegularFile(pendingScreenshot)) {
            pendingScreenshot = null;
            return;
        }

        ScreenshotEntry entry = new ScreenshotEntry(
            pendingScreenshot,
            pendingScreenshot.getFileName().toString(),
            System.currentTimeMillis()
        );

        ScreenshotHistory.add(entry);
        pendingScreenshot = null;

        // The preview opens only when no other screen is showing, so an open menu is never
        // replaced.
        if (minecraft.gui.screen() == null) {
            minecraft.gui.setScreen(new ScreenshotPreviewScreen(entry));
        } else {
            showClientMessage(minecraft, "Screenshot detected. Press O to edit the latest screenshot.");
        }
    }

    private static void scanForNewScreenshots(Minecraft minecraft) {
        Path screenshotsDir = minecraft.gameDirectory.toPath().resolve("screenshots");
        // A missing folder holds no screenshots yet, so it ends initialization like an empty one.
        if (!Files.isDirectory(screenshotsDir)) {
            initializedFolderState = true;
            return;
        }

        Optional<Path> newest = newestPng(screenshotsDir);
        if (newest.isEmpty()) {
            initializedFolderState = true;
            return;
        }

        Path path = newest.get();
        long modified = lastModified(path);

        // The first successful scan only records a baseline, so screenshots already present at
        // startup are never announced. When the folder is missing or empty at first, the baseline
        // stays 0 and the first PNG that appears later counts as new.
        if (!initializedFolderState) {
            newestKnownModifiedMillis = modified;
            initializedFolderState = true;
            return;
        }

        if (modified > newestKnownModifiedMillis && !isEditedOutput(path)) {
            newestKnownModifiedMillis = modified;
            pendingScreenshot = path;
            pendingDelay = READ_DELAY_TICKS;
        }
    }

    private static Optional<Path> newestPng(Path screenshotsDir) {
        try (Stream<Path> paths = Files.list(screenshotsDir)) {
            return paths
                .filter(Files::isRegularFile)
                .filter(path -> path.getFileName().toString().toLowerCase().endsWith(".png"))
                .max(Comparator.comparingLong(ScreenshotManagerClient::lastModified));
        } catch (IOException ignored) {
            return Optional.empty();
        }
    }

    private static long lastModified(Path path) {
        try {
            return Files.getLastModifiedTime(path).toMillis();
        } catch (IOException ignored) {
            // Returning 0 ranks an unreadable file as oldest, and it can never beat a baseline of
            // 0 or more.
            return 0L;
        }
    }

    /**
     * True when the file's immediate parent directory is named "edited", ignoring case.
     */
    private static boolean isEditedOutput(Path path) {
        Path parent = path.getParent();
        return parent != null
            && parent.getFileName() != null
            && parent.getFileName().toString().equalsIgnoreCase("edited");
    }

    static void showClientMessage(Minecraft minecraft, String message) {
        // The message is silently dropped when there is no player.
        if (minecraft.player != null) {
            minecraft.player.sendSystemMessage(Component.literal(message));
        }
    }
}
