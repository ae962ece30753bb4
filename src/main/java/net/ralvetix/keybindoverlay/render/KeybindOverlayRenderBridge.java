/*
 * Forwards frame, overlay-group, clip and shape calls unchanged to
 * KeybindOverlayBenchmarkRenderer, except that panels and rotated rectangles get a corner radius
 * computed from the owner object's roundedEdges and roundingAmount fields. Text goes to the
 * benchmark renderer while an overlay group is capturing. Otherwise it is drawn by a six-parameter
 * method found by reflection on the graphics object, using a text renderer read through
 * reflection. Reflected members are cached in static fields on first use and looked up again only
 * when the cached one is null or no longer fits.
 */
package net.ralvetix.keybindoverlay.render;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Forwards overlay draw calls to the benchmark renderer and draws plain text
 * through the vanilla text renderer via reflection.
 */
public final class KeybindOverlayRenderBridge {
    /**
     * Filled by ensureFields from the first owner whose class chain declares them. An owner of an
     * unrelated class then makes getBoolean or getFloat throw, and effectiveRadius returns 0.
     */
    private static Field roundedEdgesField;
    private static Field roundingAmountField;
    /**
     * Resolved together in minecraftTextRenderer; the getter is invoked on every call, while the
     * field object is reused.
     */
    private static Method minecraftGetInstanceMethod;
    private static Field minecraftTextRendererField;
    /**
     * Set together in drawTextRequired; directDrawTextParamType is parameter 1 of the cached
     * method and decides whether the string must be wrapped.
     */
    private static Method directDrawTextMethod;
    private static Class<?> directDrawTextParamType;
    /**
     * Static one-String factory on the wrapped text type, looked up again when its declaring class
     * differs from the current parameter type.
     */
    private static Method textLiteralFactory;

    private KeybindOverlayRenderBridge() {
    }

    public static void beginFrame(Object screen, Object guiGraphics) {
        KeybindOverlayBenchmarkRenderer.beginFrame(screen, guiGraphics);
    }

    public static void endFrame() {
        KeybindOverlayBenchmarkRenderer.endFrame();
    }

    public static void release() {
        KeybindOverlayBenchmarkRenderer.release();
    }

    public static void beginOverlayGroup(float windowAlpha) {
        KeybindOverlayBenchmarkRenderer.beginOverlayGroup(windowAlpha);
    }

    public static void endOverlayGroup() {
        KeybindOverlayBenchmarkRenderer.endOverlayGroup();
    }

    public static boolean isCapturing() {
        return KeybindOverlayBenchmarkRenderer.isCapturing();
    }

    public static void drawPanelRequired(Object owner, Object guiGraphics, int x, int y, int width, int height, int fill, int outline, int radius) {
        // The int radius is passed on to effectiveRadius, which derives the drawn radius from the
        // owner's rounding fields and the panel's size.
        KeybindOverlayBenchmarkRenderer.panel(guiGraphics, x, y, width, height, fill, outline, effectiveRadius(owner, radius, width, height));
    }

    public static void drawRotatedRoundedRectRequired(Object owner, Object guiGraphics, double centerX, double centerY, double width, double height, double radius, int fill, int outline, float strokeWidth, double angle) {
        // Sizes are floored at 34 only for the radius calculation, while the rectangle keeps its
        // real size. For example, width 10 and height 20 both become 34, giving 34 × 0.1275 =
        // 4.335 before easing.
        KeybindOverlayBenchmarkRenderer.rotated(guiGraphics, centerX, centerY, width, height, effectiveRadius(owner, (float) radius, Math.max(34.0f, (float) width), Math.max(34.0f, (float) height)), fill, outline, strokeWidth, angle);
    }

    public static void drawFillRequired(Object guiGraphics, int x, int y, int width, int height, int color) {
        KeybindOverlayBenchmarkRenderer.fill(guiGraphics, x, y, width, height, color);
    }

    public static void drawRotatedLineRequired(Object guiGraphics, double x, double y, double length, double angle, int color, float thickness) {
        KeybindOverlayBenchmarkRenderer.rotatedLine(guiGraphics, x, y, length, angle, color, thickness);
    }

    public static void drawCircleRequired(Object guiGraphics, double x, double y, double diameter, int color) {
        // Skips near-zero diameters and colors with alpha 0, whereas text with alpha 0 is instead
        // forced opaque.
        if (diameter <= 0.001 || (color >>> 24) == 0) {
            return;
        }
        // A circle is a rounded square with radius half the diameter, no outline, zero stroke and
        // no rotation.
        KeybindOverlayBenchmarkRenderer.rotated(guiGraphics, x, y, diameter, diameter, diameter * 0.5, color, 0, 0.0f, 0.0);
    }

    public static void drawCogRequired(Object guiGraphics,
                                       double[] pointsX, double[] pointsY, int count,
                                       double centerX, double centerY, float ringWidth,
                                       double innerRadius, double holeRadius, int color) {
        KeybindOverlayBenchmarkRenderer.cog(guiGraphics, pointsX, pointsY, count,
                centerX, centerY, ringWidth, innerRadius, holeRadius, color);
    }

    public static void drawPolylineArrayRequired(Object guiGraphics,
                                                double[] xs, double[] ys,
                                                int count, boolean closed,
                                                int color, float width) {
        KeybindOverlayBenchmarkRenderer.polylineArray(guiGraphics, xs, ys,
                count, closed, color, width);
    }

    public static void drawPolylineListRequired(Object guiGraphics,
                                                List<?> coordinates,
                                                boolean closed, int color, float width) {
        KeybindOverlayBenchmarkRenderer.polylineList(guiGraphics, coordinates,
                closed, color, width);
    }

    public static void drawPolygonArrayRequired(Object guiGraphics,
                                                double[] xs, double[] ys,
                                                int count, int color) {
        KeybindOverlayBenchmarkRenderer.polygonArray(guiGraphics, xs, ys,
                count, color);
    }

    public static void drawPolygonListRequired(Object guiGraphics,
                                               List<?> coordinates, int color) {
        KeybindOverlayBenchmarkRenderer.polygonList(guiGraphics, coordinates, color);
    }

    public static void drawSaturationSquareRequired(Object guiGraphics,
                                                    int x, int y, int width, int height,
                                                    float hue) {
        KeybindOverlayBenchmarkRenderer.saturationSquare(guiGraphics, x, y, width, height, hue);
    }

    public static void drawHueSliderRequired(Object guiGraphics, int x, int y,
                                             int width, int height) {
        KeybindOverlayBenchmarkRenderer.hueSlider(guiGraphics, x, y, width, height);
    }

    /**
     * Any failure, including reflection errors, is swallowed, so the text is simply not drawn.
     */
    public static void drawTextRequired(Object guiGraphics, String text, int x, int y, int color) {
        try {
            if (guiGraphics == null) return;
            // While capturing, text and color go to the benchmark renderer as given, without the
            // null or alpha adjustments below.
            if (KeybindOverlayBenchmarkRenderer.isOverlayGroupCapturing()) {
                KeybindOverlayBenchmarkRenderer.text(guiGraphics, text, x, y, color);
                return;
            }

            // Otherwise draw directly through the vanilla text renderer.
            Object textRenderer = minecraftTextRenderer();
            if (textRenderer == null) return;

            // A fully transparent color is drawn as opaque.
            if (text == null) text = "";
            if ((color >>> 24) == 0) color |= 0xFF000000;

            Method method = directDrawTextMethod;
            Class<?> textType = directDrawTextParamType;
            // The cached method is reused only if the current graphics object's class is, or
            // extends, the class that declares it; otherwise the search runs again and replaces
            // the cache.
            if (method == null || textType == null
                    || !method.getDeclaringClass().isAssignableFrom(guiGraphics.getClass())) {
                method = findDrawTextMethod(guiGraphics.getClass(), textRenderer.getClass());
                if (method == null) return;
                method.setAccessible(true);
                // Parameter 1 is either String or the wrapped text type, as checked by
                // isDrawTextMethod.
                textType = method.getParameterTypes()[1];
                directDrawTextMethod = method;
                directDrawTextParamType = textType;
            }

            // Wrap the string in a literal Text when the method expects one.
            Object textArgument = text;
            // If the parameter is String, the string passes through directly; only the wrapped
            // type triggers the factory call.
            if (!textType.isInstance(textArgument)
                    && "net.minecraft.class_2561".equals(textType.getName())) {
                if (textLiteralFactory == null
                        || textLiteralFactory.getDeclaringClass() != textType) {
                    textLiteralFactory = textType.getMethod("method_30163", String.class);
                    textLiteralFactory.setAccessible(true);
                }
                textArgument = textLiteralFactory.invoke(null, text);
            }
            // x, y and color are boxed for the reflective call, and the trailing false fills the
            // boolean sixth parameter.
            method.invoke(guiGraphics, textRenderer, textArgument, x, y, color, false);
        } catch (Throwable ignored) {
        }
    }

    public static void setClip(int x, int y, int width, int height) { KeybindOverlayBenchmarkRenderer.setClip(x, y, width, height); }
    public static void clearClip() { KeybindOverlayBenchmarkRenderer.clearClip(); }

    public static void onPreSwapFrame() {
        KeybindOverlayBenchmarkRenderer.onPreSwapFrame();
    }

    private static Object minecraftTextRenderer() throws Exception {
        // Lookup happens once. If the getter returns null, the caller receives null and skips
        // drawing.
        if (minecraftGetInstanceMethod == null || minecraftTextRendererField == null) {
            Class<?> minecraftClass = Class.forName("net.minecraft.class_310");
            minecraftGetInstanceMethod = minecraftClass.getMethod("method_1551");
            minecraftTextRendererField = minecraftClass.getField("field_1772");
            minecraftTextRendererField.setAccessible(true);
        }
        Object minecraft = minecraftGetInstanceMethod.invoke(null);
        return minecraft == null ? null : minecraftTextRendererField.get(minecraft);
    }

    private static Method findDrawTextMethod(Class<?> contextClass, Class<?> textRendererClass) {
        // Public methods, inherited ones included, are searched first, then the class's own
        // declared methods, private ones included. The first match wins.
        for (Method method : contextClass.getMethods()) if (isDrawTextMethod(method, textRendererClass)) return method;
        for (Method method : contextClass.getDeclaredMethods()) if (isDrawTextMethod(method, textRendererClass)) return method;
        return null;
    }

    private static boolean isDrawTextMethod(Method method, Class<?> textRendererClass) {
        // Accepts only methods with the exact parameter shape (renderer, text, int, int, int,
        // boolean).
        if (method.getParameterCount() != 6) return false;
        Class<?>[] p = method.getParameterTypes();
        // The first parameter may be a supertype or subtype of the renderer class. Parameter 1 must
        // be the plain-string or the wrapped-text form, the two that drawTextRequired can pass.
        if (!p[0].isAssignableFrom(textRendererClass) && !textRendererClass.isAssignableFrom(p[0])) return false;
        if (p[1] != String.class && !"net.minecraft.class_2561".equals(p[1].getName())) return false;
        if (p[2] != int.class || p[3] != int.class || p[4] != int.class || p[5] != boolean.class) return false;
        String name = method.getName();
        // Either of the two names is accepted; a method with a matching shape under any other name
        // is rejected.
        return name.equals("method_51433") || name.equals("drawText");
    }

    /**
     * Returns 0 when roundedEdges is false, when the eased amount is negligible, or on any
     * reflection failure. A missing roundedEdges field counts as rounded, and a missing
     * roundingAmount field counts as 0.
     */
    public static float effectiveRadius(Object owner, float requestedRadius, float width, float height) {
        try {
            ensureFields(owner);
            boolean rounded = roundedEdgesField == null || roundedEdgesField.getBoolean(owner);
            if (!rounded) return 0.0f;
            float amount = roundingAmountField == null ? 0.0f : roundingAmountField.getFloat(owner);
            // The amount is halved and clamped to 0..1, so any roundingAmount of 2 or more gives
            // full rounding.
            float t = clamp01(amount / 2.0f);
            // For example, amount 1 gives t 0.5, whose smoothstep is 0.5. A 40×20 size gives 20 ×
            // 0.1275 = 2.55, so the radius is 1.275. The 5.4 cap applies once the smaller side
            // reaches about 42.4.
            if (t <= 0.002f) return 0.0f;

            // Radius follows the smaller side (capped), eased by a smoothstep of the rounding amount.
            return Math.min(5.4f, Math.max(1.0f, Math.min(Math.abs(width), Math.abs(height))) * 0.1275f) * (t * t * (3.0f - 2.0f * t));
        } catch (Throwable ignored) {
            // Failures produce square corners rather than propagating.
            return 0.0f;
        }
    }

    private static float clamp01(float value) {
        return Math.max(0.0f, Math.min(1.0f, value));
    }

    private static void ensureFields(Object owner) {
        // Stops searching once both fields are found; a null owner leaves the caches unchanged.
        if (owner == null || (roundedEdgesField != null && roundingAmountField != null)) return;
        // Walks up the superclasses to just below Object, so a declaration in a subclass is found
        // before one in a parent class.
        for (Class<?> type = owner.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            if (roundedEdgesField == null) try {
                roundedEdgesField = type.getDeclaredField("roundedEdges");
                roundedEdgesField.setAccessible(true);
            } catch (NoSuchFieldException ignored) {
            }
            if (roundingAmountField == null) try {
                roundingAmountField = type.getDeclaredField("roundingAmount");
                roundingAmountField.setAccessible(true);
            } catch (NoSuchFieldException ignored) {
            }
        }
    }
}
