// Part of the stand-in game (not the real game): the GUI font's glyphs. Each is java.awt's
// SansSerif fitted into the advance class_327 gives it (9 px line, baseline at 7), drawn white into
// one atlas at twice the GUI resolution; the software GUI raster samples it and GL text draws it.
package net.minecraft;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

public final class StandInFont {
    public static final int LINE = 9;
    private static final int SCALE = 2;
    private static final int CELL_W = 8;
    private static final int COLUMNS = 16;
    private static final int FIRST = 32;
    private static final int LAST = 255;
    /** Characters past Latin-1 that the GUI draws. */
    private static final String EXTRA = "\u2190\u2191\u2192\u2193\u2026";
    private static BufferedImage atlas;
    private static int[] alpha;

    private StandInFont() {
    }

    public static synchronized BufferedImage atlas() {
        if (atlas == null) {
            int rows = (LAST - FIRST + EXTRA.length() + COLUMNS) / COLUMNS;
            atlas = new BufferedImage(COLUMNS * CELL_W * SCALE, rows * LINE * SCALE, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = atlas.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
            g.setColor(java.awt.Color.WHITE);
            Font font = new Font(Font.SANS_SERIF, Font.PLAIN, 19);
            for (int i = 1; i <= LAST - FIRST + EXTRA.length(); i++) {
                char c = i <= LAST - FIRST ? (char) (FIRST + i) : EXTRA.charAt(i - (LAST - FIRST) - 1);
                String glyph = String.valueOf(c);
                Rectangle2D ink = font.createGlyphVector(g.getFontRenderContext(), glyph).getVisualBounds();
                if (ink.getWidth() <= 0) {
                    continue;
                }
                int index = index(c);
                float target = (class_327.advance(c) - 1) * SCALE;
                float sx = (float) Math.min(1.0, target / ink.getWidth());
                double x = (index % COLUMNS) * CELL_W * SCALE + (target - ink.getWidth() * sx) / 2 - ink.getX() * sx;
                double y = (index / COLUMNS) * LINE * SCALE + 7 * SCALE;
                AffineTransform saved = g.getTransform();
                g.translate(x, y);
                g.scale(sx, 1.0);
                g.setFont(font);
                g.drawString(glyph, 0, 0);
                g.setTransform(saved);
            }
            g.dispose();
            alpha = new int[atlas.getWidth() * atlas.getHeight()];
            for (int i = 0; i < alpha.length; i++) {
                alpha[i] = atlas.getRGB(i % atlas.getWidth(), i / atlas.getWidth()) >>> 24;
            }
        }
        return atlas;
    }

    public static char supported(char c) {
        // Characters beyond Latin-1 and EXTRA become '?' here; the game's font covers much more of
        // Unicode and draws a box for a glyph it lacks.
        return (c < FIRST || c > LAST) && EXTRA.indexOf(c) < 0 ? '?' : c;
    }

    private static int index(char c) {
        return c <= LAST ? c - FIRST : LAST - FIRST + 1 + EXTRA.indexOf(c);
    }

    /** u0, v0, u1, v1 of the character's cell, one advance wide and a line high. */
    public static float[] uv(char c) {
        BufferedImage image = atlas();
        int index = index(supported(c));
        float u0 = (index % COLUMNS) * CELL_W * SCALE / (float) image.getWidth();
        float v0 = (index / COLUMNS) * LINE * SCALE / (float) image.getHeight();
        return new float[]{u0, v0, u0 + class_327.advance(c) * SCALE / (float) image.getWidth(), v0 + LINE * SCALE / (float) image.getHeight()};
    }

    /** The atlas coverage at u, v, bilinear, 0..255. */
    public static int coverage(float u, float v) {
        BufferedImage image = atlas();
        int w = image.getWidth();
        int h = image.getHeight();
        float x = u * w - 0.5F;
        float y = v * h - 0.5F;
        int x0 = (int) Math.floor(x);
        int y0 = (int) Math.floor(y);
        float fx = x - x0;
        float fy = y - y0;
        float top = at(x0, y0, w, h) * (1 - fx) + at(x0 + 1, y0, w, h) * fx;
        float bottom = at(x0, y0 + 1, w, h) * (1 - fx) + at(x0 + 1, y0 + 1, w, h) * fx;
        return Math.round(top * (1 - fy) + bottom * fy);
    }

    private static int at(int x, int y, int w, int h) {
        return x < 0 || y < 0 || x >= w || y >= h ? 0 : alpha[y * w + x];
    }
}
