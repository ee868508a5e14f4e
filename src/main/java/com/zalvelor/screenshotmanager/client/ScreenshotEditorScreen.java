/*
 * A Minecraft screen that loads one screenshot file, lets the user mark it up with rectangle or
 * click tools, and copies or saves the result. init loads the file into an untouched originalImage
 * and an ARGB workingImage, then builds the buttons. Every edit draws with Java2D into
 * workingImage, and refreshTexture rebuilds the GPU texture from it. extractRenderState recomputes
 * the fitted image rectangle every frame, and the mouse handlers read that rectangle to turn
 * screen points into image pixels. A drag records two image-space corners; on release they are
 * normalized and passed to the active tool, while Reset copies the original back and onClose
 * releases the texture.
 */
package com.zalvelor.screenshotmanager.client;

import com.zalvelor.screenshotmanager.core.ShotFiles;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

public final class ScreenshotEditorScreen extends Screen {
    /**
     * Second-resolution timestamp appended to saved names, so saves of the same screenshot made in
     * different seconds get different files.
     */
    private static final DateTimeFormatter FILE_SUFFIX = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss");

    private final ScreenshotEntry entry;
    /**
     * Decoded file contents; only deepCopy reads it, which is what lets Reset undo every edit,
     * including a crop.
     */
    private BufferedImage originalImage;
    /**
     * Image every tool draws into, always TYPE_INT_ARGB because it comes from deepCopy or
     * applyCrop; it stays null after a failed load, which blocks copy, save, reset of the texture
     * and all drawing.
     */
    private BufferedImage workingImage;
    /**
     * GPU copy of workingImage; it must be closed before being replaced and when the screen
     * closes.
     */
    private StudioTexture texture;
    private EditorTool activeTool = EditorTool.CENSOR;
    private String status = "Censor: drag a rectangle over coordinates or private info.";
    private EditBox textInput;

    /**
     * Screen rectangle and screen-pixels-per-image-pixel scale from the last frame;
     * calculateImageBounds writes them and the mouse mapping reads them.
     */
    private int imageX;
    private int imageY;
    private int imageW;
    private int imageH;
    private double imageScale = 1.0D;

    /**
     * Drag corners in image pixels, already clamped inside the image; start and end may be in any
     * order until applySelection sorts them.
     */
    private boolean dragging;
    private int dragStartImageX;
    private int dragStartImageY;
    private int dragEndImageX;
    private int dragEndImageY;

    public ScreenshotEditorScreen(ScreenshotEntry entry) {
        super(Component.literal("Screenshot Editor"));
        this.entry = entry;
    }

    @Override
    protected void init() {
        // Minecraft calls init again on resize, so old widgets are cleared before the rows are
        // rebuilt for the new width.
        clearWidgets();
        // Loading only while no working image exists keeps edits across re-init; after a failed
        // load, the next init tries again.
        if (workingImage == null) {
            loadImages();
        }

        // Top row of action buttons, laid out left to right with x advanced by each width plus a 4
        // px gap.
        int x = 8;
        int y = 8;
        int h = 20;
        addRenderableWidget(Button.builder(Component.literal("Copy"), button -> copyToClipboard()).bounds(x, y, 56, h).build());
        x += 60;
        addRenderableWidget(Button.builder(Component.literal("Save"), button -> saveEdited()).bounds(x, y, 56, h).build());
        x += 60;
        addRenderableWidget(Button.builder(Component.literal("Reset"), button -> resetImage()).bounds(x, y, 56, h).build());
        x += 60;
        addRenderableWidget(Button.builder(Component.literal("Folder"), button -> openFolder()).bounds(x, y, 62, h).build());
        x += 66;
        addRenderableWidget(Button.builder(Component.literal("Done"), button -> onClose()).bounds(x, y, 56, h).build());

        // Second row holds the tool buttons. The text field takes the remaining width, but never
        // less than 120 px.
        x = 8;
        y = 32;
        addRenderableWidget(Button.builder(Component.literal("Censor"), button -> setTool(EditorTool.CENSOR)).bounds(x, y, 66, h).build());
        x += 70;
        addRenderableWidget(Button.builder(Component.literal("Crop"), button -> setTool(EditorTool.CROP)).bounds(x, y, 56, h).build());
        x += 60;
        addRenderableWidget(Button.builder(Component.literal("Outline"), button -> setTool(EditorTool.OUTLINE)).bounds(x, y, 66, h).build());
        x += 70;
        addRenderableWidget(Button.builder(Component.literal("Highlight"), button -> setTool(EditorTool.HIGHLIGHT)).bounds(x, y, 76, h).build());
        x += 80;
        addRenderableWidget(Button.builder(Component.literal("Text"), button -> setTool(EditorTool.TEXT)).bounds(x, y, 56, h).build());
        x += 62;
        // The field is recreated on every init, so its value returns to the default text then.
        textInput = new EditBox(font, x, y, Math.max(120, width - x - 8), h, Component.literal("Text"));
        textInput.setMaxLength(80);
        textInput.setValue("Look here");
        addRenderableWidget(textInput);
    }

    private void loadImages() {
        try {
            // ImageIO.read returns null when no installed reader accepts the file; turning that
            // into an IOException sends both failures to the same status message.
            originalImage = ImageIO.read(entry.path().toFile());
            if (originalImage == null) {
                throw new IOException("ImageIO returned null");
            }
            // The working copy is separate, so drawing never reaches originalImage.
            workingImage = deepCopy(originalImage);
            refreshTexture();
        } catch (IOException exception) {
            status = "Failed to load screenshot: " + exception.getMessage();
        }
    }

    private void setTool(EditorTool tool) {
        // Cancelling any drag in progress keeps a half-made selection from being applied with the
        // new tool.
        activeTool = tool;
        dragging = false;
        status = switch (tool) {
            case CENSOR -> "Censor: drag rectangle. Uses soft dark mosaic, not ugly stripes.";
            case CROP -> "Crop: drag rectangle and release.";
            case OUTLINE -> "Outline: drag rectangle to draw a red frame.";
            case HIGHLIGHT -> "Highlight: drag rectangle to add a transparent yellow marker.";
            case TEXT -> "Text: type in the field, then click the image.";
        };
    }

    private void copyToClipboard() {
        if (workingImage == null) {
            status = "Nothing to copy.";
            return;
        }
        try {
            // The clipboard receives its own copy, so later edits to workingImage do not change
            // what was copied; any exception is caught, and its class name is shown in the status.
            ShotFiles.copyImage(deepCopy(workingImage));
            status = "Copied image to system clipboard.";
        } catch (Exception exception) {
            status = "Clipboard failed: " + exception.getClass().getSimpleName() + ": " + exception.getMessage();
        }
    }

    private void saveEdited() {
        if (workingImage == null) {
            status = "Nothing to save.";
            return;
        }
        try {
            // Output goes to an edited subfolder beside the screenshot, created if missing, so the
            // source file is never overwritten.
            Path screenshotsDir = entry.path().getParent();
            Path editedDir = screenshotsDir.resolve("edited");
            Files.createDirectories(editedDir);

            String baseName = entry.fileName();
            // Only a .png ending is stripped, case-insensitively; "a.jpg" would become
            // "a.jpg_edited_<timestamp>.png".
            if (baseName.toLowerCase().endsWith(".png")) {
                baseName = baseName.substring(0, baseName.length() - 4);
            }

            Path output = editedDir.resolve(baseName + "_edited_" + LocalDateTime.now().format(FILE_SUFFIX) + ".png");
            ImageIO.write(workingImage, "png", output.toFile());
            status = "Saved: screenshots/edited/" + output.getFileName();
        } catch (IOException exception) {
            status = "Save failed: " + exception.getMessage();
        }
    }

    private void resetImage() {
        if (originalImage == null) {
            status = "Original image is not loaded.";
            return;
        }
        // A fresh copy of the original also restores the size after a crop.
        workingImage = deepCopy(originalImage);
        refreshTexture();
        status = "Reset to original screenshot.";
    }

    private void openFolder() {
        Path folder = entry.path().getParent();
        try {
            if (Desktop.isDesktopSupported()) {
                // Desktop.open may throw UnsupportedOperationException when the platform has no
                // open action; that case is caught with the IOException.
                Desktop.getDesktop().open(folder.toFile());
            }
        } catch (IOException | UnsupportedOperationException exception) {
            status = "Could not open screenshot folder: " + exception.getMessage();
            return;
        }
        status = "Opened screenshots folder.";
    }

    private void refreshTexture() {
        if (workingImage == null) {
            return;
        }
        // The old texture is closed before the new one is built, so its GPU memory is released. If
        // construction fails, texture stays null and the render shows "No screenshot loaded" while
        // workingImage is kept.
        if (texture != null) {
            texture.close();
            texture = null;
        }
        try {
            texture = new StudioTexture(workingImage);
        } catch (RuntimeException exception) {
            status = "Texture refresh failed: " + exception.getMessage();
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // The backdrop is filled before super draws the widgets, so the buttons appear on top of
        // it.
        graphics.fill(0, 0, this.width, this.height, 0xE0101010);
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.text(this.font, "Tool: " + activeTool.name() + " | " + entry.fileName(), 8, 58, 0xFFFFFFFF, false);
        graphics.text(this.font, status, 8, this.height - 18, 0xFFDDDDDD, false);

        if (texture == null || workingImage == null) {
            graphics.centeredText(this.font, "No screenshot loaded", this.width / 2, this.height / 2, 0xFFFFFFFF);
            return;
        }

        // The bounds are recomputed every frame, so a resize or crop is reflected at once; the
        // mouse handlers use whatever the last frame computed.
        calculateImageBounds();
        // UV 0..1 maps the whole texture onto the fitted rectangle.
        graphics.blit(texture.id, imageX, imageY, imageX + imageW, imageY + imageH, 0.0F, 1.0F, 0.0F, 1.0F);

        if (dragging) {
            drawSelection(graphics);
        }
    }

    /**
     * Fits the image below y=78 with a 34 px bottom margin, keeping the aspect ratio by taking the
     * smaller scale, and centers it. For an 854x480 screen and a 1920x1080 image: available
     * 830x368, scale min(0.432, 0.3407)=0.3407, size 654x368, placed at x=100, y=78. The 100 px
     * floor can let the image overflow very small windows.
     */
    private void calculateImageBounds() {
        int top = 78;
        int bottomPadding = 34;
        int availableW = Math.max(100, this.width - 24);
        int availableH = Math.max(100, this.height - top - bottomPadding);
        double scaleX = availableW / (double) workingImage.getWidth();
        double scaleY = availableH / (double) workingImage.getHeight();
        imageScale = Math.min(scaleX, scaleY);
        imageW = Math.max(1, (int) Math.round(workingImage.getWidth() * imageScale));
        imageH = Math.max(1, (int) Math.round(workingImage.getHeight() * imageScale));
        imageX = (this.width - imageW) / 2;
        imageY = top + (availableH - imageH) / 2;
    }

    private void drawSelection(GuiGraphicsExtractor graphics) {
        // The image-space selection is mapped back to the screen with the current scale, then
        // drawn as a 2 px frame just inside each edge; only HIGHLIGHT also gets a translucent
        // fill.
        int x1 = imageX + (int) Math.round(Math.min(dragStartImageX, dragEndImageX) * imageScale);
        int y1 = imageY + (int) Math.round(Math.min(dragStartImageY, dragEndImageY) * imageScale);
        int x2 = imageX + (int) Math.round(Math.max(dragStartImageX, dragEndImageX) * imageScale);
        int y2 = imageY + (int) Math.round(Math.max(dragStartImageY, dragEndImageY) * imageScale);
        int color = switch (activeTool) {
            case CENSOR -> 0xCC111111;
            case CROP -> 0xAA00FF00;
            case OUTLINE -> 0xCCFF3333;
            case HIGHLIGHT -> 0xAAFFD84A;
            case TEXT -> 0xFFFFFFFF;
        };
        graphics.fill(x1, y1, x2, y1 + 2, color);
        graphics.fill(x1, y2 - 2, x2, y2, color);
        graphics.fill(x1, y1, x1 + 2, y2, color);
        graphics.fill(x2 - 2, y1, x2, y2, color);
        if (activeTool == EditorTool.HIGHLIGHT) {
            graphics.fill(x1, y1, x2, y2, 0x33FFD84A);
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double mouseX = event.x();
        double mouseY = event.y();
        int button = event.button();
        // Only button 0 (the left button in GLFW numbering) edits the image. The TEXT tool stamps
        // on click. Every other tool starts a drag.
        if (button == 0 && activeTool == EditorTool.TEXT && mouseInsideImage(mouseX, mouseY)) {
            applyText(screenToImageX(mouseX), screenToImageY(mouseY));
            // The texture is rebuilt right after stamping, so the text shows on the next frame.
            refreshTexture();
            return true;
        }
        // Start and end are both set to the click point, so a click without movement yields a
        // zero-size selection that release rejects.
        if (button == 0 && mouseInsideImage(mouseX, mouseY)) {
            dragging = true;
            dragStartImageX = screenToImageX(mouseX);
            dragStartImageY = screenToImageY(mouseY);
            dragEndImageX = dragStartImageX;
            dragEndImageY = dragStartImageY;
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        double mouseX = event.x();
        double mouseY = event.y();
        int button = event.button();
        // Updates only for a drag that began inside the image; clamping in screenToImageX/Y pins
        // the corner to the image edge when the cursor leaves it.
        if (dragging && button == 0) {
            dragEndImageX = screenToImageX(mouseX);
            dragEndImageY = screenToImageY(mouseY);
            return true;
        }
        return super.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        double mouseX = event.x();
        double mouseY = event.y();
        int button = event.button();
        // Releasing ends the drag before applying it, so each drag is applied exactly once.
        if (dragging && button == 0) {
            dragEndImageX = screenToImageX(mouseX);
            dragEndImageY = screenToImageY(mouseY);
            dragging = false;
            applySelection();
            return true;
        }
        return super.mouseReleased(event);
    }

    private boolean mouseInsideImage(double mouseX, double mouseY) {
        // Edges are inclusive, so a click on the far edge is clamped to the last pixel by the
        // mapping.
        return workingImage != null && mouseX >= imageX && mouseX <= imageX + imageW && mouseY >= imageY && mouseY <= imageY + imageH;
    }

    private int screenToImageX(double mouseX) {
        // Inverts the render mapping: at scale 0.34, a click 34 px right of imageX gives round(34
        // / 0.34) = 100. The clamp keeps the result inside 0..width-1.
        int x = (int) Math.round((mouseX - imageX) / imageScale);
        return Mth.clamp(x, 0, workingImage.getWidth() - 1);
    }

    private int screenToImageY(double mouseY) {
        int y = (int) Math.round((mouseY - imageY) / imageScale);
        return Mth.clamp(y, 0, workingImage.getHeight() - 1);
    }

    private void applySelection() {
        // Sorting the corners lets drags go in any direction. Width is x2 - x1, so a drag from
        // x=10 to 13 gives 3 and is rejected as below 4.
        int x1 = Math.min(dragStartImageX, dragEndImageX);
        int y1 = Math.min(dragStartImageY, dragEndImageY);
        int x2 = Math.max(dragStartImageX, dragEndImageX);
        int y2 = Math.max(dragStartImageY, dragEndImageY);
        int selectionW = x2 - x1;
        int selectionH = y2 - y1;
        if (selectionW < 4 || selectionH < 4) {
            status = "Selection too small.";
            return;
        }

        switch (activeTool) {
            case CENSOR -> applyCensor(x1, y1, selectionW, selectionH);
            case CROP -> applyCrop(x1, y1, selectionW, selectionH);
            case OUTLINE -> applyOutline(x1, y1, selectionW, selectionH);
            case HIGHLIGHT -> applyHighlight(x1, y1, selectionW, selectionH);
            case TEXT -> {
                status = "Text: click image, do not drag.";
                return;
            }
        }
        refreshTexture();
    }

    private void applyCensor(int x, int y, int w, int h) {
        // Block size is a tenth of the shorter side, clamped to 8..36: a 300x200 selection gives
        // 20 px blocks, and a 50x50 one gives 5, raised to 8.
        int blockSize = Mth.clamp(Math.min(w, h) / 10, 8, 36);
        Graphics2D g = workingImage.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
            // Fill each block with a darkened average of sampled pixels
            for (int by = y; by < y + h; by += blockSize) {
                for (int bx = x; bx < x + w; bx += blockSize) {
                    // Blocks at the right and bottom edges shrink so painting stays inside the
                    // selection.
                    int bw = Math.min(blockSize, x + w - bx);
                    int bh = Math.min(blockSize, y + h - by);
                    long r = 0L, gr = 0L, b = 0L;
                    long count = 0L;
                    // Samples every quarter block in each direction, about 16 pixels per full
                    // block; a 20 px block uses step 5.
                    int sampleStep = Math.max(1, blockSize / 4);
                    for (int py = by; py < by + bh; py += sampleStep) {
                        for (int px = bx; px < bx + bw; px += sampleStep) {
                            int argb = workingImage.getRGB(px, py);
                            r += (argb >> 16) & 0xFF;
                            gr += (argb >> 8) & 0xFF;
                            b += argb & 0xFF;
                            count++;
                        }
                    }
                    int avgR = count == 0L ? 20 : (int) (r / count);
                    int avgG = count == 0L ? 20 : (int) (gr / count);
                    int avgB = count == 0L ? 20 : (int) (b / count);
                    // Each channel becomes a quarter of its average plus 18, at alpha 245; an
                    // average of 200 gives 68, and the maximum is 81, so the clamp never triggers
                    // at the top.
                    Color darkMosaic = new Color(Mth.clamp(avgR / 4 + 18, 0, 255), Mth.clamp(avgG / 4 + 18, 0, 255), Mth.clamp(avgB / 4 + 18, 0, 255), 245);
                    g.setColor(darkMosaic);
                    g.fillRect(bx, by, bw, bh);
                }
            }
            // A translucent black layer over the whole selection darkens the mosaic further, and a
            // faint white border marks the censored area; its stroke is at least 2 px or the
            // shorter side / 80.
            g.setColor(new Color(0, 0, 0, 115));
            g.fillRect(x, y, w, h);
            g.setColor(new Color(255, 255, 255, 55));
            g.setStroke(new BasicStroke(Math.max(2.0F, Math.min(w, h) / 80.0F)));
            g.drawRect(x, y, Math.max(1, w - 1), Math.max(1, h - 1));
        } finally {
            g.dispose();
        }
        status = "Censored selected area with soft mosaic.";
    }

    private void applyCrop(int x, int y, int w, int h) {
        // The crop goes into a new ARGB image of exactly the selection size, which replaces
        // workingImage. The original is left for Reset, and the next frame refits the smaller
        // image.
        BufferedImage cropped = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = cropped.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
            g.drawImage(workingImage, 0, 0, w, h, x, y, x + w, y + h, null);
        } finally {
            g.dispose();
        }
        workingImage = cropped;
        status = "Cropped image.";
    }

    private void applyOutline(int x, int y, int w, int h) {
        Graphics2D g = workingImage.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // The stroke is at least 4 px or the shorter side / 45 (a 450 px side gives 10). The
            // rectangle is shrunk by the stroke so the far edges stay in the selection, and the
            // corner arcs are three strokes wide.
            int stroke = Math.max(4, Math.min(w, h) / 45);
            g.setStroke(new BasicStroke(stroke, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.setColor(new Color(255, 45, 45, 235));
            g.drawRoundRect(x, y, Math.max(1, w - stroke), Math.max(1, h - stroke), stroke * 3, stroke * 3);
        } finally {
            g.dispose();
        }
        status = "Outlined selected area.";
    }

    private void applyHighlight(int x, int y, int w, int h) {
        Graphics2D g = workingImage.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(new Color(255, 216, 74, 85));
            // A faint fill at alpha 85 is drawn first, then a stronger border at alpha 185 with a
            // stroke of at least 3 px.
            g.fillRoundRect(x, y, w, h, 10, 10);
            g.setColor(new Color(255, 216, 74, 185));
            g.setStroke(new BasicStroke(Math.max(3.0F, Math.min(w, h) / 70.0F)));
            g.drawRoundRect(x, y, Math.max(1, w - 1), Math.max(1, h - 1), 10, 10);
        } finally {
            g.dispose();
        }
        status = "Highlighted selected area.";
    }

    private void applyText(int x, int y) {
        // A blank field cancels the stamp without touching the image or the texture.
        if (textInput == null || textInput.getValue().isBlank()) {
            status = "Text field is empty.";
            return;
        }
        String text = textInput.getValue();
        // Font size scales with the image width, with a floor of 22: a 1920 px image gives 34, and
        // its shadow offset is 34 / 9 = 3. drawString uses y as the baseline, so the glyphs sit
        // above the click point.
        int fontSize = Math.max(22, workingImage.getWidth() / 55);
        Graphics2D g = workingImage.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setFont(new Font("SansSerif", Font.BOLD, fontSize));
            int shadow = Math.max(2, fontSize / 9);
            g.setColor(new Color(0, 0, 0, 210));
            // The shadow is drawn first, so the white text lands on top of it.
            g.drawString(text, x + shadow, y + shadow);
            g.setColor(new Color(255, 255, 255, 245));
            g.drawString(text, x, y);
        } finally {
            g.dispose();
        }
        status = "Text added.";
    }

    /**
     * Drawing into a new TYPE_INT_ARGB image gives independent pixels in ARGB form, whatever type
     * the source has.
     */
    private static BufferedImage deepCopy(BufferedImage source) {
        BufferedImage copy = new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = copy.createGraphics();
        try {
            g.drawImage(source, 0, 0, null);
        } finally {
            g.dispose();
        }
        return copy;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void onClose() {
        // The GPU texture is released before the screen is cleared, so it does not outlive the
        // editor.
        if (texture != null) {
            texture.close();
            texture = null;
        }
        Minecraft.getInstance().gui.setScreen(null);
    }
}
