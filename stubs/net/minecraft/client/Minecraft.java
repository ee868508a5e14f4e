// Stand-in for the game client (stubs/): the client, its tick and its frame.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.lwjgl.glfw.GLFW;

public class Minecraft {
    public static final boolean ON_OSX = System.getProperty("os.name").toLowerCase(Locale.ROOT).contains("mac");
    private static Minecraft instance;
    public final File gameDirectory;
    public final Options options = new Options();
    public final Font font = new Font();
    public final Gui gui = new Gui(this);
    public final GameRenderer gameRenderer = new GameRenderer(this);
    public ClientLevel level;
    public LocalPlayer player;
    public Screen screen;
    public Entity crosshairPickEntity;
    /** GLFW modifier bits held with the last key press, until the end of the next tick. */
    public int modifiers;
    private final Window window;
    private final RenderTarget mainTarget;
    private final TextureManager textureManager = new TextureManager();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private List<String> frameTexts = List.of();

    /** Opens the window and its GL context on this thread. */
    public Minecraft(File gameDirectory, int width, int height, int guiScale) {
        instance = this;
        this.gameDirectory = gameDirectory;
        window = new Window(width, height, guiScale);
        mainTarget = new RenderTarget(width, height);
    }

    public static Minecraft getInstance() { return instance; }

    public Window getWindow() { return window; }

    public RenderTarget getMainRenderTarget() { return mainTarget; }

    public TextureManager getTextureManager() { return textureManager; }

    /** Queues the task for the start of the next tick, from any thread. */
    public void execute(Runnable task) { tasks.add(task); }

    public void setScreen(Screen next) {
        if (screen != null) screen.removed();
        screen = next;
        System.out.println("screen: " + (next == null ? "none" : next.getClass().getSimpleName()));
        if (next != null) next.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    /** F2 saves a screenshot; other keys go to the open screen, else to the key mappings. */
    public void keyPress(int key, int modifiers) {
        this.modifiers = modifiers;
        if (key == GLFW.GLFW_KEY_F2) {
            Screenshot.grab(gameDirectory, mainTarget, message -> execute(() -> gui.getChat().addMessage(message)));
        } else if (screen != null) {
            screen.keyPressed(key, 0, modifiers);
        } else {
            KeyMapping.click(key);
        }
    }

    /** Tasks queued before the tick, the tick events, then the screen's tick. */
    public void tick() {
        for (int n = tasks.size(); n > 0; n--) tasks.poll().run();
        if (level != null) level.tick();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
        if (screen != null) screen.tick();
        modifiers = 0;
    }

    /** One frame: world, HUD (unless hidden), then the screen; mouse at GUI coordinates. */
    public void render(int mouseX, int mouseY) {
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Pre());
        if (level != null && player != null) {
            gameRenderer.renderLevel();
            NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_LEVEL));
        } else {
            var g = mainTarget.image.createGraphics();
            g.setColor(new java.awt.Color(0x20242A));
            g.fillRect(0, 0, mainTarget.width, mainTarget.height);
            g.dispose();
        }
        GuiGraphics graphics = new GuiGraphics(this);
        if (level != null && !options.hideGui) {
            gui.render(graphics);
            NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(graphics));
        }
        if (screen != null) screen.render(graphics, mouseX, mouseY, 0);
        frameTexts = List.copyOf(graphics.texts());
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Post());
    }

    /** Every string drawn in the last frame. */
    public List<String> frameTexts() { return frameTexts; }
}
