// Stand-in for the game client (stubs/): the chat, which keeps and prints each message.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public class ChatComponent {
    private final List<String> messages = new ArrayList<>();

    public void addMessage(Component message) {
        messages.add(message.getString());
        System.out.println("chat: " + message.getString());
    }

    /** Every message so far, in order. */
    public List<String> messages() { return List.copyOf(messages); }
}
