/*
 * Previews recorded frames and lets the user trim them to a start and end, pick frame rate, size
 * and byte budget, and export a GIF through ClipCodec.save. render draws the preview and timeline
 * and rebuilds the button hit list on every frame, and mouseClicked tests clicks against that
 * list. Clicks and drags on the timeline strip seek to a frame. Export runs on the ShotFiles.IO
 * executor and reports back on the client thread. removed releases the preview texture and marks
 * the screen closed, so a late result leaves the status unchanged.
 */
package com.zalvelor.screenshotmanager.client;

import com.zalvelor.screenshotmanager.core.ClipCodec;
import com.zalvelor.screenshotmanager.core.ShotFiles;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

final class ClipScreen extends StudioBaseScreen {
    private final List<ClipCodec.Frame> frames;
    /**
     * Button areas from the last render; mouseClicked copies the list before running any action.
     */
    private final List<StudioUi.Hit> hits = new ArrayList<>();
    /**
     * first and last are the inclusive trim bounds, index is the shown frame, displayed is the
     * frame whose texture is loaded (-1 forces a reload), and budget is in KB.
     */
    private int first, last, index, fps = 10, side = 640, budget = 1990, displayed = -1;
    private boolean playing, busy;
    // Cleared in removed() so a finishing export no longer updates this screen's status.
    private boolean alive;
    /**
     * nanoTime at which playback moves to the next frame.
     */
    private long next;
    private StudioTexture texture;
    private String status = "Drag or click timeline; set start / end, then export";

    /**
     * ClipRecorder.finish opens this only with a non-empty list, so last starts at 0 or more.
     */
    ClipScreen(List<ClipCodec.Frame> frames) {
        super(Component.literal("GIF Studio"));
        this.frames = frames;
        this.last = frames.size() - 1;
    }

    @Override
    protected void init() {
        // Re-set on every init because removed clears it.
        alive = true;
    }

    private void button(GuiGraphics g, String name, int x, int y, int w, int h, int mx, int my, boolean active, Runnable action) {
        StudioUi.button(g, font, name, x, y, w, h, mx, my, active);
        hits.add(new StudioUi.Hit(x, y, w, h, action));
    }

    /**
     * Clamps to the whole clip rather than the trim range, and stops playback.
     */
    private void seek(int i) {
        index = Math.max(0, Math.min(frames.size() - 1, i));
        playing = false;
    }

    /**
     * busy blocks a second export. Settings are copied into locals so button presses during
     * encoding cannot change the running export. The end is passed exclusive (last + 1) and the
     * budget in bytes, so 1990 KB becomes 1,990,000. On failure the message of one cause level
     * below the reported error is shown.
     */
    private void export() {
        if (busy) return;
        busy = true;
        playing = false;
        status = "Encoding GIF...";
        int a = first, b = last + 1, f = fps, s = side, k = budget;
        CompletableFuture.supplyAsync(() -> {
            try {
                return ClipCodec.save(StudioClient.directory().resolve("clips"), frames, a, b, f, s, k * 1000L);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, ShotFiles.IO).whenComplete((result, error) -> Minecraft.getInstance().execute(() -> {
            busy = false;
            if (!alive) return;
            if (error == null)
                status = "Saved " + result.width() + "x" + result.height() + " / " + result.frames()
                        + " frames / " + result.bytes() / 1000 + " KB";
            else {
                var cause = error.getCause() == null ? error : error.getCause();
                status = "GIF export failed: " + cause.getMessage();
            }
        }));
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float dt) {
        hits.clear();
        StudioUi.box(g, 0, 0, width, height, StudioUi.BG);
        g.drawString(font, "GIF STUDIO", 8, 9, StudioUi.ACCENT, false);
        StudioUi.label(g, font, frames.size() + " captured frames", 95, 9, width - 102, StudioUi.MUTED);
        // Playback steps one frame every 100 ms whatever FPS is chosen, and loops from last back
        // to first.
        if (playing && System.nanoTime() >= next) {
            index = index >= last ? first : index + 1;
            next = System.nanoTime() + 100_000_000L;
        }
        // The texture is rebuilt only when the shown frame changes, and the old one is closed
        // first.
        if (index != displayed) {
            if (texture != null) texture.close();
            texture = new StudioTexture(frames.get(index).image());
            displayed = index;
        }
        // The preview fits within width minus 20 and the height above the controls, at least 8
        // pixels.
        int preview = Math.max(8, height - 126);
        double ratio = Math.min((width - 20d) / texture.width, preview / (double) texture.height);
        int w = Math.max(1, (int) (texture.width * ratio)), h = Math.max(1, (int) (texture.height * ratio));
        texture.draw(g, (width - w) / 2, 22 + (preview - h) / 2, w, h);
        int t = height - 101, bar = Math.max(1, width - 20), steps = Math.max(1, frames.size() - 1);
        StudioUi.box(g, 10, t, bar, 12, StudioUi.EDGE);
        // The start maps over frames-1 steps and the end over the frame count, so with 80 frames
        // on a 320-pixel bar a full trim spans 0 to 320.
        int start = first * bar / steps, end = (last + 1) * bar / Math.max(1, frames.size());
        StudioUi.box(g, 10 + start, t, Math.max(1, end - start), 12, StudioUi.ACTIVE);
        // Playhead, kept 2 pixels inside the bar's right edge.
        StudioUi.box(g, 10 + Math.min(bar - 2, index * bar / steps), t - 2, 2, 16, StudioUi.ACCENT);
        g.drawCenteredString(font, "Frame " + (index + 1) + " | Trim " + (first + 1) + "-" + (last + 1), width / 2, t - 12, StudioUi.TEXT);
        int bw = Math.max(1, (width - 12) / 5);
        button(g, "<", 6, t + 17, bw - 2, 16, mx, my, false, () -> seek(index - 1));
        button(g, playing ? "Pause" : "Play", 6 + bw, t + 17, bw - 2, 16, mx, my, playing, () -> {
            playing = !playing;
            // Starting play outside the trim jumps to its start, and next = 0 makes the first step
            // immediate.
            if (index < first || index > last) index = first;
            next = 0;
        });
        button(g, ">", 6 + 2 * bw, t + 17, bw - 2, 16, mx, my, false, () -> seek(index + 1));
        // The start can never pass the end and the end can never come before the start.
        button(g, "Set start", 6 + 3 * bw, t + 17, bw - 2, 16, mx, my, false, () -> first = Math.min(index, last));
        button(g, "Set end", 6 + 4 * bw, t + 17, bw - 2, 16, mx, my, false, () -> last = Math.max(index, first));
        // The buttons cycle FPS 10, 8, 5; size 640, 480, 320; and budget 1990, 1000, 500, 5000 KB.
        button(g, "FPS " + fps, 6, t + 36, bw - 2, 16, mx, my, false,
                () -> fps = fps == 10 ? 8 : fps == 8 ? 5 : 10);
        button(g, side + " px", 6 + bw, t + 36, bw - 2, 16, mx, my, false,
                () -> side = side == 640 ? 480 : side == 480 ? 320 : 640);
        button(g, budget + " KB", 6 + 2 * bw, t + 36, bw - 2, 16, mx, my, false,
                () -> budget = budget == 1990 ? 1000 : budget == 1000 ? 500 : budget == 500 ? 5000 : 1990);
        button(g, "Reset trim", 6 + 3 * bw, t + 36, bw - 2, 16, mx, my, false,
                () -> {
                    first = 0;
                    last = frames.size() - 1;
                });
        button(g, busy ? "Encoding" : "Export GIF", 6 + 4 * bw, t + 36, bw - 2, 16, mx, my, false, this::export);
        StudioUi.label(g, font, status, 8, height - 18, width - 16, StudioUi.MUTED);
    }

    @Override
    public boolean mouseClicked(double x, double y, int button) {
        if (button == 0) {
            for (var h : List.copyOf(hits))
                if (h.contains(x, y)) {
                    h.action().run();
                    return true;
                }
            // The clickable strip runs from height-104 to height-87, a little wider than the bar
            // drawn at height-101.
            int t = height - 104;
            if (y >= t && y <= t + 17) {
                // Maps x to a frame, where x=10 is the first frame and width-10 is the last. With
                // width 340 and 80 frames, x=170 gives 39.5, which rounds to 40.
                seek((int) Math.round((x - 10) / Math.max(1, width - 20) * (frames.size() - 1)));
                return true;
            }
        }
        return super.mouseClicked(x, y, button);
    }

    @Override
    public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
        int t = height - 104;
        if (button == 0 && y >= t && y <= t + 17) {
            seek((int) Math.round((x - 10) / Math.max(1, width - 20) * (frames.size() - 1)));
            return true;
        }
        return super.mouseDragged(x, y, button, dx, dy);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void removed() {
        alive = false;
        playing = false;
        if (texture != null) {
            texture.close();
            texture = null;
        }
        displayed = -1;
    }
}
