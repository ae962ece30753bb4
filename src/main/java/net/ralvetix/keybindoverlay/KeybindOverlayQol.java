package net.ralvetix.keybindoverlay;

import java.util.List;

import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_332;

// SKELETON: signatures only, to be filled (issues 4 and 5).
public final class KeybindOverlayQol {
    private KeybindOverlayQol() {
    }

    /**
     * Per-screen state. KeybindOverlayV4Polish reads and writes these fields by name through
     * state(Object). Settings kept in the config file: highlightMultiBound (true/false) and
     * highlightColor (RRGGBB); the secondary colour lives in V4Polish's theme profiles.
     */
    static final class State {
        // Settings panels (issue 5)
        int rootCategory;
        boolean themeOpen;
        boolean hexEditing;
        boolean selectAll;
        int activeSlider;
        float appearanceScroll;
        float keyboardScroll;
        // Key colours and the keyboard view (issue 4)
        int secondaryColor = 0x00133A;
        int highlightColor = 0xFF5A5F;
        boolean highlightMultiBound = true;
        float targetScale = 1.0F;
        double targetX;
        double targetY;
        boolean transformInitialized;
        boolean zoomAnimating;
        boolean specialReset;
        long lastViewNanos;
    }

    // ---- Keyboard view, input routing, key colours (issue 4) ----

    // The view: the screen's keyCaps are canonical (zoom 1, from the origin) and a cap point p
    // shows at (keyboardX, keyboardY + yOffset) + p * scale. beforeRender eases scale, keyboardX
    // and keyboardY toward targetScale, targetX and targetY while zoomAnimating.
    private static final float MIN_VIEW_SCALE = 0.6F;
    private static final float MAX_VIEW_SCALE = 2.2F;
    private static final double VIEW_VISIBLE = 22.0;
    private static final int PHASE_READY = 2;
    // Key and modifier numbers as GLFW defines them.
    private static final int KEY_ESCAPE = 256;
    private static final int KEY_ENTER = 257;
    private static final int KEY_KP_ENTER = 335;
    private static final int KEY_BACKSPACE = 259;
    private static final int KEY_DELETE = 261;
    private static final int KEY_A = 65;
    private static final int MOD_CONTROL = 2;
    private static final java.util.Map<Object, State> STATES = java.util.Collections.synchronizedMap(new java.util.WeakHashMap<>());
    private static final java.util.Map<String, java.lang.reflect.Field> SCREEN_FIELDS = new java.util.concurrent.ConcurrentHashMap<>();
    private static final java.util.Map<String, java.lang.reflect.Method> SCREEN_METHODS = new java.util.concurrent.ConcurrentHashMap<>();

    static State state(Object screen) {
        return STATES.computeIfAbsent(screen, key -> new State());
    }

    /**
     * The caps are drawn under the view transform. Inside it the screen's scale reads 1, so the
     * key text (KeybindOverlayKeyTextRenderer, KeybindOverlayTextScale) is laid out as at zoom 1
     * and the matrix does the zoom; hover maps the pointer back through the same transform.
     */
    static void drawKeyboardCanonical(Object screen, class_332 context, int mouseX, int mouseY, int yOffset, float alpha) {
        if (screen == null || context == null) {
            return;
        }
        try {
            screenMethod(screen, "ensureKeyCapCache").invoke(screen);
            screenMethod(screen, "updateHoveredKey", int.class, int.class, int.class).invoke(screen, mouseX, mouseY, yOffset);
            java.lang.reflect.Field scaleField = screenField(screen, "scale");
            float scale = scaleField.getFloat(screen);
            float x = (float) screenField(screen, "keyboardX").getDouble(screen);
            float y = (float) screenField(screen, "keyboardY").getDouble(screen) + yOffset;
            Object hovered = screenField(screen, "hovered").get(screen);
            java.lang.reflect.Method drawKey = screenMethod(screen, "drawKey", class_332.class, KeybindOverlayScreen.KeyCap.class, int.class, boolean.class, float.class);
            org.joml.Matrix3x2fStack matrices = context.method_51448();
            matrices.pushMatrix();
            matrices.translate(x, y).scale(scale);
            KeybindOverlayKeyTextClip.setViewTransform(scale, x, y);
            scaleField.setFloat(screen, 1.0F);
            try {
                for (Object key : (List<?>) screenField(screen, "keyCaps").get(screen)) {
                    drawKey.invoke(screen, context, key, 0, key == hovered, alpha);
                }
            } finally {
                scaleField.setFloat(screen, scale);
                KeybindOverlayKeyTextClip.clearViewTransform();
                matrices.popMatrix();
            }
        } catch (java.lang.reflect.InvocationTargetException failure) {
            throw failure.getCause() instanceof RuntimeException cause ? cause : new IllegalStateException(failure.getCause());
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException(failure);
        }
    }

    static void beforeRender(Object screen) {
        if (screen == null) {
            return;
        }
        try {
            State state = state(screen);
            long now = System.nanoTime();
            double seconds = state.lastViewNanos == 0L ? 0.0 : Math.min(0.1, (now - state.lastViewNanos) / 1_000_000_000.0);
            state.lastViewNanos = now;
            if (!state.transformInitialized) {
                targetCurrentView(screen, state);
                state.transformInitialized = true;
            }
            if (state.specialReset) {
                // Back to the opening zoom and place, eased while the special list is shown.
                double[] size = canonicalKeyboardSize(screen);
                net.minecraft.class_437 view = (net.minecraft.class_437) screen;
                state.targetScale = 1.0F;
                state.targetX = Math.round((view.field_22789 - size[0]) / 2.0);
                state.targetY = Math.max(64.0, Math.round((view.field_22790 - size[1]) * 0.46));
                state.zoomAnimating = true;
            }
            if (!state.zoomAnimating || screenField(screen, "phase").getInt(screen) != PHASE_READY) {
                return;
            }
            // Scale and position move by the same fraction, so a zoom about the pointer keeps the
            // point under the pointer in place all the way.
            double step = 1.0 - Math.exp(-seconds * 14.0);
            float scale = screenField(screen, "scale").getFloat(screen);
            double x = screenField(screen, "keyboardX").getDouble(screen);
            double y = screenField(screen, "keyboardY").getDouble(screen);
            scale += (float) ((state.targetScale - scale) * step);
            x += (state.targetX - x) * step;
            y += (state.targetY - y) * step;
            if (Math.abs(state.targetScale - scale) < 0.002F && Math.abs(state.targetX - x) < 0.5 && Math.abs(state.targetY - y) < 0.5) {
                scale = state.targetScale;
                x = state.targetX;
                y = state.targetY;
                state.zoomAnimating = false;
                state.specialReset = false;
            }
            screenField(screen, "scale").setFloat(screen, scale);
            screenField(screen, "keyboardX").setDouble(screen, x);
            screenField(screen, "keyboardY").setDouble(screen, y);
        } catch (Throwable ignored) {
        }
    }

    static void clampCurrentView(Object screen) {
        if (screen == null) {
            return;
        }
        try {
            screenMethod(screen, "clampKeyboardPosition").invoke(screen);
            State state = state(screen);
            if (state.zoomAnimating) {
                clampViewTarget(screen, state);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * One notch zooms by 8% toward the pointer, within 0.6 to 2.2. Only the keyboard view in the
     * ready phase zooms here; otherwise false lets the legacy handler scroll the special list.
     */
    static boolean handleSmoothScroll(Object screen, double mouseX, double mouseY, double amount) {
        if (screen == null) {
            return false;
        }
        try {
            if (screenField(screen, "phase").getInt(screen) != PHASE_READY
                    || screenField(screen, "slideProgress").getFloat(screen) >= 0.5F
                    || screenField(screen, "slideTarget").getFloat(screen) >= 0.5F) {
                return false;
            }
            State state = state(screen);
            if (!state.zoomAnimating) {
                targetCurrentView(screen, state);
            }
            float scale = Math.max(MIN_VIEW_SCALE, Math.min(MAX_VIEW_SCALE, state.targetScale * (amount > 0 ? 1.08F : 0.92F)));
            double ratio = scale / state.targetScale;
            state.targetX = mouseX + (state.targetX - mouseX) * ratio;
            state.targetY = mouseY + (state.targetY - mouseY) * ratio;
            state.targetScale = scale;
            clampViewTarget(screen, state);
            state.transformInitialized = true;
            state.zoomAnimating = true;
            state.specialReset = false;
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    static void startSpecialReset(Object screen) {
        state(screen).specialReset = true;
    }

    static boolean isKeyboardPointerBlocked(Object screen) {
        return KeybindOverlayV4Polish.searchBlocksPointer(screen);
    }

    /**
     * Qol's inline HEX edit first, then the search (KeybindOverlayV4Safe returns false for keys
     * it does not take), then the screen's own keys.
     */
    static boolean handleKeyEvent(Object screen, class_11908 event) {
        if (!(screen instanceof KeybindOverlayScreen overlay) || event == null) {
            return true;
        }
        State state = state(screen);
        try {
            if (state.hexEditing && handleInlineHexKey(screen, state, event.comp_4795(), event.comp_4797())) {
                return true;
            }
        } catch (Throwable ignored) {
        }
        if (KeybindOverlayV4Safe.handleKeyEvent(screen, event)) {
            return true;
        }
        return overlay.v310$keyPressedLegacy(event);
    }

    /**
     * The colour editors (the inline HEX edit, the screen's HEX and RGB fields) type on key
     * events, and a typed key also arrives as a character: while a colour is edited the
     * characters are taken here, so nothing is typed twice.
     */
    static boolean handleCharacterEvent(Object screen, class_11905 event) {
        if (!(screen instanceof KeybindOverlayScreen overlay) || event == null) {
            return true;
        }
        try {
            if (state(screen).hexEditing || screenField(screen, "hexEditingTarget").getInt(screen) != 0) {
                return true;
            }
        } catch (Throwable ignored) {
        }
        if (KeybindOverlayV4Safe.handleCharacterEvent(screen, event)) {
            return true;
        }
        return overlay.v310$charTypedLegacy(event);
    }

    /**
     * A Qol slider takes the drag first; the search blocks the keyboard; then the screen's drags
     * (rounding slider, colour picker, keyboard pan). A pan moves the view itself and ends any
     * eased zoom.
     */
    static boolean handleMouseDragged(Object screen, class_11909 event, double deltaX, double deltaY) {
        if (!(screen instanceof KeybindOverlayScreen overlay) || event == null) {
            return false;
        }
        State state = state(screen);
        if (state.activeSlider != 0) {
            KeybindOverlayUiTweaks.updateRoundingScreen(screen, event.comp_4798());
            return true;
        }
        if (isKeyboardPointerBlocked(screen)) {
            return true;
        }
        boolean handled = overlay.v310$mouseDraggedLegacy(event, deltaX, deltaY);
        try {
            if (screenField(screen, "dragging").getBoolean(screen)) {
                targetCurrentView(screen, state);
                state.zoomAnimating = false;
                state.specialReset = false;
            }
        } catch (Throwable ignored) {
        }
        return handled;
    }

    static boolean handleMouseRelease(Object screen, class_11909 event) {
        if (!(screen instanceof KeybindOverlayScreen overlay)) {
            return false;
        }
        state(screen).activeSlider = 0;
        return overlay.v310$mouseReleasedLegacy(event);
    }

    static int secondaryKeyColor(int keyUsed, Object screen) {
        return (keyUsed & 0xFF000000) | (secondaryColor(screen) & 0xFFFFFF);
    }

    static int keyBorderColor(int border, Object screen, List<?> binds) {
        return KeybindOverlayV4Polish.keyBorderColor(border, screen, binds);
    }

    static int secondaryColor(Object screen) {
        return 0xFF000000 | (state(screen).secondaryColor & 0xFFFFFF);
    }

    static int highlightColor(Object screen) {
        return 0xFF000000 | (state(screen).highlightColor & 0xFFFFFF);
    }

    public static float borderWidth(Object screen) {
        return 1.0F;
    }

    /**
     * KeybindOverlayKeyTextRenderer's geometry: preview lines start a line below the top pad and
     * end a line above the bottom pad.
     */
    static int previewLineCapacity(int keyHeight, float textScale) {
        int top = Math.max(1, Math.round(3.0F * textScale));
        int lineHeight = Math.max(4, Math.round(9.0F * textScale));
        return Math.max(0, (keyHeight - 2 * top - lineHeight) / lineHeight);
    }

    /**
     * A missing or unreadable file, or a bad value, keeps the default.
     */
    static void applyPersistentSettings(Object screen) {
        State state = state(screen);
        try {
            java.util.Properties properties = KeybindOverlayStability.readPropertiesStrict();
            String multiBound = properties.getProperty("highlightMultiBound", "").trim();
            if (multiBound.equalsIgnoreCase("true") || multiBound.equalsIgnoreCase("false")) {
                state.highlightMultiBound = Boolean.parseBoolean(multiBound);
            }
            String color = properties.getProperty("highlightColor", "").trim();
            if (color.matches("#?[0-9A-Fa-f]{6}")) {
                state.highlightColor = Integer.parseInt(color.substring(color.length() - 6), 16);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Escape and Enter end the edit. Ctrl+A selects all six digits: the next digit, Backspace or
     * Delete starts the value again from 000000. Other keys go on to the screen's HEX keys.
     */
    private static boolean handleInlineHexKey(Object screen, State state, int key, int modifiers) throws Exception {
        int target = screenField(screen, "hexEditingTarget").getInt(screen);
        if (key == KEY_ESCAPE || key == KEY_ENTER || key == KEY_KP_ENTER || target == 0) {
            screenMethod(screen, "closeColorEditing").invoke(screen);
            state.hexEditing = false;
            state.selectAll = false;
            return target != 0;
        }
        if ((modifiers & MOD_CONTROL) != 0) {
            if (key == KEY_A) {
                state.selectAll = true;
                screenField(screen, "hexSelectedDigit").setInt(screen, 0);
                return true;
            }
            return false;
        }
        if (state.selectAll && (key == KEY_BACKSPACE || key == KEY_DELETE
                || (Character) screenMethod(screen, "hexCharForKey", int.class).invoke(screen, key) != 0)) {
            setPickerColor(screen, target, 0);
            screenField(screen, "hexSelectedDigit").setInt(screen, 0);
        }
        state.selectAll = false;
        return false;
    }

    private static void targetCurrentView(Object screen, State state) throws Exception {
        state.targetScale = screenField(screen, "scale").getFloat(screen);
        state.targetX = screenField(screen, "keyboardX").getDouble(screen);
        state.targetY = screenField(screen, "keyboardY").getDouble(screen);
    }

    /**
     * As the screen's clampKeyboardPosition: at least 22 px of the keyboard stay on screen.
     */
    private static void clampViewTarget(Object screen, State state) throws Exception {
        double[] size = canonicalKeyboardSize(screen);
        net.minecraft.class_437 view = (net.minecraft.class_437) screen;
        state.targetX = Math.max(VIEW_VISIBLE - size[0] * state.targetScale, Math.min(view.field_22789 - VIEW_VISIBLE, state.targetX));
        state.targetY = Math.max(VIEW_VISIBLE - size[1] * state.targetScale, Math.min(view.field_22790 - VIEW_VISIBLE, state.targetY));
    }

    private static double[] canonicalKeyboardSize(Object screen) throws Exception {
        Object metrics = screenMethod(screen, "keyboardSizeFor", float.class).invoke(screen, 1.0F);
        java.lang.reflect.Method width = metrics.getClass().getDeclaredMethod("w");
        java.lang.reflect.Method height = metrics.getClass().getDeclaredMethod("h");
        width.setAccessible(true);
        height.setAccessible(true);
        return new double[] { ((Number) width.invoke(metrics)).doubleValue(), ((Number) height.invoke(metrics)).doubleValue() };
    }

    private static java.lang.reflect.Field screenField(Object screen, String name) throws NoSuchFieldException {
        java.lang.reflect.Field cached = SCREEN_FIELDS.get(name);
        if (cached != null && cached.getDeclaringClass().isInstance(screen)) {
            return cached;
        }
        for (Class<?> type = screen.getClass(); type != null; type = type.getSuperclass()) {
            try {
                java.lang.reflect.Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                SCREEN_FIELDS.put(name, field);
                return field;
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    private static java.lang.reflect.Method screenMethod(Object screen, String name, Class<?>... parameters) throws NoSuchMethodException {
        String key = name + parameters.length;
        java.lang.reflect.Method cached = SCREEN_METHODS.get(key);
        if (cached != null && cached.getDeclaringClass().isInstance(screen)) {
            return cached;
        }
        for (Class<?> type = screen.getClass(); type != null; type = type.getSuperclass()) {
            try {
                java.lang.reflect.Method method = type.getDeclaredMethod(name, parameters);
                method.setAccessible(true);
                SCREEN_METHODS.put(key, method);
                return method;
            } catch (NoSuchMethodException ignored) {
            }
        }
        throw new NoSuchMethodException(name);
    }

    // ---- Settings panels (issue 5) ----

    static void drawSettings(Object screen, Object context, int mouseX, int mouseY) {
    }

    static boolean handleSettingsClick(Object screen, double mouseX, double mouseY) {
        return false;
    }

    static boolean isPointOverSettingsOverlay(Object screen, double mouseX, double mouseY) {
        return false;
    }

    static float overlayRight(Object screen) {
        return 208.0F;
    }

    static float overlayBottom(Object screen) {
        return 161.0F;
    }

    static boolean handleOverlayScroll(Object screen, double mouseX, double mouseY, double amount) {
        return false;
    }

    static int panelHeight(Object screen) {
        return 340;
    }

    static void updateRoundingFromMouse(Object screen, double mouseX) {
    }

    static void setPickerColor(Object screen, int target, int color) {
    }

    static int activeColor(Object screen) {
        return 0;
    }

    static void setRgbChannel(Object screen, int channel, int value) {
    }

    static void onOpenColorPicker(Object screen, int target) {
    }

    static void onCloseColorEditing(Object screen) {
    }

    static void beginInlineHexEdit(Object screen, int target, double mouseX, int fieldX) {
    }

    static void drawHexInlineField(Object screen, class_332 context, int x, int y, int width, int height, String hex, boolean editing) {
    }

    static String colorEditorTitle(Object screen) {
        return "";
    }
}
