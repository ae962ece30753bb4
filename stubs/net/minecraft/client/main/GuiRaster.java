// Part of the stand-in client (not the real game): the software GUI renderer. It rasterises a
// frame's GuiRenderState with plain Java into an ARGB image: fills, text (glyphs from the stand-in
// font), textured quads from the texture manager, and the quads that queued elements write into a
// vertex consumer; each clipped by its scissor.
package net.minecraft.client.main;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import net.minecraft.StandInFont;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1060;
import net.minecraft.class_11244;
import net.minecraft.class_11246;
import net.minecraft.class_327;
import net.minecraft.class_4588;
import net.minecraft.class_8030;

/**
 * Rasterises a frame's GUI render state into an ARGB int array in plain Java: fills, text runs,
 * textured quads, and elements whose emitted vertices are grouped four at a time into quads. Every
 * shape ends in quad, which scales GUI coordinates by the scale, keeps the pixels whose centres
 * lie inside all four edges (judged against the sign of the shoelace area), interpolates corner
 * colours and texture coordinates over one of two triangles, optionally multiplies in a sampler,
 * and blends the result over the opaque background. The clip fields hold the current scissor in
 * pixels, and clip resets them before each entry is drawn. Drawn strings, including those listed
 * in a texture image and mapped to its on-screen position, are appended to the caller's list as "x
 * y text".
 */
final class GuiRaster {
    private interface Sampler {
        int sample(float u, float v);
    }

    private static final Sampler FONT = (u, v) -> StandInFont.coverage(u, v) << 24 | 0xFFFFFF;

    final int width;
    final int height;
    final int[] pixels;
    private final float scale;
    private int clipLeft;
    private int clipTop;
    private int clipRight;
    private int clipBottom;

    GuiRaster(int width, int height, float scale) {
        this.width = width;
        this.height = height;
        this.scale = scale;
        this.pixels = new int[width * height];
    }

    /** Draws the state over a cleared background; every text drawn is added to texts as "x y string". */
    void render(class_11246 state, class_1060 textures, int background, List<String> texts) {
        java.util.Arrays.fill(pixels, background | 0xFF000000);
        for (Object entry : state.entries()) {
            if (entry instanceof class_11246.Fill fill) {
                clip(fill.scissor());
                quad(fill.xy(), new int[]{fill.argb(), fill.argb(), fill.argb(), fill.argb()}, null, null);
            } else if (entry instanceof class_11246.Text text) {
                clip(text.scissor());
                texts.add(String.format(Locale.ROOT, "%d %d %s", Math.round(text.x()), Math.round(text.y()), text.text()));
                if (text.shadow()) {
                    text(text, text.x() + text.scaleX(), text.y() + text.scaleY(), (text.argb() & 0xFF000000) | ((text.argb() >> 2) & 0x3F3F3F));
                }
                text(text, text.x(), text.y(), text.argb());
            } else if (entry instanceof class_11246.Texture texture) {
                class_1043 source = textures.get(texture.id());
                class_1011 image = source == null || !source.uploaded() ? null : source.method_4525();
                if (image != null) {
                    clip(texture.scissor());
                    float[] xy = texture.xy();
                    for (String drawn : image.texts()) {
                        String[] parts = drawn.split(" ", 3);
                        float u = Float.parseFloat(parts[0]) * scale / image.width();
                        float v = Float.parseFloat(parts[1]) * scale / image.height();
                        float x = xy[0] + (u - texture.u1()) / (texture.u2() - texture.u1()) * (xy[4] - xy[0]);
                        float y = xy[1] + (v - texture.v1()) / (texture.v2() - texture.v1()) * (xy[5] - xy[1]);
                        texts.add(String.format(Locale.ROOT, "%d %d %s", Math.round(x), Math.round(y), parts[2]));
                    }
                    float[] uv = {texture.u1(), texture.v1(), texture.u2(), texture.v1(), texture.u2(), texture.v2(), texture.u1(), texture.v2()};
                    Sampler sampler = (u, v) -> image.getColorArgb(Math.min(image.width() - 1, Math.max(0, (int) (u * image.width()))),
                            Math.min(image.height() - 1, Math.max(0, (int) (v * image.height()))));
                    quad(xy, new int[]{-1, -1, -1, -1}, uv, sampler);
                }
            } else if (entry instanceof class_11244 element) {
                clip(element.comp_4069());
                List<float[]> positions = new ArrayList<>();
                List<Integer> colors = new ArrayList<>();
                element.method_70917(new class_4588() {
                    @Override
                    public class_4588 method_22912(float x, float y, float z) {
                        positions.add(new float[]{x, y});
                        colors.add(0xFFFFFFFF);
                        return this;
                    }

                    @Override
                    public class_4588 method_39415(int argb) {
                        colors.set(colors.size() - 1, argb);
                        return this;
                    }
                });
                for (int i = 0; i + 3 < positions.size(); i += 4) {
                    float[] xy = new float[8];
                    int[] corners = new int[4];
                    for (int k = 0; k < 4; k++) {
                        xy[2 * k] = positions.get(i + k)[0];
                        xy[2 * k + 1] = positions.get(i + k)[1];
                        corners[k] = colors.get(i + k);
                    }
                    quad(xy, corners, null, null);
                }
            }
        }
    }

    private void text(class_11246.Text text, float x, float y, int argb) {
        float pen = x;
        float bottom = y + StandInFont.LINE * text.scaleY();
        for (int i = 0; i < text.text().length(); i++) {
            char c = StandInFont.supported(text.text().charAt(i));
            float right = pen + class_327.advance(c) * text.scaleX();
            if (c != ' ') {
                float[] uv = StandInFont.uv(c);
                quad(new float[]{pen, y, pen, bottom, right, bottom, right, y}, new int[]{argb, argb, argb, argb},
                        new float[]{uv[0], uv[1], uv[0], uv[3], uv[2], uv[3], uv[2], uv[1]}, FONT);
            }
            pen = right;
        }
    }

    private void clip(class_8030 scissor) {
        clipLeft = 0;
        clipTop = 0;
        clipRight = width;
        clipBottom = height;
        if (scissor != null) {
            clipLeft = Math.max(0, Math.round(scissor.comp_1193() * scale));
            clipTop = Math.max(0, Math.round(scissor.comp_1194() * scale));
            clipRight = Math.min(width, Math.round((scissor.comp_1193() + scissor.comp_1195()) * scale));
            clipBottom = Math.min(height, Math.round((scissor.comp_1194() + scissor.comp_1196()) * scale));
        }
    }

    /**
     * A convex quad in GUI coordinates (a triangle when two corners meet), each corner with its
     * colour and texture coordinates; the pixels whose centres lie inside are blended over.
     */
    private void quad(float[] gui, int[] colors, float[] uv, Sampler sampler) {
        float[] p = new float[8];
        for (int i = 0; i < 8; i++) {
            p[i] = gui[i] * scale;
        }
        float area = 0;
        for (int i = 0; i < 4; i++) {
            int j = (i + 1) % 4;
            area += p[2 * i] * p[2 * j + 1] - p[2 * j] * p[2 * i + 1];
        }
        if (Math.abs(area) < 1e-6F) {
            return;
        }
        float sign = Math.signum(area);
        int left = Math.max(clipLeft, (int) Math.floor(Math.min(Math.min(p[0], p[2]), Math.min(p[4], p[6]))));
        int right = Math.min(clipRight, (int) Math.ceil(Math.max(Math.max(p[0], p[2]), Math.max(p[4], p[6]))));
        int top = Math.max(clipTop, (int) Math.floor(Math.min(Math.min(p[1], p[3]), Math.min(p[5], p[7]))));
        int bottom = Math.min(clipBottom, (int) Math.ceil(Math.max(Math.max(p[1], p[3]), Math.max(p[5], p[7]))));
        boolean flat = sampler == null && colors[0] == colors[1] && colors[1] == colors[2] && colors[2] == colors[3];
        for (int y = top; y < bottom; y++) {
            float cy = y + 0.5F;
            for (int x = left; x < right; x++) {
                float cx = x + 0.5F;
                if (!inside(p, cx, cy, sign)) {
                    continue;
                }
                int color;
                if (flat) {
                    color = colors[0];
                } else {
                    float[] w = weights(p, cx, cy, 0, 1, 2);
                    int[] corners = {0, 1, 2};
                    if (w == null || w[0] < 0 || w[1] < 0 || w[2] < 0) {
                        w = weights(p, cx, cy, 0, 2, 3);
                        corners = new int[]{0, 2, 3};
                        if (w == null) {
                            continue;
                        }
                    }
                    color = mix(colors, corners, w);
                    if (sampler != null) {
                        float u = 0;
                        float v = 0;
                        for (int k = 0; k < 3; k++) {
                            u += uv[2 * corners[k]] * w[k];
                            v += uv[2 * corners[k] + 1] * w[k];
                        }
                        color = multiply(color, sampler.sample(u, v));
                    }
                }
                blend(y * width + x, color);
            }
        }
    }

    private static boolean inside(float[] p, float x, float y, float sign) {
        for (int i = 0; i < 4; i++) {
            int j = (i + 1) % 4;
            float edge = (p[2 * j] - p[2 * i]) * (y - p[2 * i + 1]) - (p[2 * j + 1] - p[2 * i + 1]) * (x - p[2 * i]);
            if (edge * sign < 0) {
                return false;
            }
        }
        return true;
    }

    private static float[] weights(float[] p, float x, float y, int a, int b, int c) {
        float ax = p[2 * a], ay = p[2 * a + 1], bx = p[2 * b], by = p[2 * b + 1], cx = p[2 * c], cy = p[2 * c + 1];
        float det = (by - cy) * (ax - cx) + (cx - bx) * (ay - cy);
        if (Math.abs(det) < 1e-9F) {
            return null;
        }
        float wa = ((by - cy) * (x - cx) + (cx - bx) * (y - cy)) / det;
        float wb = ((cy - ay) * (x - cx) + (ax - cx) * (y - cy)) / det;
        return new float[]{wa, wb, 1 - wa - wb};
    }

    private static int mix(int[] colors, int[] corners, float[] w) {
        float a = 0, r = 0, g = 0, b = 0;
        for (int k = 0; k < 3; k++) {
            int c = colors[corners[k]];
            a += (c >>> 24) * w[k];
            r += (c >> 16 & 255) * w[k];
            g += (c >> 8 & 255) * w[k];
            b += (c & 255) * w[k];
        }
        return channel(a) << 24 | channel(r) << 16 | channel(g) << 8 | channel(b);
    }

    private static int channel(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }

    private static int multiply(int x, int y) {
        int a = (x >>> 24) * (y >>> 24) / 255;
        int r = (x >> 16 & 255) * (y >> 16 & 255) / 255;
        int g = (x >> 8 & 255) * (y >> 8 & 255) / 255;
        int b = (x & 255) * (y & 255) / 255;
        return a << 24 | r << 16 | g << 8 | b;
    }

    private void blend(int index, int color) {
        int a = color >>> 24;
        if (a == 0) {
            return;
        }
        int dst = pixels[index];
        int r = ((color >> 16 & 255) * a + (dst >> 16 & 255) * (255 - a)) / 255;
        int g = ((color >> 8 & 255) * a + (dst >> 8 & 255) * (255 - a)) / 255;
        int b = ((color & 255) * a + (dst & 255) * (255 - a)) / 255;
        pixels[index] = 0xFF000000 | r << 16 | g << 8 | b;
    }
}
