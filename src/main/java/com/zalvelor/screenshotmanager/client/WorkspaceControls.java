/*
 * Static drawing routines for the photo workspace: a per-channel histogram, a tone curve drawn
 * over its channel's histogram, and a hue/saturation colour wheel with a position marker. The
 * channel index selects both the histogram row and the COLORS entry, so it must be 0..3.
 * Everything is drawn with one-pixel boxes from StudioUi.
 */
package com.zalvelor.screenshotmanager.client;

import com.zalvelor.screenshotmanager.core.WorkspacePhoto;

import java.awt.Color;

import net.minecraft.client.gui.GuiGraphics;

final class WorkspaceControls {
    private static final int[] COLORS={0xFFE7E9EE,0xFFFF7070,0xFF74E99C,0xFF75AAFF};
    /**
     * Each column shows the largest of the bins it covers, and bar height is square-root scaled
     * against the tallest bin. For example, w=128 maps column i to bins 2i and 2i+1. When w
     * exceeds 256, max(a+1) still gives each column one bin. max starts at 1, so all-zero data
     * draws no bars.
     */
    static void histogram(GuiGraphics g,int x,int y,int w,int h,int[][] data,int channel){int[] values=data[channel];int max=1;for(int n:values)max=Math.max(max,n);StudioUi.box(g,x,y,w,h,0xFF111821);for(int i=0;i<w;i++){int a=i*256/w,b=Math.min(256,Math.max(a+1,(i+1)*256/w)),v=0;for(int k=a;k<b;k++)v=Math.max(v,values[k]);int bar=(int)Math.round(Math.sqrt(v/(double)max)*(h-1));if(bar>0)StudioUi.box(g,x+i,y+h-bar,1,bar,0x884F7189);}}
    /**
     * The counts are placed into a 4×256 array so histogram can index them by channel. Each x
     * sample draws a vertical span from the previous height, keeping steep parts of the curve
     * unbroken. The nodes are spread evenly across the width, with 0..255 mapped from the bottom
     * to the top.
     */
    static void curve(GuiGraphics g,int x,int y,int w,int h,int[] nodes,int[] counts,int channel){int[][] hist=new int[4][256];hist[channel]=counts;histogram(g,x,y,w,h,hist,channel);for(int i=0;i<=4;i++){StudioUi.box(g,x+i*w/4,y,1,h,0x445E6D7E);StudioUi.box(g,x,y+i*h/4,w,1,0x445E6D7E);}int prev=y+h-(int)Math.round(WorkspacePhoto.curve(nodes,0)*h/255.0);for(int i=1;i<=w;i++){double in=255.0*i/w,out=WorkspacePhoto.curve(nodes,in);int yy=y+h-(int)Math.round(out*h/255.0);StudioUi.box(g,x+i,Math.min(prev,yy),1,Math.max(1,Math.abs(yy-prev)+1),COLORS[channel]);prev=yy;}for(int i=0;i<nodes.length;i++){int px=x+i*w/(nodes.length-1),py=y+h-nodes[i]*h/255;StudioUi.box(g,px-3,py-3,7,7,0xFF111821);StudioUi.box(g,px-2,py-2,5,5,COLORS[channel]);}}
    /**
     * Hue comes from the angle and saturation from the distance to the centre, at full brightness.
     * Radii above 48 use 2 px cells, which cuts the fills to about a quarter. vx and vy are
     * percentages of the radius.
     */
    static void wheel(GuiGraphics g,int cx,int cy,int radius,int vx,int vy){int step=radius>48?2:1;for(int dy=-radius;dy<=radius;dy+=step)for(int dx=-radius;dx<=radius;dx+=step){double r=Math.hypot(dx,dy)/radius;if(r>1)continue;float hue=(float)((Math.atan2(dy,dx)/(Math.PI*2)+1)%1);StudioUi.box(g,cx+dx,cy+dy,step,step,Color.HSBtoRGB(hue,(float)r,1f));}int px=cx+vx*radius/100,py=cy+vy*radius/100;StudioUi.box(g,px-4,py-4,9,9,0xFF161B21);StudioUi.box(g,px-2,py-2,5,5,0xFFFFFFFF);}
}
