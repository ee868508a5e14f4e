/*
 * Records short clips for GIF export. start resets the buffer, and frame is called repeatedly and
 * keeps at most one downscaled copy every 100 ms. finish stops recording and, when asked, opens
 * ClipScreen with the frames on the client thread. Recording stops by itself at 8 seconds, 80
 * frames, a frame-size change, 24 million stored pixels or a read failure.
 */
package com.zalvelor.screenshotmanager.client;

import com.zalvelor.screenshotmanager.core.ClipCodec;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;

/** Samples bounded, downscaled frames for GIF clips at 10 FPS. */
final class ClipRecorder {
    private final List<ClipCodec.Frame> frames = new ArrayList<>();
    /**
     * start is the nanoTime origin, next is the earliest time another frame may be sampled, and
     * pixels is the running total of stored pixels.
     */
    private long start, next, pixels;
    private boolean recording;

    boolean active() {
        return recording;
    }

    void start() {
        frames.clear();
        pixels = 0;
        start = System.nanoTime();
        next = start;
        recording = true;
    }

    /**
     * Frames are shrunk so the longer side is at most 640 and are never enlarged: 1920x1080 gives
     * scale 1/3 and 640x360. Timestamps are milliseconds since start.
     */
    void frame(Minecraft mc) {
        if (!recording) return;
        long now = System.nanoTime();
        if (now - start >= 8_000_000_000L || frames.size() >= 80) {
            finish(true);
            return;
        }
        if (now < next) return;
        next = now + 100_000_000L;
        try (var shot = Screenshot.takeScreenshot(mc.getMainRenderTarget())) {
            int fw = shot.getWidth(), fh = shot.getHeight(), w, h;
            double scale = Math.min(1, 640d / Math.max(fw, fh));
            w = Math.max(1, (int) (fw * scale));
            h = Math.max(1, (int) (fh * scale));
            // Every frame must match the first frame's size, so a window resize ends the clip.
            if (!frames.isEmpty() && (frames.getFirst().image().getWidth() != w || frames.getFirst().image().getHeight() != h)) {
                finish(true);
                return;
            }
            if (pixels + (long) w * h > 24_000_000L) {
                finish(true);
                return;
            }
            var out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            int[] line = new int[w];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int c = shot.getPixelRGBA(Math.min(fw - 1, x * fw / w), Math.min(fh - 1, y * fh / h));
                    // Swaps the red and blue channels and forces full opacity, as
                    // AdvancedCapture.read does.
                    line[x] = 0xFF000000 | (c & 0xFF00) | ((c & 0xFF) << 16) | ((c >>> 16) & 0xFF);
                }
                out.setRGB(0, y, w, 1, line, 0, w);
            }
            frames.add(new ClipCodec.Frame(out, (now - start) / 1_000_000L));
            pixels += (long) w * h;
        } catch (Exception ignored) {
            finish(true);
        }
    }

    /**
     * Does nothing when not recording. The list is copied before clearing, and no screen opens if
     * the clip is empty or another screen is showing when the task runs.
     */
    void finish(boolean open) {
        if (!recording) return;
        recording = false;
        var result = List.copyOf(frames);
        frames.clear();
        pixels = 0;
        if (open && !result.isEmpty())
            Minecraft.getInstance().execute(() -> {
                if (Minecraft.getInstance().screen == null) Minecraft.getInstance().setScreen(new ClipScreen(result));
            });
    }
}
