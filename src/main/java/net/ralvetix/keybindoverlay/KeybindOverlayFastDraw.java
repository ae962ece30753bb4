/*
 * Draws rounded rectangles, filled or as a one-pixel outline, into a draw context. Opaque shapes
 * within an area cap are drawn from a texture that is rendered once per size, radius, color and
 * outline flag, then reused. Any other shape, or any texture failure, falls back to runs of plain
 * rectangle fills built from the same inset math. Textures live in an access-ordered map capped at
 * 384 entries and behind an external lookup cache, and an evicted texture is removed from both.
 * The text, saturation square and hue slider entry points hand their work to the render hooks.
 */
package net.ralvetix.keybindoverlay;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.ralvetix.keybindoverlay.render.KeybindOverlayRenderHooks;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1060;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

public final class KeybindOverlayFastDraw {
    private KeybindOverlayFastDraw() {
    }

    /**
     * Reflective handles, looked up on first use and then reused for every later panel object.
     */
    private static Method drawPanelMethod;
    private static Field paletteField;
    private static Field accentBorderSoftField;
    private static Method reflectDrawTextMethod;
    private static Class<?> reflectDrawTextParamType;
    /**
     * -1 means no saturation row is cached yet; the width and hue bits together key the single
     * cached row.
     */
    private static int cachedSatWidth = -1;
    private static int cachedSatHueBits = 0;
    private static int[] cachedSatTopColors;

    private static final int PANEL_TEXTURE_CACHE_LIMIT = 384;
    /**
     * Width times height must not exceed this for a texture to be built, so a 512x512 panel just
     * fits.
     */
    private static final int PANEL_TEXTURE_MAX_AREA = 262144;
    // Access-ordered, so the least recently used texture is evicted first.
    private static final LinkedHashMap<String, PanelTexture> PANEL_TEXTURES =
            new LinkedHashMap<String, PanelTexture>(128, 0.75F, true);

    /**
     * Fills a rounded rectangle: it clamps the radius, then uses a plain fill, a cached texture or
     * the row-run fallback, in that order of preference.
     */
    public static void drawRoundedFillCached(
            class_332 context,
            int x,
            int y,
            int width,
            int height,
            int color,
            int radius
    ) {
        if (context == null || width <= 0 || height <= 0) return;
        // An alpha byte of zero means nothing would be visible, so no work is done.
        if (((color >>> 24) & 0xFF) == 0) return;

        // The radius is clamped to half the shorter side, e.g. width 40, height 10, radius 8 gives
        // 5.
        radius = Math.max(0, Math.min(radius, Math.min(width, height) / 2));
        // A radius of 0 or 1 has no visible rounding, so one plain fill is enough.
        if (radius <= 1) {
            safeFill(context, x, y, width, height, color);
            return;
        }

        // Only fully opaque colors use textures, so translucent colors always take the fill path.
        if (canUsePanelTexture(width, height, color)) {
            try {
                PanelTexture texture = panelTexture(width, height, color, radius, false);
                if (texture != null && texture.id != null) {
                    // The full 0..1 UV range maps the whole texture once onto the target
                    // rectangle.
                    context.method_70845(texture.id, x, y, x + width, y + height, 0.0F, 1.0F, 0.0F, 1.0F);
                    return;
                }
            } catch (Throwable ignored) {
            }
        }

        // Reached when the texture path is not allowed, returns null or throws.
        fallbackRoundedFill(context, x, y, width, height, color, radius);
    }

    /**
     * Draws a one-pixel rounded outline with the same clamp and the same texture-or-fallback
     * choice as the filled version.
     */
    public static void drawRoundedOutlineCached(
            class_332 context,
            int x,
            int y,
            int width,
            int height,
            int color,
            int radius
    ) {
        if (context == null || width <= 0 || height <= 0) return;
        if (((color >>> 24) & 0xFF) == 0) return;

        radius = Math.max(0, Math.min(radius, Math.min(width, height) / 2));
        if (radius <= 1) {
            // With no rounding the outline is four one-pixel edges; the corner pixels are covered
            // by two edges each.
            safeFill(context, x, y, width, 1, color);
            safeFill(context, x, y + height - 1, width, 1, color);
            safeFill(context, x, y, 1, height, color);
            safeFill(context, x + width - 1, y, 1, height, color);
            return;
        }

        if (canUsePanelTexture(width, height, color)) {
            try {
                PanelTexture texture = panelTexture(width, height, color, radius, true);
                if (texture != null && texture.id != null) {
                    context.method_70845(texture.id, x, y, x + width, y + height, 0.0F, 1.0F, 0.0F, 1.0F);
                    return;
                }
            } catch (Throwable ignored) {
            }
        }

        fallbackRoundedOutline(context, x, y, width, height, color, radius);
    }

    private static boolean canUsePanelTexture(int width, int height, int color) {
        return ((color >>> 24) & 0xFF) == 0xFF
                && width > 0
                && height > 0
                && (long) width * (long) height <= PANEL_TEXTURE_MAX_AREA;
    }

    /**
     * Resolves a texture in three steps: the external lookup cache, then the string-keyed map,
     * then creating a new one; hits from the map are fed back into the lookup cache.
     */
    private static PanelTexture panelTexture(int width, int height, int color, int radius, boolean outline) {
        Object lookupHit = KeybindOverlayPanelLookupCache.lookup(width, height, color, radius, outline);
        if (lookupHit != null) {
            return (PanelTexture) lookupHit;
        }

        // Every parameter is in the key, so e.g. a white 40x10 fill with radius 5 becomes
        // "40x10:5:-1:false" and its outline gets a separate entry.
        String key = width + "x" + height + ":" + radius + ":" + color + ":" + outline;
        PanelTexture cached = PANEL_TEXTURES.get(key);
        if (cached != null) {
            return (PanelTexture) KeybindOverlayPanelLookupCache.remember(width, height, color, radius, outline, cached);
        }

        PanelTexture created = makePanelTexture(width, height, color, radius, outline);
        if (created == null) return null;

        // The new entry is the most recently used, so the trim that follows evicts older textures
        // and never the one just added.
        PANEL_TEXTURES.put(key, created);
        trimPanelTextureCache();
        return (PanelTexture) KeybindOverlayPanelLookupCache.remember(width, height, color, radius, outline, created);
    }

    /**
     * Builds a texture: it fills the texture's image, calls method_4524, then registers it with
     * the client's texture manager to get an id; returns null on any failure.
     */
    private static PanelTexture makePanelTexture(int width, int height, int color, int radius, boolean outline) {
        try {
            class_1043 texture = new class_1043("keybind_overlay_panel", width, height, false);

            class_1011 pixels = texture.method_4525();
            if (pixels == null) {
                // Every early return closes the texture so an unregistered one is not left open.
                closeQuietly(texture);
                return null;
            }

            if (outline) {
                writeOutlinePixels(pixels, width, height, color, radius);
            } else {
                writeFillPixels(pixels, width, height, color, radius);
            }

            texture.method_4524();

            class_310 client = class_310.method_1551();
            if (client == null) {
                closeQuietly(texture);
                return null;
            }

            class_1060 textureManager = client.method_1531();
            if (textureManager == null) {
                closeQuietly(texture);
                return null;
            }

            class_2960 id = textureManager.method_4617("keybind_overlay_panel", texture);
            return new PanelTexture(id, texture);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Writes fill pixels row by row: rows in the top or bottom radius band are inset on both
     * sides, and middle rows span the full width. For height 10, radius 5, rows 0-4 use the top
     * inset and rows 5-9 the bottom inset.
     */
    private static void writeFillPixels(class_1011 image, int width, int height, int color, int radius) {
        int topEnd = Math.min(radius, height);
        int bottomStart = Math.max(radius, height - radius);

        for (int py = 0; py < height; py++) {
            int inset = 0;
            if (py < topEnd) {
                inset = roundedFillInset(radius, py, true);
            } else if (py >= bottomStart) {
                inset = roundedFillInset(radius, py - bottomStart, false);
            }

            int left = Math.max(0, inset);
            // right is width minus the inset, so the row is symmetric about the center.
            int right = Math.min(width, width - inset);
            for (int px = left; px < right; px++) {
                image.method_61941(px, py, color);
            }
        }
    }

    /**
     * Draws the four straight edges between the corners, then places one pixel per corner row,
     * mirrored into all four corners.
     */
    private static void writeOutlinePixels(class_1011 image, int width, int height, int color, int radius) {
        fillImageRect(image, width, height, radius, 0, Math.max(0, width - radius * 2), 1, color);
        fillImageRect(image, width, height, radius, height - 1, Math.max(0, width - radius * 2), 1, color);
        fillImageRect(image, width, height, 0, radius, 1, Math.max(0, height - radius * 2), color);
        fillImageRect(image, width, height, width - 1, radius, 1, Math.max(0, height - radius * 2), color);

        int cornerSize = Math.min(radius, height);
        for (int py = 0; py < cornerSize; py++) {
            int inset = roundedOutlineInset(radius, py);
            // setImagePixel drops any mirrored coordinate that falls outside the image.
            setImagePixel(image, width, height, inset, py, color);
            setImagePixel(image, width, height, width - inset - 1, py, color);
            setImagePixel(image, width, height, inset, height - py - 1, color);
            setImagePixel(image, width, height, width - inset - 1, height - py - 1, color);
        }
    }

    /**
     * Same shape as writeFillPixels, but consecutive rows that share an inset are merged into one
     * fill call to cut the number of draws.
     */
    private static void fallbackRoundedFill(
            class_332 context,
            int x,
            int y,
            int width,
            int height,
            int color,
            int radius
    ) {
        int topEnd = Math.min(radius, height);
        int py = 0;
        while (py < topEnd) {
            int inset = roundedFillInset(radius, py, true);

            int run = py + 1;
            while (run < topEnd && roundedFillInset(radius, run, true) == inset) {
                run++;
            }

            int w = width - inset * 2;
            if (w > 0) {
                safeFill(context, x + inset, y + py, w, run - py, color);
            }

            py = run;
        }

        // The middle band spans the full width from y+radius; it is skipped when the two corner
        // bands already meet.
        int middleY = y + radius;
        int middleH = height - radius * 2;
        if (middleH > 0) {
            safeFill(context, x, middleY, width, middleH, color);
        }

        int bottomStart = Math.max(radius, height - radius);
        int bottomHeight = Math.max(0, height - bottomStart);
        py = 0;
        while (py < bottomHeight) {
            int inset = roundedFillInset(radius, py, false);

            int run = py + 1;
            while (run < bottomHeight && roundedFillInset(radius, run, false) == inset) {
                run++;
            }

            int w = width - inset * 2;
            if (w > 0) {
                safeFill(context, x + inset, y + bottomStart + py, w, run - py, color);
            }

            py = run;
        }
    }

    /**
     * Fill-based twin of writeOutlinePixels; corner rows that share an inset become one vertical
     * run per corner.
     */
    private static void fallbackRoundedOutline(
            class_332 context,
            int x,
            int y,
            int width,
            int height,
            int color,
            int radius
    ) {
        safeFill(context, x + radius, y, Math.max(0, width - radius * 2), 1, color);
        safeFill(context, x + radius, y + height - 1, Math.max(0, width - radius * 2), 1, color);
        safeFill(context, x, y + radius, 1, Math.max(0, height - radius * 2), color);
        safeFill(context, x + width - 1, y + radius, 1, Math.max(0, height - radius * 2), color);

        int cornerSize = Math.min(radius, height);
        int py = 0;
        while (py < cornerSize) {
            int inset = roundedOutlineInset(radius, py);

            int run = py + 1;
            while (run < cornerSize && roundedOutlineInset(radius, run) == inset) {
                run++;
            }

            int h = run - py;
            int leftX = x + inset;
            int rightX = x + width - inset - 1;

            safeFill(context, leftX, y + py, 1, h, color);
            safeFill(context, rightX, y + py, 1, h, color);
            // Bottom corners mirror the top run, so rows py..run-1 map to height-run..height-py-1.
            safeFill(context, leftX, y + height - run, 1, h, color);
            safeFill(context, rightX, y + height - run, 1, h, color);

            py = run;
        }
    }

    /**
     * Gives how many pixels to leave out at the row's edge, found from the circle height at the
     * row center. With radius 5 the top rows 0..4 give 3, 2, 1, 1, 1 (row 0: dy=4.5,
     * sqrt(4.75)≈2.18, ceil(2.82)=3); bottom rows run the same values in reverse.
     */
    private static int roundedFillInset(int radius, int localY, boolean top) {
        double dy = top ? radius - localY - 0.5D : localY + 0.5D;
        return (int) Math.ceil(radius - Math.sqrt(Math.max(0.0D, radius * radius - dy * dy)));
    }

    /**
     * Like roundedFillInset, but it rounds down so the outline pixel lies on the curve. With
     * radius 5, row 0 gives 2 and row 4 gives 0, which meets the straight edge at column 0.
     */
    private static int roundedOutlineInset(int radius, int py) {
        double dy = radius - py - 0.5D;
        return (int) Math.floor(radius - Math.sqrt(Math.max(0.0D, radius * radius - dy * dy)));
    }

    /**
     * Turns width and height into corner coordinates and skips empty rectangles.
     */
    private static void safeFill(class_332 context, int x, int y, int width, int height, int color) {
        if (width <= 0 || height <= 0) return;
        context.method_25294(x, y, x + width, y + height, color);
    }

    private static void fillImageRect(
            class_1011 image,
            int imageWidth,
            int imageHeight,
            int x,
            int y,
            int width,
            int height,
            int color
    ) {
        // Clips the rectangle to the image bounds so out-of-range writes are never attempted.
        int x2 = Math.min(imageWidth, x + Math.max(0, width));
        int y2 = Math.min(imageHeight, y + Math.max(0, height));
        for (int py = Math.max(0, y); py < y2; py++) {
            for (int px = Math.max(0, x); px < x2; px++) {
                image.method_61941(px, py, color);
            }
        }
    }

    private static void setImagePixel(class_1011 image, int width, int height, int x, int y, int color) {
        if (x < 0 || y < 0 || x >= width || y >= height) return;
        image.method_61941(x, y, color);
    }

    /**
     * The map is access-ordered, so the iterator's first entry is the least recently used texture.
     */
    private static void trimPanelTextureCache() {
        while (PANEL_TEXTURES.size() > PANEL_TEXTURE_CACHE_LIMIT) {
            Iterator<Map.Entry<String, PanelTexture>> iterator = PANEL_TEXTURES.entrySet().iterator();
            if (!iterator.hasNext()) return;

            PanelTexture oldest = iterator.next().getValue();
            iterator.remove();
            destroyTexture(oldest);
        }
    }

    /**
     * The lookup cache is invalidated first, even for null, so it never returns an evicted
     * texture. When the client and texture manager are available, method_4615 is given the id and
     * the direct close is skipped; the texture is closed directly only otherwise or after an
     * exception.
     */
    private static void destroyTexture(PanelTexture texture) {
        KeybindOverlayPanelLookupCache.invalidate(texture);

        if (texture == null) return;

        try {
            class_310 client = class_310.method_1551();
            if (client != null && texture.id != null) {
                class_1060 textureManager = client.method_1531();
                if (textureManager != null) {
                    textureManager.method_4615(texture.id);
                    return;
                }
            }
        } catch (Throwable ignored) {
        }

        closeQuietly(texture.texture);
    }

    private static void closeQuietly(AutoCloseable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Pairs the registered id used for drawing with the backing texture, which is closed directly
     * when no texture manager is available.
     */
    private static final class PanelTexture {
        final class_2960 id;
        final class_1043 texture;

        PanelTexture(class_2960 id, class_1043 texture) {
            this.id = id;
            this.texture = texture;
        }
    }

    /**
     * Returns the first method with six parameters: one that accepts the text renderer, then
     * String or class_2561, three ints and a boolean; returns null if none matches.
     */
    private static Method findDrawTextMethod(Method[] methods, Class<?> textRendererClass) {
        for (Method method : methods) {
            Class<?>[] params = method.getParameterTypes();
            if (params.length != 6) continue;

            if (!params[0].isAssignableFrom(textRendererClass)) continue;
            if (params[2] != int.class || params[3] != int.class || params[4] != int.class || params[5] != boolean.class)
                continue;

            if (params[1] == String.class || params[1].getName().equals("net.minecraft.class_2561")) {
                return method;
            }
        }

        return null;
    }

    /**
     * Single-entry cache of one row of opaque colors at value 1, with saturation from 0 to 1
     * across the width. The hue is compared by its exact float bits. Width 5 gives saturations 0,
     * 0.25, 0.5, 0.75, 1; width 1 uses denominator 1 and gives only 0.
     */
    private static int[] cachedSaturationTopColors(int width, float hue) {
        int hueBits = Float.floatToIntBits(hue);
        int[] cached = cachedSatTopColors;

        if (cached != null && cachedSatWidth == width && cachedSatHueBits == hueBits) {
            return cached;
        }

        int[] next = new int[width];

        float denominator = Math.max(1.0F, width - 1.0F);
        for (int px = 0; px < width; px++) {
            float saturation = px / denominator;
            next[px] = 0xFF000000 | hsvToRgb(hue, saturation, 1.0F);
        }

        cachedSatWidth = width;
        cachedSatHueBits = hueBits;
        cachedSatTopColors = next;

        return next;
    }

    /**
     * Calls the panel's private eight-argument drawPanel by reflection, passing 0, the soft accent
     * border color and 4 as the last three ints; any failure is ignored.
     */
    private static void drawOriginalBorder(Object panel, class_332 context, int x, int y, int width, int height) {
        try {
            if (panel == null || context == null) return;

            if (drawPanelMethod == null) {
                Method method = panel.getClass().getDeclaredMethod(
                        "drawPanel",
                        class_332.class,
                        int.class,
                        int.class,
                        int.class,
                        int.class,
                        int.class,
                        int.class,
                        int.class
                );
                method.setAccessible(true);
                drawPanelMethod = method;
            }

            int border = getAccentBorderSoft(panel);
            drawPanelMethod.invoke(panel, context, x, y, width, height, 0, border, 4);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Reads palette.accentBorderSoft from the panel by reflection, caching both fields after the
     * first lookup, and gives 0 when the palette is null.
     */
    private static int getAccentBorderSoft(Object panel) throws Exception {
        if (paletteField == null) {
            Field field = panel.getClass().getDeclaredField("palette");
            field.setAccessible(true);
            paletteField = field;
        }

        Object palette = paletteField.get(panel);
        if (palette == null) return 0;

        if (accentBorderSoftField == null) {
            Field field = palette.getClass().getDeclaredField("accentBorderSoft");
            field.setAccessible(true);
            accentBorderSoftField = field;
        }

        return accentBorderSoftField.getInt(palette);
    }

    /**
     * HSV to packed 0xRRGGBB with no alpha byte, so callers OR in the alpha. Hue wraps into
     * 0..360, e.g. -30 becomes 330. For hue 0, saturation 1, value 1: c=1, x=0, m=0, giving
     * 0xFF0000.
     */
    private static int hsvToRgb(float hue, float saturation, float value) {
        float h = hue % 360.0F;
        if (h < 0.0F) h += 360.0F;

        saturation = clamp(saturation, 0.0F, 1.0F);
        value = clamp(value, 0.0F, 1.0F);

        float c = value * saturation;
        float x = c * (1.0F - Math.abs((h / 60.0F) % 2.0F - 1.0F));
        float m = value - c;

        float r;
        float g;
        float b;

        if (h < 60.0F) {
            r = c;
            g = x;
            b = 0.0F;
        } else if (h < 120.0F) {
            r = x;
            g = c;
            b = 0.0F;
        } else if (h < 180.0F) {
            r = 0.0F;
            g = c;
            b = x;
        } else if (h < 240.0F) {
            r = 0.0F;
            g = x;
            b = c;
        } else if (h < 300.0F) {
            r = x;
            g = 0.0F;
            b = c;
        } else {
            r = c;
            g = 0.0F;
            b = x;
        }

        // Rounding can land just outside 0..255, so each channel is clamped after scaling.
        int red = clampInt(Math.round((r + m) * 255.0F), 0, 255);
        int green = clampInt(Math.round((g + m) * 255.0F), 0, 255);
        int blue = clampInt(Math.round((b + m) * 255.0F), 0, 255);

        return (red << 16) | (green << 8) | blue;
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    private static int clampInt(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /** Entry points that delegate to the render hooks. */
    public static void drawText(class_332 context, class_327 textRenderer, String text, int x, int y, int color) {
        // The text renderer argument is not passed on; the hooks get only the context, text,
        // position and color.
        KeybindOverlayRenderHooks.drawTextRequired(context, text, x, y, color);
    }

    public static void drawSaturationValueSquare(Object panel, class_332 context,
                                                 int x, int y, int w, int h, float hue) {
        // Only the context, rectangle and hue reach the hook; the panel argument is not used.
        KeybindOverlayRenderHooks.drawSaturationSquareRequired(context, x, y, w, h, hue);
    }

    public static void drawHueSlider(Object panel, class_332 context, int x, int y, int w, int h) {
        KeybindOverlayRenderHooks.drawHueSliderRequired(context, x, y, w, h);
    }
}
