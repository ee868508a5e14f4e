// Stand-in for the game client (stubs/): reads the main target's colour buffer and saves screenshots.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.File;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.event.ScreenshotEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class Screenshot {
    private static final DateTimeFormatter NAME = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH.mm.ss");

    private Screenshot() {}

    /** screenshots/<time>.png under the game dir, then <time>_2.png, _3... if taken. */
    public static void grab(File gameDirectory, RenderTarget target, Consumer<Component> callback) {
        File dir = new File(gameDirectory, "screenshots");
        dir.mkdirs();
        String name = NAME.format(LocalDateTime.now());
        File file = new File(dir, name + ".png");
        for (int i = 2; file.exists(); i++) file = new File(dir, name + "_" + i + ".png");
        try (NativeImage image = takeScreenshot(target)) {
            ScreenshotEvent event = NeoForge.EVENT_BUS.post(new ScreenshotEvent(file));
            if (event.isCanceled()) return;
            // Written on this thread in this stub; the game writes the file on its IO pool, so its
            // callback runs later.
            image.writeToFile(event.getScreenshotFile());
            callback.accept(Component.literal("Saved screenshot as " + event.getScreenshotFile().getName()));
        } catch (IOException e) {
            callback.accept(Component.literal("Couldn't save screenshot: " + e.getMessage()));
        }
    }

    /**
     * Reads the Java colour image in this stub; the game reads back the GL colour texture.
     */
    public static NativeImage takeScreenshot(RenderTarget target) {
        NativeImage image = new NativeImage(target.width, target.height, false);
        int[] row = new int[target.width];
        for (int y = 0; y < target.height; y++) {
            target.image.getRGB(0, y, target.width, 1, row, 0, target.width);
            for (int x = 0; x < target.width; x++) image.setPixelRGBA(x, y, NativeImage.swap(row[x]));
        }
        return image;
    }
}
