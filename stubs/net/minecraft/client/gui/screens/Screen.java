// Stand-in for the game client (stubs/): a screen, with both GUI generations side by side. The game
// calls the older forms (render, mouseClicked(double, double, int)...); by default those call the
// newer ones (extractRenderState, mouseClicked(MouseButtonEvent, boolean)...), so screens written
// against either generation work.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

public abstract class Screen {
    public int width, height;
    protected Minecraft minecraft;
    protected Font font;
    private final List<AbstractWidget> widgets = new ArrayList<>();
    private AbstractWidget focused;

    protected Screen(Component title) {}

    /** Called by the game when the screen is shown: sets the size and rebuilds the widgets. */
    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        clearWidgets();
        init();
    }

    protected void init() {}

    public void tick() {}

    public void removed() {}

    public void onClose() { minecraft.setScreen(null); }

    public boolean isPauseScreen() { return true; }

    public static boolean hasShiftDown() { return (Minecraft.getInstance().modifiers & GLFW.GLFW_MOD_SHIFT) != 0; }

    public static boolean hasControlDown() { return (Minecraft.getInstance().modifiers & GLFW.GLFW_MOD_CONTROL) != 0; }

    protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
        widgets.add(widget);
        return widget;
    }

    protected void clearWidgets() {
        widgets.clear();
        focused = null;
    }

    public void setFocused(AbstractWidget widget) {
        if (focused != null) focused.setFocused(false);
        focused = widget;
        if (widget != null) widget.setFocused(true);
    }

    /** No widget here drags, so nothing follows a drag. */
    public void setDragging(boolean dragging) {}

    /** Background, the newer-generation content, then the widgets. */
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        renderBackground(g, mouseX, mouseY, partialTick);
        extractRenderState(new GuiGraphicsExtractor(g), mouseX, mouseY, partialTick);
        for (AbstractWidget w : widgets) w.render(g, mouseX, mouseY, partialTick);
    }

    /** Dims the world behind the screen. */
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.fill(0, 0, width, height, 0x80101010);
    }

    /** Widgets are drawn by render, after this. */
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {}

    public boolean mouseClicked(double x, double y, int button) { return mouseClicked(new MouseButtonEvent(x, y, button), false); }

    public boolean mouseReleased(double x, double y, int button) { return mouseReleased(new MouseButtonEvent(x, y, button)); }

    public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
        return mouseDragged(new MouseButtonEvent(x, y, button), dx, dy);
    }

    public boolean mouseScrolled(double x, double y, double horizontal, double vertical) { return false; }

    /** Escape closes the screen; other keys go to the focused widget. */
    public boolean keyPressed(int key, int scancode, int modifiers) {
        if (key == GLFW.GLFW_KEY_ESCAPE) {
            onClose();
            return true;
        }
        return focused != null && focused.keyPressed(key, scancode, modifiers);
    }

    public boolean charTyped(char c, int modifiers) { return focused != null && focused.charTyped(c, modifiers); }

    /** The first widget under the mouse that takes the click gets the focus. */
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        for (AbstractWidget w : List.copyOf(widgets)) {
            if (w.isMouseOver(event.x(), event.y()) && w.mouseClicked(event, doubleClick)) {
                setFocused(w);
                return true;
            }
        }
        return false;
    }

    public boolean mouseReleased(MouseButtonEvent event) { return false; }

    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) { return false; }
}
