/*
 * Client-side controller for a screenshot mod. It registers key bindings and listens to the
 * NeoForge client tick, frame, level-render, GUI and screenshot events. Each tick reads key
 * presses in a fixed priority: advanced capture first, then the flyby director, then clip
 * recording, then everything else. After each frame the same priority decides who may grab the
 * framebuffer. Saved screenshots come back through ScreenshotEvent, are polled until the file size
 * settles, and then become the latest shot shown in a HUD toast. All state is static and shared by
 * these handlers; copyUntil is the only volatile field.
 */
package com.zalvelor.screenshotmanager.client;

import com.zalvelor.screenshotmanager.core.DepthMap;
import com.zalvelor.screenshotmanager.core.FilmLooks;
import com.zalvelor.screenshotmanager.core.ShotFiles;
import com.zalvelor.screenshotmanager.core.StudioPreferences;
import com.zalvelor.screenshotmanager.core.WorldCapture;
import com.mojang.blaze3d.platform.InputConstants;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Camera;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ScreenshotEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.lwjgl.glfw.GLFW;

/**
 * Static-only holder with a private constructor; init must be handed the mod event bus, which is
 * where key registration is delivered.
 */
public final class StudioClient {

    // Base controls. F2 is deliberately not overridden; Minecraft saves
    // the original screenshot and NeoForge then emits ScreenshotEvent.
    private static KeyMapping edit, library, copy, capture, photo, clean;
    private static KeyMapping zoomIn, zoomOut, record, burst, keyframe;
    private static KeyMapping directorPlay, directorClear, depthKey;
    private static KeyMapping cutoutKey, ghostKey, rollKey;
    private static KeyMapping panoKey, superKey, presetKey;
    /**
     * Presets cycled in photo mode; photoPreset indexes this array, and -1 means none has been
     * chosen since photo mode was entered.
     */
    private static final FilmLooks.Profile[] PHOTO_PRESETS =
            FilmLooks.profiles(true);
    private static int photoPreset = -1;
    /**
     * Set by the depth key and cleared by restoreClean; worldRendered only reads depth while this
     * and cleanPending are both true.
     */
    private static boolean depthRequested;
    /**
     * Limits the depth read to one attempt per clean capture, even though AFTER_LEVEL fires on
     * every frame.
     */
    private static boolean depthAttempted;
    private static DepthMap pendingDepth;
    /**
     * Copied from pendingDepth just before the clean grab and cleared by restoreClean right after
     * it, so captured only sees it for a ScreenshotEvent raised while that grab call runs.
     */
    private static DepthMap grabDepth;
    private static final ClipRecorder recorder = new ClipRecorder();
    /**
     * Shots still due in the current burst; burstNext is a System.nanoTime deadline, and 0 lets
     * the first shot fire on the next frame.
     */
    private static int burstRemaining;
    private static long burstNext;
    private static StudioPreferences preferences;
    private static boolean photoMode;
    private static boolean cleanPending;
    /**
     * While true, the GUI is hidden and afterFrame grabs the next frame; oldHide keeps the
     * player's own hideGui value to restore.
     */
    private static boolean oldHide;
    /**
     * FOV in effect when photo mode was entered; stopPhoto puts it back, undoing zoom and preset
     * changes.
     */
    private static int savedFov;
    private static long cleanStarted;

    /**
     * Newest known shot; used by the edit, copy and ghost keys, may be null, and is updated by
     * captures, moves and the startup scan.
     */
    private static ShotFiles.Shot latest;
    /**
     * GPU texture owned here; it is closed when replaced or once the toast expires.
     */
    private static StudioTexture preview;
    private static String toast = "";
    /**
     * created drives the slide-in and flash timing, expires ends the toast, and requestId lets
     * only the newest capture update latest and the preview.
     */
    private static long expires, created, requestId;
    /**
     * Wall-clock deadline set by the capture key; a screenshot saved before it is also copied to
     * the clipboard.
     */
    private static volatile long copyUntil;
    private static boolean initialized;

    private StudioClient() {}

    /**
     * Key registration goes on the mod bus passed in; tick, render, GUI and screenshot listeners,
     * including AdvancedCapture's frame and camera hooks, go on the game bus.
     */
    public static void init(IEventBus bus) {
        bus.addListener(StudioClient::keys);
        NeoForge.EVENT_BUS.addListener(StudioClient::tick);
        NeoForge.EVENT_BUS.addListener(StudioClient::captured);
        NeoForge.EVENT_BUS.addListener(StudioClient::hud);
        NeoForge.EVENT_BUS.addListener(StudioClient::afterFrame);
        NeoForge.EVENT_BUS.addListener(StudioClient::worldRendered);
        NeoForge.EVENT_BUS.addListener(AdvancedCapture::beforeFrame);
        NeoForge.EVENT_BUS.addListener(AdvancedCapture::angles);
        NeoForge.EVENT_BUS.addListener(AdvancedCapture::fov);
    }

    /**
     * Every binding gets a translation key under key.screenshotmanager and shares one controls
     * category.
     */
    private static KeyMapping key(String name, int code) {
        return new KeyMapping("key.screenshotmanager." + name,
                InputConstants.Type.KEYSYM, code, "key.categories.screenshotmanager");
    }

    /**
     * The fields stay null until this runs; tick and hud test edit for null to tell whether
     * bindings exist yet.
     */
    private static void keys(RegisterKeyMappingsEvent e) {
        edit = key("edit", GLFW.GLFW_KEY_O);
        library = key("gallery", GLFW.GLFW_KEY_P);
        copy = key("copy", GLFW.GLFW_KEY_K);
        capture = key("capture", GLFW.GLFW_KEY_F8);
        e.register(edit); e.register(library); e.register(copy); e.register(capture);

        photo = key("photo", GLFW.GLFW_KEY_F9);
        clean = key("clean", GLFW.GLFW_KEY_F10);
        zoomIn = key("zoom_in", GLFW.GLFW_KEY_LEFT_BRACKET);
        zoomOut = key("zoom_out", GLFW.GLFW_KEY_RIGHT_BRACKET);
        e.register(photo); e.register(clean); e.register(zoomIn); e.register(zoomOut);

        record = key("record", GLFW.GLFW_KEY_F6);
        burst = key("burst", GLFW.GLFW_KEY_F7);
        e.register(record); e.register(burst);

        keyframe = key("keyframe", GLFW.GLFW_KEY_J);
        directorPlay = key("director_play", GLFW.GLFW_KEY_L);
        directorClear = key("director_clear", GLFW.GLFW_KEY_H);
        e.register(keyframe); e.register(directorPlay); e.register(directorClear);

        depthKey = key("depth_capture", GLFW.GLFW_KEY_F4);
        e.register(depthKey);

        cutoutKey = key("cutout", GLFW.GLFW_KEY_U);
        e.register(cutoutKey);

        ghostKey = key("ghost", GLFW.GLFW_KEY_G);
        rollKey = key("roll", GLFW.GLFW_KEY_R);
        panoKey = key("panorama", GLFW.GLFW_KEY_I);
        superKey = key("super_resolution", GLFW.GLFW_KEY_F12);
        e.register(ghostKey); e.register(rollKey);
        e.register(panoKey); e.register(superKey);

        presetKey = key("photo_preset", GLFW.GLFW_KEY_N);
        e.register(presetKey);
    }

    /**
     * Screenshots folder under the game directory; the startup scan also uses it to skip files in
     * subfolders.
     */
    static Path directory() {
        return Minecraft.getInstance().gameDirectory.toPath().resolve("screenshots");
    }

    /**
     * Created on first use, with the config file and the screenshots folder as its two paths.
     */
    static StudioPreferences preferences() {
        if (preferences == null) {
            preferences = new StudioPreferences(Minecraft.getInstance().gameDirectory.toPath()
                            .resolve("config/screenshotmanager.properties"), directory());
        }
        return preferences;
    }

    /**
     * Normalized absolute paths are compared so different spellings of the same file still match;
     * a trashed file clears latest, a moved one repoints it with a fresh timestamp.
     */
    static void mediaMoved(Path from, Path to, boolean trashed) {
        if (latest != null && latest.path().toAbsolutePath().normalize()
                .equals(from.toAbsolutePath().normalize())) {
            latest = trashed ? null
                    : new ShotFiles.Shot(to, java.lang.System.currentTimeMillis());
        }
    }

    static void captureSaved(Path path) {
        latest = new ShotFiles.Shot(path, java.lang.System.currentTimeMillis());
        notice("Capture saved in Edited");
    }

    /**
     * Resetting created also restarts the HUD slide-in and flash. With the hud.seconds default of
     * 5, expires lands 5000 ms after created.
     */
    static void notice(String s) {
        toast = s;
        created = java.lang.System.currentTimeMillis();
        expires = created + preferences().number("hud.seconds", 5, 2, 20) * 1000L;
    }

    /**
     * Does nothing outside photo mode; otherwise it restores the saved FOV, forgets the preset and
     * resets roll.
     */
    private static void stopPhoto(Minecraft mc) {
        if (photoMode) {
            photoMode = false;
            photoPreset = -1;
            mc.options.fov().set(savedFov);
            AdvancedCapture.resetRoll();
        }
    }

    /**
     * Only hides the GUI and marks the capture pending; the grab happens in afterFrame, after a
     * frame has rendered without the GUI. Ignored while one is already pending, outside a world or
     * with a screen open.
     */
    private static void beginClean(Minecraft mc) {
        if (cleanPending || mc.level == null || mc.screen != null) return;
        oldHide = mc.options.hideGui;
        mc.options.hideGui = true;
        cleanPending = true;
        cleanStarted = java.lang.System.currentTimeMillis();
    }

    /**
     * Depth state is cleared even when no clean capture was pending, so a stale depth map never
     * carries into a later shot.
     */
    private static void restoreClean(Minecraft mc) {
        if (cleanPending) {
            mc.options.hideGui = oldHide;
            cleanPending = false;
        }
        depthRequested = false;
        depthAttempted = false;
        pendingDepth = null;
        grabDepth = null;
    }

    /**
     * Reads the depth buffer once, after the world is drawn, during a requested clean capture; the
     * result may be null, which afterFrame reports.
     */
    private static void worldRendered(RenderLevelStageEvent event) {
        if (!depthRequested || !cleanPending || depthAttempted
                || event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            return;
        }
        depthAttempted = true;
        pendingDepth = DepthCapture.read(Minecraft.getInstance());
    }

    /**
     * AdvancedCapture and then Director can claim the frame by returning true, and nothing else
     * runs that frame.
     */
    private static void afterFrame(RenderFrameEvent.Post e) {
        Minecraft mc = Minecraft.getInstance();
        if (AdvancedCapture.afterFrame(mc)) return;
        if (Director.afterFrame(mc, recorder)) return;

        if (recorder.active()) {
            // Recording stops without the user's stop flag as soon as a screen opens or the world
            // is left.
            if (mc.screen == null && mc.level != null) recorder.frame(mc);
            else recorder.finish(false);
            return;
        }

        // Five shots spaced at least 350 ms apart: the first fires on the frame after the key, the
        // next no sooner than 350,000,000 ns later. The save messages are discarded.
        if (burstRemaining > 0 && mc.screen == null && mc.level != null && java.lang.System.nanoTime() >= burstNext) {
            burstRemaining--;
            burstNext = java.lang.System.nanoTime() + 350_000_000L;
            Screenshot.grab(mc.gameDirectory, mc.getMainRenderTarget(), message -> {});
        }

        if (!cleanPending) return;
        if (mc.screen != null || mc.level == null) {
            restoreClean(mc);
            return;
        }
        try {
            // Set before the grab so the ScreenshotEvent raised for this file can pick up the
            // depth map.
            grabDepth = depthRequested ? pendingDepth : null;
            Screenshot.grab(mc.gameDirectory, mc.getMainRenderTarget(), message ->
                    mc.execute(() -> { if (mc.player != null) mc.player.displayClientMessage(message, false); }));
            // pendingDepth stays null when the depth read failed or AFTER_LEVEL never ran while
            // the capture was pending.
            if (depthRequested && grabDepth == null) {
                notice("Depth unavailable: normal screenshot saved");
            }
        } catch (Exception ex) {
            notice("Clean capture failed");
        } finally {
            // Runs on success and failure, so hideGui is always restored and depth state cleared
            // after one attempt.
            restoreClean(mc);
        }
    }

    /**
     * On the first tick, the newest top-level screenshot is looked up on the IO executor. The
     * first entry from ShotFiles.list whose parent is the screenshots folder itself is used, and
     * errors yield null. The result is applied on the client thread only if no capture has set
     * latest meanwhile.
     */
    private static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (!initialized) {
            initialized = true;
            CompletableFuture.supplyAsync(() -> {
                try {
                    return ShotFiles.list(directory()).stream()
                            .filter(s -> s.path().getParent().equals(directory())).findFirst().orElse(null);
                } catch (Exception e) { return null; }
            }, ShotFiles.IO).thenAccept(s -> mc.execute(() -> { if (latest == null) latest = s; }));
        }
        // The preview texture is freed once the toast has expired.
        if (preview != null && java.lang.System.currentTimeMillis() > expires) { preview.close(); preview = null; }
        if (edit == null) return;

        // While a panorama or super-resolution capture runs, every click is drained and dropped so
        // presses don't queue up and fire when it ends.
        AdvancedCapture.check(mc);
        if (AdvancedCapture.active()) {
            while (panoKey.consumeClick()) {}
            while (superKey.consumeClick()) {}
            while (ghostKey.consumeClick()) {}
            while (rollKey.consumeClick()) {}
            while (presetKey.consumeClick()) {}
            while (record.consumeClick()) {}
            while (burst.consumeClick()) {}
            while (edit.consumeClick()) {}
            while (library.consumeClick()) {}
            while (copy.consumeClick()) {}
            while (capture.consumeClick()) {}
            while (photo.consumeClick()) {}
            while (clean.consumeClick()) {}
            while (zoomIn.consumeClick()) {}
            while (zoomOut.consumeClick()) {}
            while (depthKey.consumeClick()) {}
            while (cutoutKey.consumeClick()) {}
            while (panoKey.consumeClick()) {}
            while (superKey.consumeClick()) {}
            while (ghostKey.consumeClick()) {}
            while (rollKey.consumeClick()) {}
            while (presetKey.consumeClick()) {}
            while (keyframe.consumeClick()) {}
            while (directorPlay.consumeClick()) {}
            while (directorClear.consumeClick()) {}
            return;
        }

        Director.checkWorld(mc, recorder);

        // Play stops a running flyby. It starts one only when no recording, clean capture or burst
        // is running; Shift requests export, and a non-null result is shown as a notice.
        while (directorPlay.consumeClick()) {
            if (Director.active()) Director.stop(mc, recorder, true);
            else if (mc.screen == null && mc.level != null && !recorder.active()
                    && !cleanPending && burstRemaining == 0) {
                boolean export = Screen.hasShiftDown();
                String result = Director.start(mc, recorder, export);
                if (result != null) notice(result);
            }
        }
        while (keyframe.consumeClick()) {
            if (!Director.active() && !recorder.active() && mc.screen == null && mc.level != null) {
                notice(Director.add(mc));
            }
        }
        while (directorClear.consumeClick()) {
            if (!Director.active() && mc.screen == null) {
                Director.clear();
                notice("Flyby start cleared");
            }
        }

        // During a flyby, all remaining keys are drained, including record and burst, which are
        // handled below only when no flyby is active.
        if (Director.active()) {
            while (record.consumeClick()) {}
            while (burst.consumeClick()) {}
            while (edit.consumeClick()) {}
            while (library.consumeClick()) {}
            while (copy.consumeClick()) {}
            while (capture.consumeClick()) {}
            while (photo.consumeClick()) {}
            while (clean.consumeClick()) {}
            while (zoomIn.consumeClick()) {}
            while (zoomOut.consumeClick()) {}
            while (depthKey.consumeClick()) {}
            while (cutoutKey.consumeClick()) {}
            while (panoKey.consumeClick()) {}
            while (superKey.consumeClick()) {}
            while (ghostKey.consumeClick()) {}
            while (rollKey.consumeClick()) {}
            while (presetKey.consumeClick()) {}
            return;
        }

        // A user stop passes true to finish; stops forced by afterFrame pass false.
        while (record.consumeClick()) {
            if (recorder.active()) recorder.finish(true);
            else if (mc.screen == null && mc.level != null && !cleanPending && burstRemaining == 0) recorder.start();
        }
        while (burst.consumeClick()) {
            if (!recorder.active() && mc.screen == null && mc.level != null && !cleanPending) {
                // burstNext reset to 0 makes the first shot fire on the very next frame.
                burstRemaining = 5;
                burstNext = 0L;
            }
        }

        // While recording, other capture and UI keys are dropped.
        if (recorder.active()) {
            while (edit.consumeClick()) {}
            while (library.consumeClick()) {}
            while (copy.consumeClick()) {}
            while (capture.consumeClick()) {}
            while (photo.consumeClick()) {}
            while (clean.consumeClick()) {}
            while (zoomIn.consumeClick()) {}
            while (zoomOut.consumeClick()) {}
            while (depthKey.consumeClick()) {}
            while (cutoutKey.consumeClick()) {}
            while (panoKey.consumeClick()) {}
            while (superKey.consumeClick()) {}
            while (ghostKey.consumeClick()) {}
            while (rollKey.consumeClick()) {}
            while (presetKey.consumeClick()) {}
            return;
        }

        // Leaving the world or opening a screen cancels any burst, exits photo mode and aborts a
        // clean capture. A clean capture also gives up after 3000 ms if afterFrame never grabbed.
        if (mc.level == null || mc.screen != null) burstRemaining = 0;
        if (mc.level == null || mc.screen != null) stopPhoto(mc);
        if (cleanPending && (mc.level == null || mc.screen != null
                || java.lang.System.currentTimeMillis() - cleanStarted > 3000)) restoreClean(mc);

        // Opens the editor on the latest shot, or the library when there is none; presses with a
        // screen already open are skipped.
        while (edit.consumeClick()) {
            if (mc.screen != null) continue;
            if (latest != null) mc.setScreen(new StudioScreen(latest, null));
            else mc.setScreen(new LibraryScreen());
        }
        while (library.consumeClick()) {
            if (mc.screen == null) mc.setScreen(new LibraryScreen());
        }
        while (copy.consumeClick()) {
            if (mc.screen != null) continue;
            if (latest != null) copy(latest);
            else notice("Take a screenshot with F2 first");
        }
        // Entering saves the current FOV for stopPhoto. In photo mode the bracket keys below then
        // step FOV by 5 within 30 to 110.
        while (photo.consumeClick()) {
            if (mc.screen != null || mc.level == null) continue;
            if (photoMode) stopPhoto(mc);
            else {
                savedFov = mc.options.fov().get();
                photoMode = true;
                notice("Photo mode enabled");
            }
        }
        while (presetKey.consumeClick()) {
            if (photoMode && mc.screen == null && mc.level != null) {
                int step = Screen.hasShiftDown() ? -1 : 1;
                // floorMod wraps in both directions. With four presets, N from -1 gives 0, and
                // Shift+N from -1 gives floorMod(-2, 4) = 2.
                photoPreset = Math.floorMod(
                        photoPreset + step, PHOTO_PRESETS.length);
                FilmLooks.Profile preset = PHOTO_PRESETS[photoPreset];
                mc.options.fov().set(preset.fov);
                notice(preset.title + " | FOV " + preset.fov + " | "
                        + preset.hint);
            }
        }
        while (zoomIn.consumeClick()) if (photoMode && mc.screen == null) mc.options.fov().set(Math.max(30, mc.options.fov().get() - 5));
        while (zoomOut.consumeClick()) if (photoMode && mc.screen == null) mc.options.fov().set(Math.min(110, mc.options.fov().get() + 5));
        while (ghostKey.consumeClick()) {
            if (mc.screen == null && mc.level != null) AdvancedCapture.toggleGhost(latest);
        }
        while (rollKey.consumeClick()) {
            if (photoMode && mc.screen == null) {
                AdvancedCapture.cycleRoll(Screen.hasShiftDown());
            }
        }
        while (panoKey.consumeClick()) {
            if (mc.screen == null && mc.level != null && !cleanPending
                    && burstRemaining == 0) {
                // true asks AdvancedCapture for a panorama; the super-resolution key below passes
                // false.
                AdvancedCapture.begin(mc, true);
            }
        }
        while (superKey.consumeClick()) {
            // The extra active check stops super-resolution from starting in the same tick as a
            // panorama begun just above.
            if (mc.screen == null && mc.level != null && !cleanPending
                    && burstRemaining == 0 && !AdvancedCapture.active()) {
                AdvancedCapture.begin(mc, false);
            }
        }
        // Once a capture has begun this tick, the remaining keys are left in place, and the next
        // tick's drain drops them.
        if (AdvancedCapture.active()) return;
        while (cutoutKey.consumeClick()) {
            if (mc.screen != null || mc.level == null || cleanPending
                    || recorder.active() || burstRemaining != 0) continue;
            // Only a living, alive and non-invisible entity under the crosshair opens the cutout
            // screen.
            if (mc.crosshairPickEntity instanceof LivingEntity target
                    && target.isAlive() && !target.isInvisible()) {
                mc.setScreen(new EntityCutoutScreen(target));
            } else notice("Aim at a visible living entity");
        }
        while (depthKey.consumeClick()) {
            if (mc.screen == null && mc.level != null && !cleanPending
                    && burstRemaining == 0) {
                // Depth state is reset before beginClean so worldRendered makes a fresh read for
                // this capture.
                depthRequested = true;
                depthAttempted = false;
                pendingDepth = null;
                beginClean(mc);
            }
        }
        while (clean.consumeClick()) if (mc.screen == null && mc.level != null) beginClean(mc);
        while (capture.consumeClick()) {
            if (mc.screen != null || mc.level == null) continue;
            // Opens a 5000 ms window; captured copies the first screenshot saved inside it and
            // zeroes the window.
            copyUntil = java.lang.System.currentTimeMillis() + 5_000L;
            Screenshot.grab(mc.gameDirectory, mc.getMainRenderTarget(), message ->
                    mc.execute(() -> { if (mc.player != null) mc.player.displayClientMessage(message, false); }));
        }
    }

    /**
     * File reading and clipboard copy run on the IO executor; any failure is rethrown so
     * whenComplete sees an error, and the notice is posted on the client thread.
     */
    private static void copy(ShotFiles.Shot shot) {
        CompletableFuture.runAsync(() -> {
            try { ShotFiles.copyImage(ShotFiles.read(shot.path(), 0)); }
            catch (Exception e) { throw new RuntimeException(e); }
        }, ShotFiles.IO).whenComplete((v, error) -> Minecraft.getInstance().execute(
                () -> notice(error == null ? "Copied to clipboard" : "Clipboard unavailable")));
    }

    /**
     * Returns null without a world, a player or an initialized camera. Otherwise it records
     * dimension, camera position and angles, FOV, day time, weather, hideGui and the current time.
     */
    private static WorldCapture.Scene sceneSnapshot(Minecraft mc) {
        if (mc.level == null || mc.player == null) return null;
        Camera cam = mc.gameRenderer.getMainCamera();
        if (!cam.isInitialized()) return null;
        Vec3 p = cam.getPosition();
        return new WorldCapture.Scene(mc.level.dimension().location().toString(),
                p.x, p.y, p.z, cam.getYRot(), cam.getXRot(),
                mc.options.fov().get(), mc.level.getDayTime(), mc.level.isRaining(),
                mc.level.isThundering(), mc.options.hideGui, java.lang.System.currentTimeMillis());
    }

    /**
     * Canceled events are ignored. The depth map and auto-copy flag are read immediately, because
     * the clean grab clears grabDepth and later captures reuse copyUntil.
     */
    private static void captured(ScreenshotEvent e) {
        if (e.isCanceled()) return;
        Path path = e.getScreenshotFile().toPath();
        DepthMap capturedDepth = grabDepth;
        boolean auto = java.lang.System.currentTimeMillis() < copyUntil;
        if (auto) copyUntil = 0L;
        Minecraft mc = Minecraft.getInstance();
        mc.execute(() -> {
            // Each capture takes a new token. Only the newest one may replace latest and the
            // preview, though an older capture's auto-copy still runs.
            long token = ++requestId;
            WorldCapture.Scene scene = sceneSnapshot(mc);
            CompletableFuture.supplyAsync(() -> {
                long last = -1;
                // Polls the file up to 80 times at 100 ms, about 8 s. It is read once two reads in
                // a row give the same nonzero size, for example sizes 0, 120000 and 120000 trigger
                // the read on the third try. The scene and depth sidecars are written then, and
                // their failures are ignored.
                for (int i = 0; i < 80; i++) {
                    try {
                        long size = Files.size(path);
                        if (size > 0 && size == last) {
                            BufferedImage image = ShotFiles.read(path, 384);
                            if (scene != null) try { WorldCapture.save(path, scene); } catch (Exception ignored) {}
                            if (capturedDepth != null) try { capturedDepth.save(path); } catch (Exception ignored) {}
                            return image;
                        }
                        last = size;
                    } catch (Exception ignored) {}
                    // Interruption restores the flag and gives up with null, which skips the
                    // update.
                    try { Thread.sleep(100L); } catch (InterruptedException ex) { Thread.currentThread().interrupt(); return null; }
                }
                return null;
            }, ShotFiles.IO).whenComplete((image, error) -> mc.execute(() -> {
                if (image == null || error != null) return;
                ShotFiles.Shot shot = new ShotFiles.Shot(path, java.lang.System.currentTimeMillis());
                if (auto) copy(shot);
                if (token != requestId) return;
                latest = shot;
                try {
                    // The new texture is built before the old one is closed, so a failing
                    // constructor keeps the old preview and falls back to a plain notice.
                    StudioTexture next = new StudioTexture(image);
                    if (preview != null) preview.close();
                    preview = next;
                    notice(auto ? "Captured / copying..."
                            : capturedDepth != null ? "Depth screenshot saved"
                                    : "Screenshot saved");
                }
                catch (Exception ex) { notice("Screenshot saved"); }
            }));
        });
    }

    private static void hud(RenderGuiEvent.Post e) {
        Minecraft mc = Minecraft.getInstance();
        // Nothing is drawn while a screen is open, the GUI is hidden or any capture is running, so
        // the overlay never ends up in captured frames.
        if (mc.screen != null || mc.options.hideGui || cleanPending || edit == null || recorder.active()
                || burstRemaining > 0 || AdvancedCapture.active()) return;
        GuiGraphics g = e.getGuiGraphics();
        int sw = mc.getWindow().getGuiScaledWidth(), sh = mc.getWindow().getGuiScaledHeight();
        AdvancedCapture.drawGhost(g, sw, sh);
        if (photoMode) {
            if (preferences().number("photo.grid", 1, 0, 1) == 1) {
                // Rule-of-thirds grid: with a scaled width of 480, vertical lines fall at x = 160
                // and 320.
                for (int i = 1; i <= 2; i++) {
                    StudioUi.box(g, sw * i / 3, 0, 1, sh, 0x55FFFFFF);
                    StudioUi.box(g, 0, sh * i / 3, sw, 1, 0x55FFFFFF);
                }
            }
            String info = "PHOTO  |  FOV " + mc.options.fov().get() + "  |  "
                    + zoomIn.getTranslatedKeyMessage().getString() + "/"
                    + zoomOut.getTranslatedKeyMessage().getString() + " Zoom  |  "
                    + clean.getTranslatedKeyMessage().getString() + " Clean shot  |  "
                    + photo.getTranslatedKeyMessage().getString() + " Exit | Roll "
                    + AdvancedCapture.roll() + " deg | "
                    + presetKey.getTranslatedKeyMessage().getString() + " Preset";
            StudioUi.box(g, 0, 0, sw, 14, 0xC8182028);
            StudioUi.label(g, mc.font, info, 5, 3, sw - 10, StudioUi.TEXT);
        }
        // The preset bar sits just under the photo bar, at y 15 to 29.
        if (photoMode && photoPreset >= 0) {
            FilmLooks.Profile preset = PHOTO_PRESETS[photoPreset];
            StudioUi.box(g, 0, 15, sw, 14, 0xC8182028);
            StudioUi.label(g, mc.font, preset.title + " | " + preset.hint,
                    5, 18, sw - 10, StudioUi.TEXT);
        }
        if (Director.count() > 0) {
            String banner = "FLYBY: start saved | "
                    + keyframe.getTranslatedKeyMessage().getString() + " Set start | "
                    + directorPlay.getTranslatedKeyMessage().getString() + " Play | Shift+Play GIF | "
                    + directorClear.getTranslatedKeyMessage().getString() + " Clear";
            // The flyby banner moves below both photo bars when photo mode is on.
            int y = photoMode ? 29 : 1;
            StudioUi.box(g, 0, y, sw, 14, 0xC8182028);
            StudioUi.label(g, mc.font, banner, 5, y + 3, sw - 10, StudioUi.TEXT);
        }
        // The toast shows only when hud.enabled is 1 and expires has not passed.
        if (preferences().number("hud.enabled", 1, 0, 1) == 0 || java.lang.System.currentTimeMillis() >= expires) return;

        // Width is capped to fit the screen with margins. The image height follows the preview's
        // aspect ratio, capped at 82: a 1920x1080 preview at width 168 gives 94, capped to 82, so
        // h is 112.
        int w = Math.max(1, Math.min(preferences().number("hud.width", 168, 100, 260), sw - 12));
        int imageH = preview == null ? 0
                : Math.min(82, Math.max(1, (int) ((double) (w * preview.height) / preview.width)));
        int h = imageH + 30;
        int corner = preferences().number("hud.corner", 0, 0, 3);
        // Corner 0 is bottom-right, 1 bottom-left, 2 top-right and 3 top-left.
        int x = corner == 1 || corner == 3 ? 8 : sw - w - 8;
        int y = corner >= 2 ? 18 : sh - h - 8;
        // During the first 160 ms the toast starts 20 px lower and slides up: at age 80 ms the
        // offset is (160 - 80) / 8 = 10.
        int slide = (int) (Math.max(0L, 160L - (java.lang.System.currentTimeMillis() - created)) / 8L);
        y += slide;
        StudioUi.box(g, x, y, w, h, 0xEE19212B);
        StudioUi.box(g, x, y, w, 2, StudioUi.ACCENT);
        if (preview != null) {
            // The preview is scaled to fit inside (w - 6) by (imageH - 3) and centered
            // horizontally.
            double scale = Math.min((double) (w - 6) / preview.width, (double) (imageH - 3) / preview.height);
            int dw = Math.max(1, (int) (preview.width * scale)), dh = Math.max(1, (int) (preview.height * scale));
            preview.draw(g, x + (w - dw) / 2, y + 3, dw, dh);
        }
        StudioUi.label(g, mc.font, toast, x+5, y + imageH + 4, w-10, StudioUi.TEXT);
        String hint = edit.getTranslatedKeyMessage().getString() + " Edit  "
                + copy.getTranslatedKeyMessage().getString() + " Copy  "
                + library.getTranslatedKeyMessage().getString() + " Library";
        StudioUi.label(g, mc.font, hint, x + 5, y + imageH + 16, w-10, StudioUi.MUTED);
        long age = java.lang.System.currentTimeMillis() - created;
        // A white flash fades from alpha 65 to 0 over the first 120 ms after a new preview: at age
        // 60 ms alpha is 32.
        if (preview != null && age < 120
                && preferences().number("hud.flash", 1, 0, 1) == 1) {
            int alpha = (int) (65.0 * (1.0 - age / 120.0));
            g.fill(0, 0, sw, sh, (alpha << 24) | 0xFFFFFF);
        }
    }
}
