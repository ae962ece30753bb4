/*
 * Holds per-thread clip and view state for drawing key text, and the width margin that layout uses
 * to keep scaled labels off a box edge. begin and end pair on the same thread, and end only undoes
 * a clip that begin actually set.
 */
package net.ralvetix.keybindoverlay;

import net.minecraft.class_332;

public final class KeybindOverlayKeyTextClip {
    private static final ThreadLocal<Boolean> ACTIVE = ThreadLocal.withInitial(() -> false);
    private static final ThreadLocal<ViewTransform> VIEW = new ThreadLocal<>();
    private static final float VISUAL_WIDTH_MARGIN = 2.0f;

    private KeybindOverlayKeyTextClip() {
    }

    public static void setViewTransform(float keyboardScale, float keyboardOffsetX, float keyboardOffsetY) {
        VIEW.set(new ViewTransform(Math.max(0.001f, keyboardScale), keyboardOffsetX, keyboardOffsetY));
    }

    public static void clearViewTransform() {
        VIEW.remove();
    }

    // Clips drawing to the key box, inset by one pixel on each side.
    public static void begin(Object source, int x, int y, int width, int height) {
        if (!(source instanceof class_332 context)) return;
        if (width <= 2 || height <= 2) return;

        int left = x + 1;
        int top = y + 1;
        int right = x + width - 1;
        int bottom = y + height - 1;
        if (right <= left || bottom <= top) return;

        context.method_44379(left, top, right, bottom);
        ACTIVE.set(true);
    }

    public static void end(Object source) {
        // Skips method_44380 when begin returned early, such as for a box 2 pixels wide or less.
        if (!ACTIVE.get()) return;
        ACTIVE.set(false);
        if (source instanceof class_332 context) {
            context.method_44380();
        }
    }


    /**
     * Subtracts 2 divided by the scale, rounded up and at least 1, with a floor of 1 on the
     * result. Example: width 62 at scale 0.5 becomes 58; at scale 2 or 4 it becomes 61.
     */
    public static int conservativeWidth(int layoutWidth, float scale) {
        return Math.max(1, layoutWidth - Math.max(1, (int) Math.ceil(VISUAL_WIDTH_MARGIN / Math.max(0.01f, Math.abs(scale)))));
    }

    private record ViewTransform(float scale, float offsetX, float offsetY) {
    }
}
