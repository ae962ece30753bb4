// Stand-in for Minecraft's DrawContext (not the real game): the GUI draw calls of one frame,
// transformed by its pose stack and clipped by its scissor stack, recorded into the frame's
// GuiRenderState for the stand-in GUI renderer.
package net.minecraft;

import java.util.ArrayDeque;
import java.util.Deque;
import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

/**
 * Records fills, texts and texture quads as plain entries whose corners already carry the pose, in
 * place of the element render states Minecraft's DrawContext submits. Scissor boxes are kept as
 * GUI-space rectangles on a local deque, and each entry stores the box on top at the moment it was
 * recorded.
 */
public class class_332 {
    private final class_11246 field_59826;
    private final Matrix3x2fStack matrices = new Matrix3x2fStack(16);
    private final Deque<class_8030> scissors = new ArrayDeque<>();
    private final class_327 textRenderer;

    public class_332(class_11246 state, class_327 textRenderer) {
        this.field_59826 = state;
        this.textRenderer = textRenderer;
    }

    public Matrix3x2fStack method_51448() {
        return matrices;
    }

    public class_11246 state() {
        return field_59826;
    }

    public void method_25294(int x1, int y1, int x2, int y2, int argb) {
        field_59826.add(new class_11246.Fill(corners(x1, y1, x2, y2), argb, scissors.peek()));
    }

    public void method_70845(class_2960 id, int x1, int y1, int x2, int y2, float u1, float u2, float v1, float v2) {
        field_59826.add(new class_11246.Texture(id, corners(x1, y1, x2, y2), u1, u2, v1, v2, scissors.peek()));
    }

    public void method_51433(class_327 renderer, String text, int x, int y, int argb, boolean shadow) {
        if (text == null || (argb >>> 24) == 0) {
            return;
        }
        Vector2f at = matrices.transformPosition(new Vector2f(x, y));
        Vector2f scale = new Vector2f(new Vector2f(matrices.m00, matrices.m01).length(), new Vector2f(matrices.m10, matrices.m11).length());
        field_59826.add(new class_11246.Text(text, at.x, at.y, scale.x, scale.y, argb, shadow, scissors.peek()));
    }

    /**
     * Corners in GUI coordinates, the pose applied. The new area is intersected with the one
     * already active.
     */
    public void method_44379(int x1, int y1, int x2, int y2) {
        float[] c = corners(x1, y1, x2, y2);
        int left = (int) Math.floor(Math.min(c[0], c[4]));
        int top = (int) Math.floor(Math.min(c[1], c[5]));
        int right = (int) Math.ceil(Math.max(c[0], c[4]));
        int bottom = (int) Math.ceil(Math.max(c[1], c[5]));
        class_8030 outer = scissors.peek();
        if (outer != null) {
            left = Math.max(left, outer.comp_1193());
            top = Math.max(top, outer.comp_1194());
            right = Math.min(right, outer.comp_1193() + outer.comp_1195());
            bottom = Math.min(bottom, outer.comp_1194() + outer.comp_1196());
        }
        scissors.push(new class_8030(left, top, Math.max(0, right - left), Math.max(0, bottom - top)));
    }

    public void method_44380() {
        if (scissors.isEmpty()) {
            throw new IllegalStateException("Scissor stack underflow");
        }
        scissors.pop();
    }

    private float[] corners(float x1, float y1, float x2, float y2) {
        Matrix3x2f m = matrices;
        float[] xy = {x1, y1, x2, y1, x2, y2, x1, y2};
        for (int i = 0; i < xy.length; i += 2) {
            Vector2f p = m.transformPosition(new Vector2f(xy[i], xy[i + 1]));
            xy[i] = p.x;
            xy[i + 1] = p.y;
        }
        return xy;
    }
}
