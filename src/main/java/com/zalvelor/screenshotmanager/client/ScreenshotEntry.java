/*
 * Immutable record of one detected screenshot: its file path, display name and detection time in
 * milliseconds.
 */
package com.zalvelor.screenshotmanager.client;

import java.nio.file.Path;

public record ScreenshotEntry(Path path, String fileName, long detectedAtMillis) {
}
