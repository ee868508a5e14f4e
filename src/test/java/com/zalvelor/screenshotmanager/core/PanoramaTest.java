package com.zalvelor.screenshotmanager.core;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;

class PanoramaTest {
    private static final int[] COLORS = {0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00, 0x00FFFF, 0xFF00FF};
    private static final int WHITE = 0xFFFFFF, GREY = 0x808080;

    /** Face 0 has a white right half and face 4 (up) a grey top half, to show orientation. */
    @Test void stitchPlacesFacesOnTheSphere() {
        var faces = new ArrayList<BufferedImage>();
        for (int i = 0; i < 6; i++) {
            BufferedImage face = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++)
                face.setRGB(x, y, i == 0 && x >= 32 ? WHITE : i == 4 && y < 32 ? GREY : COLORS[i]);
            faces.add(face);
        }
        BufferedImage pano = Panorama.stitch(faces, 256);
        assertEquals("256x128", pano.getWidth() + "x" + pano.getHeight());
        // horizon row: front in the middle, yaw 90 at 3/4, back at both edges, yaw -90 at 1/4;
        // above the front the up face shows its bottom half, above the back its top half
        int[][] at = {{120, 64}, {136, 64}, {192, 64}, {255, 64}, {64, 64}, {128, 127}, {128, 21}, {0, 21}};
        int[] want = {COLORS[0], WHITE, COLORS[1], COLORS[2], COLORS[3], COLORS[5], COLORS[4], GREY};
        for (int i = 0; i < at.length; i++) assertEquals(want[i], pano.getRGB(at[i][0], at[i][1]) & 0xFFFFFF, at[i][0] + "," + at[i][1]);
        for (int[] bad : new int[][]{{5, 256}, {6, 4098}, {6, 255}})
            assertThrows(IllegalArgumentException.class, () -> Panorama.stitch(faces.subList(0, bad[0]), bad[1]));
    }
}
