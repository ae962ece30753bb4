package net.ralvetix.keybindoverlay.render;

import java.util.List;

/**
 * Static entry points that forward one to one to KeybindOverlayRenderBridge. This class holds no
 * state of its own.
 */
public final class KeybindOverlayRenderHooks {
    private KeybindOverlayRenderHooks() {
    }

    public static void beginFrame(Object guiGraphics, Object guiRenderState) {
        KeybindOverlayRenderBridge.beginFrame(guiGraphics, guiRenderState);
    }

    /**
     * Both arguments are accepted but not forwarded, because the bridge's endFrame takes none.
     */
    public static void endFrame(Object guiGraphics, Object guiRenderState) {
        KeybindOverlayRenderBridge.endFrame();
    }

    /**
     * guiRenderState is not forwarded, because the bridge's release takes no state, so the
     * argument has no effect.
     */
    public static void release(Object guiRenderState) {
        KeybindOverlayRenderBridge.release();
    }

    public static void beginOverlayGroup(float windowAlpha) {
        KeybindOverlayRenderBridge.beginOverlayGroup(windowAlpha);
    }

    public static void endOverlayGroup() {
        KeybindOverlayRenderBridge.endOverlayGroup();
    }

    public static boolean isCapturing() {
        return KeybindOverlayRenderBridge.isCapturing();
    }

    /**
     * The corner radius comes from the owner's rounding fields, so a null owner always gives
     * square corners.
     */
    public static void drawPanelRequired(Object owner, Object guiGraphics, int x, int y, int width, int height, int fill, int outline, int radius) {
        KeybindOverlayRenderBridge.drawPanelRequired(owner, guiGraphics, x, y, width, height, fill, outline, radius);
    }

    /**
     * Each side counts as at least 34 when the corner radius is worked out.
     */
    public static void drawRotatedRoundedRectRequired(Object owner, Object guiGraphics, double centerX, double centerY, double width, double height, double radius, int fill, int outline, float rotation, double headSpin) {
        KeybindOverlayRenderBridge.drawRotatedRoundedRectRequired(owner, guiGraphics, centerX, centerY, width, height, radius, fill, outline, rotation, headSpin);
    }

    public static void drawFillRequired(Object guiGraphics, int x, int y, int width, int height, int color) {
        KeybindOverlayRenderBridge.drawFillRequired(guiGraphics, x, y, width, height, color);
    }

    public static void drawRotatedLineRequired(Object renderPipeline, double x0, double y0, double x1, double y1, int color, float width) {
        KeybindOverlayRenderBridge.drawRotatedLineRequired(renderPipeline, x0, y0, x1, y1, color, width);
    }

    /**
     * Nothing is drawn for a diameter of 0.001 or less or for a color with zero alpha.
     */
    public static void drawCircleRequired(Object renderPipeline, double x, double y, double diameter, int color) {
        KeybindOverlayRenderBridge.drawCircleRequired(renderPipeline, x, y, diameter, color);
    }

    public static void drawCogRequired(Object renderPipeline,
                                       double[] innerX, double[] innerY, int points,
                                       double centerX, double centerY, float rotation,
                                       double innerRadius, double outerRadius, int color) {
        KeybindOverlayRenderBridge.drawCogRequired(renderPipeline, innerX, innerY, points,
                centerX, centerY, rotation, innerRadius, outerRadius, color);
    }

    public static void drawPolylineArrayRequired(Object renderPipeline,
                                                double[] xs, double[] ys,
                                                int count, boolean closed,
                                                int color, float width) {
        KeybindOverlayRenderBridge.drawPolylineArrayRequired(renderPipeline, xs, ys,
                count, closed, color, width);
    }

    public static void drawPolylineListRequired(Object renderPipeline,
                                                List<?> coordinates,
                                                boolean closed, int color, float width) {
        KeybindOverlayRenderBridge.drawPolylineListRequired(renderPipeline, coordinates,
                closed, color, width);
    }

    public static void drawPolygonArrayRequired(Object renderPipeline,
                                                double[] xs, double[] ys,
                                                int count, int color) {
        KeybindOverlayRenderBridge.drawPolygonArrayRequired(renderPipeline, xs, ys,
                count, color);
    }

    public static void drawPolygonListRequired(Object renderPipeline,
                                               List<?> coordinates, int color) {
        KeybindOverlayRenderBridge.drawPolygonListRequired(renderPipeline, coordinates, color);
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

    /**
     * When drawn directly, a zero-alpha color becomes opaque and null text becomes empty. While an
     * overlay group is capturing, both pass through unchanged. A null context or any failure draws
     * nothing.
     */
    public static void drawTextRequired(Object guiGraphics, String text, int x, int y, int color) {
        KeybindOverlayRenderBridge.drawTextRequired(guiGraphics, text, x, y, color);
    }

    // Intentionally a no-op.
    public static void flush() {
    }

    public static void setClip(int x, int y, int width, int height) {
        KeybindOverlayRenderBridge.setClip(x, y, width, height);
    }

    public static void clearClip() {
        KeybindOverlayRenderBridge.clearClip();
    }

    public static void onPreSwapFrame() {
        KeybindOverlayRenderBridge.onPreSwapFrame();
    }
}
