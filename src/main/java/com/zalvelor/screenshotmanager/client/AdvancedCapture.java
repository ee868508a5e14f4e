/*
 * Runs two multi-frame captures, a six-face panorama (mode 1) and a single doubled-resolution shot
 * (mode 2), and also keeps a fixed camera roll and a translucent "ghost" overlay of an earlier
 * shot. begin snapshots the camera, hides the GUI and sets the mode. The caller then feeds in
 * viewport and frame events: angles and fov steer the camera, beforeFrame enlarges the framebuffer
 * for mode 2, and afterFrame reads pixels and advances the state. finish restores the framebuffer
 * size and GUI flag and clears the capture state, and save encodes on the ShotFiles.IO executor
 * before reporting back on the client thread. All state is static and shared by these calls.
 */
package com.zalvelor.screenshotmanager.client;

import com.zalvelor.screenshotmanager.core.CameraTrack;
import com.zalvelor.screenshotmanager.core.CreatorExport;
import com.zalvelor.screenshotmanager.core.Panorama;
import com.zalvelor.screenshotmanager.core.ShotFiles;
import com.mojang.blaze3d.systems.RenderSystem;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.lwjgl.opengl.GL11;

/** Panorama and 2x resolution capture, camera roll and the ghost shot overlay. */
public final class AdvancedCapture {
    /**
     * 0 when idle, 1 while capturing a panorama, 2 while capturing at double resolution; active()
     * compares it with 0.
     */
    private static int mode;
    /**
     * Current panorama face, 0 to 5, used as the index into Panorama.YAW and Panorama.PITCH.
     */
    private static int face;
    /**
     * Frames counted on the current face; afterFrame reads the face only when this reaches 3, then
     * resets it.
     */
    private static int settle;
    /**
     * oldW and oldH hold the framebuffer size before the 2x resize, and finish puts it back.
     */
    private static int oldW;
    private static int oldH;
    /**
     * Extra camera roll in degrees, moved in steps of 5 and kept within -45..45.
     */
    private static int roll;
    /**
     * nanoTime at begin; check aborts any capture older than 12 seconds.
     */
    private static long started;
    /**
     * Bumped on every toggle and when the world unloads, so a ghost load that finishes after a
     * newer toggle is discarded.
     */
    private static long ghostEpoch;
    /**
     * hideGui value from before begin, restored by finish.
     */
    private static boolean oldHide;
    /**
     * True once beforeFrame has doubled the framebuffer; finish shrinks it back only when this is
     * set.
     */
    private static boolean resized;
    /**
     * Level the capture began in; any other level aborts it.
     */
    private static ClientLevel world;
    /**
     * Camera position and angles at begin; every panorama face is rendered from this point.
     */
    private static CameraTrack.Pose origin;
    private static final List<BufferedImage> faces = new ArrayList<>();
    /**
     * Texture of the overlaid shot, or null while the overlay is off.
     */
    private static StudioTexture ghost;

    private AdvancedCapture() {
    }

    static boolean active() {
        return mode != 0;
    }

    static int roll() {
        return roll;
    }

    static void resetRoll() {
        roll = 0;
    }

    /**
     * Wraps instead of clamping: a forward step from 45 gives 50, which becomes -45; a reverse
     * step from -45 gives -50, which becomes 45.
     */
    static void cycleRoll(boolean reverse) {
        roll += reverse ? -5 : 5;
        if (roll > 45) roll = -45;
        if (roll < -45) roll = 45;
        StudioClient.notice("Camera roll " + roll + " degrees");
    }

    /**
     * In a panorama the camera is pinned to the current face's pose with zero roll. Otherwise a
     * Director pose, if any, is applied, and the user roll is added to whatever roll the event
     * already carries.
     */
    static void angles(ViewportEvent.ComputeCameraAngles e) {
        var pose = mode == 1 ? panoramaPose() : Director.currentPose();
        if (pose != null) {
            e.setYaw(pose.yaw());
            e.setPitch(pose.pitch());
            e.getCamera().setPosition(pose.x(), pose.y(), pose.z());
        }
        if (mode == 1) {
            e.setRoll(0);
        } else if (roll != 0) {
            e.setRoll(e.getRoll() + roll);
        }
    }

    static void fov(ViewportEvent.ComputeFov e) {
        // Each face spans 90 degrees, so the six faces tile a cube.
        if (mode == 1) e.setFOV(90D);
    }

    /**
     * Turns a visible overlay off; otherwise reads the shot through ShotFiles.read with 1024 on
     * the IO executor and builds the texture on the client thread. The token taken before the load
     * must still equal ghostEpoch on return, so a second toggle or a world unload during loading
     * cancels it. A failed read gives null and is dropped without a notice.
     */
    static void toggleGhost(ShotFiles.Shot shot) {
        var token = ++ghostEpoch;
        if (ghost != null) {
            ghost.close();
            ghost = null;
            StudioClient.notice("Ghost shot off");
            return;
        }
        if (shot == null) {
            StudioClient.notice("Take a screenshot first");
            return;
        }
        CompletableFuture.supplyAsync(() -> {
            try {
                return ShotFiles.read(shot.path(), 1024);
            } catch (Exception e) {
                return null;
            }
        }, ShotFiles.IO).thenAccept(img -> Minecraft.getInstance().execute(() -> {
            if (token != ghostEpoch || img == null || Minecraft.getInstance().level == null) return;
            ghost = new StudioTexture(img);
            StudioClient.notice("Ghost shot on / G off");
        }));
    }

    /**
     * Draws the ghost at 34% opacity, fitted and centred, and skips it during a capture. Example:
     * a 1024x576 ghost on an 854x480 screen gives scale min(0.834, 0.833) = 0.833, so 853x480
     * drawn at x=0. The shader colour is saved first and restored in finally so that later GUI
     * drawing is not left translucent.
     */
    static void drawGhost(GuiGraphics g, int w, int h) {
        if (ghost == null || active()) return;
        var old = RenderSystem.getShaderColor().clone();
        try {
            g.setColor(1, 1, 1, .34f);
            var scale = Math.min(w / (double) ghost.width, h / (double) ghost.height);
            var dw = (int) (ghost.width * scale);
            var dh = (int) (ghost.height * scale);
            ghost.draw(g, (w - dw) / 2, (h - dh) / 2, dw, dh);
            g.flush();
        } finally {
            g.setColor(old[0], old[1], old[2], old[3]);
        }
    }

    /**
     * Ignored while a capture runs, outside a world or with a screen open. 2x capture is refused
     * when Iris is loaded, and a panorama needs width at least equal to height. The pose is
     * snapshotted and the GUI hidden before mode is set, so the next frame's events see a complete
     * state.
     */
    static void begin(Minecraft mc, boolean panorama) {
        if (active() || mc.level == null || mc.player == null || mc.screen != null) return;
        if (!panorama && ModList.get().isLoaded("iris")) {
            StudioClient.notice("2x capture unavailable while Iris is installed");
            return;
        }
        var cam = mc.gameRenderer.getMainCamera();
        if (!cam.isInitialized()) return;
        if (panorama && mc.getWindow().getWidth() < mc.getWindow().getHeight()) {
            StudioClient.notice("Panorama requires a landscape viewport");
            return;
        }
        var pos = cam.getPosition();
        origin = new CameraTrack.Pose(pos.x, pos.y, pos.z, cam.getYRot(), cam.getXRot());
        world = mc.level;
        oldHide = mc.options.hideGui;
        mc.options.hideGui = true;
        mode = panorama ? 1 : 2;
        settle = 0;
        face = 0;
        faces.clear();
        started = System.nanoTime();
    }

    /**
     * Returns null outside panorama mode, and angles then applies no pose override.
     */
    public static CameraTrack.Pose panoramaPose() {
        return mode == 1 && origin != null
                ? new CameraTrack.Pose(origin.x(), origin.y(), origin.z(), Panorama.YAW[face], Panorama.PITCH[face])
                : null;
    }

    /**
     * Acts once per 2x capture, before the frame renders, by doubling the main target and the
     * renderer so the frame is drawn at twice the size. Aborts if either doubled side exceeds
     * GL_MAX_TEXTURE_SIZE or the doubled image exceeds 16 million pixels: 2560x1440 gives
     * 14,745,600 and passes, while 3840x2160 gives 33,177,600 and is refused.
     */
    static void beforeFrame(RenderFrameEvent.Pre e) {
        if (mode != 2 || resized) return;
        var mc = Minecraft.getInstance();
        var target = mc.getMainRenderTarget();
        oldW = target.width;
        oldH = target.height;
        var max = GL11.glGetInteger(GL11.GL_MAX_TEXTURE_SIZE);
        if (oldW * 2 > max || oldH * 2 > max || (long) oldW * oldH * 4L > 16_000_000L) {
            finish(mc);
            StudioClient.notice("2x capture exceeds 16 MP / GPU limit");
            return;
        }
        try {
            // Set before resizing so that finish restores the old size even if a later resize step
            // throws.
            resized = true;
            target.resize(oldW * 2, oldH * 2, Minecraft.ON_OSX);
            mc.gameRenderer.resize(oldW * 2, oldH * 2);
            target.bindWrite(true);
        } catch (RuntimeException failure) {
            finish(mc);
            StudioClient.notice("2x framebuffer unavailable");
        }
    }

    /**
     * Copies the main target into an RGB image. With square set, it takes the centred square and
     * samples it nearest-neighbour down to at most 1024 a side. For a 1920x1080 frame, side is
     * 1080, the output is 1024, and source x = 420 + x*1080/1024.
     */
    private static BufferedImage read(Minecraft mc, boolean square) {
        try (var image = Screenshot.takeScreenshot(mc.getMainRenderTarget())) {
            final int width = image.getWidth(), height = image.getHeight(), side = Math.min(width, height);
            final int outW = square ? Math.min(side, 1024) : width;
            final int outH = square ? outW : height;

            BufferedImage out = new BufferedImage(outW, outH, BufferedImage.TYPE_INT_RGB);
            int[] row = new int[outW];

            for (int y = 0; y < outH; y++) {
                for (int x = 0; x < outW; x++) {
                    int ix = square ? (width - side) / 2 + x * side / outW : x,
                            iy = square ? (height - side) / 2 + y * side / outH : y;

                    // Swap the red and blue channels of the RGBA pixel and force full opacity.
                    int c = image.getPixelRGBA(ix, iy);
                    row[x] = 0xFF000000 | (c & 0x00FF00) | ((c & 0x0000FF) << 16)
                            | ((c >>> 16) & 0x0000FF);
                }

                out.setRGB(0, y, outW, 1, row, 0, outW);
            }
            return out;
        }
    }

    /**
     * Returns true while a capture owns the frame. A level change or an opened screen aborts it.
     * Mode 2 reads the doubled frame, restores the size, then saves. Mode 1 reads each face as a
     * square on its third frame and saves after the sixth.
     */
    static boolean afterFrame(Minecraft mc) {
        if (!active()) return false;
        if (mc.level != world || mc.screen != null) {
            finish(mc);
            return true;
        }
        try {
            if (mode == 2) {
                if (!resized) {
                    finish(mc);
                    return true;
                }
                var img = read(mc, false);
                finish(mc);
                save(mc, img, null);
                return true;
            }
            if (++settle < 3) return true;
            settle = 0;
            faces.add(read(mc, true));
            face++;
            if (face >= 6) {
                // A copy is needed because finish clears faces before the async save uses them.
                var copy = List.copyOf(faces);
                finish(mc);
                save(mc, null, copy);
            }
        } catch (RuntimeException | LinkageError e) {
            finish(mc);
            StudioClient.notice("Advanced capture failed");
        }
        return true;
    }

    /**
     * Drops the ghost once no level is loaded and bumps ghostEpoch to cancel pending loads. Aborts
     * a capture on a world change, an open screen or 12 seconds since begin.
     */
    static void check(Minecraft mc) {
        if (mc.level == null && ghost != null) {
            ghost.close();
            ghost = null;
            ghostEpoch++;
        }
        if (active() && (mc.level != world || mc.screen != null || System.nanoTime() - started > 12_000_000_000L)) finish(mc);
    }

    /**
     * Does nothing when idle. The state reset sits in finally, so a failing resize still ends the
     * capture and restores hideGui.
     */
    private static void finish(Minecraft mc) {
        if (mode == 0) return;
        try {
            if (resized) {
                mc.getMainRenderTarget().resize(oldW, oldH, Minecraft.ON_OSX);
                mc.gameRenderer.resize(oldW, oldH);
            }
        } finally {
            resized = false;
            mode = 0;
            face = 0;
            faces.clear();
            world = null;
            origin = null;
            mc.options.hideGui = oldHide;
        }
    }

    /**
     * Exactly one of image and cube is given. Cube faces are stitched to width min(4096, 4 * face
     * width), so 1024-pixel faces give 4096 and 768-pixel faces give 3072. Checked exceptions are
     * wrapped so whenComplete sees them, and the outcome is reported on the client thread.
     */
    private static void save(Minecraft mc, BufferedImage image, List<BufferedImage> cube) {
        CompletableFuture.supplyAsync(() -> {
            try {
                var output = cube == null ? image : Panorama.stitch(cube, Math.min(4096, cube.getFirst().getWidth() * 4));
                return CreatorExport.save(StudioClient.directory().resolve("edited"), output, false, 100, 0, 0L);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, ShotFiles.IO).whenComplete((p, e) -> mc.execute(() -> {
            if (e == null) StudioClient.captureSaved(p);
            else StudioClient.notice("Capture export failed");
        }));
    }
}
