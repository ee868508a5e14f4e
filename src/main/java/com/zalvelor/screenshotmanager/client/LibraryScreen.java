/*
 * Lists screenshots in a paged thumbnail grid where the user can search, filter, star, file into
 * albums, select images for a collage, and open the editor. Scans, image reads and collage
 * building run on ShotFiles.IO, and each result is applied on the client thread through
 * Minecraft.execute. Results are dropped when the screen is closed or stale: scans check scanToken
 * and thumbnail loads check epoch. filter() rebuilds the visible list, and render() redraws the
 * grid and records every clickable area for mouseClicked. Each filter, page change or grid resize
 * clears the thumbnails, so only the current page is loaded.
 */
package com.zalvelor.screenshotmanager.client;

import com.zalvelor.screenshotmanager.core.CreatorExport;
import com.zalvelor.screenshotmanager.core.ShotFiles;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

public final class LibraryScreen extends StudioBaseScreen {
    /**
     * Uses the system time zone; it formats a tile's subtitle when the shot has no album.
     */
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneId.systemDefault());
    /**
     * hits and tiles are rebuilt every frame. requested holds paths already asked for in this
     * epoch. chosen keeps click order, which becomes the collage order, and holds at most six
     * paths.
     */
    private final ArrayList<StudioUi.Hit> hits = new ArrayList<>(); private final Map<Path, StudioTexture> thumbs = new HashMap<>(); private final Set<Path> requested = new HashSet<>(); private final LinkedHashSet<Path> chosen = new LinkedHashSet<>();
    /**
     * albumFilter is empty when no album filter is active. query and albumDraft outlive init so
     * that a resize keeps what was typed.
     */
    private boolean collageBusy, verticalCollage; private List<ShotFiles.Shot> all = List.of(), filtered = List.of(); private EditBox search, albumInput; private String albumFilter = "", albumDraft = "", query = "", status = "Loading library...";
    /**
     * tab values are 0 for all, 1 for originals, 2 for edited and 3 for favorites. epoch
     * invalidates pending thumbnail loads, and scanToken invalidates pending scans.
     */
    private int page, cols = 3, rows = 2, tab; private boolean alive, ascending; private long epoch, scanToken;
    public LibraryScreen() { super(Component.literal("Screenshot Library")); }
    /**
     * init also runs on every resize, so both boxes are rebuilt from the saved text. Typing a
     * search query restarts at page 0 and filters again.
     */
    protected void init() { alive = true; search = new EditBox(font, 8, 26, Math.max(80, width - 16), 18, Component.literal("Search screenshots")); search.setMaxLength(100); search.setValue(query); search.setResponder(v -> { query = v; page = 0; filter(); }); addRenderableWidget(search);
        albumInput = new EditBox(font, 8, 72, Math.max(65, width/2-14), 17, Component.literal("Album name")); albumInput.setMaxLength(64); albumInput.setValue(albumDraft); albumInput.setHint(Component.literal("Type album name")); albumInput.setResponder(v -> albumDraft = v); addRenderableWidget(albumInput);
        // Focus is cleared so key presses do not go to a text box on open; then a fresh scan
        // starts.
        search.setFocused(false); albumInput.setFocused(false); setFocused(null); refresh(); }
    /**
     * Only the newest scan may apply its result, because the token captured here must still equal
     * scanToken on the client thread. An error only sets the status and keeps the old list.
     */
    private void refresh() { long token = ++scanToken; status = "Scanning screenshots..."; CompletableFuture.supplyAsync(() -> { try { return ShotFiles.list(StudioClient.directory()); } catch (Exception e) { throw new RuntimeException(e); } }, ShotFiles.IO).whenComplete((s, e) -> Minecraft.getInstance().execute(() -> { if (!alive || token != scanToken) return; if (e != null) { status = "Cannot read screenshot directory"; return; } all = s; filter(); status = all.size() + " screenshots"; })); }
    /**
     * Names match case-insensitively as substrings, so an empty query keeps every shot; the tab
     * and exact album name filter further. ascending reverses the order ShotFiles.list returned.
     * The page is clamped, so with 7 results and capacity 6, page 5 becomes 1.
     */
    private void filter() { String q = query.toLowerCase(Locale.ROOT); filtered = all.stream().filter(s -> s.name().toLowerCase(Locale.ROOT).contains(q)).filter(s -> tab == 0 || tab == 1 && !edited(s) || tab == 2 && edited(s) || tab == 3 && StudioClient.preferences().favorite(s.path())).filter(s -> albumFilter.isEmpty() || StudioClient.preferences().album(s.path()).equals(albumFilter)).toList(); if (ascending) { ArrayList<ShotFiles.Shot> a = new ArrayList<>(filtered); Collections.reverse(a); filtered = List.copyOf(a); } page = Math.max(0, Math.min(page, maxPage())); clearThumbs(); }
    /**
     * indexOf gives -1 for the empty filter, so the cycle starts at the first album and wraps back
     * to "" after the last. With no albums it stays "".
     */
    private void cycleAlbum() { List<String> names = StudioClient.preferences().albums(); int i = names.indexOf(albumFilter) + 1; albumFilter = i >= names.size() ? "" : names.get(i); page = 0; filter(); }
    /**
     * Only the Favorites tab filters again, because unstarring there must remove the tile.
     */
    private void favorite(ShotFiles.Shot s) { try { StudioClient.preferences().toggleFavorite(s.path()); if (tab == 3) filter(); } catch (Exception e) { status = "Could not save favorite"; } }
    /**
     * A blank draft unfiles the shot. Filtering again is needed only while an album filter could
     * now hide the shot.
     */
    private void assignAlbum(ShotFiles.Shot s) { try { StudioClient.preferences().album(s.path(), albumDraft); status = albumDraft.isBlank() ? "Removed from album" : "Added to " + albumDraft; if (!albumFilter.isEmpty()) filter(); } catch (Exception e) { status = "Could not save album"; } }
    /**
     * Removing first lets a selected image be deselected even when six are chosen.
     */
    private void toggleChoice(Path p) { if (chosen.remove(p)) return; if (chosen.size() < 6) chosen.add(p); else status = "Select at most six images"; }
    /**
     * The selection and layout are copied before the async work, so clicks made during the build
     * do not change it. The result is saved under the "edited" subfolder. collageBusy resets even
     * if the screen has closed; on success the selection clears and a rescan shows the new file.
     */
    private void collage() { if (collageBusy || chosen.size() < 2) { status = "Right-click 2 to 6 images to select"; return; } collageBusy = true; status = "Building collage..."; List<Path> list = List.copyOf(chosen); boolean vertical = verticalCollage; CompletableFuture.supplyAsync(() -> { try { ArrayList<BufferedImage> images = new ArrayList<>(); for (Path p : list) images.add(ShotFiles.read(p, 960)); return CreatorExport.save(StudioClient.directory().resolve("edited"), CreatorExport.collage(images, vertical), false, 90, 0, 0); } catch (Exception e) { throw new RuntimeException(e); } }, ShotFiles.IO).whenComplete((p, e) -> Minecraft.getInstance().execute(() -> { collageBusy = false; if (!alive) return; if (e != null) { status = "Collage failed"; return; } chosen.clear(); refresh(); status = "Collage saved"; })); }
    /**
     * Maps each tile's hit area to its path so that right-clicks can toggle selection.
     */
    private final Map<StudioUi.Hit, Path> tiles = new LinkedHashMap<>();
    /**
     * A shot counts as edited when its parent folder is named "edited", ignoring case.
     */
    private boolean edited(ShotFiles.Shot s) { return s.path().getParent().getFileName().toString().equalsIgnoreCase("edited"); }
    /**
     * Integer division gives the last page index: 13 shots at capacity 6 gives 12/6=2, and 0 shots
     * gives -1/6=0.
     */
    private int capacity() { return Math.max(1, cols*rows); } private int maxPage() { return Math.max(0, (filtered.size()-1)/capacity()); }
    /**
     * Bumping epoch makes pending loads discard their images; the textures are closed before the
     * map is emptied.
     */
    private void clearThumbs() { epoch++; thumbs.values().forEach(StudioTexture::close); thumbs.clear(); requested.clear(); }
    /**
     * Each path is read at most once per epoch. A failed load stays in requested and is not
     * retried until clearThumbs runs. Textures are created only on the client thread.
     */
    private void request(ShotFiles.Shot s) { if (!requested.add(s.path())) return; long t = epoch; CompletableFuture.supplyAsync(() -> { try { return ShotFiles.read(s.path(), 256); } catch (Exception e) { return null; } }, ShotFiles.IO).whenComplete((img, err) -> Minecraft.getInstance().execute(() -> { if (!alive || t != epoch) return; if (img == null || err != null) { status = "Some thumbnails unavailable"; return; } try { thumbs.put(s.path(), new StudioTexture(img)); } catch (Exception ignored) {} })); }
    /**
     * Draws a button and registers its hit in draw order; mouseClicked runs the first hit that
     * contains the point.
     */
    private void button(GuiGraphics g, String t, int x, int y, int w, int h, int mx, int my, boolean active, Runnable a) { StudioUi.button(g, font, t, x, y, w, h, mx, my, active); hits.add(new StudioUi.Hit(x, y, w, h, a)); }
    /**
     * Both hit lists are cleared first so that only this frame's areas stay clickable.
     */
    @Override public void render(GuiGraphics g, int mx, int my, float dt) { hits.clear(); tiles.clear(); StudioUi.box(g, 0, 0, width, height, StudioUi.BG); StudioUi.box(g, 0, 0, width, 115, StudioUi.PANEL); g.drawString(font, "SCREENSHOT LIBRARY", 8, 9, StudioUi.ACCENT, false); StudioUi.label(g, font, status, 140, 9, Math.max(1, width-148), StudioUi.MUTED);
        // The row is split into seven equal slots, e.g. a width of 400 gives w=55. Tab buttons
        // return to page 0.
        int w = Math.max(18, (width-12)/7); button(g,"All",6,50,w-3,18,mx,my,tab==0,()->{tab=0;page=0;filter();}); button(g,"Originals",6+w,50,w-3,18,mx,my,tab==1,()->{tab=1;page=0;filter();}); button(g,"Edited",6+w*2,50,w-3,18,mx,my,tab==2,()->{tab=2;page=0;filter();}); button(g,"Favorites",6+w*3,50,w-3,18,mx,my,tab==3,()->{tab=3;page=0;filter();}); button(g,ascending?"Oldest":"Newest",6+w*4,50,w-3,18,mx,my,false,()->{ascending=!ascending;filter();}); button(g,"Refresh",6+w*5,50,w-3,18,mx,my,false,this::refresh); button(g,"Folder",6+w*6,50,w-3,18,mx,my,false,()->{try { Files.createDirectories(StudioClient.directory()); Util.getPlatform().openFile(StudioClient.directory().toFile()); } catch (Exception e) { status="Unable to open folder"; }});
        button(g,albumFilter.isEmpty()?"All albums":"Album: "+albumFilter,width/2,72,Math.max(30,width/2-63),17,mx,my,!albumFilter.isEmpty(),this::cycleAlbum); button(g,"Settings",width-59,72,53,17,mx,my,false,()->Minecraft.getInstance().setScreen(new StudioSettingsScreen(this)));
        // Manage passes a copy of the selection; MediaLibraryScreen preselects its first entry.
        button(g,"Collage ("+chosen.size()+")",8,94,Math.max(52,width/2-10),16,mx,my,false,this::collage); button(g,verticalCollage?"Vertical":"Grid",width/2,94,Math.max(40,width/4-4),16,mx,my,verticalCollage,()->verticalCollage=!verticalCollage); button(g,"Manage",width*3/4,94,Math.max(35,width/4-8),16,mx,my,false,()->Minecraft.getInstance().setScreen(new MediaLibraryScreen(this,List.copyOf(chosen))));
        // Roughly 116px per column (2 to 5) and 100px per row (1 to 4): a 600x400 window gives 5
        // columns and 2 rows. A change clamps the page and reloads thumbnails.
        int c = Math.max(2, Math.min(5, (width - 12) / 116)), r = Math.max(1, Math.min(4, (height-143)/100)); if (c != cols || r != rows) { cols=c; rows=r; page=Math.min(page,maxPage()); clearThumbs(); }
        // from and to bound this page's slice, e.g. page 1 at capacity 10 shows indexes 10 to 19.
        int tw = Math.max(1, (width-12)/cols), th = Math.max(1, (height-143)/rows); int from = page*capacity(), to = Math.min(filtered.size(), from+capacity());
        // Preview height pv leaves 44px for labels and buttons. The image is scaled to fit, e.g.
        // 1920x1080 in a 200x100 box gives k=min(194/1920, 96/1080)≈0.089, about 170x96. The tile
        // hit stops at pv+25, so it never overlaps the buttons at pv+27.
        for (int i = from; i < to; i++) { ShotFiles.Shot s = filtered.get(i); int slot=i-from, x=6+(slot%cols)*tw, y=119+(slot/cols)*th, tileW=tw-5, tileH=th-5, pv=Math.max(8,tileH-44); boolean hover=mx>=x&&mx<x+tileW&&my>=y&&my<y+tileH; StudioUi.box(g,x,y,tileW,tileH,chosen.contains(s.path())?StudioUi.ACTIVE:hover?0xFF354252:StudioUi.PANEL); StudioTexture t=thumbs.get(s.path()); if(t==null){request(s);g.drawCenteredString(font,"Loading",x+tileW/2,y+pv/2,StudioUi.MUTED);} else{double k=Math.min((double)(tileW-6)/t.width,(double)(pv-4)/t.height);int dw=Math.max(1,(int)(t.width*k)),dh=Math.max(1,(int)(t.height*k));t.draw(g,x+(tileW-dw)/2,y+(pv-dh)/2,dw,dh);} StudioUi.label(g,font,s.name(),x+3,y+pv+3,tileW-6,StudioUi.TEXT); String al=StudioClient.preferences().album(s.path()); StudioUi.label(g,font,al.isEmpty()?DATE.format(Instant.ofEpochMilli(s.time())):al,x+3,y+pv+14,tileW-6,StudioUi.MUTED); StudioUi.Hit tileHit=new StudioUi.Hit(x,y,tileW,pv+25,()->Minecraft.getInstance().setScreen(new StudioScreen(s,this))); hits.add(tileHit); tiles.put(tileHit,s.path()); if(chosen.contains(s.path())) g.drawString(font,"SELECTED",x+4,y+4,0xFFFFFFFF,true); boolean fav=StudioClient.preferences().favorite(s.path()); button(g,fav?"Starred":"Star",x+3,y+pv+27,tileW/2-5,14,mx,my,fav,()->favorite(s)); button(g,albumDraft.isBlank()?"Unfile":"To album",x+tileW/2,y+pv+27,tileW/2-3,14,mx,my,false,()->assignAlbum(s)); }
        // The boxes are drawn here because render never calls super.render. Prev and Next clear
        // thumbnails only when the page actually changes.
        if (filtered.isEmpty()) g.drawCenteredString(font, "No screenshots. Take one with F2.", width/2, height/2, StudioUi.MUTED); StudioUi.box(g,0,height-23,width,23,StudioUi.PANEL); button(g,"< Prev",6,height-20,55,17,mx,my,false,()->{if(page>0){page--;clearThumbs();}}); g.drawCenteredString(font,"Page "+(page+1)+" / "+(maxPage()+1)+"  |  "+filtered.size(),width/2,height-16,StudioUi.MUTED); button(g,"Next >",width-61,height-20,55,17,mx,my,false,()->{if(page<maxPage()){page++;clearThumbs();}}); search.render(g,mx,my,dt); albumInput.render(g,mx,my,dt); }
    /**
     * Left clicks on a text box go to the default handling for focus; any other click unfocuses
     * both boxes. A right-click inside a tile's preview-and-label area toggles its selection. A
     * left click runs the first matching hit from a snapshot of hits.
     */
    @Override public boolean mouseClicked(double x, double y, int b) { if (b == 0 && (search.isMouseOver(x,y) || albumInput.isMouseOver(x,y))) return super.mouseClicked(x,y,b); search.setFocused(false); albumInput.setFocused(false); setFocused(null); if (b == 1) for (var e: tiles.entrySet()) if (e.getKey().contains(x,y)) { toggleChoice(e.getValue()); return true; } if (b==0) for (var h:List.copyOf(hits)) if (h.contains(x,y)) { h.action().run(); return true; } return super.mouseClicked(x,y,b); }
    /**
     * The first Escape only unfocuses a text box; with nothing focused it closes the screen.
     */
    @Override public boolean keyPressed(int k, int s, int m) { if (k==GLFW.GLFW_KEY_ESCAPE) {if(!search.isFocused()&&!albumInput.isFocused()){onClose();return true;}search.setFocused(false);albumInput.setFocused(false);setFocused(null);return true;} return super.keyPressed(k,s,m); }
    /**
     * The game keeps running while this screen is open.
     */
    @Override public boolean isPauseScreen() { return false; }
    /**
     * The scanToken bump makes any pending scan drop its result, and the thumbnail textures are
     * released.
     */
    @Override public void removed() { alive = false; scanToken++; clearThumbs(); }
}
