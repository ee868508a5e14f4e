// Stand-in for the game client (stubs/): the player; its messages go to the chat.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;

public class LocalPlayer extends LivingEntity {
    public LocalPlayer(double x, double y, double z) { super(x, y, z, 0.6F, 1.8F, 1.62F); }

    /** Action-bar (overlay) text is shown in the chat too. */
    public void displayClientMessage(Component message, boolean overlay) { sendSystemMessage(message); }

    public void sendSystemMessage(Component message) { Minecraft.getInstance().gui.getChat().addMessage(message); }
}
