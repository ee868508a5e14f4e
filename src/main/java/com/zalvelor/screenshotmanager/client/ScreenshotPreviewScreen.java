/*
 * Shows a short overlay for a freshly captured screenshot: a fading white flash, then a thumbnail
 * in the lower right corner that scales in and closes itself after 100 ticks. init loads the image
 * into a StudioTexture. Each render recomputes the thumbnail rectangle and stores it in fields,
 * and mouseClicked uses those fields for hit testing, so a left click on the image hands the entry
 * to the editor. The texture is released on each exit path, and the game is not paused underneath.
 */
package com.zalvelor.screenshotmanager.client;

import com.zalvelor.screenshotmanager.core.ShotFiles;

import java.io.IOException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

public final class ScreenshotPreviewScreen extends Screen {
    private static final int AUTO_CLOSE_TICKS = 100;
    private static final int PREVIEW_WIDTH = 160;
    private static final int FLASH_TICKS = 12;

    private final ScreenshotEntry entry;
    /**
     * Owned GPU texture; null before a successful init, after a failed load and after release.
     */
    private StudioTexture texture;
    private int age;
    /**
     * previewX to previewH are written on each render and read by insidePreview; before the first
     * render they are all 0.
     */
    private int previewX;
    private int previewY;
    private int previewW;
    private int previewH;

    public ScreenshotPreviewScreen(ScreenshotEntry entry) {
        super(Component.literal("Screenshot Preview"));
        this.entry = entry;
    }

    @Override
    protected void init() {
        try {
            // Releasing first keeps a repeated init from leaving the previous texture open.
            releaseTexture();
            this.texture = new StudioTexture(ShotFiles.read(this.entry.path(), 0));
        } catch (IOException exception) {
            ScreenshotManagerClient.showClientMessage(Minecraft.getInstance(), "Failed to load screenshot preview: " + exception.getMessage());
            // A failed load reports the error in chat and closes the overlay at once.
            onClose();
        }
    }

    @Override
    public void tick() {
        this.age++;
        if (this.age >= AUTO_CLOSE_TICKS) {
            onClose();
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Nothing is drawn without a texture, including the flash.
        if (this.texture == null) {
            return;
        }

        drawScreenshotFlash(graphics);

        // Scale grows linearly from 0.88 to 1 over the first ten ticks; at age 0 the width is
        // round(160 * 0.88) = 141.
        float pop = this.age < 10 ? Mth.lerp(this.age / 10.0F, 0.88F, 1.0F) : 1.0F;
        this.previewW = Math.round(PREVIEW_WIDTH * pop);
        // Height keeps the image's aspect ratio at the full width of 160, with a floor of 48: a
        // 1920x1080 image gives 1080 / 1920 * 160 = 90.
        int normalH = Math.max(48, Math.round((this.texture.height / (float)this.texture.width) * PREVIEW_WIDTH));
        this.previewH = Math.round(normalH * pop);
        // Anchored 12 px from the right edge and 46 px from the bottom, which leaves room for the
        // hint line under the panel.
        this.previewX = this.width - this.previewW - 12;
        this.previewY = this.height - this.previewH - 46;

        // The dark panel reaches 21 px above the image for the title and 27 px below for the hint;
        // the next fill draws a 3 px white strip along its top edge.
        graphics.fill(this.previewX - 5, this.previewY - 21, this.previewX + this.previewW + 5, this.previewY + this.previewH + 27, 0xD6101010);
        graphics.fill(this.previewX - 5, this.previewY - 21, this.previewX + this.previewW + 5, this.previewY - 18, 0xFFFFFFFF);

        graphics.text(this.font, "Screenshot captured", this.previewX, this.previewY - 15, 0xFFFFFFFF, false);
        graphics.blit(
            this.texture.id,
            this.previewX,
            this.previewY,
            this.previewX + this.previewW,
            this.previewY + this.previewH,
            0.0F,
            1.0F,
            0.0F,
            1.0F
        );

        // Four 2 px translucent white lines frame the image inside its own rectangle.
        graphics.fill(this.previewX, this.previewY, this.previewX + this.previewW, this.previewY + 2, 0xAAFFFFFF);
        graphics.fill(this.previewX, this.previewY + this.previewH - 2, this.previewX + this.previewW, this.previewY + this.previewH, 0xAAFFFFFF);
        graphics.fill(this.previewX, this.previewY, this.previewX + 2, this.previewY + this.previewH, 0xAAFFFFFF);
        graphics.fill(this.previewX + this.previewW - 2, this.previewY, this.previewX + this.previewW, this.previewY + this.previewH, 0xAAFFFFFF);
        graphics.text(this.font, "Click preview: edit | Esc: close", this.previewX, this.previewY + this.previewH + 8, 0xFFCCCCCC, false);
    }

    private void drawScreenshotFlash(GuiGraphicsExtractor graphics) {
        if (this.age >= FLASH_TICKS) {
            return;
        }

        // Alpha starts at 190 and drops 15 per tick, reaching 25 at age 11, so the clamp's lower
        // bound is not hit before the flash stops.
        int alpha = Mth.clamp(190 - this.age * 15, 0, 190);
        // Packs the alpha into the top byte of an ARGB white.
        int color = (alpha << 24) | 0xFFFFFF;
        graphics.fill(0, 0, this.width, this.height, color);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double mouseX = event.x();
        double mouseY = event.y();
        int button = event.button();
        // Only button 0 inside the preview opens the editor. Other clicks fall through to the
        // default handling.
        if (button == 0 && insidePreview(mouseX, mouseY)) {
            // Switching screens here skips onClose, so the texture is released explicitly before
            // the editor opens.
            releaseTexture();
            Minecraft.getInstance().gui.setScreen(new ScreenshotEditorScreen(this.entry));
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    private boolean insidePreview(double mouseX, double mouseY) {
        // Bounds are inclusive, so clicks on the edge pixels also count.
        return mouseX >= this.previewX
            && mouseX <= this.previewX + this.previewW
            && mouseY >= this.previewY
                && mouseY <= this.previewY + this.previewH;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void onClose() {
        releaseTexture();
        // Clearing the screen returns straight to gameplay rather than to a previous screen.
        Minecraft.getInstance().gui.setScreen(null);
    }

    private void releaseTexture() {
        if (this.texture != null) {
            this.texture.close();
            this.texture = null;
        }
    }
}
