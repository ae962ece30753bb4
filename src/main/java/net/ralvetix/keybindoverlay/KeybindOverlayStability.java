package net.ralvetix.keybindoverlay;

import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.ralvetix.keybindoverlay.render.KeybindOverlayRenderHooks;

/**
 * The screen's frame, init, tick and close, and the config file. Optional layers are guarded: a
 * failing one is skipped for that call and the screen's own path goes on.
 */
final class KeybindOverlayStability {
    private static final int PHASE_HIDDEN = 0;

    /**
     * Config keys of the six settings the screen keeps in its saved* fields. Colours are stored as
     * RRGGBB, like the theme profiles.
     */
    private static final String LAYOUT_KEY = "layoutIndex";
    private static final String ROUNDED_KEY = "roundedEdges";
    private static final String ROUNDING_KEY = "roundingAmount";
    private static final String THEME_MODE_KEY = "themeMode";
    private static final String ACCENT_KEY = "accentColor";
    private static final String THEME_COLOR_KEY = "themeColor";

    /**
     * The screen's private members, looked up once by name (methods by name and argument count).
     */
    private static final Map<String, Field> FIELDS = new ConcurrentHashMap<>();
    private static final Map<String, Method> METHODS = new ConcurrentHashMap<>();

    private KeybindOverlayStability() {
    }

    /**
     * The per-frame layers run on every frame, a replayed one too, so what they advance (window
     * size, view and search animations, the pending close) never stands still. The idle-frame
     * cache replays only while the layers its signature cannot see are at rest: the settings
     * (their opacity group is composited after the capture point) and the search (query, caret).
     * Otherwise its texture is dropped, so a frame from before such a change is never shown again.
     */
    static void renderFrame(KeybindOverlayScreen screen, class_332 context, int mouseX, int mouseY, float delta) {
        optional(() -> KeybindOverlayUiTweaks.beforeRender(screen));
        optional(() -> KeybindOverlayV4Safe.beforeRender(screen));
        boolean atRest = !(Boolean) screenValue(screen, "settingsPanelOpen") && !KeybindOverlayV4Polish.searchBlocksPointer(screen);
        if (!atRest) {
            KeybindOverlayFrameCache.release(screen);
        } else if (KeybindOverlayFrameCache.drawIfValid(screen, context, mouseX, mouseY, delta)) {
            return;
        }
        // The renderer takes the screen first: it reads the GUI size and the slide from it.
        KeybindOverlayRenderHooks.beginFrame(screen, context);
        try {
            screen.renderOriginal(context, mouseX, mouseY, delta);
        } finally {
            // A renderer that failed has already stopped capturing.
            if (KeybindOverlayRenderHooks.isCapturing()) KeybindOverlayRenderHooks.endFrame(screen, context);
            // A close that finished inside this frame releases the renderer once the frame is over.
            if (phase(screen) == PHASE_HIDDEN) KeybindOverlayRenderHooks.release(screen);
        }
        if (atRest && phase(screen) != PHASE_HIDDEN) KeybindOverlayFrameCache.afterOriginal(screen, mouseX, mouseY, delta);
    }

    /**
     * Minecraft initialises a screen again on every resize. Only the first init reads the binds,
     * prepares the opening and starts the intro; the frame's layers follow a later size change.
     */
    static void handleScreenInit(Object screen) {
        if (screen instanceof KeybindOverlayScreen overlay && !(Boolean) screenValue(overlay, "initializedState")) {
            overlay.initOriginal();
        }
    }

    static void tickOverlay(Object screen) {
        optional(() -> KeybindOverlayV4Polish.stabilityTick(screen));
    }

    /**
     * The overlay keeps the world or parent screen visible behind it, so it pauses as its parent
     * does, and not at all when opened over the game.
     */
    static boolean shouldPause(Object screen) {
        class_437 parent = (class_437) screenValue(screen, "parentScreen");
        return parent != null && parent != screen && parent.method_25421();
    }

    /**
     * Runs once: a hidden screen is already closed. The closing layers are told, and the client
     * goes back to the parent only while this overlay is still the current screen.
     */
    static void finishClose(Object screen) {
        if (screen == null || phase(screen) == PHASE_HIDDEN) return;
        setScreenValue(screen, "phase", PHASE_HIDDEN);
        optional(() -> KeybindOverlayV4Safe.onOverlayClosed(screen));
        optional(() -> KeybindOverlayFrameCache.release(screen));
        // Inside a frame, renderFrame releases the renderer after the frame's end.
        if (!KeybindOverlayRenderHooks.isCapturing()) optional(() -> KeybindOverlayRenderHooks.release(screen));
        class_310 client = class_310.method_1551();
        if (client != null && client.field_1755 == screen) {
            client.method_1507((class_437) screenValue(screen, "parentScreen"));
        }
    }

    /**
     * Read once per JVM; later screens share the saved* values that saving keeps current. A value
     * that does not parse keeps its default.
     */
    static void loadPersistentSettings() {
        if ((Boolean) screenValue(null, "persistentSettingsLoaded")) return;
        try {
            Properties props = readPropertiesStrict();
            setScreenValue(null, "savedLayoutIndex", callScreen(null, "parseIntProperty", props, LAYOUT_KEY, screenValue(null, "savedLayoutIndex")));
            String rounded = props.getProperty(ROUNDED_KEY, "").trim();
            if (rounded.equalsIgnoreCase("true") || rounded.equalsIgnoreCase("false")) {
                setScreenValue(null, "savedRoundedEdges", Boolean.parseBoolean(rounded));
            }
            setScreenValue(null, "savedRoundingAmount", callScreen(null, "parseFloatProperty", props, ROUNDING_KEY, screenValue(null, "savedRoundingAmount")));
            setScreenValue(null, "savedThemeMode", callScreen(null, "parseIntProperty", props, THEME_MODE_KEY, screenValue(null, "savedThemeMode")));
            setScreenValue(null, "savedAccentColor", callScreen(null, "parseColorProperty", props, ACCENT_KEY, screenValue(null, "savedAccentColor")));
            setScreenValue(null, "savedThemeColor", callScreen(null, "parseColorProperty", props, THEME_COLOR_KEY, screenValue(null, "savedThemeColor")));
            setScreenValue(null, "persistentSettingsLoaded", true);
        } catch (Throwable ignored) {
            // An unreadable file leaves the defaults and is read again by the next screen.
        }
    }

    /**
     * Keeps the six values for later screens and writes them into the file beside the keys the
     * other layers keep there.
     */
    static void savePersistentSettings(Object screen) {
        if (screen == null) return;
        Properties props = new Properties();
        save(screen, props, "layoutIndex", "savedLayoutIndex", LAYOUT_KEY);
        save(screen, props, "roundedEdges", "savedRoundedEdges", ROUNDED_KEY);
        save(screen, props, "roundingAmount", "savedRoundingAmount", ROUNDING_KEY);
        save(screen, props, "themeMode", "savedThemeMode", THEME_MODE_KEY);
        save(screen, props, "customAccentColor", "savedAccentColor", ACCENT_KEY);
        save(screen, props, "customThemeColor", "savedThemeColor", THEME_COLOR_KEY);
        try {
            mergeProperties(props);
        } catch (Throwable ignored) {
        }
    }

    private static void save(Object screen, Properties props, String field, String savedField, String key) {
        Object value = screenValue(screen, field);
        setScreenValue(null, savedField, value);
        props.setProperty(key, key.endsWith("Color") ? String.format("%06X", (Integer) value & 0xFFFFFF) : String.valueOf(value));
    }

    /**
     * A missing file gives no entries; read and parse errors are thrown.
     */
    static synchronized Properties readPropertiesStrict() throws Exception {
        Properties properties = new Properties();
        Path path = (Path) callScreen(null, "configPath");
        if (Files.isRegularFile(path)) {
            try (Reader reader = Files.newBufferedReader(path)) {
                properties.load(reader);
            }
        }
        return properties;
    }

    /**
     * Puts the given entries over those in the file and writes it back, so every other key stays.
     */
    static synchronized void mergeProperties(Properties properties) throws Exception {
        Properties merged = readPropertiesStrict();
        merged.putAll(properties);
        Path path = (Path) callScreen(null, "configPath");
        Files.createDirectories(path.toAbsolutePath().getParent());
        try (Writer writer = Files.newBufferedWriter(path)) {
            merged.store(writer, "Keybind Overlay Helper");
        }
    }

    static void setProperty(String key, String value) {
        Properties properties = new Properties();
        properties.setProperty(key, value);
        try {
            mergeProperties(properties);
        } catch (Throwable ignored) {
        }
    }

    /**
     * The MaLiLib bridge is the optional layer that can come back: it is re-armed (as a refresh
     * does) while it has nothing for this screen, and V4Safe runs it again once the overlay is
     * ready. The search UI stays off for an overlay once it failed.
     */
    static void retryOptionalLayers(Object screen) {
        if (screen != null && !KeybindOverlayMaLiLibBridge.isAvailable(screen)) {
            KeybindOverlayV4Safe.refresh(screen);
        }
    }

    private static void optional(Runnable layer) {
        try {
            layer.run();
        } catch (Throwable ignored) {
        }
    }

    private static int phase(Object screen) {
        return (Integer) screenValue(screen, "phase");
    }

    /**
     * A field of the screen by name; a null screen reads a static field.
     */
    static Object screenValue(Object screen, String name) {
        try {
            return screenField(name).get(screen);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void setScreenValue(Object screen, String name, Object value) {
        try {
            screenField(name).set(screen, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field screenField(String name) throws NoSuchFieldException {
        Field field = FIELDS.get(name);
        if (field == null) {
            field = KeybindOverlayScreen.class.getDeclaredField(name);
            field.setAccessible(true);
            FIELDS.put(name, field);
        }
        return field;
    }

    /**
     * A method of the screen by name and argument count; a null screen calls a static one.
     */
    static Object callScreen(Object screen, String name, Object... args) {
        try {
            Method method = METHODS.get(name + "/" + args.length);
            if (method == null) {
                for (Method candidate : KeybindOverlayScreen.class.getDeclaredMethods()) {
                    if (candidate.getName().equals(name) && candidate.getParameterCount() == args.length) method = candidate;
                }
                if (method == null) throw new NoSuchMethodException(name);
                method.setAccessible(true);
                METHODS.put(name + "/" + args.length, method);
            }
            return method.invoke(screen, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
