/*
 * Exposes the recovery copy of an image's edit history on its own, forwarding save and load to
 * ProjectStore's ".smrecovery" methods; exists builds that same sibling file name itself.
 */
package com.zalvelor.screenshotmanager.core;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

public final class RecoveryStore {
    public static void save(Path source, List<ImageDocument.Operation> ops) throws IOException {
        ProjectStore.saveRecovery(source, ops);
    }

    public static List<ImageDocument.Operation> load(Path source) throws IOException {
        return ProjectStore.loadRecovery(source);
    }

    public static boolean exists(Path source) {
        return Files.isRegularFile(source.resolveSibling(source.getFileName() + ".smrecovery"));
    }
}
