package com.zalvelor.screenshotmanager.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Final override means no studio screen can bring the default background back.
 */
abstract class StudioBaseScreen extends Screen {
    protected StudioBaseScreen(Component title) { super(title); }
    // Subclasses paint their own background; the default one is skipped.
    @Override public final void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) { }
}
