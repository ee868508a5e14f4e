// Stand-in for the game client (stubs/): the HUD (crosshair and hotbar), the chat, and the screen
// as the newer API reaches it.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.screens.Screen;

public class Gui {
    private final Minecraft minecraft;
    private final ChatComponent chat = new ChatComponent();

    public Gui(Minecraft minecraft) { this.minecraft = minecraft; }

    public ChatComponent getChat() { return chat; }

    public Screen screen() { return minecraft.screen; }

    public void setScreen(Screen screen) { minecraft.setScreen(screen); }

    public void render(GuiGraphics g) {
        int w = minecraft.getWindow().getGuiScaledWidth(), h = minecraft.getWindow().getGuiScaledHeight();
        g.fill(w / 2 - 4, h / 2, w / 2 + 5, h / 2 + 1, 0xFFFFFFFF);
        g.fill(w / 2, h / 2 - 4, w / 2 + 1, h / 2 + 5, 0xFFFFFFFF);
        g.fill(w / 2 - 91, h - 22, w / 2 + 91, h, 0x90000000);
        for (int i = 0; i < 9; i++) g.fill(w / 2 - 89 + i * 20, h - 20, w / 2 - 71 + i * 20, h - 2, 0x40FFFFFF);
    }
}
