// Stand-in for the game client (stubs/): the platform, which "opens" a file by printing it.
package net.minecraft;

import java.io.File;

public final class Util {
    public enum OS {
        LINUX;

        public void openFile(File file) { System.out.println("open: " + file); }
    }

    private Util() {}

    public static OS getPlatform() { return OS.LINUX; }
}
