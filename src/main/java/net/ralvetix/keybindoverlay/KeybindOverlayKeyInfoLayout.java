/*
 * Chooses the text scale for a key label so it fits inside a key box, plus the edge padding used
 * in that check. scale tries a zoom-derived ceiling first, then bisects down toward a floor using
 * fits, which checks width after padding and a reserved digit slot, then height.
 */
package net.ralvetix.keybindoverlay;

import java.util.List;

import net.minecraft.class_327;

public final class KeybindOverlayKeyInfoLayout {
    private static final float MIN_SCALE = 0.08f;
    private static final float PREFERRED_MULTIPLIER = 0.646f;
    private static final float PREFERRED_MIN = 0.39f;
    private static final float PREFERRED_MAX = 0.78f;
    private static final float MIN_KEYBOARD_ZOOM = 0.60f;
    private static final float MAX_KEYBOARD_ZOOM = 2.20f;
    private static final int MIN_EDGE_PADDING = 1;
    private static final int MAX_EDGE_PADDING = 4;
    private static final int COUNT_GAP_UNSCALED = 4;

    private KeybindOverlayKeyInfoLayout() {
    }

    /**
     * Examples of preferredMax: zoom 1.0 gives 0.646; zoom 2.0 gives 1.292, clamped to 0.78; zoom
     * 0.5 gives 0.323, raised to 0.39. If even 0.08 does not fit, 0.08 is returned anyway; the
     * bisection keeps lo always fitting, and 24 halvings of a gap under 0.7 leave under 0.0000001.
     */
    public static float scale(class_327 textRenderer, String label, List<?> layers,
                              int boxWidth, int boxHeight, float keyboardZoom) {
        if (textRenderer == null) return MIN_SCALE;
        String source = label == null ? "" : label;

        float preferredMax = clamp(keyboardZoom * PREFERRED_MULTIPLIER, PREFERRED_MIN, PREFERRED_MAX);
        if (fits(textRenderer, source, 0, boxWidth, boxHeight, preferredMax, keyboardZoom)) return preferredMax;

        float lo = MIN_SCALE;
        float hi = preferredMax;
        if (!fits(textRenderer, source, 0, boxWidth, boxHeight, lo, keyboardZoom)) return lo;
        for (int i = 0; i < 24; i++) {
            float mid = (lo + hi) * 0.5f;
            if (fits(textRenderer, source, 0, boxWidth, boxHeight, mid, keyboardZoom)) {
                lo = mid;
            } else {
                hi = mid;
            }
        }
        return lo;
    }

    /**
     * Maps zoom 0.6 to 2.2 onto p from 0 to 1, then padding 1 + 2p. Examples: zoom 1.4 gives p 0.5
     * and padding 2; zoom 2.0 gives p 0.875, 2.92, rounded to 3; zoom 2.2 gives 4.
     */
    public static int horizontalPadding(float keyboardZoom) {
        float p = clamp((keyboardZoom - MIN_KEYBOARD_ZOOM) / (MAX_KEYBOARD_ZOOM - MIN_KEYBOARD_ZOOM), 0f, 1f);
        float padding = MIN_EDGE_PADDING + p * 2f;
        // Give the final zoom steps a little extra edge padding.
        if (p > 0.85f) padding += (p - 0.85f) / 0.15f;
        return Math.max(MIN_EDGE_PADDING, Math.min(MAX_EDGE_PADDING, Math.round(padding)));
    }

    public static boolean fits(class_327 textRenderer, String label, int layerCount,
                               int boxWidth, int boxHeight, float scale) {
        // Recovers a zoom by dividing the scale by the preferred multiplier, inverting the mapping
        // in scale.
        return fits(textRenderer, label, layerCount, boxWidth, boxHeight, scale,
                scale / Math.max(0.0001f, PREFERRED_MULTIPLIER));
    }

    public static boolean fits(class_327 textRenderer, String label, int layerCount,
                               int boxWidth, int boxHeight, float scale,
                               float keyboardZoom) {
        if (textRenderer == null || boxWidth <= 2 || boxHeight <= 2 || scale <= 0f) return false;
        String text = label == null ? "" : label;
        int rawWidth = textRenderer.method_1727(text);
        int nineWidth = textRenderer.method_1727("9");
        int horizontalPadding = horizontalPadding(keyboardZoom);
        // Example: box width 40 at zoom 1.0 gets padding 2 (p 0.25, 1.5 rounded), leaving 36; at
        // scale 0.5 that is 72 unscaled units, and with a "9" 6 wide, minus the gap of 4, 62
        // remain.
        int maxSourceWidth = Math.max(1, boxWidth - horizontalPadding * 2);
        int maxTextWidth = Math.max(1, (int) Math.floor(maxSourceWidth / Math.max(0.01f, scale)) - nineWidth - COUNT_GAP_UNSCALED);
        // Leave a small safety margin at the box edge so rounding in the
        // scaled glyph widths cannot push the label past it.
        int safeWidth = KeybindOverlayKeyTextClip.conservativeWidth(maxTextWidth, scale);
        if (rawWidth > safeWidth) return false;

        // Treats the text as 9 units tall: at scale 0.5 the padding is 1 and the text 5 (4.5
        // rounded up), so a box at least 7 high fits.
        int verticalPadding = Math.max(1, Math.round(2f * scale));
        int maxTextHeight = Math.max(1, boxHeight - verticalPadding * 2);
        return Math.round(9f * scale) <= maxTextHeight;
    }

    private static float clamp(float value, float low, float high) {
        return Math.max(low, Math.min(high, value));
    }
}
