// Stand-in for the game client (stubs/): the world render. From the camera pose (player eye, then
// ViewportEvent.ComputeCameraAngles and ComputeFov) it paints sky and striped ground into the colour
// buffer: horizon placed by pitch and FOV, tilted by roll, hues shifted by yaw and position. Depth
// goes into the GL framebuffer by scissored glClear bands: sky far (1.0), ground nearer lower down.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.lwjgl.opengl.GL11;

public class GameRenderer {
    private static final double NEAR = 0.05;
    private final Minecraft minecraft;
    private final Camera camera = new Camera();

    public GameRenderer(Minecraft minecraft) { this.minecraft = minecraft; }

    public Camera getMainCamera() { return camera; }

    public float getDepthFar() { return ClientLevel.LOADED_CHUNKS * 16 * 4F; }

    /** The world render follows the target's size each frame, so there is nothing to resize. */
    public void resize(int width, int height) {}

    public void renderLevel() {
        camera.setup(minecraft.player);
        var angles = NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeCameraAngles(camera, camera.getYRot(), camera.getXRot(), 0));
        camera.setRotation(angles.getYaw(), angles.getPitch(), angles.getRoll());
        double fov = NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeFov(camera, minecraft.options.fov().get())).getFOV();
        RenderTarget target = minecraft.getMainRenderTarget();
        int w = target.width, h = target.height;
        Vec3 p = camera.getPosition();
        double yaw = Math.toRadians(camera.getYRot()), pitch = Math.toRadians(Math.max(-89.9, Math.min(89.9, camera.getXRot())));
        double focal = h / 2.0 / Math.tan(Math.toRadians(fov) / 2), eye = Math.max(0.1, p.y - ClientLevel.GROUND);
        double horizon = h / 2.0 - focal * Math.tan(pitch), far = getDepthFar();
        // Position and yaw shift the hues; walking forward moves the ground stripes.
        float hue = (float) (camera.getYRot() / 360.0 * 0.35 + (p.x * 0.013 + p.z * 0.017 + (p.y - ClientLevel.GROUND) * 0.01) % 1.0);
        double along = -p.x * Math.sin(yaw) + p.z * Math.cos(yaw);
        Color skyLow = Color.getHSBColor(0.58F + hue, 0.2F, 1F);
        Graphics2D g = target.image.createGraphics();
        g.rotate(Math.toRadians(camera.getRoll()), w / 2.0, h / 2.0);
        int margin = camera.getRoll() == 0 ? 0 : (w + h) / 2, band = Math.max(2, h / 180);
        g.setPaint(new GradientPaint(0, (float) horizon - h, Color.getHSBColor(0.58F + hue, 0.6F, 0.75F), 0, (float) horizon, skyLow));
        g.fillRect(-margin, -margin, w + 2 * margin, h + 2 * margin);
        for (int y = (int) Math.max(-margin, Math.floor(horizon)); y < h + margin; y += band) {
            double below = pitch + Math.atan((y + band / 2.0 - h / 2.0) / focal);
            if (below <= 0) continue;
            double ground = eye / Math.tan(below), fog = Math.min(1, eye / Math.sin(below) / far);
            boolean stripe = Math.floorMod((long) Math.floor((ground + along) / 2), 2) == 0;
            Color c = Color.getHSBColor(0.3F + hue, 0.5F, stripe ? 0.62F : 0.5F);
            g.setColor(new Color(mix(c.getRed(), skyLow.getRed(), fog), mix(c.getGreen(), skyLow.getGreen(), fog), mix(c.getBlue(), skyLow.getBlue(), fog)));
            g.fillRect(-margin, y, w + 2 * margin, band + 1);
        }
        g.dispose();

        target.bindWrite(true);
        GL11.glDepthMask(true);
        GL11.glClearDepth(1);
        GL11.glClear(GL11.GL_DEPTH_BUFFER_BIT);
        GL11.glEnable(GL11.GL_SCISSOR_TEST);
        int step = Math.max(4, h / 90);
        for (int y = (int) Math.max(0, Math.floor(horizon)); y < h; y += step) {
            double below = pitch + Math.atan((y + step / 2.0 - h / 2.0) / focal);
            if (below <= 0) continue;
            double distance = Math.min(far, Math.max(NEAR, eye / Math.sin(below)));
            GL11.glScissor(0, h - y - step, w, step);
            GL11.glClearDepth(far * (distance - NEAR) / (distance * (far - NEAR)));
            GL11.glClear(GL11.GL_DEPTH_BUFFER_BIT);
        }
        GL11.glDisable(GL11.GL_SCISSOR_TEST);
    }

    private static int mix(int a, int b, double t) { return (int) Math.round(a + (b - a) * t); }
}
