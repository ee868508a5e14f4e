/*
 * Runs a camera flyby from a saved start pose to a point near the player over a fixed duration,
 * and can feed each frame to a clip recorder. add stores the start pose and its level. start
 * checks that pose, picks candidate end points around the player, plans a path, hides the GUI and
 * begins the run. currentPose samples the path with eased time and aims at a focus point.
 * afterFrame checks each step and ends the run, and stop restores the GUI setting and finishes any
 * recording. All state is static and shared, so add must come before start, and hideGui is
 * restored only through stop.
 */
package com.zalvelor.screenshotmanager.client;

import com.zalvelor.screenshotmanager.core.CameraTrack;
import com.zalvelor.screenshotmanager.core.FlybyPath;
import com.zalvelor.screenshotmanager.core.FlybyPath.Vec;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class Director {
    /**
     * Six seconds in nanoseconds, compared against differences of System.nanoTime.
     */
    private static final long DURATION = 6_000_000_000L;
    private static final double MAX_DISTANCE = 48.0D;
    private static final double CLEARANCE = .20D;
    private static CameraTrack.Pose start;
    private static ClientLevel world;
    private static FlybyPath path;
    private static Vec focus;
    private static Vec last;
    private static long started;
    private static long deadline;
    private static boolean running;
    private static boolean oldHide;
    private static boolean recording;
    private Director() {}
    /**
     * Only one start pose is stored, so the count is 0 or 1.
     */
    static int count() { return start == null ? 0 : 1; }
    static boolean active() { return running; }
    /**
     * The start is kept while running because currentPose blends from start's yaw and pitch.
     */
    static void clear() { if (!running) { start = null; world = null; } }
    static String add(Minecraft client) {
        if (client.level == null || client.player == null) return "Enter a world";
        Camera camera = client.gameRenderer.getMainCamera();
        if (!camera.isInitialized()) return "Camera not ready";
        Vec3 v = camera.getPosition();
        world = client.level;
        start = new CameraTrack.Pose(v.x, v.y, v.z, camera.getYRot(), camera.getXRot());
        return "Flyby start saved. Move to the destination and press Play.";
    }
    /**
     * A point counts as free only if it stays 0.2 inside the build height limits and within 48
     * blocks of the player's eyes. Both corners of its 0.4-wide box must also be in loaded chunks,
     * and that box must hit no block collision.
     */
    private static boolean free(Minecraft client, Vec v) {
        if (client.level == null || client.player == null || v.y() < client.level.getMinBuildHeight() + CLEARANCE
                || v.y() > client.level.getMaxBuildHeight() - CLEARANCE) return false;
        if (v.distance(new Vec(client.player.getX(), client.player.getEyeY(), client.player.getZ())) > MAX_DISTANCE) return false;
        AABB c = new AABB(v.x()-CLEARANCE, v.y()-CLEARANCE, v.z()-CLEARANCE, v.x()+CLEARANCE, v.y()+CLEARANCE, v.z()+CLEARANCE);
        if (!client.level.hasChunkAt(BlockPos.containing(c.minX, c.minY, c.minZ))
                || !client.level.hasChunkAt(BlockPos.containing(c.maxX, c.maxY, c.maxZ))) return false;
        return !client.level.getBlockCollisions(null, c).iterator().hasNext();
    }

    static String start(Minecraft client, ClipRecorder recorder, boolean record) {
        if (world != client.level || start == null || client.player == null) return "Set a flyby start first";
        Vec s = new Vec(start.x(), start.y(), start.z());
        // Focus sits 0.2 below eye height, and currentPose measures the player against this same
        // offset.
        focus = new Vec(client.player.getX(), client.player.getEyeY()-CLEARANCE, client.player.getZ());
        if (s.distance(focus) > MAX_DISTANCE) return "Stay within 48 blocks of the start";
        if (!free(client, s)) return "Start is obstructed; set a new start";
        double yaw = Math.toRadians(client.player.getYRot());
        List<Vec> finals = new ArrayList<>();
        // Tries 16 end points, first on a ring of radius 3.2 and then 2.0, at eight headings
        // relative to the player's yaw, raised 0.35 above the focus. A point is kept only if it is
        // more than 0.8 from the start and has a clear line to the focus.
        for (double d : new double[]{3.2D,2.0D}) for (int a : new int[]{0,45,-45,90,-90,135,-135,180}) {
            double heading = yaw + Math.toRadians(a);
            Vec e = new Vec(focus.x() - Math.sin(heading)*d, focus.y()+.35D, focus.z() + Math.cos(heading)*d);
            if (e.distance(s) > .8D && FlybyPath.line(e, focus, p -> free(client, p))) finals.add(e);
        }
        if (finals.isEmpty()) return "No clear final camera angle; move into a more open space";
        // Planning gets a shared 180 ms budget across at most three candidates. Once the deadline
        // passes, the predicate reports every point as blocked, so the planner fails rather than
        // running long.
        deadline = System.nanoTime() + 180_000_000L;
        path = null;
        for (int i=0; i<Math.min(3, finals.size()) && path == null && System.nanoTime()<deadline; i++)
            path = FlybyPath.plan(s, finals.get(i), p -> System.nanoTime() < deadline && free(client, p));
        if (path == null) return "No safe flyby route. Move closer or choose a clearer start.";
        // The player's hideGui setting is saved here so stop can put it back.
        oldHide = client.options.hideGui;
        client.options.hideGui = true;
        last = s;
        recording = record;
        started = System.nanoTime();
        running = true;
        if (record) recorder.start();
        return null;
    }
    /**
     * Returns b shifted by a multiple of 360 to lie within 180 of a, so the yaw turns the short
     * way; for example, a=170 and b=-170 gives d=-340, which becomes +20, so the result is 190.
     */
    private static double angle(double a, double b) { double d = (b-a)%360D; return a+(d>180?d-360:d<-180?d+360:d); }
    public static CameraTrack.Pose currentPose() {
        // Null means abort; afterFrame and checkWorld stop the run when they see it.
        if (!running || path == null) return null;
        Minecraft client = Minecraft.getInstance();
        if (client.level != world || client.screen != null || client.player == null) return null;
        // The flyby is cancelled if the player moves more than 1.5 blocks from the focus captured
        // at start.
        if (focus.distance(new Vec(client.player.getX(), client.player.getEyeY()-CLEARANCE,
                client.player.getZ())) > 1.5) return null;
        // x is linear progress clamped to 0..1, and t is its smoothstep; for example, x=0.25 gives
        // t=0.15625.
        double x = Math.max(0D, Math.min(1D, (System.nanoTime()-started)/(double)DURATION));
        double t = x*x*(3D-2D*x);
        Vec p = path.sample(t);
        if (!free(client,p)) return null;
        // Yaw and pitch aim from the sampled point toward the focus, using Minecraft's yaw
        // convention via atan2(-dx, dz).
        double dx=focus.x()-p.x(), dy=focus.y()-p.y(), dz=focus.z()-p.z();
        double yaw=Math.toDegrees(Math.atan2(-dx,dz));
        double pitch=-Math.toDegrees(Math.atan2(dy,Math.hypot(dx,dz)));
        // The rotation eases from the saved start orientation to the look-at angles over the first
        // 28% of the run, about 1.68 s, and is fully aimed after that.
        double blend = Math.min(1D, x/.28D); blend=blend*blend*(3D-2D*blend);
        return new CameraTrack.Pose(p.x(),p.y(),p.z(),
                (float)(start.yaw()+(angle(start.yaw(),yaw)-start.yaw())*blend),
                (float)(start.pitch()+(pitch-start.pitch())*blend));
    }
    /**
     * Returns true whenever a flyby was running this frame. A missing pose or a blocked segment
     * from the previous point stops the run without saving, while reaching DURATION or the
     * recorder ending on its own stops it with saving.
     */
    static boolean afterFrame(Minecraft client, ClipRecorder recorder) {
        if (!running) return false;
        CameraTrack.Pose c = currentPose();
        if (c == null) { stop(client, recorder, false); return true; }
        Vec p = new Vec(c.x(), c.y(), c.z());
        if (!FlybyPath.line(last, p, v -> free(client, v))) { stop(client, recorder, false); return true; }
        last = p;
        if (recording && recorder.active()) recorder.frame(client);
        if (System.nanoTime()-started >= DURATION || (recording && !recorder.active())) stop(client, recorder, true);
        return true;
    }
    /**
     * Opening any screen or changing level cancels a running flyby, and a start saved in another
     * level is discarded once nothing runs.
     */
    static void checkWorld(Minecraft client, ClipRecorder recorder) {
        if (running && (client.level != world || client.screen != null || currentPose() == null)) stop(client, recorder, false);
        if (world != client.level && !running) clear();
    }
    /**
     * Guarded by running, so repeated calls do nothing. Only this method resets hideGui and
     * finishes the recorder.
     */
    static void stop(Minecraft client, ClipRecorder recorder, boolean save) {
        if (!running) return;
        running = false;
        path = null;
        last = null;
        client.options.hideGui = oldHide;
        if (recording && recorder.active()) recorder.finish(save);
        recording = false;
    }
}
