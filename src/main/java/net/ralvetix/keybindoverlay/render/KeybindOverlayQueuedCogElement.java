/*
 * Carries one cog mesh, given as flat x,y quads, as a class_11244 element and hands it through
 * method_70919 to the object held in the draw context's field_59826. Construction copies the
 * vertices and precomputes two rectangles. The scissor is the region divided by the logical scale,
 * or null when the region covers the window. The bounds come from the vertex extent. method_70917
 * later writes each vertex with z 0 and the single color. The other overrides return the fixed
 * pipeline, the value of class_11231.method_70899 and the two rectangles.
 */
package net.ralvetix.keybindoverlay.render;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.lang.reflect.Field;

import net.minecraft.class_10799;
import net.minecraft.class_11231;
import net.minecraft.class_11244;
import net.minecraft.class_11246;
import net.minecraft.class_332;
import net.minecraft.class_4588;
import net.minecraft.class_8030;

/** Queued GUI render-state element that draws a pre-tessellated cog mesh as colored quads. */
public final class KeybindOverlayQueuedCogElement implements class_11244 {
    /**
     * Cached reflective handle, resolved on demand by state and looked up again when a context of
     * an unrelated class arrives.
     */
    private static Field drawContextStateField;

    /**
     * Flat x,y pairs, eight floats per quad. Because the constructor stores a clone, later changes
     * to the caller's array do not reach the element.
     */
    private final float[] vertices;
    private final int color;
    private final class_8030 scissor;
    private final class_8030 bounds;

    private KeybindOverlayQueuedCogElement(float[] vertices, int color, float minX, float minY, float maxX, float maxY,
                                           int windowW, int windowH, float logicalScaleX, float logicalScaleY) {
        // Rejects empty meshes and any length that does not divide into whole quads of four x,y
        // vertices.
        if (vertices == null || vertices.length == 0 || vertices.length % 8 != 0) {
            throw new IllegalArgumentException("cog mesh must contain complete quads");
        }
        this.vertices = vertices.clone();
        this.color = color;
        // Scales are floored at 1.0e-4, so the divisions below can never divide by zero or flip
        // sign.
        float scaleX = Math.max(1.0e-4F, logicalScaleX);
        float scaleY = Math.max(1.0e-4F, logicalScaleY);
        this.scissor = makeScissor(minX, minY, maxX, maxY, windowW, windowH, scaleX, scaleY);
        // Bounds clamp the vertex extent to the region divided by the scale.
        this.bounds = makeBounds(this.vertices, minX / scaleX, minY / scaleY, maxX / scaleX, maxY / scaleY);
    }

    public static void enqueue(Object context, float[] vertices, int color, float minX, float minY, float maxX, float maxY,
                               int windowW, int windowH, float logicalScaleX, float logicalScaleY) {
        // Every failure, including a wrong context type or a rejected mesh, surfaces as an
        // IllegalStateException with the cause attached.
        try {
            if (!(context instanceof class_332 drawContext)) {
                throw new IllegalArgumentException("draw context is not Minecraft DrawContext");
            }
            state(drawContext).method_70919(new KeybindOverlayQueuedCogElement(vertices, color, minX, minY, maxX, maxY,
                windowW, windowH, logicalScaleX, logicalScaleY));
        } catch (Throwable failure) {
            throw new IllegalStateException("could not queue Keybind Overlay cog", failure);
        }
    }

    @Override
    public RenderPipeline comp_4055() {
        return class_10799.field_56879;
    }

    @Override
    public class_11231 comp_4056() {
        return class_11231.method_70899();
    }

    @Override
    public class_8030 comp_4069() {
        return scissor;
    }

    @Override
    public class_8030 comp_4274() {
        return bounds;
    }

    @Override
    public void method_70917(class_4588 consumer) {
        // Two floats per vertex, emitted in stored order, so each run of four consecutive vertices
        // forms one quad as the caller built it.
        for (int i = 0; i < vertices.length; i += 2) {
            consumer.method_22912(vertices[i], vertices[i + 1], 0.0F).method_39415(color);
        }
    }

    private static class_8030 makeScissor(float minX, float minY, float maxX, float maxY,
                                          int windowW, int windowH, float logicalScaleX, float logicalScaleY) {
        boolean fullWindow = minX <= 0.5F && minY <= 0.5F && maxX >= windowW - 0.5F && maxY >= windowH - 0.5F;
        if (fullWindow) {
            // A region covering the whole window needs no scissor.
            return null;
        }
        // Example: min (10.4, 3) and max (101, 60) at scale 2 give left 5, top 1, right 51 and
        // bottom 30, which is a 46 by 29 rectangle. Edges round outward and are clamped, so width
        // and height are never negative.
        int left = Math.max(0, (int) Math.floor(minX / logicalScaleX));
        int top = Math.max(0, (int) Math.floor(minY / logicalScaleY));
        int right = Math.max(left, (int) Math.ceil(maxX / logicalScaleX));
        int bottom = Math.max(top, (int) Math.ceil(maxY / logicalScaleY));
        return new class_8030(left, top, right - left, bottom - top);
    }

    private static class_8030 makeBounds(float[] vertices, float minX, float minY, float maxX, float maxY) {
        float actualMinX = Float.POSITIVE_INFINITY;
        float actualMinY = Float.POSITIVE_INFINITY;
        float actualMaxX = Float.NEGATIVE_INFINITY;
        float actualMaxY = Float.NEGATIVE_INFINITY;
        for (int i = 0; i < vertices.length; i += 2) {
            actualMinX = Math.min(actualMinX, vertices[i]);
            actualMinY = Math.min(actualMinY, vertices[i + 1]);
            actualMaxX = Math.max(actualMaxX, vertices[i]);
            actualMaxY = Math.max(actualMaxY, vertices[i + 1]);
        }
        // The vertex extent is padded by one unit and then limited to the region. Rounding outward
        // and taking the max with x+1 and y+1 guarantee a rectangle at least one unit wide and
        // tall, even when the padded extent and the region do not overlap.
        float boundMinX = Math.max(actualMinX - 1.0F, minX);
        float boundMinY = Math.max(actualMinY - 1.0F, minY);
        float boundMaxX = Math.min(actualMaxX + 1.0F, maxX);
        float boundMaxY = Math.min(actualMaxY + 1.0F, maxY);
        int x = (int) Math.floor(boundMinX);
        int y = (int) Math.floor(boundMinY);
        int right = Math.max(x + 1, (int) Math.ceil(boundMaxX));
        int bottom = Math.max(y + 1, (int) Math.ceil(boundMaxY));
        return new class_8030(x, y, right - x, bottom - y);
    }

    private static class_11246 state(class_332 drawContext) throws Exception {
        // The cached field is reused only if its declaring class is this context's class or one of
        // its superclasses; otherwise it is looked up again for the new class.
        if (drawContextStateField == null
            || !drawContextStateField.getDeclaringClass().isAssignableFrom(drawContext.getClass())) {
            drawContextStateField = findField(drawContext.getClass(), "field_59826");
        }
        Object value = drawContextStateField.get(drawContext);
        // Any other type, including null, is rejected with an exception instead of being cast.
        if (value instanceof class_11246 state) {
            return state;
        }
        throw new IllegalStateException("DrawContext.state has unexpected type");
    }

    private static Field findField(Class<?> type, String name) throws Exception {
        Class<?> current = type;
        // The search climbs through superclasses but stops before Object, so Object's own fields
        // are never considered.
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
}
