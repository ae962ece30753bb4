/*
 * Adapts a settings overlay screen, reached only through reflection, to the live window size and
 * keeps hue-saturation-value picker state for it. Each frame beforeRender applies a one-time
 * palette migration, copies the live scaled window size into the screen, marks caches dirty when
 * that size changes and syncs picker state. transform fits the overlay content into the window at
 * a clamped scale. Draw, click, scroll and picker handlers use that same mapping to turn
 * screen-space mouse coordinates into the overlay's logical coordinates, with logical = (screen -
 * translate) / scale. State for each screen sits in weakly keyed maps, and resolved reflective
 * methods are cached in static fields and looked up again when the runtime class no longer
 * matches.
 */
package net.ralvetix.keybindoverlay;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.ralvetix.keybindoverlay.render.KeybindOverlayRenderHooks;

/**
 * Keeps the embedded overlay inside the current window and gives the HSV picker
 * stable hue state.
 */
public final class KeybindOverlayUiTweaks {
    private static final int OLD_ACCENT = 0x7E8FFF;
    private static final int OLD_THEME = 0x151A24;
    private static final int NEW_ACCENT = 0xA98BFF;
    private static final int NEW_THEME = 0x174C3C;
    /**
     * Bounds for the settings scale, so the panel never exceeds 70% of its logical size and never
     * shrinks below 34% however small the window gets.
     */
    private static final float SETTINGS_MAX_SCALE = 0.70F;
    private static final float SETTINGS_MIN_SCALE = 0.34F;
    /**
     * Preferred top-left corner of the scaled panel on screen; transform moves the panel up or
     * left from here only when it would otherwise pass SCREEN_MARGIN.
     */
    private static final int SETTINGS_LEFT = 10;
    private static final int SETTINGS_TOP = 46;
    private static final int SCREEN_MARGIN = 10;
    /**
     * Last width and height written for each screen, used to detect resizes. Weak keys let an
     * entry go once its screen is no longer referenced, and the synchronized wrapper guards the
     * maps themselves.
     */
    private static final Map<Object, int[]> LAST_DIMENSIONS = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Holds a screen once its palette migration has been attempted, whether or not the migration
     * applied.
     */
    private static final Map<Object, Boolean> MIGRATED = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Picker state for each screen, with separate state per editing target.
     */
    private static final Map<Object, PickerStates> COLOR_STATES = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Cached reflective handles shared by all screens; each cache is resolved lazily and replaced
     * when the object it is called on is not an instance of the cached method's declaring class.
     */
    private static Method minecraftGetInstance;
    private static Method minecraftGetWindow;
    private static Method windowScaledWidth;
    private static Method windowScaledHeight;
    private static Method contextMatrices;
    private static Method matrixPush;
    private static Method matrixPop;
    private static Method matrixTranslate;
    private static Method matrixScale;
    private static Method legacyDrawSettings;
    private static Method legacySettingsClick;
    private static Method legacyUpdateRounding;
    private static Method legacyUpdateColorPicker;
    private static Method legacyUpdateHovered;

    private static Method legacyMouseScrolled;
    private static Method clampKeyboardPosition;
    private static Method savePersistentSettings;

    private KeybindOverlayUiTweaks() {
    }

    /**
     * The order matters: the migration runs before the colors are synced, and the new size is
     * stored before clampCurrentView so the clamp sees current bounds. Any failure aborts the rest
     * of the frame's work without surfacing.
     */
    public static void beforeRender(Object screen) {
        if (screen == null) {
            return;
        }
        try {
            migrateDefaultPalette(screen);
            int width = liveWidth(screen);
            int height = liveHeight(screen);
            setIntField(screen, "field_22789", width);
            setIntField(screen, "field_22790", height);
            // put returns the old entry, so one call both records the size and detects a change.
            // The first frame for a screen sees null and is treated as a resize.
            int[] previous = LAST_DIMENSIONS.put(screen, new int[] { width, height });
            if (previous == null || previous[0] != width || previous[1] != height) {
                setBooleanField(screen, "keyCapCacheDirty", true);
                KeybindOverlayQol.clampCurrentView(screen);
            }
            syncColorState(screen);
            KeybindOverlayQol.beforeRender(screen);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Falls back to the screen's current field value, or 1 if that field can't be read. Math.max
     * keeps the result at least 1 for the scale division in transform.
     */
    public static int liveWidth(Object screen) {
        return Math.max(1, liveWindowDimension(true, getIntField(screen, "field_22789", 1)));
    }

    public static int liveHeight(Object screen) {
        return Math.max(1, liveWindowDimension(false, getIntField(screen, "field_22790", 1)));
    }

    /**
     * Draws the settings in logical space under a pushed scale-and-translate transform and always
     * leaves the matrix stack balanced. If the transformed draw throws, it pops and draws once
     * more untransformed with raw mouse coordinates.
     */
    public static void drawSettingsMenus(Object screen, Object context, int mouseX, int mouseY) {
        if (screen == null || context == null) {
            return;
        }
        Transform transform = transform(screen);
        boolean pushed = false;
        Object matrices = null;
        try {
            // Flush runs here before the push and again after the draw while the transform is
            // still pushed. Flushing therefore happens once with the prior transform and once with
            // the settings transform applied.
            KeybindOverlayRenderHooks.flush();
            matrices = matrices(context);
            pushed = pushTransform(matrices, transform);
            // Mouse coordinates are rounded after converting to logical space. For example, with
            // scale 0.613 and translateX -1.04, a screen x of 10 maps to (10 + 1.04) / 0.613 ≈ 18.
            KeybindOverlayQol.drawSettings(
                    screen,
                    context,
                    Math.round((mouseX - transform.translateX) / transform.scale),
                    Math.round((mouseY - transform.translateY) / transform.scale));
            KeybindOverlayRenderHooks.flush();
        } catch (Throwable error) {
            // Fallback draw using unconverted screen coordinates, so the transform is popped first.
            try {
                if (pushed) {
                    matrixPop.invoke(matrices);
                    // Clearing the flag stops the finally block from popping a second time.
                    pushed = false;
                }
                KeybindOverlayQol.drawSettings(screen, context, mouseX, mouseY);
            } catch (Throwable ignored) {
            }
        } finally {
            if (pushed && matrices != null) {
                try {
                    matrixPop.invoke(matrices);
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /**
     * Returns false on any failure, which reports the click as not handled.
     */
    public static boolean handleSettingsClick(Object screen, double mouseX, double mouseY) {
        if (screen == null) {
            return false;
        }
        try {
            Transform transform = transform(screen);
            return KeybindOverlayQol.handleSettingsClick(
                    screen,
                    (mouseX - transform.translateX) / transform.scale,
                    (mouseY - transform.translateY) / transform.scale);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Clears the hovered value when keyboard pointer input is blocked or the pointer is over the
     * open overlay, so keys under the panel don't highlight. Otherwise it defers to the screen's
     * own v240$updateHoveredKeyLegacy.
     */
    public static void updateHoveredKey(Object screen, int mouseX, int mouseY, int yOffset) {
        if (screen == null) {
            return;
        }
        try {
            if (KeybindOverlayQol.isKeyboardPointerBlocked(screen)
                    || isPointerOverOpenOverlay(screen, mouseX, mouseY)) {
                field(screen.getClass(), "hovered").set(screen, null);
                return;
            }
            Method method = legacyUpdateHovered;
            // getDeclaredMethod finds only methods declared directly on the screen's runtime
            // class, so the cache is valid only for that class and its subclasses.
            if (method == null || !method.getDeclaringClass().isAssignableFrom(screen.getClass())) {
                method = method(screen.getClass(), "v240$updateHoveredKeyLegacy",
                        int.class, int.class, int.class);
                legacyUpdateHovered = method;
            }
            method.invoke(screen, mouseX, mouseY, yOffset);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Three steps decide a scroll, in order: the open overlay takes it when the pointer is over
     * it, then smooth scrolling, then the screen's own v240$mouseScrolledLegacy. A null screen or
     * any failure returns true, so the scroll is treated as consumed.
     */
    public static boolean handleMouseScrolled$legacy(
            Object screen, double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (screen == null) {
            return true;
        }
        try {
            if (isPointerOverOpenOverlay(screen, mouseX, mouseY)) {
                return KeybindOverlayQol.handleOverlayScroll(screen, mouseX, mouseY, verticalAmount);
            }
            if (KeybindOverlayQol.handleSmoothScroll(screen, mouseX, mouseY, verticalAmount)) {
                return true;
            }
            Method method = legacyMouseScrolled;
            if (method == null || !method.getDeclaringClass().isAssignableFrom(screen.getClass())) {
                method = method(screen.getClass(), "v240$mouseScrolledLegacy",
                        double.class, double.class, double.class, double.class);
                legacyMouseScrolled = method;
            }
            // Boolean.TRUE.equals turns a null or non-Boolean result into false instead of
            // throwing.
            return Boolean.TRUE.equals(
                    method.invoke(screen, mouseX, mouseY, horizontalAmount, verticalAmount));
        } catch (Throwable ignored) {
            return true;
        }
    }

    /**
     * False when settingsPanelOpen is false or can't be read. Otherwise the screen point is mapped
     * through transform before the overlay's hit test.
     */
    static boolean isPointerOverOpenOverlay(Object screen, double mouseX, double mouseY) {
        if (screen == null || !getBooleanField(screen, "settingsPanelOpen", false)) {
            return false;
        }
        Transform transform = transform(screen);
        return isLogicalPointOverOpenOverlay(
                screen,
                (mouseX - transform.translateX) / transform.scale,
                (mouseY - transform.translateY) / transform.scale);
    }

    private static boolean isLogicalPointOverOpenOverlay(
            Object screen, double logicalX, double logicalY) {
        return KeybindOverlayQol.isPointOverSettingsOverlay(screen, logicalX, logicalY);
    }

    /**
     * Expects mouseX already in logical coordinates; updateRoundingScreen is the entry point for
     * screen coordinates.
     */
    public static void updateRounding(Object screen, double mouseX) {
        if (screen == null) {
            return;
        }
        KeybindOverlayQol.updateRoundingFromMouse(screen, mouseX);
    }

    public static void updateRoundingScreen(Object screen, double mouseX) {
        if (screen == null) {
            return;
        }
        Transform transform = transform(screen);
        updateRounding(screen, (mouseX - transform.translateX) / transform.scale);
    }

    /**
     * Takes logical coordinates. The panel's saturation-value square starts at (x + 10, y + 30)
     * and spans 127 by 95, and the hue strip shares its 95-pixel height. Targets outside 1 to 4
     * and components other than 1 or 2 are ignored.
     */
    public static void updateColorPicker(
            Object screen, double mouseX, double mouseY, int x, int y, int component) {
        if (screen == null) {
            return;
        }
        try {
            int target = getIntField(screen, "hexEditingTarget", 0);
            if (target < 1 || target > 4) {
                return;
            }
            ColorState state = colorState(
                    screen, target, activeEditingColor(screen, target));
            int svLeft = x + 10;
            int svTop = y + 30;
            if (component == 1) {
                // Saturation rises left to right and value falls top to bottom. A pointer at
                // svLeft + 63.5 and svTop + 47.5 gives saturation 0.5 and value 0.5, and positions
                // outside the square clamp to 0 or 1.
                state.saturation = clamp01((float) ((mouseX - svLeft) / 127.0));
                state.value = clamp01(1.0F
                        - (float) ((mouseY - svTop) / 95.0));
            } else if (component == 2) {
                // The hue strip maps top to bottom onto 0 to 360 degrees. Halfway down gives 180,
                // and the bottom edge gives 360, which hsvToRgb wraps to 0.
                state.hueDegrees = clamp01((float) ((mouseY - svTop) / 95.0))
                        * 360.0F;
            } else {
                return;
            }
            int color = hsvToRgb(state.hueDegrees, state.saturation, state.value);
            // Resets the per-channel RGB edit state so a half-typed channel value doesn't override
            // the color chosen by dragging.
            setIntField(screen, "rgbEditingChannel", -1);
            setField(screen, "rgbEditDraft", "");
            KeybindOverlayQol.setPickerColor(screen, target, color);
            // Recording the applied color lets colorState tell a later external change apart from
            // this picker's own write.
            state.lastAppliedColor = color & 0xFFFFFF;
            state.initialized = true;
        } catch (Throwable ignored) {
        }
    }

    public static void updateColorPickerScreen(
            Object screen, double mouseX, double mouseY, int x, int y, int component) {
        if (screen == null) {
            return;
        }
        Transform transform = transform(screen);
        updateColorPicker(
                screen,
                (mouseX - transform.translateX) / transform.scale,
                (mouseY - transform.translateY) / transform.scale,
                x,
                y,
                component);
    }

    /**
     * Returns hue, saturation and value for drawing the picker. Without a valid target there is no
     * stored state, so the color is converted directly and any hue is lost for grays.
     */
    public static float[] pickerHsv(Object screen, int color) {
        if (screen == null) {
            return rgbToHsv(color);
        }
        int target = getIntField(screen, "hexEditingTarget", 0);
        if (target < 1 || target > 4) {
            return rgbToHsv(color);
        }
        ColorState state = colorState(screen, target, color);
        return new float[] { state.hueDegrees, state.saturation, state.value };
    }

    /**
     * Runs only while the hex submenu is open and no picker drag is active, so during a drag only
     * updateColorPicker moves the state. It picks up changes made elsewhere, such as typed hex
     * values.
     */
    private static void syncColorState(Object screen) {
        if (!getBooleanField(screen, "hexSubmenuOpen", false)
                || getBooleanField(screen, "colorPickerDragging", false)) {
            return;
        }
        int target = getIntField(screen, "hexEditingTarget", 0);
        if (target >= 1 && target <= 4) {
            colorState(screen, target, activeEditingColor(screen, target));
        }
    }

    /**
     * Target 4 maps to secondary, 3 to highlight, 2 to theme, and any other value to accent. The
     * first call seeds the state from the color. Later calls reload it only when the color differs
     * from the last one applied.
     */
    private static ColorState colorState(Object screen, int target, int color) {
        PickerStates states = COLOR_STATES.computeIfAbsent(screen, key -> new PickerStates());
        ColorState state = target == 4 ? states.secondary
                : target == 3 ? states.highlight : target == 2 ? states.theme : states.accent;
        int rgb = color & 0xFFFFFF;
        if (!state.initialized) {
            float[] hsv = rgbToHsv(rgb);
            state.hueDegrees = hsv[0];
            state.saturation = hsv[1];
            state.value = hsv[2];
            state.lastAppliedColor = rgb;
            state.initialized = true;
        } else if (state.lastAppliedColor != rgb) {
            float[] hsv = rgbToHsv(rgb);
            // Hue is undefined for grays and black, where rgbToHsv returns 0. Keeping the stored
            // hue there means that dragging the value down to black doesn't snap the hue strip
            // back to red.
            if (hsv[1] > 0.0005F && hsv[2] > 0.0005F) {
                state.hueDegrees = hsv[0];
            }
            state.saturation = hsv[1];
            state.value = hsv[2];
            state.lastAppliedColor = rgb;
        }
        return state;
    }

    /**
     * Targets 3 and 4 come from KeybindOverlayQol, and targets 1 and 2 are read from fields,
     * defaulting to 0 when unreadable. Fields are masked to 24 bits.
     */
    private static int activeEditingColor(Object screen, int target) {
        if (target == 4) {
            return KeybindOverlayQol.secondaryColor(screen);
        }
        if (target == 3) {
            return KeybindOverlayQol.highlightColor(screen);
        }
        return getIntField(screen, target == 2 ? "customThemeColor" : "customAccentColor", 0) & 0xFFFFFF;
    }

    /**
     * Standard RGB to HSV with hue in degrees [0, 360) and saturation and value in [0, 1]. For
     * 0xFF8000: red 1, green 0.502, blue 0, chroma 1, hue 60 × 0.502 ≈ 30.1, saturation 1, value
     * 1.
     */
    private static float[] rgbToHsv(int color) {
        float red = ((color >>> 16) & 0xFF) / 255.0F;
        float green = ((color >>> 8) & 0xFF) / 255.0F;
        float blue = (color & 0xFF) / 255.0F;
        float max = Math.max(red, Math.max(green, blue));
        float chroma = max - Math.min(red, Math.min(green, blue));
        float hue;
        if (chroma <= 0.000001F) {
            hue = 0.0F;
        } else if (max == red) {
            hue = 60.0F * (((green - blue) / chroma) % 6.0F);
        } else if (max == green) {
            hue = 60.0F * (((blue - red) / chroma) + 2.0F);
        } else {
            hue = 60.0F * (((red - green) / chroma) + 4.0F);
        }
        // Java's % keeps the sign, so a red-dominant color with blue above green comes out
        // negative. For red 1, green 0, blue 0.5 the hue is -30, and adding 360 gives 330.
        if (hue < 0.0F) {
            hue += 360.0F;
        }
        // Black has max 0, so saturation is forced to 0 rather than dividing by zero.
        return new float[] { hue, max <= 0.000001F ? 0.0F : chroma / max, max };
    }

    /**
     * Inverse of rgbToHsv. It returns a 24-bit RGB int with no alpha.
     */
    private static int hsvToRgb(float hue, float saturation, float value) {
        // Wraps any hue into [0, 360). For example, -30 becomes 330 and exactly 360 becomes 0, so
        // hp always falls in one of the six sectors below.
        hue -= 360.0F * (float) Math.floor(hue / 360.0F);
        saturation = clamp01(saturation);
        value = clamp01(value);
        float chroma = value * saturation;
        float hp = hue / 60.0F;
        // x is the second-largest component. At hue 330, hp is 5.5 and x = chroma × (1 - |1.5 -
        // 1|) = 0.5 × chroma, which the last branch puts into blue.
        float x = chroma * (1.0F - Math.abs((hp % 2.0F) - 1.0F));
        float red = 0.0F;
        float green = 0.0F;
        float blue = 0.0F;
        if (hp < 1.0F) {
            red = chroma;
            green = x;
        } else if (hp < 2.0F) {
            red = x;
            green = chroma;
        } else if (hp < 3.0F) {
            green = chroma;
            blue = x;
        } else if (hp < 4.0F) {
            green = x;
            blue = chroma;
        } else if (hp < 5.0F) {
            red = x;
            blue = chroma;
        } else {
            red = chroma;
            blue = x;
        }
        // Adding value minus chroma to every channel lifts the largest one to value.
        float match = value - chroma;
        return (Math.round((red + match) * 255.0F) << 16)
                | (Math.round((green + match) * 255.0F) << 8)
                | Math.round((blue + match) * 255.0F);
    }

    private static String hex(int color) {
        return String.format("#%06X", color & 0xFFFFFF);
    }

    private static float clamp01(float value) {
        return Math.max(0.0F, Math.min(1.0F, value));
    }

    /**
     * Fits the logical content rectangle, from (18, 50) to the overlay's right and bottom, into
     * the window below SETTINGS_TOP. With a 427 × 240 window and content 600 × 300, the scale is
     * min(407/600, 184/300) ≈ 0.613, the target corner stays at (10, 46), and the translation is
     * about (-1.04, 15.33).
     */
    static Transform transform(Object screen) {
        int width = liveWidth(screen);
        int height = liveHeight(screen);
        float contentLeft = 18.0F;
        float contentTop = 50.0F;
        float contentRight = KeybindOverlayQol.overlayRight(screen);
        float contentBottom = KeybindOverlayQol.overlayBottom(screen);
        float contentWidth = contentRight - contentLeft;
        float contentHeight = contentBottom - contentTop;
        float availableWidth = Math.max(1.0F, width - SETTINGS_LEFT * 2.0F);
        float availableHeight = Math.max(1.0F, height - SETTINGS_TOP - SCREEN_MARGIN);
        float scale = Math.min(availableWidth / contentWidth, availableHeight / contentHeight);
        scale = Math.max(SETTINGS_MIN_SCALE, Math.min(SETTINGS_MAX_SCALE, scale));
        float scaledWidth = contentWidth * scale;
        float scaledHeight = contentHeight * scale;
        // Clamping the preferred corner against the far edge moves the panel left or up when it
        // would overflow. SCREEN_MARGIN wins over that when even the minimum scale doesn't fit.
        float targetLeft = Math.min(
                SETTINGS_LEFT, Math.max(SCREEN_MARGIN, width - scaledWidth - SCREEN_MARGIN));
        float targetTop = Math.min(
                SETTINGS_TOP, Math.max(SCREEN_MARGIN, height - scaledHeight - SCREEN_MARGIN));
        return new Transform(scale, targetLeft - contentLeft * scale, targetTop - contentTop * scale);
    }

    /**
     * Pushes one matrix and applies translate then scale, so logical points are scaled first and
     * then shifted. It either returns true with exactly one push left on the stack, or throws with
     * none.
     */
    private static boolean pushTransform(Object matrices, Transform transform) throws Exception {
        prepareMatrixMethods(matrices.getClass());
        matrixPush.invoke(matrices);
        try {
            // The arguments are boxed floats; Method.invoke widens them when the resolved method
            // takes doubles.
            matrixTranslate.invoke(matrices, transform.translateX, transform.translateY);
            matrixScale.invoke(matrices, transform.scale, transform.scale);
        } catch (Throwable error) {
            // A push whose transform failed is popped here, since the caller sees no push to undo.
            matrixPop.invoke(matrices);
            throw error;
        }
        return true;
    }

    /**
     * Resolves the context's public method_51448 and returns its result as the matrix stack.
     */
    private static Object matrices(Object context) throws Exception {
        if (contextMatrices == null || !contextMatrices.getDeclaringClass().isAssignableFrom(context.getClass())) {
            contextMatrices = context.getClass().getMethod("method_51448");
        }
        return contextMatrices.invoke(context);
    }

    /**
     * All four matrix methods are resolved together and cached against matrixPush's declaring
     * class. A matrix class that isn't assignable to it triggers a full re-resolve.
     */
    private static void prepareMatrixMethods(Class<?> matrices) throws Exception {
        if (matrixPush != null && matrixPush.getDeclaringClass().isAssignableFrom(matrices)) {
            return;
        }
        matrixPush = findNamed(matrices, new String[] { "pushMatrix", "push" }, 0);
        matrixPop = findNamed(matrices, new String[] { "popMatrix", "pop" }, 0);
        matrixTranslate = findFloatPair(matrices, new String[] { "translate", "translateLocal" });
        matrixScale = findFloatPair(matrices, new String[] { "scale", "scaleLocal" });
    }

    /**
     * Tries the names in priority order against public methods, inherited ones included, and
     * returns the first with the required parameter count.
     */
    private static Method findNamed(Class<?> type, String[] names, int parameters) throws Exception {
        for (String name : names) {
            for (Method method : type.getMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == parameters) {
                    method.setAccessible(true);
                    return method;
                }
            }
        }
        throw new NoSuchMethodException(type.getName());
    }

    /**
     * Accepts any mix of float and double for the two parameters, trying names in order. It fails
     * with NoSuchMethodException when none match.
     */
    private static Method findFloatPair(Class<?> type, String[] names) throws Exception {
        for (String name : names) {
            for (Method method : type.getMethods()) {
                if (method.getName().equals(name)
                        && method.getParameterCount() == 2
                        && (method.getParameterTypes()[0] == float.class || method.getParameterTypes()[0] == double.class)
                        && (method.getParameterTypes()[1] == float.class || method.getParameterTypes()[1] == double.class)) {
                    method.setAccessible(true);
                    return method;
                }
            }
        }
        throw new NoSuchMethodException(type.getName() + " float pair");
    }

    /**
     * Runs at most once per screen instance, since the marker is set before any check, even when
     * reading or writing fails. It replaces the palette only when both colors still equal the old
     * defaults and themeMode is 0.
     */
    private static void migrateDefaultPalette(Object screen) {
        if (MIGRATED.put(screen, Boolean.TRUE) != null) {
            return;
        }
        try {
            int accent = getIntField(screen, "customAccentColor", OLD_ACCENT) & 0xFFFFFF;
            int theme = getIntField(screen, "customThemeColor", OLD_THEME) & 0xFFFFFF;
            int themeMode = getIntField(screen, "themeMode", 0);
            // Only migrate untouched defaults. Manual color changes remain intact.
            if (accent != OLD_ACCENT || theme != OLD_THEME || themeMode != 0) {
                return;
            }
            setIntField(screen, "customAccentColor", NEW_ACCENT);
            setIntField(screen, "customThemeColor", NEW_THEME);
            setIntField(screen, "themeMode", 2);
            setField(screen, "accentHexDraft", String.format("#%06X", NEW_ACCENT));
            setField(screen, "themeHexDraft", String.format("#%06X", NEW_THEME));
            // -1 can't equal any color masked to 24 bits, and -999 differs from the mode 2 just
            // written, so these cached palette values no longer match the new ones.
            setIntField(screen, "lastPaletteThemeMode", -999);
            setIntField(screen, "lastPaletteAccent", -1);
            setIntField(screen, "lastPaletteThemeColor", -1);
            // Writes the static copies through the screen's class; field walks superclasses, and a
            // null receiver suits static fields.
            setStaticIntField(screen.getClass(), "savedAccentColor", NEW_ACCENT);
            setStaticIntField(screen.getClass(), "savedThemeColor", NEW_THEME);
            setStaticIntField(screen.getClass(), "savedThemeMode", 2);
            // A failed save is caught separately, so the field changes above stay in place for
            // this session.
            try {
                method(screen.getClass(), "savePersistentSettings").invoke(screen);
            } catch (Throwable ignored) {
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Reaches a window object through method_1551 on net.minecraft.class_310, then method_22683,
     * and reads its scaled size. A missing result, a non-number or a non-positive value returns
     * the fallback.
     */
    private static int liveWindowDimension(boolean width, int fallback) {
        try {
            if (minecraftGetInstance == null) {
                Class<?> client = Class.forName("net.minecraft.class_310");
                minecraftGetInstance = client.getMethod("method_1551");
                minecraftGetWindow = client.getMethod("method_22683");
            }
            Object minecraft = minecraftGetInstance.invoke(null);
            Object window = minecraftGetWindow.invoke(minecraft);
            Method method = width ? windowScaledWidth : windowScaledHeight;
            if (method == null || !method.getDeclaringClass().isAssignableFrom(window.getClass())) {
                method = findWindowDimension(window.getClass(), width);
                if (width) {
                    windowScaledWidth = method;
                } else {
                    windowScaledHeight = method;
                }
            }
            Object value = method.invoke(window);
            return value instanceof Number number && number.intValue() > 0 ? number.intValue() : fallback;
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    /**
     * Tries the intermediary name first and then the readable one, accepting only a public
     * no-argument method returning int.
     */
    private static Method findWindowDimension(Class<?> window, boolean width) throws Exception {
        String[] names = width ? new String[] { "method_4486", "getScaledWidth" }
                : new String[] { "method_4502", "getScaledHeight" };
        for (String name : names) {
            try {
                Method method = window.getMethod(name);
                if (method.getReturnType() == int.class && method.getParameterCount() == 0) {
                    return method;
                }
            } catch (NoSuchMethodException ignored) {
            }
        }
        throw new NoSuchMethodException(window.getName());
    }

    /**
     * Looks only at methods declared on the given class itself, unlike field, which searches
     * superclasses.
     */
    private static Method method(Class<?> type, String name, Class<?>... parameters) throws Exception {
        Method method = type.getDeclaredMethod(name, parameters);
        method.setAccessible(true);
        return method;
    }

    /**
     * Walks up the class hierarchy, stopping before Object, so fields declared on superclasses of
     * the screen are found.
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

    /**
     * Returns the fallback on any failure, including a missing field or a type mismatch. The
     * setters below throw instead.
     */
    private static int getIntField(Object owner, String name, int fallback) {
        try {
            return field(owner.getClass(), name).getInt(owner);
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    private static boolean getBooleanField(Object owner, String name, boolean fallback) {
        try {
            return field(owner.getClass(), name).getBoolean(owner);
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    private static void setIntField(Object owner, String name, int value) throws Exception {
        field(owner.getClass(), name).setInt(owner, value);
    }

    private static void setBooleanField(Object owner, String name, boolean value) throws Exception {
        field(owner.getClass(), name).setBoolean(owner, value);
    }

    private static void setField(Object owner, String name, Object value) throws Exception {
        field(owner.getClass(), name).set(owner, value);
    }

    private static void setStaticIntField(Class<?> owner, String name, int value) throws Exception {
        field(owner, name).setInt(null, value);
    }

    /**
     * KeybindOverlayV4Polish.handleMouseScrolled sees each scroll before the overlay,
     * smooth-scroll and legacy handling.
     */
    public static boolean handleMouseScrolled(
            Object screen, double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // The search handler has first claim on every scroll.
        if (KeybindOverlayV4Polish.handleMouseScrolled(screen, mouseX, mouseY, verticalAmount)) {
            return true;
        }
        return handleMouseScrolled$legacy(screen, mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    /**
     * Holds one independent picker state per editing target, so switching targets keeps each
     * target's hue.
     */
    private static final class PickerStates {
        final ColorState accent = new ColorState();
        final ColorState theme = new ColorState();
        final ColorState highlight = new ColorState();
        final ColorState secondary = new ColorState();
    }

    /**
     * Stores hue apart from the RGB color, so the picker can keep a hue that the color itself no
     * longer carries. initialized starts false until colorState seeds the state.
     */
    private static final class ColorState {
        float hueDegrees;
        float saturation;
        float value;
        int lastAppliedColor;
        boolean initialized;
    }

    /**
     * Maps logical overlay coordinates to the screen as screen = logical × scale + translate. The
     * mouse handlers apply the inverse.
     */
    static final class Transform {
        final float scale;
        final float translateX;
        final float translateY;

        Transform(float scale, float translateX, float translateY) {
            this.scale = scale;
            this.translateX = translateX;
            this.translateY = translateY;
        }
    }
}
