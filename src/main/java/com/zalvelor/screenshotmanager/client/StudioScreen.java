/*
 * Runs an in-game screenshot editor in which every edit is an ImageDocument operation, and the
 * picture is re-rendered from the loaded original after each change. Loading, full renders,
 * exports, imports and depth lookups run on ShotFiles.IO and report back through
 * Minecraft.execute, where a captured epoch token discards any result that a newer job or
 * removed() has overtaken; most entry points refuse to start while busy is set. Edits go through
 * apply or changed, which queue a recovery save and then call renderDoc to rebuild the preview
 * texture and histogram. Color-panel changes only set draftDirty, and tick turns them into a
 * downscaled live preview until Apply commits or Cancel discards them. render rebuilds the
 * clickable hits and sliders each frame, and the mouse handlers act only on what that frame drew.
 */
package com.zalvelor.screenshotmanager.client;

import com.zalvelor.screenshotmanager.core.AdvancedPhoto;
import com.zalvelor.screenshotmanager.core.CreatorExport;
import com.zalvelor.screenshotmanager.core.DepthMap;
import com.zalvelor.screenshotmanager.core.FilmLooks;
import com.zalvelor.screenshotmanager.core.ImageDocument;
import com.zalvelor.screenshotmanager.core.LensTilt;
import com.zalvelor.screenshotmanager.core.ProPhoto;
import com.zalvelor.screenshotmanager.core.ProjectStore;
import com.zalvelor.screenshotmanager.core.RecoveryStore;
import com.zalvelor.screenshotmanager.core.ShotFiles;
import com.zalvelor.screenshotmanager.core.WorkspacePhoto;
import com.zalvelor.screenshotmanager.core.WorldCapture;

import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.IntConsumer;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/**
 * Owns one ImageDocument for the opened shot; the many int fields are panel state that survives
 * tab switches and re-inits, and they become operations only when Apply or a click commits them.
 */
public final class StudioScreen extends StudioBaseScreen {
    /**
     * Indexed by enum ordinal, so TOOL_LABELS and GROUP_TOOLS entries must follow the declaration
     * order of ImageDocument.Tool; selectTool compares group ids against chosen.ordinal().
     */
    private static final ImageDocument.Tool[] TOOLS = ImageDocument.Tool.values();
    /**
     * Parallel to TOOLS: the label at index i names TOOLS[i] on the tool buttons, so a new Tool
     * constant also needs a label at the same position here.
     */
    private static final String[] TOOL_LABELS = {"Pan", "Crop", "Rect", "Ellipse", "Arrow", "Line", "Pen", "Text", "Highlight", "Mosaic", "Blur", "Redact", "Number", "Copy area", "Marker", "Eraser", "Focus blur", "Focus shade", "Depth focus", "Pick color", "Fill rect"};
    /**
     * Swatch colors as opaque ARGB ints; a swatch shows as selected only when color equals it
     * exactly, so a picked, typed or channel-edited color highlights none of them.
     */
    private static final int[] COLORS = {0xFFFF535E, 0xFFFFD04E, 0xFF5DE2AC, 0xFF62BAFA, 0xFFF4F6FA, 0xFF111111};
    private final ShotFiles.Shot shot;
    private final Screen parent;
    /**
     * Click targets of the current frame, cleared at the top of render and refilled by action()
     * and the color swatches; mouseClicked runs the first entry containing the point, so the
     * earliest drawn of two overlapping targets wins.
     */
    private final ArrayList<StudioUi.Hit> hits = new ArrayList<>();
    /**
     * Null until the background load finishes and again after removed(), so handlers that use it
     * check for null first.
     */
    private ImageDocument doc;
    /**
     * Full-resolution result of the last render, used for export, eyedropper sampling and for
     * mapping screen points to image pixels; the textures only hold downscaled copies.
     */
    private BufferedImage rendered;
    /**
     * GPU copies of the preview (capped at 2048 by ImageDocument.resize) and of the image before
     * geometry for compare mode; both are closed when replaced and in removed().
     */
    private StudioTexture texture, comparisonTexture;
    private boolean compareMode;
    /**
     * panel picks the side tab (0 Tools, 1 Layers, 2 Color, 3 File); selected is an index into
     * doc.snapshot() with -1 for none; exportSide 0 keeps the original size and exportBudget 0
     * means no size limit, otherwise kilobytes.
     */
    private int panel, selected = -1, layerScroll, toolScroll, adjustScroll, exportQuality = 90, exportSide = 0, exportBudget = 0;
    /**
     * renderedCurrent is false from the start of renderDoc until its texture is swapped in, and
     * exports, compare and commitMark refuse to run meanwhile, so they never act on a render that
     * lags the document.
     */
    private boolean exportJpeg, renderedCurrent;
    /**
     * Basic grade slider values in the order of GRADE_NAMES, which is also the argument order of
     * the Adjustment built by currentGrade.
     */
    private final int[] grade = new int[6];
    private static final String[] GRADE_NAMES = {"Brightness", "Contrast", "Saturation", "Warmth", "Gamma", "Vignette"};
    private boolean movingLayer; private int moveX, moveY; private EditBox text; private boolean textPending, glass, peek, confirmReset; private int textX, textY;
    private int opacity = 33; private int focusRadius = 25, focusAmount = 65;
    /**
     * gradeMode is the index into MODES: 0 to 2 edit grade, tone and effects, 3 to 7 edit
     * advanced[gradeMode-3], 8 curves, 9 wheels, 10 perspective, 11 film, 12 photo looks and 13
     * lens tilt; draftOperation, drawGrade and the layer loader all rely on this numbering.
     */
    private int gradeMode; private final int[] tone = new int[ProPhoto.TONE_COUNT], effects = new int[ProPhoto.EFFECT_COUNT];
    private static final String[] TONE_NAMES = {"Shadows", "Midtones", "Highlights", "Black point", "White clip", "Gamma", "RGB low", "RGB mid", "RGB high", "Red low", "Red high", "Green low", "Green high", "Blue low", "Blue high", "Saturation", "Vibrance"};
    private static final String[] EFFECT_NAMES = {"Bloom", "Film grain", "Color fringe", "Vignette", "Sharpen", "Atmosphere", "Letterbox"};
    private final ArrayList<StudioSlider> sliders = new ArrayList<>();
    private StudioSlider activeSlider;
    /**
     * One value array per AdvancedPhoto.Kind, sized by its count and indexed by ordinal, so
     * advanced[k] and ADV_NAMES[k] describe the same kind.
     */
    private final int[][] advanced = Arrays.stream(AdvancedPhoto.Kind.values()).map(k -> new int[k.count]).toArray(int[][]::new);
    private static final String[] MODES = {"Basic", "Tone / Curves", "Cinematic", "HSL mixer", "Color wheels", "Legacy tilt", "Clarity / Dehaze", "Gradient", "RGB curves", "3-way wheels", "Perspective", "Film styles", "Photo presets", "Tilt Shift"};
    /**
     * Rows follow AdvancedPhoto.Kind order; row 2 belongs to mode 5, which cycleGrade skips but
     * which selecting an existing layer of that kind can still open.
     */
    private static final String[][] ADV_NAMES = {{"Red hue", "Red sat", "Red light", "Yellow hue", "Yellow sat", "Yellow light", "Green hue", "Green sat", "Green light", "Cyan hue", "Cyan sat", "Cyan light", "Blue hue", "Blue sat", "Blue light", "Magenta hue", "Magenta sat", "Magenta light"}, {"Shadow warmth", "Shadow tint", "Mid warmth", "Mid tint", "Light warmth", "Light tint"}, {"Focus position", "Band width", "Angle", "Blur", "Feather", "Saturation"}, {"Clarity", "Dehaze", "Saturation", "Exposure"}, {"Position", "Angle", "Feather", "Exposure", "Warmth"}};
    private final FilmLooks.Profile[] films = FilmLooks.profiles(false);
    private final FilmLooks.Profile[] photoLooks = FilmLooks.profiles(true);
    private int filmIndex, photoLookIndex;
    /**
     * Values of the current film, photo and lens drafts; switching a profile replaces them with
     * that profile's defaults, and applyDraft leaves them as they are.
     */
    private int[] filmValues = films[0].defaults(), photoValues = photoLooks[0].defaults(), lensValues = LensTilt.miniature();
    private boolean lensGuides = true;
    private static final String[] LENS_NAMES = {"Focus position", "Band width", "Angle", "Foreground blur", "Background blur", "Feather", "Saturation", "Focus contrast", "Highlight glow"};
    private static final String[] LOOK_NAMES = {"Strength", "Grain", "Distortion", "Texture", "Vignette"};
    private StudioTexture liveTexture;
    /**
     * curves holds one node array per channel (RGB, R, G, B), addressed by the graph's node
     * indices 0 to 8; histogram has the same four channels of 256 bins from the last full render,
     * and liveHistogram replaces it while a preview is shown.
     */
    private int[][] curves = WorkspacePhoto.identity(), histogram = new int[4][256], liveHistogram;
    /**
     * wheels keeps three values per wheel channel starting at wheelChannel*3: horizontal, vertical
     * and luminance; perspective holds the horizontal and vertical warp.
     */
    private final int[] wheels = new int[9], perspective = new int[2];
    /**
     * The graph and wheel rectangles are rewritten when drawn, and render zeroes graphW and wheelR
     * first, so mouseClicked tests them only in a frame that showed them. curveNode is -1 when no
     * node is being dragged.
     */
    private int curveChannel, wheelChannel, curveNode = -1, graphX, graphY, graphW, graphH, wheelX, wheelY, wheelR;
    private boolean wheelDrag, compareDrag, resizePanel, workspaceWide;
    /**
     * AUTOSAVE is one shared daemon thread, so recovery saves run one at a time in the order
     * queued and never keep the JVM alive. previewRevision counts draft changes, previewSession
     * counts discarded previews, previewDue is the nanoTime after which tick may start a preview,
     * and layerEditing is the layer a Color-panel draft replaces, -1 meaning a new operation.
     */
    private double split = .5; private int layerOpacity = 100, layerPage, preferredSide, fontStyle = 1; private WorkspacePhoto.Blend layerBlend = WorkspacePhoto.Blend.NORMAL; private EditBox hexBox; private String fontFamily = "SansSerif"; private String[] fonts = {"SansSerif", "Serif", "Monospaced", "Dialog"}; private int fontIndex; private boolean fontsLoaded; private int layerEditing = -1; private boolean compositeDraft; private long previewSession; private boolean draftDirty, previewRunning, autoSave = true; private long previewRevision, previewDue; private static final ExecutorService AUTOSAVE = Executors.newSingleThreadExecutor(r -> { Thread t = new Thread(r, "sm-autosave"); t.setDaemon(true); return t; });
    /**
     * captionStyle cycles the four style names modulo 4, canvasPreset indexes CANVAS, toolPage
     * indexes GROUPS, optionsPage 0 shows tool settings and 1 the color controls, and
     * editColorChannel 0, 1, 2 selects red, green, blue.
     */
    private int captionStyle = 1, captionAngle, canvasPreset, toolPage = 1, optionsPage = 0, editColorChannel;
    private static final String[] GROUPS = {"Navigate", "Draw", "Privacy", "Focus"};
    /**
     * Each row lists TOOLS indices shown on one tool page; selectTool searches these rows to jump
     * to the page of a tool picked by keyboard shortcut.
     */
    private static final int[][] GROUP_TOOLS = {{0,1,13,19},{2,3,4,5,6,7,8,12,14,15,20},{9,10,11},{16,17,18}};
    /**
     * Width and height pairs offered by the Canvas button and used by Resize / fit.
     */
    private static final int[][] CANVAS = {{1280,720},{840,473},{512,512},{1920,1080},{1080,1920},{2560,1080}};
    /**
     * importIndex starts at -1 so the first Pick import chooses entry 0; draft mirrors the text
     * box and survives re-init.
     */
    private int imageSize = 100, imageAngle = 0, imageOpacity = 100, importIndex = -1; private Path importPath; private String draft = "", status = "Opening original...";
    private ImageDocument.Tool tool = ImageDocument.Tool.ARROW; private int color = COLORS[0], thickness = 6, strength = 18, number = 1;
    /**
     * cx, cy, cw, ch bound the canvas area and ix, iy, iw, ih the drawn image in screen pixels;
     * scale is fit times zoom, screen pixels per image pixel, and panX, panY shift the image from
     * its centered position.
     */
    private int cx, cy, cw, ch, ix, iy, iw, ih, sideX, sideW, toolW; private double fit = 1, zoom = 1, panX = 0, panY = 0, scale = 1;
    /**
     * Every async job increments epoch and keeps the value; its completion does nothing if epoch
     * has moved on, so late results of older jobs or of a closed screen are dropped. ax, ay and
     * bx, by are the drag start and end in image pixels, and points is the brush path.
     */
    private boolean alive, busy, dragging, panning; private int ax, ay, bx, by; private final ArrayList<Point> points = new ArrayList<>(); private long epoch;
    /**
     * parent is the screen that onClose returns to.
     */
    public StudioScreen(ShotFiles.Shot shot, Screen parent) { super(Component.literal("Screenshot Studio")); this.shot = shot; this.parent = parent; }
    /**
     * Runs on first open and again whenever the window is resized, so it rebuilds widgets but
     * keeps document state and only loads once.
     */
    protected void init() {
        // Reads the saved glass preference as 0 or 1 and lays out the panels first, because the
        // text boxes below are placed from sideX and sideW.
        alive = true; glass = StudioClient.preferences().number("studio.glass", 0, 0, 1) == 1; layout();
        // The text box is recreated below, so its current text is copied into draft first to keep
        // typed annotation text across a resize.
        if (text != null) draft = text.getValue();
        text = new EditBox(font, sideX + 7, 151, Math.max(20, sideW - 14), 18, Component.literal("Annotation text")); text.setMaxLength(160); text.setHint(Component.literal("Type annotation")); text.setValue(draft); text.setResponder(v -> draft = v); addRenderableWidget(text); text.setFocused(false); setFocused(null);
        hexBox = new EditBox(font, sideX + 6, 112, Math.max(30, sideW - 12), 17, Component.literal("HEX color")); hexBox.setMaxLength(7); hexBox.setValue(String.format("#%06X", color & 0xFFFFFF)); hexBox.visible = false; addRenderableWidget(hexBox);
        // Merges the system font families after the four built-in names, with the LinkedHashSet
        // dropping duplicates and keeping that order; any failure leaves only the built-ins, and
        // the flag keeps a resize from repeating the scan.
        if (!fontsLoaded) { fontsLoaded = true; try { String[] names = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames(); LinkedHashSet<String> all = new LinkedHashSet<>(List.of(fonts)); all.addAll(Arrays.asList(names)); fonts = all.toArray(String[]::new);} catch (Exception ignored) {} }
        if (doc == null && !busy) load();
    }
    /**
     * Sizes the tool column and side panel from the window width, then derives canvas and image
     * bounds. For width 500 with no preferred width the tool column is 70 and the side panel 140;
     * a dragged preferredSide is clamped from 104 up to half the width, and wide-workspace mode
     * removes both panels.
     */
    private void layout() {
        toolW = width >= 440 ? 70 : 52;
        sideW = preferredSide > 0 ? Math.max(104, Math.min(width / 2, preferredSide)) : width >= 560 ? 166 : width >= 420 ? 140 : 104;
        if (workspaceWide) { toolW = 0; sideW = 0; }
        // The canvas starts below the header and leaves room for the 21-pixel status bar; cw and
        // ch never drop below 1.
        sideX = width - sideW; cx = toolW + 5; cy = 47; cw = Math.max(1, sideX - cx - 5); ch = Math.max(1, height - cy - 23); imageBounds();
    }
    /**
     * Reads the original file in the background, wraps it in a new ImageDocument and renders it
     * with a reset view; a failure leaves doc null and shows the cause in the status line.
     */
    private void load() {
        busy = true; long token = ++epoch;
        // Checked read errors are rethrown unchecked so they reach whenComplete, and the result is
        // handed to the client thread with Minecraft.execute before any screen field is touched.
        CompletableFuture.supplyAsync(() -> { try { return ShotFiles.read(shot.path(), 0); } catch (Exception e) { throw new RuntimeException(e); } }, ShotFiles.IO)
                .whenComplete((img, error) -> Minecraft.getInstance().execute(() -> { if (!alive || token != epoch) return; busy = false; if (error != null) { status = "Cannot open image: " + message(error); return; } doc = new ImageDocument(img); renderDoc(true); }));
    }
    /**
     * Fits the render into the canvas, applies zoom and clamps panning so at least 16 pixels of
     * image stay inside the canvas on each side; does nothing before a render exists. A 1920x1080
     * render in an 800x450 canvas gets fit 0.4167 and, at zoom 1, an 800x450 image; panX is then
     * limited to plus or minus 784, which leaves the right image edge 16 pixels inside the
     * canvas's left edge.
     */
    private void imageBounds() { if (rendered == null) return; fit = Math.min((double) cw / rendered.getWidth(), (double) ch / rendered.getHeight()); scale = Math.max(.001, fit * zoom); iw = Math.max(1, (int) Math.round(rendered.getWidth() * scale)); ih = Math.max(1, (int) Math.round(rendered.getHeight() * scale)); double px = Math.max(0, (iw + cw) / 2.0 - 16), py = Math.max(0, (ih + ch) / 2.0 - 16); panX = Math.max(-px, Math.min(px, panX)); panY = Math.max(-py, Math.min(py, panY)); ix = cx + (cw - iw) / 2 + (int) Math.round(panX); iy = cy + (ch - ih) / 2 + (int) Math.round(panY); }
    /**
     * In renderDoc, full is the export image and preview the texture source; tick fills both with
     * the same 768-pixel preview.
     */
    private record Result(BufferedImage full, BufferedImage preview, int[][] histogram) {}
    private void renderDoc(boolean resetView) {
        // Drops any live preview and leaves compare mode, since both show the old render; the
        // snapshot is taken here on the client thread so the background render works on a fixed
        // list even if the document changes before it finishes.
        if (doc == null) return; clearPreview(); layerEditing = -1; compareMode = false; renderedCurrent = false; busy = true; status = "Rendering..."; long token = ++epoch; ImageDocument current = doc; List<ImageDocument.Operation> ops = current.snapshot();
        // The histogram is computed from a 768-pixel copy rather than from the full render.
        CompletableFuture.supplyAsync(() -> { BufferedImage full = current.render(ops); return new Result(full, ImageDocument.resize(full, 2048), WorkspacePhoto.histogram(ImageDocument.resize(full, 768))); }, ShotFiles.IO).whenComplete((result, error) -> Minecraft.getInstance().execute(() -> {
            // Results of a render overtaken by a newer job are dropped here, leaving busy set for
            // that newer job to clear.
            if (!alive || token != epoch) return; busy = false; if (error != null) { status = "Render failed: " + message(error); return; }
            // The new texture is built before the old one is closed, so a failure keeps the
            // previous image on screen; the comparison texture is closed because its before image
            // is rebuilt from the current list, and selected is clamped so an empty document
            // yields -1.
            try { StudioTexture next = new StudioTexture(result.preview()); if (texture != null) texture.close(); if (comparisonTexture != null) { comparisonTexture.close(); comparisonTexture = null; } selected = Math.min(selected, doc.count() - 1); texture = next; rendered = result.full(); histogram = result.histogram(); renderedCurrent = true; if (resetView) { zoom = 1; panX = 0; panY = 0; } imageBounds(); status = "Ready  |  " + doc.count() + " edit(s)  |  Original protected"; }
            catch (Exception e) { status = "Texture failed: " + message(e); }
        }));
    }
    /**
     * Unwraps one cause level, which is where the RuntimeException and CompletableFuture wrappers
     * put the real error, and falls back to the class name when there is no message.
     */
    private static String message(Throwable e) { Throwable t = e.getCause() == null ? e : e.getCause(); return t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage(); }
    /**
     * Appends one operation and re-renders; nothing happens in compare mode or while a job runs,
     * and a refused add only sets the limit message. The new operation becomes the selection and
     * any pending Undo all confirmation is disarmed.
     */
    private void apply(ImageDocument.Operation operation, boolean resetView) {
        if (compareMode) return;
        if (doc == null || busy) return; confirmReset = false;
        if (!doc.add(operation)) { status = "100 edit limit reached. Export this image to continue."; return; }
        selected = doc.count() - 1; saveRecovery(); renderDoc(resetView);
    }
    /**
     * Undo and redo go through the document's own history, then queue a recovery save and
     * re-render without changing the view.
     */
    private void undo() { if (doc == null || busy || !doc.canUndo()) return; doc.undo(); saveRecovery(); renderDoc(false); }
    private void redo() { if (doc == null || busy || !doc.canRedo()) return; doc.redo(); saveRecovery(); renderDoc(false); }
    /**
     * Needs two clicks: the first only arms confirmReset, and any apply in between disarms it.
     * Clearing also restarts the number stamp counter at 1 and deselects.
     */
    private void reset() { if (doc == null || busy || doc.count() == 0) return; if (!confirmReset) { confirmReset = true; status = "Click Undo all again to clear edits (reversible)"; return; } confirmReset = false; doc.reset(); number = 1; selected = -1; saveRecovery(); renderDoc(true); }
    /**
     * Exports or copies the current full render; max is passed on unchanged to ShotFiles.export, 0
     * from the PNG, JPG and Ctrl+S paths and 1920 from the 1080 button.
     */
    private void output(boolean copy, boolean jpg, int max) {
        if (rendered == null || busy || !renderedCurrent) return;
        // An unapplied preview is shown on screen but is not part of rendered, so export waits
        // until it is applied or cancelled.
        if (draftDirty) { status = "Apply or cancel preview before export"; return; }
        // The image reference is captured now, so a render that finishes later cannot change what
        // is written.
        BufferedImage image = rendered; busy = true; status = copy ? "Copying..." : "Exporting..."; long token = ++epoch;
        // Clipboard copy reports a fixed message; export reports the written path by its file
        // name.
        CompletableFuture.supplyAsync(() -> { try { if (copy) { ShotFiles.copyImage(image); return "Copied image to clipboard"; } return "Saved " + ShotFiles.export(StudioClient.directory(), shot, image, jpg, max).getFileName(); } catch (Exception e) { throw new RuntimeException(e); } }, ShotFiles.IO)
                .whenComplete((value, error) -> Minecraft.getInstance().execute(() -> { if (!alive || token != epoch) return; busy = false; status = error == null ? value : "Export failed: " + message(error); }));
    }
    /**
     * Draws a button and registers its click area in one step, so each button's click area matches
     * what this frame drew.
     */
    private void action(GuiGraphics g, String name, int x, int y, int w, int h, int mx, int my, boolean selected, Runnable fn) { StudioUi.button(g, font, name, x, y, w, h, mx, my, selected); hits.add(new StudioUi.Hit(x, y, w, h, fn)); }
    private void toolbar(GuiGraphics g, int mx, int my) {
        // names and actions are parallel arrays; entry i labels and runs the same toolbar button.
        String[] names = {"Library", "Undo", "Redo", "Undo all", "Fit", "Copy", "PNG", "JPG", "Compare", "1080"};
        Runnable[] actions = {() -> Minecraft.getInstance().setScreen(new LibraryScreen()), this::undo, this::redo, this::reset, () -> { zoom = 1; panX = 0; panY = 0; imageBounds(); }, () -> output(true, false, 0), () -> output(false, false, 0), () -> output(false, true, 0), this::compare, () -> output(false, false, 1920)};
        // Splits the width evenly across the ten buttons with at least 12 pixels each: a 412-pixel
        // window gives 40-pixel slots and 37-pixel buttons after the 3-pixel gap.
        int w = Math.max(12, (width - 12) / names.length);
        for (int i = 0; i < names.length; i++) action(g, names[i], 6 + i * w, 25, w - 3, 17, mx, my, false, actions[i]);
    }
    public void render(GuiGraphics g, int mx, int my, float dt) {
        // Clears last frame's hits, sliders and graph areas and re-runs layout, so dragging the
        // side divider or toggling wide mode takes effect on the next frame.
        hits.clear(); sliders.clear(); wheelR = 0; graphW = 0; layout();
        StudioUi.box(g, 0, 0, width, height, glass ? 0x38101520 : StudioUi.BG); StudioUi.box(g, 0, 0, width, 45, glass ? 0x951B2736 : StudioUi.PANEL); g.drawString(font, "SCREENSHOT STUDIO", 8, 8, StudioUi.ACCENT, false); StudioUi.label(g, font, shot.name(), 137, 8, Math.max(0, width - 260), StudioUi.MUTED);
        // The glass choice is saved to preferences with errors ignored; Peek forces glass on and
        // hides the image so the game behind shows through.
        action(g, glass ? "Glass" : "Solid", width - 112, 4, 45, 16, mx, my, glass, () -> { glass = !glass; peek = false; try { StudioClient.preferences().number("studio.glass", glass ? 1 : 0); } catch (Exception ignored) {} }); action(g, peek ? "Show" : "Peek", width - 64, 4, 38, 16, mx, my, peek, () -> { glass = true; peek = !peek; }); action(g, "X", width - 23, 4, 19, 16, mx, my, false, this::onClose); toolbar(g, mx, my);
        StudioUi.box(g, 0, 46, toolW, height - 68, glass ? 0x971B2736 : StudioUi.PANEL); StudioUi.box(g, sideX, 46, sideW, height - 68, glass ? 0x971B2736 : StudioUi.PANEL); StudioUi.box(g, cx, cy, cw, ch, glass ? 0x18090C10 : 0xFF090C10);
        if (!workspaceWide) {
        action(g, GROUPS[toolPage], 4, 49, toolW - 8, 15, mx, my, false, () -> { toolPage = (toolPage + 1) % GROUPS.length; toolScroll = 0; });
        // Clamps toolScroll to the group size: with height 300, (300-92)/16 gives 13 visible rows,
        // so the 11-entry draw group cannot scroll and toolScroll returns to 0.
        int row = 16, visible = Math.max(1, (height - 92) / row); int[] group = GROUP_TOOLS[toolPage]; toolScroll = Math.max(0, Math.min(toolScroll, group.length - visible));
        // Each button captures its own Tool, not the loop index, so the click selects the tool it
        // shows.
        for (int i = toolScroll; i < Math.min(group.length, toolScroll + visible); i++) { int index = group[i]; ImageDocument.Tool chosen = TOOLS[index]; action(g, TOOL_LABELS[index], 4, 68 + (i - toolScroll) * row, toolW - 8, 14, mx, my, tool == chosen, () -> selectTool(chosen)); }
        }
        // In compare mode the after image is drawn first, then the before image is drawn clipped
        // to the part left of the divider. With cw 800 and split 0.5 the divider sits at cx+400;
        // split 0 skips the before image entirely.
        if (texture != null && !peek) { g.enableScissor(cx, cy, cx + cw, cy + ch); if (compareMode && comparisonTexture != null) { texture.draw(g, ix, iy, iw, ih); int splitX = cx + (int) Math.round(cw * this.split); if (splitX > cx) { g.enableScissor(cx, cy, splitX, cy + ch); StudioUi.box(g, cx, cy, cw, ch, 0xFF090C10); comparisonTexture.draw(g, ix, iy, iw, ih); g.disableScissor(); } StudioUi.box(g, splitX - 1, cy, 2, ch, 0xFFFFFFFF); StudioUi.box(g, splitX - 9, cy + ch / 2 - 8, 18, 16, 0xFF273746); g.drawCenteredString(font, "<>", splitX, cy + ch / 2 - 4, 0xFFFFFFFF); StudioUi.label(g, font, "BEFORE", cx + 5, cy + 5, Math.max(1, cw / 2 - 10), 0xFFFFFFFF); StudioUi.label(g, font, "AFTER", cx + cw / 2, cy + 5, Math.max(1, cw / 2 - 8), 0xFFFFFFFF); }
            else { (liveTexture != null && draftDirty && (panel == 2 || compositeDraft) ? liveTexture : texture).draw(g, ix, iy, iw, ih); if (panel == 2 && gradeMode == 13 && lensGuides && !workspaceWide) drawLensGuides(g); if (dragging) selection(g); if (textPending) StudioUi.label(g, font, draft.isBlank() ? "Type text, Enter to place" : draft, ix + (int) (textX * scale), iy + (int) (textY * scale), Math.max(20, cw), 0xFFFFFFFF); if (brush() && image(mx, my)) brushCursor(g, mx, my); if (panel == 1 && movingLayer) StudioUi.label(g, font, "Moving layer " + (selected + 1), cx + 6, cy + 6, cw - 12, StudioUi.ACCENT); }
            g.disableScissor();
        } else if (!peek) g.drawCenteredString(font, busy ? "Loading..." : "No image", cx + cw / 2, cy + ch / 2, StudioUi.MUTED);
        if (!workspaceWide) {
        StudioUi.box(g, sideX - 3, 66, 2, Math.max(1, height - 88), StudioUi.EDGE); int sx = sideX + 6, sw = sideW - 12; String[] tabs = {"Tools", "Layers", "Color", "File"}; int tabWidth = sw / 4;
        // Switching to another tab discards any live preview and layer re-edit and cancels a
        // pending text placement, so no draft carries into another panel.
        for (int i = 0; i < 4; i++) { int chosen = i; action(g, tabs[i], sx + i * tabWidth, 50, tabWidth - 2, 15, mx, my, panel == i, () -> { if (panel != chosen) { clearPreview(); layerEditing = -1; } panel = chosen; dragging = false; textPending = false; clearTextFocus(); }); }
        if (panel == 0) drawTools(g, mx, my, sx, sw); else if (panel == 1) drawLayers(g, mx, my, sx, sw); else if (panel == 2) drawGrade(g, mx, my, sx, sw); else drawFile(g, mx, my, sx, sw);
        }
        // The text box shows only in Tools settings when text is relevant; the HEX box shows on
        // the color page unless an image layer is selected, since drawTools replaces that page
        // with transform sliders. A hidden box loses focus so it cannot swallow key presses.
        text.visible = !workspaceWide && panel == 0 && optionsPage == 0 && !compareMode && needsText(); hexBox.visible = !workspaceWide && panel == 0 && optionsPage == 1 && !compareMode && (selected < 0 || doc == null || selected >= doc.count() || !(ImageDocument.unwrap(doc.snapshot().get(selected)) instanceof ProPhoto.ImageLayer)); if (hexBox.visible) { syncHex(); hexBox.render(g, mx, my, dt); } else if (hexBox.isFocused()) clearTextFocus(); if (!text.visible && text.isFocused()) clearTextFocus();
        StudioUi.box(g, 0, height - 21, width, 21, glass ? 0x951B2736 : StudioUi.PANEL); String info = rendered == null ? "" : rendered.getWidth() + " x " + rendered.getHeight() + "  |  " + Math.round(scale * 100) + "%";
        StudioUi.label(g, font, status, 7, height - 15, Math.max(40, width - font.width(info) - 22), StudioUi.MUTED); g.drawString(font, info, width - font.width(info) - 7, height - 15, StudioUi.ACCENT, false);
        if (text.visible) text.render(g, mx, my, dt);
        // The histogram is drawn only for modes below 8; drawGrade reserves extra space for it
        // when the window is at least 290 tall.
        if (!workspaceWide && panel == 2 && gradeMode < 8 && height >= 290) WorkspaceControls.histogram(g, sideX + 7, height - 89, sideW - 14, 18, liveHistogram == null ? histogram : liveHistogram, 0);
    }
    /**
     * Picking a tool deselects any layer and discards previews, then switches the tool column to
     * the page whose group contains the tool, so a keyboard-picked tool is visible.
     */
    private void selectTool(ImageDocument.Tool chosen) { clearPreview(); layerEditing = -1; tool = chosen; selected = -1; dragging = false; textPending = false; panel = 0; optionsPage = 0; clearTextFocus(); for (int i = 0; i < GROUP_TOOLS.length; i++) for (int id : GROUP_TOOLS[i]) if (id == chosen.ordinal()) { toolPage = i; toolScroll = 0; } }
    /**
     * True when the text tool is active or the selected layer holds text: a WorkspacePhoto.Text,
     * an AdvancedPhoto.Caption or a text mark.
     */
    private boolean needsText() { return tool == ImageDocument.Tool.TEXT || (doc != null && selected >= 0 && selected < doc.count() && ImageDocument.unwrap(doc.snapshot().get(selected)) instanceof WorkspacePhoto.Text) || (doc != null && selected >= 0 && selected < doc.count() && ImageDocument.unwrap(doc.snapshot().get(selected)) instanceof AdvancedPhoto.Caption) || (doc!=null&&selected>=0&&selected<doc.count()&&ImageDocument.unwrap(doc.snapshot().get(selected)) instanceof ImageDocument.MarkOperation m&&m.value().tool()==ImageDocument.Tool.TEXT); }
    private void clearTextFocus() { text.setFocused(false); if (hexBox != null) hexBox.setFocused(false); setFocused(null); }
    private void syncHex() { if (hexBox != null && !hexBox.isFocused()) hexBox.setValue(String.format("#%06X", color & 0xFFFFFF)); }
    /**
     * WorkspacePhoto.hex reports bad input by throwing IllegalArgumentException, which becomes a
     * status hint and leaves color unchanged.
     */
    private void applyHex() { try { color = WorkspacePhoto.hex(hexBox.getValue()); clearTextFocus(); syncHex(); status = "Color updated"; } catch (IllegalArgumentException e) { status = "Enter 6 HEX digits, e.g. #FFAA00"; } }
    /**
     * Creates a fresh slider each frame at y+11, below its label, and registers it so the mouse
     * handlers can find it; reset is the value a right click restores.
     */
    private void slider(GuiGraphics g, String label, int x, int y, int w, int min, int max, int value, int reset, IntConsumer setter) { StudioSlider slider = new StudioSlider(x, y + 11, w - 2, 12, min, max, reset, setter); sliders.add(slider); slider.draw(g, font, label, value); }
    private boolean brush() { return tool == ImageDocument.Tool.PEN || tool == ImageDocument.Tool.HIGHLIGHT_BRUSH || tool == ImageDocument.Tool.ERASER; }
    /**
     * Outlines the brush as 48 dots; the radius is half the stroke in screen pixels, clamped to
     * 2..80, so thickness 6 at scale 0.5 gives radius 2.
     */
    private void brushCursor(GuiGraphics g, int mx, int my) { int r = Math.max(2, Math.min(80, (int) Math.round(thickness * scale / 2))); for (int i = 0; i < 48; i++) { double a = 2 * Math.PI * i / 48; int x = mx + (int) Math.round(Math.cos(a) * r), y = my + (int) Math.round(Math.sin(a) * r); StudioUi.box(g, x, y, 1, 1, 0xFFFFFFFF); } }
    /**
     * Stacks controls downward from y 73 and checks room above the status bar before optional
     * rows, so short windows drop the trailing buttons first.
     */
    private void drawTools(GuiGraphics g, int mx, int my, int sx, int sw) {
        int y=73;
        // A selected image layer replaces the whole Tools page with scale, rotation and opacity
        // sliders that take effect only through Apply transform.
        if(doc!=null&&selected>=0&&selected<doc.count()&&ImageDocument.unwrap(doc.snapshot().get(selected)) instanceof ProPhoto.ImageLayer){slider(g,"Scale "+imageSize+"%",sx,y,sw,10,200,imageSize,100,v->imageSize=v);y+=27;slider(g,"Rotate "+imageAngle,sx,y,sw,-180,180,imageAngle,0,v->imageAngle=v);y+=27;slider(g,"Opacity "+imageOpacity+"%",sx,y,sw,0,100,imageOpacity,100,v->imageOpacity=v);y+=27;action(g,"Apply transform",sx,y,sw,16,mx,my,false,this::applyStyle);return;}
        action(g,optionsPage==0?"Tool settings":"Color / style",sx,y,sw,14,mx,my,false,()->{optionsPage=1-optionsPage;clearTextFocus();}); y+=18;
        if (needsText() && optionsPage == 0) { StudioUi.label(g, font, textPending ? "Enter to place" : "Click image to place", sx, y, sw, StudioUi.MUTED); text.setX(sx); text.setY(y + 12); text.setWidth(sw); y+=34; }
        if(optionsPage==0){
            slider(g,"Size "+thickness+" px",sx,y,sw,1,80,thickness,6,v->thickness=v); y+=27;
            if(tool==ImageDocument.Tool.HIGHLIGHT||tool==ImageDocument.Tool.HIGHLIGHT_BRUSH){slider(g,"Opacity "+opacity+"%",sx,y,sw,5,99,opacity,33,v->opacity=v);y+=27;}
            if(tool==ImageDocument.Tool.BLUR||tool==ImageDocument.Tool.PIXELATE){slider(g,"Censor "+strength,sx,y,sw,3,96,strength,18,v->strength=v);y+=27;}
            // The three focus tools share the radius and strength sliders; Depth focus labels the
            // radius as a focus range.
            if(tool==ImageDocument.Tool.FOCUS||tool==ImageDocument.Tool.FOCUS_SHADE||tool==ImageDocument.Tool.DEPTH_FOCUS){slider(g,(tool==ImageDocument.Tool.DEPTH_FOCUS?"Focus range ":"Radius ")+focusRadius+"%",sx,y,sw,5,100,focusRadius,25,v->focusRadius=v);y+=27;slider(g,"Strength "+focusAmount+"%",sx,y,sw,0,100,focusAmount,65,v->focusAmount=v);y+=27;}
            if(needsText()&&y+14<height-22){action(g,new String[]{"Plain","Outline","Shadow","Label"}[captionStyle%4],sx,y,sw,14,mx,my,false,()->captionStyle=(captionStyle+1)%4);y+=18;}
        } else { int cell=Math.max(8,(sw-2)/6); for(int i=0;i<COLORS.length;i++){int chosen=COLORS[i],xx=sx+i*cell;StudioUi.box(g,xx,y,cell-2,15,color==chosen?StudioUi.ACCENT:StudioUi.EDGE);StudioUi.box(g,xx+1,y+1,cell-4,13,chosen);hits.add(new StudioUi.Hit(xx,y,cell-2,15,()->color=chosen));} y+=19;
            // shift picks the byte of the chosen channel: 16 for red, 8 for green, 0 for blue. For
            // color 0xFF123456 with green chosen the slider shows 0x34, 52, and moving it to 200
            // clears those 8 bits and ORs in 200<<8.
            hexBox.setX(sx); hexBox.setY(y); hexBox.setWidth(sw - 28); action(g,"Set",sx+sw-26,y,26,17,mx,my,false,this::applyHex); y+=21; action(g,"RGB: "+new String[]{"R","G","B"}[editColorChannel],sx,y,sw,13,mx,my,false,()->editColorChannel=(editColorChannel+1)%3); y+=16; int shift=(2-editColorChannel)*8; slider(g,"Channel "+((color>>>shift)&255),sx,y,sw,0,255,(color>>>shift)&255,255,v->color=(color&~(255<<shift))|(v<<shift)); y+=27;
            if(needsText()){action(g,"<",sx,y,16,14,mx,my,false,()->cycleFont(-1));action(g,fontFamily,sx+18,y,sw-36,14,mx,my,false,()->cycleFont(1));action(g,">",sx+sw-16,y,16,14,mx,my,false,()->cycleFont(1));y+=17;action(g,new String[]{"Regular","Bold","Italic","Bold italic"}[fontStyle],sx,y,sw,14,mx,my,false,()->fontStyle=(fontStyle+1)%4);y+=17;if(y+25<height-22){slider(g,"Text angle "+captionAngle,sx,y,sw,-180,180,captionAngle,0,v->captionAngle=v);y+=27;}}
        }
        if(needsText()&&selected>=0&&y+16<height-22){action(g,"Apply text style",sx,y,sw,14,mx,my,false,this::applyStyle);y+=17;}

        // Rotate and Flip are whole-image filter operations added with a view reset; they appear
        // only when room remains above the status bar.
        if(y+16<height-22){action(g,"Rotate",sx,y,sw/2-2,16,mx,my,false,()->apply(ImageDocument.filter(ImageDocument.Filter.ROTATE),true));action(g,"Flip",sx+sw/2,y,sw/2-2,16,mx,my,false,()->apply(ImageDocument.filter(ImageDocument.Filter.FLIP),true));}
    }
    /**
     * floorMod wraps in both directions, so stepping back from index 0 lands on the last font.
     */
    private void cycleFont(int dir){fontIndex=Math.floorMod(fontIndex+dir,fonts.length);fontFamily=fonts[fontIndex];}
    /**
     * Shared ending for layer edits: document methods return false when a change is refused, and
     * on success selected is clamped in case the list shrank before saving and re-rendering.
     */
    private void changed(boolean value){if(value){selected=Math.min(selected,doc.count()-1);saveRecovery();renderDoc(false);}else status="Layer cannot be changed across crop / rotate";}
    private void drawLayers(GuiGraphics g, int mx, int my, int sx, int sw) {
        // The header toggles between the layer list and the blend page, loading the selected
        // layer's opacity and blend so the blend page starts from its stored values. The list
        // shows (height-187)/15 rows and layerScroll is clamped so the last page stays full.
        if(doc==null)return; List<ImageDocument.Operation>ops=doc.snapshot(); action(g,layerPage==0?"Layers "+ops.size():"Blend / opacity",sx,70,sw,14,mx,my,false,()->{clearPreview();layerPage=1-layerPage;if(selected>=0&&selected<doc.count()){ImageDocument.Operation old=doc.snapshot().get(selected);layerOpacity=ImageDocument.opacity(old);layerBlend=ImageDocument.blend(old);}}); if(layerPage==1){drawComposite(g,mx,my,sx,sw);return;} int slots=Math.max(1,(height-187)/15); layerScroll=Math.max(0,Math.min(layerScroll,Math.max(0,ops.size()-slots)));
        // Rows list the newest operation first: with 5 operations and no scroll, row 0 is index 4
        // and row 4 is index 0. Geometry operations are marked LOCK, others ON or OFF by
        // visibility.
        for(int r=0;r<Math.min(slots,ops.size()-layerScroll);r++){int i=ops.size()-1-r-layerScroll,y=86+r*15;ImageDocument.Operation op=ops.get(i);action(g,(ImageDocument.geometry(op)?"LOCK ":ImageDocument.visible(op)?"ON ":"OFF ")+op.label(),sx,y,sw,13,mx,my,i==selected,()->{clearPreview();selected=i;layerOpacity=ImageDocument.opacity(op);layerBlend=ImageDocument.blend(op);layerEditing=-1;
            // Clicking a row copies its stored settings into the matching controls, so Apply style
            // and re-edits start from them. A highlight's alpha maps back to a percent: alpha 84
            // gives 32, while fully opaque alpha returns the default 33.
            if(ImageDocument.unwrap(op) instanceof ImageDocument.MarkOperation mark){ImageDocument.Mark m=mark.value();color=m.color()|0xFF000000;thickness=m.thickness();strength=m.strength();draft=m.text();text.setValue(draft);if(m.tool()==ImageDocument.Tool.HIGHLIGHT||m.tool()==ImageDocument.Tool.HIGHLIGHT_BRUSH)opacity=m.color()>>>24==255?33:Math.max(5,(m.color()>>>24)*100/255);}
            else if(ImageDocument.unwrap(op) instanceof ImageDocument.Adjustment adjustment){grade[0]=adjustment.brightness();grade[1]=adjustment.contrast();grade[2]=adjustment.saturation();grade[3]=adjustment.warmth();grade[4]=adjustment.gamma();grade[5]=adjustment.vignette();gradeMode=0;}
            else if(ImageDocument.unwrap(op) instanceof ProPhoto.Tone t){System.arraycopy(t.values(),0,tone,0,tone.length);gradeMode=1;}
            else if(ImageDocument.unwrap(op) instanceof ProPhoto.Effects e){System.arraycopy(e.values(),0,effects,0,effects.length);gradeMode=2;}
            else if(ImageDocument.unwrap(op) instanceof ProPhoto.ImageLayer im){imageSize=im.size();imageAngle=im.rotation();imageOpacity=im.opacity();}
            else if(ImageDocument.unwrap(op) instanceof AdvancedPhoto.Adjust ad){gradeMode=3+ad.kind().ordinal();System.arraycopy(ad.values(),0,advanced[ad.kind().ordinal()],0,ad.kind().count);}
            else if(ImageDocument.unwrap(op) instanceof FilmLooks.Look look){if(look.profile().camera){photoLookIndex=Arrays.asList(photoLooks).indexOf(look.profile());photoValues=look.values();gradeMode=12;}else{filmIndex=Arrays.asList(films).indexOf(look.profile());filmValues=look.values();gradeMode=11;}}
            else if(ImageDocument.unwrap(op) instanceof LensTilt t){lensValues=t.values();gradeMode=13;}
            else if(ImageDocument.unwrap(op) instanceof WorkspacePhoto.Curves c){curves=c.nodes();gradeMode=8;}
            else if(ImageDocument.unwrap(op) instanceof WorkspacePhoto.Wheels c){System.arraycopy(c.values(),0,wheels,0,9);gradeMode=9;}
            else if(ImageDocument.unwrap(op) instanceof WorkspacePhoto.Text c){draft=c.text();text.setValue(draft);color=c.color();thickness=Math.max(1,Math.min(80,c.size()/4));captionStyle=c.style();captionAngle=c.angle();fontFamily=c.family();fontStyle=c.fontStyle();int idx=Arrays.asList(fonts).indexOf(fontFamily);if(idx>=0)fontIndex=idx;}
            else if(ImageDocument.unwrap(op) instanceof AdvancedPhoto.Caption c){draft=c.text();text.setValue(draft);color=c.color();thickness=Math.max(1,Math.min(80,c.size()/4));captionStyle=c.style();captionAngle=c.angle();}
        });}
        // The action buttons sit at a fixed distance above the status bar, whatever the number of
        // listed rows.
        int y=height-100,w=sw/3;
        // Up moves the layer one step toward the end of the list, which is drawn higher, so
        // selected follows by incrementing; Down mirrors this.
        action(g,"On/Off",sx,y,w-2,15,mx,my,false,()->{if(!busy&&!compareMode)changed(doc.toggle(selected));});action(g,"Up",sx+w,y,w-2,15,mx,my,false,()->{if(!busy&&!compareMode){boolean ok=doc.move(selected,1);if(ok)selected++;changed(ok);}});action(g,"Down",sx+2*w,y,w-2,15,mx,my,false,()->{if(!busy&&!compareMode){boolean ok=doc.move(selected,-1);if(ok)selected--;changed(ok);}});
        action(g,"Delete",sx,y+17,sw/2-2,15,mx,my,false,()->{if(!busy&&!compareMode)changed(doc.delete(selected));});action(g,"Apply style",sx+sw/2,y+17,sw/2-2,15,mx,my,false,this::applyStyle);
        // Edit selected sends color-type layers to the Color panel with layerEditing set, so Apply
        // there replaces that layer instead of adding one; other layers open the Tools settings.
        // Duplicate selects the copy at the next index.
        action(g,"Duplicate",sx,y+34,sw,15,mx,my,false,()->{if(!busy&&!compareMode){boolean ok=doc.duplicate(selected);if(ok)selected++;changed(ok);}});action(g,"Edit selected",sx,y+51,sw,15,mx,my,false,()->{if(selected>=0&&selected<doc.count()){ImageDocument.Operation op=ImageDocument.unwrap(doc.snapshot().get(selected));if(op instanceof FilmLooks.Look||op instanceof LensTilt||op instanceof WorkspacePhoto.Curves||op instanceof WorkspacePhoto.Wheels||op instanceof ImageDocument.Adjustment||op instanceof ProPhoto.Tone||op instanceof ProPhoto.Effects||op instanceof AdvancedPhoto.Adjust){panel=2;layerEditing=selected;}else{panel=0;optionsPage=0;}}});
    }
    /**
     * Geometry operations and redact or eraser marks get no opacity or blend controls. Each change
     * requests a composite preview, Apply writes the values through doc.composite, and Cancel
     * restores the layer's stored values.
     */
    private void drawComposite(GuiGraphics g,int mx,int my,int sx,int sw){if(selected<0||selected>=doc.count()){StudioUi.label(g,font,"Select a layer first",sx,93,sw,StudioUi.MUTED);return;}ImageDocument.Operation op=doc.snapshot().get(selected);StudioUi.label(g,font,op.label(),sx,90,sw,StudioUi.TEXT);if(ImageDocument.geometry(op)||(ImageDocument.unwrap(op) instanceof ImageDocument.MarkOperation m&&(m.value().tool()==ImageDocument.Tool.REDACT||m.value().tool()==ImageDocument.Tool.ERASER))){StudioUi.label(g,font,"Protected operation",sx,108,sw,StudioUi.MUTED);return;}slider(g,"Opacity "+layerOpacity+"%",sx,108,sw,0,100,layerOpacity,100,v->{layerOpacity=v;requestComposite();});action(g,"<",sx,138,16,16,mx,my,false,()->{layerBlend=WorkspacePhoto.Blend.values()[Math.floorMod(layerBlend.ordinal()-1,WorkspacePhoto.Blend.values().length)];requestComposite();});action(g,layerBlend.name(),sx+18,138,sw-36,16,mx,my,false,()->{layerBlend=WorkspacePhoto.Blend.values()[(layerBlend.ordinal()+1)%WorkspacePhoto.Blend.values().length];requestComposite();});action(g,">",sx+sw-16,138,16,16,mx,my,false,()->{layerBlend=WorkspacePhoto.Blend.values()[(layerBlend.ordinal()+1)%WorkspacePhoto.Blend.values().length];requestComposite();});action(g,"Apply",sx,158,sw/2-2,16,mx,my,false,()->{if(!busy&&!compareMode)changed(doc.composite(selected,layerOpacity,layerBlend));});action(g,"Cancel",sx+sw/2,158,sw/2-2,16,mx,my,false,()->{clearPreview();layerOpacity=ImageDocument.opacity(op);layerBlend=ImageDocument.blend(op);});}
    /**
     * Marks a composite draft and makes it due now, so the next tick renders it.
     */
    private void requestComposite(){if(busy||compareMode||rendered==null)return;compositeDraft=true;draftDirty=true;previewRevision++;previewDue=System.nanoTime();status="Blend preview | Apply or Cancel";}
    /**
     * Rebuilds the selected operation from the current panel values, keeping its position, kind
     * and profile type, and replaces it in place. Text size is stored as thickness times 4, the
     * inverse of the size/4 read back on selection, so 48-pixel text reloads as thickness 12.
     */
    private void applyStyle(){if(doc==null||busy||compareMode||selected<0||selected>=doc.count())return;ImageDocument.Operation op=ImageDocument.unwrap(doc.snapshot().get(selected));if(op instanceof ImageDocument.MarkOperation mark){ImageDocument.Mark m=mark.value();changed(doc.replace(selected,ImageDocument.mark(new ImageDocument.Mark(m.tool(),m.x1(),m.y1(),m.x2(),m.y2(),markColor(m.tool()),thickness,strength,m.tool()==ImageDocument.Tool.TEXT?draft:m.text(),m.points()))));}else if(op instanceof ImageDocument.Adjustment){changed(doc.replace(selected,currentGrade()));}else if(op instanceof ProPhoto.Tone){changed(doc.replace(selected,new ProPhoto.Tone(tone)));}else if(op instanceof ProPhoto.Effects){changed(doc.replace(selected,new ProPhoto.Effects(effects)));}else if(op instanceof ProPhoto.ImageLayer im){changed(doc.replace(selected,im.transform(im.x(),im.y(),imageSize,imageAngle,imageOpacity)));}else if(op instanceof AdvancedPhoto.Adjust ad){changed(doc.replace(selected,new AdvancedPhoto.Adjust(ad.kind(),advanced[ad.kind().ordinal()])));}else if(op instanceof WorkspacePhoto.Text c){changed(doc.replace(selected,new WorkspacePhoto.Text(draft,fontFamily,c.x(),c.y(),thickness*4,color,captionStyle,captionAngle,fontStyle)));}else if(op instanceof FilmLooks.Look look){changed(doc.replace(selected,new FilmLooks.Look(look.profile().camera?photoLooks[photoLookIndex]:films[filmIndex],look.profile().camera?photoValues:filmValues)));}else if(op instanceof LensTilt){changed(doc.replace(selected,new LensTilt(lensValues)));}else if(op instanceof WorkspacePhoto.Curves){changed(doc.replace(selected,new WorkspacePhoto.Curves(curves)));}else if(op instanceof WorkspacePhoto.Wheels){changed(doc.replace(selected,new WorkspacePhoto.Wheels(wheels)));}else if(op instanceof AdvancedPhoto.Caption c){changed(doc.replace(selected,new AdvancedPhoto.Caption(draft,c.x(),c.y(),thickness*4,color,captionStyle,captionAngle)));}else status="Select an annotation or color layer";}
    private ImageDocument.Adjustment currentGrade(){return new ImageDocument.Adjustment(grade[0],grade[1],grade[2],grade[3],grade[4],grade[5]);}
    /**
     * Maps gradeMode to the operation the Color panel would apply; modes 3 to 7 build an
     * AdvancedPhoto.Adjust of kind gradeMode-3.
     */
    private ImageDocument.Operation draftOperation(){if(gradeMode==8)return new WorkspacePhoto.Curves(curves);if(gradeMode==9)return new WorkspacePhoto.Wheels(wheels);if(gradeMode==10)return new WorkspacePhoto.Perspective(perspective[0],perspective[1]);if(gradeMode==11)return new FilmLooks.Look(films[filmIndex],filmValues);if(gradeMode==12)return new FilmLooks.Look(photoLooks[photoLookIndex],photoValues);if(gradeMode==13)return new LensTilt(lensValues);return gradeMode==0?currentGrade():gradeMode==1?new ProPhoto.Tone(tone):gradeMode==2?new ProPhoto.Effects(effects):new AdvancedPhoto.Adjust(AdvancedPhoto.Kind.values()[gradeMode-3],advanced[gradeMode-3]);}
    /**
     * clearPreview bumps revision and session so an in-flight preview is ignored on arrival, and
     * frees the live texture. requestPreview works only in the Color panel and schedules a preview
     * for the next tick.
     */
    private void clearPreview(){draftDirty=false;compositeDraft=false;previewRevision++;previewSession++;liveHistogram=null;if(liveTexture!=null){liveTexture.close();liveTexture=null;}}private void requestPreview(){if(busy||rendered==null||compareMode||panel!=2)return;draftDirty=true;previewRevision++;previewDue=System.nanoTime();status="Live preview | Apply to keep / Cancel to discard";}
    /**
     * Starts at most one preview at a time, once it is due. When a layer is re-edited or
     * composited, the whole list is rendered with that layer swapped and shrunk to 768; otherwise
     * the draft is applied to a 768 copy of the current render. If no newer change arrived
     * meanwhile previewDue becomes Long.MAX_VALUE, else it stays past due and the next tick
     * renders again.
     */
    @Override public void tick(){super.tick();if(!draftDirty||previewRunning||busy||rendered==null||(panel!=2&&!compositeDraft)||System.nanoTime()<previewDue)return;long rev=previewRevision,token=epoch,session=previewSession;BufferedImage base=rendered;ImageDocument.Operation op=draftOperation();ImageDocument current=doc;ArrayList<ImageDocument.Operation> replacement=new ArrayList<>(doc.snapshot());int idx=compositeDraft?selected:layerEditing;boolean replace=idx>=0&&idx<replacement.size();if(replace){ImageDocument.Operation old=replacement.get(idx);replacement.set(idx,new ImageDocument.Layer(compositeDraft?ImageDocument.unwrap(old):op,ImageDocument.visible(old),compositeDraft?layerOpacity:ImageDocument.opacity(old),compositeDraft?layerBlend:ImageDocument.blend(old)));}previewRunning=true;CompletableFuture.supplyAsync(()->{BufferedImage img=replace?ImageDocument.resize(current.render(replacement),768):op.apply(ImageDocument.copy(ImageDocument.resize(base,768)));return new Result(img,img,WorkspacePhoto.histogram(img));},ShotFiles.IO).whenComplete((img,error)->Minecraft.getInstance().execute(()->{previewRunning=false;if(!alive||epoch!=token||session!=previewSession||!draftDirty||(panel!=2&&!compositeDraft))return;if(error!=null){status="Preview failed";clearPreview();return;}try{StudioTexture next=new StudioTexture(img.preview());if(liveTexture!=null)liveTexture.close();liveTexture=next;liveHistogram=img.histogram();}catch(Exception e){clearPreview();return;}if(rev==previewRevision)previewDue=Long.MAX_VALUE;}));}
    /**
     * Geometry operations are never replaced in place; they are appended and reset the view.
     * Afterwards the draft arrays for modes 0 to 10 are zeroed and curves return to identity,
     * while film, photo and lens values are kept.
     */
    private void applyDraft(){if(busy||doc==null||compareMode)return;ImageDocument.Operation op=draftOperation();clearPreview();if(layerEditing>=0&&layerEditing<doc.count()&&!ImageDocument.geometry(op))changed(doc.replace(layerEditing,op));else apply(op,ImageDocument.geometry(op));layerEditing=-1;Arrays.fill(grade,0);Arrays.fill(tone,0);Arrays.fill(effects,0);for(int[]v:advanced)Arrays.fill(v,0);curves=WorkspacePhoto.identity();Arrays.fill(wheels,0);Arrays.fill(perspective,0);}
    /**
     * Steps through MODES skipping mode 5, and starts a preview at once for modes 11 and up.
     */
    private void cycleGrade(int d){clearPreview();layerEditing=-1;do{gradeMode=Math.floorMod(gradeMode+d,MODES.length);}while(gradeMode==5);adjustScroll=0;if(gradeMode>=11)requestPreview();}
    /**
     * Slider ranges depend on mode and index: effects, vignette, black point, white clip and some
     * legacy tilt and gradient values start at 0, and the letterbox value reaches 250, shown in
     * tenths so 120 reads Bars 12.0% each.
     */
    private void drawGrade(GuiGraphics g,int mx,int my,int sx,int sw){int w=sw/3;action(g,"<",sx,68,17,15,mx,my,false,()->cycleGrade(-1));action(g,MODES[gradeMode],sx+19,68,sw-38,15,mx,my,false,()->cycleGrade(1));action(g,">",sx+sw-17,68,17,15,mx,my,false,()->cycleGrade(1));if(gradeMode>=11){drawFilmLens(g,mx,my,sx,sw);return;}if(gradeMode>=8){drawWorkspaceGrade(g,mx,my,sx,sw);return;}int[]values=gradeMode==0?grade:gradeMode==1?tone:gradeMode==2?effects:advanced[gradeMode-3];String[]names=gradeMode==0?GRADE_NAMES:gradeMode==1?TONE_NAMES:gradeMode==2?EFFECT_NAMES:ADV_NAMES[gradeMode-3];int slots=Math.max(1,Math.min(values.length,(height-(height>=290?176:151))/25));adjustScroll=Math.max(0,Math.min(adjustScroll,values.length-slots));for(int r=0;r<slots;r++){int i=r+adjustScroll,y=87+r*25,min=gradeMode==2||(gradeMode==0&&i==5)||(gradeMode==1&&(i==3||i==4))||(gradeMode==5&&(i==1||i==3||i==4))||(gradeMode==7&&i==2)?0:-100,max=gradeMode==2&&i==6?250:100;String label=gradeMode==2&&i==6?String.format(Locale.ROOT,"Bars %.1f%% each",values[i]/10.0):names[i]+" "+values[i];slider(g,label,sx,y,sw,min,max,values[i],0,v->{values[i]=v;requestPreview();});}int y=height-66;if(gradeMode==5){action(g,"Miniature",sx,y,sw/2-2,14,mx,my,false,()->{int[]a={0,22,0,85,30,18};System.arraycopy(a,0,values,0,6);requestPreview();});action(g,"Diagonal",sx+sw/2,y,sw/2-2,14,mx,my,false,()->{int[]a={0,22,25,85,30,18};System.arraycopy(a,0,values,0,6);requestPreview();});}else if(gradeMode==0){action(g,"Film",sx,y,w-2,14,mx,my,false,()->{preset(4,22,12,18,0,25);requestPreview();});action(g,"B&W",sx+w,y,w-2,14,mx,my,false,()->{preset(0,18,-100,0,0,15);requestPreview();});action(g,"Night",sx+w*2,y,w-2,14,mx,my,false,()->{preset(15,10,12,-16,25,10);requestPreview();});}else if(gradeMode==2){action(g,"Film",sx,y,w-2,14,mx,my,false,()->{int[]a={35,18,6,25,8,0,120};System.arraycopy(a,0,values,0,ProPhoto.EFFECT_COUNT);requestPreview();});action(g,"Dream",sx+w,y,w-2,14,mx,my,false,()->{int[]a={70,4,0,8,0,30,0};System.arraycopy(a,0,values,0,ProPhoto.EFFECT_COUNT);requestPreview();});action(g,"Horror",sx+w*2,y,w-2,14,mx,my,false,()->{int[]a={12,35,15,60,15,20,100};System.arraycopy(a,0,values,0,ProPhoto.EFFECT_COUNT);requestPreview();});}else StudioUi.label(g,font,"Scroll for more controls",sx,y+3,sw,StudioUi.MUTED);action(g,"Apply",sx,y+16,w-2,15,mx,my,false,this::applyDraft);action(g,"Cancel",sx+w,y+16,w-2,15,mx,my,false,()->{clearPreview();layerEditing=-1;});action(g,"Zero",sx+2*w,y+16,w-2,15,mx,my,false,()->{Arrays.fill(values,0);requestPreview();});}
    /**
     * Switching the film or photo profile replaces its values with the new profile's defaults and
     * previews it.
     */
    private void cycleLook(int direction){if(gradeMode==11){filmIndex=Math.floorMod(filmIndex+direction,films.length);filmValues=films[filmIndex].defaults();}else{photoLookIndex=Math.floorMod(photoLookIndex+direction,photoLooks.length);photoValues=photoLooks[photoLookIndex].defaults();}requestPreview();}
    /**
     * Lens mode adds a Miniature preset and a guide toggle; look modes add profile stepping, its
     * hint and, for photo profiles, the FOV line. y moves past these before the sliders are
     * placed.
     */
    private void drawFilmLens(GuiGraphics g,int mx,int my,int sx,int sw){int y=87,bottom=height-49;int[]values;String[]labels;if(gradeMode==13){values=lensValues;labels=LENS_NAMES;action(g,"Miniature",sx,y,sw/2-2,15,mx,my,false,()->{lensValues=LensTilt.miniature();requestPreview();});action(g,lensGuides?"Guides on":"Guides off",sx+sw/2,y,sw/2-2,15,mx,my,lensGuides,()->lensGuides=!lensGuides);y+=19;}else{boolean photo=gradeMode==12;FilmLooks.Profile profile=photo?photoLooks[photoLookIndex]:films[filmIndex];values=photo?photoValues:filmValues;labels=LOOK_NAMES;action(g,"<",sx,y,17,15,mx,my,false,()->cycleLook(-1));action(g,profile.title,sx+19,y,sw-38,15,mx,my,false,()->cycleLook(1));action(g,">",sx+sw-17,y,17,15,mx,my,false,()->cycleLook(1));y+=18;StudioUi.label(g,font,profile.hint,sx,y,sw,StudioUi.MUTED);y+=13;if(photo){StudioUi.label(g,font,"Photo mode FOV "+profile.fov+" deg",sx,y,sw,StudioUi.MUTED);y+=13;}}
        // Lens sliders 0, 2 and 6 run from -100, the rest from 0; Reset restores the preset or the
        // current profile's defaults.
        int slots=Math.max(1,Math.min(values.length,(bottom-y-3)/25));adjustScroll=Math.max(0,Math.min(adjustScroll,values.length-slots));for(int r=0;r<slots;r++){int i=r+adjustScroll,min=gradeMode==13&&(i==0||i==2||i==6)?-100:0;slider(g,labels[i]+" "+values[i],sx,y+r*25,sw,min,100,values[i],0,v->{values[i]=v;requestPreview();});}int w=sw/3;action(g,"Apply",sx,bottom,w-2,16,mx,my,false,this::applyDraft);action(g,"Cancel",sx+w,bottom,w-2,16,mx,my,false,()->{clearPreview();layerEditing=-1;});action(g,"Reset",sx+2*w,bottom,w-2,16,mx,my,false,()->{if(gradeMode==13)lensValues=LensTilt.miniature();else if(gradeMode==11)filmValues=films[filmIndex].defaults();else photoValues=photoLooks[photoLookIndex].defaults();requestPreview();});}
    /**
     * Draws five guides at the band center, band edges and feather edges. Slider 0 over 200 gives
     * the center offset, so -100..100 maps to -0.5..0.5, and slider 2 times 1.8 gives the angle in
     * degrees. Mostly horizontal lines are solved for a row every 4 x pixels, steep ones for a
     * column; with angle 0 and center 0 the middle line lands at ny 0.5.
     */
    private void drawLensGuides(GuiGraphics g){LensTilt tilt=new LensTilt(lensValues);double angle=Math.toRadians(lensValues[2]*1.8),sin=Math.sin(angle),cos=Math.cos(angle),center=lensValues[0]/200.0;double[]offsets={-tilt.band()-tilt.feather(),-tilt.band(),0,tilt.band(),tilt.band()+tilt.feather()};for(int i=0;i<offsets.length;i++){int color=i==2?0xBBFFFFFF:(i==1||i==3)?0xDD73E5AB:0x997DC9FF;if(Math.abs(cos)>.6)for(int x=Math.max(0,cx-ix);x<Math.min(iw,cx+cw-ix);x+=4){double nx=x/(double)Math.max(1,iw-1)-.5,ny=(center+offsets[i]-nx*sin)/cos+.5;if(ny>=0&&ny<=1)StudioUi.box(g,ix+x,iy+(int)(ny*ih),2,1,color);}else if(Math.abs(sin)>.001)for(int y=Math.max(0,cy-iy);y<Math.min(ih,cy+ch-iy);y+=4){double ny=y/(double)Math.max(1,ih-1)-.5,nx=(center+offsets[i]-ny*cos)/sin+.5;if(nx>=0&&nx<=1)StudioUi.box(g,ix+(int)(nx*iw),iy+y,1,2,color);}}}
    /**
     * The curve graph is square when space allows and shrinks to the room above the buttons; the
     * wheel radius is limited by panel width and height, and the luminance slider appears only
     * when it fits.
     */
    private void drawWorkspaceGrade(GuiGraphics g,int mx,int my,int sx,int sw){int bottom=height-49;if(gradeMode==8){int tab=sw/4;String[]channels={"RGB","R","G","B"};for(int i=0;i<4;i++){int c=i;action(g,channels[i],sx+i*tab,87,tab-2,14,mx,my,i==curveChannel,()->curveChannel=c);}graphX=sx+2;graphY=105;graphW=Math.max(20,sw-4);graphH=Math.max(20,Math.min(graphW,bottom-graphY-21));WorkspaceControls.curve(g,graphX,graphY,graphW,graphH,curves[curveChannel],(liveHistogram==null?histogram:liveHistogram)[curveChannel],curveChannel);if(graphY+graphH+10<bottom)StudioUi.label(g,font,"Drag 9 curve points",sx,graphY+graphH+4,sw,StudioUi.MUTED);}
        else if(gradeMode==9){int tab=sw/3;String[]channels={"Shadows","Midtones","Lights"};for(int i=0;i<3;i++){int c=i;action(g,channels[i],sx+i*tab,87,tab-2,14,mx,my,i==wheelChannel,()->wheelChannel=c);}wheelR=Math.max(10,Math.min((sw-8)/2,(bottom-130)/2));wheelX=sx+sw/2;wheelY=105+wheelR;WorkspaceControls.wheel(g,wheelX,wheelY,wheelR,wheels[wheelChannel*3],wheels[wheelChannel*3+1]);int k=wheelChannel*3+2;if(wheelY+wheelR+26<bottom)slider(g,"Luminance "+wheels[k],sx,wheelY+wheelR+3,sw,-100,100,wheels[k],0,v->{wheels[k]=v;requestPreview();});}
        else{slider(g,"Horizontal "+perspective[0],sx,90,sw,-100,100,perspective[0],0,v->{perspective[0]=v;requestPreview();});slider(g,"Vertical "+perspective[1],sx,118,sw,-100,100,perspective[1],0,v->{perspective[1]=v;requestPreview();});StudioUi.label(g,font,"Projective warp",sx,149,sw,StudioUi.MUTED);}int w=sw/3;action(g,"Apply",sx,bottom,w-2,16,mx,my,false,this::applyDraft);action(g,"Cancel",sx+w,bottom,w-2,16,mx,my,false,()->{clearPreview();layerEditing=-1;});action(g,"Reset",sx+w*2,bottom,w-2,16,mx,my,false,()->{if(gradeMode==8)curves=WorkspacePhoto.identity();else if(gradeMode==9)Arrays.fill(wheels,0);else Arrays.fill(perspective,0);requestPreview();});}
    /**
     * Maps the pointer height to 0..255 with the graph top at 255: for graphH 100, a pointer 25
     * pixels below graphY gives 0.75, stored as 191.
     */
    private void updateCurve(double y){if(curveNode<0)return;int value=(int)Math.round(255*Math.max(0,Math.min(1,1-(y-graphY)/Math.max(1,graphH))));curves[curveChannel][curveNode]=value;requestPreview();}
    /**
     * Normalizes the offset by the wheel radius and divides by its length only when above 1,
     * keeping the point inside the wheel: 0.6, 0.8 stores 60, 80, and a point two radii to the
     * right stores 100, 0.
     */
    private void updateWheel(double x,double y){double dx=(x-wheelX)/wheelR,dy=(y-wheelY)/wheelR,k=Math.max(1,Math.hypot(dx,dy));wheels[wheelChannel*3]=(int)Math.round(dx/k*100);wheels[wheelChannel*3+1]=(int)Math.round(dy/k*100);requestPreview();}
    private void preset(int...v){System.arraycopy(v,0,grade,0,6);}
    /**
     * Toggles compare mode; the before texture is built once and reused until the next renderDoc
     * closes it.
     */
    private void compare() {
        if (busy || rendered == null || doc == null) return; if(!renderedCurrent)return; if(draftDirty){status="Apply or cancel preview first";return;} if (compareMode) { compareMode = false; return; }
        if (comparisonTexture != null) { compareMode = true; return; }
        busy = true; long token = ++epoch; ImageDocument current = doc; List<ImageDocument.Operation> ops = current.snapshot();
        // The BEFORE snapshot is resized like the preview texture, since the
        // image before crop/rotate can be much larger than the viewport.
        CompletableFuture.supplyAsync(() -> ImageDocument.resize(current.beforeGeometry(ops), 2048), ShotFiles.IO).whenComplete((result, error) -> Minecraft.getInstance().execute(() -> {
            // A failure leaves compare mode off and clears busy so other actions work again.
            if (!alive || token != epoch) return; busy = false; if (error != null) { status = "Comparison failed"; return; }
            try { comparisonTexture = new StudioTexture(result); compareMode = true; status = "Drag divider | Ctrl+Shift+S exports side-by-side"; }
            catch (Exception e) { status = "Comparison unavailable"; }
        }));
    }
    /**
     * Writes the image returned by current.compare for the current render through ShotFiles.export
     * as PNG with limit 0.
     */
    private void exportCompare() {
        if (busy || doc == null || rendered == null || !renderedCurrent) return; if (draftDirty) { status = "Apply or cancel preview first"; return; } busy = true; long token = ++epoch; ImageDocument current = doc; BufferedImage image = rendered;
        CompletableFuture.supplyAsync(() -> { try { return ShotFiles.export(StudioClient.directory(), shot, current.compare(image), false, 0); } catch (Exception e) { throw new RuntimeException(e); } }, ShotFiles.IO)
                .whenComplete((result, error) -> Minecraft.getInstance().execute(() -> { if (!alive || token != epoch) return; busy = false; status = error == null ? "Comparison saved: " + result.getFileName() : "Comparison export failed"; }));
    }
    /**
     * Button height adapts so 13 buttons fit. Quality steps down by 10 from 90 to 40, then wraps
     * to 100; long side cycles 3840, 1920, 1280, 840, 640 and back to original; budget cycles
     * 2000, 1000, 500, 250 KB and none. Thumbnail Studio gets a fresh StudioScreen as its return
     * screen.
     */
    private void drawFile(GuiGraphics g,int mx,int my,int sx,int sw){int y=69,step=Math.max(10,Math.min(16,(height-96)/13)),h=step-2;action(g,"Save project",sx,y,sw,h,mx,my,false,()->project(false));action(g,"Load / recover",sx,y+=step,sw,h,mx,my,false,()->project(true));action(g,exportJpeg?"Format: JPEG":"Format: PNG",sx,y+=step,sw,h,mx,my,false,()->exportJpeg=!exportJpeg);action(g,"Quality: "+exportQuality+"%",sx,y+=step,sw,h,mx,my,false,()->exportQuality=exportQuality<=40?100:exportQuality-10);action(g,exportSide==0?"Size: original":"Long side: "+exportSide,sx,y+=step,sw,h,mx,my,false,()->exportSide=exportSide==0?3840:exportSide==3840?1920:exportSide==1920?1280:exportSide==1280?840:exportSide==840?640:0);action(g,exportBudget==0?"Limit: none":"Limit: "+exportBudget+" KB",sx,y+=step,sw,h,mx,my,false,()->exportBudget=exportBudget==0?2000:exportBudget==2000?1000:exportBudget==1000?500:exportBudget==500?250:0);action(g,"Export image",sx,y+=step,sw,h,mx,my,false,this::customExport);action(g,importPath==null?"Pick import":importPath.getFileName().toString(),sx,y+=step,sw,h,mx,my,false,this::pickImport);action(g,"Add image",sx,y+=step,sw,h,mx,my,false,this::importImage);action(g,"Scene info",sx,y+=step,sw,h,mx,my,false,this::sceneInfo);action(g,"Thumbnail Studio",sx,y+=step,sw,h,mx,my,false,()->{if(!busy&&rendered!=null&&!draftDirty)Minecraft.getInstance().setScreen(new ThumbnailScreen(shot,rendered,new StudioScreen(shot,parent)));});int[]wh=CANVAS[canvasPreset];action(g,"Canvas "+wh[0]+"x"+wh[1],sx,y+=step,sw,h,mx,my,false,()->canvasPreset=(canvasPreset+1)%CANVAS.length);action(g,"Resize / fit",sx,y+=step,sw,h,mx,my,false,()->apply(new AdvancedPhoto.Canvas(wh[0],wh[1],false),true));}
    /**
     * Snapshots the list on the client thread and writes it on the autosave thread; failures are
     * dropped, so an edit never fails because of recovery.
     */
    private void saveRecovery(){if(!autoSave||doc==null)return;List<ImageDocument.Operation>ops=doc.snapshot();Path path=shot.path();AUTOSAVE.execute(()->{try{RecoveryStore.save(path,ops);}catch(Exception ignored){}});}
    /**
     * Load prefers the recovery file, when it exists, over the saved project; save writes the
     * project and returns the same list. Only a load restores and re-renders the document.
     */
    private void project(boolean load){if(busy||doc==null)return;busy=true;status=load?"Loading project...":"Saving project...";long token=++epoch;List<ImageDocument.Operation>ops=doc.snapshot();CompletableFuture.supplyAsync(()->{try{if(load)return RecoveryStore.exists(shot.path())?RecoveryStore.load(shot.path()):ProjectStore.load(shot.path());ProjectStore.save(shot.path(),ops);return ops;}catch(Exception e){throw new RuntimeException(e);}},ShotFiles.IO).whenComplete((result,error)->Minecraft.getInstance().execute(()->{if(!alive||token!=epoch)return;busy=false;if(error!=null){status="Project: "+message(error);return;}if(load){doc.restore(result);selected=-1;renderDoc(true);}else status="Project saved next to original";}));}
    /**
     * The budget is given in kilobytes and passed as bytes, 500 becoming 500000; all settings are
     * copied before the background save starts.
     */
    private void customExport(){if(busy||rendered==null||!renderedCurrent)return;if(draftDirty){status="Apply or cancel preview first";return;}busy=true;status="Exporting...";long token=++epoch;BufferedImage image=rendered;boolean jpeg=exportJpeg;int quality=exportQuality,side=exportSide,budget=exportBudget;CompletableFuture.supplyAsync(()->{try{return CreatorExport.save(StudioClient.directory().resolve("edited"),image,jpeg,quality,side,budget*1000L);}catch(Exception e){throw new RuntimeException(e);}},ShotFiles.IO).whenComplete((path,error)->Minecraft.getInstance().execute(()->{if(!alive||token!=epoch)return;busy=false;status=error==null?"Saved "+path.getFileName():"Export: "+message(error);}));}
    /**
     * Collects up to 250 PNG or JPEG files from the imports folder in name order, then up to 100
     * cutout_ PNGs from edited in reverse name order, and advances to the next entry with
     * wraparound: with 3 files, picks go 0, 1, 2, 0.
     */
    private void pickImport(){if(busy)return;busy=true;long token=++epoch;int wanted=importIndex+1;CompletableFuture.supplyAsync(()->{try{Path folder=StudioClient.directory().resolve("imports");Files.createDirectories(folder);ArrayList<Path>found=new ArrayList<>();try(Stream<Path>list=Files.list(folder)){list.filter(Files::isRegularFile).filter(candidate->{String n=candidate.getFileName().toString().toLowerCase(Locale.ROOT);return n.endsWith(".png")||n.endsWith(".jpg")||n.endsWith(".jpeg");}).sorted().limit(250).forEach(found::add);}Path edits=StudioClient.directory().resolve("edited");if(Files.isDirectory(edits))try(Stream<Path>list=Files.list(edits)){list.filter(Files::isRegularFile).filter(candidate->candidate.getFileName().toString().startsWith("cutout_")&&candidate.getFileName().toString().endsWith(".png")).sorted(Comparator.reverseOrder()).limit(100).forEach(found::add);}return List.copyOf(found);}catch(Exception e){throw new RuntimeException(e);}},ShotFiles.IO).whenComplete((list,error)->Minecraft.getInstance().execute(()->{if(!alive||epoch!=token)return;busy=false;if(error!=null||list.isEmpty()){status="Put PNG/JPG in screenshots/imports, then Pick import";importPath=null;return;}importIndex=wanted%list.size();importPath=list.get(importIndex);status="Selected "+importPath.getFileName();}));}
    /**
     * The imported layer is centered on the current render and the transform sliders restart at
     * their defaults; the Layers tab opens so it can be moved.
     */
    private void importImage(){if(busy||doc==null||rendered==null||importPath==null)return;busy=true;long token=++epoch;Path path=importPath;int x=rendered.getWidth()/2,y=rendered.getHeight()/2;CompletableFuture.supplyAsync(()->{try{return ProPhoto.ImageLayer.load(path,x,y);}catch(Exception e){throw new RuntimeException(e);}},ShotFiles.IO).whenComplete((layer,error)->Minecraft.getInstance().execute(()->{if(!alive||epoch!=token)return;busy=false;if(error!=null){status="Import failed: "+message(error);return;}imageSize=100;imageAngle=0;imageOpacity=100;apply(layer,false);panel=1;}));}
    /**
     * Depth focus is refused once any geometry op exists. The click is turned into 0..1
     * coordinates to sample the depth map: x 959 in a 1920-wide render gives 959/1919, about
     * 0.4997.
     */
    private void depthFocus(){if(busy||doc==null||rendered==null)return;if(doc.snapshot().stream().anyMatch(ImageDocument::geometry)){status="Depth focus must be added before crop / rotate";return;}busy=true;long token=++epoch;int x=ax,y=ay,w=rendered.getWidth(),h=rendered.getHeight(),radius=focusRadius,amount=focusAmount;CompletableFuture.supplyAsync(()->{try{DepthMap map=DepthMap.load(shot.path());return new DepthMap.Focus(map,map.valueAt(x/(double)Math.max(1,w-1),y/(double)Math.max(1,h-1)),radius,amount);}catch(Exception e){throw new RuntimeException(e);}},ShotFiles.IO).whenComplete((op,error)->Minecraft.getInstance().execute(()->{if(!alive||epoch!=token)return;busy=false;if(error!=null){status="No usable depth map: capture a clean depth shot with F4";return;}apply(op,false);}));}
    /**
     * A read failure becomes the no-metadata text instead of an error, so the status line shows a
     * message either way.
     */
    private void sceneInfo(){if(busy)return;busy=true;long token=++epoch;CompletableFuture.supplyAsync(()->{try{return WorldCapture.read(shot.path());}catch(Exception e){return "No scene metadata for this screenshot";}},ShotFiles.IO).whenComplete((value,error)->Minecraft.getInstance().execute(()->{if(!alive||epoch!=token)return;busy=false;status=value==null?"No scene metadata":value;}));}
    /**
     * Shape tools show a filled rectangle between the drag corners; brush, line and arrow tools
     * show the path through the recorded points to the current end.
     */
    private void selection(GuiGraphics g) { int sx = ix + (int) Math.round(ax * scale), sy = iy + (int) Math.round(ay * scale); int ex = ix + (int) Math.round(bx * scale), ey = iy + (int) Math.round(by * scale); if (!brush() && tool != ImageDocument.Tool.LINE && tool != ImageDocument.Tool.ARROW) { int left = Math.min(sx, ex), top = Math.min(sy, ey), boxW = Math.abs(sx - ex) + 1, boxH = Math.abs(sy - ey) + 1; StudioUi.box(g, left, top, boxW, boxH, 0x335DC8ED); StudioUi.box(g, left, top, boxW, 1, StudioUi.ACCENT); StudioUi.box(g, left, top + boxH - 1, boxW, 1, StudioUi.ACCENT); StudioUi.box(g, left, top, 1, boxH, StudioUi.ACCENT); StudioUi.box(g, left + boxW - 1, top, 1, boxH, StudioUi.ACCENT); }
        else { int lx = sx, ly = sy; for (Point p : points) { int nx = ix + (int) Math.round(p.x * scale), ny = iy + (int) Math.round(p.y * scale); previewLine(g, lx, ly, nx, ny); lx = nx; ly = ny; } previewLine(g, lx, ly, ex, ey); } }
    /**
     * Plots the segment as square dots, one per pixel of its longer axis and capped at 1024 steps;
     * a zero-length segment draws one dot.
     */
    private void previewLine(GuiGraphics g, int x1, int y1, int x2, int y2) { int steps = Math.min(1024, Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1))); for (int i = 0; i <= steps; i++) { double t = steps == 0 ? 0 : i / (double) steps; int x = (int) (x1 + (x2 - x1) * t), y = (int) (y1 + (y2 - y1) * t); int size = brush() ? Math.max(1, Math.min(40, (int) Math.round(thickness * scale))) : 2; StudioUi.box(g, x - size / 2, y - size / 2, size, size, tool == ImageDocument.Tool.ERASER ? 0x66FFFFFF : markColor(tool)); } }
    private boolean canvas(double x, double y) { return x >= cx && x < cx + cw && y >= cy && y < cy + ch; }
    private boolean image(double x, double y) { return rendered != null && canvas(x, y) && x >= ix && x < ix + iw && y >= iy && y < iy + ih; }
    /**
     * px and py convert screen coordinates to image pixels and clamp them into the render, so
     * drags past the edge stay in range.
     */
    private int px(double x) { return Math.max(0, Math.min(rendered.getWidth() - 1, (int) ((x - ix) / scale))); }
    private int py(double y) { return Math.max(0, Math.min(rendered.getHeight() - 1, (int) ((y - iy) / scale))); }
    /**
     * Highlights take alpha from the opacity percent: 33% gives 33*255/100 = 84. Other tools are
     * drawn fully opaque.
     */
    private int markColor(ImageDocument.Tool t) { return t == ImageDocument.Tool.HIGHLIGHT || t == ImageDocument.Tool.HIGHLIGHT_BRUSH ? (color & 0xFFFFFF) | ((opacity * 255 / 100) << 24) : color | 0xFF000000; }
    /**
     * Turns the finished click or drag into one action. Copy area and eyedropper add no operation,
     * depth focus adds its own, and crop needs at least 2 pixels in each direction.
     */
    private void commitMark() {
        if (doc == null || busy || compareMode || !renderedCurrent) return;
        // The area includes both corners, so a drag from x 10 to 19 copies 10 pixels across.
        if (tool == ImageDocument.Tool.COPY_REGION) { int x = Math.min(ax, bx), y = Math.min(ay, by), w = Math.abs(ax - bx) + 1, h = Math.abs(ay - by) + 1; BufferedImage source = rendered; busy = true; long token = ++epoch; CompletableFuture.runAsync(() -> ShotFiles.copyImage(ImageDocument.crop(source, x, y, w, h)), ShotFiles.IO).whenComplete((v,e) -> Minecraft.getInstance().execute(() -> { if (alive && epoch == token) { busy = false; status = e == null ? "Region copied" : "Copy failed: " + message(e); } })); return; }
            if (tool == ImageDocument.Tool.TEXT && draft.isBlank()) { status = "Enter annotation text"; return; }
        // The text's y is shifted down by the font size, which is thickness times 4.
        if(tool==ImageDocument.Tool.TEXT){apply(new WorkspacePhoto.Text(draft,fontFamily,ax,ay+thickness*4,thickness*4,color,captionStyle,captionAngle,fontStyle),false);return;}
        // Samples the full render, not the screen texture, and forces full alpha.
        if (tool==ImageDocument.Tool.EYEDROPPER){color=rendered.getRGB(ax,ay)|0xff000000;status=String.format("Picked #%06X",color&0xffffff);return;}
        if(tool==ImageDocument.Tool.DEPTH_FOCUS){depthFocus();return;}
        if(tool==ImageDocument.Tool.FOCUS||tool==ImageDocument.Tool.FOCUS_SHADE){apply(new ProPhoto.Focus(ax,ay,focusRadius,focusAmount,tool==ImageDocument.Tool.FOCUS_SHADE),false);return;}
        if (tool == ImageDocument.Tool.CROP && (Math.abs(ax - bx) < 2 || Math.abs(ay - by) < 2)) { status = "Select a larger region"; return; }
        // Post-increment stamps 1 on the first number mark and 2 on the next.
        String value = tool == ImageDocument.Tool.NUMBER ? Integer.toString(number++) : tool == ImageDocument.Tool.TEXT ? draft : "";
        // Only crop resets the view, since it changes the image size.
        apply(ImageDocument.mark(new ImageDocument.Mark(tool, ax, ay, bx, by, markColor(tool), thickness, strength, value, List.copyOf(points))), tool == ImageDocument.Tool.CROP);
    }
    /**
     * Clicks are offered in a fixed priority: text boxes, panel divider, curve graph, wheel,
     * sliders, buttons, compare divider, layer move, panning, then tool input.
     */
    @Override public boolean mouseClicked(double x, double y, int button) {
        if(button==0&&((text.visible&&text.isMouseOver(x,y))||(hexBox.visible&&hexBox.isMouseOver(x,y))))return super.mouseClicked(x,y,button);
        // The divider is grabbed within 4 pixels of sideX, between the tabs and the status bar.
        if(button==0&&!workspaceWide&&Math.abs(x-sideX)<=4&&y>=66&&y<height-23){resizePanel=true;setDragging(true);return true;}
        // Picks the nearest of the nine nodes by x: with graphW 160, a click 50 pixels in gives
        // 50/160*8 = 2.5, rounded to node 3.
        if(panel==2&&gradeMode==8&&graphW>0&&x>=graphX-4&&x<=graphX+graphW+4&&y>=graphY-4&&y<=graphY+graphH+4&&button==0){curveNode=Math.max(0,Math.min(8,(int)Math.round((x-graphX)/graphW*8)));updateCurve(y);setDragging(true);return true;}
        if(panel==2&&gradeMode==9&&wheelR>0&&Math.hypot(x-wheelX,y-wheelY)<=wheelR+3){if(button==0){wheelDrag=true;updateWheel(x,y);setDragging(true);return true;}if(button==1){wheels[wheelChannel*3]=wheels[wheelChannel*3+1]=0;requestPreview();return true;}}
        // Right click restores the slider's reset value; left click starts a drag that moves it
        // until release.
        for (StudioSlider slider : sliders) if (slider.contains(x, y)) { clearTextFocus(); if (button == 1) { slider.reset(); return true; } if (button == 0) { activeSlider = slider; slider.update(x); setDragging(true); return true; } }
        // Iterates over a copy, so an action that changes hits does not disturb the loop.
        clearTextFocus(); if (button == 0) for (StudioUi.Hit hit : List.copyOf(hits)) if (hit.contains(x, y)) { hit.action().run(); return true; }
        if(compareMode&&canvas(x,y)&&button==0){compareDrag=true;split=Math.max(0,Math.min(1,(x-cx)/cw));setDragging(true);return true;}
        if ((compareMode || peek) && canvas(x, y)) return true;
        // Starts moving a mark, image, caption or text layer while the Layers tab is open;
        // geometry layers and an unapplied preview block it. The start pixel is kept for the delta
        // on release.
        if (panel == 1 && button == 0 && image(x, y) && !busy && !draftDirty && selected >= 0 && selected < doc.count() && (ImageDocument.unwrap(doc.snapshot().get(selected)) instanceof ImageDocument.MarkOperation || ImageDocument.unwrap(doc.snapshot().get(selected)) instanceof ProPhoto.ImageLayer || ImageDocument.unwrap(doc.snapshot().get(selected)) instanceof AdvancedPhoto.Caption || ImageDocument.unwrap(doc.snapshot().get(selected)) instanceof WorkspacePhoto.Text) && !ImageDocument.geometry(doc.snapshot().get(selected))) { movingLayer = true; moveX = px(x); moveY = py(y); return true; }
        // Middle button, or left button with the Pan tool, pans inside the canvas.
        if (canvas(x, y) && rendered != null && (button == 2 || (button == 0 && tool == ImageDocument.Tool.PAN))) { panning = true; return true; }
        // The Layers, Color and File tabs keep canvas clicks from creating marks.
        if ((panel == 1 || panel == 2 || panel == 3) && button == 0 && canvas(x, y)) return true;
        if (button != 0 || !image(x, y) || busy) return super.mouseClicked(x, y, button);
        // Records the start pixel; text opens the text box for typing, single-click tools commit
        // at once, and the rest start a drag that commitMark finishes on release.
        text.setFocused(false); setFocused(null); ax = bx = px(x); ay = by = py(y); points.clear(); if (tool == ImageDocument.Tool.TEXT) { textPending = true; textX = ax; textY = ay; panel = 0; optionsPage = 0; text.visible = true; setFocused(text); text.setFocused(true); status = "Type annotation, Enter to place"; return true; } if (tool == ImageDocument.Tool.NUMBER || tool == ImageDocument.Tool.FOCUS || tool == ImageDocument.Tool.FOCUS_SHADE || tool==ImageDocument.Tool.DEPTH_FOCUS || tool == ImageDocument.Tool.EYEDROPPER) { commitMark(); return true; } dragging = true; setDragging(true); return true;
    }
    /**
     * Dragging the divider sets the side width to the distance from the right edge, later clamped
     * by layout. Brush strokes keep at most 4096 points.
     */
    @Override public boolean mouseDragged(double x, double y, int button, double dx, double dy) { if(button==0){if(resizePanel){preferredSide=(int)(width-x);layout();return true;}if(compareDrag){split=Math.max(0,Math.min(1,(x-cx)/cw));return true;}if(curveNode>=0){updateCurve(y);return true;}if(wheelDrag){updateWheel(x,y);return true;}} if (activeSlider != null && button == 0) { activeSlider.update(x); return true; } if(movingLayer)return true; if (panning) { panX += dx; panY += dy; imageBounds(); return true; } if (dragging && button == 0) { bx = px(x); by = py(y); if (brush() && points.size() < 4096) points.add(new Point(bx, by)); return true; } return super.mouseDragged(x, y, button, dx, dy); }
    /**
     * Releases follow the same priority as clicks; a moved layer is translated by the pixel delta
     * between press and release, and a finished tool drag commits its mark.
     */
    @Override public boolean mouseReleased(double x, double y, int button) { if(button==0&&(resizePanel||compareDrag||curveNode>=0||wheelDrag)){wheelDrag=compareDrag=resizePanel=false;curveNode=-1;setDragging(false);return true;} if (activeSlider != null && button == 0) { activeSlider.update(x); activeSlider = null; setDragging(false); return true; } if(movingLayer){movingLayer=false;if(!busy&&doc!=null)changed(doc.translate(selected,px(x)-moveX,py(y)-moveY));return true;} if (panning) { panning = false; setDragging(false); return true; } if (dragging && button == 0) { bx = px(x); by = py(y); dragging = false; setDragging(false); commitMark(); return true; } return super.mouseReleased(x, y, button); }
    /**
     * The wheel scrolls lists over the tool column or side panel; over the canvas it zooms by 1.18
     * per notch within 0.2..12, keeping the image pixel under the pointer fixed: fx, fy are taken
     * before rescaling, pan shifts so they map back to the pointer, and bounds are clamped again.
     */
    @Override public boolean mouseScrolled(double x, double y, double horizontal, double vertical) { if(x<toolW&&y>=47){toolScroll=Math.max(0,toolScroll-(int)Math.signum(vertical));return true;} if(x>=sideX&&y>=65){if(panel==1)layerScroll=Math.max(0,layerScroll-(int)Math.signum(vertical));else if(panel==2)adjustScroll=Math.max(0,adjustScroll-(int)Math.signum(vertical));return true;} if (compareMode) return true; if (!canvas(x, y) || rendered == null) return super.mouseScrolled(x, y, horizontal, vertical); double fx = (x - ix) / scale, fy = (y - iy) / scale; zoom = Math.max(.2, Math.min(12, zoom * Math.pow(1.18, vertical))); imageBounds(); panX += x - (ix + fx * scale); panY += y - (iy + fy * scale); imageBounds(); return true; }
    /**
     * A focused HEX box takes every key. Escape first discards a live preview, then cancels pending
     * text, and closes the screen only when neither applies. Single-letter tool keys are ignored
     * while Ctrl or Alt is held.
     */
    @Override public boolean keyPressed(int key, int scancode, int mods) { if(hexBox.visible&&hexBox.isFocused()){if(key==GLFW.GLFW_KEY_ENTER||key==GLFW.GLFW_KEY_KP_ENTER){applyHex();return true;}if(key==GLFW.GLFW_KEY_ESCAPE){clearTextFocus();syncHex();return true;}return super.keyPressed(key,scancode,mods);}if(key==GLFW.GLFW_KEY_TAB&&!text.isFocused()){workspaceWide=!workspaceWide;clearTextFocus();return true;}if(key==GLFW.GLFW_KEY_ESCAPE){if(draftDirty){clearPreview();layerEditing=-1;status="Preview cancelled";return true;}if(!textPending&&!text.isFocused()){onClose();return true;}textPending=false;clearTextFocus();return true;} if (textPending && (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER)) { if (draft.isBlank()) { status = "Type text first"; return true; } ax = bx = textX; ay = by = textY; points.clear(); textPending = false; clearTextFocus(); commitMark(); return true; } if (text.visible && text.isFocused()) return super.keyPressed(key, scancode, mods); if(!hasControlDown()&&(mods&GLFW.GLFW_MOD_ALT)==0){ImageDocument.Tool s=key==GLFW.GLFW_KEY_V?ImageDocument.Tool.PAN:key==GLFW.GLFW_KEY_C?ImageDocument.Tool.CROP:key==GLFW.GLFW_KEY_B?ImageDocument.Tool.PEN:key==GLFW.GLFW_KEY_T?ImageDocument.Tool.TEXT:key==GLFW.GLFW_KEY_I?ImageDocument.Tool.EYEDROPPER:key==GLFW.GLFW_KEY_E?ImageDocument.Tool.ERASER:null;if(s!=null){selectTool(s);return true;}} if (hasControlDown()) { if (key == GLFW.GLFW_KEY_V) { pasteImage(); return true; } if (key == GLFW.GLFW_KEY_Z) { if (hasShiftDown()) redo(); else undo(); return true; } if (key == GLFW.GLFW_KEY_Y) { redo(); return true; } if (key == GLFW.GLFW_KEY_S) { if (hasShiftDown()) exportCompare(); else output(false, false, 0); return true; } if (key == GLFW.GLFW_KEY_C && !text.isFocused()) { output(true, false, 0); return true; } } return super.keyPressed(key, scancode, mods); }
    /**
     * Reads an image layer from the clipboard centered on the render, adds it and opens the Layers
     * tab; any read error shows one generic message.
     */
    private void pasteImage(){if(busy||doc==null||rendered==null)return;busy=true;long token=++epoch;int x=rendered.getWidth()/2,y=rendered.getHeight()/2;CompletableFuture.supplyAsync(()->{try{return ClipboardLayers.read(x,y);}catch(Exception e){throw new RuntimeException(e);}},ShotFiles.IO).whenComplete((layer,error)->Minecraft.getInstance().execute(()->{if(!alive||token!=epoch)return;busy=false;if(error!=null){status="Clipboard has no supported image";return;}apply(layer,false);panel=1;}));}
    @Override public boolean isPauseScreen() { return false; }
    @Override public void onClose() { Minecraft.getInstance().setScreen(parent); }
    /**
     * Bumps epoch so callbacks still in flight discard their results, frees both textures and the
     * live preview, and clears drag and draft state so nothing is left mid-drag.
     */
    @Override public void removed() { clearPreview();alive = false; epoch++; busy = false; panning = false; dragging = false; if (texture != null) { texture.close(); texture = null; } if (comparisonTexture != null) { comparisonTexture.close(); comparisonTexture = null; } doc = null; rendered = null; compareMode = false; movingLayer=false; activeSlider = null; textPending = false; }
}
