// Stand-in for Minecraft's VertexConsumerProvider (not the real game): text glyphs are buffered in
// an Immediate and drawn with GL, under RenderSystem's projection, model-view and scissor, when it
// is drawn.
package net.minecraft;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.systems.RenderSystem;
import net.minecraft.client.main.GlDraw;
import org.joml.Matrix4f;

public interface class_4597 {
    static class_4598 method_22991(class_9799 allocator) {
        return new class_4598(allocator);
    }

    class class_4598 implements class_4597 {
        private final class_9799 allocator;
        private final GlDraw.Batch glyphs = new GlDraw.Batch();

        class_4598(class_9799 allocator) {
            this.allocator = allocator;
        }

        /** Corners in drawing order (top-left, bottom-left, bottom-right, top-right). */
        void glyph(float[] xy, float[] uv, int argb) {
            allocator.capacity();
            glyphs.quad(xy, uv, argb);
        }

        public void method_22993() {
            if (glyphs.vertexCount() == 0) {
                return;
            }
            GpuBufferSlice slice = RenderSystem.getProjectionMatrixBuffer();
            Matrix4f projection = slice == null ? new Matrix4f() : new Matrix4f().set(slice.contents());
            projection.mul(RenderSystem.getModelViewStack());
            class_11219 scissor = RenderSystem.getScissorStateForRenderTypeDraws();
            int[] box = scissor.method_72091()
                    ? new int[]{scissor.method_72092(), scissor.method_72093(), scissor.method_72094(), scissor.method_72095()}
                    : null;
            GlDraw.draw(glyphs, GlDraw.fontTexture(), projection, box);
            glyphs.clear();
        }
    }
}
