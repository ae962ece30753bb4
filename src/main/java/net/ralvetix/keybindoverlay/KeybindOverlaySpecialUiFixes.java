/*
 * Supplies fixed offsets for the special binds panel and computes a scrollbar thumb's size and
 * position. resetScroll and applyScroll write the screen's specialScroll field by reflection and
 * swallow every failure. The Field objects are cached for the last screen class seen.
 */
package net.ralvetix.keybindoverlay;

import java.lang.reflect.Field;
import java.util.List;

/**
 * Layout and scroll helpers for the special binds panel.
 */
public final class KeybindOverlaySpecialUiFixes {
    private static Field specialScrollField;
    private static Field specialBindsField;
    private static Field heightField;
    private static Class<?> cachedScreenClass;

    private KeybindOverlaySpecialUiFixes() {}

    /**
     * Rows start 60 below y and clipping starts 57 below it. The row viewport is at least 40, and
     * the clip height is at least 1.
     */
    public static int rowTop(int y) { return y + 60; }
    public static int rowViewportHeight(int height) { return Math.max(40, height - 64); }
    public static int clipTop(int y) { return y + 57; }
    public static int clipHeight(int height) { return Math.max(1, height - 58); }

    /**
     * Returns 0, meaning no thumb, when the content fits. Otherwise the track is scaled by
     * viewport over content and clamped between 24 and the track height. Viewport 100, track 100
     * and content 400 give 25. The long math avoids int overflow.
     */
    public static int thumbHeight(int viewportHeight, int trackHeight, int contentHeight) {
        if (contentHeight <= 0 || contentHeight <= viewportHeight) return 0;
        int safeTrack = Math.max(1, trackHeight);
        int safeViewport = Math.max(1, viewportHeight);
        int safeContent = Math.max(1, contentHeight);
        int proportional = (int) ((long) safeTrack * safeViewport / safeContent);
        return Math.min(safeTrack, Math.max(24, proportional));
    }

    /**
     * Scroll is clamped to 0..maxScroll and mapped linearly onto the track left beside the thumb.
     * Content 400, viewport 100, track 100, thumb 25 and scroll 150 give clipTop plus 150*75/300,
     * which is 37.
     */
    public static int thumbY(int rowY, int viewportHeight, int trackHeight, int thumbHeight, int scroll, int contentHeight) {
        int y = clipTop(rowY);
        int maxScroll = Math.max(0, contentHeight - viewportHeight);
        if (maxScroll <= 0 || thumbHeight <= 0) return y;
        int travel = Math.max(0, trackHeight - thumbHeight);
        return y + (int) ((long) Math.max(0, Math.min(scroll, maxScroll)) * travel / maxScroll);
    }

    public static void resetScroll(Object ui) {
        try {
            prepare(ui);
            specialScrollField.setInt(ui, 0);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Each row counts as 34 tall. Height 300 gives viewport 240-64=176, so 10 rows allow a maximum
     * scroll of 164. A wheel amount of 1.0 moves 46 toward zero, and the result is clamped to
     * 0..max.
     */
    public static void applyScroll(Object ui, double verticalAmount) {
        try {
            prepare(ui);
            List<?> rows = KeybindOverlayV4Ui.selectedSpecialBinds(ui, (List<?>) specialBindsField.get(ui));
            int viewport = rowViewportHeight(Math.max(40, heightField.getInt(ui) - 60));
            int max = Math.max(0, (rows == null ? 0 : rows.size()) * 34 - viewport);
            if (max <= 0) {
                specialScrollField.setInt(ui, 0);
                return;
            }
            int next = specialScrollField.getInt(ui) - (int) Math.round(verticalAmount * 46.0);
            specialScrollField.setInt(ui, Math.max(0, Math.min(max, next)));
        } catch (Throwable ignored) {
        }
    }

    /**
     * A null screen throws, which both callers swallow. Fields are looked up again only when the
     * screen class changes.
     */
    private static void prepare(Object ui) throws Exception {
        if (ui == null) throw new IllegalArgumentException("screen");
        Class<?> type = ui.getClass();
        if (type == cachedScreenClass && specialScrollField != null) return;
        cachedScreenClass = type;
        specialScrollField = field(type, "specialScroll");
        specialBindsField = field(type, "specialBinds");
        heightField = field(type, "field_22790");
    }

    /**
     * Searches declared fields up to but not including Object, opening each one it finds.
     */
    private static Field field(Class<?> owner, String name) throws Exception {
        Class<?> type = owner;
        while (type != null && type != Object.class) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
                type = type.getSuperclass();
            }
        }
        throw new NoSuchFieldException(name);
    }
}
