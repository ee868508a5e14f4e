// Stand-in for the game client (stubs/): a one-line text box; typing appends, Backspace deletes the
// last character, Ctrl+A selects all (then Backspace clears and typing replaces), and every change
// goes to the responder.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private Consumer<String> responder;
    private Component hint;
    private boolean allSelected;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) change(value.substring(0, maxLength));
    }

    public void setValue(String value) { change(value.length() > maxLength ? value.substring(0, maxLength) : value); }

    public String getValue() { return value; }

    public void setResponder(Consumer<String> responder) { this.responder = responder; }

    public void setHint(Component hint) { this.hint = hint; }

    private void change(String next) {
        allSelected = false;
        value = next;
        if (responder != null) responder.accept(next);
    }

    @Override
    public boolean charTyped(char c, int modifiers) {
        // With no cursor, text always goes on the end here, while the game's EditBox inserts at
        // its cursor.
        if (!isFocused() || c < 32 || c == 127) return false;
        String base = allSelected ? "" : value;
        if (base.length() < maxLength) change(base + c);
        return true;
    }

    @Override
    public boolean keyPressed(int key, int scancode, int modifiers) {
        // Backspace drops one character whatever the modifiers, whereas in the game Ctrl+Backspace
        // deletes a whole word.
        if (!isFocused()) return false;
        if (key == GLFW.GLFW_KEY_A && (modifiers & GLFW.GLFW_MOD_CONTROL) != 0) allSelected = true;
        else if (key == GLFW.GLFW_KEY_BACKSPACE) change(allSelected || value.isEmpty() ? "" : value.substring(0, value.length() - 1));
        else return false;
        return true;
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY) {
        g.fill(x, y, x + width, y + height, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        g.fill(x + 1, y + 1, x + width - 1, y + height - 1, 0xFF000000);
        int ty = y + (height - 8) / 2;
        String shown = font.plainSubstrByWidth(value, width - 8);
        if (value.isEmpty() && hint != null && !isFocused()) g.drawString(font, hint.getString(), x + 4, ty, 0xFF808080, false);
        else {
            int end = shown.isEmpty() ? x + 4 : g.drawString(font, shown, x + 4, ty, 0xFFE0E0E0, false);
            if (isFocused()) g.drawString(font, "_", end, ty, 0xFFE0E0E0, false);
        }
    }
}
