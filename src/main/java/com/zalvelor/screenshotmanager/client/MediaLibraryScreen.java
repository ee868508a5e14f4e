/*
 * Manages images, GIF clips and trashed files in a paged list with tabs, where the selected file
 * can be renamed, trashed, restored or opened. scan() and change() run MediaFiles calls on
 * ShotFiles.IO and apply results on the client thread, with busy preventing overlapping work.
 * After a rename or move, the preferences and StudioClient are told the new path, and then the
 * list is scanned again. Closing returns to the parent screen.
 */
package com.zalvelor.screenshotmanager.client;

import com.zalvelor.screenshotmanager.core.MediaFiles;
import com.zalvelor.screenshotmanager.core.ShotFiles;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

final class MediaLibraryScreen extends StudioBaseScreen {
    /**
     * Only the first entry of initial is used, to preselect a file after a scan.
     */
    private final Screen parent; private final List<Path> initial; private final List<StudioUi.Hit> hits = new ArrayList<>();
    /**
     * tab values are 0 for images, 1 for GIF clips and 2 for trash. name holds the rename text
     * across resizes.
     */
    private List<MediaFiles.Entry> entries = List.of(); private MediaFiles.Entry selected; private EditBox input; private int page, tab; private boolean busy, alive; private String status = "Loading media", name = "";
    MediaLibraryScreen(Screen parent, List<Path> initial) { super(Component.literal("Library 2.0")); this.parent = parent; this.initial = initial; }
    @Override protected void init() { alive = true; input = new EditBox(font, 8, height - 53, Math.max(50, width - 16), 16, Component.literal("Rename selected media")); input.setValue(name); input.setMaxLength(100); input.setHint(Component.literal("New file name")); input.setResponder(v -> name = v); addRenderableWidget(input); setFocused(null); scan(); }
    /**
     * The scan is skipped while busy is set. If nothing is selected, the first initial path is
     * selected again if it still exists, so after a change the first initial path is reselected
     * when present.
     */
    private void scan() { if (busy) return; busy = true; CompletableFuture.supplyAsync(() -> { try { return MediaFiles.list(StudioClient.directory()); } catch (Exception e) { throw new RuntimeException(e); } }, ShotFiles.IO).whenComplete((u, e) -> Minecraft.getInstance().execute(() -> { busy=false; if (!alive) return; if (e != null) { status="Scan failed"; return; } entries=u; if (selected == null && !initial.isEmpty()) selected = entries.stream().filter(x -> x.path().equals(initial.getFirst())).findFirst().orElse(null); status=entries.size()+" files"; })); }
    private void button(GuiGraphics g, String t, int x, int y, int w, int h, int mx, int my, Runnable a) { StudioUi.button(g,font,t,x,y,w,h,mx,my,false); hits.add(new StudioUi.Hit(x,y,w,h,a)); }
    /**
     * The entry and name are captured before the async call. move gets !e.trash(), so a file goes
     * into the trash or back out of it. Preferences and StudioClient are updated even if the
     * screen has closed. busy is cleared before scan() so that the rescan is not skipped.
     */
    private void change(boolean rename) { if (selected == null || busy) return; busy=true; MediaFiles.Entry e=selected; String n=name; CompletableFuture.supplyAsync(() -> { try { return rename ? MediaFiles.rename(StudioClient.directory(), e, n) : MediaFiles.move(StudioClient.directory(), e, !e.trash()); } catch (Exception ex) { throw new RuntimeException(ex); } }, ShotFiles.IO).whenComplete((p,ex) -> Minecraft.getInstance().execute(() -> { busy=false; if(ex != null) { status="Operation failed: " + (ex.getCause() == null ? ex.getMessage() : ex.getCause().getMessage()); return; } try{StudioClient.preferences().relocate(e.path(),p);}catch(Exception ignored){} StudioClient.mediaMoved(e.path(),p,!rename&&!e.trash()); if(!alive)return; selected=null;name="";input.setValue("");scan(); })); }
    @Override public void render(GuiGraphics g, int mx, int my, float pt) { hits.clear(); StudioUi.box(g,0,0,width,height,StudioUi.BG); g.drawString(font,"LIBRARY / MEDIA",8,8,StudioUi.ACCENT,false); button(g,"X",width-22,4,18,16,mx,my,this::onClose); String[] labels={"Images","GIF clips","Trash"}; int w=(width-16)/3; for(int i=0;i<3;i++){int idx=i;button(g,labels[i],8+i*w,25,w-3,17,mx,my,()->{tab=idx;page=0;selected=null;});}
        // The trash tab shows trashed entries; the other tabs split non-trashed files by a
        // case-insensitive ".gif" suffix. A height of 300 gives 186/18=10 rows. Clamping the page
        // here each frame bounds Next's unchecked increment.
        List<MediaFiles.Entry> visible=entries.stream().filter(e->tab==2?e.trash():!e.trash()&&(tab==1)==e.path().getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".gif")).toList(); int rows=Math.max(1,(height-114)/18); page=Math.max(0,Math.min(page,Math.max(0,(visible.size()-1)/rows))); for(int i=page*rows;i<Math.min(visible.size(),(page+1)*rows);i++){MediaFiles.Entry e=visible.get(i); int y=45+(i-page*rows)*18; StudioUi.button(g,font,e.path().getFileName().toString(),8,y,width-16,16,mx,my,e.equals(selected));hits.add(new StudioUi.Hit(8,y,width-16,16,()->{selected=e;input.setValue(e.path().getFileName().toString());}));}
        // Open skips trashed entries. A GIF opens in the system viewer; anything else opens the
        // editor with the current time as the shot's time.
        input.render(g,mx,my,pt); int q=(width-16)/5,y=height-33; button(g,"Prev",8,y,q-2,14,mx,my,()->page=Math.max(0,page-1)); button(g,"Next",8+q,y,q-2,14,mx,my,()->page++); button(g,"Rename",8+q*2,y,q-2,14,mx,my,()->change(true)); button(g,tab==2?"Restore":"Trash",8+q*3,y,q-2,14,mx,my,()->change(false)); button(g,"Open",8+q*4,y,q-2,14,mx,my,()->{if(selected==null||selected.trash())return;Path p=selected.path();if(p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".gif"))Util.getPlatform().openFile(p.toFile());else Minecraft.getInstance().setScreen(new StudioScreen(new ShotFiles.Shot(p,System.currentTimeMillis()),this));}); StudioUi.label(g,font,status+" | "+visible.size()+" results",8,height-14,width-16,StudioUi.MUTED); }
    /**
     * Click routing mirrors LibraryScreen, without right-click selection.
     */
    @Override public boolean mouseClicked(double x,double y,int b){ if(b==0&&input.isMouseOver(x,y))return super.mouseClicked(x,y,b); input.setFocused(false); setFocused(null); if(b==0)for(var h:List.copyOf(hits))if(h.contains(x,y)){h.action().run();return true;} return super.mouseClicked(x,y,b);} @Override public boolean isPauseScreen(){return false;} @Override public void onClose(){Minecraft.getInstance().setScreen(parent);} @Override public void removed(){alive=false;}
}
