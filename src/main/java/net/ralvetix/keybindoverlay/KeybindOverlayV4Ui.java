package net.ralvetix.keybindoverlay;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;

import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11909;

import net.ralvetix.keybindoverlay.render.KeybindOverlayRenderHooks;

/**
 * The search UI: per-screen search state, results, navigation to a result and the
 * Special/MaLiLib tabs of the special list. Every public entry point forwards to
 * KeybindOverlayV4Polish, which layers over this class by reflection and calls the original
 * bodies back as X$legacy.
 */
final class KeybindOverlayV4Ui {
    /**
     * The config file, relative to the game directory. V4Polish reads this field by name.
     */
    static final Path CONFIG = Path.of("config", "keybind_overlay_helper.properties");

    private static final String SCOPE_NORMAL_KEY = "searchScopeNormal";
    private static final String SCOPE_SPECIAL_KEY = "searchScopeSpecial";
    private static final String SCOPE_MALILIB_KEY = "searchScopeMaLiLib";
    private static final String SPECIAL_TAB_KEY = "specialTab";

    private static final int KEY_A = 65;
    private static final int KEY_F = 70;
    private static final int KEY_ENTER = 257;
    private static final int KEY_KP_ENTER = 335;
    private static final int KEY_BACKSPACE = 259;
    private static final int KEY_DELETE = 261;
    private static final int KEY_RIGHT = 262;
    private static final int KEY_LEFT = 263;
    private static final int KEY_DOWN = 264;
    private static final int KEY_UP = 265;
    private static final int KEY_HOME = 268;
    private static final int KEY_END = 269;
    private static final int MOD_CONTROL = 0x0002;

    /**
     * The search opens and closes over 180 ms; a navigated key flashes for 1.6 s.
     */
    private static final float ANIM_SECONDS = 0.18F;
    private static final long FLASH_MILLIS = 1600L;

    private static final Map<Object, SearchState> STATES = Collections.synchronizedMap(new WeakHashMap<>());

    private KeybindOverlayV4Ui() {
    }

    /**
     * One per screen. V4Polish reads and writes these fields by name. specialTab is 0 for the
     * Special tab and 1 for the MaLiLib tab; flashCode is the key the last navigation went to.
     */
    static final class SearchState {
        boolean searchFocused;
        float searchAnim;
        String query = "";
        int caret;
        boolean selectAll;
        int selectedResult;
        boolean scopeNormal = true;
        boolean scopeSpecial = true;
        boolean scopeMaLiLib = true;
        int specialTab;
        long lastNormalFlashUntil;
        String flashCode = "";
        long lastNanos = System.nanoTime();
    }

    /**
     * location 0 is a keyboard key (code), 1 a row of the special list and 2 a row of the MaLiLib
     * tab (index).
     */
    record SearchResult(String actionName, String source, String displayKey, String code, int location, int index) {}

    record SearchGeometry(int fieldX, int fieldY, int fieldW, int popupX, int popupY, int popupW) {}

    record QueryView(String shown, int startIndex) {}

    // ------------------------------------------------------------------
    // Entry points (V4Safe), forwarded to V4Polish
    // ------------------------------------------------------------------

    static void beforeRender(Object screen) {
        KeybindOverlayV4Polish.beforeRender(screen);
    }

    static void drawSearch(Object screen, Object context, int mouseX, int mouseY) {
        KeybindOverlayV4Polish.drawSearch(screen, context, mouseX, mouseY);
    }

    static boolean dispatchMouseClick(Object screen, Object click, boolean doubled) {
        return KeybindOverlayV4Polish.dispatchMouseClick(screen, click, doubled);
    }

    static boolean handleKeyEvent(Object screen, Object input) {
        return KeybindOverlayV4Polish.handleKeyEvent(screen, input);
    }

    static boolean handleCharacterEvent(Object screen, Object input) {
        return KeybindOverlayV4Polish.handleCharacterEvent(screen, input);
    }

    static void drawSpecialTabs(Object screen, Object context, int mouseX, int mouseY, int panelY, float alpha) {
        KeybindOverlayV4Polish.drawSpecialTabs(screen, context, mouseX, mouseY, panelY, alpha);
    }

    static void onOverlayClosed(Object screen) {
        KeybindOverlayV4Polish.onOverlayClosed(screen);
    }

    /**
     * The MaLiLib tab counts only while the bridge is available; otherwise the Special texts and
     * rows are shown whatever tab was saved.
     */
    private static boolean malilibTab(Object screen) {
        return state(screen).specialTab == 1 && KeybindOverlayMaLiLibBridge.isAvailable(screen);
    }

    static String specialTitle(Object screen) {
        return malilibTab(screen) ? "MaLiLib hotkeys" : "Special keybinds";
    }

    static String specialSubtitle(Object screen) {
        return malilibTab(screen) ? "Hotkeys registered by MaLiLib mods" : "Binds that aren't on a keyboard or involve multiple keys";
    }

    static String emptySpecialMessage(Object screen) {
        return malilibTab(screen) ? "No MaLiLib hotkeys found." : "No combo, mouse, or scroll binds found yet.";
    }

    static List<?> selectedSpecialBinds(Object screen, List<?> original) {
        return malilibTab(screen) ? KeybindOverlayMaLiLibBridge.displayBinds(screen) : original;
    }

    /**
     * Called for every key while it is drawn: the key the last navigation went to gets a pulsing
     * accent outline until lastNormalFlashUntil (V4Polish zeroes it when it draws its own
     * highlight).
     */
    static void drawNormalSearchTarget(Object screen, Object context, Object keyCap, int yOffset, float alpha) {
        SearchState state = STATES.get(screen);
        long left = state == null ? 0L : state.lastNormalFlashUntil - System.currentTimeMillis();
        if (left <= 0L || !(keyCap instanceof KeybindOverlayScreen.KeyCap key) || !key.code().equals(state.flashCode)) {
            return;
        }
        int accent = palette(screen).accentBorder();
        float pulse = alpha * (0.55F + 0.45F * (float) Math.abs(Math.cos(left / 180.0)));
        drawPanel(screen, context, key.x(), key.y() + yOffset, key.w(), key.h(),
                withAlpha(accent, 0.22F * pulse), withAlpha(accent, pulse), 7);
    }

    // ------------------------------------------------------------------
    // Original bodies, called back by V4Polish as X$legacy
    // ------------------------------------------------------------------

    /**
     * searchAnim moves linearly toward 1 while focused and toward 0 otherwise.
     */
    static void beforeRender$legacy(Object screen) {
        SearchState state = state(screen);
        long now = System.nanoTime();
        float step = Math.min(0.05F, (now - state.lastNanos) / 1_000_000_000F) / ANIM_SECONDS;
        state.lastNanos = now;
        float target = state.searchFocused ? 1.0F : 0.0F;
        state.searchAnim = state.searchAnim < target ? Math.min(target, state.searchAnim + step) : Math.max(target, state.searchAnim - step);
    }

    /**
     * Fallback drawing: the field alone, at its current place, with the query or the placeholder.
     */
    static void drawSearch$legacy(Object screen, Object context, int mouseX, int mouseY) throws ReflectiveOperationException {
        SearchState state = state(screen);
        SearchGeometry geometry = searchGeometry(screen, state.searchAnim);
        KeybindOverlayScreen.Palette palette = palette(screen);
        drawPanel(screen, context, geometry.fieldX(), geometry.fieldY(), geometry.fieldW(), 22, palette.panelDark(), palette.accentBorder(), 7);
        String shown = state.query.isEmpty() ? "Search Keybinds..." : queryView(screen, state.query, state.caret, geometry.fieldW() - 20).shown();
        drawText(screen, context, shown, geometry.fieldX() + 10, geometry.fieldY() + 7, state.query.isEmpty() ? palette.muted() : palette.text(), false);
    }

    /**
     * The only way a click reaches the screen's own buttons, settings and keys. A click while the
     * search is focused closes it instead.
     */
    static boolean dispatchMouseClick$legacy(Object screen, Object click, boolean doubled) {
        SearchState state = state(screen);
        if (state.searchFocused) {
            state.searchFocused = false;
            state.selectAll = false;
            return true;
        }
        return screen instanceof KeybindOverlayScreen overlay && click instanceof class_11909 event
                && overlay.mouseClickedLegacy(event, doubled);
    }

    /**
     * Ctrl+F focuses the search. While it is focused every key is taken: editing and caret keys,
     * Ctrl+A (select all), Up/Down (selection) and Enter (go to the selected result and close).
     * Unfocused, other keys are left to the screen (false).
     */
    static boolean handleKeyEvent$legacy(Object screen, Object input) {
        if (!(input instanceof class_11908 key)) {
            return false;
        }
        SearchState state = state(screen);
        int code = key.comp_4795();
        boolean control = (key.comp_4797() & MOD_CONTROL) != 0;
        if (control && code == KEY_F) {
            state.searchFocused = true;
            state.caret = state.query.length();
            return true;
        }
        if (!state.searchFocused) {
            return false;
        }
        String query = state.query;
        int caret = Math.max(0, Math.min(query.length(), state.caret));
        if (control && code == KEY_A) {
            state.selectAll = !query.isEmpty();
            return true;
        }
        if ((code == KEY_BACKSPACE || code == KEY_DELETE) && state.selectAll) {
            setQuery(state, "", 0);
        } else if (code == KEY_BACKSPACE && caret > 0) {
            setQuery(state, query.substring(0, caret - 1) + query.substring(caret), caret - 1);
        } else if (code == KEY_DELETE && caret < query.length()) {
            setQuery(state, query.substring(0, caret) + query.substring(caret + 1), caret);
        } else if (code == KEY_LEFT || code == KEY_RIGHT || code == KEY_HOME || code == KEY_END) {
            state.caret = code == KEY_HOME ? 0 : code == KEY_END ? query.length()
                    : Math.max(0, Math.min(query.length(), caret + (code == KEY_LEFT ? -1 : 1)));
            state.selectAll = false;
        } else if (code == KEY_UP || code == KEY_DOWN) {
            int size = searchResults(screen, state).size();
            state.selectedResult = Math.max(0, Math.min(size - 1, state.selectedResult + (code == KEY_UP ? -1 : 1)));
        } else if (code == KEY_ENTER || code == KEY_KP_ENTER) {
            List<SearchResult> results = searchResults(screen, state);
            if (!results.isEmpty()) {
                navigate(screen, state, results.get(Math.max(0, Math.min(results.size() - 1, state.selectedResult))));
            }
        }
        return true;
    }

    /**
     * A printable character goes into the query at the caret (replacing everything on select
     * all). Unfocused, characters are left to the screen.
     */
    static boolean handleCharacterEvent$legacy(Object screen, Object input) {
        SearchState state = state(screen);
        if (!state.searchFocused || !(input instanceof class_11905 typed)) {
            return false;
        }
        int codePoint = typed.comp_4793();
        if (Character.isValidCodePoint(codePoint) && !Character.isISOControl(codePoint)) {
            String text = new String(Character.toChars(codePoint));
            String query = state.selectAll ? "" : state.query;
            int caret = state.selectAll ? 0 : Math.max(0, Math.min(query.length(), state.caret));
            setQuery(state, query.substring(0, caret) + text + query.substring(caret), caret + text.length());
        }
        return true;
    }

    /**
     * Fallback tabs: the two labels, the selected one brighter.
     */
    static void drawSpecialTabs$legacy(Object screen, Object context, int mouseX, int mouseY, int panelY, float alpha) {
        if (!KeybindOverlayMaLiLibBridge.isAvailable(screen)) {
            return;
        }
        KeybindOverlayScreen.Palette palette = palette(screen);
        int x = intField(screen, "field_22789", 0) - 182;
        int tab = state(screen).specialTab;
        drawText(screen, context, "Special", x + 18, panelY + 81, withAlpha(tab == 0 ? palette.text() : palette.muted(), alpha), false);
        drawText(screen, context, "MaLiLib", x + 100, panelY + 81, withAlpha(tab == 1 ? palette.text() : palette.muted(), alpha), false);
    }

    /**
     * The state goes (scopes and tab are saved when they change), so the next overlay starts
     * unfocused with an empty query.
     */
    static void onOverlayClosed$legacy(Object screen) {
        STATES.remove(screen);
    }

    // ------------------------------------------------------------------
    // Search state, results and navigation (V4Polish looks these up by name)
    // ------------------------------------------------------------------

    /**
     * Created on first use with the scopes and tab read from the config file (defaults on a
     * missing file or a read failure).
     */
    static SearchState state(Object screen) {
        return STATES.computeIfAbsent(screen, key -> {
            SearchState state = new SearchState();
            try {
                Properties properties = KeybindOverlayStability.readPropertiesStrict();
                state.scopeNormal = !"false".equalsIgnoreCase(properties.getProperty(SCOPE_NORMAL_KEY));
                state.scopeSpecial = !"false".equalsIgnoreCase(properties.getProperty(SCOPE_SPECIAL_KEY));
                state.scopeMaLiLib = !"false".equalsIgnoreCase(properties.getProperty(SCOPE_MALILIB_KEY));
                state.specialTab = "1".equals(properties.getProperty(SPECIAL_TAB_KEY, "0").trim()) ? 1 : 0;
            } catch (Throwable ignored) {
            }
            return state;
        });
    }

    static void savePreferences(SearchState state) {
        Properties properties = new Properties();
        properties.setProperty(SCOPE_NORMAL_KEY, Boolean.toString(state.scopeNormal));
        properties.setProperty(SCOPE_SPECIAL_KEY, Boolean.toString(state.scopeSpecial));
        properties.setProperty(SCOPE_MALILIB_KEY, Boolean.toString(state.scopeMaLiLib));
        properties.setProperty(SPECIAL_TAB_KEY, Integer.toString(state.specialTab));
        try {
            KeybindOverlayStability.mergeProperties(properties);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Every word of the query (split on whitespace, case ignored) must occur in the action name,
     * the source or the key of a bind. Keyboard binds (by action name), then the special list and
     * the MaLiLib hotkeys (in their list order), each only within its scope; MaLiLib hotkeys count
     * only while the bridge is available and are left out of the keyboard results, which would
     * repeat the single-key ones. A blank query has no results.
     */
    static List<SearchResult> searchResults(Object screen, SearchState state) {
        String[] words = state.query.trim().toLowerCase(Locale.ROOT).split("\\s+");
        List<SearchResult> results = new ArrayList<>();
        if (state.query.isBlank()) {
            return results;
        }
        boolean malilib = KeybindOverlayMaLiLibBridge.isAvailable(screen);
        if (state.scopeNormal && fieldValue(screen, "bindsByCode") instanceof Map<?, ?> byCode) {
            for (Object binds : byCode.values()) {
                for (Object bind : (List<?>) binds) {
                    if (!(malilib && ((KeybindOverlayScreen.BindInfo) bind).actionId().startsWith("malilib:"))) {
                        addMatch(results, words, bind, 0, 0);
                    }
                }
            }
            results.sort(Comparator.comparing(SearchResult::actionName, String.CASE_INSENSITIVE_ORDER));
        }
        if (state.scopeSpecial && fieldValue(screen, "specialBinds") instanceof List<?> special) {
            for (int i = 0; i < special.size(); i++) {
                addMatch(results, words, special.get(i), 1, i);
            }
        }
        if (state.scopeMaLiLib && malilib) {
            List<?> rows = KeybindOverlayMaLiLibBridge.displayBinds(screen);
            for (int i = 0; i < rows.size(); i++) {
                addMatch(results, words, rows.get(i), 2, i);
            }
        }
        return results;
    }

    private static void addMatch(List<SearchResult> results, String[] words, Object row, int location, int index) {
        KeybindOverlayScreen.BindInfo bind = (KeybindOverlayScreen.BindInfo) row;
        // The fields are joined by a line break, so a word never matches across two of them.
        String haystack = (bind.actionName() + "\n" + bind.source() + "\n" + bind.displayKey()).toLowerCase(Locale.ROOT);
        for (String word : words) {
            if (!haystack.contains(word)) {
                return;
            }
        }
        results.add(new SearchResult(bind.actionName(), bind.source(), bind.displayKey(), bind.code(), location, index));
    }

    /**
     * A key result goes back to the keyboard and flashes the key; a row result slides to the
     * special list on its tab, scrolled so the row sits mid-list. The search closes either way.
     */
    static void navigate(Object screen, SearchState state, SearchResult result) {
        state.searchFocused = false;
        state.selectAll = false;
        if (result.location() == 0) {
            invokeScreen(screen, "goToNormal");
            state.flashCode = result.code();
            state.lastNormalFlashUntil = System.currentTimeMillis() + FLASH_MILLIS;
            return;
        }
        invokeScreen(screen, "goToSpecial");
        int tab = result.location() == 2 ? 1 : 0;
        if (state.specialTab != tab) {
            state.specialTab = tab;
            savePreferences(state);
        }
        int viewport = KeybindOverlaySpecialUiFixes.rowViewportHeight(Math.max(40, intField(screen, "field_22790", 0) - 60));
        setField(screen, "specialScroll", Math.max(0, result.index() * 34 - (viewport - 34) / 2));
    }

    /**
     * At rest (anim 0) the bar sits in the free toolbar slot of the screen (topButtonRects'
     * layout rectangle: x 60, y 14, 112 wide); opened, it widens in place to the compact popup's
     * width (up to 360) and the popup hangs 4 px below it.
     */
    static SearchGeometry searchGeometry(Object screen, float anim) throws ReflectiveOperationException {
        Object rects = invokeScreen(screen, "topButtonRects", 0);
        int x = recordInt(rects, "layoutX");
        int y = recordInt(rects, "layoutY");
        int w = recordInt(rects, "layoutW");
        int popupW = Math.max(w, Math.min(360, intField(screen, "field_22789", 0) - x - 18));
        float t = Math.max(0.0F, Math.min(1.0F, anim));
        return new SearchGeometry(x, y, Math.round(w + (popupW - w) * t), x, y + 26, popupW);
    }

    /**
     * The part of the query that fits maxWidth and keeps the caret in view: as much as fits
     * before the caret, then as much as still fits after it.
     */
    static QueryView queryView(Object screen, String query, int caret, int maxWidth) {
        if (textWidth(screen, query) <= maxWidth) {
            return new QueryView(query, 0);
        }
        int end = Math.max(0, Math.min(query.length(), caret));
        int start = end;
        while (start > 0 && textWidth(screen, query.substring(start - 1, end)) <= maxWidth) {
            start--;
        }
        while (end < query.length() && textWidth(screen, query.substring(start, end + 1)) <= maxWidth) {
            end++;
        }
        return new QueryView(query.substring(start, end), start);
    }

    // ------------------------------------------------------------------
    // Drawing helpers (V4Polish looks these up by name)
    // ------------------------------------------------------------------

    static KeybindOverlayScreen.Palette palette(Object screen) {
        return ((KeybindOverlayScreen) screen).palette();
    }

    static void drawPanel(Object screen, Object context, int x, int y, int width, int height, int fill, int border, int radius) {
        KeybindOverlayRenderHooks.drawPanelRequired(screen, context, x, y, width, height, fill, border, radius);
    }

    static void fill(Object screen, Object context, int x, int y, int width, int height, int color) {
        KeybindOverlayRenderHooks.drawFillRequired(context, x, y, width, height, color);
    }

    /**
     * The screen's own text drawing and measuring (text scale, shadow, width cache).
     */
    static void drawText(Object screen, Object context, String text, int x, int y, int color, boolean shadow) {
        invokeScreen(screen, "drawText", context, text, x, y, color, shadow);
    }

    static int textWidth(Object screen, String text) {
        return (Integer) invokeScreen(screen, "textWidth", text);
    }

    // ------------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------------

    private static void setQuery(SearchState state, String query, int caret) {
        state.query = query;
        state.caret = caret;
        state.selectAll = false;
        state.selectedResult = 0;
    }

    /**
     * Calls a declared method of the screen by name and argument count; a failure is thrown on
     * as an IllegalStateException.
     */
    private static Object invokeScreen(Object screen, String name, Object... args) {
        try {
            for (Method method : KeybindOverlayScreen.class.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                    method.setAccessible(true);
                    return method.invoke(screen, args);
                }
            }
            throw new NoSuchMethodException(name);
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException(name, failure);
        }
    }

    private static Object fieldValue(Object owner, String name) {
        try {
            return field(owner, name).get(owner);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static int intField(Object owner, String name, int fallback) {
        return fieldValue(owner, name) instanceof Number number ? number.intValue() : fallback;
    }

    private static void setField(Object owner, String name, int value) {
        try {
            field(owner, name).setInt(owner, value);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Walks up the superclasses, so the inherited width and height fields are found too.
     */
    private static Field field(Object owner, String name) throws NoSuchFieldException {
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    private static int recordInt(Object record, String name) throws ReflectiveOperationException {
        Method accessor = record.getClass().getDeclaredMethod(name);
        accessor.setAccessible(true);
        return ((Number) accessor.invoke(record)).intValue();
    }

    private static int withAlpha(int color, float alpha) {
        int a = Math.round(((color >>> 24) & 255) * Math.max(0.0F, Math.min(1.0F, alpha)));
        return (a << 24) | (color & 0x00FFFFFF);
    }
}
