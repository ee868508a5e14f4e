/*
 * Thumbnail editor for one screenshot. The user picks a format, layout, title and subtitle,
 * colour, title size and title position, and every change sets a dirty flag. tick starts at most
 * one background composition at a time on the ShotFiles.IO executor, passing 720. The result
 * becomes the preview texture on the client thread. Export composes again with 0, which the status
 * text calls full size, saves into the "edited" folder and can open the result in the studio
 * screen. The alive flag makes callbacks that arrive after the screen is removed drop their
 * result.
 */
package com.zalvelor.screenshotmanager.client;

import com.zalvelor.screenshotmanager.core.CreatorExport;
import com.zalvelor.screenshotmanager.core.ShotFiles;
import com.zalvelor.screenshotmanager.core.ThumbnailComposer;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.IntConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

final class ThumbnailScreen extends StudioBaseScreen {
    private final ShotFiles.Shot shot; private final BufferedImage source; private final Screen parent;
    private final List<StudioUi.Hit> hits=new ArrayList<>(); private final List<StudioSlider> sliders=new ArrayList<>();
    /**
     * active is the slider being dragged. heading and sub mirror the edit boxes, so the text
     * survives init being run again.
     */
    private StudioSlider active; private EditBox title,subtitle; private String heading="",sub="",status="Choose format and template";
    /**
     * tx and ty are percentages, kept within 3..75 and 10..88 by both the sliders and preview
     * clicks; size stays within 5..25. rendering and busy each allow only one preview job and one
     * export job at a time.
     */
    private int format,layout=1,color=0xFFFFFFFF,tx=6,ty=72,size=11; private boolean dirty=true,alive,busy,guides=true,rendering; private StudioTexture preview;
    /**
     * Preview rectangle saved by the last render, which mouseClicked uses to map clicks to tx and
     * ty. side is the right panel's width.
     */
    private int bx,by,bw,bh,side;
    ThumbnailScreen(ShotFiles.Shot shot,BufferedImage source,Screen parent){super(Component.literal("Thumbnail Studio"));this.shot=shot;this.source=source;this.parent=parent;}

    /**
     * The panel width is width/3, clamped to 104..160. For example, 600 gives 160 and 300 gives
     * 104. The responders copy edits into heading and sub and mark the preview dirty.
     */
    @Override protected void init(){alive=true;side=Math.max(104,Math.min(160,width/3));title=new EditBox(font,width-side+6,55,side-12,17,Component.literal("Title"));title.setMaxLength(100);title.setValue(heading);title.setHint(Component.literal("Title"));title.setResponder(v->{heading=v;dirty=true;});addRenderableWidget(title);subtitle=new EditBox(font,width-side+6,77,side-12,17,Component.literal("Subtitle"));subtitle.setMaxLength(140);subtitle.setValue(sub);subtitle.setHint(Component.literal("Subtitle"));subtitle.setResponder(v->{sub=v;dirty=true;});addRenderableWidget(subtitle);setFocused(null);dirty=true;}
    private ThumbnailComposer.Settings settings(){return new ThumbnailComposer.Settings(format,layout,heading,sub,color,tx,ty,size,guides);}
    /**
     * dirty is cleared before the job starts, so an edit made mid-render sets it again and
     * triggers another pass on a later tick. Settings are captured on the client thread. The new
     * texture is built before the old one is closed, and failures leave the old preview in place.
     */
    @Override public void tick(){super.tick();if(dirty&&!rendering&&alive){dirty=false;rendering=true;var set=settings();CompletableFuture.supplyAsync(()->ThumbnailComposer.compose(source,set,720),ShotFiles.IO).whenComplete((img,e)->Minecraft.getInstance().execute(()->{rendering=false;if(!alive||e!=null)return;StudioTexture next=new StudioTexture(img);if(preview!=null)preview.close();preview=next;}));}}
    private void button(GuiGraphics g,String s,int x,int y,int w,int h,int mx,int my,Runnable a){StudioUi.button(g,font,s,x,y,w,h,mx,my,false);hits.add(new StudioUi.Hit(x,y,w,h,a));}
    /**
     * The slider track sits 11 px below y, because its label is drawn 11 px above the track. The
     * setter is wrapped so every value change also marks the preview dirty.
     */
    private void slider(GuiGraphics g,String s,int x,int y,int w,int min,int max,int v,IntConsumer set){StudioSlider k=new StudioSlider(x,y+11,w,12,min,max,v,n->{set.accept(n);dirty=true;});sliders.add(k);k.draw(g,font,s,v);}
    /**
     * The four colour swatches split the panel width evenly. X and Y sliders appear only when
     * height is at least 245; otherwise clicking the preview sets the position. The preview is
     * scaled by the smaller fit ratio, so an area of 300×150 with a 600×200 image gives k=0.5 and
     * a 300×100 box, centred vertically. The guides draw lines at thirds.
     */
    @Override public void render(GuiGraphics g,int mx,int my,float dt){hits.clear();sliders.clear();StudioUi.box(g,0,0,width,height,StudioUi.BG);StudioUi.box(g,width-side,0,side,height,StudioUi.PANEL);g.drawString(font,"THUMBNAIL STUDIO",8,8,StudioUi.ACCENT,false);button(g,"X",width-22,4,18,17,mx,my,this::onClose);int x=width-side+6,w=side-12;button(g,ThumbnailComposer.NAMES[format],x,27,w,17,mx,my,()->{format=(format+1)%ThumbnailComposer.NAMES.length;dirty=true;});title.render(g,mx,my,dt);subtitle.render(g,mx,my,dt);button(g,new String[]{"Clean","Cinematic","Showcase","Left fade"}[layout],x,99,w,16,mx,my,()->{layout=(layout+1)%4;dirty=true;});int[] colors={0xFFFFFFFF,0xFFFFDA68,0xFF89D6FF,0xFFFF7777};int cell=w/4;for(int i=0;i<4;i++){int c=colors[i],xx=x+i*cell;StudioUi.box(g,xx,119,cell-2,10,c);hits.add(new StudioUi.Hit(xx,119,cell-2,10,()->{color=c;dirty=true;}));}slider(g,"Title size "+size+"%",x,134,w,5,25,size,n->size=n);if(height>=245){slider(g,"X "+tx+"%",x,160,w,3,75,tx,n->tx=n);slider(g,"Y "+ty+"%",x,186,w,10,88,ty,n->ty=n);}button(g,guides?"Guides on":"Guides off",8,27,65,17,mx,my,()->guides=!guides);button(g,"Export PNG",width-side-82,27,76,17,mx,my,()->export(false));if(preview!=null){double k=Math.min((double)(width-side-16)/preview.width,(double)(height-74)/preview.height);bw=Math.max(1,(int)(preview.width*k));bh=Math.max(1,(int)(preview.height*k));bx=(width-side-bw)/2;by=49+(height-74-bh)/2;preview.draw(g,bx,by,bw,bh);if(guides){for(int i=1;i<=2;i++){StudioUi.box(g,bx+bw*i/3,by,1,bh,0x66FFFFFF);StudioUi.box(g,bx,by+bh*i/3,bw,1,0x66FFFFFF);}}}StudioUi.label(g,font,status,8,height-16,width-side-16,StudioUi.MUTED);button(g,"Open in Studio",x,height-24,w,18,mx,my,()->export(true));}
    /**
     * busy blocks overlapping exports and is reset even if the screen has gone. Checked exceptions
     * are wrapped, so whenComplete sees them as e. With edit set, the saved file opens in the
     * studio screen, using the current time as the shot's timestamp.
     */
    private void export(boolean edit){if(busy)return;busy=true;status="Rendering full size...";var set=settings();CompletableFuture.supplyAsync(()->{try{return CreatorExport.save(StudioClient.directory().resolve("edited"),ThumbnailComposer.compose(source,set,0),false,100,0,0L);}catch(Exception e){throw new RuntimeException(e);}},ShotFiles.IO).whenComplete((path,e)->Minecraft.getInstance().execute(()->{busy=false;if(!alive)return;if(e!=null){status="Export failed";return;}status="Saved "+path.getFileName();if(edit)Minecraft.getInstance().setScreen(new StudioScreen(new ShotFiles.Shot(path,System.currentTimeMillis()),parent));}));}
    /**
     * Left clicks on the edit boxes go to default handling so they can take focus; any other click
     * clears focus. Sliders are checked before buttons, and buttons before the preview. A preview
     * click becomes a percentage: with bw=300, a click 150 px in gives tx=50, then clamped.
     */
    @Override public boolean mouseClicked(double x,double y,int b){if(b==0&&(title.isMouseOver(x,y)||subtitle.isMouseOver(x,y)))return super.mouseClicked(x,y,b);setFocused(null);title.setFocused(false);subtitle.setFocused(false);if(b==0){for(StudioSlider k:sliders)if(k.contains(x,y)){active=k;k.update(x);setDragging(true);return true;}for(StudioUi.Hit h:List.copyOf(hits))if(h.contains(x,y)){h.action().run();return true;}if(preview!=null&&x>=bx&&x<bx+bw&&y>=by&&y<by+bh){tx=Math.max(3,Math.min(75,(int)((x-bx)*100/bw)));ty=Math.max(10,Math.min(88,(int)((y-by)*100/bh)));dirty=true;return true;}}return super.mouseClicked(x,y,b);}
    /**
     * While a slider is held, every left-button drag moves its value.
     */
    @Override public boolean mouseDragged(double x,double y,int b,double dx,double dy){if(active!=null&&b==0){active.update(x);return true;}return super.mouseDragged(x,y,b,dx,dy);}
    /**
     * Any button release applies the final position and ends the drag, so a slider cannot stay
     * grabbed.
     */
    @Override public boolean mouseReleased(double x,double y,int b){if(active!=null){active.update(x);active=null;setDragging(false);return true;}return super.mouseReleased(x,y,b);}
    @Override public boolean isPauseScreen(){return false;} @Override public void onClose(){Minecraft.getInstance().setScreen(parent);}
    /**
     * Clearing alive makes pending jobs discard their results. Setting dirty ensures a later init
     * composes a fresh preview.
     */
    @Override public void removed(){alive=false;if(preview!=null){preview.close();preview=null;}dirty=true;active=null;}
}
