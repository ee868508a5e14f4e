// Stand-in for NeoForge (stubs/): posted on the mod bus at start; registered mappings get key presses.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Options;
import net.neoforged.bus.api.Event;

public class RegisterKeyMappingsEvent extends Event {
    private final Options options;

    public RegisterKeyMappingsEvent(Options options) { this.options = options; }

    public void register(KeyMapping mapping) { options.keyMappings.add(mapping); }
}
