/*
 * Tests ImageDocument, a base image with a stack of layers (marks, filters, adjustments, captions)
 * and undo/redo history. It also covers the static helpers crop, resize, mark and filter. Edits
 * return false when refused, and layers may be hidden or carry opacity and a Blend. The tests
 * check cropping and resizing, the limits of 100 layers and 100 undo steps, and which edits
 * geometry layers refuse. They also check how render applies visibility, opacity and erasers, and
 * the exact pixels of single marks and filters.
 */
package com.zalvelor.screenshotmanager.core;

import static com.zalvelor.screenshotmanager.core.ImageDocument.Filter.*;
import static com.zalvelor.screenshotmanager.core.ImageDocument.Tool.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.zalvelor.screenshotmanager.core.ImageDocument.Filter;
import com.zalvelor.screenshotmanager.core.ImageDocument.Layer;
import com.zalvelor.screenshotmanager.core.ImageDocument.Mark;
import com.zalvelor.screenshotmanager.core.ImageDocument.Operation;
import com.zalvelor.screenshotmanager.core.ImageDocument.Tool;
import com.zalvelor.screenshotmanager.core.WorkspacePhoto.Blend;

class ImageDocumentTest {
    private static BufferedImage solid(int w, int h, int argb) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, argb);
        return img;
    }

    private static Operation filter(Filter filter) { return ImageDocument.filter(filter); }

    private static Operation mark(Tool tool, int x1, int y1, int x2, int y2, int color) {
        // Fixed size values 4 and 10, empty text and no extra points.
        return ImageDocument.mark(new Mark(tool, x1, y1, x2, y2, color, 4, 10, "", null));
    }

    @Test void cropAndResize() {
        BufferedImage src = solid(40, 30, 0xFF102030);
        src.setRGB(39, 29, -1);
        // Crop clamps to the image: an oversized rectangle gives 40x30, and an out-of-range origin
        // with zero size gives 1x1.
        BufferedImage all = ImageDocument.crop(src, -5, -5, 1000, 1000), corner = ImageDocument.crop(src, 500, 500, 0, 0);
        corner.setRGB(0, 0, 0);
        BufferedImage small = ImageDocument.resize(solid(400, 300, -1), 100);
        assertEquals(List.of(40, 30, 1, 1, -1, 100, 75), List.of(all.getWidth(), all.getHeight(), corner.getWidth(), corner.getHeight(),
                src.getRGB(39, 29), small.getWidth(), small.getHeight()));
        assertSame(src, ImageDocument.resize(src, 40));
    }

    @Test void undoRedoAndLimits() {
        ImageDocument doc = new ImageDocument(solid(8, 8, -1));
        doc.reset(); assertFalse(doc.canUndo());
        Operation mono = filter(MONO);
        // After undoing WARM, labels lists only MONO, so undone layers are not reported.
        doc.add(mono); doc.add(filter(WARM)); doc.undo();
        assertEquals(List.of("MONO"), doc.labels());
        // Adding after an undo discards the redo step.
        doc.redo(); doc.undo(); doc.add(filter(DARKER)); assertFalse(doc.canRedo());
        assertEquals(List.of("MONO", "DARKER"), doc.labels());
        // Undoing a reset brings back both layers, so reset is itself an undoable step.
        doc.reset(); doc.undo(); assertEquals(2, doc.count());
        // 150 toggles: only 100 undo steps are kept, back to the state after toggle 50 (visible)
        for (int i = 0; i < 150; i++) doc.toggle(0);
        int undos = 0; for (; doc.canUndo(); undos++) doc.undo();
        assertEquals(100, undos);
        assertTrue(ImageDocument.visible(doc.snapshot().get(0)));
        // Restoring exactly 100 layers fills the document, so add and duplicate then return false;
        // 101 throws.
        doc.restore(Collections.nCopies(100, mono));
        assertFalse(doc.add(mono) || doc.duplicate(0));
        assertThrows(IllegalArgumentException.class, () -> doc.restore(Collections.nCopies(101, mono)));
    }

    @Test void layerEditsSpareGeometryAndComparison() {
        ImageDocument doc = new ImageDocument(solid(20, 10, -1));
        // Layers become 0 RECT, 1 ROTATE, 2 REDACT, 3 PEN, 4 CROP, 5 Caption.
        doc.add(mark(RECT, 1, 1, 5, 5, 0)); doc.add(filter(ROTATE)); doc.add(mark(REDACT, 0, 0, 3, 3, 0));
        doc.add(ImageDocument.mark(new Mark(PEN, 1, 2, 3, 4, -1, 2, 3, "", List.of(new Point(5, 6)))));
        doc.add(mark(CROP, 0, 0, 5, 5, 0)); doc.add(new AdvancedPhoto.Caption("c", 1, 2, 10, -1, 0, 0));
        // All of these are refused: edits to ROTATE, moves around it, swapping a mark for FLIP,
        // blending REDACT, and translating CROP or ROTATE.
        assertFalse(doc.toggle(1) || doc.delete(1) || doc.duplicate(1) || doc.move(0, 1) || doc.move(2, -1) || doc.move(0, 2)
                || doc.replace(1, mark(RECT, 0, 0, 1, 1, 0)) || doc.replace(0, filter(FLIP))
                || doc.composite(2, 50, Blend.SCREEN) || doc.translate(4, 1, 1) || doc.translate(1, 1, 1));
        assertTrue(doc.composite(0, 40, Blend.SCREEN) && doc.toggle(0) && doc.replace(0, mark(LINE, 0, 0, 1, 1, 0)));
        // Replacing a layer keeps its hidden state, opacity 40 and SCREEN blend.
        assertEquals(new Layer(ImageDocument.unwrap(mark(LINE, 0, 0, 1, 1, 0)), false, 40, Blend.SCREEN), doc.snapshot().get(0));
        assertTrue(doc.translate(3, 10, 20) && doc.translate(5, 3, 4));
        // Translation moves both pen endpoints and its extra point, and shifts the caption from
        // (1,2) to (4,6).
        assertEquals(List.of(ImageDocument.mark(new Mark(PEN, 11, 22, 13, 24, -1, 2, 3, "", List.of(new Point(15, 26)))),
                new AdvancedPhoto.Caption("c", 4, 6, 10, -1, 0, 0)), List.of(ImageDocument.unwrap(doc.snapshot().get(3)), ImageDocument.unwrap(doc.snapshot().get(5))));
        // the before side of a comparison keeps only rotate, redact and crop
        BufferedImage before = doc.beforeGeometry(doc.snapshot()), cmp = doc.compare(doc.render(doc.snapshot()));
        // Before-geometry turns 20x10 into 10x20, then crops to 6 wide; redact blackens (0,0)
        // while the rectangle is left out, so (5,5) stays white.
        assertEquals(List.of(6, 0xFF000000, -1, 20, 40), List.of(before.getWidth(), before.getRGB(0, 0), before.getRGB(5, 5), cmp.getWidth(), cmp.getHeight()));
    }

    @Test void renderHonoursVisibilityOpacityAndErasers() {
        int blue = 0xFF0000FF, red = 0xFFFF0000;
        ImageDocument doc = new ImageDocument(solid(20, 20, blue));
        Operation fill = mark(FILLED_RECT, 0, 0, 19, 19, red), eraser = mark(ERASER, 5, 5, 5, 5, 0);
        // render takes bare Operations and Layers together; the eraser reveals base blue at (5,5)
        // while (15,15) stays red.
        BufferedImage erased = doc.render(List.of(new Layer(fill, true), eraser));
        assertEquals(List.of(blue, red), List.of(erased.getRGB(5, 5), erased.getRGB(15, 15)));
        // With ROTATE before it, the eraser misses (14,5), where a 90-degree turn would carry
        // (5,5), so that pixel stays red.
        assertEquals(red, doc.render(List.of(new Layer(fill, true), filter(ROTATE), eraser)).getRGB(14, 5));
        // A hidden layer and a zero-opacity layer both leave the base blue.
        assertEquals(blue, doc.render(List.of(new Layer(fill, false), new Layer(fill, true, 0, Blend.NORMAL))).getRGB(9, 9));
        // REDACT still blackens at opacity 0.
        assertEquals(0xFF000000, doc.render(List.of(new Layer(mark(REDACT, 0, 0, 9, 9, 0), true, 0, Blend.NORMAL))).getRGB(9, 9));
        // DARKER takes 100 to 82; at opacity 50 it gives 91
        ImageDocument grey = new ImageDocument(solid(1, 1, 0xFF646464));
        assertEquals(91, grey.render(List.of(new Layer(filter(DARKER), true, 50, Blend.NORMAL))).getRGB(0, 0) & 255, 1);
    }

    @Test void marksFiltersAndGrade() {
        BufferedImage img = solid(20, 10, 0);
        // A rectangle partly off the image is clipped and fills through (2,2) inclusive, leaving
        // (3,3) untouched.
        mark(FILLED_RECT, -5, -5, 2, 2, -1).apply(img);
        mark(FILLED_RECT, 6, 6, 6, 6, -1).apply(img);
        // HIGHLIGHT on a transparent pixel leaves alpha 0x55.
        mark(HIGHLIGHT, 10, 0, 10, 0, 0xFFFF0000).apply(img);
        // REDACT with colour 0x00FFFFFF writes opaque white, -1, so its alpha is forced full.
        mark(REDACT, 3, 0, 3, 0, 0x00FFFFFF).apply(img);
        img.setRGB(19, 0, 0xFF00FF00);
        assertEquals(List.of(-1, 0, -1, 0, 0x55, -1), List.of(img.getRGB(2, 2), img.getRGB(3, 3), img.getRGB(6, 6),
                img.getRGB(7, 7), img.getRGB(10, 0) >>> 24, img.getRGB(3, 0)));
        // ROTATE makes 20x10 into 10x20, moving (0,0) to (9,0) and (19,0) to (9,19); FLIP mirrors
        // (0,0) to (19,0).
        BufferedImage turned = filter(ROTATE).apply(img), flipped = filter(FLIP).apply(img);
        assertEquals(List.of(10, -1, 0xFF00FF00, -1), List.of(turned.getWidth(), turned.getRGB(9, 0), turned.getRGB(9, 19), flipped.getRGB(19, 0)));
        mark(PIXELATE, 0, 0, 9, 9, 0).apply(img);
        // Inside the 0..9 block every pixel takes one colour; the green pixel outside it is
        // untouched.
        assertEquals(List.of(img.getRGB(0, 0), 0xFF00FF00), List.of(img.getRGB(9, 9), img.getRGB(19, 0)));
        // The fifth Adjustment value at 100 takes 0x40 channels to 0x80 and keeps alpha 0x80.
        assertEquals(0x80808080, new ImageDocument.Adjustment(0, 0, 0, 0, 100, 0).apply(solid(1, 1, 0x80404040)).getRGB(0, 0));
    }
}
