/*
 * Settings screen that redraws six preference rows and a Back button every frame. While it draws,
 * it rebuilds the list of clickable regions, so a click always acts on what was last painted. Each
 * row reads its current integer from the preferences store, giving a default and an allowed range.
 * The row's button writes a cycled next value back, and the status line reports whether that write
 * succeeded. Closing the screen returns to the screen that opened it.
 */
package com.zalvelor.screenshotmanager.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class StudioSettingsScreen extends StudioBaseScreen {
    private final Screen parent;
    /**
     * Cleared at the start of each render and refilled by button(); mouseClicked only consults
     * this list.
     */
    private final List<StudioUi.Hit> hits = new ArrayList<>();
    private String status = "Changes are saved automatically";

    public StudioSettingsScreen(Screen parent) {
        super(Component.literal("Screenshot Manager Settings"));
        this.parent = parent;
    }

    private int value(String k,int d,int min,int max) { return StudioClient.preferences().number(k,d,min,max); }
    /**
     * Any exception from the write is caught and shown only through the status text, so a failed
     * save never escapes the click handler.
     */
    private void set(String k,int v) { try { StudioClient.preferences().number(k,v); status="Saved"; } catch (Exception e) { status="Could not save settings"; } }

    private void button(GuiGraphics g,String s,int x,int y,int w,int h,int mx,int my,Runnable a){StudioUi.button(g,font,s,x,y,w,h,mx,my,false);hits.add(new StudioUi.Hit(x,y,w,h,a));}

    /**
     * Rows are centred, at most 300 px wide, with an 8 px margin. For example, width 400 gives
     * x=50 and w=300, while width 200 gives x=8 and w=184. The label takes the left half and the
     * button the right half.
     */
    private void row(GuiGraphics g,String s,String v,int y,int mx,int my,Runnable a){int x=Math.max(8,width/2-150),w=Math.min(300,width-16);StudioUi.box(g,x,y,w,22,StudioUi.PANEL);StudioUi.label(g,font,s,x+5,y+7,w/2-7,StudioUi.TEXT);button(g,v,x+w/2,y+3,w/2-4,16,mx,my,a);}

    @Override public void render(GuiGraphics g,int mx,int my,float dt){
        hits.clear(); StudioUi.box(g,0,0,width,height,StudioUi.BG);
        g.drawCenteredString(font,"SCREENSHOT MANAGER / SETTINGS",width/2,12,StudioUi.ACCENT);
        int en=value("hud.enabled",1,0,1),seconds=value("hud.seconds",5,2,20),size=value("hud.width",168,100,260),corner=value("hud.corner",0,0,3),flash=value("hud.flash",1,0,1),grid=value("photo.grid",1,0,1);
        // Row spacing is (height-68)/6, clamped to 19..27. For example, height 240 gives 28,
        // clamped to 27; height 150 gives 13, raised to 19.
        int step=Math.max(19,Math.min(27,(height-68)/6)), y=32;
        row(g,"Screenshot preview",en==1?"On":"Off",y,mx,my,()->set("hud.enabled",1-en)); y+=step;
        // Cycles 2,3,…,15, then wraps to 2. Any stored value of 15 or more, up to the range limit
        // of 20, also wraps to 2.
        row(g,"Preview duration",seconds+" s",y,mx,my,()->set("hud.seconds",seconds>=15?2:seconds+1)); y+=step;
        // Steps by 20 from 100. Once the value reaches 240 or more it wraps back to 100. An
        // off-step value such as 230 goes to 250 first, then wraps.
        row(g,"Preview size",size+" px",y,mx,my,()->set("hud.width",size>=240?100:Math.min(260,size+20))); y+=step;
        // The corner value indexes this four-entry array, and the modulo 4 on each click keeps it
        // within 0..3.
        row(g,"Preview position",new String[]{"Bottom right","Bottom left","Top right","Top left"}[corner],y,mx,my,()->set("hud.corner",(corner+1)%4)); y+=step;
        row(g,"Capture flash",flash==1?"On":"Off",y,mx,my,()->set("hud.flash",1-flash)); y+=step;
        row(g,"Photo grid",grid==1?"On":"Off",y,mx,my,()->set("photo.grid",1-grid));
        g.drawCenteredString(font,status,width/2,height-31,StudioUi.MUTED); button(g,"Back",width/2-45,height-22,90,17,mx,my,this::onClose);
    }
    /**
     * Only the left button is handled, and the first matching region wins. Iterating a copy keeps
     * the loop independent of the live list while an action runs.
     */
    @Override public boolean mouseClicked(double x,double y,int b){if(b==0)for(StudioUi.Hit h:List.copyOf(hits))if(h.contains(x,y)){h.action().run();return true;}return super.mouseClicked(x,y,b);}
    @Override public void onClose(){Minecraft.getInstance().setScreen(parent);} @Override public boolean isPauseScreen(){return false;}
}
