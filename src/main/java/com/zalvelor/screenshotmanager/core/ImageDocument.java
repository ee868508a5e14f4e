/*
 * Holds an immutable screenshot and a bounded undo/redo history of operation lists, then replays
 * the current list over a fresh copy of the source to produce the edited image. Each edit builds a
 * new list from snapshot(), and commit stores it as a new revision, dropping any redo tail. render
 * walks the list in order: geometry changes and redactions always apply at full strength, while
 * other layers are drawn directly or composited by opacity and blend, with later eraser strokes
 * cutting holes in overlay layers up to the next geometry change. Static helpers cover copying,
 * cropping, resizing, colour grading, marks, filters and a before/after comparison sheet.
 */
package com.zalvelor.screenshotmanager.core;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/** Non-destructive editing document; every operation is revision-scoped by undo/redo. */
public final class ImageDocument {
    /**
     * Never edited; render and beforeGeometry start from a fresh copy of it, so operations may
     * mutate their input freely.
     */
    private final BufferedImage original;

    /**
     * Always produces a new TYPE_INT_ARGB image, so later drawing never touches the source and
     * every pipeline stage has an alpha channel.
     */
    public static BufferedImage copy(BufferedImage source) {
        BufferedImage result = new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_INT_ARGB);
        var graphics = result.createGraphics();
        graphics.drawImage(source, 0, 0, null);
        graphics.dispose();
        return result;
    }

    /**
     * Clamps the rectangle into the image and keeps it at least 1x1: on a 100-wide image, x=120
     * with width 50 becomes x=99 with width 1.
     */
    public static BufferedImage crop(BufferedImage source, int x, int y, int width, int height) {
        x = Math.max(0, Math.min(source.getWidth() - 1, x));
        y = Math.max(0, Math.min(source.getHeight() - 1, y));
        width = Math.max(1, Math.min(source.getWidth() - x, width));
        height = Math.max(1, Math.min(source.getHeight() - y, height));
        return copy(source.getSubimage(x, y, width, height));
    }

    /**
     * Only ever shrinks, keeping the aspect ratio: 4000x3000 with maxEdge 1000 gives scale 0.25
     * and a 1000x750 result.
     */
    public static BufferedImage resize(BufferedImage source, int maxEdge) {
        double scale = Math.min(1, (double) maxEdge / Math.max(source.getWidth(), source.getHeight()));
        // Returns the same object, not a copy, when the image already fits.
        if (scale == 1) return source;
        BufferedImage result = new BufferedImage(Math.max(1, (int) Math.round(source.getWidth() * scale)),
                Math.max(1, (int) Math.round(source.getHeight() * scale)), BufferedImage.TYPE_INT_ARGB);
        var g = result.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(source, 0, 0, result.getWidth(), result.getHeight(), null);
        g.dispose();
        return result;
    }
    /**
     * Each entry is an immutable operation list; index 0 starts as the empty edit.
     */
    private final ArrayList<List<Operation>> revisions = new ArrayList<>();
    /**
     * Index of the revision that snapshot() returns; undo and redo move only this and keep the
     * revisions.
     */
    private int cursor = 0;

    public ImageDocument(BufferedImage image) {
        original = copy(image);
        revisions.add(List.of());
    }

    /** Downscaled copy of the unedited source image. */
    public BufferedImage originalPreview(int maxEdge) {
        return resize(copy(original), maxEdge);
    }
    /**
     * Endpoints are raw pointer coordinates; draw clamps them into the image when it paints.
     */
    public record Mark(Tool tool, int x1,int y1,int x2,int y2,int color,int thickness,int strength,String text,List<Point> points) {
        /**
         * Copies every Point into an immutable list so later changes to the caller's points cannot
         * alter a stored mark, and turns null text into an empty string.
         */
        public Mark { points=points==null?List.of():points.stream().map(Point::new).toList(); text=text==null?"":text; } }
    public enum Tool { PAN, CROP, RECT, ELLIPSE, ARROW, LINE, PEN, TEXT, HIGHLIGHT, PIXELATE, BLUR, REDACT, NUMBER,
        COPY_REGION, HIGHLIGHT_BRUSH, ERASER, FOCUS, FOCUS_SHADE, DEPTH_FOCUS, EYEDROPPER, FILLED_RECT }
    public enum Filter { BRIGHTER, DARKER, CONTRAST, SATURATION, MONO, WARM, VIGNETTE, ROTATE, FLIP }
    /**
     * Every field is a signed percentage-style amount read by grade; zero values leave the colour
     * channels unchanged.
     */
    public record Adjustment(int brightness, int contrast, int saturation, int warmth, int gamma, int vignette) implements Operation {
        public String label() { return "Color grade"; } public BufferedImage apply(BufferedImage img) { return grade(img, this); } }
    /**
     * Wraps an operation with per-layer visibility, opacity and blend; a hidden layer returns its
     * input image untouched.
     */
    public record Layer(Operation operation, boolean visible, int opacity, WorkspacePhoto.Blend blend) implements Operation {
        public Layer(Operation operation, boolean visible) { this(operation, visible, 100, WorkspacePhoto.Blend.NORMAL); }
        /**
         * Opacity is clamped to 0..100, so 150 is stored as 100.
         */
        public Layer { opacity=Math.max(0,Math.min(100,opacity)); blend=Objects.requireNonNull(blend); }
        public String label() { return operation.label(); } public BufferedImage apply(BufferedImage img) { return visible ? operation.apply(img) : img; }
    }
    /**
     * These helpers treat a bare operation as a visible layer at opacity 100 with NORMAL blend.
     */
    public static Operation unwrap(Operation op) { return op instanceof Layer layer ? layer.operation() : op; }
    public static int opacity(Operation op) { return op instanceof Layer layer ? layer.opacity() : 100; }
    public static WorkspacePhoto.Blend blend(Operation op) { return op instanceof Layer layer ? layer.blend() : WorkspacePhoto.Blend.NORMAL; }
    public static boolean visible(Operation op) { return !(op instanceof Layer layer) || layer.visible(); }
    /**
     * Operations that change image size or orientation; the list editors below refuse to
     * duplicate, hide, delete, move, replace or re-blend them.
     */
    public static boolean geometry(Operation op) { op = unwrap(op); return op instanceof WorkspacePhoto.Perspective || op instanceof AdvancedPhoto.Canvas
            || op instanceof MarkOperation mark && mark.value().tool() == Tool.CROP
            || op instanceof FilterOperation filter && (filter.value() == Filter.ROTATE || filter.value() == Filter.FLIP); }
    private boolean valid(int i) { return i >= 0 && i < count(); }

    public static Operation mark(Mark mark) { return new MarkOperation(mark); }
    public static Operation filter(Filter filter) { return new FilterOperation(filter); }

    /**
     * Inserts the same operation object right after itself, subject to the 100-layer limit.
     */
    public boolean duplicate(int i) { if (!valid(i) || geometry(snapshot().get(i)) || count() >= 100) return false; var n=new ArrayList<>(snapshot()); n.add(i+1,n.get(i)); return commit(n); }
    /**
     * Keeps opacity and blend and flips only visibility, wrapping a bare operation in a Layer if
     * needed.
     */
    public boolean toggle(int i) { if (!valid(i) || geometry(snapshot().get(i))) return false; var n=new ArrayList<>(snapshot()); var op=n.get(i); n.set(i,new Layer(unwrap(op),!visible(op),opacity(op),blend(op))); return commit(n); }
    public boolean delete(int i) { if (!valid(i) || geometry(snapshot().get(i))) return false; var n=new ArrayList<>(snapshot()); n.remove(i); return commit(n); }
    /**
     * Only swaps adjacent layers (direction must be -1 or +1), and neither of the two may be a
     * geometry operation.
     */
    public boolean move(int i,int direction) {
        int j=i+direction; if (!valid(i)||!valid(j)||Math.abs(direction)!=1||geometry(snapshot().get(i))||geometry(snapshot().get(j))) return false;
        var n=new ArrayList<>(snapshot()); Collections.swap(n,i,j); return commit(n); }
    /**
     * The new operation inherits the old layer's visibility, opacity and blend.
     */
    public boolean replace(int i,Operation value) { if (!valid(i)||geometry(snapshot().get(i))||geometry(value)) return false; var n=new ArrayList<>(snapshot()); var o=n.get(i); n.set(i,new Layer(unwrap(value),visible(o),opacity(o),blend(o))); return commit(n); }
    public boolean composite(int i,int opacity,WorkspacePhoto.Blend blend) { if(!valid(i)||geometry(snapshot().get(i))) return false; var old=snapshot().get(i);
        // Refused because render applies REDACT at full strength and skips ERASER as a layer, so
        // opacity or blend would have no effect on either.
        if(unwrap(old) instanceof MarkOperation mark && (mark.value().tool()==Tool.REDACT || mark.value().tool()==Tool.ERASER)) return false;
        var n=new ArrayList<>(snapshot()); n.set(i,new Layer(unwrap(old),visible(old),opacity,blend)); return commit(n); }
    /**
     * Moves a layer by rebuilding its operation with shifted coordinates and saving it through
     * replace; types not listed here return false.
     */
    public boolean translate(int i,int dx,int dy) {
        if(!valid(i)) return false;
        if(unwrap(snapshot().get(i)) instanceof WorkspacePhoto.Text text) return replace(i,text.move(dx,dy));
        if(unwrap(snapshot().get(i)) instanceof AdvancedPhoto.Caption cap) return replace(i,new AdvancedPhoto.Caption(cap.text(),cap.x()+dx,cap.y()+dy,cap.size(),cap.color(),cap.style(),cap.angle()));
        if(unwrap(snapshot().get(i)) instanceof ProPhoto.ImageLayer layer) return replace(i,layer.transform(layer.x()+dx,layer.y()+dy,layer.size(),layer.rotation(),layer.opacity()));
        // Shifts both endpoints and every pen point by the same offset; crop marks are excluded as
        // geometry.
        if(unwrap(snapshot().get(i)) instanceof MarkOperation markOp && !geometry(markOp)) { Mark m=markOp.value();
            return replace(i,mark(new Mark(m.tool(),m.x1()+dx,m.y1()+dy,m.x2()+dx,m.y2()+dy,m.color(),m.thickness(),m.strength(),m.text(),m.points().stream().map(p->new Point(p.x+dx,p.y+dy)).toList()))); }
        return false; }

    /**
     * Builds a side-by-side sheet, each image shrunk to 1920 or less and centred in a panel as
     * large as the bigger one, with an 8px gap and a 34px label strip on top: 1000x800 and
     * 800x1000 inputs give a 2008x1034 result.
     */
    public static BufferedImage comparison(BufferedImage before, BufferedImage after) {
        before = resize(before, 1920); after = resize(after, 1920); int panelW=Math.max(before.getWidth(),after.getWidth());
        int panelH=Math.max(before.getHeight(),after.getHeight()); var out=new BufferedImage(panelW*2+8, panelH+34, BufferedImage.TYPE_INT_RGB);
        var g=out.createGraphics(); g.setColor(new Color(20,25,32)); g.fillRect(0,0,out.getWidth(),out.getHeight());
        g.drawImage(before,(panelW-before.getWidth())/2,30+(panelH-before.getHeight())/2,null);
        g.drawImage(after,panelW+8+(panelW-after.getWidth())/2,30+(panelH-after.getHeight())/2,null);
        g.setColor(Color.WHITE); g.setFont(new Font(Font.SANS_SERIF,Font.BOLD,18)); g.drawString("BEFORE",8,22); g.drawString("AFTER",panelW+16,22);
        g.dispose(); return out;
    }

    public record MarkOperation(Mark value) implements Operation {
        public String label() { return value.tool()==Tool.TEXT?"Text: "+value.text():value.tool()==Tool.HIGHLIGHT_BRUSH?"Marker brush":value.tool()==Tool.ERASER?"Erase brush":value.tool().name(); }
        public BufferedImage apply(BufferedImage img) { return draw(img, value); }
    }
    public record FilterOperation(Filter value) implements Operation { public String label() { return value.name(); } public BufferedImage apply(BufferedImage img) { return adjust(img, value); } }

    public interface Operation { BufferedImage apply(BufferedImage img); String label(); }

    /**
     * Replays only visible geometry operations and REDACT marks, so the "before" image matches the
     * edit's size and orientation without exposing redacted areas.
     */
    public BufferedImage beforeGeometry(List<Operation> ops) {
        BufferedImage img=copy(original); for(var op:ops) if(visible(op)&&(geometry(op)||unwrap(op) instanceof MarkOperation m&&m.value().tool()==Tool.REDACT)) img=unwrap(op).apply(img); return img; }
    public BufferedImage compare(BufferedImage after) { return comparison(beforeGeometry(snapshot()),after); }
    /**
     * Replaces the whole list as one undoable revision; lists over 100 operations throw instead of
     * being truncated.
     */
    public void restore(List<Operation> ops) { if (ops.size()>100) throw new IllegalArgumentException("Too many layers"); commit(ops); }
    public boolean canUndo(){return cursor>0;} public boolean canRedo(){return cursor+1<revisions.size();}
    public int count(){return snapshot().size();} public List<String> labels(){return snapshot().stream().map(Operation::label).toList();}
    /**
     * New operations always enter as a visible Layer at full opacity with NORMAL blend.
     */
    public boolean add(Operation op){ if(count()>=100) return false; var n=new ArrayList<>(snapshot()); n.add(new Layer(op, true)); return commit(n); }
    public void undo(){ if(canUndo()) cursor--; }
    public void redo(){ if(canRedo()) cursor++; }
    /**
     * Commits an empty list rather than clearing history, so a reset can be undone; an already
     * empty list adds no revision.
     */
    public void reset(){ if(count()>0) commit(List.of()); }
    public List<Operation> snapshot(){ return revisions.get(cursor); }

    /**
     * Truncating first discards redo states whenever a new edit is made after undo.
     */
    private boolean commit(List<Operation> next) { revisions.subList(cursor+1, revisions.size()).clear(); revisions.add(List.copyOf(next)); cursor++;
        // Keeps at most 101 revisions, that is 100 undo steps, dropping the oldest and shifting
        // the cursor to stay on the same revision.
        if (revisions.size()>101) { revisions.removeFirst(); cursor--; } return true; }

    /**
     * Rebuilds the image from the original by applying each visible operation in list order.
     */
    public BufferedImage render(List<Operation> ops) {
        BufferedImage img=copy(original);
        for(int i=0;i<ops.size();i++){ Operation op=ops.get(i); if(!visible(op)) continue; Operation base=unwrap(op);
            // Eraser strokes draw nothing here; they act only through the overlay pass of earlier
            // layers below.
            if(base instanceof MarkOperation eraser && eraser.value().tool()==Tool.ERASER) continue;
            // Geometry and redaction bypass opacity and blend so they always take full effect.
            if(geometry(op) || (base instanceof MarkOperation redact && redact.value().tool()==Tool.REDACT)) { img=base.apply(img); continue; }
            // Overlays are layers whose pixels can be drawn on a transparent sheet and later
            // partly erased.
            boolean overlay=base instanceof AdvancedPhoto.Caption||base instanceof WorkspacePhoto.Text||base instanceof ProPhoto.ImageLayer||(base instanceof MarkOperation m&&erasable(m.value().tool()));
            int alpha=opacity(op); WorkspacePhoto.Blend mode=blend(op);
            if(alpha==0) continue;
            if(overlay) {
                // Looks for a visible eraser after this layer, stopping at the next geometry
                // operation.
                boolean modified=false; for(int j=i+1;j<ops.size()&&!geometry(ops.get(j));j++) if(visible(ops.get(j))&&unwrap(ops.get(j)) instanceof MarkOperation m&&m.value().tool()==Tool.ERASER){modified=true;break;}
                // Fast path: with no eraser, full opacity and NORMAL blend, the layer is painted
                // straight onto the image.
                if(!modified && alpha==100 && mode==WorkspacePhoto.Blend.NORMAL){img=base.apply(img);continue;}
                // Draws the layer alone onto a transparent sheet the size of the current image.
                BufferedImage top=new BufferedImage(img.getWidth(),img.getHeight(),BufferedImage.TYPE_INT_ARGB); base.apply(top);
                // AlphaComposite.Clear makes each eraser stroke set pixels on the sheet to fully
                // transparent rather than painting colour.
                var g=top.createGraphics(); try { g.setComposite(AlphaComposite.Clear); g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                    for(int j=i+1;j<ops.size()&&!geometry(ops.get(j));j++) { var next=unwrap(ops.get(j)); if(visible(ops.get(j))&&next instanceof MarkOperation m&&m.value().tool()==Tool.ERASER) stroke(g,m.value()); }
                } finally { g.dispose(); }
                // The erased sheet is then merged onto the image with the layer's opacity and
                // blend.
                img=WorkspacePhoto.composite(img,top,alpha,mode);
            } else img=alpha==100&&mode==WorkspacePhoto.Blend.NORMAL ? base.apply(img) : WorkspacePhoto.composite(img,base.apply(copy(img)),alpha,mode);
        }
        return img;
    }
    /**
     * Applies gamma, then saturation, then contrast, brightness and warmth, then vignette, keeping
     * each pixel's alpha; it writes back into img row by row.
     */
    private static BufferedImage grade(BufferedImage img,Adjustment a){int w=img.getWidth(),h=img.getHeight();int[]row=new int[w];
        double contrast=Math.pow(2,a.contrast()/100.0), sat=Math.max(0,1+a.saturation()/100.0), gamma=Math.pow(2,a.gamma()/100.0);
        // Contrast and gamma are exponential: 100 means factor 2, -100 means 0.5. With gamma 2,
        // input 64 maps to 255*sqrt(64/255), about 128.
        int[] lut=new int[256]; for(int i=0;i<256;i++) lut[i]=clamp((int)Math.round(255*Math.pow(i/255.0,1.0/gamma)),0,255);
        for(int y=0;y<h;y++){img.getRGB(0,y,w,1,row,0,w);for(int x=0;x<w;x++){int c=row[x];
            double r=lut[(c>>16)&255], g=lut[(c>>8)&255], b=lut[c&255], gray=0.2126*r+0.7152*g+0.0722*b;
            r=gray+(r-gray)*sat; g=gray+(g-gray)*sat; b=gray+(b-gray)*sat;
            // dx and dy run from -1 to 1 across the image; at a corner dx²+dy²=2, so vignette 100
            // scales by 1-0.65 = 0.35, while the centre stays at 1.
            double dx=2.0*x/Math.max(1,w-1)-1,dy=2.0*y/Math.max(1,h-1)-1,v=1-Math.max(0,a.vignette())/100.0*0.65*Math.min(1,(dx*dx+dy*dy)/2);
            // Warmth adds to red and subtracts from blue equally; brightness shifts all three
            // channels by 0.8 per unit.
            r=(((r-128)*contrast+128+a.brightness()*0.8+a.warmth()*.45)*v); g=(((g-128)*contrast+128+a.brightness()*0.8)*v); b=(((b-128)*contrast+128+a.brightness()*0.8-a.warmth()*.45)*v);
            row[x]=(c&0xff000000)|(clamp((int)Math.round(r),0,255)<<16)|(clamp((int)Math.round(g),0,255)<<8)|clamp((int)Math.round(b),0,255);}
            img.setRGB(0,y,w,1,row,0,w);} return img; }
    private static int clamp(int value,int min,int max){return Math.max(min,Math.min(max,value));}

    /**
     * Mark tools that paint pixels of their own and so can be erased as overlays.
     */
    private static boolean erasable(Tool tool){return switch(tool){case RECT,ELLIPSE,ARROW,LINE,PEN,TEXT,HIGHLIGHT,NUMBER,HIGHLIGHT_BRUSH,FILLED_RECT -> true; default -> false;};}
    /**
     * Path runs from the first endpoint through all points to the second; a single click with no
     * points becomes a filled dot of the stroke width.
     */
    private static void stroke(Graphics2D g,Mark m){int size=Math.max(1,m.thickness());g.setStroke(new BasicStroke(size,BasicStroke.CAP_ROUND,BasicStroke.JOIN_ROUND));var p=new Path2D.Double();p.moveTo(m.x1(),m.y1());for(Point pt:m.points())p.lineTo(pt.x,pt.y);p.lineTo(m.x2(),m.y2());if(m.points().isEmpty()&&m.x1()==m.x2()&&m.y1()==m.y2())g.fillOval(m.x1()-size/2,m.y1()-size/2,size,size);else g.draw(p);}

    /**
     * Paints one mark into src in place and returns it, except CROP, which returns a new cropped
     * image.
     */
    private static BufferedImage draw(BufferedImage src, Mark m) {
        int ax=clamp(m.x1(),0,src.getWidth()-1), ay=clamp(m.y1(),0,src.getHeight()-1), bx=clamp(m.x2(),0,src.getWidth()-1), by=clamp(m.y2(),0,src.getHeight()-1);
        // The box spans the clamped endpoints inclusively: ax=10 and bx=4 give x=4 and w=7.
        int x=Math.min(ax,bx), y=Math.min(ay,by), w=Math.max(1,Math.abs(bx-ax)+1), h=Math.max(1,Math.abs(by-ay)+1), stroke=Math.max(1,m.thickness());
        if (m.tool()==Tool.CROP) return crop(src,x,y,w,h);
        if (m.tool()==Tool.PIXELATE || m.tool()==Tool.BLUR) {
            // Block size is at least 3: a 100x40 region at strength 10 is shrunk to 10x4 and
            // stretched back.
            int factor=Math.max(3,m.strength());
            BufferedImage block=new BufferedImage(Math.max(1,w/factor), Math.max(1,h/factor), BufferedImage.TYPE_INT_ARGB);
            var d=block.createGraphics(); d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            d.drawImage(src,0,0,block.getWidth(),block.getHeight(),x,y,x+w,y+h,null); d.dispose();
            // Src composite replaces region pixels, alpha included; nearest-neighbour gives blocks
            // for PIXELATE, bilinear a soft blur for BLUR.
            var u=src.createGraphics(); u.setComposite(AlphaComposite.Src); u.setRenderingHint(RenderingHints.KEY_INTERPOLATION, m.tool()==Tool.BLUR? RenderingHints.VALUE_INTERPOLATION_BILINEAR: RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
            u.drawImage(block,x,y,w,h,null); u.dispose(); return src;
        }
        var g=src.createGraphics(); try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setColor(new Color(m.color(),true)); g.setStroke(new BasicStroke(stroke, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            switch (m.tool()) {
                case RECT -> g.drawRect(x,y,w-1,h-1);
                case ELLIPSE -> g.drawOval(x,y,w-1,h-1);
                // Two head lines of length max(12, 4*stroke) at about 0.52 radians either side of
                // the shaft.
                case ARROW -> { g.drawLine(ax,ay,bx,by); double a=Math.atan2(by-ay,bx-ax), len=Math.max(12,stroke*4); g.drawLine(bx,by,(int)(bx-len*Math.cos(a-.52)),(int)(by-len*Math.sin(a-.52))); g.drawLine(bx,by,(int)(bx-len*Math.cos(a+.52)),(int)(by-len*Math.sin(a+.52))); }
                case LINE -> g.drawLine(ax,ay,bx,by);
                case PEN -> stroke(g,m);
                // A dark copy offset 2px right and down sits under the coloured text; the baseline
                // is one font size below ay.
                case TEXT -> { int size=Math.max(12,stroke*4); g.setFont(new Font(Font.SANS_SERIF,Font.BOLD,size)); g.setColor(new Color(0,0,0,190)); g.drawString(m.text(),ax+2,ay+size+2); g.setColor(new Color(m.color(),true)); g.drawString(m.text(),ax,ay+size); }
                // A fully opaque colour is lowered to alpha 85 so the area stays visible; other
                // alphas are kept.
                case HIGHLIGHT -> { int alpha=m.color()>>>24; g.setColor(new Color((m.color()&0xffffff)|(alpha==255?85:alpha)<<24,true)); g.fillRect(x,y,w,h); }
                // Forces full alpha and uses Src so covered pixels are replaced, not blended.
                case REDACT -> { g.setComposite(AlphaComposite.Src); g.setColor(new Color(m.color()|0xff000000,true)); g.fillRect(x,y,w,h); }
                case NUMBER -> { int d=Math.max(20,stroke*5); g.fillOval(ax-d/2,ay-d/2,d,d); g.setFont(new Font(Font.SANS_SERIF,Font.BOLD,Math.max(12,d/2))); FontMetrics fm=g.getFontMetrics(); g.setColor(Color.WHITE); g.drawString(m.text(),ax-fm.stringWidth(m.text())/2,ay+(fm.getAscent()-fm.getDescent())/2); }
                case HIGHLIGHT_BRUSH -> stroke(g,m); case FILLED_RECT -> g.fillRect(x,y,w,h);
                case PAN, CROP, COPY_REGION, FOCUS, FOCUS_SHADE, DEPTH_FOCUS, EYEDROPPER, PIXELATE, BLUR, ERASER -> {}
            }
        } finally { g.dispose(); }
        return src;
    }

    /**
     * ROTATE and FLIP return a new image; every other filter edits src in place with fixed
     * amounts.
     */
    private static BufferedImage adjust(BufferedImage src, Filter filter) {
        int w=src.getWidth(), h=src.getHeight();
        if (filter==Filter.ROTATE||filter==Filter.FLIP) {
            BufferedImage out=new BufferedImage(filter==Filter.ROTATE?h:w, filter==Filter.ROTATE?w:h, BufferedImage.TYPE_INT_ARGB);
            // Rotation maps (x,y) to (h-y, x), a 90° clockwise turn; FLIP mirrors horizontally.
            var g=out.createGraphics(); if(filter==Filter.ROTATE){g.translate(h,0); g.rotate(Math.PI/2);} else {g.translate(w,0); g.scale(-1,1);}
            g.drawImage(src,0,0,null); g.dispose(); return out;
        }
        int[] row=new int[w];
        // Channels are kept as ints and clamped to 0..255 only when the pixel is repacked, so
        // steps like BRIGHTER cannot wrap into other channels.
        for(int y=0;y<h;y++){ src.getRGB(0,y,w,1,row,0,w); for(int x=0;x<w;x++){int c=row[x],r=(c>>16)&255,g=(c>>8)&255,b=c&255; double gray=.2126*r+.7152*g+.0722*b; switch(filter){
            case BRIGHTER->{r+=18;g+=18;b+=18;} case DARKER->{r-=18;g-=18;b-=18;} case CONTRAST->{r=(int)((r-128)*1.18+128);g=(int)((g-128)*1.18+128);b=(int)((b-128)*1.18+128);}
            case SATURATION->{r=(int)(gray+(r-gray)*1.25);g=(int)(gray+(g-gray)*1.25);b=(int)(gray+(b-gray)*1.25);} case MONO->{r=g=b=(int)gray;} case WARM->{r+=12;g+=3;b-=12;}
            case VIGNETTE->{double dx=2.0*x/Math.max(1,w-1)-1, dy=2.0*y/Math.max(1,h-1)-1, k=1-.32*Math.min(1,(dx*dx+dy*dy)/2); r=(int)(r*k); g=(int)(g*k); b=(int)(b*k);} default->{}}
            row[x]=(c&0xff000000)|(clamp(r,0,255)<<16)|(clamp(g,0,255)<<8)|clamp(b,0,255);}
            src.setRGB(0,y,w,1,row,0,w);}
        return src;
    }
}
