/*
 * Fabric client entry point; on client initialization it delegates to
 * ScreenshotManagerClient.init.
 */
package com.zalvelor.screenshotmanager;

import com.zalvelor.screenshotmanager.client.ScreenshotManagerClient;

import net.fabricmc.api.ClientModInitializer;

public final class ScreenshotManagerFabricClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        ScreenshotManagerClient.init();
    }
}
