package com.zalvelor.screenshotmanager.core;

import static org.junit.jupiter.api.Assertions.*;

import com.zalvelor.screenshotmanager.core.FlybyPath.Vec;
import java.util.function.Predicate;
import org.junit.jupiter.api.Test;

class FlybyPathTest {
    // Ground below y=0 and a wall 2 thick, 6 high, 12 wide across x=0; both widened by .2.
    private static final Predicate<Vec> WALL = v -> v.y() > .2
            && !(Math.abs(v.x()) < 1.2 && v.y() < 6.2 && Math.abs(v.z()) < 6.2);
    // A high wall on block x=0 with one open block at y=2, z=0, as the camera's .2 clearance sees it.
    private static final Predicate<Vec> DOOR = v -> v.y() > .2 && (v.x() < -.2 || v.x() > 1.2
            || v.y() > 2.2 && v.y() < 2.8 && v.z() > .2 && v.z() < .8 || v.y() > 30);

    /** Plans a to b and walks the route as Director does: 500 frames, each move tested with line. */
    private static void fly(Vec a, Vec b, Predicate<Vec> free) {
        var p = FlybyPath.plan(a, b, free);
        assertTrue(a.distance(p.sample(0)) < 1e-9 && b.distance(p.sample(1)) < 1e-9);
        var last = a;
        for (var i = 1; i <= 500; i++) {
            var v = p.sample(i/500.0);
            // Steps stay short and even (by arc length) on routes under 25 long.
            assertTrue(FlybyPath.line(last, v, free) && last.distance(v) < .05, "at " + v);
            last = v;
        }
    }

    @Test
    void plansStraightOrAroundObstacles() {
        Vec a = new Vec(-4, 2, 0), b = new Vec(4, 2, 0), c = new Vec(-4, 5, 4);
        assertTrue(FlybyPath.line(a, c, WALL));
        assertFalse(FlybyPath.line(a, b, WALL));
        assertTrue(new Vec(-4, 3.5, 2).distance(FlybyPath.plan(a, c, WALL).sample(.5)) < 1e-9);
        fly(a, b, WALL);
        // Shortcuts and rounded corners here graze the door's edges.
        fly(new Vec(-5, 3, 4), new Vec(6, 2.5, -3), DOOR);
    }

    @Test
    void noRouteIntoAClosedBox() {
        // b sits in a hollow box whose walls run from 1 to 1.6 blocks around it.
        Vec b = new Vec(10, 3, 0);
        Predicate<Vec> box = v -> {
            var d = Math.max(Math.abs(v.x()-b.x()), Math.max(Math.abs(v.y()-b.y()), Math.abs(v.z()-b.z())));
            return v.y() > .2 && (d < 1 || d > 1.6);
        };
        assertNull(FlybyPath.plan(new Vec(0, 3, 0), b, box));
    }
}
