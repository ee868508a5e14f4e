// Stand-in for the game client (stubs/): GL constants the mod names.
package com.mojang.blaze3d.platform;

public final class GlConst {
    public static final int GL_DEPTH_BUFFER_BIT = 256;

    private GlConst() {}
}
