// Stand-in for Minecraft's TextRenderer (not the real game): a 9-pixel GUI font with Minecraft-like
// advances; the stand-in GUI renderer draws its glyphs, and draw (method_27521) buffers them as GL
// quads into an Immediate vertex consumer provider.
package net.minecraft;

import net.minecraft.client.main.Main;
import org.joml.Matrix4f;
import org.joml.Vector3f;

public class class_327 {
    public final int field_2000 = 9;

    public int method_1727(String text) {
        if (text == null) {
            return 0;
        }
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            width += advance(text.charAt(i));
        }
        return width;
    }

    public static int advance(char c) {
        return switch (c) {
            case 'i', '!', '.', ',', ':', ';', '|', '\'' -> 2;
            case 'l', '`' -> 3;
            case 'I', 't', '[', ']', ' ', '(', ')', '{', '}', '"', '*' -> 4;
            case 'f', 'k', '<', '>' -> 5;
            case '@', '~' -> 7;
            default -> 6;
        };
    }

    /**
     * Draws the text at x, y under the matrix; colours with an alpha below 4 count as opaque. The
     * glyphs are drawn when the provider (an Immediate) is drawn.
     */
    public void method_27521(String text, float x, float y, int color, boolean shadow, Matrix4f matrix,
            class_4597 provider, class_6415 layer, int backgroundColor, int light) {
        if (!(provider instanceof class_4597.class_4598 immediate)) {
            throw new IllegalArgumentException("stand-in text draws need an Immediate provider");
        }
        int argb = (color & 0xFC000000) == 0 ? color | 0xFF000000 : color;
        Vector3f origin = matrix.transformPosition(new Vector3f(x, y, 0.0F));
        Main.recordText(origin.x, origin.y, text);
        if (shadow) {
            glyphs(immediate, text, x + 1, y + 1, (argb & 0xFF000000) | ((argb >> 2) & 0x3F3F3F), matrix);
        }
        glyphs(immediate, text, x, y, argb, matrix);
    }

    private static void glyphs(class_4597.class_4598 immediate, String text, float x, float y, int argb, Matrix4f matrix) {
        float pen = x;
        for (int i = 0; i < text.length(); i++) {
            char c = StandInFont.supported(text.charAt(i));
            int advance = advance(c);
            if (c != ' ') {
                float[] xy = {pen, y, pen, y + StandInFont.LINE, pen + advance, y + StandInFont.LINE, pen + advance, y};
                for (int k = 0; k < xy.length; k += 2) {
                    Vector3f p = matrix.transformPosition(new Vector3f(xy[k], xy[k + 1], 0.0F));
                    xy[k] = p.x;
                    xy[k + 1] = p.y;
                }
                immediate.glyph(xy, StandInFont.uv(c), argb);
            }
            pen += advance;
        }
    }

    public enum class_6415 {
        field_33993
    }
}
