// Part of the stand-in client (not the real game): one small GL 3.3 core program that draws
// coloured, textured triangles. It shows the software GUI raster in the window and draws text
// glyphs; each draw puts back the GL state it changes.
package net.minecraft.client.main;

import static org.lwjgl.opengl.GL33C.*;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import net.minecraft.StandInFont;
import org.joml.Matrix4f;

/**
 * Builds the shader program, vertex array and buffer on the first draw and keeps them in static
 * fields, so every call must run on the thread that owns the GL context. Batch packs 20-byte
 * vertices: two position floats, two texture floats and four colour bytes reordered so the
 * normalised attribute reads red, green, blue, alpha. Each quad becomes two triangles of six
 * vertices, and the direct buffer doubles when it is full. showImage reuses one screen texture
 * while the size stays the same and recreates it otherwise. readPixels flips GL's bottom-up rows
 * into top-down order.
 */
public final class GlDraw {
    private static final String VERTEX = "#version 330 core\n"
            + "layout(location = 0) in vec2 Position;\nlayout(location = 1) in vec2 UV;\nlayout(location = 2) in vec4 Color;\n"
            + "uniform mat4 Projection;\nout vec2 uv;\nout vec4 color;\n"
            + "void main() { gl_Position = Projection * vec4(Position, 0.0, 1.0); uv = UV; color = Color; }\n";
    private static final String FRAGMENT = "#version 330 core\n"
            + "uniform sampler2D Sampler;\nin vec2 uv;\nin vec4 color;\nout vec4 fragColor;\n"
            + "void main() { fragColor = texture(Sampler, uv) * color; }\n";
    private static int program;
    private static int vao;
    private static int vbo;
    private static int projectionUniform;
    private static int fontTexture;
    private static int screenTexture;
    private static int screenWidth;
    private static int screenHeight;

    private GlDraw() {
    }

    /** Vertices of triangles: x, y, u, v and an ARGB colour each. */
    public static final class Batch {
        private ByteBuffer data = ByteBuffer.allocateDirect(20 * 600).order(ByteOrder.nativeOrder());
        private int vertices;

        /** Corners in drawing order (top-left, bottom-left, bottom-right, top-right); uv = u0, v0, u1, v1. */
        public void quad(float[] xy, float[] uv, int argb) {
            vertex(xy[0], xy[1], uv[0], uv[1], argb);
            vertex(xy[2], xy[3], uv[0], uv[3], argb);
            vertex(xy[4], xy[5], uv[2], uv[3], argb);
            vertex(xy[0], xy[1], uv[0], uv[1], argb);
            vertex(xy[4], xy[5], uv[2], uv[3], argb);
            vertex(xy[6], xy[7], uv[2], uv[1], argb);
        }

        private void vertex(float x, float y, float u, float v, int argb) {
            if (data.remaining() < 20) {
                ByteBuffer bigger = ByteBuffer.allocateDirect(data.capacity() * 2).order(ByteOrder.nativeOrder());
                data.flip();
                bigger.put(data);
                data = bigger;
            }
            data.putFloat(x).putFloat(y).putFloat(u).putFloat(v);
            data.put((byte) (argb >> 16)).put((byte) (argb >> 8)).put((byte) argb).put((byte) (argb >>> 24));
            vertices++;
        }

        public int vertexCount() {
            return vertices;
        }

        public void clear() {
            data.clear();
            vertices = 0;
        }
    }

    public static int fontTexture() {
        if (fontTexture == 0) {
            java.awt.image.BufferedImage atlas = StandInFont.atlas();
            int[] pixels = atlas.getRGB(0, 0, atlas.getWidth(), atlas.getHeight(), null, 0, atlas.getWidth());
            fontTexture = upload(0, atlas.getWidth(), atlas.getHeight(), pixels, GL_LINEAR);
        }
        return fontTexture;
    }

    /** Shows an ARGB image (rows top-down) over the whole viewport of the bound framebuffer. */
    public static void showImage(int[] argb, int width, int height) {
        if (screenTexture == 0 || screenWidth != width || screenHeight != height) {
            if (screenTexture != 0) {
                glDeleteTextures(screenTexture);
            }
            screenTexture = upload(0, width, height, argb, GL_NEAREST);
            screenWidth = width;
            screenHeight = height;
        } else {
            upload(screenTexture, width, height, argb, GL_NEAREST);
        }
        Batch batch = new Batch();
        batch.quad(new float[]{0, 0, 0, height, width, height, width, 0}, new float[]{0, 0, 1, 1}, 0xFFFFFFFF);
        boolean blend = glIsEnabled(GL_BLEND);
        glDisable(GL_BLEND);
        draw(batch, screenTexture, new Matrix4f().setOrtho(0, width, height, 0, -1, 1), null);
        if (blend) {
            glEnable(GL_BLEND);
        }
    }

    /** The bound read framebuffer's pixels as ARGB, rows top-down. */
    public static int[] readPixels(int width, int height) {
        int[] bottomUp = new int[width * height];
        glPixelStorei(GL_PACK_ALIGNMENT, 4);
        glReadPixels(0, 0, width, height, GL_BGRA, GL_UNSIGNED_INT_8_8_8_8_REV, bottomUp);
        int[] rows = new int[bottomUp.length];
        for (int y = 0; y < height; y++) {
            System.arraycopy(bottomUp, (height - 1 - y) * width, rows, y * width, width);
        }
        return rows;
    }

    /** Draws the batch's triangles with the texture, blended, clipped to the scissor box (x, y, w, h) if given. */
    public static void draw(Batch batch, int texture, Matrix4f projection, int[] scissor) {
        ensureProgram();
        int oldProgram = glGetInteger(GL_CURRENT_PROGRAM);
        int oldVao = glGetInteger(GL_VERTEX_ARRAY_BINDING);
        int oldBuffer = glGetInteger(GL_ARRAY_BUFFER_BINDING);
        int oldUnit = glGetInteger(GL_ACTIVE_TEXTURE);
        glActiveTexture(GL_TEXTURE0);
        int oldTexture = glGetInteger(GL_TEXTURE_BINDING_2D);
        int[] oldBlend = {glGetInteger(GL_BLEND_SRC_RGB), glGetInteger(GL_BLEND_DST_RGB), glGetInteger(GL_BLEND_SRC_ALPHA), glGetInteger(GL_BLEND_DST_ALPHA)};
        boolean oldScissor = glIsEnabled(GL_SCISSOR_TEST);
        int[] oldBox = new int[4];
        glGetIntegerv(GL_SCISSOR_BOX, oldBox);
        try {
            glUseProgram(program);
            glUniformMatrix4fv(projectionUniform, false, projection.get(new float[16]));
            glUniform1i(glGetUniformLocation(program, "Sampler"), 0);
            glBindTexture(GL_TEXTURE_2D, texture);
            glBindVertexArray(vao);
            glBindBuffer(GL_ARRAY_BUFFER, vbo);
            ByteBuffer data = batch.data.duplicate();
            data.flip();
            glBufferData(GL_ARRAY_BUFFER, data, GL_STREAM_DRAW);
            glBlendFuncSeparate(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA, GL_ONE, GL_ONE_MINUS_SRC_ALPHA);
            if (scissor != null) {
                glEnable(GL_SCISSOR_TEST);
                glScissor(scissor[0], scissor[1], scissor[2], scissor[3]);
            } else {
                glDisable(GL_SCISSOR_TEST);
            }
            glDrawArrays(GL_TRIANGLES, 0, batch.vertices);
        } finally {
            glUseProgram(oldProgram);
            glBindVertexArray(oldVao);
            glBindBuffer(GL_ARRAY_BUFFER, oldBuffer);
            glBindTexture(GL_TEXTURE_2D, oldTexture);
            glActiveTexture(oldUnit);
            glBlendFuncSeparate(oldBlend[0], oldBlend[1], oldBlend[2], oldBlend[3]);
            glScissor(oldBox[0], oldBox[1], oldBox[2], oldBox[3]);
            if (oldScissor) {
                glEnable(GL_SCISSOR_TEST);
            } else {
                glDisable(GL_SCISSOR_TEST);
            }
        }
    }

    private static int upload(int texture, int width, int height, int[] argb, int filter) {
        int oldTexture = glGetInteger(GL_TEXTURE_BINDING_2D);
        glPixelStorei(GL_UNPACK_ALIGNMENT, 4);
        glPixelStorei(GL_UNPACK_ROW_LENGTH, 0);
        if (texture == 0) {
            texture = glGenTextures();
            glBindTexture(GL_TEXTURE_2D, texture);
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, filter);
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, filter);
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
            glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA8, width, height, 0, GL_BGRA, GL_UNSIGNED_INT_8_8_8_8_REV, argb);
        } else {
            glBindTexture(GL_TEXTURE_2D, texture);
            glTexSubImage2D(GL_TEXTURE_2D, 0, 0, 0, width, height, GL_BGRA, GL_UNSIGNED_INT_8_8_8_8_REV, argb);
        }
        glBindTexture(GL_TEXTURE_2D, oldTexture);
        return texture;
    }

    private static void ensureProgram() {
        if (program != 0) {
            return;
        }
        int shaderProgram = glCreateProgram();
        for (int type : new int[]{GL_VERTEX_SHADER, GL_FRAGMENT_SHADER}) {
            int shader = glCreateShader(type);
            glShaderSource(shader, type == GL_VERTEX_SHADER ? VERTEX : FRAGMENT);
            glCompileShader(shader);
            if (glGetShaderi(shader, GL_COMPILE_STATUS) == GL_FALSE) {
                throw new IllegalStateException("stand-in shader: " + glGetShaderInfoLog(shader));
            }
            glAttachShader(shaderProgram, shader);
        }
        glLinkProgram(shaderProgram);
        if (glGetProgrami(shaderProgram, GL_LINK_STATUS) == GL_FALSE) {
            throw new IllegalStateException("stand-in program: " + glGetProgramInfoLog(shaderProgram));
        }
        int oldVao = glGetInteger(GL_VERTEX_ARRAY_BINDING);
        int oldBuffer = glGetInteger(GL_ARRAY_BUFFER_BINDING);
        vao = glGenVertexArrays();
        vbo = glGenBuffers();
        glBindVertexArray(vao);
        glBindBuffer(GL_ARRAY_BUFFER, vbo);
        glEnableVertexAttribArray(0);
        glVertexAttribPointer(0, 2, GL_FLOAT, false, 20, 0);
        glEnableVertexAttribArray(1);
        glVertexAttribPointer(1, 2, GL_FLOAT, false, 20, 8);
        glEnableVertexAttribArray(2);
        glVertexAttribPointer(2, 4, GL_UNSIGNED_BYTE, true, 20, 16);
        glBindVertexArray(oldVao);
        glBindBuffer(GL_ARRAY_BUFFER, oldBuffer);
        projectionUniform = glGetUniformLocation(shaderProgram, "Projection");
        program = shaderProgram;
    }
}
