/*
 * Copies the main framebuffer's depth buffer into native memory and turns it into a DepthMap at
 * most 640 pixels on the longer side, each sample a 16-bit value of log-scaled linear distance.
 * Unusual pack state, an incomplete framebuffer, out-of-range depth, a GL failure or a nearly flat
 * result all make it return null instead.
 */
package com.zalvelor.screenshotmanager.client;

import com.zalvelor.screenshotmanager.core.DepthMap;

import java.nio.FloatBuffer;

import net.minecraft.client.Minecraft;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL21;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryUtil;

/** Reads the main target's depth buffer into a downscaled, log-scaled depth map. */
final class DepthCapture {
    private DepthCapture() {
    }

    static DepthMap read(Minecraft mc) {
        var target = mc.getMainRenderTarget();
        int w = target.width, h = target.height;
        if (!target.useDepth || target.frameBufferId <= 0 || w < 1 || h < 1
                || (long) w * h > 16_000_000L) return null;
        // glReadPixels would write into a bound pack buffer or at row and skip offsets, not into
        // the tightly packed array, so any such state is refused.
        if (GL11.glGetInteger(GL21.GL_PIXEL_PACK_BUFFER_BINDING) != 0) return null;
        if (GL11.glGetInteger(GL11.GL_PACK_ROW_LENGTH) != 0
                || GL11.glGetInteger(GL11.GL_PACK_SKIP_PIXELS) != 0
                || GL11.glGetInteger(GL11.GL_PACK_SKIP_ROWS) != 0) return null;
        // Previous read binding, restored in finally whatever happens.
        int old = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        FloatBuffer depth = null;
        try {
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, target.frameBufferId);
            if (GL30.glCheckFramebufferStatus(GL30.GL_READ_FRAMEBUFFER)
                    != GL30.GL_FRAMEBUFFER_COMPLETE) return null;
            // Native memory, freed in finally.
            depth = MemoryUtil.memAllocFloat(w * h);
            // Pixels the read leaves untouched count as far.
            for (int i = 0; i < w * h; i++) depth.put(i, 1);
            GL11.glReadPixels(0, 0, w, h, GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT, depth);
            double scale = Math.min(1, 640d / Math.max(w, h));
            int mw = Math.max(1, (int) Math.round(w * scale)), mh = Math.max(1, (int) Math.round(h * scale));
            var out = new short[mw * mh];
            int min = 65535, max = 0;
            float farSetting = mc.gameRenderer.getDepthFar();
            // near is fixed at 0.05, and far is the renderer's depth-far distance, at least 16.
            double far = Math.max(16, farSetting), near = 0.05;
            // Linearize, then map log1p(distance) to 16 bits.
            double den = Math.log1p(far);
            for (int y = 0; y < mh; y++)
                for (int x = 0; x < mw; x++) {
                    int sx = Math.min(w - 1, x * w / mw), sy = Math.min(h - 1, y * h / mh);
                    // GL rows start at the bottom, so the row is flipped to put y=0 at the top.
                    float d = depth.get((h - 1 - sy) * w + sx);
                    if (!Float.isFinite(d) || d < 0 || d > 1) return null;
                    // Inverts perspective depth so that d=0 gives near and d=1 gives far. With far
                    // 256 and d=0.999, lin is about 41.8 and gray is about 44,400.
                    double lin = near * far / (far - d * (far - near));
                    int gray = (int) Math.round(Math.min(1, Math.log1p(lin) / den) * 65535.0);
                    out[y * mw + x] = (short) gray;
                    min = Math.min(min, gray);
                    max = Math.max(max, gray);
                }
            // A spread under 250 out of 65535 counts as flat and is rejected.
            return max - min < 250 ? null : new DepthMap(mw, mh, out);
        } catch (RuntimeException | LinkageError ignored) {
            return null;
        } finally {
            if (depth != null) MemoryUtil.memFree(depth);
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, old);
        }
    }
}
