/*
 * Draws filled polygons and thick polylines in one ARGB colour onto a class_332 context. Each
 * shape is first turned into a flat list of triangle vertices and pushed through buffer and draw
 * methods looked up once by reflection. If that path is off, returns false or throws, the shape is
 * instead filled row by row with method_25294 calls. drawPolylineList and drawLine both end in
 * drawPolyline. Static scratch arrays are reused by every call, and one flag, once set by a
 * failure or a system property, keeps all later calls on the row-by-row path.
 */
package net.ralvetix.keybindoverlay;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import net.minecraft.class_332;

/**
 * Holds only static helpers; the private constructor blocks instances.
 */
public final class KeybindOverlayTurboDraw {
    /**
     * Starts true when the keybindoverlay.disableTurboGpu system property is true. It is only ever
     * set to true afterwards, so one thrown failure sends every later draw to the row-filling
     * fallback.
     */
    private static volatile boolean gpuDisabled = Boolean.getBoolean("keybindoverlay.disableTurboGpu");
    /**
     * Set before any lookup runs, so a setup that throws part way is not retried; the caller then
     * disables the GPU path through gpuDisabled.
     */
    private static volatile boolean gpuAttempted = false;
    private static Object trianglesMode;
    private static Object positionColorFormat;
    private static Method tessellatorGet;
    private static Method bufferBegin;
    private static Method bufferEnd;
    private static Method rendererDraw;
    private static Method vertex3fMethod;
    private static Method vertexColorIntMethod;
    private static Method vertexColorRgbaMethod;
    private static Method pointXMethod;
    private static Method pointYMethod;

    /**
     * Caps input points per shape. A closed polyline of 512 points gives 512 segments of 6
     * vertices each, 3072 in total, which fits in the 4096-vertex scratch arrays.
     */
    private static final int MAX_POINTS = 512;
    private static final int MAX_TRIANGLE_VERTS = 4096;
    /**
     * Output buffers for triangulate, reused on every polygon call and overwritten each time.
     */
    private static final double[] POLYGON_X = new double[MAX_TRIANGLE_VERTS];
    private static final double[] POLYGON_Y = new double[MAX_TRIANGLE_VERTS];
    /**
     * Output buffers for polylineTriangles, kept apart from the polygon buffers.
     */
    private static final double[] POLYLINE_X = new double[MAX_TRIANGLE_VERTS];
    private static final double[] POLYLINE_Y = new double[MAX_TRIANGLE_VERTS];
    /**
     * Two-point buffers that drawLine fills before handing them to drawPolyline.
     */
    private static final double[] LINE_X = new double[2];
    private static final double[] LINE_Y = new double[2];
    /**
     * Working vertex order for ear clipping; its 4096 slots exceed MAX_POINTS, so every clamped
     * count fits.
     */
    private static final int[] INDICES = new int[MAX_TRIANGLE_VERTS];

    private KeybindOverlayTurboDraw() {}

    /**
     * Returns silently on a null argument, fewer than 3 points or zero alpha. The point count is
     * clamped to the smallest of count, both array lengths and 512; for example, count 600 with
     * 600-element arrays uses only the first 512 points.
     */
    public static void drawPolygon(class_332 context, double[] xs, double[] ys, int count, int argb) {
        if (context == null || xs == null || ys == null || count < 3 || alpha(argb) == 0) {
            return;
        }
        int safeCount = Math.min(count, Math.min(xs.length, Math.min(ys.length, MAX_POINTS)));
        if (safeCount < 3) {
            return;
        }
        try {
            double[] vx = POLYGON_X;
            double[] vy = POLYGON_Y;
            // A zero result means the outline was too flat to triangulate; the fallback below then
            // draws it.
            int vertexCount = triangulate(xs, ys, safeCount, vx, vy);
            if (vertexCount >= 3 && tryDrawTriangles(vx, vy, vertexCount, argb)) {
                return;
            }
        } catch (Throwable ex) {
            // Any throwable from triangulation or drawing turns the GPU path off for the rest of
            // the run.
            gpuDisabled = true;
        }
        // Reached when the GPU path is off, returns false, or threw; the fallback uses the
        // original points, not the triangles.
        drawPolygonCpu(context, xs, ys, safeCount, argb);
    }

    /**
     * Same early exits and 512-point clamp as drawPolygon, but only 2 points are needed. Each
     * segment becomes a rectangle; when closed is true, one more segment joins the last point back
     * to the first.
     */
    public static void drawPolyline(class_332 context, double[] xs, double[] ys, int count, boolean closed, int argb, float thickness) {
        if (context == null || xs == null || ys == null || count < 2 || alpha(argb) == 0) {
            return;
        }
        int safeCount = Math.min(count, Math.min(xs.length, Math.min(ys.length, MAX_POINTS)));
        if (safeCount < 2) {
            return;
        }
        try {
            double[] vx = POLYLINE_X;
            double[] vy = POLYLINE_Y;
            // Triangles use a thickness of at least 1; the fallback applies the same floor itself.
            int vertexCount = polylineTriangles(xs, ys, safeCount, closed, Math.max(1.0f, thickness), vx, vy);
            if (vertexCount >= 3 && tryDrawTriangles(vx, vy, vertexCount, argb)) {
                return;
            }
        } catch (Throwable ex) {
            gpuDisabled = true;
        }
        drawPolylineCpu(context, xs, ys, safeCount, closed, argb, thickness);
    }

    /**
     * Reads each point by calling no-argument x() and y() methods declared on the point's own
     * class, whose results must be Number values. Points past the 512th are ignored. A null point
     * or any reflection failure drops the whole draw without an error. New coordinate arrays are
     * made per call.
     */
    public static void drawPolylineList(class_332 context, List<?> points, boolean closed, int argb, float thickness) {
        if (context == null || points == null || points.size() < 2 || alpha(argb) == 0) {
            return;
        }
        int size = Math.min(points.size(), MAX_POINTS);
        double[] xs = new double[size];
        double[] ys = new double[size];
        if (!copyPoints(points, size, xs, ys)) {
            return;
        }
        drawPolyline(context, xs, ys, size, closed, argb, thickness);
    }

    public static void drawLine(class_332 context, double x0, double y0, double x1, double y1, int argb, float thickness) {
        if (context == null || alpha(argb) == 0) {
            return;
        }
        // The shared two-point buffers are overwritten here, then drawn as an open polyline.
        LINE_X[0] = x0;
        LINE_X[1] = x1;
        LINE_Y[0] = y0;
        LINE_Y[1] = y1;
        drawPolyline(context, LINE_X, LINE_Y, 2, false, argb, thickness);
    }

    private static int alpha(int argb) {
        // >>> binds tighter than &, so this is the top byte; 0x80FF0000 gives 128.
        return argb >>> 24 & 0xFF;
    }

    private static boolean copyPoints(List<?> points, int count, double[] xs, double[] ys) {
        try {
            for (int index = 0; index < count; index++) {
                Object point = points.get(index);
                if (point == null) {
                    return false;
                }
                Method mx = pointXMethod;
                Method my = pointYMethod;
                // Re-resolves whenever the point's class differs from the class declaring the
                // cached method. A list that alternates two classes therefore looks up both
                // methods again on each element. getDeclaredMethod finds only methods declared on
                // that exact class, not inherited ones.
                if (mx == null || my == null || mx.getDeclaringClass() != point.getClass()) {
                    mx = point.getClass().getDeclaredMethod("x");
                    my = point.getClass().getDeclaredMethod("y");
                    mx.setAccessible(true);
                    my.setAccessible(true);
                    pointXMethod = mx;
                    pointYMethod = my;
                }
                xs[index] = ((Number) mx.invoke(point)).doubleValue();
                ys[index] = ((Number) my.invoke(point)).doubleValue();
            }
            return true;
        } catch (Throwable ex) {
            return false;
        }
    }

    /**
     * Needs at least 3 vertices in groups of three. The call order is: fetch the tessellator,
     * begin a triangles buffer in the position-colour format, add each vertex with z = 0 and its
     * colour, end the buffer, then draw it. A null handle or a null buffer gives false without
     * disabling; anything thrown disables the GPU path.
     */
    private static boolean tryDrawTriangles(double[] xs, double[] ys, int pushed, int argb) {
        if (gpuDisabled || pushed < 3) {
            return false;
        }
        try {
            setupGpuReflection();
            // vertex3fMethod and bufferEnd are not tested here, because setup throws instead of
            // leaving them null.
            if (tessellatorGet == null || bufferBegin == null || rendererDraw == null
                    || trianglesMode == null || positionColorFormat == null) {
                return false;
            }
            Object tessellator = tessellatorGet.invoke(null);
            Object buffer = bufferBegin.invoke(tessellator, trianglesMode, positionColorFormat);
            if (buffer == null) {
                return false;
            }
            for (int index = 0; index < pushed; index++) {
                Object vertex = vertex3fMethod.invoke(buffer, (float) xs[index], (float) ys[index], 0.0f);
                // The single-int colour method takes argb as it is; otherwise the four-int method
                // gets red, green, blue and alpha. For 0x80FF4020 these are 255, 64, 32 and 128.
                if (vertexColorIntMethod != null) {
                    vertexColorIntMethod.invoke(vertex, argb);
                } else if (vertexColorRgbaMethod != null) {
                    vertexColorRgbaMethod.invoke(vertex,
                            argb >>> 16 & 0xFF,
                            argb >>> 8 & 0xFF,
                            argb & 0xFF,
                            argb >>> 24 & 0xFF);
                } else {
                    return false;
                }
            }
            Object builtBuffer = bufferEnd.invoke(buffer);
            if (builtBuffer == null) {
                return false;
            }
            rendererDraw.invoke(null, builtBuffer);
            return true;
        } catch (Throwable ex) {
            gpuDisabled = true;
            return false;
        }
    }

    /**
     * Synchronized and run once. The order matters: a probe buffer is begun to learn the builder's
     * runtime class, then one probe vertex is added to learn the vertex object's runtime class,
     * and the colour methods are looked up on that class. A missing class, field or method throws
     * to the caller, which disables the GPU path.
     */
    private static synchronized void setupGpuReflection() throws Exception {
        if (gpuAttempted) {
            return;
        }
        gpuAttempted = true;

        Class<?> tessellatorClass = Class.forName("net.minecraft.class_289");
        Class<?> drawModeClass = Class.forName("com.mojang.blaze3d.vertex.VertexFormat$class_5596");
        Class<?> vertexFormatClass = Class.forName("com.mojang.blaze3d.vertex.VertexFormat");
        Class<?> vertexFormatsClass = Class.forName("net.minecraft.class_290");
        Class<?> rendererClass = Class.forName("net.minecraft.class_286");
        Class<?> builtBufferClass = Class.forName("net.minecraft.class_9801");

        tessellatorGet = tessellatorClass.getMethod("method_1348");
        // Each constant is tried under its first name, then its fallback name.
        trianglesMode = getStaticField(drawModeClass, "field_27379", "TRIANGLES");
        positionColorFormat = getStaticField(vertexFormatsClass, "field_1576", "POSITION_COLOR");

        bufferBegin = tessellatorClass.getMethod("method_60827", drawModeClass, vertexFormatClass);
        Object tessellator = tessellatorGet.invoke(null);
        Object probeBuffer = bufferBegin.invoke(tessellator, trianglesMode, positionColorFormat);
        Class<?> bufferBuilderClass = probeBuffer.getClass();

        vertex3fMethod = findVertex3f(bufferBuilderClass);
        if (vertex3fMethod == null) {
            // Thrown rather than left null, so tryDrawTriangles can call the vertex method without
            // a null check.
            throw new NoSuchMethodException("no 3-float vertex method");
        }
        vertex3fMethod.setAccessible(true);
        Object probeVertex = vertex3fMethod.invoke(probeBuffer, 0.0f, 0.0f, 0.0f);
        Class<?> vertexConsumerClass = probeVertex.getClass();

        // Either colour method may be missing; tryDrawTriangles returns false only when both are.
        vertexColorIntMethod = findColorInt(vertexConsumerClass);
        vertexColorRgbaMethod = findColorRgba(vertexConsumerClass);
        if (vertexColorIntMethod != null) {
            vertexColorIntMethod.setAccessible(true);
        }
        if (vertexColorRgbaMethod != null) {
            vertexColorRgbaMethod.setAccessible(true);
        }

        // Found by shape, not by name: the first no-argument method returning builtBufferClass or
        // a subtype of it.
        bufferEnd = findBufferEnd(bufferBuilderClass, builtBufferClass);
        if (bufferEnd == null) {
            throw new NoSuchMethodException("no buffer end method");
        }
        bufferEnd.setAccessible(true);

        rendererDraw = rendererClass.getMethod("method_43433", builtBufferClass);
    }

    /**
     * Reads a public static field; if the fallback name also fails, that second exception
     * propagates.
     */
    private static Object getStaticField(Class<?> clazz, String primary, String fallback)
            throws Exception {
        try {
            return clazz.getField(primary).get(null);
        } catch (Throwable ex) {
            return clazz.getField(fallback).get(null);
        }
    }

    /**
     * Preference order: the two names tried first, then the first public, then the first declared,
     * non-void method taking three floats. method_22914 and normal are excluded. The JDK does not
     * fix the order of getMethods results, so when several methods qualify, the scan's pick
     * follows that order.
     */
    private static Method findVertex3f(Class<?> type) {
        Method method = findMethodByName(type, "method_22912", float.class, float.class, float.class);
        if (method != null) {
            return method;
        }
        method = findMethodByName(type, "vertex", float.class, float.class, float.class);
        if (method != null) {
            return method;
        }
        for (Method candidate : type.getMethods()) {
            Class<?>[] args = candidate.getParameterTypes();
            if (args.length == 3
                    && args[0] == float.class
                    && args[1] == float.class
                    && args[2] == float.class
                    && candidate.getReturnType() != void.class) {
                String name = candidate.getName();
                if (!"method_22914".equals(name) && !"normal".equals(name)) {
                    return candidate;
                }
            }
        }
        for (Method candidate : type.getDeclaredMethods()) {
            Class<?>[] args = candidate.getParameterTypes();
            if (args.length == 3
                    && args[0] == float.class
                    && args[1] == float.class
                    && args[2] == float.class
                    && candidate.getReturnType() != void.class) {
                String name = candidate.getName();
                if (!"method_22914".equals(name) && !"normal".equals(name)) {
                    return candidate;
                }
            }
        }
        return null;
    }

    private static Method findColorInt(Class<?> type) {
        // Looks for a method taking one packed int, first under method_39415, then under color.
        Method method = findMethodByName(type, "method_39415", int.class);
        if (method != null) {
            return method;
        }
        return findMethodByName(type, "color", int.class);
    }

    private static Method findColorRgba(Class<?> type) {
        // Same two-step lookup for the four-int form.
        Method method = findMethodByName(type, "method_1336", int.class, int.class, int.class, int.class);
        if (method != null) {
            return method;
        }
        return findMethodByName(type, "color", int.class, int.class, int.class, int.class);
    }

    /**
     * Tries public methods, including inherited ones, then methods declared on the class itself. A
     * void return type is rejected in both cases, and all failures give null.
     */
    private static Method findMethodByName(Class<?> type, String name, Class<?>... params) {
        try {
            Method method = type.getMethod(name, params);
            if (method.getReturnType() != void.class) {
                return method;
            }
        } catch (Throwable ignored) {
        }
        try {
            Method method = type.getDeclaredMethod(name, params);
            if (method.getReturnType() != void.class) {
                return method;
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    private static Method findBufferEnd(Class<?> builderType, Class<?> builtBufferClass) {
        for (Method method : builderType.getMethods()) {
            if (method.getParameterTypes().length != 0) {
                continue;
            }
            Class<?> returnType = method.getReturnType();
            if (builtBufferClass.isAssignableFrom(returnType)) {
                return method;
            }
        }
        for (Method method : builderType.getDeclaredMethods()) {
            if (method.getParameterTypes().length != 0) {
                continue;
            }
            Class<?> returnType = method.getReturnType();
            if (builtBufferClass.isAssignableFrom(returnType)) {
                return method;
            }
        }
        return null;
    }

    /**
     * Ear clipping. Outlines with absolute area under 0.001 give 0. The order is reversed when the
     * signed area is not positive, so that isConvex accepts the ears. For the square
     * (0,0),(10,0),(10,10),(0,10), the area is 100 and the order is kept. The first ear is
     * (0,10),(0,0),(10,0), and the rest (10,0),(10,10),(0,10) is the last triangle, giving 6
     * vertices.
     */
    private static int triangulate(double[] xs, double[] ys, int count, double[] outX, double[] outY) {
        if (count < 3) {
            return 0;
        }
        double area = signedArea(xs, ys, count);
        if (Math.abs(area) < 0.001d) {
            return 0;
        }
        int[] indices = INDICES;
        if (area > 0.0d) {
            for (int index = 0; index < count; index++) {
                indices[index] = index;
            }
        } else {
            for (int index = 0; index < count; index++) {
                indices[index] = count - 1 - index;
            }
        }

        int remaining = count;
        // Caps the outer loop at count squared passes, so it always ends.
        int guard = count * count;
        int out = 0;
        // Each pass clips at most one ear and needs room for 3 more vertices.
        while (remaining > 3 && guard-- > 0 && out + 3 <= outX.length) {
            boolean clipped = false;
            for (int index = 0; index < remaining; index++) {
                int previous = indices[(index + remaining - 1) % remaining];
                int current = indices[index];
                int next = indices[(index + 1) % remaining];
                if (!isConvex(xs[previous], ys[previous], xs[current], ys[current], xs[next], ys[next])) {
                    continue;
                }
                if (containsAnyPoint(xs, ys, indices, remaining, previous, current, next)) {
                    continue;
                }
                out = emitTriangle(outX, outY, out, xs[previous], ys[previous], xs[current], ys[current], xs[next], ys[next]);
                // Shifts the tail left, removing the ear tip from the working order.
                for (int removeIndex = index; removeIndex < remaining - 1; removeIndex++) {
                    indices[removeIndex] = indices[removeIndex + 1];
                }
                remaining--;
                clipped = true;
                break;
            }
            // When no ear is found in a full pass, clipping stops and the output holds only the
            // ears emitted so far.
            if (!clipped) {
                break;
            }
        }
        // The last three indices form the final triangle, but only when clipping reached exactly
        // three.
        if (remaining == 3 && out + 3 <= outX.length) {
            out = emitTriangle(outX, outY, out,
                    xs[indices[0]], ys[indices[0]],
                    xs[indices[1]], ys[indices[1]],
                    xs[indices[2]], ys[indices[2]]);
        }
        return out;
    }

    /**
     * The caller must leave 3 free slots. This writes them and returns start + 3.
     */
    private static int emitTriangle(double[] outX, double[] outY, int start,
            double x0, double y0,
            double x1, double y1,
            double x2, double y2) {
        int out = start;
        outX[out] = x0;
        outY[out++] = y0;
        outX[out] = x1;
        outY[out++] = y1;
        outX[out] = x2;
        outY[out++] = y2;
        return out;
    }

    /**
     * Shoelace sum over each edge from the previous vertex to the current one, halved; the square
     * above gives 200 × 0.5 = 100.
     */
    private static double signedArea(double[] xs, double[] ys, int count) {
        double area = 0.0d;
        int previous = count - 1;
        for (int index = 0; index < count; index++) {
            area += xs[previous] * ys[index] - xs[index] * ys[previous];
            previous = index;
        }
        return area * 0.5d;
    }

    private static boolean isConvex(double ax, double ay, double bx, double by, double cx, double cy) {
        // Cross product of AB and AC, which must exceed 1e-6, so collinear triples are never ears.
        // For a = (0,10), b = (0,0), c = (10,0) it is 100.
        return ((bx - ax) * (cy - ay) - (by - ay) * (cx - ax)) > 0.000001d;
    }

    /**
     * Only vertices still in the working order are tested; already clipped tips cannot block an
     * ear.
     */
    private static boolean containsAnyPoint(double[] xs, double[] ys, int[] order, int remaining,
            int a, int b, int c) {
        double ax = xs[a];
        double ay = ys[a];
        double bx = xs[b];
        double by = ys[b];
        double cx = xs[c];
        double cy = ys[c];
        for (int index = 0; index < remaining; index++) {
            int candidate = order[index];
            // A copy of a corner, as from two identical points in a row, is skipped too. Any
            // other vertex lying on a candidate's corner or edge blocks that ear, because the
            // tolerance below counts boundary points as inside.
            if (candidate == a || candidate == b || candidate == c) {
                continue;
            }
            if ((xs[candidate] == ax && ys[candidate] == ay) || (xs[candidate] == bx && ys[candidate] == by)
                    || (xs[candidate] == cx && ys[candidate] == cy)) {
                continue;
            }
            if (pointInTriangle(xs[candidate], ys[candidate], ax, ay, bx, by, cx, cy)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Inside when all three edge cross products are at least -1e-6, which holds only for triangles
     * wound as isConvex requires. For p = (10,10) and the first square ear, s3 is -100, so p is
     * outside.
     */
    private static boolean pointInTriangle(double px, double py, double ax, double ay,
            double bx, double by, double cx, double cy) {
        double s1 = cross(px, py, ax, ay, bx, by);
        double s2 = cross(px, py, bx, by, cx, cy);
        double s3 = cross(px, py, cx, cy, ax, ay);
        return s1 >= -0.000001d && s2 >= -0.000001d && s3 >= -0.000001d;
    }

    private static double cross(double ox, double oy, double ax, double ay, double bx, double by) {
        // Cross product of (a − o) and (b − o).
        return (ax - ox) * (by - oy) - (ay - oy) * (bx - ox);
    }

    /**
     * Each segment becomes a rectangle offset by half the thickness along the unit normal (−dy,
     * dx)/length and split into triangles ABC and ACD. For (0,0) to (10,0) with thickness 2, the
     * offset is (0,1), giving A = (0,1), B = (10,1), C = (10,−1) and D = (0,−1). Segments are
     * separate rectangles with no extra geometry at joins.
     */
    private static int polylineTriangles(double[] xs, double[] ys, int count, boolean closed, float thickness,
            double[] outX, double[] outY) {
        int out = 0;
        int segments = closed ? count : count - 1;
        for (int index = 0; index < segments; index++) {
            // Stops once fewer than 6 slots remain for the two triangles.
            if (out + 6 > outX.length) {
                break;
            }
            int nextIndex = (index + 1) % count;
            double dx = xs[nextIndex] - xs[index];
            double dy = ys[nextIndex] - ys[index];
            double length = Math.sqrt(dx * dx + dy * dy);
            // Segments shorter than 0.0001 are skipped to avoid dividing by a near-zero length.
            if (length < 0.0001d) {
                continue;
            }
            double nx = -dy / length * thickness * 0.5d;
            double ny = dx / length * thickness * 0.5d;
            double ax = xs[index] + nx;
            double ay = ys[index] + ny;
            double bx = xs[nextIndex] + nx;
            double by = ys[nextIndex] + ny;
            double cx = xs[nextIndex] - nx;
            double cy = ys[nextIndex] - ny;
            double dxOut = xs[index] - nx;
            double dyOut = ys[index] - ny;
            out = emitTriangle(outX, outY, out, ax, ay, bx, by, cx, cy);
            out = emitTriangle(outX, outY, out, ax, ay, cx, cy, dxOut, dyOut);
        }
        return out;
    }

    /**
     * Fills rows by sampling each row's centre at y + 0.5 and pairing the sorted edge crossings
     * even-odd. A span covers ceil(left) to floor(right), inclusive. Rows that each have a single
     * span with the same ends are merged into one taller rectangle. The square above gives x0 = 0
     * and x1 = 10 on rows 0 to 9, drawn as one call with 0, 0, 11, 10.
     */
    private static void drawPolygonCpu(class_332 context, double[] xs, double[] ys, int count, int argb) {
        double minYDouble = Double.POSITIVE_INFINITY;
        double maxYDouble = Double.NEGATIVE_INFINITY;
        for (int index = 0; index < count; index++) {
            minYDouble = Math.min(minYDouble, ys[index]);
            maxYDouble = Math.max(maxYDouble, ys[index]);
        }
        int minY = (int) Math.floor(minYDouble);
        int maxY = (int) Math.ceil(maxYDouble);
        if (maxY < minY) {
            return;
        }

        double[] intersections = new double[Math.max(8, count)];
        int runStartX = 0;
        int runEndX = 0;
        int runY = 0;
        int runLength = 0;
        for (int y = minY; y <= maxY; y++) {
            double scanY = y + 0.5d;
            int intersectionCount = 0;
            for (int index = 0; index < count; index++) {
                int nextIndex = (index + 1) % count;
                double y0 = ys[index];
                double y1 = ys[nextIndex];
                // An edge counts when one end is at or below scanY and the other is above.
                // Horizontal edges never count, and a vertex between two rising edges is counted
                // once.
                if ((y0 <= scanY && y1 > scanY) || (y1 <= scanY && y0 > scanY)) {
                    if (intersectionCount >= intersections.length) {
                        intersections = Arrays.copyOf(intersections, intersections.length * 2);
                    }
                    // y1 differs from y0 here, since the test above requires one end above scanY
                    // and one not.
                    double t = (scanY - y0) / (y1 - y0);
                    intersections[intersectionCount++] = xs[index] + t * (xs[nextIndex] - xs[index]);
                }
            }
            if (intersectionCount < 2) {
                continue;
            }
            Arrays.sort(intersections, 0, intersectionCount);
            // A two-crossing row either extends the current run or flushes it and starts a new
            // one.
            if (intersectionCount == 2) {
                int x0 = (int) Math.ceil(intersections[0]);
                int x1 = (int) Math.floor(intersections[1]);
                if (x1 < x0) {
                    continue;
                }
                if (runLength > 0
                        && x0 == runStartX
                        && x1 == runEndX
                        && y == runY + runLength) {
                    runLength++;
                    continue;
                }
                if (runLength > 0) {
                    context.method_25294(runStartX, runY, runEndX + 1, runY + runLength, argb);
                }
                runStartX = x0;
                runEndX = x1;
                runY = y;
                runLength = 1;
                continue;
            }
            // Rows with more crossings flush any pending run, then draw each pair as a one-row
            // rectangle.
            if (runLength > 0) {
                context.method_25294(runStartX, runY, runEndX + 1, runY + runLength, argb);
                runLength = 0;
            }
            for (int index = 0; index + 1 < intersectionCount; index += 2) {
                int x0 = (int) Math.ceil(intersections[index]);
                int x1 = (int) Math.floor(intersections[index + 1]);
                if (x1 >= x0) {
                    context.method_25294(x0, y, x1 + 1, y + 1, argb);
                }
            }
        }
        // Flushes the run still pending after the last row.
        if (runLength > 0) {
            context.method_25294(runStartX, runY, runEndX + 1, runY + runLength, argb);
        }
    }

    /**
     * Builds the same offset rectangle as polylineTriangles for each segment and fills it as a
     * 4-point polygon. The radius is at least 0.5, and zero-length segments are skipped.
     */
    private static void drawPolylineCpu(class_332 context, double[] xs, double[] ys, int count, boolean closed,
            int argb, float thickness) {
        double[] px = new double[4];
        double[] py = new double[4];
        int segments = closed ? count : count - 1;
        double radius = Math.max(1.0d, thickness) * 0.5d;
        for (int index = 0; index < segments; index++) {
            int nextIndex = (index + 1) % count;
            double dx = xs[nextIndex] - xs[index];
            double dy = ys[nextIndex] - ys[index];
            double length = Math.sqrt(dx * dx + dy * dy);
            if (length < 0.0001d) {
                continue;
            }
            double nx = -dy / length * radius;
            double ny = dx / length * radius;
            px[0] = xs[index] + nx;
            py[0] = ys[index] + ny;
            px[1] = xs[nextIndex] + nx;
            py[1] = ys[nextIndex] + ny;
            px[2] = xs[nextIndex] - nx;
            py[2] = ys[nextIndex] - ny;
            px[3] = xs[index] - nx;
            py[3] = ys[index] - ny;
            drawPolygonCpu(context, px, py, 4, argb);
        }
    }
}
