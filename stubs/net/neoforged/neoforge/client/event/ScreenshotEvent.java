// Stand-in for NeoForge (stubs/): posted by Screenshot.grab before the file is written; cancel skips it.
package net.neoforged.neoforge.client.event;

import java.io.File;

import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class ScreenshotEvent extends Event implements ICancellableEvent {
    private final File screenshotFile;

    public ScreenshotEvent(File screenshotFile) { this.screenshotFile = screenshotFile; }

    public File getScreenshotFile() { return screenshotFile; }
}
