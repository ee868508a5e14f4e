package com.zalvelor.screenshotmanager.core;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.PriorityQueue;
import java.util.function.Predicate;

/**
 * A camera route made of straight segments that all passed line; sample walks it by arc length.
 */
public final class FlybyPath {
    /** Spacing of the points line tests. */
    private static final double STEP = .1;
    /**
     * Spacing for the segments the route keeps off the grid: a shortcut can graze a corner between
     * two points STEP apart, and the per-frame check would then stop the flyby there.
     */
    private static final double FINE = .025;
    /** The search stays inside the box around both ends, widened by this many blocks. */
    private static final int MARGIN = 8;
    /** At most this many cells are expanded, so open space cannot keep the search going. */
    private static final int CELLS = 20_000;
    private static final int[][] SIDES = {{1,0,0},{-1,0,0},{0,1,0},{0,-1,0},{0,0,1},{0,0,-1}};
    private final List<Vec> points;
    /** lengths[i] is the route length from the first point to points.get(i). */
    private final double[] lengths;

    public record Vec(double x, double y, double z) {
        public double distance(Vec o) { return Math.sqrt((x-o.x)*(x-o.x) + (y-o.y)*(y-o.y) + (z-o.z)*(z-o.z)); }
    }
    /** A block; its centre is the search point, farthest from the block's faces. */
    private record Cell(int x, int y, int z) {
        Vec centre() { return new Vec(x+.5, y+.5, z+.5); }
    }
    private record Node(Cell cell, double g, double f) { }

    private FlybyPath(List<Vec> points) {
        this.points = points;
        lengths = new double[points.size()];
        for (var i = 1; i < points.size(); i++) lengths[i] = lengths[i-1] + points.get(i-1).distance(points.get(i));
    }

    private static Vec lerp(Vec a, Vec b, double t) { return new Vec(a.x+(b.x-a.x)*t, a.y+(b.y-a.y)*t, a.z+(b.z-a.z)*t); }
    private static Cell cell(Vec v) { return new Cell((int)Math.floor(v.x), (int)Math.floor(v.y), (int)Math.floor(v.z)); }

    /** Tests both ends and points at most STEP apart between them. */
    public static boolean line(Vec a, Vec b, Predicate<Vec> free) { return line(a, b, free, STEP); }
    private static boolean line(Vec a, Vec b, Predicate<Vec> free, double step) {
        var n = Math.max(1, (int)Math.ceil(a.distance(b)/step));
        for (var i = 0; i <= n; i++) if (!free.test(i == n ? b : lerp(a, b, i/(double)n))) return false;
        return true;
    }

    /**
     * The straight line when it is clear, otherwise a grid route around the obstacles, shortened
     * and then rounded. Null when the search finds no route.
     */
    public static FlybyPath plan(Vec start, Vec end, Predicate<Vec> free) {
        if (line(start, end, free, FINE)) return new FlybyPath(List.of(start, end));
        var route = search(start, end, free);
        return route == null ? null : new FlybyPath(smooth(shorten(route, free), free));
    }

    /**
     * A* over cells with 6 neighbours, bounded by MARGIN and CELLS. It starts from the cells around
     * start that start sees and ends at a cell around end that sees end. Returns start, the cell
     * centres and end, every step tested with line.
     */
    private static List<Vec> search(Vec start, Vec end, Predicate<Vec> free) {
        // Each centre is shared by up to six edges, so every point is asked once.
        var known = new HashMap<Vec, Boolean>();
        Predicate<Vec> open = v -> known.computeIfAbsent(v, free::test);
        Cell s = cell(start), e = cell(end);
        Cell lo = new Cell(Math.min(s.x, e.x)-MARGIN, Math.min(s.y, e.y)-MARGIN, Math.min(s.z, e.z)-MARGIN);
        Cell hi = new Cell(Math.max(s.x, e.x)+MARGIN, Math.max(s.y, e.y)+MARGIN, Math.max(s.z, e.z)+MARGIN);
        var queue = new PriorityQueue<Node>(Comparator.comparingDouble(Node::f));
        var best = new HashMap<Cell, Double>();
        var parent = new HashMap<Cell, Cell>();
        var goals = new HashSet<Cell>();
        for (var dx = -1; dx <= 1; dx++) for (var dy = -1; dy <= 1; dy++) for (var dz = -1; dz <= 1; dz++) {
            var c = new Cell(s.x+dx, s.y+dy, s.z+dz);
            if (line(start, c.centre(), open)) {
                var g = start.distance(c.centre());
                best.put(c, g);
                queue.add(new Node(c, g, g+rest(c, e)));
            }
            var d = new Cell(e.x+dx, e.y+dy, e.z+dz);
            if (line(d.centre(), end, open)) goals.add(d);
        }
        var done = new HashSet<Cell>();
        while (!queue.isEmpty() && done.size() < CELLS) {
            var n = queue.poll();
            if (!done.add(n.cell)) continue;
            if (goals.contains(n.cell)) {
                var route = new ArrayList<Vec>(List.of(end));
                for (var c = n.cell; c != null; c = parent.get(c)) route.add(0, c.centre());
                route.add(0, start);
                return route;
            }
            for (var side : SIDES) {
                var c = new Cell(n.cell.x+side[0], n.cell.y+side[1], n.cell.z+side[2]);
                if (c.x < lo.x || c.y < lo.y || c.z < lo.z || c.x > hi.x || c.y > hi.y || c.z > hi.z || done.contains(c)) continue;
                var g = n.g+1;
                if (g >= best.getOrDefault(c, Double.MAX_VALUE) || !line(n.cell.centre(), c.centre(), open)) continue;
                best.put(c, g);
                parent.put(c, n.cell);
                queue.add(new Node(c, g, g+rest(c, e)));
            }
        }
        return null;
    }
    /**
     * Steps left to the end's cell, weighted a little so equal totals go to the cell nearer the end.
     */
    private static double rest(Cell c, Cell e) { return 1.01*(Math.abs(c.x-e.x) + Math.abs(c.y-e.y) + Math.abs(c.z-e.z)); }

    /**
     * Drops every point that the previous kept point can skip with a clear line. A skip that fails
     * the FINE test keeps its grid steps, which the search already tested.
     */
    private static List<Vec> shorten(List<Vec> route, Predicate<Vec> free) {
        var out = new ArrayList<Vec>(List.of(route.get(0)));
        var from = 0;
        for (var i = 2; i <= route.size(); i++) {
            if (i < route.size() && line(route.get(from), route.get(i), free)) continue;
            if (!line(route.get(from), route.get(i-1), free, FINE)) out.addAll(route.subList(from+1, i-1));
            out.add(route.get(i-1));
            from = i-1;
        }
        return out;
    }

    /**
     * Three rounds of corner cutting (Chaikin) with fixed ends. Each corner is replaced by the
     * points a quarter of the way along its two segments, or, when the cut between them fails the
     * FINE test, at most .3 block from the corner; when that fails too, the corner stays. Every
     * other new segment lies on an old one.
     */
    private static List<Vec> smooth(List<Vec> route, Predicate<Vec> free) {
        for (var round = 0; round < 3; round++) {
            var out = new ArrayList<Vec>(List.of(route.get(0)));
            for (var i = 1; i < route.size()-1; i++) {
                Vec a = route.get(i-1), b = route.get(i), c = route.get(i+1), r = lerp(b, a, .25), q = lerp(b, c, .25);
                if (!line(r, q, free, FINE)) {
                    r = lerp(b, a, Math.min(.25, .3/b.distance(a)));
                    q = lerp(b, c, Math.min(.25, .3/b.distance(c)));
                }
                if (line(r, q, free, FINE)) { out.add(r); out.add(q); } else out.add(b);
            }
            out.add(route.get(route.size()-1));
            route = out;
        }
        return route;
    }

    /** The point at fraction t (clamped to 0..1) of the route's length. */
    public Vec sample(double t) {
        var at = Math.max(0D, Math.min(1D, t))*lengths[lengths.length-1];
        var i = 1;
        while (i < lengths.length-1 && lengths[i] < at) i++;
        var span = lengths[i]-lengths[i-1];
        return span == 0 ? points.get(i) : lerp(points.get(i-1), points.get(i), (at-lengths[i-1])/span);
    }
}
