// Stand-in for the game client (stubs/): a mouse button at a GUI position (0 left, 1 right, 2 middle).
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, int button) {}
