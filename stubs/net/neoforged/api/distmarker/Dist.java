// Stand-in for NeoForge (stubs/): the distribution a mod is registered for.
package net.neoforged.api.distmarker;

public enum Dist { CLIENT }
