// Stand-in for Mojang's RenderSystem (not the real game): the projection and model-view stack that
// render-type draws (text) use, their scissor box, and the frame flip (buffer swap), where a mixin
// may inject.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import java.util.function.Consumer;
import net.fabricmc.loader.impl.StandInMixins;
import net.minecraft.class_10219;
import net.minecraft.class_10366;
import net.minecraft.class_1041;
import net.minecraft.class_11219;
import org.joml.Matrix4fStack;
import org.lwjgl.glfw.GLFW;

public final class RenderSystem {
    private static final String NAME = "com.mojang.blaze3d.systems.RenderSystem";
    private static final Matrix4fStack MODEL_VIEW = new Matrix4fStack(16);
    private static final class_11219 SCISSOR = new class_11219();
    private static GpuBufferSlice projection;
    private static class_10366 projectionType;
    private static GpuBufferSlice savedProjection;
    private static class_10366 savedProjectionType;
    private static Consumer<class_1041> beforeSwap = window -> { };

    private RenderSystem() {
    }

    public static void setProjectionMatrix(GpuBufferSlice slice, class_10366 type) {
        projection = slice;
        projectionType = type;
    }

    public static GpuBufferSlice getProjectionMatrixBuffer() {
        return projection;
    }

    public static void backupProjectionMatrix() {
        savedProjection = projection;
        savedProjectionType = projectionType;
    }

    public static void restoreProjectionMatrix() {
        projection = savedProjection;
        projectionType = savedProjectionType;
    }

    public static Matrix4fStack getModelViewStack() {
        return MODEL_VIEW;
    }

    public static void enableScissorForRenderTypeDraws(int x, int y, int width, int height) {
        SCISSOR.enable(x, y, width, height);
    }

    public static void disableScissorForRenderTypeDraws() {
        SCISSOR.disable();
    }

    public static class_11219 getScissorStateForRenderTypeDraws() {
        return SCISSOR;
    }

    /** What the client does with the finished frame just before it is shown (the stand-in's `shot`). */
    public static void setBeforeSwap(Consumer<class_1041> action) {
        beforeSwap = action;
    }

    /** Shows the frame drawn into the window's framebuffer and polls the window's events. */
    public static void flipFrame(class_1041 window, class_10219 capturer) {
        if (StandInMixins.fire(NAME, "flipFrame", "HEAD", null, window, capturer)) {
            return;
        }
        beforeSwap.accept(window);
        GLFW.glfwSwapBuffers(window.method_4490());
        GLFW.glfwPollEvents();
        StandInMixins.fire(NAME, "flipFrame", "TAIL", null, window, capturer);
    }
}
