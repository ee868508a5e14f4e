/*
 * Lists screenshots under a root folder and decodes them with a pixel cap, subsampling when
 * thumbnails are wanted. It also writes edited copies into root/edited and puts images on the
 * system clipboard. list and export share that edited subfolder, so exported files show up in
 * later listings. IO is a shared two-thread pool that callers use for this file work.
 */
package com.zalvelor.screenshotmanager.core;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

/** Screenshot listing, bounded decoding, export and clipboard helpers. */
public final class ShotFiles {
    private ShotFiles() {}

    /** Two daemon threads for file work off the game thread. */
    public static final ExecutorService IO = Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r, "screenshotmanager-io"); t.setDaemon(true); return t; });
    private static final DateTimeFormatter STAMP =
            DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss_SSS");

    public record Shot(Path path, long time) { public String name() { return path.getFileName().toString(); } }

    /** Returns images directly in root and root/edited, newest modification time first. */
    public static List<Shot> list(Path root) throws IOException {
        if (!Files.isDirectory(root)) return List.of();
        var out = new ArrayList<Shot>();
        for (Path dir : List.of(root, root.resolve("edited")))
            if (Files.isDirectory(dir)) try (Stream<Path> paths = Files.list(dir)) {
            paths.filter(Files::isRegularFile).filter(ShotFiles::isImage).forEach(p -> {
                // A file whose modification time cannot be read is left out instead of failing the
                // listing.
                try { out.add(new Shot(p, Files.getLastModifiedTime(p).toMillis())); } catch (IOException ignored) {}
            }); }
        // Equal times fall back to path text order, so the listing order is stable between calls.
        out.sort(Comparator.comparingLong(Shot::time).reversed().thenComparing(s -> s.path().toString()));
        return List.copyOf(out);
    }

    private static boolean isImage(Path p) {
        String n = p.getFileName().toString().toLowerCase(Locale.ROOT);
        return n.endsWith(".png") || n.endsWith(".jpg") || n.endsWith(".jpeg");
    }

    /** Reads headers before full decode; thumbnail max 0 means full bounded decode. */
    public static BufferedImage read(Path path, int thumbnailMax) throws IOException {
        try (ImageInputStream in = ImageIO.createImageInputStream(path.toFile())) {
            if (in == null) throw new IOException("Cannot open image");
            Iterator<ImageReader> it = ImageIO.getImageReaders(in); if (!it.hasNext()) throw new IOException("Unsupported image");
            ImageReader reader = it.next();
            try {
                // The size comes from the header, so an oversized image is refused before any
                // pixels are decoded.
                reader.setInput(in, true, true);
                int w = reader.getWidth(0), h = reader.getHeight(0);
                // The long product avoids int overflow; 8000 by 8000 is exactly 64,000,000 and
                // passes, 8001 by 8000 fails.
                if (w <= 0 || h <= 0 || (long) w * h > 64_000_000L)
                    throw new IOException("Image exceeds 64 MP safety limit");
                ImageReadParam p = reader.getDefaultReadParam();
                if (thumbnailMax > 0) {
                    // For 4000 by 3000 with thumbnailMax 256, sub = 15, so about 267 by 200 pixels
                    // are decoded before the final resize; smaller images get sub 1.
                    int sub = Math.max(1, Math.max(w, h) / thumbnailMax);
                    p.setSourceSubsampling(sub, sub, 0, 0);
                }
                BufferedImage img = reader.read(0, p);
                return thumbnailMax > 0 ? ImageDocument.resize(img, thumbnailMax) : img;
            } finally { reader.dispose(); }
        }
    }

    /** Never overwrites an original; edited outputs are unique files under edited/. */
    public static Path export(Path root, Shot shot, BufferedImage img, boolean jpeg, int max) throws IOException {
        Path folder = root.resolve("edited"); Files.createDirectories(folder);
        // Strips only the last extension: "a.b.png" becomes "a.b".
        String name = shot.name().replaceFirst("\\.[^.]+$", "");
        Path out = folder.resolve(name + "_edited_" + LocalDateTime.now().format(STAMP)
                + "_" + UUID.randomUUID().toString().substring(0, 6) + (jpeg ? ".jpg" : ".png"));
        BufferedImage result = max > 0 ? ImageDocument.resize(img, max) : img;
        Path tmp = Files.createTempFile(folder, "sm-", ".tmp"); // same directory as the final file
        try {
        // JPEG has no alpha, so the image is flattened onto opaque black and transparent pixels
        // turn black.
        if (jpeg) {
            BufferedImage rgb = new BufferedImage(result.getWidth(), result.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = rgb.createGraphics(); g.setColor(Color.BLACK);
            g.fillRect(0, 0, rgb.getWidth(), rgb.getHeight()); g.drawImage(result, 0, 0, null); g.dispose();
            ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
            try (ImageOutputStream stream = ImageIO.createImageOutputStream(tmp.toFile())) {
                writer.setOutput(stream); ImageWriteParam p = writer.getDefaultWriteParam();
                p.setCompressionMode(ImageWriteParam.MODE_EXPLICIT); p.setCompressionQuality(0.92f);
                writer.write(null, new IIOImage(rgb, null, null), p);
            } finally { writer.dispose(); }
        } else if (!ImageIO.write(result, "png", tmp.toFile())) throw new IOException("PNG writer unavailable");
            // Without REPLACE_EXISTING the move throws if the name exists, and the finally then
            // removes the temporary file.
            Files.move(tmp, out);
        } finally { Files.deleteIfExists(tmp); }
        return out;
    }

    public static void copyImage(BufferedImage img) {
        // The clipboard is handed img itself, offered only as imageFlavor, with no owner to notify
        // on replacement.
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new Transferable() {
            @Override public DataFlavor[] getTransferDataFlavors() { return new DataFlavor[]{DataFlavor.imageFlavor}; }
            @Override public boolean isDataFlavorSupported(DataFlavor f) { return DataFlavor.imageFlavor.equals(f); }
            @Override public Object getTransferData(DataFlavor f) throws UnsupportedFlavorException {
                if (!isDataFlavorSupported(f)) throw new UnsupportedFlavorException(f); return img;
            }
        }, null);
    }
}
