/*
 * Saves and reloads an image's edit history, as a list of layer operations, in a binary file
 * beside the image without modifying the image. saveTo writes a format tag, a SHA-256 fingerprint
 * of the image bytes and a layer count. Then, for each layer, it writes visibility, opacity, blend
 * mode, a numeric type tag and that type's fields. loadFrom reads the same sequence back and
 * accepts a file only while the image still hashes to the stored fingerprint. Both the
 * ".smproject" file and the ".smrecovery" file use this one writer and reader.
 */
package com.zalvelor.screenshotmanager.core;

import java.awt.Point;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

/** Safe sidecar editing-history persistence. The source file remains untouched. */
public final class ProjectStore {
    private ProjectStore() {}

    /**
     * For "shot.png" this gives "shot.png.smproject" in the same folder; the extension is kept, so
     * "shot.png" and "shot.jpg" get separate projects.
     */
    private static Path sidecar(Path source) {
        return source.resolveSibling(source.getFileName() + ".smproject");
    }

    public static boolean exists(Path source) {
        return Files.isRegularFile(sidecar(source));
    }

    /**
     * Hashes the whole file in 64 KiB chunks and returns 64 lowercase hex characters, so every
     * save and load reads the image end to end; a missing SHA-256 provider surfaces as an
     * IOException.
     */
    private static String fingerprint(Path source) throws IOException {
        try (InputStream in = Files.newInputStream(source)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[65_536];
            int n;
            while ((n = in.read(buf)) != -1) digest.update(buf, 0, n);
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    public static void save(Path source, List<ImageDocument.Operation> ops) throws IOException {
        saveTo(source, ops, sidecar(source));
    }

    public static void saveRecovery(Path source, List<ImageDocument.Operation> ops) throws IOException {
        saveTo(source, ops, source.resolveSibling(source.getFileName() + ".smrecovery"));
    }

    /**
     * Field order and widths here must match the switch in loadFrom exactly, since each layer is
     * found only by reading the previous one in full; a change to one side needs the same change
     * to the other.
     */
    private static void saveTo(Path source, List<ImageDocument.Operation> ops, Path target)
            throws IOException {
        // Same 100-layer cap that loadFrom enforces on the count.
        if (ops.size() > 100) throw new IOException("Too many layers");
        // The temporary file sits in the target's directory so the move below can be atomic; the
        // outer finally deletes it after a failure, and after a successful move the delete finds
        // nothing.
        Path tmp = Files.createTempFile(target.getParent(), "project-", ".tmp");
        try {
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(tmp)))) {
                // writeUTF throws UTFDataFormatException for strings over 65535 encoded bytes,
                // which aborts the save before anything is replaced.
                out.writeUTF("SMPROJECT2");
                out.writeUTF(fingerprint(source));
                out.writeInt(ops.size());
                for (var wrapped : ops) {
                    out.writeBoolean(ImageDocument.visible(wrapped));
                    // Only the low 8 bits are written; loadFrom reads them unsigned and rejects
                    // values above 100.
                    out.writeByte(ImageDocument.opacity(wrapped));
                    out.writeUTF(ImageDocument.blend(wrapped).name());
                    var op = ImageDocument.unwrap(wrapped);
                    if (op instanceof ImageDocument.MarkOperation m) {
                        var v = m.value();
                        out.writeByte(1); out.writeUTF(v.tool().name());
                        for (int i : new int[]{v.x1(), v.y1(), v.x2(), v.y2(), v.color(), v.thickness(), v.strength()})
                            out.writeInt(i);
                        out.writeUTF(v.text()); out.writeInt(v.points().size());
                        for (var p : v.points()) { out.writeInt(p.x); out.writeInt(p.y); }
                    } else if (op instanceof ImageDocument.FilterOperation f) {
                        out.writeByte(2); out.writeUTF(f.value().name());
                    } else if (op instanceof ImageDocument.Adjustment v) {
                        out.writeByte(3);
                        for (int i : new int[]{v.brightness(), v.contrast(), v.saturation(), v.warmth(), v.gamma(), v.vignette()})
                            out.writeInt(i);
                    } else if (op instanceof ProPhoto.Tone v) {
                        out.writeByte(4);
                        for (int i : v.values()) out.writeInt(i);
                    } else if (op instanceof ProPhoto.Effects v) {
                        out.writeByte(5);
                        for (int i : v.values()) out.writeInt(i);
                    } else if (op instanceof ProPhoto.Focus v) {
                        out.writeByte(6); out.writeInt(v.x()); out.writeInt(v.y()); out.writeInt(v.radius());
                        out.writeInt(v.amount()); out.writeBoolean(v.dark());
                    } else if (op instanceof ProPhoto.ImageLayer v) {
                        out.writeByte(7); out.writeUTF(v.name());
                        for (int i : new int[]{v.x(), v.y(), v.size(), v.rotation(), v.opacity()}) out.writeInt(i);
                        var data = v.png(); out.writeInt(data.length); out.write(data);
                    } else if (op instanceof DepthMap.Focus v) {
                        out.writeByte(8); out.writeInt(v.distance()); out.writeInt(v.range());
                        // The depth map writes its own bytes; DepthMap.read must consume exactly
                        // these, because the next layer starts right after them.
                        out.writeInt(v.amount()); v.map().write(out);
                    } else if (op instanceof AdvancedPhoto.Adjust v) {
                        out.writeByte(9); out.writeUTF(v.kind().name());
                        for (int i : v.values()) out.writeInt(i);
                    } else if (op instanceof AdvancedPhoto.Canvas v) {
                        out.writeByte(10); out.writeInt(v.width()); out.writeInt(v.height());
                        out.writeBoolean(v.cover());
                    } else if (op instanceof AdvancedPhoto.Caption v) {
                        out.writeByte(11); out.writeUTF(v.text());
                        for (int i : new int[]{v.x(), v.y(), v.size(), v.color(), v.style(), v.angle()})
                            out.writeInt(i);
                    } else if (op instanceof WorkspacePhoto.Curves v) {
                        out.writeByte(12);
                        // One byte per node; loadFrom reads back exactly 4 curves of 9 unsigned
                        // bytes, so only that shape with values 0 to 255 round-trips unchanged.
                        for (int[] curve : v.nodes()) for (int i : curve) out.writeByte(i);
                    } else if (op instanceof WorkspacePhoto.Wheels v) {
                        out.writeByte(13); for (int i : v.values()) out.writeInt(i);
                    } else if (op instanceof WorkspacePhoto.Perspective v) {
                        out.writeByte(14); out.writeInt(v.horizontal()); out.writeInt(v.vertical());
                    } else if (op instanceof WorkspacePhoto.Text v) {
                        out.writeByte(15); out.writeUTF(v.text()); out.writeUTF(v.family());
                        for (int i : new int[]{v.x(), v.y(), v.size(), v.color(), v.style(),
                                v.angle(), v.fontStyle()}) out.writeInt(i);
                    } else if (op instanceof FilmLooks.Look v) {
                        out.writeByte(16); out.writeUTF(v.profile().name());
                        for (int i : v.values()) out.writeInt(i);
                    } else if (op instanceof LensTilt v) {
                        out.writeByte(17); for (int i : v.values()) out.writeInt(i);
                    } else {
                        throw new IOException("Unsupported layer");
                    }
                }
            }
            // Checked on the finished temporary file, so an oversized save leaves the previous
            // project in place; loadFrom refuses files over the same 8,000,000 bytes.
            if (Files.size(tmp) > 8_000_000) throw new IOException("Project exceeds 8 MB; remove some image layers");
            // With ATOMIC_MOVE readers see either the old or the new file, never a partial one;
            // otherwise a plain replacing move is used.
            try {
                Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
            }
        } finally { Files.deleteIfExists(tmp); }
    }

    public static List<ImageDocument.Operation> load(Path source) throws IOException {
        return loadFrom(source, sidecar(source));
    }

    public static List<ImageDocument.Operation> loadRecovery(Path source) throws IOException {
        return loadFrom(source, source.resolveSibling(source.getFileName() + ".smrecovery"));
    }

    private static List<ImageDocument.Operation> loadFrom(Path source, Path file)
            throws IOException {
        if (Files.size(file) > 8_000_000) throw new IOException("Project too large");
        // Unknown enum names given to valueOf, and any IllegalArgumentException from the layer
        // constructors, are caught below and rethrown as one IOException.
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(Files.newInputStream(file)))) {
            String magic = in.readUTF();
            // "SMPROJECT1" layers carry no opacity or blend fields, so those default to 100 and
            // NORMAL below.
            boolean v2 = magic.equals("SMPROJECT2");
            // && binds tighter than ||, so this throws when the tag is neither version or the
            // stored fingerprint differs from a fresh hash; for an unknown tag the fingerprint is
            // never read or computed.
            if (!v2 && !magic.equals("SMPROJECT1") || !in.readUTF().equals(fingerprint(source)))
                throw new IOException("Original image changed");
            int count = in.readInt();
            // Refused before any layer is read.
            if (count < 0 || count > 100) throw new IOException("Invalid layer count");
            var ops = new ArrayList<ImageDocument.Operation>();
            for (int i = 0; i < count; i++) {
                boolean visible = in.readBoolean();
                int opacity = v2 ? in.readUnsignedByte() : 100;
                var blend = v2 ? WorkspacePhoto.Blend.valueOf(in.readUTF()) : WorkspacePhoto.Blend.NORMAL;
                if (opacity > 100) throw new IOException("Invalid layer opacity");
                // A stream ending early makes these reads throw EOFException, so a truncated file
                // never yields a partial list.
                ImageDocument.Operation op = switch (in.readByte()) {
                    case 1 -> {
                        var tool = ImageDocument.Tool.valueOf(in.readUTF());
                        int x1 = in.readInt(), y1 = in.readInt(), x2 = in.readInt(), y2 = in.readInt();
                        int color = in.readInt(), thickness = in.readInt(), strength = in.readInt();
                        String text = in.readUTF();
                        int points = in.readInt();
                        // Checked before the point loop, so a corrupt count cannot drive billions
                        // of reads; thickness 0 or strength 97 rejects the whole project.
                        if (points < 0 || points > 4096 || thickness < 1 || thickness > 80
                                || strength < 3 || strength > 96 || text.length() > 160) throw new IOException("Invalid mark");
                        var list = new ArrayList<Point>();
                        for (int p = 0; p < points; p++) list.add(new Point(in.readInt(), in.readInt()));
                        yield ImageDocument.mark(new ImageDocument.Mark(tool, x1, y1, x2, y2, color,
                                thickness, strength, text, list));
                    }
                    case 2 -> ImageDocument.filter(ImageDocument.Filter.valueOf(in.readUTF()));
                    case 3 -> {
                        int[] v = new int[6];
                        for (int n = 0; n < v.length; n++) {
                            v[n] = in.readInt();
                            // Loading stops at the first value outside -100 to 100.
                            if (v[n] < -100 || v[n] > 100) throw new IOException("Invalid adjustment");
                        }
                        yield new ImageDocument.Adjustment(v[0], v[1], v[2], v[3], v[4], v[5]);
                    }
                    case 4 -> {
                        int[] v = new int[ProPhoto.TONE_COUNT]; for (int n = 0; n < v.length; n++) v[n] = in.readInt();
                        yield new ProPhoto.Tone(v);
                    }
                    case 5 -> {
                        int[] v = new int[ProPhoto.EFFECT_COUNT]; for (int n = 0; n < v.length; n++) v[n] = in.readInt();
                        yield new ProPhoto.Effects(v);
                    }
                    case 6 -> new ProPhoto.Focus(in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readBoolean());
                    case 7 -> {
                        String name = in.readUTF(); int x = in.readInt(), y = in.readInt();
                        int size = in.readInt(), rotation = in.readInt(), imageOpacity = in.readInt();
                        int len = in.readInt(); if (len < 8 || len > 1_500_000) throw new IOException("Invalid image layer");
                        // readNBytes returns fewer bytes at end of stream instead of throwing, so
                        // the length comparison is what detects truncation.
                        byte[] data = in.readNBytes(len); if (data.length != len) throw new IOException("Truncated layer");
                        yield new ProPhoto.ImageLayer(name, data, x, y, size, rotation, imageOpacity);
                    }
                    case 8 -> {
                        int distance = in.readInt(), range = in.readInt(), amount = in.readInt();
                        yield new DepthMap.Focus(DepthMap.read(in), distance, range, amount);
                    }
                    case 9 -> {
                        var kind = AdvancedPhoto.Kind.valueOf(in.readUTF());
                        int[] v = new int[kind.count]; for (int n = 0; n < v.length; n++) v[n] = in.readInt();
                        yield new AdvancedPhoto.Adjust(kind, v);
                    }
                    case 10 -> new AdvancedPhoto.Canvas(in.readInt(), in.readInt(), in.readBoolean());
                    case 11 -> new AdvancedPhoto.Caption(in.readUTF(), in.readInt(), in.readInt(),
                            in.readInt(), in.readInt(), in.readInt(), in.readInt());
                    case 12 -> {
                        int[][] v = new int[4][9];
                        for (int[] curve : v) for (int n = 0; n < curve.length; n++) curve[n] = in.readUnsignedByte();
                        yield new WorkspacePhoto.Curves(v);
                    }
                    case 13 -> {
                        int[] v = new int[9]; for (int n = 0; n < v.length; n++) v[n] = in.readInt();
                        yield new WorkspacePhoto.Wheels(v);
                    }
                    case 14 -> new WorkspacePhoto.Perspective(in.readInt(), in.readInt());
                    case 15 -> new WorkspacePhoto.Text(in.readUTF(), in.readUTF(), in.readInt(),
                            in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt(),
                            in.readInt());
                    case 16 -> {
                        var profile = FilmLooks.Profile.valueOf(in.readUTF()); int[] v = new int[5];
                        for (int n = 0; n < v.length; n++) v[n] = in.readInt();
                        yield new FilmLooks.Look(profile, v);
                    }
                    case 17 -> {
                        int[] v = new int[LensTilt.COUNT];
                        for (int n = 0; n < v.length; n++) v[n] = in.readInt();
                        yield new LensTilt(v);
                    }
                    // Without a known layout the rest of the stream cannot be located, so an
                    // unknown tag ends the load.
                    default -> throw new IOException("Unknown layer");
                };
                // Stored visibility is overridden to true whenever ImageDocument.geometry reports
                // true for the operation.
                ops.add(new ImageDocument.Layer(op, visible || ImageDocument.geometry(op), opacity, blend));
            }
            return List.copyOf(ops);
        } catch (IllegalArgumentException e) { throw new IOException("Invalid project", e); }
    }
}
