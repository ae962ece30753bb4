// Stand-in for Minecraft's ProjectionMatrix2 (not the real game): an orthographic projection of a
// given size, written into a buffer slice for RenderSystem.setProjectionMatrix.
package net.minecraft;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import org.joml.Matrix4f;

public class class_11278 {
    private final float zNear;
    private final float zFar;
    private final boolean invertY;

    public class_11278(String name, float zNear, float zFar, boolean invertY) {
        this.zNear = zNear;
        this.zFar = zFar;
        this.invertY = invertY;
    }

    public GpuBufferSlice method_71092(float width, float height) {
        Matrix4f matrix = new Matrix4f().setOrtho(0.0F, width, invertY ? height : 0.0F, invertY ? 0.0F : height, zNear, zFar);
        return new GpuBufferSlice(matrix.get(new float[16]));
    }
}
