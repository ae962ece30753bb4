/*
 * Turns point arrays into flat float arrays of quads, four x,y vertices per quad, for a polygon
 * fill and for an outline. fillQuads bridges a polygon made of two chains laid end to end,
 * stitching each point to its mirror at the other end. strokeQuads offsets each point of a closed
 * loop along a miter direction and joins consecutive pairs of offset points. Both check their
 * input through validatedCount and write every quad through putClockwiseQuad, which fixes the
 * winding.
 */
package net.ralvetix.keybindoverlay.render;

/** Quad tessellation for melt polygon fills and miter-joined outlines. */
public final class KeybindOverlayMeltMeshGeometry {
    /**
     * Lengths and miter magnitudes below this value are treated as zero.
     */
    private static final float EPSILON = 1.0e-4F;

    private KeybindOverlayMeltMeshGeometry() {
    }

    public static float[] fillQuads(double[] x, double[] y, int used) {
        // n may be smaller than used when an array is shorter. An odd count, or one under 6, is
        // rejected, so each chain has at least three points.
        int n = validatedCount(x, y, used);
        if ((n & 1) != 0 || n < 6) {
            throw new IllegalArgumentException("melt polygon must contain two equally-sized chains");
        }
        int half = n / 2;
        float[] quads = new float[(half - 1) * 8];
        int cursor = 0;
        // Point i is paired with its mirror n-1-i, so the second chain is read backwards. Example
        // with n=6: half is 3, giving two quads built from points 0,5,4,1 and 1,4,3,2.
        for (int i = 0; i < half - 1; i++) {
            int otherStart = n - 1 - i;
            int otherEnd = n - 2 - i;
            cursor = putClockwiseQuad(quads, cursor, x[i], y[i], x[otherStart], y[otherStart],
                x[otherEnd], y[otherEnd], x[i + 1], y[i + 1]);
        }
        return quads;
    }

    public static float[] strokeQuads(double[] x, double[] y, int count, float width) {
        int n = validatedCount(x, y, count);
        // Fewer than three points or a non-positive width yields an empty array rather than an
        // error.
        if (n < 3 || width <= 0.0F) {
            return new float[0];
        }
        // The half width is at least 0.375: a width of 0.5 still offsets 0.375 to each side, while
        // a width of 4 gives 2.
        double half = Math.max(0.375D, width * 0.5D);
        double[] leftX = new double[n];
        double[] leftY = new double[n];
        double[] rightX = new double[n];
        double[] rightY = new double[n];

        // Indices wrap around, so the points form a closed loop: the point before point 0 is point
        // n-1.
        for (int i = 0; i < n; i++) {
            int previous = (i + n - 1) % n;
            int next = (i + 1) % n;
            double inX = x[i] - x[previous];
            double inY = y[i] - y[previous];
            double outX = x[next] - x[i];
            double outY = y[next] - y[i];
            double inLength = Math.hypot(inX, inY);
            double outLength = Math.hypot(outX, outY);
            // A point with zero-length edges on both sides gets no offset. When only one edge is
            // degenerate, the other edge's direction is used for both.
            if (inLength < EPSILON && outLength < EPSILON) {
                leftX[i] = rightX[i] = x[i];
                leftY[i] = rightY[i] = y[i];
                continue;
            }
            if (inLength < EPSILON) {
                inX = outX;
                inY = outY;
                inLength = outLength;
            }
            if (outLength < EPSILON) {
                outX = inX;
                outY = inY;
                outLength = inLength;
            }
            inX /= inLength;
            inY /= inLength;
            outX /= outLength;
            outY /= outLength;

            double normalInX = -inY;
            double normalInY = inX;
            double normalOutX = -outY;
            double normalOutY = outX;
            // The sum of the two edge normals bisects the corner. It vanishes when the path
            // doubles back on itself, and in that case the outgoing normal is used alone.
            double miterX = normalInX + normalOutX;
            double miterY = normalInY + normalOutY;
            double miterLength = Math.hypot(miterX, miterY);
            double offsetX;
            double offsetY;
            if (miterLength < EPSILON) {
                offsetX = normalOutX * half;
                offsetY = normalOutY * half;
            } else {
                miterX /= miterLength;
                miterY /= miterLength;
                // dot is the cosine between the bisector and the edge normal, so dividing half by
                // it keeps the stroke's half width along each edge. Example: at a right angle dot
                // is about 0.707 and scale is about 1.414 times half.
                double dot = miterX * normalOutX + miterY * normalOutY;
                // Near-perpendicular miters fall back to the plain half width.
                double scale = Math.abs(dot) < 0.2D ? half : half / dot;
                // Sharp corners are capped at three half widths in either direction.
                scale = Math.max(-half * 3.0D, Math.min(half * 3.0D, scale));
                offsetX = miterX * scale;
                offsetY = miterY * scale;
            }
            leftX[i] = x[i] + offsetX;
            leftY[i] = y[i] + offsetY;
            rightX[i] = x[i] - offsetX;
            rightY[i] = y[i] - offsetY;
        }

        // One quad is built per edge, including the closing edge from n-1 back to 0, so there are
        // n quads and n*8 floats.
        float[] quads = new float[n * 8];
        int cursor = 0;
        for (int i = 0; i < n; i++) {
            int next = (i + 1) % n;
            cursor = putClockwiseQuad(quads, cursor, leftX[i], leftY[i], rightX[i], rightY[i],
                rightX[next], rightY[next], leftX[next], leftY[next]);
        }
        return quads;
    }

    /**
     * The count is clamped to the shorter array. Only points below that count must be finite; any
     * points beyond it are ignored.
     */
    private static int validatedCount(double[] x, double[] y, int requested) {
        if (x == null || y == null) {
            throw new IllegalArgumentException("melt points are null");
        }
        int count = Math.min(requested, Math.min(x.length, y.length));
        for (int i = 0; i < count; i++) {
            if (!Double.isFinite(x[i]) || !Double.isFinite(y[i])) {
                throw new IllegalArgumentException("melt polygon contains a non-finite point");
            }
        }
        return count;
    }

    private static int putClockwiseQuad(float[] out, int cursor, double ax, double ay, double bx, double by,
                                        double cx, double cy, double dx, double dy) {
        // This is the shoelace sum over a→b→c→d, which equals twice the signed area. A
        // non-positive value keeps the given order. A positive value emits a,d,c,b instead, which
        // flips the sign, so every quad written shares one winding.
        double twiceArea = ax * by - ay * bx
            + bx * cy - by * cx
            + cx * dy - cy * dx
            + dx * ay - dy * ax;
        if (twiceArea <= 0.0D) {
            cursor = put(out, cursor, ax, ay);
            cursor = put(out, cursor, bx, by);
            cursor = put(out, cursor, cx, cy);
            return put(out, cursor, dx, dy);
        }
        cursor = put(out, cursor, ax, ay);
        cursor = put(out, cursor, dx, dy);
        cursor = put(out, cursor, cx, cy);
        return put(out, cursor, bx, by);
    }

    /**
     * Narrows each coordinate to float and advances the cursor by two.
     */
    private static int put(float[] out, int cursor, double x, double y) {
        out[cursor++] = (float) x;
        out[cursor++] = (float) y;
        return cursor;
    }
}
