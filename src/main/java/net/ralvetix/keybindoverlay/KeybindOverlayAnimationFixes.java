/*
 * Draws one polygon piece of a scene by reaching into a screen object through reflection. It asks
 * the screen for the piece's outline and its fall transform, rounds the outer corners on the
 * piece's side, rotates the outline about the scene centre and shifts it, then fills and strokes
 * it in palette colours scaled by a fade. prepare caches every reflective handle in static fields,
 * using the first screen, scene, transform and point classes it meets. Any failure on the way is
 * rethrown as an IllegalStateException.
 */
package net.ralvetix.keybindoverlay;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.ralvetix.keybindoverlay.render.KeybindOverlayRenderBridge;
import net.ralvetix.keybindoverlay.render.KeybindOverlayRenderHooks;

public final class KeybindOverlayAnimationFixes {
    /**
     * Static handles shared by every call; all but the point accessors are resolved once, on the
     * first call to prepare.
     */
    private static Method specialFallTransform;
    private static Method specialFluidPiecePolygon;
    private static Method sceneX;
    private static Method sceneY;
    private static Method sceneW;
    private static Method sceneH;
    private static Method transformX;
    private static Method transformY;
    private static Method transformAngle;
    private static Method pointX;
    private static Method pointY;
    private static Field paletteField;
    private static Field panelDarkField;
    private static Field borderField;

    private KeybindOverlayAnimationFixes() {
    }

    /**
     * Clamps t to 0..1 and divides by 0.72, so the result runs from 0 to about 1.389; t = 0.36
     * gives 0.5, and an output of 1.0 is reached at t = 0.72.
     */
    public static float reverseMorphFadeArgument(float t) {
        return Math.max(0.0F, Math.min(1.0F, t)) / 0.72F;
    }

    public static void drawSpecialRigidPiece(
            Object screen,
            Object context,
            Object scene,
            int fx,
            float fall,
            float fade,
            float time
    ) {
        try {
            prepare(screen, scene);
            // Spread stays 0 until fall passes 0.74, then eases up to 0.18 at fall 1.0; for fall
            // 0.87, (0.87 - 0.74) / 0.26 = 0.5, smootherstep gives 0.5, so spread is 0.09.
            double spread = 0.18D * smootherstep(clamp01((fall - 0.74F) / 0.26F));
            List<?> source = (List<?>) specialFluidPiecePolygon.invoke(screen, scene, fx, spread, time);
            Object transform = specialFallTransform.invoke(screen, scene, fx, fall);
            double tx = number(transformX.invoke(transform));
            double ty = number(transformY.invoke(transform));
            double angle = number(transformAngle.invoke(transform));
            double x = number(sceneX.invoke(scene));
            double y = number(sceneY.invoke(scene));
            double w = number(sceneW.invoke(scene));
            double h = number(sceneH.invoke(scene));
            double cx = x + w * 0.5D;
            double cy = y + h * 0.5D;
            ArrayList<Point> poly = new ArrayList<>(source.size() + 16);
            for (Object o : source) {
                poly.add(new Point(number(pointX.invoke(o)), number(pointY.invoke(o))));
            }
            // Rounding runs on the untransformed outline because the outer-corner test compares
            // vertices with the scene rectangle's edges, which only line up before rotation and
            // translation.
            poly = roundOuterCorners(poly, x, y, w, h, fx, KeybindOverlayRenderBridge.effectiveRadius(screen, 4.0F, (float) w, (float) h));
            double cos = Math.cos(angle);
            double sin = Math.sin(angle);
            ArrayList<Point> out = new ArrayList<>(poly.size());
            for (Point p : poly) {
                double relx = p.x - cx;
                double rely = p.y - cy;
                // Rotates each point's offset from the scene centre by angle, then adds tx, ty;
                // with angle 0 every point only moves by tx, ty.
                out.add(new Point(cx + relx * cos - rely * sin + tx, cy + relx * sin + rely * cos + ty));
            }
            Object palette = paletteField.get(screen);
            // withAlpha scales the palette colour's own alpha, so an opaque panelDark at fade 1
            // gets alpha round(255 × 0.82) = 209, and the border gets round(255 × 0.30) = 77.
            int fill = withAlpha(panelDarkField.getInt(palette), fade * 0.82F);
            int border = withAlpha(borderField.getInt(palette), fade * 0.30F);
            KeybindOverlayRenderHooks.drawPolygonListRequired(context, out, fill);
            KeybindOverlayRenderHooks.drawPolylineListRequired(context, out, true, border, 0.65F);
        } catch (Throwable error) {
            throw new IllegalStateException("special cracked-piece rendering failed", error);
        }
    }

    /**
     * Replaces each outer corner vertex by a six-point arc. A corner counts as outer when it lies
     * on the left edge (side negative) or right edge (otherwise), at the top or bottom. Other
     * vertices pass through unchanged, a radius below 0.1 returns a plain copy, and empty input
     * yields an empty list.
     */
    private static ArrayList<Point> roundOuterCorners(
            List<Point> source,
            double x,
            double y,
            double w,
            double h,
            int side,
            double radius
    ) {
        if (radius < 0.1D) {
            return new ArrayList<>(source);
        }
        ArrayList<Point> out = new ArrayList<>(source.size() + 16);
        for (int i = 0; i < source.size(); ++i) {
            Point c = source.get(i);
            // Neighbours wrap around, so a one-point outline has itself as both neighbours and is
            // kept as is by the length check below.
            Point a = source.get((i - 1 + source.size()) % source.size());
            Point b = source.get((i + 1) % source.size());
            boolean outer;
            if (side < 0) {
                outer = near(c.x, x) && (near(c.y, y) || near(c.y, y + h));
            } else {
                outer = near(c.x, x + w) && (near(c.y, y) || near(c.y, y + h));
            }
            if (!outer) {
                out.add(c);
                continue;
            }
            double ax = a.x - c.x;
            double ay = a.y - c.y;
            double bx = b.x - c.x;
            double by = b.y - c.y;
            double la = Math.hypot(ax, ay);
            double lb = Math.hypot(bx, by);
            if (la < 0.01D || lb < 0.01D) {
                out.add(c);
                continue;
            }
            double ux = ax / la;
            double uy = ay / la;
            double vx = bx / lb;
            double vy = by / lb;
            // Capped at 45% of the shorter adjacent edge, so the arcs of two corners sharing an
            // edge cannot meet (0.45 + 0.45 < 1).
            double r = Math.min(radius, Math.min(la, lb) * 0.45D);
            Point pa = new Point(c.x + ux * r, c.y + uy * r);
            Point pb = new Point(c.x + vx * r, c.y + vy * r);
            // Corner (0,0) with neighbours (0,10) and (10,0) and radius 4 gives tangent points
            // (0,4) and (4,0) and centre (4,4). start is π and end is -π/2, so delta wraps from
            // -3π/2 to π/2, and the arc ends exactly at (4,0).
            double cx = c.x + (ux + vx) * r;
            double cy = c.y + (uy + vy) * r;
            double start = Math.atan2(pa.y - cy, pa.x - cx);
            double end = Math.atan2(pb.y - cy, pb.x - cx);
            double delta = end - start;
            // Take the shorter way around the arc
            while (delta > Math.PI) {
                delta -= Math.PI * 2.0D;
            }
            while (delta < -Math.PI) {
                delta += Math.PI * 2.0D;
            }
            int segments = 5;
            for (int s = 0; s <= segments; ++s) {
                double angle = start + delta * s / segments;
                out.add(new Point(cx + Math.cos(angle) * r, cy + Math.sin(angle) * r));
            }
        }
        return out;
    }

    /**
     * Tolerance of 0.75 units, so a vertex at x + 0.7 still counts as on the edge.
     */
    private static boolean near(double a, double b) {
        return Math.abs(a - b) < 0.75D;
    }

    /**
     * Palette must be resolved before its type can yield the panelDark and border fields. Every
     * call probes specialFallTransform with fx 1 and fall 0 to learn the transform class. It also
     * probes specialFluidPiecePolygon with spread 1.0 and time 0 to learn the point class, setting
     * pointX and pointY only when that probe returns a non-empty list.
     */
    private static void prepare(Object screen, Object scene) throws Exception {
        Class<?> screenClass = screen.getClass();
        if (specialFallTransform == null) {
            specialFallTransform = screenClass.getDeclaredMethod("specialFallTransform", scene.getClass(), Integer.TYPE, Float.TYPE);
            specialFallTransform.setAccessible(true);
            specialFluidPiecePolygon = screenClass.getDeclaredMethod("specialFluidPiecePolygon", scene.getClass(), Integer.TYPE, Double.TYPE, Float.TYPE);
            specialFluidPiecePolygon.setAccessible(true);
            paletteField = field(screenClass, "palette");
            Class<?> paletteClass = paletteField.getType();
            panelDarkField = field(paletteClass, "panelDark");
            borderField = field(paletteClass, "border");
        }
        if (sceneX == null) {
            Class<?> sceneClass = scene.getClass();
            sceneX = accessor(sceneClass, "x");
            sceneY = accessor(sceneClass, "y");
            sceneW = accessor(sceneClass, "w");
            sceneH = accessor(sceneClass, "h");
        }
        Object transform = specialFallTransform.invoke(screen, scene, 1, 0.0F);
        if (transformX == null) {
            Class<?> transformClass = transform.getClass();
            transformX = accessor(transformClass, "x");
            transformY = accessor(transformClass, "y");
            transformAngle = accessor(transformClass, "angle");
        }
        if (!((List<?>) specialFluidPiecePolygon.invoke(screen, scene, 1, 1.0D, 0.0F)).isEmpty()) {
            Class<?> pointClass = ((List<?>) specialFluidPiecePolygon.invoke(screen, scene, 1, 1.0D, 0.0F)).get(0).getClass();
            pointX = accessor(pointClass, "x");
            pointY = accessor(pointClass, "y");
        }
    }

    /**
     * Walks from the class up through its superclasses, stopping before Object, and returns the
     * first declared match. Throws NoSuchFieldException with the name if none is found.
     */
    private static Field field(Class<?> type, String name) throws Exception {
        Class<?> current = type;
        while (current != null && current != Object.class) {
            try {
                Field field = current.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
                current = current.getSuperclass();
            }
        }
        throw new NoSuchFieldException(name);
    }

    /**
     * Finds only no-argument methods declared on this exact class; inherited methods are not
     * searched.
     */
    private static Method accessor(Class<?> type, String name) throws Exception {
        Method method = type.getDeclaredMethod(name);
        method.setAccessible(true);
        return method;
    }

    private static double number(Object value) {
        return ((Number) value).doubleValue();
    }

    private static float clamp01(float value) {
        return Math.max(0.0F, Math.min(1.0F, value));
    }

    /**
     * Clamps to 0..1, then computes 6t^5 - 15t^4 + 10t^3: 0 at 0, 0.5 at 0.5, 1 at 1, with flat
     * first and second derivatives at both ends.
     */
    private static double smootherstep(double value) {
        double t = Math.max(0.0D, Math.min(1.0D, value));
        return t * t * t * (t * (t * 6.0D - 15.0D) + 10.0D);
    }

    /**
     * Treats the top byte as the colour's existing alpha, multiplies it by alpha clamped to 0..1,
     * and keeps the low 24 bits. A colour whose alpha byte is 0 stays transparent.
     */
    private static int withAlpha(int rgb, float alpha) {
        int base = rgb >>> 24 & 255;
        int a = Math.max(0, Math.min(255, Math.round(base * Math.max(0.0F, Math.min(1.0F, alpha)))));
        return a << 24 | rgb & 0xFFFFFF;
    }

    public record Point(double x, double y) {
    }
}
