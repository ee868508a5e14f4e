// Stand-in for the game client (stubs/): a widget with bounds, visibility and focus.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget {
    public boolean visible = true;
    protected int x, y, width, height;
    protected final Component message;
    private boolean focused;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public void setX(int x) { this.x = x; }
    public void setY(int y) { this.y = y; }
    public void setWidth(int width) { this.width = width; }
    public boolean isFocused() { return focused; }
    public void setFocused(boolean focused) { this.focused = focused; }

    /**
     * Unlike the game, whose widgets must also be active to count as under the mouse, this stub
     * checks only visibility and the bounds.
     */
    public boolean isMouseOver(double mx, double my) {
        return visible && mx >= x && my >= y && mx < x + width && my < y + height;
    }

    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        if (visible) renderWidget(g, mouseX, mouseY);
    }

    protected abstract void renderWidget(GuiGraphics g, int mouseX, int mouseY);

    /** Widgets take the left button only. */
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) { return event.button() == 0; }

    public boolean keyPressed(int key, int scancode, int modifiers) { return false; }

    public boolean charTyped(char c, int modifiers) { return false; }
}
