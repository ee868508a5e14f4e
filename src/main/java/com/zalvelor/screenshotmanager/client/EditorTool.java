/*
 * Drawing modes of the screenshot editor; the selected one decides what a click or drag on the
 * image does.
 */
package com.zalvelor.screenshotmanager.client;

public enum EditorTool {
    CENSOR,
    CROP,
    OUTLINE,
    HIGHLIGHT,
    TEXT
}
