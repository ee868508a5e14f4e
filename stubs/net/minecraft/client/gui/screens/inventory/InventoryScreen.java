// Stand-in for the game client (stubs/): draws an entity as a plain filled figure (head, body, legs)
// sized by its box and the scale, its head turned a little towards the mouse.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.LivingEntity;

public final class InventoryScreen {
    private InventoryScreen() {}

    /** The box's centre (yOffset blocks lower) lands on the centre of x1..x2, y1..y2; drawing is clipped there. */
    public static void renderEntityInInventoryFollowsMouse(GuiGraphics g, int x1, int y1, int x2, int y2, int scale,
            float yOffset, float mouseX, float mouseY, LivingEntity entity) {
        int cx = (x1 + x2) / 2, w = Math.max(1, Math.round(entity.getBbWidth() * scale)),
                h = Math.max(1, Math.round(entity.getBbHeight() * scale)),
                top = Math.round((y1 + y2) / 2F - h / 2F + yOffset * scale), head = Math.min(w, h / 4),
                body = h * 3 / 8, legs = h - head - body;
        int turnX = Math.round(Math.max(-1, Math.min(1, (mouseX - cx) / 40F)) * head / 6F),
                turnY = Math.round(Math.max(-1, Math.min(1, (mouseY - top - head / 2F) / 40F)) * head / 6F);
        g.enableScissor(x1, y1, x2, y2);
        g.fill(cx - w / 2, top + head, cx - w / 2 + w, top + head + body, 0xFF3A7BC8);
        g.fill(cx - w * 2 / 5, top + head + body, cx - w / 20, top + h, 0xFF2C3A6B);
        g.fill(cx + w / 20, top + head + body, cx + w * 2 / 5, top + h, 0xFF2C3A6B);
        g.fill(cx - head / 2 + turnX, top + turnY, cx - head / 2 + head + turnX, top + head + turnY, 0xFFD8A070);
        g.disableScissor();
    }
}
