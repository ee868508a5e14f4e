/*
 * Client-only mod entry point: the loader constructs it with the mod event bus, which is passed
 * straight to StudioClient.init.
 */
package com.zalvelor.screenshotmanager;

import com.zalvelor.screenshotmanager.client.StudioClient;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;

@Mod(value = "screenshotmanager", dist = Dist.CLIENT)
public final class ScreenshotManagerMod {
    public ScreenshotManagerMod(IEventBus bus) {
        StudioClient.init(bus);
    }
}
