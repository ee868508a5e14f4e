// Stand-in for Fabric (stubs/): a client entrypoint named in fabric.mod.json.
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}
