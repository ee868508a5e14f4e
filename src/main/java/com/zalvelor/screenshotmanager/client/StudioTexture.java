/*
 * Converts an AWT image into a native image, wraps it in a dynamic texture and registers it with
 * the game's texture manager under a unique name. It then draws the texture scaled into any
 * rectangle and releases the registration once on close. The native image is closed here only if
 * the conversion or wrapping did not complete; after that, the dynamic texture holds it.
 */
package com.zalvelor.screenshotmanager.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.awt.image.BufferedImage;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

final class StudioTexture implements AutoCloseable {
    /**
     * A shared atomic counter gives each instance a distinct registration name, even when
     * instances are created from several threads.
     */
    private static final AtomicInteger ID = new AtomicInteger();
    final ResourceLocation id; final int width,height; private boolean closed;
    StudioTexture(BufferedImage img){width=img.getWidth();height=img.getHeight();NativeImage n=new NativeImage(width,height,false);boolean owned=false;
        // ARGB from BufferedImage -> ABGR for NativeImage (swap red and blue)
        try{int[] row=new int[width];for(int y=0;y<height;y++){img.getRGB(0,y,width,1,row,0,width);for(int x=0;x<width;x++){int c=row[x];n.setPixelRGBA(x,y,(c&0xFF00FF00)|((c&0x00FF0000)>>>16)|((c&0xFF)<<16));}}
            // owned becomes true once the image is wrapped, so the finally block closes the image
            // only when the pixel copy or the wrapping threw.
            DynamicTexture t=new DynamicTexture(n);owned=true;id=Minecraft.getInstance().getTextureManager().register("screenshotmanager/studio_"+ID.incrementAndGet(),t);}
        finally{if(!owned)n.close();}}
    /**
     * Does nothing after close or for an empty target. Otherwise it blits the whole source image,
     * scaled to w×h.
     */
    void draw(GuiGraphics g,int x,int y,int w,int h){if(closed||w<=0||h<=0)return;g.blit(id,x,y,w,h,0,0,width,height,width,height);}
    /**
     * Idempotent: the flag ensures release runs once, and it also stops later draw calls.
     */
    @Override public void close(){if(closed)return;closed=true;Minecraft.getInstance().getTextureManager().release(id);}
}
