/*
 * Writes an image as PNG or JPEG under an optional byte limit, retrying at lower quality or a
 * smaller size, and lays out 2 to 6 images as a grid collage.
 */
package com.zalvelor.screenshotmanager.core;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/** PNG/JPEG-экспорт и коллажи. */
public final class CreatorExport {
    private CreatorExport() { }

    public static Path save(Path directory, BufferedImage source, boolean jpeg, int quality,
                            int maxSide, long maxBytes) throws IOException {
        Files.createDirectories(directory); Path temp = Files.createTempFile(directory, "export-", ".tmp");
        // A maxSide of 0 or less keeps the source's longest side. Quality is clamped to 30..100.
        try { int dimension = maxSide > 0 ? maxSide : Math.max(source.getWidth(), source.getHeight());
            int jpegQuality = Math.max(30, Math.min(100, quality));
            for (int i = 0; i < 16; i++) {
                BufferedImage image = ImageDocument.resize(source, dimension);
                // Clears the previous attempt's output before writing.
                Files.deleteIfExists(temp);
                // JPEG has no alpha, so the image is first drawn over a new opaque RGB image, and
                // transparent areas come out black.
                if (jpeg) { BufferedImage opaque = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
                    Graphics2D g = opaque.createGraphics(); g.drawImage(image, 0, 0, null); g.dispose();
                    ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
                    try (ImageOutputStream stream = ImageIO.createImageOutputStream(temp.toFile())) { writer.setOutput(stream);
                        ImageWriteParam param = writer.getDefaultWriteParam(); param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                        param.setCompressionQuality(jpegQuality / 100f); writer.write(null, new IIOImage(opaque, null, null), param); } finally { writer.dispose(); }
                } else if (!ImageIO.write(image, "png", temp.toFile())) throw new IOException("PNG writer unavailable");
                // A maxBytes of 0 or less disables the limit. The result is named with a timestamp
                // and a short random suffix.
                if (maxBytes <= 0 || Files.size(temp) <= maxBytes) { Path target = directory.resolve("studio_" + System.currentTimeMillis() + "_" + UUID.randomUUID().toString().substring(0, 6) + (jpeg ? ".jpg" : ".png"));
                    Files.move(temp, target); return target; }
                // A JPEG first drops quality by 10 while it is above 45 (90, 80, 70, 60, 50, 40),
                // then shrinks. A PNG shrinks its side by 20 percent on every attempt, giving up
                // once the side falls below 64.
                if (jpeg && jpegQuality > 45) jpegQuality -= 10; else { dimension = (int)(dimension * 0.8); if (dimension < 64) break; }
            }
            throw new IOException("Cannot meet export size limit");
        } finally { Files.deleteIfExists(temp); }
    }

    public static BufferedImage collage(List<BufferedImage> images, boolean vertical) {
        if (images.size() < 2 || images.size() > 6) throw new IllegalArgumentException("Choose 2 to 6 images");
        // Vertical stacks one column, otherwise two. Rows round up, so three images in two columns
        // leave the last cell empty.
        int cellWidth = 960, gap = 8, columns = vertical ? 1 : 2, rows = (images.size() + columns - 1) / columns;
        int cellHeight = 540;
        // Cells are 960x540 with 8-pixel gaps around and between them, so two columns by two rows
        // give 1944x1104.
        BufferedImage out = new BufferedImage(columns * cellWidth + gap * (columns + 1), rows * cellHeight + gap * (rows + 1), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics(); g.setColor(new Color(18,22,28)); g.fillRect(0,0,out.getWidth(),out.getHeight());
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        // Each image is scaled to fit its cell and centered within it.
        for (int i = 0; i < images.size(); i++) { BufferedImage image = images.get(i); double scale = Math.min((double)cellWidth / image.getWidth(), (double)cellHeight / image.getHeight());
            int width = Math.max(1, (int)(image.getWidth()*scale)), height = Math.max(1, (int)(image.getHeight()*scale));
            g.drawImage(image, gap + (i % columns) * (cellWidth + gap) + (cellWidth - width) / 2, gap + (i / columns) * (cellHeight + gap) + (cellHeight - height) / 2, width, height, null); }
        g.dispose(); return out;
    }
}
