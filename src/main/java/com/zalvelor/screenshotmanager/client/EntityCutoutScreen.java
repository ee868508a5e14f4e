/*
 * Shows a screen that, on its first frame, renders a living entity twice, once over black and once
 * over white, and reads back each render. SubjectMask turns the two renders into a transparent
 * cutout and a white outline. Both PNGs are written on ShotFiles.IO, and the result returns to the
 * client thread through client.execute. There it opens a StudioScreen on the cutout, or sets a
 * failure status. alive and the current-screen check drop results that arrive after the screen has
 * closed.
 */
package com.zalvelor.screenshotmanager.client;

import com.zalvelor.screenshotmanager.core.ShotFiles;
import com.zalvelor.screenshotmanager.core.SubjectMask;
import com.mojang.blaze3d.platform.GlConst;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;

final class EntityCutoutScreen extends StudioBaseScreen {
    private final LivingEntity subject;
    /**
     * captured limits capture to the first render call, and alive is cleared by removed so late
     * callbacks are ignored.
     */
    private boolean captured, alive = true;
    private String status = "Rendering entity portrait...";

    EntityCutoutScreen(LivingEntity subject) {
        super(Component.literal("Entity Cutout"));
        this.subject = subject;
    }

    @Override public boolean isPauseScreen() { return false; }
    @Override public void removed() { alive = false; }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float delta) {
        Minecraft client = Minecraft.getInstance();
        // Capture runs inside render because pass draws into and reads back the live framebuffer.
        if (!captured) {
            captured = true;
            try {
                if (subject.isRemoved() || !subject.isAlive()) {
                    throw new IllegalStateException("Entity no longer available");
                }
                // The entity's larger bounding-box side (at least 1) is fit to 57% of the smaller
                // screen side, with a floor of 12; for example, a 480-high screen and a 1.8-tall
                // entity give 152.
                int scale = Math.max(12, (int) (Math.min(width, height) * 0.57D / Math.max(1.0F,
                        Math.max(subject.getBbHeight(), subject.getBbWidth()))));
                BufferedImage black = pass(g, client, 0xFF000000, scale);
                BufferedImage white = pass(g, client, 0xFFFFFFFF, scale);
                status = "Extracting subject and outline...";
                CompletableFuture.supplyAsync(() -> {
                    try {
                        BufferedImage cutout = SubjectMask.extract(black, white);
                        // Outline thickness is about 1/130 of the cutout's longer side, clamped to
                        // 2..7, so a 1024-pixel cutout gets 7.
                        BufferedImage outline = SubjectMask.outline(cutout,
                                Math.max(2, Math.min(7, Math.max(cutout.getWidth(), cutout.getHeight()) / 130)),
                                0xFFFFFFFF);
                        Path dir = StudioClient.directory().resolve("edited");
                        Files.createDirectories(dir);
                        // Milliseconds plus six random UUID characters keep names apart when two
                        // cutouts finish within the same millisecond.
                        String id = "cutout_" + System.currentTimeMillis() + "_" + UUID.randomUUID()
                                .toString().substring(0, 6);
                        Path cutoutPath = dir.resolve(id + ".png");
                        Path outlinePath = dir.resolve(id + "_outline.png");
                        // ImageIO.write returns false when no writer exists for the format, so
                        // that is treated as an error too.
                        if (!ImageIO.write(cutout, "png", cutoutPath.toFile()) || !ImageIO.write(outline, "png",
                                outlinePath.toFile())) throw new IOException("PNG encoder unavailable");
                        return cutoutPath;
                    } catch (Exception e) {
                        // Wrapping lets checked exceptions complete the future exceptionally,
                        // which reaches the error branch below.
                        throw new RuntimeException(e);
                    }
                }, ShotFiles.IO).whenComplete((path, error) -> client.execute(() -> {
                    // Skips the result if the user has left this screen before the work finished.
                    if (!alive || client.screen != this) return;
                    if (error != null) {
                        status = "Could not isolate entity. Try with shaders disabled.";
                        return;
                    }
                    client.setScreen(new StudioScreen(new ShotFiles.Shot(path, System.currentTimeMillis()), null));
                }));
            } catch (RuntimeException | LinkageError e) {
                status = "Cutout unavailable. Try disabling shaders.";
            }
        }
        StudioUi.box(g, 0, 0, width, height, StudioUi.BG);
        g.drawCenteredString(font, "ENTITY CUTOUT", width / 2, height / 2 - 16, StudioUi.ACCENT);
        g.drawCenteredString(font, status, width / 2, height / 2 + 2, StudioUi.TEXT);
        g.drawCenteredString(font, "Escape to return", width / 2, height / 2 + 18, StudioUi.MUTED);
    }

    private BufferedImage pass(GuiGraphics g, Minecraft client, int background, int scale) {
        // Flushes pending draws, clears depth, and paints the background. Depth is cleared again
        // so the entity is not hidden behind the fill, then the entity is drawn and flushed before
        // the framebuffer is read.
        g.flush();
        RenderSystem.depthMask(true);
        RenderSystem.clear(GlConst.GL_DEPTH_BUFFER_BIT, Minecraft.ON_OSX);
        g.fill(0, 0, width, height, background);
        g.flush();
        RenderSystem.depthMask(true);
        RenderSystem.clear(GlConst.GL_DEPTH_BUFFER_BIT, Minecraft.ON_OSX);
        InventoryScreen.renderEntityInInventoryFollowsMouse(g, 2, 2, width - 2, height - 2, scale, 0.0F,
                width / 2.0F - 15.0F, height / 2.0F, subject);
        g.flush();
        try (NativeImage shot = Screenshot.takeScreenshot(client.getMainRenderTarget())) {
            int sw = shot.getWidth(), sh = shot.getHeight();
            // Nearest-neighbour downscales so the longer side is at most 1024; for example,
            // 1920x1080 gives a ratio of about 0.533 and an output of 1024x576, and smaller images
            // keep their size.
            double ratio = Math.min(1.0, 1024.0 / Math.max(sw, sh));
            int ow = Math.max(1, (int) (sw * ratio)), oh = Math.max(1, (int) (sh * ratio));
            BufferedImage out = new BufferedImage(ow, oh, BufferedImage.TYPE_INT_RGB);
            int[] row = new int[ow];
            for (int y = 0; y < oh; y++) {
                for (int x = 0; x < ow; x++) {
                    int c = shot.getPixelRGBA(Math.min(sw - 1, x * sw / ow), Math.min(sh - 1, y * sh / oh));
                    // swap red and blue channels of the native pixel, force opaque
                    row[x] = 0xFF000000 | (c & 0x00FF00) | ((c & 0xFF) << 16) | ((c >>> 16) & 0xFF);
                }
                // Each finished row is written in one setRGB call instead of setting pixel by
                // pixel.
                out.setRGB(0, y, ow, 1, row, 0, ow);
            }
            return out;
        }
    }
}
