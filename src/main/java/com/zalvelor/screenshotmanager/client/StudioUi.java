/*
 * Shared ARGB palette and small drawing helpers used by the studio screens. Hit pairs a rectangle
 * with the action that a click inside it triggers. box and button skip non-positive sizes, and
 * label skips a non-positive width.
 */
package com.zalvelor.screenshotmanager.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

final class StudioUi {
    static final int BG=0xFF11151B, PANEL=0xFF1C222B, EDGE=0xFF343E4C, TEXT=0xFFEDF2F8,
        MUTED=0xFFA9B6C8, ACCENT=0xFF63C8ED, ACTIVE=0xFF23526B;
    /**
     * The rectangle is half-open, excluding the right and bottom edges, so regions that touch edge
     * to edge never both match one point.
     */
    record Hit(int x,int y,int w,int h,Runnable action){boolean contains(double mx,double my){return mx>=x&&my>=y&&mx<x+w&&my<y+h;}}

    static void box(GuiGraphics g,int x,int y,int w,int h,int c){if(w>0&&h>0)g.fill(x,y,x+w,y+h,c);}
    /**
     * Trims the text to at most max pixels wide rather than letting it overflow.
     */
    static void label(GuiGraphics g,Font font,String s,int x,int y,int max,int c){if(max>0)g.drawString(font,font.plainSubstrByWidth(s,max),x,y,c,false);}
    /**
     * The active state overrides hover colouring, and a 1 px top edge uses the accent colour when
     * active. Text is trimmed to w-6 px and placed (h-8)/2 down; for example, h=17 gives an offset
     * of 4.
     */
    static void button(GuiGraphics g,Font font,String s,int x,int y,int w,int h,int mx,int my,boolean active){if(w<=0||h<=0)return;boolean hover=mx>=x&&my>=y&&mx<x+w&&my<y+h;box(g,x,y,w,h,active?ACTIVE:(hover?0xFF354252:0xFF28323E));box(g,x,y,w,1,active?ACCENT:EDGE);g.drawCenteredString(font,font.plainSubstrByWidth(s,Math.max(0,w-6)),x+w/2,y+(h-8)/2,active?0xFFFFFFFF:TEXT);}
}
