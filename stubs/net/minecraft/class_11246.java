// Stand-in for Minecraft's GuiRenderState (not the real game): everything a frame's GUI submits,
// in submission order: the elements that write their own vertices, and the fills, texts and
// textured quads of the draw context.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_11246 {
    private final List<Object> entries = new ArrayList<>();

    public void method_70919(class_11244 element) {
        entries.add(element);
    }

    void add(Object entry) {
        entries.add(entry);
    }

    public List<Object> entries() {
        return entries;
    }

    /** A solid quad, corners already transformed into GUI coordinates, clipped by scissor (may be null). */
    public record Fill(float[] xy, int argb, class_8030 scissor) {
    }

    /** A text drawn at x, y in GUI coordinates, scaled by the pose, clipped by scissor (may be null). */
    public record Text(String text, float x, float y, float scaleX, float scaleY, int argb, boolean shadow, class_8030 scissor) {
    }

    /** A texture region drawn into a transformed quad. */
    public record Texture(class_2960 id, float[] xy, float u1, float u2, float v1, float v2, class_8030 scissor) {
    }
}
