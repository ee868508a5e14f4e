/*
 * Encodes a span of captured frames as an endlessly looping GIF no larger than a byte limit.
 * Frames are first thinned to the requested rate, then written to a temporary file in repeated
 * passes, each pass smaller or sparser than the one before. Once a pass fits the limit, the file
 * is renamed into the directory and described by Result.
 */
package com.zalvelor.screenshotmanager.core;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

/** Запись бесконечно повторяющихся GIF с ограничением итогового размера. */
public final class ClipCodec {
    private ClipCodec() { }
    public record Frame(BufferedImage image, long millis) { }
    public record Result(Path path, int frames, int width, int height, long bytes) { }

    public static Result save(Path directory, List<Frame> frames, int in, int out, int fps,
                              int maxSide, long maxBytes) throws IOException {
        // Rejects an empty or out-of-range [in, out) span, a rate outside 1..30, a side under 64
        // and a limit under 10,000 bytes.
        if (in < 0 || out > frames.size() || out <= in || fps < 1 || fps > 30 || maxSide < 64
            || maxBytes < 10_000) throw new IOException("Invalid clip settings");
        List<Frame> sampled = new ArrayList<>();
        for (int i = in; i < out; i++) { Frame f = frames.get(i);
            // A frame is kept once it is at least round(1000/fps)−1 ms after the last kept one,
            // which is 49 ms at 20 fps.
            if (sampled.isEmpty() || f.millis() - sampled.getLast().millis() >= Math.round(1000.0 / fps) - 1) sampled.add(f); }
        frames = sampled; in = 0; out = frames.size();
        Files.createDirectories(directory); Path temp = Files.createTempFile(directory, "clip-", ".gif");
        try { int dimension = maxSide, step = 1;
            for (int pass = 0; pass < 12; pass++) {
                int written = 0, width = 0, height = 0; ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
                try (ImageOutputStream stream = ImageIO.createImageOutputStream(temp.toFile())) { writer.setOutput(stream);
                    writer.prepareWriteSequence(null);
                    for (int i = in; i < out; i += step) { BufferedImage image = ImageDocument.resize(frames.get(i).image(), dimension);
                        width = image.getWidth(); height = image.getHeight(); ImageWriteParam param = writer.getDefaultWriteParam();
                        IIOMetadata meta = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(image), param);
                        String metadataFormat = meta.getNativeMetadataFormatName();
                        IIOMetadataNode root = (IIOMetadataNode)meta.getAsTree(metadataFormat);
                        IIOMetadataNode graphics = node(root, "GraphicControlExtension");
                        graphics.setAttribute("disposalMethod", "none"); graphics.setAttribute("userInputFlag", "FALSE");
                        graphics.setAttribute("transparentColorFlag", "FALSE"); graphics.setAttribute("transparentColorIndex", "0");
                        // A frame lasts until the next written frame, and the last frame lasts
                        // 1000·step/fps. GIF delays count hundredths of a second, so 66 ms becomes
                        // 7, clamped to 2..65535.
                        long delay = i + step < out ? frames.get(i + step).millis() - frames.get(i).millis() : Math.round(1000.0 * step / fps);
                        graphics.setAttribute("delayTime", Long.toString(Math.max(2, Math.min(65535, Math.round(delay / 10.0)))));
                        // The NETSCAPE 2.0 extension with bytes 1, 0, 0 sets a loop count of 0,
                        // which repeats forever. It is attached to the first frame only.
                        if (written == 0) { IIOMetadataNode application = node(root, "ApplicationExtensions");
                            IIOMetadataNode loop = new IIOMetadataNode("ApplicationExtension");
                            loop.setAttribute("applicationID", "NETSCAPE"); loop.setAttribute("authenticationCode", "2.0");
                            loop.setUserObject(new byte[]{1, 0, 0}); application.appendChild(loop); }
                        meta.setFromTree(metadataFormat, root);
                        writer.writeToSequence(new IIOImage(image, null, meta), param); written++; }
                    writer.endWriteSequence(); } finally { writer.dispose(); }
                long size = Files.size(temp);
                if (size <= maxBytes) { Path target = directory.resolve("clip_" + System.currentTimeMillis() + "_" + UUID.randomUUID().toString().substring(0, 6) + ".gif");
                    Files.move(temp, target); return new Result(target, written, width, height, size); }
                // Each failed pass shrinks the long side by 24 percent down to 160, for example
                // 1080, 820, 623, … 160. Once the side is 180 or below, later passes skip more
                // frames instead.
                if (dimension > 180) dimension = Math.max(160, (int)(dimension * 0.76));
                else step++;
                // Each pass starts from a freshly created empty file. The outer finally removes
                // the file when no pass fits.
                Files.delete(temp); Files.createFile(temp); }
            throw new IOException("Cannot meet size limit; trim the clip or raise the limit");
        } finally { Files.deleteIfExists(temp); }
    }

    /**
     * Returns the first child with that name, or appends a new empty child when none exists.
     */
    private static IIOMetadataNode node(IIOMetadataNode root, String name) {
        for (int i = 0; i < root.getLength(); i++) if (root.item(i).getNodeName().equals(name)) return (IIOMetadataNode)root.item(i);
        IIOMetadataNode created = new IIOMetadataNode(name); root.appendChild(created); return created;
    }
}
