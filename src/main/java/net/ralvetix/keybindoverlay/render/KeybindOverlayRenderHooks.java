/*
 * Offers a static API with the same method names as KeybindOverlayRenderBridge and passes each
 * call straight to it. endFrame ignores both of its arguments, release ignores screen, and flush
 * does nothing; every other method forwards its arguments unchanged. Because these methods add no
 * checks of their own, the null, alpha and radius rules applied by the bridge are the ones that
 * take effect.
 */
package net.ralvetix.keybindoverlay.render;

import java.util.List;

public final class KeybindOverlayRenderHooks {
    private KeybindOverlayRenderHooks() {
    }

    public static void beginFrame(Object screen, Object guiGraphics) {
        KeybindOverlayRenderBridge.beginFrame(screen, guiGraphics);
    }

    public static void endFrame(Object screen, Object guiGraphics) {
        // screen and guiGraphics are accepted but not passed on, because the bridge's endFrame
        // takes no arguments.
        KeybindOverlayRenderBridge.endFrame();
    }

    /**
     * screen is not forwarded, because the bridge's release takes no state, so the
     * argument has no effect.
     */
    public static void release(Object screen) {
        KeybindOverlayRenderBridge.release();
    }

    public static void beginOverlayGroup(float windowAlpha) {
        // windowAlpha is passed through without clamping.
        KeybindOverlayRenderBridge.beginOverlayGroup(windowAlpha);
    }

    public static void endOverlayGroup() {
        KeybindOverlayRenderBridge.endOverlayGroup();
    }

    public static boolean isCapturing() {
        // Text routing checks the renderer's isOverlayGroupCapturing, not this value.
        return KeybindOverlayRenderBridge.isCapturing();
    }

    public static void drawPanelRequired(Object owner, Object guiGraphics, int x, int y, int width, int height, int fill, int outline, int radius) {
        // For rounded corners, owner's class or a superclass must declare roundedEdges or
        // roundingAmount. Otherwise the radius falls back to the bridge's defaults or 0.
        KeybindOverlayRenderBridge.drawPanelRequired(owner, guiGraphics, x, y, width, height, fill, outline, radius);
    }

    public static void drawRotatedRoundedRectRequired(Object owner, Object guiGraphics, double centerX, double centerY, double width, double height, double radius, int fill, int outline, float strokeWidth, double angle) {
        // The radius argument does not directly set the drawn radius; the bridge computes it from
        // owner and the size, with both sides floored at 34.
        KeybindOverlayRenderBridge.drawRotatedRoundedRectRequired(owner, guiGraphics, centerX, centerY, width, height, radius, fill, outline, strokeWidth, angle);
    }

    public static void drawFillRequired(Object guiGraphics, int x, int y, int width, int height, int color) {
        KeybindOverlayRenderBridge.drawFillRequired(guiGraphics, x, y, width, height, color);
    }

    public static void drawRotatedLineRequired(Object guiGraphics, double x, double y, double length, double angle, int color, float thickness) {
        KeybindOverlayRenderBridge.drawRotatedLineRequired(guiGraphics, x, y, length, angle, color, thickness);
    }

    public static void drawCircleRequired(Object guiGraphics, double x, double y, double diameter, int color) {
        // A diameter of 0.001 or less, or a color with alpha 0, draws nothing.
        KeybindOverlayRenderBridge.drawCircleRequired(guiGraphics, x, y, diameter, color);
    }

    public static void drawCogRequired(Object guiGraphics,
                                       double[] pointsX, double[] pointsY, int count,
                                       double centerX, double centerY, float ringWidth,
                                       double innerRadius, double holeRadius, int color) {
        // The arrays and count are passed on without any length check here.
        KeybindOverlayRenderBridge.drawCogRequired(guiGraphics, pointsX, pointsY, count,
                centerX, centerY, ringWidth, innerRadius, holeRadius, color);
    }

    public static void drawPolylineArrayRequired(Object guiGraphics,
                                                double[] xs, double[] ys,
                                                int count, boolean closed,
                                                int color, float width) {
        KeybindOverlayRenderBridge.drawPolylineArrayRequired(guiGraphics, xs, ys,
                count, closed, color, width);
    }

    public static void drawPolylineListRequired(Object guiGraphics,
                                                List<?> coordinates,
                                                boolean closed, int color, float width) {
        KeybindOverlayRenderBridge.drawPolylineListRequired(guiGraphics, coordinates,
                closed, color, width);
    }

    public static void drawPolygonArrayRequired(Object guiGraphics,
                                                double[] xs, double[] ys,
                                                int count, int color) {
        KeybindOverlayRenderBridge.drawPolygonArrayRequired(guiGraphics, xs, ys,
                count, color);
    }

    public static void drawPolygonListRequired(Object guiGraphics,
                                               List<?> coordinates, int color) {
        KeybindOverlayRenderBridge.drawPolygonListRequired(guiGraphics, coordinates, color);
    }

    public static void drawSaturationSquareRequired(Object guiGraphics,
                                                    int x, int y, int width, int height,
                                                    float hue) {
        KeybindOverlayRenderBridge.drawSaturationSquareRequired(guiGraphics, x, y, width, height, hue);
    }

    public static void drawHueSliderRequired(Object guiGraphics, int x, int y,
                                             int width, int height) {
        KeybindOverlayRenderBridge.drawHueSliderRequired(guiGraphics, x, y, width, height);
    }

    public static void drawTextRequired(Object guiGraphics, String text, int x, int y, int color) {
        // Text drawn outside a capturing group has alpha 0 forced to opaque and null treated as
        // empty. Any failure draws nothing and raises no exception.
        KeybindOverlayRenderBridge.drawTextRequired(guiGraphics, text, x, y, color);
    }

    // Intentionally a no-op.
    public static void flush() {
    }

    public static void setClip(int x, int y, int width, int height) {
        // The clip rectangle is passed through unchanged; clearClip removes it.
        KeybindOverlayRenderBridge.setClip(x, y, width, height);
    }

    public static void clearClip() {
        KeybindOverlayRenderBridge.clearClip();
    }

    public static void onPreSwapFrame() {
        // Forwarded with no arguments; this class keeps no per-frame state of its own.
        KeybindOverlayRenderBridge.onPreSwapFrame();
    }
}
