/*
 * Caches generated panel textures in a direct-mapped table of 256 slots, keyed by width, height,
 * color, radius and outline. lookup and remember hash the same five values to one slot. A hit
 * needs every stored value to match, and remember overwrites whatever the slot held. invalidate
 * clears the slots holding a given texture object.
 */
package net.ralvetix.keybindoverlay;

/**
 * Small fixed-size reflection-free cache for generated panel textures.
 */
public final class KeybindOverlayPanelLookupCache {
    private static final int SIZE = 256;
    private static final int MASK = SIZE - 1;
    private static final int[] WIDTHS = new int[SIZE];
    private static final int[] HEIGHTS = new int[SIZE];
    private static final int[] COLORS = new int[SIZE];
    private static final int[] RADII = new int[SIZE];
    private static final boolean[] OUTLINES = new boolean[SIZE];
    private static final boolean[] USED = new boolean[SIZE];
    private static final Object[] TEXTURES = new Object[SIZE];

    private KeybindOverlayPanelLookupCache() {}

    public static Object lookup(int width, int height, int color, int radius, boolean outline) {
        int index = index(width, height, color, radius, outline);
        return USED[index]
                && WIDTHS[index] == width
                && HEIGHTS[index] == height
                && COLORS[index] == color
                && RADII[index] == radius
                && OUTLINES[index] == outline
                ? TEXTURES[index]
                : null;
    }

    /**
     * Null textures are not stored; the given texture is returned unchanged.
     */
    public static Object remember(int width, int height, int color, int radius, boolean outline, Object texture) {
        if (texture == null) return null;
        int index = index(width, height, color, radius, outline);
        WIDTHS[index] = width;
        HEIGHTS[index] = height;
        COLORS[index] = color;
        RADII[index] = radius;
        OUTLINES[index] = outline;
        TEXTURES[index] = texture;
        USED[index] = true;
        return texture;
    }

    /**
     * Matches by reference, so an equal but distinct object stays cached.
     */
    public static void invalidate(Object texture) {
        if (texture == null) return;
        for (int i = 0; i < SIZE; i++) {
            if (USED[i] && TEXTURES[i] == texture) {
                USED[i] = false;
                TEXTURES[i] = null;
            }
        }
    }

    /**
     * Multiplies by 31 per value, folds the high half down and masks to 0..255. For example, width
     * 1 with the rest zero and no outline gives 923521, which is 923535 after the xor with 14, and
     * slot 143.
     */
    private static int index(int width, int height, int color, int radius, boolean outline) {
        int hash = width;
        hash = hash * 31 + height;
        hash = hash * 31 + color;
        hash = hash * 31 + radius;
        hash = hash * 31 + (outline ? 1 : 0);
        hash ^= hash >>> 16;
        return hash & MASK;
    }
}
