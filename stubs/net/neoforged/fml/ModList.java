// Stand-in for NeoForge (stubs/): the ids of the mods the launcher started.
package net.neoforged.fml;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Set<String> ids = ConcurrentHashMap.newKeySet();

    private ModList() {}

    public static ModList get() { return INSTANCE; }

    public boolean isLoaded(String id) { return ids.contains(id); }

    /** Called by the launcher for each mod it starts. */
    public void add(String id) { ids.add(id); }
}
