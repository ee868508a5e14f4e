/*
 * Builds an equirectangular panorama from six cube face images whose viewing directions are the
 * matching entries of YAW and PITCH. stitch first computes each face's forward, right and up
 * vectors. For each output pixel it then turns longitude and latitude into a ray, picks the face
 * the ray points into most directly, and takes that face's nearest pixel.
 */
package com.zalvelor.screenshotmanager.core;

import java.awt.image.BufferedImage;
import java.util.List;

public final class Panorama {
    public static final float[] YAW = {0f, 90f, 180f, -90f, 0f, 0f};
    public static final float[] PITCH = {0f, 0f, 0f, 0f, -90f, 90f};

    private record Vec(double x, double y, double z) {
        double dot(Vec o) {return x * o.x + y * o.y + z * o.z;}
    }

    /**
     * Yaw 0 and pitch 0 give (0, 0, 1), yaw 90 degrees gives (-1, 0, 0), and pitch -90 degrees
     * gives (0, 1, 0).
     */
    private static Vec forward(double yaw, double pitch) {
        return new Vec(-Math.sin(yaw) * Math.cos(pitch),
                -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }

    // Projects six cube faces onto an equirectangular image of the given width.
    public static BufferedImage stitch(List<BufferedImage> faces, int width) {
        if (faces.size() != 6 || width < 128 || width > 4096 || width % 2 != 0) {
            throw new IllegalArgumentException("Invalid panorama");
        }
        var height = width / 2;
        var out = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        var forwards = new Vec[6];
        var rights = new Vec[6];
        var ups = new Vec[6];
        for (var i = 0; i < 6; ++i) {
            var yaw = Math.toRadians(YAW[i]);
            var pitch = Math.toRadians(PITCH[i]);
            forwards[i] = forward(yaw, pitch);
            rights[i] = new Vec(-Math.cos(yaw), 0, -Math.sin(yaw));
            var r = rights[i];
            var fw = forwards[i];
            // Up is right cross forward; for face 0 that is (0, 1, 0).
            ups[i] = new Vec(r.y * fw.z - r.z * fw.y, r.z * fw.x - r.x * fw.z,
                    r.x * fw.y - r.y * fw.x);
        }
        var row = new int[width];
        for (var y = 0; y < height; ++y) {
            // Row 0 has pitch near -90 degrees, so the top of the output looks along (0, 1, 0),
            // the direction of face 4.
            var pitch = Math.PI * ((y + .5) / height - .5);
            for (var x = 0; x < width; ++x) {
                var dir = forward(2 * Math.PI * ((x + .5) / width - .5), pitch);
                // Pick the face whose forward direction is closest to this ray.
                var face = 0;
                var best = dir.dot(forwards[0]);
                // Face forwards are the six axis directions, so the best dot product is the ray's
                // largest coordinate, always at least 1/sqrt(3).
                for (var i = 1; i < 6; ++i) {
                    var dot = dir.dot(forwards[i]);
                    if (dot > best) {face = i; best = dot;}
                }
                var img = faces.get(face);
                // Dividing by best projects the ray onto the face plane at distance 1, giving
                // -1..1 that maps to the face's width and height; the clamp covers the value
                // exactly 1.
                var px = (int) ((.5 + .5 * dir.dot(rights[face]) / best) * img.getWidth());
                var py = (int) ((.5 - .5 * dir.dot(ups[face]) / best) * img.getHeight());
                row[x] = img.getRGB(Math.max(0, Math.min(img.getWidth() - 1, px)),
                        Math.max(0, Math.min(img.getHeight() - 1, py)));
            }
            out.setRGB(0, y, width, 1, row, 0, width);
        }
        return out;
    }
}
