// Stand-in for the game client (stubs/): the main render target, a colour image that everything is
// drawn on plus a real GL framebuffer whose depth attachment holds the world's depth.
package com.mojang.blaze3d.pipeline;

import java.awt.image.BufferedImage;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL30;

public class RenderTarget {
    /**
     * Fixed to true in this stub; the game's RenderTarget takes useDepth as a constructor
     * argument.
     */
    public final boolean useDepth = true;
    public final int frameBufferId;
    public int width, height;
    /** The colour buffer. */
    public BufferedImage image;
    private final int colour, depth;

    public RenderTarget(int width, int height) {
        frameBufferId = GL30.glGenFramebuffers();
        colour = GL30.glGenRenderbuffers();
        depth = GL30.glGenRenderbuffers();
        resize(width, height, false);
    }

    public void resize(int width, int height, boolean clearError) {
        this.width = width;
        this.height = height;
        // The colour lives in this Java image in this stub; the game keeps it in a GL texture on
        // the framebuffer.
        image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        GL30.glBindRenderbuffer(GL30.GL_RENDERBUFFER, colour);
        GL30.glRenderbufferStorage(GL30.GL_RENDERBUFFER, GL11.GL_RGBA8, width, height);
        GL30.glBindRenderbuffer(GL30.GL_RENDERBUFFER, depth);
        GL30.glRenderbufferStorage(GL30.GL_RENDERBUFFER, GL14.GL_DEPTH_COMPONENT24, width, height);
        bindWrite(true);
        GL30.glFramebufferRenderbuffer(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL30.GL_RENDERBUFFER, colour);
        GL30.glFramebufferRenderbuffer(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT, GL30.GL_RENDERBUFFER, depth);
        if (GL30.glCheckFramebufferStatus(GL30.GL_FRAMEBUFFER) != GL30.GL_FRAMEBUFFER_COMPLETE) {
            throw new IllegalStateException("Framebuffer incomplete at " + width + "x" + height);
        }
        GL11.glClearDepth(1);
        GL11.glClear(GL11.GL_DEPTH_BUFFER_BIT);
    }

    public void bindWrite(boolean setViewport) {
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, frameBufferId);
        if (setViewport) GL11.glViewport(0, 0, width, height);
    }
}
