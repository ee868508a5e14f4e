/*
 * Immutable horizontal slider with a position, integer range, default value and setter callback.
 * It turns a mouse x position into a value, draws its track and thumb for a given current value,
 * and can push its default through the setter. valueAt and draw use the same 3 px inset, so the
 * thumb lines up with the value a click produces.
 */
package com.zalvelor.screenshotmanager.client;

import java.util.function.IntConsumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

record StudioSlider(int x,int y,int w,int h,int min,int max,int defaultValue,IntConsumer setter){
 /**
  * The hit area is padded by 3 px on every side, so the thumb can be grabbed slightly outside the
  * track.
  */
 boolean contains(double mx,double my){return mx>=x-3&&mx<=x+w+3&&my>=y-3&&my<=y+h+3;}
 void update(double mx){setter.accept(valueAt(mx,x,w,min,max));}
 void reset(){setter.accept(defaultValue);}
 /**
  * The fraction is clamped to 0..1, so positions past either end give min or max. For example,
  * x=0, w=106, min=0, max=100 and mx=53 give (53-3)/100=0.5, which is 50. Math.max(1,…) avoids
  * dividing by zero on tiny widths.
  */
 static int valueAt(double mx,int x,int w,int min,int max){return (int)Math.round(min+(max-min)*Math.max(0,Math.min(1,(mx-x-3.0)/Math.max(1,w-6.0))));}
 void draw(GuiGraphics g, Font font, String title, int current){
  StudioUi.label(g,font,title,x,y-11,w,StudioUi.TEXT); StudioUi.box(g,x,y+4,w,4,StudioUi.EDGE);
  // p is the thumb centre's offset from x, using the same inset and scale as valueAt. The filled
  // track runs to p, and the 6 px thumb is centred on it.
  int p=3+(int)Math.round((current-min)/(double)Math.max(1,max-min)*Math.max(1,w-6));
  StudioUi.box(g,x,y+4,p,4,StudioUi.ACCENT); StudioUi.box(g,x+p-3,y,6,h,0xFFDBE9FA);
 }
}
