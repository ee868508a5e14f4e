// Stand-in for the game client (stubs/): the launcher. It opens the game (a hidden 1280x720 window,
// GUI scale 2), starts the mod as NeoForge or Fabric from the mod's metadata, joins the world, and
// runs commands, one a line, from standard input (or from tests through command()):
//   key NAME [shift] [ctrl] | type TEXT | click X Y [BUTTON] | drag X1 Y1 X2 Y2 [BUTTON] | scroll X Y AMOUNT
//   tick [N] | run MS | look YAW PITCH | move X Y Z | block X Y Z | aim on|off | world on|off
//   shot FILE | texts | clipboard FILE | paste FILE
// Mouse coordinates are GUI ones (640x360). Each input, move or world command is followed by one
// tick and one frame.
package net.minecraft.client.main;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.InputConstants;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import net.fabricmc.api.ClientModInitializer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;

import org.lwjgl.glfw.GLFW;

public final class Main {
    private static Main started;
    private final Minecraft mc;
    private int mouseX, mouseY;

    private Main(Minecraft mc) { this.mc = mc; }

    public static void main(String[] args) throws IOException {
        String loader = "neoforge";
        Path gameDir = Path.of(".");
        // Unlike the game's launcher, which ignores options it does not know, any option other
        // than --loader and --gameDir throws here.
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--loader" -> loader = args[i + 1];
                case "--gameDir" -> gameDir = Path.of(args[i + 1]);
                default -> throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        Main main = start(loader, gameDir);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // Unlike the game, whose launcher runs its loop until the window closes, time here passes
        // only inside commands, and the process exits when standard input ends.
        for (String line; (line = in.readLine()) != null; ) main.command(line);
        System.out.flush();
        System.exit(0);
    }

    /** Once per JVM: opens the game, starts the mod as that loader ("neoforge" or "fabric"), joins the world. */
    public static synchronized Main start(String loader, Path gameDir) {
        if (started != null) throw new IllegalStateException("The game starts once per JVM");
        try {
            Files.createDirectories(gameDir);
            Minecraft mc = new Minecraft(gameDir.toFile(), 1280, 720, 2);
            switch (loader) {
                case "neoforge" -> startNeoForge(mc);
                case "fabric" -> startFabric();
                default -> throw new IllegalArgumentException("Unknown loader " + loader);
            }
            started = new Main(mc);
            // The game opens at its title screen, while this launcher joins a world straight away.
            started.world(true);
            mc.render(0, 0);
            return started;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ReflectiveOperationException | java.net.URISyntaxException e) {
            throw new IllegalStateException("Cannot start the mod", e);
        }
    }

    /** Each modId in META-INF/neoforge.mods.toml: its @Mod class is built with the mod bus, then keys are registered. */
    private static void startNeoForge(Minecraft mc) throws IOException, ReflectiveOperationException, java.net.URISyntaxException {
        ClassLoader loader = Main.class.getClassLoader();
        Path toml = Path.of(loader.getResource("META-INF/neoforge.mods.toml").toURI()), root = toml.getParent().getParent();
        List<Path> marked;
        try (Stream<Path> files = Files.walk(root)) {
            marked = files.filter(p -> p.toString().endsWith(".class") && read(p).contains("Lnet/neoforged/fml/common/Mod;")).toList();
        }
        IEventBus bus = BusBuilder.builder().build();
        Matcher ids = Pattern.compile("modId\\s*=\\s*\"([^\"]+)\"").matcher(Files.readString(toml));
        while (ids.find()) {
            ModList.get().add(ids.group(1));
            for (Path p : marked) {
                String name = root.relativize(p).toString().replace('/', '.').replaceAll("\\.class$", "");
                Class<?> type = Class.forName(name, false, loader);
                Mod mod = type.getAnnotation(Mod.class);
                if (mod != null && mod.value().equals(ids.group(1))) type.getConstructor(IEventBus.class).newInstance(bus);
            }
        }
        // Only this one event reaches the mod bus, whereas NeoForge also posts lifecycle events
        // such as FMLClientSetupEvent to it.
        bus.post(new RegisterKeyMappingsEvent(mc.options));
    }

    private static String read(Path p) {
        try { return new String(Files.readAllBytes(p), StandardCharsets.ISO_8859_1); }
        catch (IOException e) { throw new UncheckedIOException(e); }
    }

    /** Each class in fabric.mod.json's entrypoints.client. */
    private static void startFabric() throws IOException, ReflectiveOperationException {
        ClassLoader loader = Main.class.getClassLoader();
        try (InputStream in = loader.getResourceAsStream("fabric.mod.json")) {
            var json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            // Fabric Loader also runs the main entrypoints before these and accepts object entries
            // with a value field, while here only plain class-name strings under client are taken.
            for (JsonElement entry : json.getAsJsonObject("entrypoints").getAsJsonArray("client")) {
                ((ClientModInitializer) Class.forName(entry.getAsString(), true, loader).getConstructor().newInstance()).onInitializeClient();
            }
        }
    }

    public Minecraft minecraft() { return mc; }

    /** Every string drawn in the last frame. */
    public List<String> texts() { return mc.frameTexts(); }

    /** Every chat message so far, in order. */
    public List<String> chat() { return mc.gui.getChat().messages(); }

    /** A copy of the last frame, as a player sees it. */
    public BufferedImage frame() {
        BufferedImage image = mc.getMainRenderTarget().image;
        BufferedImage copy = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
        copy.getGraphics().drawImage(image, 0, 0, null);
        return copy;
    }

    public void command(String line) {
        String[] a = line.trim().split("\\s+");
        try {
            switch (a[0]) {
                case "" -> {}
                case "key" -> {
                    int mods = 0;
                    for (int i = 2; i < a.length; i++) mods |= switch (a[i]) {
                        case "shift" -> GLFW.GLFW_MOD_SHIFT;
                        case "ctrl" -> GLFW.GLFW_MOD_CONTROL;
                        default -> throw new IllegalArgumentException("Unknown modifier " + a[i]);
                    };
                    mc.keyPress(InputConstants.key(a[1]), mods);
                    step();
                }
                case "type" -> {
                    for (char c : line.strip().substring(4).strip().toCharArray()) if (mc.screen != null) mc.screen.charTyped(c, 0);
                    step();
                }
                case "click" -> {
                    double x = Double.parseDouble(a[1]), y = Double.parseDouble(a[2]);
                    int button = a.length > 3 ? Integer.parseInt(a[3]) : 0;
                    mouse(x, y);
                    if (mc.screen != null) mc.screen.mouseClicked(x, y, button);
                    if (mc.screen != null) mc.screen.mouseReleased(x, y, button);
                    step();
                }
                case "drag" -> {
                    double x1 = Double.parseDouble(a[1]), y1 = Double.parseDouble(a[2]), x2 = Double.parseDouble(a[3]), y2 = Double.parseDouble(a[4]);
                    int button = a.length > 5 ? Integer.parseInt(a[5]) : 0, steps = Math.max(1, (int) (Math.hypot(x2 - x1, y2 - y1) / 4));
                    mouse(x1, y1);
                    if (mc.screen != null) mc.screen.mouseClicked(x1, y1, button);
                    for (int i = 1; i <= steps; i++) {
                        double dx = (x2 - x1) / steps, dy = (y2 - y1) / steps;
                        if (mc.screen != null) mc.screen.mouseDragged(x1 + dx * i, y1 + dy * i, button, dx, dy);
                    }
                    mouse(x2, y2);
                    if (mc.screen != null) mc.screen.mouseReleased(x2, y2, button);
                    step();
                }
                case "scroll" -> {
                    double x = Double.parseDouble(a[1]), y = Double.parseDouble(a[2]);
                    mouse(x, y);
                    // Horizontal scrolling is always 0 here, unlike the game, which passes the
                    // wheel's horizontal offset as well.
                    if (mc.screen != null) mc.screen.mouseScrolled(x, y, 0, Double.parseDouble(a[3]));
                    step();
                }
                case "tick" -> {
                    for (int i = a.length > 1 ? Integer.parseInt(a[1]) : 1; i > 0; i--) step();
                }
                case "run" -> run(Long.parseLong(a[1]));
                case "look" -> {
                    player().setRot(Float.parseFloat(a[1]), Float.parseFloat(a[2]));
                    step();
                }
                case "move" -> {
                    player().setPos(Double.parseDouble(a[1]), Double.parseDouble(a[2]), Double.parseDouble(a[3]));
                    step();
                }
                case "block" -> {
                    player();
                    mc.level.setBlock(new BlockPos(Integer.parseInt(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3])));
                    step();
                }
                case "aim" -> {
                    LocalPlayer p = player();
                    double yaw = Math.toRadians(p.getYRot());
                    // A zombie-sized entity three blocks ahead, at the player's feet.
                    mc.crosshairPickEntity = on(a[1]) ? new LivingEntity(p.getX() - Math.sin(yaw) * 3, p.getY(), p.getZ() + Math.cos(yaw) * 3, 0.6F, 1.95F, 1.74F) : null;
                    step();
                }
                case "world" -> {
                    world(on(a[1]));
                    step();
                }
                case "shot" -> write(frame(), a[1]);
                case "texts" -> texts().forEach(s -> System.out.println("text: " + s));
                case "clipboard" -> {
                    var clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
                    if (!clipboard.isDataFlavorAvailable(DataFlavor.imageFlavor)) System.out.println("clipboard: no image");
                    else {
                        Image image = (Image) clipboard.getData(DataFlavor.imageFlavor);
                        BufferedImage out = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_ARGB);
                        out.getGraphics().drawImage(image, 0, 0, null);
                        write(out, a[1]);
                    }
                }
                case "paste" -> {
                    BufferedImage image = ImageIO.read(new File(a[1]));
                    if (image == null) throw new IOException("Not an image: " + a[1]);
                    Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new ImageSelection(image), null);
                }
                default -> throw new IllegalArgumentException("Unknown command: " + line);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (UnsupportedFlavorException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean on(String value) {
        return switch (value) {
            case "on" -> true;
            case "off" -> false;
            default -> throw new IllegalArgumentException("Expected on or off: " + value);
        };
    }

    private LocalPlayer player() {
        if (mc.player == null) throw new IllegalStateException("Not in a world");
        return mc.player;
    }

    private void mouse(double x, double y) {
        mouseX = (int) x;
        mouseY = (int) y;
    }

    private void step() {
        mc.tick();
        mc.render(mouseX, mouseY);
    }

    /** The game loop in real time: 20 ticks a second, frames (at most about 30 a second) between. */
    private void run(long ms) {
        long end = System.nanoTime() + ms * 1_000_000L, nextTick = System.nanoTime();
        while (System.nanoTime() < end) {
            for (int i = 0; i < 10 && System.nanoTime() >= nextTick; i++) {
                mc.tick();
                nextTick += 50_000_000L;
            }
            long frame = System.nanoTime();
            mc.render(mouseX, mouseY);
            // The cap of about 30 frames a second is fixed here, while the game's frame limit
            // comes from its framerate setting.
            long wait = Math.min(Math.min(nextTick, frame + 33_000_000L), end) - System.nanoTime();
            if (wait > 0) {
                try { Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L)); }
                catch (InterruptedException e) { Thread.currentThread().interrupt(); return; }
            }
        }
    }

    /** Joining makes a flat level with the player at the spawn; leaving takes the aimed entity with it. */
    private void world(boolean on) {
        if (on && mc.level == null) {
            mc.level = new ClientLevel();
            mc.player = new LocalPlayer(0.5, ClientLevel.GROUND, 0.5);
        } else if (!on && mc.level != null) {
            if (mc.crosshairPickEntity != null) mc.crosshairPickEntity.discard();
            mc.crosshairPickEntity = null;
            mc.level = null;
            mc.player = null;
        }
    }

    private static void write(BufferedImage image, String file) throws IOException {
        File out = new File(file).getAbsoluteFile();
        out.getParentFile().mkdirs();
        if (!ImageIO.write(image, "png", out)) throw new IOException("No PNG writer");
    }

    private record ImageSelection(BufferedImage image) implements Transferable {
        @Override public DataFlavor[] getTransferDataFlavors() { return new DataFlavor[] {DataFlavor.imageFlavor}; }
        @Override public boolean isDataFlavorSupported(DataFlavor flavor) { return DataFlavor.imageFlavor.equals(flavor); }
        @Override public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
            if (!isDataFlavorSupported(flavor)) throw new UnsupportedFlavorException(flavor);
            return image;
        }
    }
}
