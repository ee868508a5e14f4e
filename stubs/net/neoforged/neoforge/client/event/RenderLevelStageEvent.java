// Stand-in for NeoForge (stubs/): posted at stages of the world render (here after the level).
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public class RenderLevelStageEvent extends Event {
    public enum Stage { AFTER_LEVEL }

    private final Stage stage;

    public RenderLevelStageEvent(Stage stage) { this.stage = stage; }

    public Stage getStage() { return stage; }
}
