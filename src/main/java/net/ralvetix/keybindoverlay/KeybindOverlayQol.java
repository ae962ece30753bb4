/*
 * Drives the keybind overlay screen from outside its class: most reads, writes and calls on the
 * screen go through reflection cached by field or method name, and extra per-screen values live in
 * a State held in a weak map keyed by the screen. The keyboard half eases the screen's scale and
 * position toward a target each frame in beforeRender; wheel zoom, pan drags and the special reset
 * set those targets, and drawKeyboardCanonical draws the caps under a matching matrix transform.
 * Key, character, drag and release events pass through here first, then fall back to
 * KeybindOverlayV4Safe and the screen's legacy handlers. The settings half draws the main,
 * category, theme and HEX layers at fixed logical coordinates and hit-tests clicks and the wheel
 * against the same rectangles, with KeybindOverlayV4Polish fitting panel heights and adding its
 * own rows. Colour edits go to V4Polish's theme profiles; the highlight colour and the multi-bound
 * flag are also written as separate properties.
 */
package net.ralvetix.keybindoverlay;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.ralvetix.keybindoverlay.render.KeybindOverlayRenderHooks;

import org.joml.Matrix3x2fStack;

/**
 * The keyboard view (zoom and pan), input routing, key colours and the settings panels, with the
 * per-screen state that KeybindOverlayV4Polish reaches by reflection.
 */
public final class KeybindOverlayQol {
    /**
     * Never instantiated: the private constructor leaves only the static members and the nested
     * State.
     */
    private KeybindOverlayQol() {
    }

    /**
     * Per-screen state. KeybindOverlayV4Polish reads and writes these fields by name through
     * state(Object). Settings kept in the config file: highlightMultiBound (true/false) and
     * highlightColor (RRGGBB); the secondary colour lives in V4Polish's theme profiles.
     */
    static final class State {
        // Settings panels
        int rootCategory;
        /**
         * Counts only while rootCategory is Appearance (1); handleSettingsCategoryClick mirrors it
         * into the screen's themeSubmenuOpen.
         */
        boolean themeOpen;
        /**
         * Set by beginInlineHexEdit and cleared when the picker opens or editing closes; while
         * set, handleKeyEvent offers keys to handleInlineHexKey first and handleCharacterEvent
         * swallows characters.
         */
        boolean hexEditing;
        /**
         * Ctrl+A state of the inline edit: drawHexInlineField marks all six digits, and the next
         * digit, Backspace or Delete zeroes the colour before the screen handles that key.
         */
        boolean selectAll;
        /**
         * Non-zero (1 for the rounding slider) from a press on the slider until the mouse release;
         * while set, every drag goes to the rounding update.
         */
        int activeSlider;
        /**
         * Content scroll of each category panel in logical pixels, kept between 0 and the hidden
         * height by clampSettingsScroll; rows are drawn and hit-tested at their y minus the
         * rounded scroll.
         */
        float appearanceScroll;
        float keyboardScroll;
        // Key colours and the keyboard view
        int secondaryColor = 0x00133A;
        /**
         * Default until applyPersistentSettings finds a valid highlightColor property.
         */
        int highlightColor = 0xFF5A5F;
        boolean highlightMultiBound = true;
        /**
         * Where beforeRender eases the view to: a scale kept within 0.6..2.2 by the wheel zoom,
         * and targetX/targetY for the screen's keyboardX/keyboardY.
         */
        float targetScale = 1.0F;
        double targetX;
        double targetY;
        /**
         * False until the targets are first copied from the screen's current view, so the first
         * eased frame starts from where the screen already is.
         */
        boolean transformInitialized;
        /**
         * While true, beforeRender moves the screen's view toward the targets; it clears once all
         * three are within tolerance, or when a pan drag takes over.
         */
        boolean zoomAnimating;
        /**
         * Requests the reset to zoom 1 and the opening place; beforeRender re-targets on every
         * frame while it is set, and it clears when the ease arrives or a wheel zoom or pan
         * intervenes.
         */
        boolean specialReset;
        /**
         * System.nanoTime of the previous beforeRender; zero means none yet, so that frame steps
         * by 0 seconds.
         */
        long lastViewNanos;
    }

    // ---- Keyboard view, input routing, key colours ----

    // The view: the screen's keyCaps are canonical (zoom 1, from the origin) and a cap point p
    // shows at (keyboardX, keyboardY + yOffset) + p * scale. beforeRender eases scale, keyboardX
    // and keyboardY toward targetScale, targetX and targetY while zoomAnimating.
    private static final float MIN_VIEW_SCALE = 0.6F;
    private static final float MAX_VIEW_SCALE = 2.2F;
    /**
     * Logical pixels of the keyboard that clampViewTarget keeps inside the screen at each edge.
     */
    private static final double VIEW_VISIBLE = 22.0;
    /**
     * The screen's phase value in which easing, wheel zoom and the settings layers act.
     */
    private static final int PHASE_READY = 2;
    // Key and modifier numbers as GLFW defines them.
    private static final int KEY_ESCAPE = 256;
    private static final int KEY_ENTER = 257;
    private static final int KEY_KP_ENTER = 335;
    private static final int KEY_BACKSPACE = 259;
    private static final int KEY_DELETE = 261;
    private static final int KEY_A = 65;
    private static final int MOD_CONTROL = 2;
    /**
     * Weak keys let a State go once its screen is no longer otherwise reachable; the synchronized
     * wrapper guards the WeakHashMap against concurrent access.
     */
    private static final Map<Object, State> STATES = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Caches keyed by name (methods by name and argument count); an entry is reused only when its
     * declaring class fits the screen at hand, otherwise it is looked up again and replaced.
     */
    private static final Map<String, Field> SCREEN_FIELDS = new ConcurrentHashMap<>();
    private static final Map<String, Method> SCREEN_METHODS = new ConcurrentHashMap<>();

    /**
     * Creates the State on first request, so any entry point may be the first to touch a screen;
     * later calls share that one object.
     */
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
            // The cap cache and the hovered key are settled first, with the pointer still in
            // screen terms, so the draw loop below only compares each cap with the hovered one.
            screenCall(screen, "ensureKeyCapCache");
            screenCall(screen, "updateHoveredKey", mouseX, mouseY, yOffset);
            Field scaleField = screenField(screen, "scale");
            float scale = scaleField.getFloat(screen);
            float x = (float) screenField(screen, "keyboardX").getDouble(screen);
            // yOffset moves only the drawn position and is not stored; keyboardY 120 with yOffset
            // -8 draws the keyboard origin at y 112.
            float y = (float) screenField(screen, "keyboardY").getDouble(screen) + yOffset;
            Object hovered = screenField(screen, "hovered").get(screen);
            Matrix3x2fStack matrices = context.method_51448();
            matrices.pushMatrix();
            // Translate then scale, so a cap point p lands at (x, y) + p * scale: at scale 1.5 and
            // x 100, a cap at p.x 40 draws at 160.
            matrices.translate(x, y).scale(scale);
            // KeybindOverlayKeyTextClip gets the same scale and offset for the length of the loop;
            // the finally clears it again.
            KeybindOverlayKeyTextClip.setViewTransform(scale, x, y);
            // Set to 1 so drawKey lays the caps out at zoom 1 inside the matrix; the finally
            // restores the real scale even when a draw throws, or the view would be left at zoom
            // 1.
            scaleField.setFloat(screen, 1.0F);
            try {
                for (Object key : (List<?>) screenField(screen, "keyCaps").get(screen)) {
                    // Offset 0 because the y offset is already in the matrix; the hovered cap is
                    // found by reference.
                    screenCall(screen, "drawKey", context, key, 0, key == hovered, alpha);
                }
            } finally {
                scaleField.setFloat(screen, scale);
                KeybindOverlayKeyTextClip.clearViewTransform();
                matrices.popMatrix();
            }
        } catch (InvocationTargetException failure) {
            // A failure inside a screen method is unwrapped: runtime exceptions propagate as they
            // are, checked ones are wrapped in IllegalStateException.
            throw failure.getCause() instanceof RuntimeException cause ? cause : new IllegalStateException(failure.getCause());
        } catch (ReflectiveOperationException failure) {
            // Missing fields or methods surface as IllegalStateException here, whereas
            // beforeRender and the other view handlers swallow every failure.
            throw new IllegalStateException(failure);
        }
    }

    /**
     * Per-frame step of the view ease. The timestamp is updated on every call, even when idle, so
     * a new ease does not see a long gap; the targets are seeded before a reset can overwrite
     * them.
     */
    static void beforeRender(Object screen) {
        if (screen == null) {
            return;
        }
        try {
            State state = state(screen);
            long now = System.nanoTime();
            // Elapsed seconds, capped at 0.1 so a stall does not jump the view: 16.7 ms gives
            // 0.0167, a 0.5 s pause gives 0.1, and the first frame gives 0.
            double seconds = state.lastViewNanos == 0L ? 0.0 : Math.min(0.1, (now - state.lastViewNanos) / 1_000_000_000.0);
            state.lastViewNanos = now;
            if (!state.transformInitialized) {
                // First frame: the targets take the current view, so nothing moves until something
                // sets new targets.
                targetCurrentView(screen, state);
                state.transformInitialized = true;
            }
            if (state.specialReset) {
                // Back to the opening zoom and place, eased while the special list is shown.
                double[] size = canonicalKeyboardSize(screen);
                class_437 view = (class_437) screen;
                state.targetScale = 1.0F;
                // Centres the keyboard at zoom 1: field_22789 of 854 and a keyboard width of 600
                // give targetX round(127) = 127.
                state.targetX = Math.round((view.field_22789 - size[0]) / 2.0);
                // The top goes at 46% of the spare room, at least 64: field_22790 of 480 and a
                // keyboard height of 220 give round(119.6) = 120.
                state.targetY = Math.max(64.0, Math.round((view.field_22790 - size[1]) * 0.46));
                state.zoomAnimating = true;
            }
            // Outside the ready phase the targets stay as they are and easing resumes once the
            // phase is ready.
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
            // Snaps only when all three are close (scale under 0.002, x and y under half a pixel),
            // which ends the animation and any special reset.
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

    /**
     * The screen clamps its current view; a running ease also has its target clamped, so the ease
     * does not carry the keyboard back off screen.
     */
    static void clampCurrentView(Object screen) {
        if (screen == null) {
            return;
        }
        try {
            screenCall(screen, "clampKeyboardPosition");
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
            // A slide of 0.5 or more, current or aimed for, hands the wheel back with false.
            if (screenField(screen, "phase").getInt(screen) != PHASE_READY
                    || screenField(screen, "slideProgress").getFloat(screen) >= 0.5F
                    || screenField(screen, "slideTarget").getFloat(screen) >= 0.5F) {
                return false;
            }
            State state = state(screen);
            if (!state.zoomAnimating) {
                // With no ease running, the zoom starts from the view as it is; during an ease it
                // builds on the target, so quick notches add up instead of restarting.
                targetCurrentView(screen, state);
            }
            // Only the sign of amount chooses the factor; its size is ignored. A target of 2.1
            // zoomed in gives 2.268, clamped to 2.2.
            float scale = Math.max(MIN_VIEW_SCALE, Math.min(MAX_VIEW_SCALE, state.targetScale * (amount > 0 ? 1.08F : 0.92F)));
            double ratio = scale / state.targetScale;
            // Scaling the offset from the pointer by the ratio keeps the point under the pointer
            // fixed: pointer x 400, targetX 200, scale 1 to 1.08 gives 400 + (-200) * 1.08 = 184.
            state.targetX = mouseX + (state.targetX - mouseX) * ratio;
            state.targetY = mouseY + (state.targetY - mouseY) * ratio;
            state.targetScale = scale;
            // Clamped after the new scale is stored, since the allowed range depends on the scaled
            // keyboard size.
            clampViewTarget(screen, state);
            // Marks the targets as seeded, so beforeRender does not replace this zoom with the
            // current view.
            state.transformInitialized = true;
            state.zoomAnimating = true;
            // A wheel zoom cancels a pending special reset, which would otherwise retarget zoom 1
            // on the next frame.
            state.specialReset = false;
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Only raises the flag; beforeRender recomputes the reset target every frame until the ease
     * lands.
     */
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
        // A foreign screen or a null event reports the key as handled, so nothing is passed on.
        if (!(screen instanceof KeybindOverlayScreen overlay) || event == null) {
            return true;
        }
        State state = state(screen);
        try {
            // Offered to the inline edit only while it runs; a reflective failure there is
            // swallowed and the key continues down the chain.
            if (state.hexEditing && handleInlineHexKey(screen, state, event.comp_4795(), event.comp_4797())) {
                return true;
            }
        } catch (Throwable ignored) {
        }
        if (KeybindOverlayV4Safe.handleKeyEvent(screen, event)) {
            return true;
        }
        return overlay.keyPressedLegacy(event);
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
            // Either editor swallows the character: Qol's inline edit, or the screen's own colour
            // edit, shown by a non-zero hexEditingTarget. If the field read fails the character
            // goes on.
            if (state(screen).hexEditing || screenField(screen, "hexEditingTarget").getInt(screen) != 0) {
                return true;
            }
        } catch (Throwable ignored) {
        }
        if (KeybindOverlayV4Safe.handleCharacterEvent(screen, event)) {
            return true;
        }
        return overlay.charTypedLegacy(event);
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
        // An active slider claims the drag before the search check; comp_4798 of the event is
        // passed on for the rounding update.
        if (state.activeSlider != 0) {
            KeybindOverlayUiTweaks.updateRoundingScreen(screen, event.comp_4798());
            return true;
        }
        // While the search holds the pointer, the drag is consumed without reaching the screen.
        if (isKeyboardPointerBlocked(screen)) {
            return true;
        }
        // The screen runs its drag first; its dragging flag is read only afterwards, so a pan
        // started by this very drag already cancels the ease.
        boolean handled = overlay.mouseDraggedLegacy(event, deltaX, deltaY);
        try {
            if (screenField(screen, "dragging").getBoolean(screen)) {
                // The targets follow the panned view, so a later zoom starts where the pan left
                // the keyboard.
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
        // Ends any slider drag before the screen sees the release, so the next drag is routed to
        // the screen again.
        state(screen).activeSlider = 0;
        return overlay.mouseReleasedLegacy(event);
    }

    /**
     * Keeps the alpha of the used-key colour and takes the secondary RGB: 0x80FFFFFF with
     * secondary 0x00133A gives 0x8000133A.
     */
    static int secondaryKeyColor(int keyUsed, Object screen) {
        return (keyUsed & 0xFF000000) | (secondaryColor(screen) & 0xFFFFFF);
    }

    static int keyBorderColor(int border, Object screen, List<?> binds) {
        return KeybindOverlayV4Polish.keyBorderColor(border, screen, binds);
    }

    /**
     * State colours hold RGB only; forcing the top byte to FF makes them opaque ARGB, so 0x00133A
     * becomes 0xFF00133A.
     */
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
        // With keyHeight 40 at textScale 1: top 3, lineHeight 9, (40 - 6 - 9) / 9 = 2 lines; small
        // keys give 0 rather than a negative count.
        int top = Math.max(1, Math.round(3.0F * textScale));
        // The floors of 1 and 4 px keep a tiny scale from giving a zero line height, which would
        // make the division below fail.
        int lineHeight = Math.max(4, Math.round(9.0F * textScale));
        return Math.max(0, (keyHeight - 2 * top - lineHeight) / lineHeight);
    }

    /**
     * A missing or unreadable file, or a bad value, keeps the default.
     */
    static void applyPersistentSettings(Object screen) {
        State state = state(screen);
        try {
            Properties properties = KeybindOverlayStability.readPropertiesStrict();
            // Only a literal true or false, in any case, is taken; any other value leaves the
            // current setting.
            String multiBound = properties.getProperty("highlightMultiBound", "").trim();
            if (multiBound.equalsIgnoreCase("true") || multiBound.equalsIgnoreCase("false")) {
                state.highlightMultiBound = Boolean.parseBoolean(multiBound);
            }
            String color = properties.getProperty("highlightColor", "").trim();
            // Six hex digits with or without '#'; the last six characters are parsed, so "#ff5a5f"
            // gives 0xFF5A5F.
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
        // The screen's current target; 0 means the screen no longer edits a colour, so the inline
        // state is dropped as well.
        int target = screenField(screen, "hexEditingTarget").getInt(screen);
        if (key == KEY_ESCAPE || key == KEY_ENTER || key == KEY_KP_ENTER || target == 0) {
            screenCall(screen, "closeColorEditing");
            state.hexEditing = false;
            state.selectAll = false;
            // Consumed only if an edit was open; with target 0 the key falls through to the search
            // and the screen.
            return target != 0;
        }
        // Other Ctrl chords are not consumed here and reach the rest of the chain.
        if ((modifiers & MOD_CONTROL) != 0) {
            if (key == KEY_A) {
                state.selectAll = true;
                // The selection restarts at the first digit, so what is typed after the wipe fills
                // from the left.
                screenField(screen, "hexSelectedDigit").setInt(screen, 0);
                return true;
            }
            return false;
        }
        if (state.selectAll && (key == KEY_BACKSPACE || key == KEY_DELETE
                || (Character) screenCall(screen, "hexCharForKey", key) != 0)) {
            // A key counts as a digit when the screen's hexCharForKey maps it to a non-zero
            // character. The colour is zeroed and false is returned, so the screen's HEX handling
            // then types or deletes into 000000.
            setPickerColor(screen, target, 0);
            screenField(screen, "hexSelectedDigit").setInt(screen, 0);
        }
        // Any key that reaches here drops the selection without being consumed.
        state.selectAll = false;
        return false;
    }

    /**
     * Copies the screen's present view into the targets; used to seed them, to start a zoom from
     * rest, and after a pan.
     */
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
        class_437 view = (class_437) screen;
        // With the scaled width w, x stays within [22 - w, field_22789 - 22]: a width of 600 at
        // scale 2 lets x go down to -1178.
        state.targetX = Math.max(VIEW_VISIBLE - size[0] * state.targetScale, Math.min(view.field_22789 - VIEW_VISIBLE, state.targetX));
        state.targetY = Math.max(VIEW_VISIBLE - size[1] * state.targetScale, Math.min(view.field_22790 - VIEW_VISIBLE, state.targetY));
    }

    private static double[] canonicalKeyboardSize(Object screen) throws Exception {
        // Asks the screen for the keyboard size at scale 1 and reads w() and h() of the result
        // reflectively; any numeric return type is accepted through Number.
        Object metrics = screenCall(screen, "keyboardSizeFor", 1.0F);
        Method width = metrics.getClass().getDeclaredMethod("w");
        Method height = metrics.getClass().getDeclaredMethod("h");
        width.setAccessible(true);
        height.setAccessible(true);
        return new double[] { ((Number) width.invoke(metrics)).doubleValue(), ((Number) height.invoke(metrics)).doubleValue() };
    }

    // ---- Settings panels ----

    /*
     * Logical coordinates; KeybindOverlayUiTweaks.transform fits them into the window. These are
     * the rectangles KeybindOverlayV4Polish fits, hit-tests and decorates: main panel at 18,50,
     * 190 wide; category panel at 218,50, 205 wide, content clipped from y 81 and scrolled; theme
     * panel at 433,50, 232 wide; HEX popup 214x172 at 675,50, or at 433,50 without the theme panel.
     */
    private static final int SETTINGS_TOP = 50;
    /**
     * The main panel's Appearance and Keyboard rows are 14 px inside it, at y 84 and 119, each 162
     * px wide.
     */
    private static final int SETTINGS_MAIN_X = 18;
    private static final int SETTINGS_MAIN_W = 190;
    private static final int SETTINGS_CHILD_X = 218;
    private static final int SETTINGS_CHILD_W = 205;
    private static final int SETTINGS_CONTENT_TOP = 81;
    /**
     * Rows sit 10 px inside the category panel: 218 + 10 = 228, and 205 - 20 = 185 wide.
     */
    private static final int SETTINGS_ROW_X = 228;
    private static final int SETTINGS_ROW_W = 185;
    /**
     * Height of every content row, swatch and inline HEX field.
     */
    private static final int SETTINGS_ROW_H = 25;
    /**
     * Content rows in unscrolled y. V4Polish's own rows start at y 278 (Appearance) and 214
     * (Keyboard).
     */
    private static final int SETTINGS_FIRST_ROW_Y = 88;
    private static final int SETTINGS_SECOND_ROW_Y = 123;
    private static final int SETTINGS_SLIDER_Y = 160;
    private static final int SETTINGS_THEME_X = 433;
    private static final int SETTINGS_THEME_W = 232;
    private static final int SETTINGS_PRESET_Y = 84;
    /**
     * Colour target labels in the theme panel sit at y 116, 160, 204 and 248; each swatch and HEX
     * field sits 13 px under its label.
     */
    private static final int SETTINGS_FIRST_TARGET_Y = 116;
    private static final int SETTINGS_TARGET_STEP = 44;
    /**
     * x 503, right of the 50 px swatch that spans 444..494.
     */
    private static final int SETTINGS_HEX_FIELD_X = SETTINGS_THEME_X + 70;
    private static final int SETTINGS_HEX_FIELD_W = 95;
    private static final int SETTINGS_HEX_W = 214;
    private static final int SETTINGS_HEX_H = 172;
    /**
     * Logical pixels scrolled per unit of wheel amount.
     */
    private static final int SETTINGS_SCROLL_STEP = 18;
    /**
     * Panel numbers of KeybindOverlayV4Polish.fitSettingsPanelHeight.
     */
    private static final int SETTINGS_PANEL_MAIN = 0;
    private static final int SETTINGS_PANEL_APPEARANCE = 1;
    private static final int SETTINGS_PANEL_KEYBOARD = 2;
    private static final int SETTINGS_PANEL_THEME = 3;
    /**
     * Indexed by the screen's themeMode, clamped to 0..2 when drawn.
     */
    private static final String[] SETTINGS_THEME_NAMES = {"Dark", "Light", "Custom"};
    /**
     * Colour targets as the theme panel lists them: 1 accent, 2 theme, 4 secondary, 3 highlight.
     */
    private static final int[] SETTINGS_COLOR_TARGETS = {1, 2, 4, 3};

    /**
     * Draws nothing unless the settings are open and the overlay is ready, as the legacy panel
     * did. The open layers fade with the overlay as one opacity group, so they never show through
     * each other.
     */
    static void drawSettings(Object screen, Object context, int mouseX, int mouseY) {
        // Any other screen or context, a closed panel or a phase other than ready draws nothing;
        // the cast gives the draw calls their typed context.
        if (!(screen instanceof KeybindOverlayScreen overlay) || !(context instanceof class_332 graphics)
                || !screenBool(screen, "settingsPanelOpen") || screenInt(screen, "phase", 0) != PHASE_READY) {
            return;
        }
        // Begun before the try, so the end in the finally always pairs with it; the group's
        // opacity follows openProgress, or 1 when that field is unreadable.
        KeybindOverlayRenderHooks.beginOverlayGroup(
                screenFloat(screen, "openProgress", 1.0F));
        try {
            State state = state(screen);
            KeybindOverlayScreen.Palette palette = overlay.palette();
            // One height limit for the whole frame, so every layer is fitted against the same
            // value.
            int oldHeight = panelHeight(screen);
            int mainHeight = KeybindOverlayV4Polish.fitSettingsPanelHeight(screen, SETTINGS_PANEL_MAIN, oldHeight);
            screenCall(screen, "drawPanel", graphics, SETTINGS_MAIN_X, SETTINGS_TOP, SETTINGS_MAIN_W, mainHeight,
                    palette.panelDark(), palette.accentBorder(), 10);
            screenCall(screen, "drawText", graphics, "Settings", SETTINGS_MAIN_X + 14, SETTINGS_TOP + 11, palette.text(), true);
            drawSettingsRow(screen, graphics, "Appearance", SETTINGS_MAIN_X + 14, SETTINGS_TOP + 34,
                    SETTINGS_MAIN_W - 28, mouseX, mouseY, state.rootCategory == SETTINGS_PANEL_APPEARANCE);
            drawSettingsRow(screen, graphics, "Keyboard", SETTINGS_MAIN_X + 14, SETTINGS_TOP + 69,
                    SETTINGS_MAIN_W - 28, mouseX, mouseY, state.rootCategory == SETTINGS_PANEL_KEYBOARD);
            KeybindOverlayV4Polish.drawMainSettingsExtras(screen, graphics, mouseX, mouseY, mainHeight);
            // Drawn bottom-up: main, category, theme, HEX popup; handleSettingsClick tests them in
            // the reverse order.
            if (state.rootCategory != 0) {
                drawSettingsCategory(screen, graphics, state, palette, mouseX, mouseY, oldHeight);
            }
            // The theme panel counts only under Appearance, so a themeOpen left set from before
            // draws nothing under Keyboard.
            boolean themeOpen = state.rootCategory == SETTINGS_PANEL_APPEARANCE && state.themeOpen;
            if (themeOpen) {
                drawSettingsTheme(screen, graphics, palette, mouseX, mouseY, oldHeight);
            }
            if (screenBool(screen, "hexSubmenuOpen")) {
                // The popup sits right of the theme panel when that is open, otherwise in its
                // place: x 675 or 433.
                screenCall(screen, "drawHexSubmenu", graphics, mouseX, mouseY, settingsHexX(themeOpen), SETTINGS_TOP);
            }
        } catch (Throwable ignored) {
        } finally {
            KeybindOverlayRenderHooks.endOverlayGroup();
        }
    }

    private static void drawSettingsCategory(Object screen, class_332 graphics, State state,
            KeybindOverlayScreen.Palette palette, int mouseX, int mouseY, int oldHeight) throws Exception {
        boolean appearance = state.rootCategory == SETTINGS_PANEL_APPEARANCE;
        int height = KeybindOverlayV4Polish.fitSettingsPanelHeight(screen,
                appearance ? SETTINGS_PANEL_APPEARANCE : SETTINGS_PANEL_KEYBOARD, oldHeight);
        // Clamped before the scroll is read, since the fitted heights can change between frames.
        clampSettingsScroll(screen, state, oldHeight);
        int scroll = Math.round(appearance ? state.appearanceScroll : state.keyboardScroll);
        screenCall(screen, "drawPanel", graphics, SETTINGS_CHILD_X, SETTINGS_TOP, SETTINGS_CHILD_W, height,
                palette.panelDark(), palette.accentBorder(), 10);
        screenCall(screen, "drawText", graphics, appearance ? "Appearance" : "Keyboard",
                SETTINGS_CHILD_X + 11, SETTINGS_TOP + 11, palette.text(), true);
        // Rows scrolled out of the clip show no hover.
        if (!settingsInside(mouseX, mouseY, SETTINGS_CHILD_X, SETTINGS_CONTENT_TOP, SETTINGS_CHILD_W, height - 31)) {
            // The clip runs from y 81 for height - 31 px, 31 being the gap from the panel top at
            // 50. Outside it the pointer is moved far left, which removes hover from the rows and
            // from the V4Polish extras drawn after.
            mouseX = Integer.MIN_VALUE / 2;
        }
        // Max 1 keeps the clip non-empty when the fitted height is 31 or less.
        KeybindOverlayClip.enable(graphics, SETTINGS_CHILD_X, SETTINGS_CONTENT_TOP, SETTINGS_CHILD_W, Math.max(1, height - 31));
        try {
            if (appearance) {
                // themeMode is clamped to the three names, so any stored value indexes inside the
                // array.
                drawSettingsRow(screen, graphics, "Theme: " + SETTINGS_THEME_NAMES[Math.max(0, Math.min(2, screenInt(screen, "themeMode", 0)))],
                        SETTINGS_ROW_X, SETTINGS_FIRST_ROW_Y - scroll, SETTINGS_ROW_W, mouseX, mouseY, state.themeOpen);
                boolean rounded = screenBool(screen, "roundedEdges");
                drawSettingsRow(screen, graphics, "Rounded: " + (rounded ? "On" : "Off"),
                        SETTINGS_ROW_X, SETTINGS_SECOND_ROW_Y - scroll, SETTINGS_ROW_W, mouseX, mouseY, false);
                // The slider exists only while rounding is on; handleSettingsCategoryClick applies
                // the same condition.
                if (rounded) {
                    screenCall(screen, "drawRoundingSlider", graphics, SETTINGS_ROW_X, SETTINGS_SLIDER_Y - scroll,
                            SETTINGS_ROW_W, mouseX, mouseY);
                }
            } else {
                List<?> layouts = (List<?>) screenField(screen, "layouts").get(screen);
                // layoutIndex is clamped into the list bounds before use.
                Object layout = layouts.get(Math.max(0, Math.min(layouts.size() - 1, screenInt(screen, "layoutIndex", 0))));
                // The layout's name comes from its own name() accessor, called reflectively.
                Method name = layout.getClass().getDeclaredMethod("name");
                name.setAccessible(true);
                drawSettingsRow(screen, graphics, "Layout: " + name.invoke(layout),
                        SETTINGS_ROW_X, SETTINGS_FIRST_ROW_Y - scroll, SETTINGS_ROW_W, mouseX, mouseY, false);
                drawSettingsRow(screen, graphics, "Highlight Multi-Bound: " + (state.highlightMultiBound ? "On" : "Off"),
                        SETTINGS_ROW_X, SETTINGS_SECOND_ROW_Y - scroll, SETTINGS_ROW_W, mouseX, mouseY, false);
            }
        } finally {
            KeybindOverlayClip.disable(graphics);
        }
        if (appearance) {
            // The extras are drawn after the clip is lifted, at the panel's x and fitted height.
            KeybindOverlayV4Polish.drawAppearanceSettingsExtras(screen, graphics, mouseX, mouseY, SETTINGS_CHILD_X, height);
        } else {
            KeybindOverlayV4Polish.drawKeyboardSettingsExtras(screen, graphics, mouseX, mouseY, SETTINGS_CHILD_X, height);
        }
    }

    private static void drawSettingsTheme(Object screen, class_332 graphics, KeybindOverlayScreen.Palette palette,
            int mouseX, int mouseY, int oldHeight) throws Exception {
        int height = KeybindOverlayV4Polish.fitSettingsPanelHeight(screen, SETTINGS_PANEL_THEME, oldHeight);
        screenCall(screen, "drawPanel", graphics, SETTINGS_THEME_X, SETTINGS_TOP, SETTINGS_THEME_W, height,
                palette.panelDark(), palette.accentBorder(), 10);
        // Clipped to the whole fitted panel, so rows placed past its height are cut.
        KeybindOverlayClip.enable(graphics, SETTINGS_THEME_X, SETTINGS_TOP, SETTINGS_THEME_W, height);
        try {
            screenCall(screen, "drawText", graphics, "Theme", SETTINGS_THEME_X + 11, SETTINGS_TOP + 11, palette.text(), true);
            int themeMode = screenInt(screen, "themeMode", 0);
            for (int mode = 0; mode < 3; mode++) {
                // Three preset buttons 73 px apart from x 444: Dark 444..506, Light 517..579,
                // Custom 590..654, all 22 px tall.
                drawSettingsRow(screen, graphics, SETTINGS_THEME_NAMES[mode], SETTINGS_THEME_X + 11 + mode * 73,
                        SETTINGS_PRESET_Y, mode == 2 ? 64 : 62, 22, mouseX, mouseY, themeMode == mode);
            }
            boolean pickerOpen = screenBool(screen, "hexSubmenuOpen");
            int editingTarget = screenInt(screen, "hexEditingTarget", 0);
            for (int index = 0; index < SETTINGS_COLOR_TARGETS.length; index++) {
                int target = SETTINGS_COLOR_TARGETS[index];
                // Labels at 116 + index * 44: index 3, the highlight, has its label at 248 and its
                // swatch at 261.
                int labelY = SETTINGS_FIRST_TARGET_Y + index * SETTINGS_TARGET_STEP;
                int color = settingsColor(screen, target);
                screenCall(screen, "drawText", graphics, settingsColorLabel(target), SETTINGS_THEME_X + 11, labelY,
                        palette.muted(), false);
                boolean hover = settingsInside(mouseX, mouseY, SETTINGS_THEME_X + 11, labelY + 13, 50, SETTINGS_ROW_H);
                // The swatch stays lit while the picker edits its target.
                screenCall(screen, "drawSwatch", graphics, SETTINGS_THEME_X + 11, labelY + 13, 50, SETTINGS_ROW_H, color,
                        hover || (pickerOpen && editingTarget == target));
                // The field shows as editing only while the picker is closed, so the field and the
                // picker do not both mark the same target.
                drawHexInlineField(screen, graphics, SETTINGS_HEX_FIELD_X, labelY + 13, SETTINGS_HEX_FIELD_W, SETTINGS_ROW_H,
                        String.format("#%06X", color), editingTarget == target && !pickerOpen);
            }
        } finally {
            KeybindOverlayClip.disable(graphics);
        }
        KeybindOverlayV4Polish.drawThemeSettingsExtras(screen, graphics, mouseX, mouseY, SETTINGS_THEME_X, height);
    }

    private static void drawSettingsRow(Object screen, class_332 graphics, String text, int x, int y, int width,
            int mouseX, int mouseY, boolean selected) throws Exception {
        // Rows default to the 25 px row height.
        drawSettingsRow(screen, graphics, text, x, y, width, SETTINGS_ROW_H, mouseX, mouseY, selected);
    }

    private static void drawSettingsRow(Object screen, class_332 graphics, String text, int x, int y, int width, int height,
            int mouseX, int mouseY, boolean selected) throws Exception {
        // As in the legacy panel, an open or chosen row stays highlighted.
        screenCall(screen, "drawButton", graphics, x, y, width, height, text,
                selected || settingsInside(mouseX, mouseY, x, y, width, height), 1.0F);
    }

    /**
     * Tries the layers top-down, as they are drawn. A click inside an open layer is consumed even
     * when it misses every control; a click outside all of them is left to the screen.
     */
    static boolean handleSettingsClick(Object screen, double mouseX, double mouseY) {
        try {
            State state = state(screen);
            int oldHeight = panelHeight(screen);
            boolean themeOpen = state.rootCategory == SETTINGS_PANEL_APPEARANCE && state.themeOpen;
            // The popup answers first; unless its handler returns TRUE, the click falls to the
            // panels beneath, even inside the popup.
            if (screenBool(screen, "hexSubmenuOpen") && Boolean.TRUE.equals(screenCall(screen, "handleHexSubmenuClick",
                    mouseX, mouseY, settingsHexX(themeOpen), SETTINGS_TOP))) {
                return true;
            }
            if (themeOpen && settingsInside(mouseX, mouseY, SETTINGS_THEME_X, SETTINGS_TOP, SETTINGS_THEME_W,
                    KeybindOverlayV4Polish.fitSettingsPanelHeight(screen, SETTINGS_PANEL_THEME, oldHeight))) {
                // V4Polish's controls in the theme panel get the click first; Qol's presets,
                // swatches and fields only if it declines.
                if (!KeybindOverlayV4Polish.handleSettingsClick(screen, mouseX, mouseY)) {
                    handleSettingsThemeClick(screen, mouseX, mouseY);
                }
                return true;
            }
            if (state.rootCategory != 0) {
                int height = KeybindOverlayV4Polish.fitSettingsPanelHeight(screen,
                        state.rootCategory == SETTINGS_PANEL_APPEARANCE ? SETTINGS_PANEL_APPEARANCE : SETTINGS_PANEL_KEYBOARD, oldHeight);
                if (settingsInside(mouseX, mouseY, SETTINGS_CHILD_X, SETTINGS_TOP, SETTINGS_CHILD_W, height)) {
                    // Only the clipped content area dispatches, so a click on the header is
                    // consumed without effect.
                    if (settingsInside(mouseX, mouseY, SETTINGS_CHILD_X, SETTINGS_CONTENT_TOP, SETTINGS_CHILD_W, height - 31)
                            && !KeybindOverlayV4Polish.handleSettingsClick(screen, mouseX, mouseY)) {
                        handleSettingsCategoryClick(screen, state, mouseX, mouseY);
                    }
                    return true;
                }
            }
            // Outside the main panel and every open layer: false lets the screen handle the click.
            if (!settingsInside(mouseX, mouseY, SETTINGS_MAIN_X, SETTINGS_TOP, SETTINGS_MAIN_W,
                    KeybindOverlayV4Polish.fitSettingsPanelHeight(screen, SETTINGS_PANEL_MAIN, oldHeight))) {
                return false;
            }
            if (settingsInside(mouseX, mouseY, SETTINGS_MAIN_X + 14, SETTINGS_TOP + 34, SETTINGS_MAIN_W - 28, SETTINGS_ROW_H)) {
                openSettingsCategory(screen, state, SETTINGS_PANEL_APPEARANCE);
            } else if (settingsInside(mouseX, mouseY, SETTINGS_MAIN_X + 14, SETTINGS_TOP + 69, SETTINGS_MAIN_W - 28, SETTINGS_ROW_H)) {
                openSettingsCategory(screen, state, SETTINGS_PANEL_KEYBOARD);
            }
            // Any click inside the main panel is consumed, on a row or not.
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * A second click on the open category folds it. Either way the theme panel and any colour
     * editing close, since they belong to the category that was open.
     */
    private static void openSettingsCategory(Object screen, State state, int category) throws Exception {
        // Toggle: clicking Keyboard while Keyboard is open sets 0 and folds the category.
        state.rootCategory = state.rootCategory == category ? 0 : category;
        state.themeOpen = false;
        screenSet(screen, "themeSubmenuOpen", false);
        screenCall(screen, "closeColorEditing");
    }

    private static void handleSettingsCategoryClick(Object screen, State state, double mouseX, double mouseY) throws Exception {
        boolean appearance = state.rootCategory == SETTINGS_PANEL_APPEARANCE;
        // Row rectangles shift by the same rounded scroll used to draw them, so the hit tests
        // match what is shown.
        int scroll = Math.round(appearance ? state.appearanceScroll : state.keyboardScroll);
        boolean first = settingsInside(mouseX, mouseY, SETTINGS_ROW_X, SETTINGS_FIRST_ROW_Y - scroll, SETTINGS_ROW_W, SETTINGS_ROW_H);
        boolean second = settingsInside(mouseX, mouseY, SETTINGS_ROW_X, SETTINGS_SECOND_ROW_Y - scroll, SETTINGS_ROW_W, SETTINGS_ROW_H);
        if (appearance && first) {
            // The screen's themeSubmenuOpen mirrors the panel; its picker drag reads it.
            state.themeOpen = !state.themeOpen;
            screenSet(screen, "themeSubmenuOpen", state.themeOpen);
            if (!state.themeOpen) {
                screenCall(screen, "closeColorEditing");
            }
        } else if (appearance && second) {
            screenSet(screen, "roundedEdges", !screenBool(screen, "roundedEdges"));
            // Stops any slider drag left over from before the toggle.
            screenSet(screen, "roundingSliderDragging", false);
            // Rebuilds the intro morphs and saves, in the same order as a rounding change in
            // updateRoundingFromMouse.
            screenCall(screen, "buildIntroMorphs");
            screenCall(screen, "savePersistentSettings");
        } else if (appearance && screenBool(screen, "roundedEdges")
                && settingsInside(mouseX, mouseY, SETTINGS_ROW_X, SETTINGS_SLIDER_Y - 2 - scroll, SETTINGS_ROW_W, 26)) {
            // The screen's drag handler follows roundingSliderDragging until the release.
            screenSet(screen, "roundingSliderDragging", true);
            // activeSlider routes later drags to updateRoundingScreen; the press itself sets the
            // first value. The slider's hit area is 26 px tall from 2 px above its row.
            state.activeSlider = 1;
            updateRoundingFromMouse(screen, mouseX);
        } else if (!appearance && first) {
            List<?> layouts = (List<?>) screenField(screen, "layouts").get(screen);
            // Steps through the layouts and wraps after the last: with 3 layouts, index 2 becomes
            // 0.
            screenSet(screen, "layoutIndex", (screenInt(screen, "layoutIndex", 0) + 1) % layouts.size());
            screenCall(screen, "savePersistentSettings");
        } else if (!appearance && second) {
            state.highlightMultiBound = !state.highlightMultiBound;
            // Written as its own property, not through the screen's savePersistentSettings.
            KeybindOverlayStability.setProperty("highlightMultiBound", Boolean.toString(state.highlightMultiBound));
        }
    }

    private static void handleSettingsThemeClick(Object screen, double mouseX, double mouseY) throws Exception {
        // Presets are tested with the same rectangles that drawSettingsTheme draws.
        for (int mode = 0; mode < 3; mode++) {
            if (settingsInside(mouseX, mouseY, SETTINGS_THEME_X + 11 + mode * 73, SETTINGS_PRESET_Y, mode == 2 ? 64 : 62, 22)) {
                // Colour editing closes before the switch, so no editor still holds a colour of
                // the old profile.
                screenCall(screen, "closeColorEditing");
                // Each mode keeps its own colours; the switch saves the profiles and the mode.
                KeybindOverlayV4Polish.switchThemeProfile(screen, mode);
                return;
            }
        }
        for (int index = 0; index < SETTINGS_COLOR_TARGETS.length; index++) {
            int target = SETTINGS_COLOR_TARGETS[index];
            int rowY = SETTINGS_FIRST_TARGET_Y + index * SETTINGS_TARGET_STEP + 13;
            // The swatch opens the picker; the HEX field to its right starts an inline edit.
            if (settingsInside(mouseX, mouseY, SETTINGS_THEME_X + 11, rowY, 50, SETTINGS_ROW_H)) {
                screenCall(screen, "openHexSubmenu", target);
                return;
            }
            if (settingsInside(mouseX, mouseY, SETTINGS_HEX_FIELD_X, rowY, SETTINGS_HEX_FIELD_W, SETTINGS_ROW_H)) {
                // mouseX and the field's x are passed on to choose the digit under the pointer.
                screenCall(screen, "startInlineHexEdit", target, mouseX, SETTINGS_HEX_FIELD_X);
                return;
            }
        }
    }

    static boolean isPointOverSettingsOverlay(Object screen, double mouseX, double mouseY) {
        return KeybindOverlayV4Polish.isPointOverSettingsOverlay(screen, mouseX, mouseY);
    }

    /**
     * Right edge of the rightmost open layer: the HEX popup beside the theme panel gives 675 + 214
     * = 889; with nothing open, or on a failure, the main panel's 208.
     */
    static float overlayRight(Object screen) {
        try {
            State state = state(screen);
            boolean themeOpen = state.rootCategory == SETTINGS_PANEL_APPEARANCE && state.themeOpen;
            if (screenBool(screen, "hexSubmenuOpen")) {
                return settingsHexX(themeOpen) + SETTINGS_HEX_W;
            }
            if (themeOpen) {
                return SETTINGS_THEME_X + SETTINGS_THEME_W;
            }
            if (state.rootCategory != 0) {
                return SETTINGS_CHILD_X + SETTINGS_CHILD_W;
            }
        } catch (Throwable ignored) {
        }
        return SETTINGS_MAIN_X + SETTINGS_MAIN_W;
    }

    static float overlayBottom(Object screen) {
        // The tallest open layer decides: a 172 px HEX popup over a shorter main panel gives 50 +
        // 172 = 222.
        int oldHeight = panelHeight(screen);
        int height = KeybindOverlayV4Polish.fitSettingsPanelHeight(screen, SETTINGS_PANEL_MAIN, oldHeight);
        try {
            State state = state(screen);
            if (state.rootCategory != 0) {
                height = Math.max(height, KeybindOverlayV4Polish.fitSettingsPanelHeight(screen,
                        state.rootCategory == SETTINGS_PANEL_APPEARANCE ? SETTINGS_PANEL_APPEARANCE : SETTINGS_PANEL_KEYBOARD, oldHeight));
            }
            if (state.rootCategory == SETTINGS_PANEL_APPEARANCE && state.themeOpen) {
                height = Math.max(height, KeybindOverlayV4Polish.fitSettingsPanelHeight(screen, SETTINGS_PANEL_THEME, oldHeight));
            }
            if (screenBool(screen, "hexSubmenuOpen")) {
                height = Math.max(height, SETTINGS_HEX_H);
            }
        } catch (Throwable ignored) {
        }
        return SETTINGS_TOP + height;
    }

    /**
     * Takes screen coordinates, as KeybindOverlayUiTweaks passes them. The wheel scrolls the
     * category panel under the pointer; over any other open layer it is only consumed.
     */
    static boolean handleOverlayScroll(Object screen, double mouseX, double mouseY, double amount) {
        try {
            State state = state(screen);
            KeybindOverlayUiTweaks.Transform transform = KeybindOverlayUiTweaks.transform(screen);
            // Back from screen to logical coordinates, undoing translate then scale: with scale
            // 1.5 and translateX 30, screen x 357 maps to 218.
            double x = (mouseX - transform.translateX) / transform.scale;
            double y = (mouseY - transform.translateY) / transform.scale;
            int oldHeight = panelHeight(screen);
            boolean appearance = state.rootCategory == SETTINGS_PANEL_APPEARANCE;
            if (state.rootCategory != 0 && settingsInside(x, y, SETTINGS_CHILD_X, SETTINGS_TOP, SETTINGS_CHILD_W,
                    KeybindOverlayV4Polish.fitSettingsPanelHeight(screen,
                            appearance ? SETTINGS_PANEL_APPEARANCE : SETTINGS_PANEL_KEYBOARD, oldHeight))) {
                // A positive amount (wheel up) moves the content down, towards scroll 0.
                float step = (float) (-amount * SETTINGS_SCROLL_STEP);
                if (appearance) {
                    state.appearanceScroll += step;
                } else {
                    state.keyboardScroll += step;
                }
                clampSettingsScroll(screen, state, oldHeight);
            }
        } catch (Throwable ignored) {
        }
        // Consumed in every case, including over no panel and after a failed lookup.
        return true;
    }

    /**
     * A panel scrolls only by what its fitted height cuts off its full content height.
     */
    private static void clampSettingsScroll(Object screen, State state, int oldHeight) {
        // The fit with no cap (Integer.MAX_VALUE) is the full content height, so the difference is
        // what is hidden: 400 fitted to 300 allows scroll 0..100, and a panel that fits gets 0.
        // Both panels are clamped at once.
        int appearance = KeybindOverlayV4Polish.fitSettingsPanelHeight(screen, SETTINGS_PANEL_APPEARANCE, Integer.MAX_VALUE)
                - KeybindOverlayV4Polish.fitSettingsPanelHeight(screen, SETTINGS_PANEL_APPEARANCE, oldHeight);
        int keyboard = KeybindOverlayV4Polish.fitSettingsPanelHeight(screen, SETTINGS_PANEL_KEYBOARD, Integer.MAX_VALUE)
                - KeybindOverlayV4Polish.fitSettingsPanelHeight(screen, SETTINGS_PANEL_KEYBOARD, oldHeight);
        state.appearanceScroll = Math.max(0.0F, Math.min(appearance, state.appearanceScroll));
        state.keyboardScroll = Math.max(0.0F, Math.min(keyboard, state.keyboardScroll));
    }

    /**
     * The tallest a settings panel may be (V4Polish fits each panel below it): the screen height
     * less 100, kept within 220..340.
     */
    static int panelHeight(Object screen) {
        // field_22790 of 480 gives 380, capped to 340; 300 gives 200, raised to 220; an unreadable
        // field falls back to 600, so 340.
        return Math.max(220, Math.min(340, screenInt(screen, "field_22790", 600) - 100));
    }

    /**
     * The inverse of drawRoundingSlider at the category panel's row: the track starts 3 px in and
     * is 6 px shorter than the row; it spans rounding 0.75 to 2.0.
     */
    static void updateRoundingFromMouse(Object screen, double mouseX) {
        try {
            int sliderX = SETTINGS_ROW_X + 3;
            // The track starts at x 231 and is 179 px wide.
            int sliderWidth = Math.max(20, SETTINGS_ROW_W - 6);
            // mouseX 320.5 gives t = 0.5 and rounding 0.75 + 0.625 = 1.375; past either end it
            // clamps to 0.75 or 2.0.
            float t = Math.max(0.0F, Math.min(1.0F, (float) ((mouseX - sliderX) / sliderWidth)));
            screenSet(screen, "roundingAmount", 0.75F + t * 1.25F);
            screenCall(screen, "buildIntroMorphs");
            screenCall(screen, "savePersistentSettings");
        } catch (Throwable ignored) {
        }
    }

    /**
     * Target 1 accent, 2 theme, 3 highlight, 4 secondary: that colour alone changes, in the
     * current theme's profile. The highlight belongs to no profile and keeps its own key.
     */
    static void setPickerColor(Object screen, int target, int color) {
        KeybindOverlayV4Polish.setColorForProfileTarget(screen, target, color);
        // Stored as six uppercase hex digits without '#', a form applyPersistentSettings reads
        // back.
        if (target == 3) {
            KeybindOverlayStability.setProperty("highlightColor", String.format("%06X", color & 0xFFFFFF));
        }
    }

    /**
     * Colour of the target being edited; with target 0 it reads the accent, settingsColor's
     * default.
     */
    static int activeColor(Object screen) {
        return settingsColor(screen, screenInt(screen, "hexEditingTarget", 0));
    }

    /**
     * Channel 0 red, 1 green, 2 blue, written to the colour being edited.
     */
    static void setRgbChannel(Object screen, int channel, int value) {
        int shift = channel == 0 ? 16 : channel == 1 ? 8 : 0;
        // Clears the channel's byte, then ors in the new one: green (shift 8) set to 0x80 on
        // 0xFF5A5F gives 0xFF805F. Any channel other than 0 or 1 writes blue.
        int color = (activeColor(screen) & ~(0xFF << shift)) | ((value & 0xFF) << shift);
        setPickerColor(screen, screenInt(screen, "hexEditingTarget", 0), color);
    }

    /**
     * The picker takes over from an inline HEX edit.
     */
    static void onOpenColorPicker(Object screen, int target) {
        // Leaves activeSlider as it is; onCloseColorEditing also resets it.
        try {
            State state = state(screen);
            state.hexEditing = false;
            state.selectAll = false;
        } catch (Throwable ignored) {
        }
    }

    static void onCloseColorEditing(Object screen) {
        try {
            State state = state(screen);
            state.hexEditing = false;
            state.selectAll = false;
            state.activeSlider = 0;
        } catch (Throwable ignored) {
        }
    }

    /**
     * Edits the target's "#RRGGBB" in place, with the picker closed, starting at the digit under
     * the pointer in the centred text that drawHexInlineField draws.
     */
    static void beginInlineHexEdit(Object screen, int target, double mouseX, int fieldX) {
        try {
            State state = state(screen);
            // The text is built before any screen field changes, so it shows the colour as it was
            // when clicked.
            String hex = String.format("#%06X", settingsColor(screen, target));
            screenSet(screen, "hexEditingTarget", target);
            screenSet(screen, "hexSubmenuOpen", false);
            // Ends any RGB-field edit so only the inline edit is active.
            screenSet(screen, "rgbEditingChannel", -1);
            screenSet(screen, "rgbEditDraft", "");
            // Only the accent (1) and theme (2) targets get a draft seeded in the screen.
            if (target == 1 || target == 2) {
                screenSet(screen, target == 1 ? "accentHexDraft" : "themeHexDraft", hex);
            }
            int textX = fieldX + (SETTINGS_HEX_FIELD_W - settingsTextWidth(screen, hex)) / 2;
            int digit = 0;
            // Picks the last digit whose left edge, the width of '#' plus the digits before it,
            // lies at or left of the pointer: a click in the third digit selects index 2; a click
            // on '#' or the first digit gives 0.
            for (int index = 1; index < 6; index++) {
                if (mouseX >= textX + settingsTextWidth(screen, hex.substring(0, index + 1))) {
                    digit = index;
                }
            }
            screenSet(screen, "hexSelectedDigit", digit);
            state.hexEditing = true;
            state.selectAll = false;
        } catch (Throwable ignored) {
        }
    }

    /**
     * Drawn like the RGB fields; while editing, the selected digit (or all six) is marked.
     */
    static void drawHexInlineField(Object screen, class_332 context, int x, int y, int width, int height, String hex, boolean editing) {
        try {
            KeybindOverlayScreen.Palette palette = ((KeybindOverlayScreen) screen).palette();
            screenCall(screen, "drawPanel", context, x, y, width, height,
                    editing ? palette.buttonHover() : palette.button(), editing ? palette.accentBorder() : palette.border(), 8);
            int textX = x + (width - settingsTextWidth(screen, hex)) / 2;
            // Centres 8 px text: a 25 px field puts it 8 px down.
            int textY = y + (height - 8) / 2;
            if (editing && hex.length() == 7) {
                // Position in the string, past '#': selected digit 0..5 maps to characters 1..6.
                int digit = 1 + Math.max(0, Math.min(5, screenInt(screen, "hexSelectedDigit", 0)));
                boolean all = state(screen).selectAll;
                // The mark spans the selected character, or characters 1..6 when all are selected,
                // padded 1 px left and 2 px above, 12 px tall.
                int left = textX + settingsTextWidth(screen, hex.substring(0, all ? 1 : digit));
                int right = textX + settingsTextWidth(screen, hex.substring(0, all ? 7 : digit + 1));
                // The keyBoundCount colour at alpha 0x60 gives a translucent mark; the text is
                // drawn after it, on top.
                screenCall(screen, "fill", context, left - 1, textY - 2, right - left + 1, 12,
                        (palette.keyBoundCount() & 0xFFFFFF) | 0x60000000);
            }
            screenCall(screen, "drawText", context, hex, textX, textY, palette.textSoft(), false);
        } catch (Throwable ignored) {
        }
    }

    static String colorEditorTitle(Object screen) {
        return settingsColorLabel(screenInt(screen, "hexEditingTarget", 0));
    }

    private static String settingsColorLabel(int target) {
        return switch (target) {
            case 2 -> "Theme color";
            case 3 -> "Highlight color";
            case 4 -> "Secondary color";
            default -> "Accent color";
        };
    }

    /**
     * Targets 3 and 4 come from the State and the others from the screen's custom fields; 0 or any
     * other value reads the accent.
     */
    private static int settingsColor(Object screen, int target) {
        if (target == 4) {
            return secondaryColor(screen) & 0xFFFFFF;
        }
        if (target == 3) {
            return highlightColor(screen) & 0xFFFFFF;
        }
        return screenInt(screen, target == 2 ? "customThemeColor" : "customAccentColor", 0) & 0xFFFFFF;
    }

    private static int settingsHexX(boolean themeOpen) {
        return themeOpen ? SETTINGS_THEME_X + SETTINGS_THEME_W + 10 : SETTINGS_THEME_X;
    }

    private static boolean settingsInside(double mouseX, double mouseY, int x, int y, int width, int height) {
        // Half-open: the left and top edges are inside, the right and bottom are not, so two
        // rectangles sharing an edge cannot both match a point.
        return mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    private static int settingsTextWidth(Object screen, String text) throws Exception {
        return ((Number) screenCall(screen, "textWidth", text)).intValue();
    }

    /**
     * A field of the screen, inherited ones too, looked up once by name.
     */
    private static Field screenField(Object screen, String name) throws NoSuchFieldException {
        Field cached = SCREEN_FIELDS.get(name);
        // The class check keeps a field cached for one screen class from being used on a screen of
        // an unrelated class.
        if (cached != null && cached.getDeclaringClass().isInstance(screen)) {
            return cached;
        }
        // Walks up the superclasses so inherited fields are found; the nearest declaration wins.
        for (Class<?> type = screen.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                SCREEN_FIELDS.put(name, field);
                return field;
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    /**
     * Calls one of the screen's own (private) methods by name and argument count.
     */
    private static Object screenCall(Object screen, String name, Object... args) throws ReflectiveOperationException {
        // Keyed by name and argument count only, so overloads of equal arity are not told apart:
        // whichever match getDeclaredMethods lists first in the nearest class is taken.
        String key = name + "/" + args.length;
        Method method = SCREEN_METHODS.get(key);
        if (method == null || !method.getDeclaringClass().isInstance(screen)) {
            method = null;
            for (Class<?> type = screen.getClass(); type != null && method == null; type = type.getSuperclass()) {
                for (Method candidate : type.getDeclaredMethods()) {
                    if (candidate.getName().equals(name) && candidate.getParameterCount() == args.length) {
                        candidate.setAccessible(true);
                        method = candidate;
                        break;
                    }
                }
            }
            if (method == null) {
                throw new NoSuchMethodException(name);
            }
            SCREEN_METHODS.put(key, method);
        }
        // Arguments arrive boxed and invoke unboxes them for primitive parameters; exceptions from
        // the method arrive wrapped in InvocationTargetException.
        return method.invoke(screen, args);
    }

    /**
     * Any failure, a missing field or a wrong type, yields the fallback; screenBool falls back to
     * false.
     */
    private static int screenInt(Object screen, String name, int fallback) {
        try {
            return screenField(screen, name).getInt(screen);
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    private static float screenFloat(Object screen, String name, float fallback) {
        try {
            return screenField(screen, name).getFloat(screen);
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    private static boolean screenBool(Object screen, String name) {
        try {
            return screenField(screen, name).getBoolean(screen);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Unlike the readers, a failure here propagates to the caller.
     */
    private static void screenSet(Object screen, String name, Object value) throws Exception {
        screenField(screen, name).set(screen, value);
    }
}
