/*
 * Turns the image on the system clipboard into a ProPhoto image layer at cx, cy, stored as PNG
 * bytes of at most 1.5 MB.
 */
package com.zalvelor.screenshotmanager.client;

import com.zalvelor.screenshotmanager.core.ImageDocument;
import com.zalvelor.screenshotmanager.core.ProPhoto;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

final class ClipboardLayers {
    /**
     * Throws IOException when the clipboard holds no image, or an image that is empty or over 32
     * million pixels. The image is first drawn onto an ARGB canvas whose longer side is at most
     * 768, so 3000x2000 becomes 768x512. Then ever smaller PNGs are tried.
     */
    static ProPhoto.ImageLayer read(int cx, int cy) throws Exception {
        Object data = Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.imageFlavor);
        if (!(data instanceof Image image)) throw new IOException("No image");
        int w = image.getWidth(null), h = image.getHeight(null);
        if (w < 1 || h < 1 || (long) w * h > 32_000_000L) throw new IOException("Invalid image size");
        double pre = Math.min(1, 768d / Math.max(w, h));
        var scaled = new BufferedImage(Math.max(1, (int) (w * pre)), Math.max(1, (int) (h * pre)),
                BufferedImage.TYPE_INT_ARGB);
        var g = scaled.createGraphics();
        g.drawImage(image, 0, 0, scaled.getWidth(), scaled.getHeight(), null);
        g.dispose();
        // Shrink step by step until the PNG fits the size limit.
        for (int size : new int[]{768, 640, 512, 384, 256}) {
            var png = new ByteArrayOutputStream();
            ImageIO.write(ImageDocument.resize(scaled, size), "png", png);
            if (png.size() <= 1_500_000) return new ProPhoto.ImageLayer("Clipboard", png.toByteArray(), cx, cy, 100, 0, 100);
        }
        // Reached only when even the 256 version exceeds 1.5 MB.
        throw new IOException("Image too large");
    }
}
