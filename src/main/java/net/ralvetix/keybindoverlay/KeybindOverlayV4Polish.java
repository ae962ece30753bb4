/*
 * Adds search, settings-popup and theme-profile behaviour to the keybind overlay screen, which
 * every public method receives as a plain Object. Per-screen state lives in a PolishState kept in
 * a weak map, while the screen's own fields, KeybindOverlayV4Ui's static helpers and
 * KeybindOverlayQol's settings state are all reached by reflection. Render and input hooks branch
 * on searchFocused and searchAnim: at rest the resting bars and special tabs are handled here and
 * other input falls through to the matching "$legacy" method; once focused, a fullscreen or
 * compact panel draws scoped results and consumes input. Theme colours live in three profile slots
 * that are loaded from the properties file once per screen, applied to screen fields, and written
 * back on each change. Most failures are swallowed, and several hooks fall back to their "$legacy"
 * counterpart when their own path throws.
 */
package net.ralvetix.keybindoverlay;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.class_332;

/**
 * Search, settings and theme-profile behaviour layered over KeybindOverlayV4Ui.
 * All access to KeybindOverlayV4Ui and the screen goes through reflection.
 */
public final class KeybindOverlayV4Polish {
    /**
     * Weak keys let a PolishState go away once its screen is no longer reachable; onOverlayClosed
     * also removes it explicitly. The map is wrapped in a synchronized view, so
     * saveFullscreenPreference must lock on STATES itself while it iterates the values.
     */
    private static final Map<Object, PolishState> STATES = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Compared against the key code read from key input objects in handleKeyEvent; MOD_CONTROL is
     * tested as a single bit of the modifier mask, so Ctrl+F matches even when other modifier bits
     * are also set.
     */
    private static final int KEY_ESCAPE = 256;
    private static final int KEY_UP = 265;
    private static final int KEY_DOWN = 264;
    private static final int KEY_F = 70;
    private static final int KEY_SPACE = 32;
    private static final int KEY_ENTER = 257;
    private static final int MOD_CONTROL = 0x0002;

    /**
     * Selectors for fitSettingsPanelHeight; handleSettingsClick and isPointOverSettingsOverlay
     * compare the settings state's rootCategory against the same values, so 1 is the Appearance
     * sub-panel and 2 the Keyboard sub-panel.
     */
    private static final int PANEL_MAIN = 0;
    private static final int PANEL_APPEARANCE = 1;
    private static final int PANEL_KEYBOARD = 2;
    private static final int PANEL_THEME = 3;

    /**
     * ROW_H is the pitch of result rows; each row is drawn ROW_H - 3 tall, leaving a 3-pixel gap.
     * The two pads are added above and below the rows when maxScroll works out the list's content
     * height.
     */
    private static final int ROW_H = 30;
    private static final int RESULT_TOP_PAD = 7;
    private static final int RESULT_BOTTOM_PAD = 12;
    /**
     * Vertical offset of the special-view tabs below the panelY handed to specialTabsGeometry.
     */
    private static final int TOOLBAR_H = 74;
    private static final int FOOTER_H = 24;

    /**
     * Keys in the shared properties file: ps reads all three, and they are written through
     * KeybindOverlayStability.setProperty.
     */
    private static final String SEARCH_STYLE_KEY = "searchStyle";
    private static final String IGNORE_MALILIB_MULTI_KEY = "ignoreMaLiLibMultiBound";
    private static final String SPACE_HINT_DISMISSED_KEY = "spaceSwitchHintDismissed";

    /**
     * One RGB value per profile slot, in PROFILE_NAMES order; they seed entries missing from the
     * file, and resetBuiltInThemes restores slots 0 and 1 from them.
     */
    private static final int[] DEFAULT_THEME = {0x06070b, 0xeef2f7, 0x000c3b};
    private static final int[] DEFAULT_SECONDARY = {0x00133a, 0xd1f7e7, 0x2a6267};
    private static final int[] DEFAULT_ACCENT = {0x5dffa7, 0x5dffa7, 0x5dffa7};

    private static volatile Method legacyDrawSearch;
    private static volatile Method legacyDispatchMouseClick;
    private static volatile Method legacyHandleKeyEvent;
    private static volatile Method legacyHandleCharacterEvent;
    private static volatile Method legacyDrawSpecialTabs;
    private static volatile Method legacyBeforeRender;
    private static volatile Method legacyOnOverlayClosed;
    private static volatile Method v4State;
    private static volatile Method v4SearchResults;
    private static volatile Method v4Navigate;
    private static volatile Method v4SavePreferences;
    private static volatile Method v4SearchGeometry;
    private static volatile Method v4DrawPanel;
    private static volatile Method v4DrawText;
    private static volatile Method v4Fill;
    private static volatile Method v4TextWidth;
    private static volatile Method v4Palette;
    private static volatile Field v4Config;

    /**
     * Index matches the themeMode value clamped to 0..2; each name forms keys such as
     * themeProfile.<name>.theme, .secondary and .accent.
     */
    private static final String[] PROFILE_NAMES = {"dark", "light", "custom"};

    private KeybindOverlayV4Polish() {}

    /**
     * Creates the screen's state on first use and loads its preferences. loaded becomes true only
     * after a successful read, so a failed read is retried on the next call; until then lastNanos
     * and the caret blink restart on every call. If the read keeps failing, fullscreen keeps its
     * default of true and both booleans stay false.
     */
    private static PolishState ps(Object screen) {
        PolishState state = STATES.computeIfAbsent(screen, key -> new PolishState());
        if (!state.loaded) {
            long now = System.nanoTime();
            state.lastNanos = now;
            state.caretBlinkStartNanos = now;
            try {
                Properties properties = KeybindOverlayStability.readPropertiesStrict();
                // Only "compact", in any case, selects the compact style; a missing key or any
                // other value keeps fullscreen. For example "Compact" gives false and "full" gives
                // true.
                state.fullscreen = !"compact".equalsIgnoreCase(properties.getProperty(
                    SEARCH_STYLE_KEY,
                    "fullscreen"
                ));
                state.ignoreMaLiLibMultiBound =
                    Boolean.parseBoolean(properties.getProperty(IGNORE_MALILIB_MULTI_KEY, "false"));
                state.spaceHintDismissed =
                    Boolean.parseBoolean(properties.getProperty(SPACE_HINT_DISMISSED_KEY, "false"));
                state.loaded = true;
            } catch (Throwable ignored) {
            }
        }
        return state;
    }

    /**
     * Refreshes the bridge and caches its action ids, then loads theme profiles; the two steps sit
     * in separate try blocks so a bridge failure does not stop the profiles from loading.
     */
    public static void prepareOpening(Object screen) {
        if (screen == null) {
            return;
        }
        try {
            KeybindOverlayMaLiLibBridge.refresh(screen);
            refreshMaLiLibIds(screen);
        } catch (Throwable ignored) {
        }
        try {
            initializeThemeProfiles(screen);
        } catch (Throwable ignored) {
        }
    }

    private static boolean overlayInteractive(Object screen) {
        // Interactive means the screen's phase field equals 2, the phase for which
        // searchChromeAlpha returns full opacity, and no deferred full close is pending.
        return intScreenField(screen, "phase", 0) == 2 && !ps(screen).pendingFullClose;
    }

    // ------------------------------------------------------------------
    // Main render routing / animation settling
    // ------------------------------------------------------------------

    public static void beforeRender(Object screen) {
        // invokeLegacyVoid swallows any failure of the legacy hook, so the easing, hover clearing
        // and close handling below run either way.
        invokeLegacyVoid("beforeRender$legacy", screen);

        PolishState state = ps(screen);
        initializeThemeProfiles(screen);
        long now = System.nanoTime();
        // dt is in seconds, capped at 0.05 so a long gap between frames cannot jump the list. At
        // 60 frames per second dt is about 0.0167 and the easing factor is 1 - e^(-0.367), about
        // 0.31; at the cap it is about 0.67.
        double dt = Math.max(0, Math.min(0.050, (now - state.lastNanos) / 1_000_000_000.0));
        state.lastNanos = now;

        // Exponential easing of the result list scroll.
        float smooth = (float)(1.0 - Math.exp(-22.0 * dt));
        // Each frame closes that fraction of the gap between scroll and scrollTarget, so the list
        // eases in frame-rate-independent steps.
        state.scroll += (state.scrollTarget - state.scroll) * smooth;
        // Snaps once within 0.08 px so the value settles exactly instead of approaching the target
        // forever.
        if (Math.abs(state.scrollTarget - state.scroll) < 0.08f) {
            state.scroll = state.scrollTarget;
        }

        Object searchState = null;
        try {
            // state(screen) throws when the V4 helper is unavailable; the catch lets the settings
            // and close steps below still run.
            searchState = state(screen);
            // While search is open, clear the keyboard hover underneath it.
            if (boolField(searchState, "searchFocused", false)
                || floatField(searchState, "searchAnim", 0.0f) > 0.02f) {
                // Clears the screen's hovered field on every frame in which the search is focused
                // or still visible above 0.02.
                try { field(screen, "hovered").set(screen, null); } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {
        }

        // When the settings panel closes, fold its child popups as well.
        boolean settingsOpen = boolScreenField(screen, "settingsPanelOpen", false);
        // wasSettingsOpen holds the last frame's value, so children are folded only on the frame
        // the panel goes from open to closed, not on every closed frame.
        if (state.wasSettingsOpen && !settingsOpen) {
            foldSettingsChildren(screen);
        }
        state.wasSettingsOpen = settingsOpen;

        // stabilityTick also advances a pending close; continuePendingFullClose returns early once
        // the flag is cleared, so calling both is harmless.
        if (state.pendingFullClose) {
            continuePendingFullClose(screen, state, now);
        }
    }

    // ------------------------------------------------------------------
    // Search rendering / routing
    // ------------------------------------------------------------------

    public static void drawSearch(Object screen, Object graphics, int mouseX, int mouseY) {
        // Chooses the resting bars, the fullscreen panel or the compact popup from searchFocused
        // and searchAnim, and the style from PolishState.fullscreen. The search-target highlight
        // is drawn at rest and while an unfocused panel is below a quarter of its animation, so it
        // shows as the panel folds away.
        if (screen == null || graphics == null) {
            return;
        }
        try {
            Object searchState = state(screen);
            boolean focused = boolField(searchState, "searchFocused", false);
            float anim = floatField(searchState, "searchAnim", 0.0f);
            PolishState state = ps(screen);

            // Fully at rest (unfocused, anim at most 0.004): draws the two sliding bars, the space
            // hint and the target highlight, then stops.
            if (!focused && anim <= 0.004f) {
                drawRestingSearchBars(screen, graphics, searchState, mouseX, mouseY);
                drawSpaceSwitchHint(screen, graphics, state);
                drawSearchTargetHighlight(screen, graphics, state);
                return;
            }
            if (state.fullscreen) {
                drawFullscreenSearch(screen, graphics, mouseX, mouseY, searchState, state, anim);
            } else {
                drawCompactSearch(screen, graphics, mouseX, mouseY, searchState, state, anim);
            }
            // While closing, the highlight is drawn over the shrinking panel only once anim is
            // below 0.25.
            if (!focused && anim < 0.25f) {
                drawSearchTargetHighlight(screen, graphics, state);
            }
        } catch (Throwable ignored) {
            // Fall back to the legacy search renderer.
            try {
                invokeLegacyVoid("drawSearch$legacy", screen, graphics, mouseX, mouseY);
            } catch (Throwable fallbackFailure) {
            }
        }
    }

    public static boolean dispatchMouseClick(Object screen, Object click, boolean inside) {
        // Returns true when the click is consumed. The resting case passes unclaimed clicks to the
        // legacy handler; while the search is focused or animating every click is consumed, even
        // outside the panel.
        if (screen == null || click == null) {
            return false;
        }
        try {
            Object searchState = state(screen);
            boolean focused = boolField(searchState, "searchFocused", false);
            float anim = floatField(searchState, "searchAnim", 0.0f);
            PolishState state = ps(screen);

            // Resting bar: special tabs and a click on the bar are handled here,
            // everything else goes to the legacy handler.
            if (!focused && anim <= 0.02f) {
                // The two accessor results are used as the pointer position for every hit test in
                // the resting branch.
                double mx = ((Number) invoke(click, "comp_4798")).doubleValue();
                double my = ((Number) invoke(click, "comp_4799")).doubleValue();
                // Special tabs are tested before the bar; handleSpecialTabClick claims nothing
                // unless the special view is almost fully slid in.
                if (handleSpecialTabClick(screen, searchState, mx, my)) {
                    return true;
                }
                // The resting bar is 22 px tall and its y follows the slide, so the hit box
                // matches where drawRestingSearchBars placed the visible bar.
                LegacyGeometry geometry = restingGeometry(screen);
                if (inside(mx, my, geometry.fieldX, geometry.fieldY, geometry.fieldW, 22)) {
                    if (!overlayInteractive(screen)) {
                        return true; // ignore the bar while the overlay is animating
                    }
                    openSearch(screen, searchState, state);
                    return true;
                }
                return invokeLegacyBoolean(
                    "dispatchMouseClick$legacy", screen, click, inside
                );
            }
            // Unfocused but still above 0.02 means the panel is folding away; clicks are swallowed
            // so they cannot reach the keyboard beneath.
            if (!focused) {
                return true;
            }

            // The value read through method_74245 is treated as the button number; only 0 and 1 go
            // on to the hit tests.
            int button = ((Number) invoke(click, "method_74245")).intValue();
            if (button != 0 && button != 1) {
                // Swallow other buttons while typing so they cannot reach the keyboard.
                return true;
            }

            double mx = ((Number) invoke(click, "comp_4798")).doubleValue();
            double my = ((Number) invoke(click, "comp_4799")).doubleValue();
            // The compact popup has its own layout and hit tests.
            if (!state.fullscreen) {
                return dispatchCompactMouseClick(screen, searchState, state, mx, my);
            }

            // Geometry is recomputed from the current screen size on each click, so hit boxes
            // match the last drawn fullscreen layout.
            FullGeometry geometry = geometry(screen, searchState);
            if (!inside(mx, my, geometry.panelX, geometry.panelY, geometry.panelW, geometry.panelH)) {
                // A click outside the panel closes the search and is consumed.
                closeSearchOnly(searchState, state);
                return true;
            }

            // Inside the search field the click either clears the query or moves the caret, and
            // always keeps focus.
            if (inside(mx, my, geometry.searchX, geometry.searchY, geometry.searchW, geometry.searchH)) {
                String query = stringField(searchState, "query", "");
                // The rightmost 26 px of the field act as the clear button, but only while there
                // is text to clear; with an empty query that area just places the caret.
                if (!query.isEmpty() && mx >= geometry.searchX + geometry.searchW - 26) {
                    clearQuery(searchState, state);
                    return true;
                }
                setBool(searchState, "searchFocused", true);
                setBool(searchState, "selectAll", false);
                // The width searchW - 36 matches drawSearchField's text width, so the slice is the
                // same one on screen. caretForMouse measures from searchX + 10, where the text
                // starts, and startIndex maps the visible index back into the whole query; the
                // result is capped at the query length.
                QuerySlice view = querySlice(screen, query,
                    intField(searchState, "caret", query.length()),
                    geometry.searchW - 36);
                setInt(searchState, "caret", Math.min(query.length(),
                    view.startIndex + caretForMouse(screen, view.shown, mx - (geometry.searchX + 10))));
                resetCaretBlink(state);
                return true;
            }

            // Scope chips toggle independently and keep the search open.
            boolean malilibAvailable = KeybindOverlayMaLiLibBridge.isAvailable(screen);
            // Three chips when the bridge reports the extra source, otherwise two; the chip widths
            // must match the ones drawFullscreenSearch used.
            int scopeCount = malilibAvailable ? 3 : 2;
            // Chips are laid out left to right at scopeW + gap pitch across innerW, and each is 22
            // px tall.
            int gap = scopeChipGap(geometry.innerW, scopeCount);
            int scopeW = scopeChipWidth(geometry.innerW, scopeCount, gap);
            int scopeX = geometry.innerX;
            int scopeY = geometry.scopeY;
            String[] keys = malilibAvailable ? new String[] {
                    "scopeNormal", "scopeSpecial", "scopeMaLiLib"
                } : new String[] {"scopeNormal", "scopeSpecial"};
            for (int i = 0; i < keys.length; i++) {
                if (inside(mx, my, scopeX + i * (scopeW + gap), scopeY, scopeW, 22)) {
                    String key = keys[i];
                    // A missing field reads as true, so the first toggle turns it off. Selection
                    // and scroll go back to the top because the result list changes, and the
                    // scopes are saved so the choice persists.
                    setBool(searchState, key, !boolField(searchState, key, true));
                    setInt(searchState, "selectedResult", 0);
                    state.scrollTarget = 0f;
                    state.scroll = 0f;
                    saveV4Preferences(searchState);
                    return true;
                }
            }

            // Scroll is clamped to the current result count before the row is computed, so the row
            // under the pointer is the one that was drawn.
            List<?> results = results(screen, searchState);
            clampScroll(state, results.size(), geometry.resultH);
            if (inside(mx, my, geometry.resultX, geometry.resultY, geometry.resultW, geometry.resultH)) {
                // Row index from the pointer: with resultY 100, scroll 40 and a click at y 150,
                // (150 - 107 + 40) / 30 is 2.77, giving row 2. Clicks in the top pad or past the
                // last row give no selection but are still consumed.
                int row = (int)Math.floor(
                    ((my - (geometry.resultY + RESULT_TOP_PAD)) + state.scroll) / ROW_H
                );
                if (row >= 0 && row < results.size()) {
                    setInt(searchState, "selectedResult", row);
                    // navigate also starts the target highlight for the chosen result; the list is
                    // reset to the top for the next time it opens.
                    navigate(screen, searchState, results.get(row));
                    state.scrollTarget = 0;
                    state.scroll = 0;
                }
                return true;
            }
            // The rest of the panel consumes the click.
            return true;
        } catch (Throwable ignored) {
            // Any failure in this path hands the click to the legacy handler; if that also fails
            // the click counts as not handled.
            return invokeLegacyBooleanSafe(
                "dispatchMouseClick$legacy", screen, click, inside
            );
        }
    }

    public static boolean handleKeyEvent(Object screen, Object input) {
        // Ctrl+F, keys while searching, Space and Escape get extra handling here; every other key
        // goes to the legacy handler. The return value tells the caller whether the key was
        // consumed.
        if (screen == null || input == null) {
            return false;
        }
        try {
            // Key code and modifier mask are read from the input through the two accessors.
            int code = ((Number) invoke(input, "comp_4795")).intValue();
            int modifiers = ((Number) invoke(input, "comp_4797")).intValue();
            Object searchState = state(screen);
            PolishState state = ps(screen);

            // Ctrl+F is always consumed, whether or not the overlay is currently interactive.
            if ((modifiers & MOD_CONTROL) != 0 && code == KEY_F) {
                if (!overlayInteractive(screen)) {
                    return true; // Block the toggle during slide/close animations
                }
                // Ctrl+F folds any open settings first and always leaves the search focused.
                foldAndCloseSettings(screen);
                // The legacy handler still sees Ctrl+F; whatever it does to searchFocused, the
                // lines below leave it true with no selection, the list at the top and the caret
                // visible.
                invokeLegacyBoolean("handleKeyEvent$legacy", screen, input);
                if (!boolField(searchState, "searchFocused", false)) {
                    setBool(searchState, "searchFocused", true);
                }
                setBool(searchState, "selectAll", false);
                state.scrollTarget = 0;
                state.scroll = 0;
                resetCaretBlink(state);
                return true;
            }

            if (boolField(searchState, "searchFocused", false)) {
                if (code == KEY_ESCAPE) {
                    // Escape only leaves the search.
                    closeSearchOnly(searchState, state);
                    return true;
                }

                // Selection, caret and query are captured before the legacy handler runs so the
                // changes it makes can be detected afterwards.
                int beforeSelected = intField(searchState, "selectedResult", 0);
                int beforeCaret = intField(searchState, "caret", 0);
                String beforeQuery = stringField(searchState, "query", "");
                Object enterTarget = null;
                // The Enter target is taken from the clamped selection before the legacy handler
                // runs, so it is the result that was selected when Enter was pressed; lookup
                // failures just leave no target.
                if (code == KEY_ENTER) {
                    try {
                        List<?> results = results(screen, searchState);
                        if (!results.isEmpty()) {
                            int selected = clamp(
                                beforeSelected, 0, results.size() - 1);
                            enterTarget = results.get(selected);
                        }
                    } catch (Throwable ignored) {
                    }
                }
                boolean handled = invokeLegacyBoolean(
                    "handleKeyEvent$legacy", screen, input
                );
                int afterSelected = intField(searchState, "selectedResult", 0);
                // Arrow keys, or any change of selection, scroll the list so the selected row
                // stays in view.
                if (handled && (code == KEY_UP || code == KEY_DOWN || afterSelected != beforeSelected)) {
                    ensureSelectedVisible(screen, searchState, state);
                }
                // Any caret move or text change restarts the blink so the caret is visible right
                // after an edit.
                if (handled && (beforeCaret != intField(searchState, "caret", 0)
                    || !beforeQuery.equals(stringField(searchState, "query", "")))) {
                    resetCaretBlink(state);
                }
                // The target highlight starts only if Enter also left the search; if focus stays
                // on, nothing is highlighted.
                if (handled && code == KEY_ENTER && enterTarget != null
                    && !boolField(searchState, "searchFocused", false)) {
                    beginSearchTarget(screen, enterTarget);
                }
                return handled;
            }

            // Space while the overlay is interactive and settings are closed goes to the legacy
            // handler. If it is pressed while the keyboard view is the slide target, the space
            // hint is dismissed once and that choice is saved.
            if (code == KEY_SPACE && overlayInteractive(screen)
                && !boolScreenField(screen, "settingsPanelOpen", false)) {
                // slideTarget below 0.5 is the keyboard view, the same view in which
                // drawSpaceSwitchHint shows the hint.
                if (floatScreenField(screen, "slideTarget", 0.0f) < 0.5f
                    && !state.spaceHintDismissed) {
                    state.spaceHintDismissed = true;
                    saveBooleanPreference(SPACE_HINT_DISMISSED_KEY, true);
                }
                return invokeLegacyBoolean(
                    "handleKeyEvent$legacy", screen, input
                );
            }

            // Escape closes the topmost settings layer first.
            if (code == KEY_ESCAPE && closeTopSettingsLayer(screen)) {
                return true;
            }
            // Keys not handled above are passed on unchanged.
            return invokeLegacyBoolean("handleKeyEvent$legacy", screen, input);
        } catch (Throwable ignored) {
            return invokeLegacyBooleanSafe(
                "handleKeyEvent$legacy", screen, input
            );
        }
    }

    public static boolean handleCharacterEvent(Object screen, Object input) {
        // Character input is handled by the legacy handler; when it accepts the character and the
        // query text changes, the list goes back to the top with the first result selected and the
        // caret blink restarted.
        if (screen == null || input == null) {
            return false;
        }
        try {
            Object searchState = state(screen);
            String before = stringField(searchState, "query", "");
            boolean handled =
                invokeLegacyBoolean("handleCharacterEvent$legacy", screen, input);
            String after = stringField(searchState, "query", "");
            // Characters that do not change the query, such as ones rejected by the legacy
            // handler, leave scroll and selection as they were.
            if (handled && !before.equals(after)) {
                PolishState state = ps(screen);
                state.scrollTarget = 0;
                state.scroll = 0;
                setInt(searchState, "selectedResult", 0);
                resetCaretBlink(state);
            }
            return handled;
        } catch (Throwable ignored) {
            return invokeLegacyBooleanSafe(
                "handleCharacterEvent$legacy", screen, input
            );
        }
    }

    public static boolean handleMouseScrolled(
        Object screen,
        double mx,
        double my,
        double amount
    ) {
        // Returns false only when the search is fully at rest or on failure; otherwise the wheel
        // is consumed. Only scrollTarget moves, and beforeRender eases scroll toward it.
        if (screen == null) {
            return false;
        }
        try {
            Object searchState = state(screen);
            PolishState state = ps(screen);
            boolean focused = boolField(searchState, "searchFocused", false);
            float anim = floatField(searchState, "searchAnim", 0f);
            // Search at rest: the wheel belongs to the screen underneath.
            if (!focused && anim <= 0.02f) {
                return false;
            }
            if (!focused) {
                // During the closing transition the wheel must not reach the keyboard.
                return true;
            }
            // Compact popup: 46 px per wheel unit. Subtracting means a positive amount scrolls
            // toward the top; the target is clamped to 0..maxScroll.
            if (!state.fullscreen) {
                CompactGeometry c = compactGeometry(screen, anim);
                if (!inside(mx, my, c.resultX, c.resultY, c.resultW, c.resultH)) {
                    // Consume the wheel outside the results so the keyboard does not scroll.
                    return true;
                }
                // The maximum is computed from the compact result view height, so the last row can
                // just reach the bottom of the popup.
                float max = maxScroll(results(screen, searchState).size(), c.resultH);
                state.scrollTarget = clamp(
                    state.scrollTarget - (float)amount * 46f, 0f, max
                );
                return true;
            }
            FullGeometry geometry = geometry(screen, searchState);
            if (!inside(mx, my, geometry.resultX, geometry.resultY, geometry.resultW, geometry.resultH)) {
                // The fullscreen search is modal; consume the wheel outside the results.
                return true;
            }
            // Fullscreen: 55 px per unit. With the target at 0 and amount -1 the target becomes
            // 55, clamped to the maximum for the current result count.
            float max = maxScroll(results(screen, searchState).size(), geometry.resultH);
            state.scrollTarget = clamp(
                state.scrollTarget - (float)amount * 55f,
                0f,
                max
            );
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }


    public static void drawSpecialTabs(
        Object screen,
        Object graphics,
        int mouseX,
        int mouseY,
        int panelY,
        float alpha
    ) {
        // Tabs are drawn only when the bridge reports its source as available, and they hide while
        // the search is focused or still above 0.035.
        if (screen == null || graphics == null || !KeybindOverlayMaLiLibBridge.isAvailable(screen)) {
            return;
        }
        try {
            Object searchState = state(screen);
            if (boolField(searchState, "searchFocused", false)
                || floatField(searchState, "searchAnim", 0f) > 0.035f) {
                return;
            }
            // Tab placement comes from the screen width and the panelY passed in by the caller.
            SpecialTabsGeometry geometry = specialTabsGeometry(screen, panelY);
            // specialTab 0 marks the left tab as selected and 1 the right one; any other value
            // selects neither.
            int selected = intField(searchState, "specialTab", 0);
            drawInvertedTab(
                screen, graphics, geometry.specialX, geometry.y, geometry.w, geometry.h,
                "Special", selected == 0,
                inside(mouseX, mouseY, geometry.specialX, geometry.y, geometry.w, geometry.h),
                alpha
            );
            drawInvertedTab(
                screen, graphics, geometry.malilibX, geometry.y, geometry.w, geometry.h,
                "MaLiLib", selected == 1,
                inside(mouseX, mouseY, geometry.malilibX, geometry.y, geometry.w, geometry.h),
                alpha
            );
        } catch (Throwable ignored) {
            try {
                invokeLegacyVoid(
                    "drawSpecialTabs$legacy", screen, graphics, mouseX, mouseY, panelY, alpha
                );
            } catch (Throwable fallback) {
            }
        }
    }

    public static void onOverlayClosed(Object screen) {
        // The legacy close hook runs first, then the state is dropped so reopening the screen
        // reloads preferences and theme profiles.
        try {
            invokeLegacyVoid("onOverlayClosed$legacy", screen);
        } catch (Throwable ignored) {
        }
        STATES.remove(screen);
    }

    // ------------------------------------------------------------------
    // Small settings popup fitting
    // ------------------------------------------------------------------

    public static int fitSettingsPanelHeight(Object screen, int panel, int oldHeight) {
        // Each panel's content height plus 39 for its frame, capped at the legacy height and never
        // below 96. With oldHeight 300, the main panel gives 111 and Appearance 275; with
        // oldHeight 200 Appearance is capped at 200. For unknown panels the result is oldHeight
        // whenever oldHeight is at least 111.
        int desired = switch (panel) {
            case PANEL_MAIN -> 72;
            case PANEL_APPEARANCE -> 236;
            case PANEL_KEYBOARD -> 156;
            case PANEL_THEME -> 204;
            default -> Math.max(72, oldHeight - 39);
        };
        return Math.max(96, Math.min(oldHeight, desired + 39));
    }

    public static void drawMainSettingsExtras(Object screen, Object graphics, int mouseX, int mouseY, int panelY) {
    }

    /**
     * Draws the search bar style selector in the Appearance panel, clipped to the
     * panel's scrolled content area.
     */
    public static void drawAppearanceSettingsExtras(Object screen, Object graphics, int mouseX, int mouseY, int x, int panelY) {
        // Draws the two style choices at content positions 278 and 293, shifted up by the
        // Appearance panel's scroll. handleSettingsClick hit-tests the same 293 offset, so the
        // drawn and clicked rows move together.
        if (screen == null || graphics == null) {
            return;
        }
        try {
            // The scroll value is read from the settings state so the extras move with the rest of
            // the scrolled panel.
            float scroll = floatField(qolState(screen), "appearanceScroll", 0f);
            int labelX = x + 10;
            int width = 185;
            int labelY = 278 - Math.round(scroll);
            int choiceY = 293 - Math.round(scroll);
            if (graphics instanceof class_332 drawContext) {
                // Clip is the panel's content area, 205 px wide starting at y 81, with a height of
                // at least 1.
                KeybindOverlayClip.enable(drawContext, x, 81, 205, Math.max(1, panelY - 31));
            }
            try {
                Palette palette = palette(screen);
                drawText(screen, graphics, "Search Bar Style", labelX, labelY, withAlpha(palette.muted, 0.95f), false);
                boolean fullscreen = ps(screen).fullscreen;
                int gap = 7;
                // With width 185 and gap 7 the two halves are 89 px each: (185 - 7) / 2 = 89 on
                // the left, and 185 - 89 - 7 = 89 on the right.
                int left = (width - gap) / 2;
                drawSettingChoice(screen, graphics, labelX, choiceY, left, 22, "Fullscreen", fullscreen,
                    inside(mouseX, mouseY, labelX, choiceY, left, 22), palette);
                drawSettingChoice(screen, graphics, labelX + left + gap, choiceY, width - left - gap, 22,
                    "Compact", !fullscreen,
                    inside(mouseX, mouseY, labelX + left + gap, choiceY, width - left - gap, 22), palette);
            } finally {
                // The clip is removed in finally, under the same instanceof test that enabled it,
                // so a failed draw cannot leave clipping on.
                if (graphics instanceof class_332 drawContext) {
                    KeybindOverlayClip.disable(drawContext);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    public static void drawKeyboardSettingsExtras(Object screen, Object graphics, int mouseX, int mouseY, int x, int panelY) {
        // The toggle is drawn only when shouldShowIgnoreMaLiLib allows it, at content y 214 minus
        // the Keyboard panel's scroll; handleSettingsClick uses the same rectangle.
        if (screen == null || graphics == null || !shouldShowIgnoreMaLiLib(screen)) {
            return;
        }
        try {
            float scroll = floatField(qolState(screen), "keyboardScroll", 0f);
            int buttonX = x + 10;
            int buttonY = 214 - Math.round(scroll);
            int width = 185;
            int height = 28;
            if (graphics instanceof class_332 drawContext) {
                KeybindOverlayClip.enable(drawContext, x, 81, 205, Math.max(1, panelY - 31));
            }
            try {
                Palette palette = palette(screen);
                boolean enabled = ps(screen).ignoreMaLiLibMultiBound;
                drawSettingChoice(screen, graphics, buttonX, buttonY, width, height,
                    "Ignore MaLiLib Mods: " + (enabled ? "On" : "Off"), enabled,
                    inside(mouseX, mouseY, buttonX, buttonY, width, height), palette);
            } finally {
                if (graphics instanceof class_332 drawContext) {
                    KeybindOverlayClip.disable(drawContext);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    public static void drawThemeSettingsExtras(Object screen, Object graphics, int mouseX, int mouseY, int x, int panelY) {
        // The Reset Themes button is right-aligned in a 232-wide panel with a 10 px margin, at x +
        // 128 and y 55.
        if (screen == null || graphics == null) {
            return;
        }
        try {
            int width = 94;
            // With the theme panel at x 433 this places the button at 561, the coordinate
            // handleSettingsClick tests.
            int buttonX = x + 232 - 10 - width;
            int buttonY = 55;
            int height = 20;
            Palette palette = palette(screen);
            drawSettingChoice(screen, graphics, buttonX, buttonY, width, height, "Reset Themes", false,
                inside(mouseX, mouseY, buttonX, buttonY, width, height), palette);
        } catch (Throwable ignored) {
        }
    }


    public static boolean handleSettingsClick(Object screen, double mouseX, double mouseY) {
        // Handles clicks on the controls drawn by the settings extras, using absolute coordinates
        // that assume the sub-panel at x 218, so controls sit at 228. Returns true only when one
        // of those controls was hit.
        if (screen == null || !boolScreenField(screen, "settingsPanelOpen", false)) {
            return false;
        }
        try {
            Object qol = qolState(screen);
            int panel = intField(qol, "rootCategory", 0);
            // In Appearance the click can pick a search style or, while the theme panel is open,
            // reset the built-in themes.
            if (panel == PANEL_APPEARANCE) {
                int y = 293 - Math.round(floatField(qol, "appearanceScroll", 0f));
                // left 228 is the sub-panel x 218 plus the 10 px label inset used when drawing.
                int left = 228;
                int width = 185;
                int gap = 7;
                int half = (width - gap) / 2;
                if (inside(mouseX, mouseY, left, y, half, 22)) {
                    // saveFullscreenPreference writes the style and updates every open screen's
                    // state.
                    saveFullscreenPreference(true);
                    return true;
                }
                if (inside(mouseX, mouseY, left + half + gap, y, width - half - gap, 22)) {
                    saveFullscreenPreference(false);
                    return true;
                }
                // The rectangle 561, 55, 94, 20 is where drawThemeSettingsExtras places Reset
                // Themes when the theme panel starts at 433.
                if (boolField(qol, "themeOpen", false)
                    && inside(mouseX, mouseY, 561, 55, 94, 20)) {
                    resetBuiltInThemes(screen);
                    return true;
                }
                return false;
            }
            // Outside Appearance, only the Keyboard panel's multi-bind toggle can claim the click,
            // and only when it is shown.
            if (panel != PANEL_KEYBOARD || !shouldShowIgnoreMaLiLib(screen)) {
                return false;
            }
            int buttonX = 228;
            int buttonY = 214 - Math.round(floatField(qol, "keyboardScroll", 0f));
            int width = 185;
            int height = 28;
            if (!inside(mouseX, mouseY, buttonX, buttonY, width, height)) {
                return false;
            }
            PolishState state = ps(screen);
            // Flips the preference, saves it immediately, and keyBorderColor uses it on the next
            // draw.
            state.ignoreMaLiLibMultiBound = !state.ignoreMaLiLibMultiBound;
            saveBooleanPreference(IGNORE_MALILIB_MULTI_KEY, state.ignoreMaLiLibMultiBound);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }
    public static boolean isPointOverSettingsOverlay(Object screen, double mouseX, double mouseY) {
        // Hit boxes for the stacked settings layers: the main panel at 18, 50, 190 wide; a
        // sub-panel at 218, 205 wide; the theme panel at 433, 232 wide; and the HEX popup, 214 by
        // 172. Heights come from fitSettingsPanelHeight, so they track the drawn sizes.
        if (screen == null || !boolScreenField(screen, "settingsPanelOpen", false)) {
            return false;
        }
        // Every height below is fitted against the same legacy panel height.
        int oldPanelHeight = legacyPanelHeight(screen);
        int mainH = fitSettingsPanelHeight(screen, PANEL_MAIN, oldPanelHeight);
        // The main panel is tested without reflection into the settings state, so it still blocks
        // the pointer if that lookup fails.
        if (inside(mouseX, mouseY, 18, 50, 190, mainH)) {
            return true;
        }
        try {
            Object qol = qolState(screen);
            int panel = intField(qol, "rootCategory", 0);
            if (panel != 0) {
                int x = 218;
                int w = 205;
                // rootCategory 1 uses the Appearance height and any other non-zero value the
                // Keyboard height.
                int h = fitSettingsPanelHeight(screen, panel == 1 ? PANEL_APPEARANCE : PANEL_KEYBOARD, oldPanelHeight);
                if (inside(mouseX, mouseY, x, 50, w, h)) {
                    return true;
                }
            }
            // The theme panel only counts while Appearance is the open sub-panel.
            boolean themeOpen = panel == PANEL_APPEARANCE && boolField(qol, "themeOpen", false);
            if (themeOpen) {
                if (inside(mouseX, mouseY, 433, 50, 232,
                    fitSettingsPanelHeight(screen, PANEL_THEME, oldPanelHeight))) {
                    return true;
                }
            }
            // The HEX popup sits to the right of the theme panel, or in its place.
            if (boolScreenField(screen, "hexSubmenuOpen", false)) {
                // The HEX popup sits at 675 beside an open theme panel, otherwise at 433.
                int x = themeOpen ? 675 : 433;
                if (inside(mouseX, mouseY, x, 50, 214, 172)) {
                    return true;
                }
            }
            return false;
        } catch (Throwable ignored) {
            return false;
        }
    }

    // ------------------------------------------------------------------
    // Close handling
    // ------------------------------------------------------------------

    /**
     * Without open search or settings layers this runs the legacy close. Otherwise
     * the first request only closes those layers and the legacy close follows once
     * they have settled (or on the next request).
     */
    public static void requestAnimatedClose(Object screen) {
        if (screen == null) {
            return;
        }
        // Creating the state here also loads preferences if this screen has none yet.
        PolishState state = ps(screen);

        // A second request while the layers are closing closes immediately.
        if (state.pendingFullClose) {
            state.pendingFullClose = false;
            invokeScreenLegacyClose(screen);
            return;
        }

        // With nothing layered over the keyboard, the close runs straight away.
        if (!anyAuxLayerOpen(screen)) {
            invokeScreenLegacyClose(screen);
            return;
        }

        // The start time drives the 90 ms minimum and 420 ms maximum wait in
        // continuePendingFullClose.
        state.pendingFullClose = true;
        state.pendingCloseSince = System.nanoTime();
        closeAllAuxLayers(screen);
    }

    /**
     * Test hooks read or set PolishState fields directly; each call creates the state and loads
     * preferences if the screen has none.
     */
    public static boolean pendingFullCloseForTests(Object screen) { return ps(screen).pendingFullClose; }

    public static boolean fullscreenForTests(Object screen) { return ps(screen).fullscreen; }
    public static void setFullscreenForTests(Object screen, boolean fullscreen) {
        ps(screen).fullscreen = fullscreen;
    }

    public static float scrollForTests(Object screen) { return ps(screen).scroll; }
    public static float scrollTargetForTests(Object screen) { return ps(screen).scrollTarget; }

    // ------------------------------------------------------------------
    // Search rendering
    // ------------------------------------------------------------------

    private static void drawCompactSearch(
        Object screen,
        Object graphics,
        int mouseX,
        int mouseY,
        Object searchState,
        PolishState state,
        float anim
    ) throws Exception {
        // t is searchAnim eased with smoothstep. The field moves from the resting bar to its final
        // place while the popup, anchored at its final position, grows downward to popupH * t.
        float t = smooth01(anim);
        CompactGeometry g = compactGeometry(screen, anim);
        Palette palette = palette(screen);
        // The field fill blends from panelDark toward buttonHover as the search opens; the border
        // gains alpha from 0.72 to 0.96.
        int fieldFill = withAlpha(lerpColor(palette.panelDark, palette.buttonHover, t), 0.98f);
        int fieldBorder = withAlpha(palette.accentBorder, 0.72f + 0.24f * t);
        drawPanel(screen, graphics, g.fieldX, g.fieldY, g.fieldW, 22,
            fieldFill, fieldBorder, 7);
        drawSearchField(screen, graphics, searchState, g.fieldX, g.fieldY, g.fieldW, 22, palette);

        if (t <= 0.02f) {
            return;
        }
        // Popup height follows t, at least 1 px; the content below fades in as this bottom edge
        // passes it.
        int fullH = Math.max(1, Math.round(g.popupH * t));
        drawPanel(screen, graphics, g.popupX, g.popupY, g.popupW, fullH,
            withAlpha(palette.panelDark, 0.985f * (0.18f + 0.82f * t)),
            withAlpha(palette.accentBorder, 0.82f * t), 9);

        int bottom = g.popupY + fullH - 1;
        // Chips start 5 px low and slide into place as t reaches 1.
        int scopeY = g.scopeY + Math.round((1f - t) * 5f);
        boolean malilibAvailable = KeybindOverlayMaLiLibBridge.isAvailable(screen);
        int scopeCount = malilibAvailable ? 3 : 2;
        int scopeAreaW = Math.max(1, g.popupW - 20);
        int scopeGap = scopeChipGap(scopeAreaW, scopeCount);
        int scopeW = scopeChipWidth(scopeAreaW, scopeCount, scopeGap);
        String[] labels = malilibAvailable
            ? new String[] {"Normal", "Special", "MaLiLib"}
            : new String[] {"Normal", "Special"};
        String[] keys = malilibAvailable ? new String[] {
                "scopeNormal", "scopeSpecial", "scopeMaLiLib"
            } : new String[] {"scopeNormal", "scopeSpecial"};
        // Chips fade in over the first 23 px the popup bottom travels past their top: 20 px past
        // gives 20 / 23, about 0.87, times t.
        float scopeAlpha = clamp01((bottom - scopeY) / 23f) * t;
        if (scopeAlpha > 0.01f) {
            for (int i = 0; i < scopeCount; i++) {
                int x = g.popupX + 10 + i * (scopeW + scopeGap);
                drawScopeChip(screen, graphics, x, scopeY, scopeW, 21,
                    scopeLabel(labels[i], scopeW),
                    boolField(searchState, keys[i], true),
                    inside(mouseX, mouseY, x, scopeY, scopeW, 21), palette, scopeAlpha);
            }
        }

        String query = stringField(searchState, "query", "");
        List<?> results = results(screen, searchState);
        int resultsY = g.resultY + Math.round((1f - t) * 5f);
        // Nothing below the chips is drawn until the popup bottom passes the results line.
        if (bottom <= resultsY) {
            return;
        }
        // Results fade in over one row height of popup growth.
        float resultAlpha = clamp01((bottom - resultsY) / (float)ROW_H) * t;
        fill(screen, graphics, g.resultX, resultsY, g.resultW, 1,
            withAlpha(palette.accentBorder, 0.52f * resultAlpha));
        // The result count sits 13 px above the separator, left-aligned; the fullscreen panel
        // right-aligns it.
        if (!query.isBlank()) {
            drawText(screen, graphics,
                results.size() + (results.size() == 1 ? " result" : " results"),
                g.resultX, resultsY - 13, withAlpha(palette.muted, resultAlpha), false);
        }

        int viewY = resultsY + 1;
        // The view spans from just below the separator to the popup's current bottom edge, at
        // least 1 px.
        int viewH = Math.max(1, bottom + 1 - viewY);
        if (query.isBlank()) {
            drawCentered(screen, graphics, "Type to search keybinds",
                g.resultX, viewY, g.resultW, viewH, withAlpha(palette.muted, resultAlpha));
            return;
        }
        // "Select a search scope" shows when every available scope is off; the third scope counts
        // only when the bridge is available.
        if (!boolField(searchState, "scopeNormal", true)
            && !boolField(searchState, "scopeSpecial", true)
            && !(malilibAvailable && boolField(searchState, "scopeMaLiLib", true))) {
            drawCentered(screen, graphics, "Select a search scope",
                g.resultX, viewY, g.resultW, viewH, withAlpha(palette.muted, resultAlpha));
            return;
        }
        if (results.isEmpty()) {
            drawCentered(screen, graphics, "No matching keybinds",
                g.resultX, viewY, g.resultW, viewH, withAlpha(palette.muted, resultAlpha));
            return;
        }

        // Scroll is clamped to the current count and view, and the clamped selection is written
        // back so later key handling works on a valid index.
        clampScroll(state, results.size(), viewH);
        int selected = clamp(
            intField(searchState, "selectedResult", 0), 0, results.size() - 1
        );
        setInt(searchState, "selectedResult", selected);
        boolean clipped = false;
        try {
            if (graphics instanceof class_332 drawContext) {
                KeybindOverlayClip.enable(drawContext, g.resultX, viewY, g.resultW, viewH);
                clipped = true;
            }
            // Only rows in view plus one on each side are drawn. With scroll 95 and viewH 200 that
            // is rows 2 through 11, capped at the last result.
            int first = Math.max(0, (int)Math.floor(state.scroll / ROW_H) - 1);
            int last = Math.min(results.size() - 1,
                (int)Math.ceil((state.scroll + viewH) / ROW_H) + 1);
            String q = normalize(query);
            for (int i = first; i <= last; i++) {
                // Row tops sit RESULT_TOP_PAD below the view top and move up with scroll; the clip
                // hides the parts outside the view.
                int y = viewY + RESULT_TOP_PAD + Math.round(i * ROW_H - state.scroll);
                drawResult(screen, graphics, results.get(i), i == selected, mouseX, mouseY,
                    g.resultX, y, g.resultW, ROW_H - 3, palette, resultAlpha, q);
            }
        } finally {
            if (clipped) {
                KeybindOverlayClip.disable((class_332)graphics);
            }
        }

        float max = maxScroll(results.size(), viewH);
        // A scrollbar appears only when the content overflows by more than half a pixel, which
        // also keeps drawScrollbar from dividing by a near-zero maximum.
        if (max > 0.5f) {
            // The scrollbar takes its x position from the popup's right edge.
            FullGeometry scrollGeometry = new FullGeometry(
                g.popupX, g.popupY, g.popupW, g.popupH,
                g.popupX + 10, g.popupW - 20,
                g.fieldX, g.fieldY, g.fieldW, 22,
                g.scopeY, g.resultX, g.resultY, g.resultW, g.resultH
            );
            drawScrollbar(screen, graphics, scrollGeometry, state.scroll, max, palette, resultAlpha,
                viewY, viewH);
        }
    }

    private static boolean dispatchCompactMouseClick(
        Object screen,
        Object searchState,
        PolishState state,
        double mx,
        double my
    ) throws Exception {
        // searchAnim defaults to 1 here, so a missing field gives the fully open layout.
        CompactGeometry g = compactGeometry(screen, floatField(searchState, "searchAnim", 1f));
        String query = stringField(searchState, "query", "");
        // The field area behaves as in fullscreen, but the clear zone is the last 25 px.
        if (inside(mx, my, g.fieldX, g.fieldY, g.fieldW, 22)) {
            if (!query.isEmpty() && mx >= g.fieldX + g.fieldW - 25) {
                clearQuery(searchState, state);
                return true;
            }
            // Width fieldW - 36 matches drawSearchField's text area, so the caret lands under the
            // pointer in the drawn slice.
            QuerySlice view = querySlice(screen, query,
                intField(searchState, "caret", query.length()), g.fieldW - 36);
            setInt(searchState, "caret", Math.min(query.length(),
                view.startIndex + caretForMouse(screen, view.shown, mx - (g.fieldX + 10))));
            resetCaretBlink(state);
            return true;
        }
        // Any click outside both popup and field closes the search, keeping the query, and is
        // consumed.
        if (!inside(mx, my, g.popupX, g.popupY, g.popupW, g.popupH)
            && !inside(mx, my, g.fieldX, g.fieldY, g.fieldW, 22)) {
            closeSearchOnly(searchState, state);
            return true;
        }
        boolean malilibAvailable = KeybindOverlayMaLiLibBridge.isAvailable(screen);
        int scopeCount = malilibAvailable ? 3 : 2;
        int scopeAreaW = Math.max(1, g.popupW - 20);
        int gap = scopeChipGap(scopeAreaW, scopeCount);
        int scopeW = scopeChipWidth(scopeAreaW, scopeCount, gap);
        String[] keys = malilibAvailable
            ? new String[] {"scopeNormal", "scopeSpecial", "scopeMaLiLib"}
            : new String[] {"scopeNormal", "scopeSpecial"};
        // Chips are 21 px tall here, matching drawCompactSearch; toggling resets the selection and
        // scroll and saves the scopes.
        for (int i = 0; i < scopeCount; i++) {
            if (inside(mx, my, g.popupX + 10 + i * (scopeW + gap), g.scopeY, scopeW, 21)) {
                setBool(searchState, keys[i], !boolField(searchState, keys[i], true));
                setInt(searchState, "selectedResult", 0);
                state.scrollTarget = 0f;
                state.scroll = 0f;
                saveV4Preferences(searchState);
                return true;
            }
        }
        // The result hit area starts one pixel below the separator and ends one pixel above the
        // popup bottom, the same view drawCompactSearch uses once fully open.
        int resultsY = g.resultY + 1;
        int viewH = Math.max(1, g.popupY + g.popupH - resultsY - 1);
        if (inside(mx, my, g.resultX, resultsY, g.resultW, viewH)) {
            List<?> results = results(screen, searchState);
            clampScroll(state, results.size(), viewH);
            // Same row arithmetic as the fullscreen handler, measured from the compact view's top.
            int row = (int)Math.floor(((my - (resultsY + RESULT_TOP_PAD)) + state.scroll) / ROW_H);
            if (row >= 0 && row < results.size()) {
                setInt(searchState, "selectedResult", row);
                navigate(screen, searchState, results.get(row));
                state.scrollTarget = 0f;
                state.scroll = 0f;
            }
            return true;
        }
        return true;
    }

    /**
     * Compact layout: the field moves from the resting bar to its place above the popup, while
     * the popup itself is always sized from its final position.
     */
    private static CompactGeometry compactGeometry(Object screen, float anim) throws Exception {
        // Field position and width are interpolated; the popup's x, y and width always come from
        // searchGeometry at 1, and its height from the screen height.
        float t = smooth01(anim);
        // The field animates from the resting search bar to its final place (searchGeometry at 1).
        LegacyGeometry resting = restingGeometry(screen);
        // searchGeometry at 1 gives the final field and popup places; restingGeometry gives the
        // bar's current on-screen place, which moves with the slide.
        LegacyGeometry legacy = legacyGeometry(screen, 1.0f);
        int screenH = screenH(screen);
        int finalX = legacy.popupX;
        int finalY = legacy.popupY;
        int finalW = legacy.popupW;
        int x = lerp(resting.fieldX, legacy.fieldX, t);
        int y = lerp(resting.fieldY, legacy.fieldY, t);
        int w = lerp(resting.fieldW, legacy.fieldW, t);

        // The popup fills the space below its top with a 14 px margin, kept between 120 and 286.
        // With screen height 480 and popup top 40 this gives 286; with height 200 it gives 146.
        int h = Math.max(120, Math.min(286, screenH - finalY - 14));
        int topContent = finalY + 10;
        // Chips sit 10 px into the popup and results 48 px in, so the result view is popupH - 48
        // tall.
        int resultsY = topContent + 38;
        int viewH = Math.max(1, finalY + h - resultsY);
        return new CompactGeometry(
            x, y, w,
            finalX, finalY, finalW, h,
            topContent, finalX + 10, resultsY,
            Math.max(1, finalW - 32), viewH
        );
    }

    private static void openSearch(Object screen, Object searchState, PolishState state) {
        // Opening the search closes the settings panel and its children.
        foldAndCloseSettings(screen);
        setBool(searchState, "searchFocused", true);
        setBool(searchState, "selectAll", false);
        state.scrollTarget = 0f;
        state.scroll = 0f;
        resetCaretBlink(state);
    }

    private static void closeSearchOnly(Object searchState, PolishState state) {
        // The query and caret are kept, so reopening shows the same text. Only scrollTarget is
        // zeroed, and beforeRender eases scroll back to the top.
        setBool(searchState, "searchFocused", false);
        setBool(searchState, "selectAll", false);
        state.scrollTarget = 0f;
    }

    private static void foldAndCloseSettings(Object screen) {
        // Children are folded before the panel flag is cleared, so no child popup stays open once
        // the panel is gone.
        if (boolScreenField(screen, "settingsPanelOpen", false)) {
            foldSettingsChildren(screen);
            setScreenBool(screen, "settingsPanelOpen", false);
        }
    }

    private static void clearQuery(Object searchState, PolishState state) {
        // Resets text, caret, selection and scroll together so nothing points past the now-empty
        // query.
        setString(searchState, "query", "");
        setInt(searchState, "caret", 0);
        setInt(searchState, "selectedResult", 0);
        setBool(searchState, "selectAll", false);
        state.scrollTarget = 0f;
        state.scroll = 0f;
        resetCaretBlink(state);
    }

    private static int caretForMouse(Object screen, String shown, double x) throws Exception {
        // Measures every prefix of the shown text and returns the boundary whose width is closest
        // to x, the offset from the text start. For widths 0, 6, 12, 18 and x 10 the distances are
        // 10, 4, 2, 8, so 2 is chosen; ties keep the earlier boundary. An empty slice gives 0.
        if (shown == null || shown.isEmpty()) {
            return 0;
        }
        int best = 0;
        double bestDistance = Double.MAX_VALUE;
        // One textWidth call per boundary, so the cost grows with the visible length, not the
        // whole query.
        for (int i = 0; i <= shown.length(); i++) {
            double distance = Math.abs(textWidth(screen, shown.substring(0, i)) - x);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = i;
            }
        }
        return best;
    }

    private static void drawSearchField(
        Object screen,
        Object graphics,
        Object searchState,
        int x,
        int y,
        int w,
        int h,
        Palette palette
    ) throws Exception {
        // Draws the placeholder or the visible slice of the query, with the selection tint, clear
        // mark and blinking caret, all vertically centred for 9 px glyphs.
        String query = stringField(searchState, "query", "");
        // For a 22 px field this puts text 7 px down: (22 - 9) / 2 is 6.5, rounded to 7.
        int textY = centeredPixelY(y, h, 9);
        int textX = x + 10;
        // 36 px are held back for the 10 px left inset and the clear mark on the right; at least
        // 12 px stay for text.
        int maxTextW = Math.max(12, w - 36);
        int caret = clamp(
            intField(searchState, "caret", query.length()), 0, query.length()
        );
        // The caret is clamped to the query length before slicing, so a stale caret cannot index
        // past the text.
        QuerySlice view = querySlice(screen, query, caret, maxTextW);
        boolean caretVisible = boolField(searchState, "searchFocused", false)
            && caretVisible(ps(screen));
        // With an empty query the caret sits just left of the placeholder text.
        if (query.isEmpty()) {
            drawText(screen, graphics, "Search Keybinds...", textX, textY, withAlpha(palette.muted, 0.96f), false);
            if (caretVisible) {
                fill(screen, graphics, textX - 2, textY, 1, 9, withAlpha(palette.text, 0.92f));
            }
        } else {
            // selectAll tints the visible text width plus 4 px, capped at the text area width.
            if (boolField(searchState, "selectAll", false)) {
                fill(screen, graphics, textX - 2, textY - 1,
                    Math.min(maxTextW, Math.max(2, textWidth(screen, view.shown))) + 4, 11,
                    withAlpha(palette.accentBorder, 0.20f));
            }
            drawText(screen, graphics, view.shown, textX, textY, withAlpha(palette.text, 1.0f), false);
            // The mark is 7 px square at the field's right edge; its click zone is wider, the last
            // 25 or 26 px depending on style.
            drawClearX(screen, graphics, x + w - 15, centeredPixelY(y, h, 7), withAlpha(palette.textSoft, 0.90f));
            if (caretVisible) {
                // Caret position inside the slice, clamped to the slice so a caret outside the
                // shown range sits at its nearest edge.
                int visibleCaret = Math.max(0, Math.min(
                    view.shown.length(),
                    caret - view.startIndex
                ));
                // The caret x is capped one pixel inside the text area so it never overlaps the
                // clear mark.
                int cx = textX + Math.min(maxTextW - 1,
                    textWidth(screen, view.shown.substring(0, visibleCaret)));
                fill(screen, graphics, cx, textY, 1, 9, withAlpha(palette.text, 0.92f));
            }
        }
    }

    private static void drawClearX(Object screen, Object graphics, int x, int y, int color) throws Exception {
        // Two 7-pixel diagonals, one running down-right and one down-left, form the X.
        for (int i = 0; i < 7; i++) {
            fill(screen, graphics, x + i, y + i, 1, 1, color);
            fill(screen, graphics, x + 6 - i, y + i, 1, 1, color);
        }
    }

    private static QuerySlice querySlice(
        Object screen,
        String query,
        int caret,
        int maxWidth
    ) throws Exception {
        // Asks KeybindOverlayV4Ui.queryView for the visible slice and where it starts in the
        // query; when that lookup or call fails, the query is trimmed with an ellipsis from index
        // 0 instead.
        if (query == null || query.isEmpty()) {
            return new QuerySlice("", 0);
        }
        try {
            // Located by exact signature each call; the returned record is read through its shown
            // and startIndex accessors.
            Method queryView = method(
                "queryView", Object.class, String.class, int.class, int.class
            );
            Object record = queryView.invoke(null, screen, query, caret, maxWidth);
            Method value = record.getClass().getDeclaredMethod("shown");
            value.setAccessible(true);
            Method start = record.getClass().getDeclaredMethod("startIndex");
            start.setAccessible(true);
            return new QuerySlice(String.valueOf(value.invoke(record)),
                ((Number)start.invoke(record)).intValue());
        } catch (Throwable ignored) {
            // Fall back to the query trimmed to the available width.
            return new QuerySlice(trimToWidth(screen, query, maxWidth), 0);
        }
    }

    private static void drawFullscreenSearch(
        Object screen,
        Object graphics,
        int mouseX,
        int mouseY,
        Object searchState,
        PolishState state,
        float anim
    ) throws Exception {
        // Panel and field both grow from the resting bar's rectangle to their final fullscreen
        // rectangles as t rises, so the search appears to expand out of the bar.
        float t = smooth01(anim);
        FullGeometry g = geometry(screen, searchState);
        Palette palette = palette(screen);
        LegacyGeometry resting = restingGeometry(screen);

        // The panel grows out of the resting bar while its fill fades in.
        int x = lerp(resting.fieldX, g.panelX, t);
        int y = lerp(resting.fieldY, g.panelY, t);
        int w = lerp(resting.fieldW, g.panelW, t);
        // Height grows from the 22 px bar to the full panel; the corner radius grows from 7 to 12.
        int h = lerp(22, g.panelH, t);

        drawPanel(screen, graphics, x, y, w, h,
            withAlpha(palette.panelDark, 0.985f * (0.18f + 0.82f * t)),
            withAlpha(palette.accentBorder, 0.35f + 0.65f * t), Math.max(7, Math.round(12 * t)));
        // The field follows the same interpolation toward its own final rectangle inside the
        // panel.
        int searchX = lerp(resting.fieldX, g.searchX, t);
        int searchY = lerp(resting.fieldY, g.searchY, t);
        int searchW = lerp(resting.fieldW, g.searchW, t);
        int searchH = lerp(22, g.searchH, t);
        drawPanel(screen, graphics, searchX, searchY, searchW, searchH,
            withAlpha(lerpColor(palette.panelDark, palette.buttonHover, t), 0.98f),
            withAlpha(palette.accentBorder, 0.72f + 0.28f * t), 8);
        drawSearchField(screen, graphics, searchState, searchX, searchY, searchW, searchH, palette);
        if (t <= 0.02f) {
            return;
        }

        int contentBottom = y + h - 1;
        // Chips start 7 px low and fade over 24 px of panel growth, a little slower than the
        // compact popup.
        int scopeY = g.scopeY + Math.round((1f - t) * 7f);
        boolean malilibAvailable = KeybindOverlayMaLiLibBridge.isAvailable(screen);
        int scopeCount = malilibAvailable ? 3 : 2;
        int scopeGap = scopeChipGap(g.innerW, scopeCount);
        int scopeW = scopeChipWidth(g.innerW, scopeCount, scopeGap);
        String[] labels = malilibAvailable
            ? new String[] {"Normal", "Special", "MaLiLib"}
            : new String[] {"Normal", "Special"};
        String[] keys = malilibAvailable ? new String[] {
                "scopeNormal", "scopeSpecial", "scopeMaLiLib"
            } : new String[] {"scopeNormal", "scopeSpecial"};
        // contentBottom is the animated panel's bottom edge, so chips appear only once the growing
        // panel reaches them.
        float scopeAlpha = clamp01((contentBottom - scopeY) / 24f) * t;
        if (scopeAlpha > 0.01f) {
            for (int i = 0; i < scopeCount; i++) {
                drawScopeChip(screen, graphics, g.innerX + i * (scopeW + scopeGap), scopeY,
                    scopeW, 22, scopeLabel(labels[i], scopeW),
                    boolField(searchState, keys[i], true),
                    inside(mouseX, mouseY, g.innerX + i * (scopeW + scopeGap), scopeY, scopeW, 22),
                    palette, scopeAlpha);
            }
        }

        String query = stringField(searchState, "query", "");
        List<?> results = results(screen, searchState);
        String q = normalize(query);
        // Results share the 7 px slide and fade over 32 px.
        int resultsY = g.resultY + Math.round((1f - t) * 7f);
        if (contentBottom <= resultsY) {
            return;
        }
        float contentAlpha = clamp01((contentBottom - resultsY) / 32f) * t;
        fill(screen, graphics, g.resultX, resultsY, Math.max(1, g.resultW), 1,
            withAlpha(palette.accentBorder, 0.52f * contentAlpha));

        if (!query.isBlank()) {
            String count = results.size() + (results.size() == 1 ? " result" : " results");
            int countW = textWidth(screen, count);
            // The count is right-aligned to the result column.
            drawText(screen, graphics, count, g.resultX + g.resultW - countW, resultsY - 13,
                withAlpha(palette.muted, contentAlpha), false);
        }

        int viewY = resultsY + 1; // leave room below the separator
        // The view ends at the earlier of the final panel bottom and the animated content bottom,
        // so rows never draw past the growing panel.
        int viewH = Math.max(1, Math.min(
            g.panelY + g.panelH, contentBottom + 1) - viewY);
        if (query.isBlank()) {
            drawCentered(screen, graphics, "Type to search keybinds",
                g.resultX, viewY, g.resultW, viewH, withAlpha(palette.muted, contentAlpha));
            return;
        }
        if (!boolField(searchState, "scopeNormal", true)
            && !boolField(searchState, "scopeSpecial", true)
            && !(malilibAvailable && boolField(searchState, "scopeMaLiLib", true))) {
            drawCentered(screen, graphics, "Select a search scope",
                g.resultX, viewY, g.resultW, viewH, withAlpha(palette.muted, contentAlpha));
            return;
        }
        if (results.isEmpty()) {
            drawCentered(screen, graphics, "No matching keybinds",
                g.resultX, viewY, g.resultW, viewH, withAlpha(palette.muted, contentAlpha));
            return;
        }

        // Same clamping, culling and row placement as the compact popup, on the fullscreen view.
        clampScroll(state, results.size(), viewH);
        int selected = clamp(
            intField(searchState, "selectedResult", 0), 0, results.size() - 1
        );
        setInt(searchState, "selectedResult", selected);

        boolean clipped = false;
        try {
            if (graphics instanceof class_332 drawContext) {
                KeybindOverlayClip.enable(drawContext, g.resultX, viewY, g.resultW, viewH);
                clipped = true;
            }
            // Culls to visible rows plus one margin row each side.
            int first = Math.max(0, (int)Math.floor(state.scroll / ROW_H) - 1);
            int last = Math.min(results.size() - 1,
                (int)Math.ceil((state.scroll + viewH) / ROW_H) + 1);
            for (int i = first; i <= last; i++) {
                int rowY = viewY + RESULT_TOP_PAD + Math.round(i * ROW_H - state.scroll);
                drawResult(screen, graphics, results.get(i), i == selected, mouseX, mouseY,
                    g.resultX, rowY, g.resultW, ROW_H - 3, palette,
                    contentAlpha, q);
            }
        } finally {
            if (clipped) {
                KeybindOverlayClip.disable((class_332)graphics);
            }
        }

        float max = maxScroll(results.size(), viewH);
        // The fullscreen geometry supplies the scrollbar's x through panelX and panelW.
        if (max > 0.5f) {
            drawScrollbar(screen, graphics, g, state.scroll, max, palette, contentAlpha, viewY, viewH);
        }
    }

    private static void drawResult(
        Object screen,
        Object graphics,
        Object result,
        boolean selected,
        int mouseX,
        int mouseY,
        int x,
        int y,
        int w,
        int h,
        Palette palette,
        float alpha,
        String normalizedQuery
    ) throws Exception {
        // Draws one result card. Selected cards use KeybindOverlayQol's secondary colour as fill;
        // hover raises the alpha of fill and border in both states.
        boolean hover = inside(mouseX, mouseY, x, y, w, h);
        // Border alpha reaches full only for a selected row under the pointer.
        drawPanel(screen, graphics, x, y, w, h,
            selected
                ? withAlpha(KeybindOverlayQol.secondaryColor(screen), (hover ? 0.58f : 0.38f) * alpha)
                : hover ? withAlpha(palette.buttonHover, 0.78f * alpha)
                    : withAlpha(palette.button, 0.54f * alpha),
            selected
                ? withAlpha(palette.accentBorder, (hover ? 1.0f : 0.95f) * alpha)
                : withAlpha(hover ? palette.accentBorder : palette.border, (hover ? 0.72f : 0.55f) * alpha),
            7);

        String action = resultString(result, "actionName");
        String source = resultString(result, "source");
        String keyPart = resultString(result, "displayKey");
        // The action name gets everything except about 145 px kept for the key text, never less
        // than 50 px.
        String primary = trimToWidth(screen, action, Math.max(50, w - 145));
        // Each label gets an underline drawn before the text and a tint drawn after it, so the
        // tint lies over the glyphs and the underline beneath them.
        drawMatchUnderline(screen, graphics, primary, normalizedQuery, x + 10, y + 6,
            palette.accentBorder, alpha);
        drawText(screen, graphics, primary, x + 10, y + 6, withAlpha(palette.text, alpha), false);
        drawMatchTint(screen, graphics, primary, normalizedQuery, x + 10, y + 6,
            palette.accentBorder, alpha);

        String sourceText = trimToWidth(screen, source, 90);
        if (!source.isBlank()) {
            drawMatchUnderline(screen, graphics, sourceText, normalizedQuery, x + 10, y + 17,
                palette.accentBorder, alpha);
            drawText(screen, graphics, sourceText, x + 10, y + 17,
                withAlpha(palette.muted, 0.90f * alpha), false);
            drawMatchTint(screen, graphics, sourceText, normalizedQuery, x + 10, y + 17,
                palette.accentBorder, alpha);
        }
        // The key label is right-aligned 10 px from the card edge and limited to 118 px; a blank
        // key label draws nothing.
        if (!keyPart.isBlank()) {
            String key = trimToWidth(screen, keyPart, 118);
            int keyW = textWidth(screen, key);
            drawMatchUnderline(screen, graphics, key, normalizedQuery, x + w - keyW - 10, y + 10,
                palette.accentBorder, alpha);
            drawText(screen, graphics, key, x + w - keyW - 10, y + 10,
                withAlpha(palette.textSoft, alpha), false);
            drawMatchTint(screen, graphics, key, normalizedQuery, x + w - keyW - 10, y + 10,
                palette.accentBorder, alpha);
        }
    }

    /**
     * Lets forEachMatch's painters throw the exceptions of the reflective fill call.
     */
    @FunctionalInterface
    private interface MatchPainter {
        void paint(int xOffset, int width) throws Exception;
    }

    private static void drawMatchUnderline(
        Object screen,
        Object graphics,
        String text,
        String normalizedQuery,
        int x,
        int y,
        int accent,
        float alpha
    ) throws Exception {
        // A 1 px line at y + 8, just under the 9 px glyphs, for each match.
        forEachMatch(screen, text, normalizedQuery, (offset, width) -> fill(
            screen, graphics, x + offset, y + 8, width, 1, withAlpha(accent, 0.94f * alpha)
        ));
    }

    private static void drawMatchTint(
        Object screen,
        Object graphics,
        String text,
        String normalizedQuery,
        int x,
        int y,
        int accent,
        float alpha
    ) throws Exception {
        // A 9 px box at 10 percent of the accent's alpha over each match.
        forEachMatch(screen, text, normalizedQuery, (offset, width) -> fill(
            screen, graphics, x + offset, y, width, 9, withAlpha(accent, 0.10f * alpha)
        ));
    }

    private static void forEachMatch(
        Object screen,
        String text,
        String normalizedQuery,
        MatchPainter painter
    ) throws Exception {
        // Paints each occurrence of each whitespace-separated query token in the text,
        // case-insensitively. For "Toggle Sprint" and query "t spr", token "t" hits offsets 0 and
        // 12 and "spr" hits offset 7, giving three boxes. The text is the trimmed label, so only
        // visible characters can match.
        if (normalizedQuery == null || normalizedQuery.isBlank() || text == null || text.isBlank()) {
            return;
        }
        String lower = text.toLowerCase();
        // Tokens come from the normalized query; an empty or blank query or text paints nothing.
        for (String token : normalizedQuery.toLowerCase().trim().split("\\s+")) {
            if (token.isBlank()) {
                continue;
            }
            int start = 0;
            while (start < lower.length()) {
                int index = lower.indexOf(token, start);
                if (index < 0) {
                    break;
                }
                // The end is capped at the text length; x and width are measured from the original
                // text so they line up with the drawn glyphs.
                int end = Math.min(text.length(), index + token.length());
                int x = textWidth(screen, text.substring(0, index));
                int width = Math.max(2, textWidth(screen, text.substring(index, end)));
                painter.paint(x, width);
                // The search restarts after the match, so occurrences of one token do not overlap,
                // and the index always advances.
                start = Math.max(end, index + 1);
            }
        }
    }

    private static void drawScopeChip(
        Object screen,
        Object graphics,
        int x,
        int y,
        int w,
        int h,
        String label,
        boolean selected,
        boolean hover,
        Palette palette,
        float alpha
    ) throws Exception {
        // Chips narrower than 58 px move the checkbox from 9 to 5 px in and the label from 24 to
        // 18 px.
        drawPanel(screen, graphics, x, y, w, h,
            selected ? withAlpha(KeybindOverlayQol.secondaryColor(screen), 0.44f * alpha)
                : withAlpha(hover ? palette.buttonHover : palette.button, 0.74f * alpha),
            selected ? withAlpha(palette.accentBorder, 0.92f * alpha)
                : withAlpha(palette.border, 0.62f * alpha), 7);
        // The box is a 9 px square outline built from four 1 px lines.
        int boxX = x + (w < 58 ? 5 : 9);
        int boxY = y + 6;
        int boxColor = withAlpha(selected ? palette.accentBorder : palette.textSoft, 0.90f * alpha);
        fill(screen, graphics, boxX, boxY, 9, 1, boxColor);
        fill(screen, graphics, boxX, boxY + 8, 9, 1, boxColor);
        fill(screen, graphics, boxX, boxY, 1, 9, boxColor);
        fill(screen, graphics, boxX + 8, boxY, 1, 9, boxColor);
        // The check is drawn inside the outline only for enabled scopes.
        if (selected) {
            drawCheck(screen, graphics, boxX + 1, boxY + 1, withAlpha(palette.accentBorder, alpha));
        }
        drawText(screen, graphics, label, x + (w < 58 ? 18 : 24), y + 7,
            withAlpha(selected ? palette.text : palette.textSoft, alpha), false);
    }

    private static void drawCheck(Object screen, Object graphics, int x, int y, int color) throws Exception {
        // Seven 1-by-2 pixel columns, falling then rising, form the check mark.
        fill(screen, graphics, x, y + 3, 1, 2, color);
        fill(screen, graphics, x + 1, y + 4, 1, 2, color);
        fill(screen, graphics, x + 2, y + 5, 1, 2, color);
        fill(screen, graphics, x + 3, y + 4, 1, 2, color);
        fill(screen, graphics, x + 4, y + 3, 1, 2, color);
        fill(screen, graphics, x + 5, y + 2, 1, 2, color);
        fill(screen, graphics, x + 6, y + 1, 1, 2, color);
    }

    private static void drawInvertedTab(
        Object screen,
        Object graphics,
        int x,
        int y,
        int w,
        int h,
        String label,
        boolean selected,
        boolean hover,
        float alpha
    ) throws Exception {
        // Selected tabs use the secondary colour; unselected ones use buttonHover under the
        // pointer, otherwise the opaque theme base colour.
        Palette palette = palette(screen);
        int fill = selected
            ? withAlpha(KeybindOverlayQol.secondaryColor(screen), alpha)
            : withAlpha(hover ? palette.buttonHover : themeBaseColor(screen), alpha);
        int border = selected
            ? withAlpha(palette.accentBorder, 0.96f * alpha)
            : withAlpha(hover ? palette.accentBorder : palette.border, 0.82f * alpha);
        int text = withAlpha(selected ? palette.text : palette.textSoft, alpha);
        drawPanel(screen, graphics, x, y, w, h, fill, border, 7);
        // The label is centred in the tab but stays at least 5 px from the left edge when it is
        // too wide.
        drawText(screen, graphics, label,
            x + Math.max(5, (w - textWidth(screen, label)) / 2),
            centeredPixelY(y, h, 9), text, false);
    }

    private static void drawScrollbar(
        Object screen,
        Object graphics,
        FullGeometry g,
        float scroll,
        float max,
        Palette palette,
        float alpha
    ) throws Exception {
        drawScrollbar(screen, graphics, g, scroll, max, palette, alpha, g.resultY, g.resultH);
    }

    private static void drawScrollbar(
        Object screen,
        Object graphics,
        FullGeometry g,
        float scroll,
        float max,
        Palette palette,
        float alpha,
        int viewY,
        int viewH
    ) throws Exception {
        // The track sits 7 px inside the panel's right edge, 4 px below the view top, and is at
        // least 8 px tall.
        int x = g.panelX + g.panelW - 7;
        int y = viewY + 4;
        int h = Math.max(8, viewH - 8);
        // Thumb height is the view's share of the content, at least 18 px. With viewH 200 and max
        // 100 the track is 192 and the ratio 200 / 300, giving a 128 px thumb.
        int thumbH = Math.max(18, Math.round(h * ((float)viewH / Math.max(viewH + 1, (int)Math.ceil(max + viewH)))));
        // The thumb moves through the free track in proportion to scroll / max; with the numbers
        // above and scroll 50 it sits 32 px down.
        int thumbY = y + Math.round(Math.max(1, h - thumbH) * (scroll / max));
        fill(screen, graphics, x, y, 2, h, withAlpha(palette.border, 0.38f * alpha));
        fill(screen, graphics, x, thumbY, 2, thumbH,
            withAlpha(palette.accentBorder, 0.88f * alpha));
    }

    /**
     * Only scrollTarget moves, so the list eases toward the selection. Selected 8 (top 240, bottom
     * 277 with the top padding) with viewH 200 and target 0 gives target 77.
     */
    private static void ensureSelectedVisible(
        Object screen,
        Object searchState,
        PolishState state
    ) throws Exception {
        // View height comes from the active style's geometry, since the compact and fullscreen
        // result areas differ.
        List<?> results = results(screen, searchState);
        if (results.isEmpty()) {
            return;
        }
        int viewH;
        if (state.fullscreen) {
            viewH = geometry(screen, searchState).resultH;
        } else {
            viewH = compactGeometry(screen, floatField(searchState, "searchAnim", 1f)).resultH;
        }
        int selected = clamp(
            intField(searchState, "selectedResult", 0), 0, results.size() - 1
        );
        // The top check uses the unpadded row top and the bottom check adds RESULT_TOP_PAD, so
        // scrolling up stops at the row's top and scrolling down reveals its padded bottom.
        float itemTop = selected * ROW_H;
        float itemBottom = RESULT_TOP_PAD + itemTop + ROW_H;
        if (itemTop < state.scrollTarget) {
            state.scrollTarget = itemTop;
        } else if (itemBottom > state.scrollTarget + viewH) {
            state.scrollTarget = itemBottom - viewH;
        }
        clampScroll(state, results.size(), viewH);
    }

    // ------------------------------------------------------------------
    // Geometry
    // ------------------------------------------------------------------

    private record FullGeometry(
        int panelX,
        int panelY,
        int panelW,
        int panelH,
        int innerX,
        int innerW,
        int searchX,
        int searchY,
        int searchW,
        int searchH,
        int scopeY,
        int resultX,
        int resultY,
        int resultW,
        int resultH
    ) {}

    /**
     * Fullscreen layout from the screen size. At 854 by 480 the margin is 20, the panel 814 by
     * 440, the padding 16, the field 28 tall at y 34, chips at y 72, and results from y 110 with a
     * height of 350 and width 770.
     */
    private static FullGeometry geometry(Object screen, Object searchState) {
        int screenW = Math.max(1, screenW(screen));
        int screenH = Math.max(1, screenH(screen));
        // The margin is one twenty-fourth of the smaller screen side, between 4 and 22 px.
        int margin = clamp(Math.min(screenW, screenH) / 24, 4, 22);
        int panelX = margin;
        int panelY = margin;
        int panelW = Math.max(1, screenW - margin * 2);
        int panelH = Math.max(1, screenH - margin * 2);
        // Padding is one fifteenth of the smaller panel side, between 6 and 16 px.
        int padding = clamp(Math.min(panelW, panelH) / 15, 6, 16);
        // On very narrow panels padding is capped at half the width so innerW stays at least 1.
        padding = Math.min(padding, Math.max(0, (panelW - 1) / 2));
        int innerX = panelX + padding;
        int innerW = Math.max(1, panelW - padding * 2);

        // The field is a sixth of the panel height, between 22 and 28 px.
        int searchH = clamp(panelH / 6, 22, 28);
        int searchW = innerW;
        int searchX = innerX;
        int searchY = panelY + Math.min(14, padding);

        // The gap under the field scales with panel height, between 4 and 10 px.
        int scopeY = searchY + searchH + clamp(panelH / 28, 4, 10);
        int panelBottom = panelY + panelH;
        // Results normally start 38 px below the chips; on small panels resultY is held to at most
        // one pixel above the bottom, so resultH is always at least 1.
        int resultY = Math.min(scopeY + 38, Math.max(searchY + searchH + 1, panelBottom - 1));
        int resultX = innerX;
        int resultW = Math.max(1, innerW - 12);
        int resultH = Math.max(1, panelBottom - resultY);
        return new FullGeometry(panelX, panelY, panelW, panelH,
            innerX, innerW, searchX, searchY, searchW, searchH,
            scopeY, resultX, resultY, resultW, resultH);
    }

    private static int scopeChipGap(int width, int count) {
        // A single chip needs no gap; otherwise 4 px below 210 px of width and 8 px above.
        if (count <= 1) {
            return 0;
        }
        return width < 210 ? 4 : 8;
    }

    private static int scopeChipWidth(int width, int count, int gap) {
        // Splits the width left after the gaps evenly, at least 1 px. For 782 px, three chips and
        // an 8 px gap each chip is 254 px.
        return count <= 0 ? Math.max(1, width) : Math.max(1, (width - gap * (count - 1)) / count);
    }

    private static String scopeLabel(String full, int chipW) {
        // 62 px and wider keep the full label; 46 to 61 px use a four-letter form; narrower chips
        // use an initial. Labels other than the three known ones are returned unchanged.
        if (chipW >= 62) {
            return full;
        }
        if (chipW >= 46) {
            if ("Normal".equals(full)) return "Norm";
            if ("Special".equals(full)) return "Spec";
            if ("MaLiLib".equals(full)) return "MaLi";
        }
        if ("Normal".equals(full)) return "N";
        if ("Special".equals(full)) return "S";
        if ("MaLiLib".equals(full)) return "M";
        return full;
    }

    /**
     * Field and popup coordinates copied out of the record returned by
     * KeybindOverlayV4Ui.searchGeometry.
     */
    private record LegacyGeometry(int fieldX, int fieldY, int fieldW, int popupX, int popupY, int popupW) {}
    /**
     * shown is the visible part of the query and startIndex its first character's index in the
     * full query.
     */
    private record QuerySlice(String shown, int startIndex) {}

    /**
     * Compact layout: the field's animated rectangle, the popup's fixed rectangle, the chip row's
     * y and the result view.
     */
    private record CompactGeometry(
        int fieldX,
        int fieldY,
        int fieldW,
        int popupX,
        int popupY,
        int popupW,
        int popupH,
        int scopeY,
        int resultX,
        int resultY,
        int resultW,
        int resultH
    ) {}

    /**
     * Colours read from the screen palette record; palette() builds a new copy on each call, so it
     * reflects palette changes.
     */
    private record Palette(
        int text,
        int textSoft,
        int muted,
        int panelDark,
        int button,
        int buttonHover,
        int border,
        int accentBorder
    ) {}

    private static LegacyGeometry legacyGeometry(Object screen, float anim) throws Exception {
        // anim 0 gives the resting field position and 1 the final one; the values are read through
        // the record's accessors.
        Method geometry = method("searchGeometry", Object.class, float.class);
        Object record = geometry.invoke(null, screen, anim);
        return new LegacyGeometry(
            recordInt(record, "fieldX"),
            recordInt(record, "fieldY"),
            recordInt(record, "fieldW"),
            recordInt(record, "popupX"),
            recordInt(record, "popupY"),
            recordInt(record, "popupW")
        );
    }

    // ------------------------------------------------------------------
    // Reflective access to KeybindOverlayV4Ui
    // ------------------------------------------------------------------

    private static Object state(Object screen) throws Exception {
        // Looked up by exact signature on each call; a missing method throws, which sends callers
        // to their fallbacks.
        return method("state", Object.class).invoke(null, screen);
    }

    private static List<?> results(Object screen, Object searchState) throws Exception {
        // Picks the two-argument searchResults by name and count; the result is used as a list of
        // result records.
        return (List<?>)methodByName("searchResults", 2).invoke(null, screen, searchState);
    }

    private static void navigate(Object screen, Object searchState, Object result) throws Exception {
        // Navigation and the target highlight always go together here.
        methodByName("navigate", 3).invoke(null, screen, searchState, result);
        beginSearchTarget(screen, result);
    }

    private static void saveV4Preferences(Object searchState) {
        // A failed save is ignored; the in-memory toggle still applies.
        try {
            methodByName("savePreferences", 1).invoke(null, searchState);
        } catch (Throwable ignored) {
        }
    }

    private static Palette palette(Object screen) throws Exception {
        // Reads eight colours by accessor name from the palette record.
        Object record = method("palette", Object.class).invoke(null, screen);
        return new Palette(
            recordInt(record, "text"),
            recordInt(record, "textSoft"),
            recordInt(record, "muted"),
            recordInt(record, "panelDark"),
            recordInt(record, "button"),
            recordInt(record, "buttonHover"),
            recordInt(record, "border"),
            recordInt(record, "accentBorder")
        );
    }

    private static void drawPanel(
        Object screen,
        Object graphics,
        int x,
        int y,
        int w,
        int h,
        int fill,
        int border,
        int radius
    ) throws Exception {
        // Thin bridge to KeybindOverlayV4Ui's drawPanel, found by name and count on each call.
        methodByName("drawPanel", 9).invoke(
            null, screen, graphics, x, y, w, h, fill, border, radius
        );
    }

    private static void drawText(
        Object screen,
        Object graphics,
        String text,
        int x,
        int y,
        int color,
        boolean shadow
    ) throws Exception {
        // Same pattern for drawText, passing the shadow flag through.
        methodByName("drawText", 7).invoke(
            null, screen, graphics, text, x, y, color, shadow
        );
    }

    /** Draws text scaled by {@code scale} around the origin of the matrix stack. */
    private static void drawTextScaled(
        Object screen,
        Object graphics,
        String text,
        int x,
        int y,
        int color,
        float scale
    ) throws Exception {
        // A zero or negative scale draws nothing. Coordinates are divided by the scale so the text
        // lands at x, y after scaling: x 100 at scale 0.72 becomes 139, which scales back to about
        // 100.
        if (scale <= 0.0f) {
            return;
        }
        Object matrices = invoke(graphics, "method_51448");
        Method push = matrices.getClass().getMethod("pushMatrix");
        Method pop = matrices.getClass().getMethod("popMatrix");
        Method applyScale = matrices.getClass().getMethod("scale", float.class, float.class);
        push.invoke(matrices);
        try {
            applyScale.invoke(matrices, scale, scale);
            // The matrix is popped in finally so a failing draw does not leave the scale applied.
            drawText(screen, graphics, text, Math.round(x / scale), Math.round(y / scale), color, false);
        } finally {
            pop.invoke(matrices);
        }
    }

    private static void fill(
        Object screen,
        Object graphics,
        int x,
        int y,
        int w,
        int h,
        int color
    ) throws Exception {
        // Thin bridge to KeybindOverlayV4Ui's fill.
        methodByName("fill", 7).invoke(
            null, screen, graphics, x, y, w, h, color
        );
    }

    private static int textWidth(Object screen, String text) throws Exception {
        // Exact-signature bridge to KeybindOverlayV4Ui's textWidth, used for all measuring in this
        // class.
        return ((Number)method("textWidth", Object.class, String.class).invoke(null, screen, text)).intValue();
    }

    private static int themeBaseColor(Object screen) {
        // The screen's theme colour forced opaque, with a fixed fallback when the field is
        // missing.
        return 0xff000000 | (intScreenField(
            screen, "customThemeColor", 0x151a24
        ) & 0x00ffffff);
    }

    private static void drawCentered(
        Object screen, Object graphics, String text, int x, int y, int w, int h, int color
    ) throws Exception {
        // Centres horizontally by measured width and vertically for 9 px glyphs; oversized text
        // starts at the box edge.
        drawText(screen, graphics, text,
            x + Math.max(0, (w - textWidth(screen, text)) / 2),
            y + Math.max(0, (h - 9) / 2), color, false);
    }

    private static String trimToWidth(Object screen, String text, int width) throws Exception {
        // Returns the text unchanged when it fits, otherwise the longest prefix that fits with
        // "..." after it. With 6 px characters, a 9 px suffix and width 40, the prefix may take 31
        // px, so 5 characters are kept.
        if (text == null) {
            return "";
        }
        if (textWidth(screen, text) <= width) {
            return text;
        }
        String suffix = "...";
        int suffixW = textWidth(screen, suffix);
        // If the ellipsis alone does not fit, nothing is drawn.
        if (suffixW >= width) {
            return "";
        }
        int lo = 0;
        int hi = text.length();
        while (lo < hi) {
            // Rounding mid upward makes lo = mid always move, so the binary search ends.
            int mid = (lo + hi + 1) >>> 1;
            if (textWidth(screen, text.substring(0, mid)) + suffixW <= width) {
                lo = mid;
            } else {
                hi = mid - 1;
            }
        }
        return text.substring(0, lo) + suffix;
    }

    private static void drawSettingChoice(
        Object screen,
        Object graphics,
        int x,
        int y,
        int w,
        int h,
        String label,
        boolean selected,
        boolean hover,
        Palette palette
    ) throws Exception {
        // Selected choices invert the usual look: an accent fill with panelDark text and a
        // button-coloured border.
        int fill = selected
            ? withAlpha(palette.accentBorder, 0.96f)
            : withAlpha(hover ? palette.buttonHover : palette.button, 0.96f);
        int border = selected
            ? withAlpha(palette.button, 0.96f)
            : withAlpha(palette.accentBorder, 0.68f);
        int text = selected
            ? withAlpha(palette.panelDark, 1.0f)
            : withAlpha(palette.textSoft, 1.0f);
        drawPanel(screen, graphics, x, y, w, h, fill, border, 7);
        drawText(screen, graphics, label, x + Math.max(4, (w - textWidth(screen, label)) / 2), y + 7, text, false);
    }

    // ------------------------------------------------------------------
    // Settings layers
    // ------------------------------------------------------------------

    private static boolean closeTopSettingsLayer(Object screen) {
        // Closes one layer per Escape, outermost child first: theme panel, then sub-panel, then
        // the settings panel. Returns true only when it closed something.
        try {
            Object qol = qolState(screen);
            // HEX editing handles Escape itself.
            if (boolField(qol, "hexEditing", false)
                || boolScreenField(screen, "hexSubmenuOpen", false)
                || intScreenField(screen, "hexEditingTarget", 0) != 0) {
                return false;
            }
            // The theme panel closes on its own, leaving the Appearance sub-panel open.
            if (boolField(qol, "themeOpen", false)) {
                setBool(qol, "themeOpen", false);
                setScreenBool(screen, "themeSubmenuOpen", false);
                return true;
            }
            // Leaving a sub-panel also clears the theme flags, since the theme panel lives inside
            // Appearance.
            if (intField(qol, "rootCategory", 0) != 0) {
                setInt(qol, "rootCategory", 0);
                setBool(qol, "themeOpen", false);
                setScreenBool(screen, "themeSubmenuOpen", false);
                return true;
            }
            // With no settings open, Escape is left to the legacy handler.
            if (!boolScreenField(screen, "settingsPanelOpen", false)) {
                return false;
            }
            setInt(qol, "rootCategory", 0);
            setBool(qol, "themeOpen", false);
            setScreenBool(screen, "themeSubmenuOpen", false);
            setScreenBool(screen, "settingsPanelOpen", false);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean anyAuxLayerOpen(Object screen) {
        // True when any layer above the keyboard is open or still animating, including a search
        // above 0.02.
        try {
            Object searchState = state(screen);
            Object qol = qolState(screen);
            return boolField(searchState, "searchFocused", false)
                || floatField(searchState, "searchAnim", 0f) > 0.02f
                || boolField(qol, "hexEditing", false)
                || boolField(qol, "themeOpen", false)
                || intField(qol, "rootCategory", 0) != 0
                || boolScreenField(screen, "settingsPanelOpen", false)
                || boolScreenField(screen, "hexSubmenuOpen", false)
                || intScreenField(screen, "hexEditingTarget", 0) != 0;
        } catch (Throwable ignored) {
            // If the state lookups fail, only the screen's own settings flag is consulted.
            return boolScreenField(screen, "settingsPanelOpen", false);
        }
    }

    private static void foldSettingsChildren(Object screen) {
        // Resets the settings state's sub-panel, theme, HEX and slider values; failures there are
        // ignored.
        try {
            Object qol = qolState(screen);
            setInt(qol, "rootCategory", 0);
            setBool(qol, "themeOpen", false);
            setBool(qol, "hexEditing", false);
            setBool(qol, "selectAll", false);
            setInt(qol, "activeSlider", 0);
        } catch (Throwable ignored) {
        }
        // Screen-side flags are reset even when the settings state could not be reached; -1 here
        // marks no RGB channel being edited.
        setScreenBool(screen, "themeSubmenuOpen", false);
        setScreenBool(screen, "hexSubmenuOpen", false);
        setScreenInt(screen, "hexEditingTarget", 0);
        setScreenInt(screen, "rgbEditingChannel", -1);
        setScreenBool(screen, "colorPickerDragging", false);
        setScreenBool(screen, "roundingSliderDragging", false);
    }

    private static void closeAllAuxLayers(Object screen) {
        // Unfocuses the search, keeping its query, then folds every settings layer including the
        // panel itself.
        try {
            Object searchState = state(screen);
            setBool(searchState, "searchFocused", false);
            setBool(searchState, "selectAll", false);
        } catch (Throwable ignored) {
        }
        try {
            Object qol = qolState(screen);
            setBool(qol, "hexEditing", false);
            setBool(qol, "selectAll", false);
            setBool(qol, "themeOpen", false);
            setInt(qol, "rootCategory", 0);
            setInt(qol, "activeSlider", 0);
        } catch (Throwable ignored) {
        }
        // The screen flags are cleared outside the try blocks, so they are reset whatever failed
        // above.
        setScreenBool(screen, "settingsPanelOpen", false);
        setScreenBool(screen, "themeSubmenuOpen", false);
        setScreenBool(screen, "hexSubmenuOpen", false);
        setScreenInt(screen, "hexEditingTarget", 0);
        setScreenInt(screen, "rgbEditingChannel", -1);
        setScreenBool(screen, "colorPickerDragging", false);
        setScreenBool(screen, "roundingSliderDragging", false);
    }

    public static void stabilityTick(Object screen) {
        // Lets the pending close progress on ticks even when no frame is rendered.
        if (screen == null) {
            return;
        }
        PolishState state = ps(screen);
        if (state.pendingFullClose) {
            continuePendingFullClose(screen, state, System.nanoTime());
        }
    }

    private static void continuePendingFullClose(Object screen, PolishState state, long now) {
        if (!state.pendingFullClose) {
            return;
        }
        // A missing searchAnim counts as closed, so only the time checks remain.
        float anim = 0f;
        try {
            anim = floatField(state(screen), "searchAnim", 0f);
        } catch (Throwable ignored) {
        }
        // Waits while the search is still above 0.035, up to 420 ms, and always at least 90 ms:
        // anim 0.5 at 200 ms waits, at 430 ms it closes; anim 0 at 50 ms waits until 90 ms.
        long elapsed = now - state.pendingCloseSince;
        // Wait for the search to fold away (at most 420 ms) and at least 90 ms.
        if (anim > 0.035f && elapsed < 420_000_000L) {
            return;
        }
        if (elapsed < 90_000_000L) {
            return;
        }
        // The flag is cleared before the close call so a re-entrant request cannot close twice.
        state.pendingFullClose = false;
        invokeScreenLegacyClose(screen);
    }

    private static void invokeScreenLegacyClose(Object screen) {
        // Looks only at the screen's own declared methods; if the method is missing the close is
        // silently skipped.
        try {
            Method close = screen.getClass().getDeclaredMethod("requestAnimatedClose$legacy");
            close.setAccessible(true);
            close.invoke(screen);
        } catch (Throwable ignored) {
        }
    }

    private static Object qolState(Object screen) throws Exception {
        // KeybindOverlayQol's private per-screen state, looked up on each call.
        Method stateMethod = KeybindOverlayQol.class.getDeclaredMethod("state", Object.class);
        stateMethod.setAccessible(true);
        return stateMethod.invoke(null, screen);
    }

    private static int legacyPanelHeight(Object screen) {
        // Uses KeybindOverlayQol.panelHeight when reachable; otherwise screen height minus 100
        // between 220 and 340, so a 480 px screen gives 340.
        try {
            Method panelHeight = KeybindOverlayQol.class.getDeclaredMethod("panelHeight", Object.class);
            panelHeight.setAccessible(true);
            return ((Number) panelHeight.invoke(null, screen)).intValue();
        } catch (Throwable ignored) {
            // field_22790 is the same field screenH reads.
            return Math.max(220, Math.min(340, intScreenField(screen, "field_22790", 600) - 100));
        }
    }

    /**
     * These screen-field wrappers read and write fields on the screen object through the general
     * helpers, with the same silent fallbacks.
     */
    private static boolean boolScreenField(Object screen, String name, boolean fallback) {
        return boolField(screen, name, fallback);
    }

    private static int intScreenField(Object screen, String name, int fallback) {
        return intField(screen, name, fallback);
    }

    private static void setScreenBool(Object screen, String name, boolean value) {
        setBool(screen, name, value);
    }

    private static void setScreenInt(Object screen, String name, int value) {
        setInt(screen, name, value);
    }

    public static boolean searchBlocksPointer(Object screen) {
        // True while the search is focused or still above 0.02; false if the state cannot be read.
        try {
            Object searchState = state(screen);
            return boolField(searchState, "searchFocused", false)
                || floatField(searchState, "searchAnim", 0f) > 0.02f;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static void drawRestingSearchBars(
        Object screen,
        Object graphics,
        Object searchState,
        int mouseX,
        int mouseY
    ) throws Exception {
        // Draws the search bar twice, once on the keyboard view and once on the special view, each
        // moved by the current slide.
        Palette palette = palette(screen);
        // searchGeometry at 0 supplies the bar's unslid position.
        LegacyGeometry g = legacyGeometry(screen, 0f);
        float slide = floatScreenField(screen, "slideProgress", 0f);
        float chromeAlpha = searchChromeAlpha(screen);
        // Bars are skipped while the screen's open or close fade has them effectively invisible.
        if (chromeAlpha <= 0.002f) {
            return;
        }
        int screenH = screenH(screen);
        // One bar on the keyboard view and one on the special view, both sliding.
        int keyboardOffset = Math.round(-slide * screenH);
        // With slide 0.5 on a 480 px screen the offsets are -240 and +240: the keyboard bar rises
        // as the special bar comes up from below.
        int specialOffset = Math.round((1f - slide) * screenH);
        int[] barYs = {g.fieldY + keyboardOffset, g.fieldY + specialOffset};
        String query = stringField(searchState, "query", "");
        // A non-empty query is shown in the resting bar, trimmed to the bar width less 24 px.
        String shown = query.isEmpty()
            ? "Search Keybinds..."
            : trimToWidth(screen, query, Math.max(12, g.fieldW - 24));
        int fill = withAlpha(palette.panelDark, 0.96f * chromeAlpha);
        int border = withAlpha(palette.accentBorder, 0.72f * chromeAlpha);
        int textColor = withAlpha(query.isEmpty() ? palette.muted : palette.text, 0.96f * chromeAlpha);
        for (int barY : barYs) {
            // Bars more than 30 px above or 10 px below the screen are skipped.
            if (barY >= -30 && barY <= screenH + 10) {
                drawPanel(screen, graphics, g.fieldX, barY, g.fieldW, 22, fill, border, 7);
                drawText(screen, graphics, shown, g.fieldX + 10, centeredPixelY(barY, 22, 9), textColor, false);
            }
        }
    }

    // ------------------------------------------------------------------
    // Special tabs
    // ------------------------------------------------------------------

    private record SpecialTabsGeometry(
        int specialX,
        int malilibX,
        int y,
        int w,
        int h
    ) {}

    private static SpecialTabsGeometry specialTabsGeometry(Object screen, int panelY) {
        // Two 76 px tabs right-aligned 24 px from the screen edge with a 6 px gap. At width 854
        // the right tab starts at 754 and the left at 672.
        int screenW = screenW(screen);
        int panelW = 76;
        int gap = 6;
        int h = 22;
        int margin = 12 + 12;
        int rightX = screenW - margin - panelW;
        int leftX = rightX - gap - panelW;
        // y is TOOLBAR_H below the given panelY.
        return new SpecialTabsGeometry(leftX, rightX, panelY + TOOLBAR_H, panelW, h);
    }

    private static boolean handleSpecialTabClick(
        Object screen,
        Object searchState,
        double mx,
        double my
    ) {
        try {
            // Tabs accept clicks only while interactive, with the bridge available and the special
            // view at least 98 percent slid in.
            if (!overlayInteractive(screen)
                || !KeybindOverlayMaLiLibBridge.isAvailable(screen)
                || floatScreenField(screen, "slideProgress", 0f) < 0.98f) {
                return false;
            }
            // Hit-tests with panelY 0, so the tabs are expected 74 px from the top.
            SpecialTabsGeometry tabs = specialTabsGeometry(screen, 0);
            if (inside(mx, my, tabs.specialX, tabs.y, tabs.w, tabs.h)) {
                selectSpecialTab(screen, searchState, 0);
                return true;
            }
            if (inside(mx, my, tabs.malilibX, tabs.y, tabs.w, tabs.h)) {
                selectSpecialTab(screen, searchState, 1);
                return true;
            }
            return false;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static void selectSpecialTab(Object screen, Object searchState, int tab) {
        // Tab 1 is refused while the bridge is unavailable.
        if (tab == 1 && !KeybindOverlayMaLiLibBridge.isAvailable(screen)) {
            return;
        }
        // Re-clicking the current tab does nothing; a change resets the special list's scroll and
        // saves the choice.
        if (intField(searchState, "specialTab", 0) != tab) {
            setInt(searchState, "specialTab", tab);
            setScreenInt(screen, "specialScroll", 0);
            saveV4Preferences(searchState);
        }
    }

    private static int centeredPixelY(int anchor, int blockHeight, int glyphHeight) {
        // Offset that centres a glyph block, rounded and never negative: (22 - 9) / 2 rounds to 7.
        return anchor + Math.max(0, Math.round((blockHeight - glyphHeight) / 2f));
    }

    private static void resetCaretBlink(PolishState state) {
        state.caretBlinkStartNanos = System.nanoTime();
    }

    private static boolean caretVisible(PolishState state) {
        // The caret is on for the first 500 ms after a reset, then alternates every 500 ms;
        // resetting the start makes it visible at once.
        long elapsed = Math.max(0L, System.nanoTime() - state.caretBlinkStartNanos);
        return ((elapsed / 500_000_000L) & 1L) == 0L;
    }

    private static float searchChromeAlpha(Object screen) {
        // Phase 0 hides the chrome, phase 2 shows it fully, and phases 1 and unknown ones follow
        // openProgress.
        int phase = intScreenField(screen, "phase", 0);
        if (phase == 0) {
            return 0f;
        }
        if (phase == 1) {
            return clamp01(floatScreenField(screen, "openProgress", 0f));
        }
        if (phase == 2) {
            return 1f;
        }
        if (phase != 3) {
            return clamp01(floatScreenField(screen, "openProgress", 0f));
        }

        // In phase 3, closeMode 2 follows openProgress; other modes fade by time since
        // phaseStartNanos.
        int mode = intScreenField(screen, "closeMode", 0);
        if (mode == 2) {
            return clamp01(floatScreenField(screen, "openProgress", 0f));
        }
        // A missing start time counts as now, giving elapsed 0 and full opacity.
        long start = longField(screen, "phaseStartNanos", System.nanoTime());
        float elapsed = Math.max(0f, (System.nanoTime() - start) / 1_000_000_000f);
        // Mode 1 fades between about 22 and 111 ms (t from 0.03 to 0.15 of 0.74 s); other modes
        // between about 13 and 134 ms (t from 0.02 to 0.20 of 0.67 s).
        float t = clamp(elapsed / (mode == 1 ? 0.74f : 0.67f), 0f, 1f);
        return mode == 1
            ? 1f - smooth01((t - 0.03f) / 0.12f)
            : 1f - smooth01((t - 0.02f) / 0.18f);
    }

    private static LegacyGeometry restingGeometry(Object screen) throws Exception {
        // Returns the bar the user can see now: the special-view bar when slideTarget is at least
        // 0.5, otherwise the keyboard-view bar, each offset by the slide as in
        // drawRestingSearchBars.
        LegacyGeometry g = legacyGeometry(screen, 0f);
        float slide = floatScreenField(screen, "slideProgress", 0f);
        float target = floatScreenField(screen, "slideTarget", 0f);
        int screenH = screenH(screen);
        int y = target >= 0.5f
            ? Math.round((1f - slide) * screenH)
            : Math.round(-slide * screenH);
        return new LegacyGeometry(g.fieldX, g.fieldY + y, g.fieldW, g.popupX, g.popupY, g.popupW);
    }

    private static float floatScreenField(Object screen, String name, float fallback) {
        return floatField(screen, name, fallback);
    }

    public static int openingKeyFill(Object screen, Object key) {
        // Keys without binds use the palette's key colour; bound keys use
        // KeybindOverlayQol.secondaryKeyColor applied to keyUsed. Any failure returns a fixed
        // opaque colour.
        try {
            Object palette = field(screen, "palette").get(screen);
            Method keyM = palette.getClass().getDeclaredMethod("key");
            keyM.setAccessible(true);
            int base = ((Number) keyM.invoke(palette)).intValue();
            // bindsFor is called through invoke, so either a public or a declared method with one
            // parameter matches.
            if (!(invoke(screen, "bindsFor", key) instanceof List<?> binds)
                || binds.isEmpty()) {
                return base;
            }
            Method keyUsedM = palette.getClass().getDeclaredMethod("keyUsed");
            keyUsedM.setAccessible(true);
            int secondary = ((Number) keyUsedM.invoke(palette)).intValue();
            return KeybindOverlayQol.secondaryKeyColor(secondary, screen);
        } catch (Throwable ignored) {
            return 0xff20232b;
        }
    }

    public static int openingKeyBorder(Object screen, Object key) {
        // Passes the key's bind list, or an empty list, to KeybindOverlayQol.keyBorderColor with
        // the palette accent as base.
        try {
            Object palette = field(screen, "palette").get(screen);
            Method accentM = palette.getClass().getDeclaredMethod("accentBorder");
            accentM.setAccessible(true);
            int accent = ((Number) accentM.invoke(palette)).intValue();
            return KeybindOverlayQol.keyBorderColor(
                accent, screen,
                invoke(screen, "bindsFor", key) instanceof List<?> binds ? binds : List.of());
        } catch (Throwable ignored) {
            return 0xff8b5cf6;
        }
    }

    /** The overflow line is never suppressed. */
    public static boolean suppressOverflowLine(ArrayList<?> rows, Object screen) {
        return false;
    }

    public static void preserveThemeProfileOnEdit(Object screen, int oldMode) {
    }

    /**
     * Loads the dark, light and custom theme profiles once, writes them back to the
     * config and applies the profile of the current theme mode.
     */
    public static void initializeThemeProfiles(Object screen) {
        // Runs once per state: profilesLoaded is set only at the end, so a failure anywhere
        // retries on the next call.
        PolishState state = ps(screen);
        if (state.profilesLoaded) {
            return;
        }
        try {
            // Whether the file existed decides seeding: without it, missing values take the
            // built-in defaults; with it, missing accents in any slot take the screen's current
            // accent.
            boolean hadConfigFile =
                Files.isRegularFile(configPath());
            Properties props = loadProps();

            // Screen colours are masked to RGB so they compare and store like parsed hex values.
            int fallbackAccent = intScreenField(
                screen, "customAccentColor", DEFAULT_ACCENT[0]) & 0x00ffffff;
            int fallbackTheme = intScreenField(
                screen, "customThemeColor", DEFAULT_THEME[0]) & 0x00ffffff;
            int fallbackSecondary = KeybindOverlayQol.secondaryColor(screen) & 0x00ffffff;
            // themeMode is clamped so it always indexes one of the three slots.
            int currentMode = clamp(
                intScreenField(screen, "themeMode", 0), 0, 2);

            for (int profile = 0; profile < 3; profile++) {
                String base = "themeProfile." + PROFILE_NAMES[profile];
                String themeKey = base + ".theme";
                String secondaryKey = base + ".secondary";
                String accentKey = base + ".accent";
                String storedTheme = props.getProperty(themeKey);
                String storedSecondary = props.getProperty(secondaryKey);
                String storedAccent = props.getProperty(accentKey);

                // Stored values win; unreadable ones fall back as if missing.
                int seededAccent = hadConfigFile ? fallbackAccent : DEFAULT_ACCENT[profile];
                int theme = parseHex(storedTheme, DEFAULT_THEME[profile]);
                int secondary = parseHex(storedSecondary, DEFAULT_SECONDARY[profile]);
                int accent = parseHex(storedAccent, seededAccent);

                // Missing entries of the active profile take the screen's current colours.
                if (hadConfigFile && profile == currentMode) {
                    if (storedTheme == null) theme = fallbackTheme;
                    if (storedSecondary == null) secondary = fallbackSecondary;
                    if (storedAccent == null) accent = fallbackAccent;
                }

                state.profileTheme[profile] = theme;
                state.profileSecondary[profile] = secondary;
                state.profileAccent[profile] = accent;
                // All nine keys are written back as six-digit hex, so the file holds a complete
                // set after a successful save.
                props.setProperty(themeKey, hex6(theme));
                props.setProperty(secondaryKey, hex6(secondary));
                props.setProperty(accentKey, hex6(accent));
            }

            saveProps(props);
            // Applying without persisting writes the colours into the screen fields without saving
            // the settings again.
            applyProfile(screen, currentMode, false);
            state.profilesLoaded = true;
        } catch (Throwable ignored) {
            // Not marked loaded, so the next call retries.
            state.profilesLoaded = false;
        }
    }

    public static void switchThemeProfile(Object screen, int nextMode) {
        // Copies the screen's current colours into the old mode's slot before switching, so edits
        // made under one mode come back when it is selected again.
        try {
            initializeThemeProfiles(screen);
            PolishState state = ps(screen);
            int oldMode = clamp(
                intScreenField(screen, "themeMode", 0), 0, 2);
            // A missing screen field keeps the slot's stored value.
            state.profileTheme[oldMode] = intScreenField(
                screen, "customThemeColor", state.profileTheme[oldMode]) & 0x00ffffff;
            state.profileSecondary[oldMode] = KeybindOverlayQol.secondaryColor(screen) & 0x00ffffff;
            state.profileAccent[oldMode] = intScreenField(
                screen, "customAccentColor", state.profileAccent[oldMode]) & 0x00ffffff;
            // Profiles are saved before the new mode is applied; applyProfile then saves again and
            // persists the screen settings.
            persistProfiles(state);
            applyProfile(screen, clamp(nextMode, 0, 2), true);
        } catch (Throwable ignored) {
        }
    }

    public static void resetBuiltInThemes(Object screen) {
        // Restores only slots 0 and 1 to their defaults; the custom slot is kept.
        try {
            initializeThemeProfiles(screen);
            PolishState state = ps(screen);
            for (int profile = 0; profile < 2; profile++) {
                state.profileTheme[profile] = DEFAULT_THEME[profile];
                state.profileSecondary[profile] = DEFAULT_SECONDARY[profile];
                state.profileAccent[profile] = DEFAULT_ACCENT[profile];
            }
            int currentMode = clamp(
                intScreenField(screen, "themeMode", 0), 0, 2);
            persistProfiles(state);
            // The screen is updated only when a built-in mode is active; the custom mode keeps its
            // colours.
            if (currentMode < 2) {
                applyProfile(screen, currentMode, false);
            }
            invokeSave(screen);
        } catch (Throwable ignored) {
        }
    }

    public static void setColorForProfileTarget(Object screen, int target, int color) {
        // Routes a colour edit: target 2 is the theme colour, 4 the secondary, 3 the highlight,
        // and any other value the accent. Theme, secondary and accent are also stored in the
        // active profile slot; the highlight is not.
        int rgb = color & 0x00ffffff;
        try {
            initializeThemeProfiles(screen);
            PolishState state = ps(screen);
            int mode = clamp(
                intScreenField(screen, "themeMode", 0), 0, 2);
            // The theme HEX draft is rewritten as "#RRGGBB" so the text field shows the new value.
            if (target == 2) {
                state.profileTheme[mode] = rgb;
                setScreenInt(screen, "customThemeColor", rgb);
                try {
                    field(screen, "themeHexDraft")
                        .set(screen, String.format("#%06X", rgb));
                } catch (Throwable ignored) {
                }
            } else if (target == 4) {
                state.profileSecondary[mode] = rgb;
                setInt(
                    qolState(screen), "secondaryColor", rgb);
            } else if (target == 3) {
                // The highlight lives only in KeybindOverlayQol's state.
                setInt(
                    qolState(screen), "highlightColor", rgb);
            } else {
                // Unlisted targets fall here and edit the accent.
                state.profileAccent[mode] = rgb;
                setScreenInt(screen, "customAccentColor", rgb);
                try {
                    field(screen, "accentHexDraft")
                        .set(screen, String.format("#%06X", rgb));
                } catch (Throwable ignored) {
                }
            }
            // Clearing the palette cache makes updatePalette rebuild with the new colours.
            invalidatePalette(screen);
            persistProfiles(state);
            invokeSave(screen);
        } catch (Throwable ignored) {
        }
    }

    public static void updatePalette(Object screen) {
        // Rebuilds the screen palette only when mode, accent or theme colour differ from the
        // values cached in the lastPalette fields.
        try {
            initializeThemeProfiles(screen);
            int accent = intScreenField(
                screen, "customAccentColor", 0x8b5cf6) & 0x00ffffff;
            int themeColor = intScreenField(
                screen, "customThemeColor", 0x06070b) & 0x00ffffff;
            int mode = clamp(
                intScreenField(screen, "themeMode", 0), 0, 2);
            // Missing cache fields read -999 or -1, which never match a clamped mode or a masked
            // colour, so the palette is rebuilt.
            if (mode == intScreenField(screen, "lastPaletteThemeMode", -999)
                && accent == intScreenField(screen, "lastPaletteAccent", -1)
                && themeColor == intScreenField(
                    screen, "lastPaletteThemeColor", -1)) {
                return;
            }
            setScreenInt(screen, "lastPaletteThemeMode", mode);
            setScreenInt(screen, "lastPaletteAccent", accent);
            setScreenInt(screen, "lastPaletteThemeColor", themeColor);
            // The palette type is loaded by name and built through its private make factory.
            Class<?> paletteClass = Class.forName(
                "net.ralvetix.keybindoverlay.KeybindOverlayScreen$Palette");
            Method make = paletteClass.getDeclaredMethod(
                "make", int.class, int.class, boolean.class);
            make.setAccessible(true);
            // The flag passed to make is true for mode 1, and for mode 2 when the theme's
            // luminance exceeds 0.56; an RGB with every channel 200 has luminance about 0.78 and
            // counts.
            boolean dark = mode == 1 || (mode == 2 && luminance(themeColor) > 0.56f);
            Object palette = make.invoke(null, themeColor, accent, dark);
            field(screen, "palette").set(screen, palette);
        } catch (Throwable ignored) {
        }
    }

    private static void applyProfile(
        Object screen,
        int mode,
        boolean persistMode
    ) throws Exception {
        // Writes the slot's colours into the screen, KeybindOverlayQol's state and the HEX drafts,
        // then clears the palette cache.
        PolishState state = ps(screen);
        setScreenInt(screen, "themeMode", mode);
        setScreenInt(screen, "customThemeColor", state.profileTheme[mode]);
        setScreenInt(screen, "customAccentColor", state.profileAccent[mode]);
        setInt(
            qolState(screen), "secondaryColor", state.profileSecondary[mode]);
        try {
            // Drafts are optional fields; a missing one is skipped.
            field(screen, "themeHexDraft")
                .set(screen, String.format("#%06X", state.profileTheme[mode]));
        } catch (Throwable ignored) {
        }
        try {
            field(screen, "accentHexDraft")
                .set(screen, String.format("#%06X", state.profileAccent[mode]));
        } catch (Throwable ignored) {
        }
        // Palette invalidation always happens; saving happens only when persistMode is set.
        invalidatePalette(screen);
        if (persistMode) {
            persistProfiles(state);
            invokeSave(screen);
        }
    }

    private static void invalidatePalette(Object screen) {
        // Sentinels outside the range of a clamped mode or an RGB value, forcing the next
        // updatePalette to rebuild.
        setScreenInt(screen, "lastPaletteThemeMode", -999);
        setScreenInt(screen, "lastPaletteAccent", -1);
        setScreenInt(screen, "lastPaletteThemeColor", -1);
    }

    private static void invokeSave(Object screen) {
        // Looks up savePersistentSettings on the screen's own class; failures are ignored.
        try {
            Method save = screen.getClass().getDeclaredMethod("savePersistentSettings");
            save.setAccessible(true);
            save.invoke(screen);
        } catch (Throwable ignored) {
        }
    }

    private static int derivedSecondary(int theme, int accent, boolean dark) {
        try {
            Class<?> paletteClass = Class.forName(
                "net.ralvetix.keybindoverlay.KeybindOverlayScreen$Palette");
            Method make = paletteClass.getDeclaredMethod(
                "make", int.class, int.class, boolean.class);
            make.setAccessible(true);
            Object palette = make.invoke(null, theme, accent, dark);
            Method keyUsed = paletteClass.getDeclaredMethod("keyUsed");
            keyUsed.setAccessible(true);
            return ((Number) keyUsed.invoke(palette)).intValue() & 0x00ffffff;
        } catch (Throwable ignored) {
            return dark ? 0xd8dee9 : 0x232a3d;
        }
    }

    private static float luminance(int rgb) {
        // Weighted sum of the 0..1 channels, green weighted most: a grey with every channel 200
        // gives about 0.78.
        return 0.2126f * ((rgb >> 16 & 255) / 255f)
            + 0.7152f * ((rgb >> 8 & 255) / 255f)
            + 0.0722f * ((rgb & 255) / 255f);
    }

    private static void persistProfiles(PolishState state) {
        // Reads the current file, overwrites the nine profile keys and merges them back; failures
        // leave the file as it was.
        try {
            Properties props = loadProps();
            for (int profile = 0; profile < 3; profile++) {
                String base = "themeProfile." + PROFILE_NAMES[profile];
                props.setProperty(base + ".theme", hex6(state.profileTheme[profile]));
                props.setProperty(base + ".secondary", hex6(state.profileSecondary[profile]));
                props.setProperty(base + ".accent", hex6(state.profileAccent[profile]));
            }
            saveProps(props);
        } catch (Throwable ignored) {
        }
    }

    private static Properties loadProps() throws Exception {
        return KeybindOverlayStability.readPropertiesStrict();
    }

    private static void saveProps(Properties props) throws Exception {
        KeybindOverlayStability.mergeProperties(props);
    }

    private static int parseHex(String value, int fallback) {
        // Accepts an optional '#' and surrounding spaces and keeps the low 24 bits; "#00ff00"
        // gives 0x00ff00. Null or unparsable values return the fallback.
        try {
            if (value == null) return fallback;
            return Integer.parseInt(value.replace("#", "").trim(), 16) & 0x00ffffff;
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    private static String hex6(int rgb) {
        // Six uppercase hex digits without '#', the form the profile keys store.
        return String.format("%06X", rgb & 0x00ffffff);
    }

    public static void handleScreenInit(Object screen) {
        KeybindOverlayStability.handleScreenInit(screen);
    }

    public static void updateSlide(Object screen) {
        if (screen == null) {
            return;
        }
        try {
            // Drives slideProgress toward slideTarget with a 520 ms eased tween held in
            // PolishState, restarting from the current position whenever the target changes.
            PolishState state = ps(screen);
            float target = floatScreenField(screen, "slideTarget", 0f);
            float current = floatScreenField(
                screen, "slideProgress", target
            );
            long now = System.nanoTime();

            // When idle and already within 0.00001 of the target, the value is snapped and nothing
            // animates.
            if (!state.slideAnimating) {
                // A missing slideProgress reads as the target, so no tween starts.
                if (Math.abs(target - current) < 0.00001f) {
                    setFloat(screen, "slideProgress", target);
                    state.slideAnimTarget = target;
                    return;
                }
                state.slideAnimating = true;
                state.slideAnimStart = current;
                state.slideAnimTarget = target;
                state.slideAnimStartNanos = now;
            } else if (Math.abs(target - state.slideAnimTarget) > 0.00001f) {
                // The target changed mid-slide: restart from the current position.
                state.slideAnimStart = current;
                state.slideAnimTarget = target;
                state.slideAnimStartNanos = now;
            }

            // Progress runs 0..1 over 520 ms. At 260 ms the eased value is 0.5; at 130 ms it is
            // about 0.10, so the slide starts slowly.
            float raw = clamp01((now - state.slideAnimStartNanos) / 520_000_000f);
            float eased = smoother01(raw);
            float value = state.slideAnimStart
                + (state.slideAnimTarget - state.slideAnimStart) * eased;
            // At the end the exact target is written and the tween stops.
            if (raw >= 1f) {
                value = state.slideAnimTarget;
                state.slideAnimating = false;
            }
            setFloat(screen, "slideProgress", value);
        } catch (Throwable ignored) {
        }
    }

    public static String resolveSource(String value) {
        // Turns a key id or category string into a display name. Checks in order: blank gives
        // "Mod"; this mod's own ids; loaded Fabric mods whose id matches, longest id winning;
        // built-in key ids or "minecraft"; a fixed list of substrings; and lastly a token taken
        // from the string's shape.
        String raw = value == null ? "" : value.trim();
        String lower = raw.toLowerCase(Locale.ROOT);
        // Matching is done on the lower-cased text, while tokens are cut from the raw text so
        // their case survives.
        if (lower.isBlank()) {
            return "Mod";
        }
        // Both ids of this mod map to its own display name before any loader lookup.
        if (lower.contains("keybind_overlay_helper") || lower.contains("keybind_overlay")) {
            return "Keybind Overlay";
        }

        try {
            // The loader is reached by reflection; if it is absent the lookup throws, and the
            // heuristics below still run.
            Class<?> fabricClass = Class.forName("net.fabricmc.loader.api.FabricLoader");
            Object loader = fabricClass.getMethod("getInstance").invoke(null);
            Object mods = loader.getClass().getMethod("getAllMods").invoke(loader);
            String best = null;
            int bestLength = -1;
            // The longest matching id wins, so a longer id that shares a prefix with a shorter one
            // is preferred.
            if (mods instanceof Iterable<?> iterable) {
                for (Object mod : iterable) {
                    Object metadata = mod.getClass().getMethod("getMetadata").invoke(mod);
                    String id = String.valueOf(metadata.getClass().getMethod("getId").invoke(metadata))
                        .toLowerCase(Locale.ROOT);
                    // Platform ids are skipped so they never claim keys.
                    if (id.isBlank() || id.equals("minecraft") || id.equals("java")
                        || id.equals("fabricloader")) {
                        continue;
                    }
                    // The longest matching mod id wins.
                    if ((sourceIdMatches(lower, id) && id.length() > bestLength)) {
                        Object name = metadata.getClass().getMethod("getName").invoke(metadata);
                        // A blank mod name falls back to the prettified id.
                        best = name == null ? "" : String.valueOf(name).trim();
                        if (best.isBlank()) {
                            best = prettyModId(id);
                        }
                        bestLength = id.length();
                    }
                }
            }
            if (best != null) {
                return best;
            }
        } catch (Throwable ignored) {
        }

        // Only checked after the loader, so a loaded mod id that matches takes precedence.
        if (isVanillaKeyId(lower) || lower.contains("minecraft")) {
            return "Minecraft";
        }

        // Known substrings map to fixed names in the order written; the first hit wins.
        if (lower.contains("litematica")) return "Litematica";
        if (lower.contains("malilib")) return "MaLiLib";
        if (lower.contains("tweakeroo")) return "Tweakeroo";
        if (lower.contains("sodium")) return "Sodium";
        if (lower.contains("replay")) return "Replay";
        if (lower.contains("iris")) return "Iris";

        String token = "";
        // "key.examplemod.open" gives token "examplemod"; "somemod:action" gives "somemod";
        // "category.my_mod.keys" gives "my_mod", shown as "My Mod". A leading dot or colon gives
        // no token and "Mod".
        if (lower.startsWith("key.")) {
            String afterKey = raw.substring(Math.min(raw.length(), 4));
            int dot = afterKey.indexOf('.');
            token = dot > 0 ? afterKey.substring(0, dot) : afterKey;
        } else {
            int colon = raw.indexOf(':');
            if (colon > 0) {
                token = raw.substring(0, colon);
            } else {
                int dot = raw.indexOf('.');
                if (dot > 0 && dot + 1 < raw.length()) {
                    String afterDot = raw.substring(dot + 1);
                    int nextDot = afterDot.indexOf('.');
                    token = nextDot > 0 ? afterDot.substring(0, nextDot) : afterDot;
                }
            }
        }
        return token.isBlank() ? "Mod" : prettyModId(token);
    }

    private static boolean sourceIdMatches(String text, String id) {
        // The id must appear as a whole segment: "abc" matches "key.abc.toggle" or "abc:thing" but
        // not "key.abcd.toggle".
        if (text.equals(id) || text.startsWith(id + ":") || text.startsWith(id + ".")) {
            return true;
        }
        return text.contains("key." + id + ".")
            || text.contains("." + id + ".")
            || text.contains(":" + id + ".")
            || text.contains("/" + id + "/")
            || text.contains("_" + id + ".");
    }

    private static String prettyModId(String id) {
        // Hyphens and underscores become spaces and each word's first letter is capitalised:
        // "my-cool_mod" becomes "My Cool Mod". An id with no letters left gives "Mod".
        String[] parts = id.replace('-', ' ').replace('_', ' ').split("\\s+");
        StringBuilder out = new StringBuilder();
        for (String part : parts) {
            if (part.isBlank()) {
                continue;
            }
            if (!out.isEmpty()) {
                out.append(' ');
            }
            out.append(Character.toUpperCase(part.charAt(0)));
            if (part.length() > 1) {
                out.append(part.substring(1));
            }
        }
        return out.isEmpty() ? "Mod" : out.toString();
    }

    private static boolean isVanillaKeyId(String key) {
        // Exact matches against the lower-cased input, plus every hotbar slot by prefix.
        if (key.startsWith("key.hotbar.")) {
            return true;
        }
        return key.equals("key.forward")
            || key.equals("key.back")
            || key.equals("key.left")
            || key.equals("key.right")
            || key.equals("key.jump")
            || key.equals("key.sneak")
            || key.equals("key.sprint")
            || key.equals("key.inventory")
            || key.equals("key.swapoffhand")
            || key.equals("key.drop")
            || key.equals("key.use")
            || key.equals("key.attack")
            || key.equals("key.pickitem")
            || key.equals("key.chat")
            || key.equals("key.playerlist")
            || key.equals("key.command")
            || key.equals("key.socialinteractions")
            || key.equals("key.screenshot")
            || key.equals("key.toggleperspective")
            || key.equals("key.smoothcamera")
            || key.equals("key.fullscreen")
            || key.equals("key.spectatoroutlines")
            || key.equals("key.advancements")
            || key.equals("key.savetoolbaractivator")
            || key.equals("key.loadtoolbaractivator");
    }

    /**
     * Mutable per-screen state, reached only through ps.
     */
    private static final class PolishState {
        /**
         * True once preferences were read; profilesLoaded tracks the theme slots separately.
         */
        boolean loaded;
        /**
         * Default style when preferences cannot be read.
         */
        boolean fullscreen = true;
        /**
         * Set by requestAnimatedClose; while true the overlay is not interactive and
         * continuePendingFullClose watches it.
         */
        boolean pendingFullClose;
        boolean profilesLoaded;
        boolean wasSettingsOpen;
        boolean ignoreMaLiLibMultiBound;
        boolean slideAnimating;
        boolean spaceHintDismissed;
        /**
         * Target highlight: targetLocation 0 means a keyboard key found by targetCode; other
         * values mean a row at targetIndex in the special view, with 2 expecting special tab 1.
         */
        boolean targetActive;
        int targetLocation = -1;
        int targetIndex = -1;
        String targetCode = "";
        /**
         * RGB per profile slot, indexed by theme mode.
         */
        final int[] profileTheme = new int[3];
        final int[] profileSecondary = new int[3];
        final int[] profileAccent = new int[3];
        /**
         * Normalized action ids from the bridge, used to leave its binds out of the multi-bind
         * count.
         */
        final Set<String> maLiLibActionIds = new HashSet<>();
        /**
         * List offset in pixels: scroll is the drawn value, scrollTarget where beforeRender eases
         * it.
         */
        float scroll;
        float scrollTarget;
        /**
         * Tween start and end for updateSlide.
         */
        float slideAnimStart;
        float slideAnimTarget;
        /**
         * Previous frame time for beforeRender's dt.
         */
        long lastNanos;
        /**
         * Start of a pending close, for the 90 and 420 ms windows.
         */
        long pendingCloseSince;
        /**
         * Caret blink phase origin.
         */
        long caretBlinkStartNanos;
        long slideAnimStartNanos;
        /**
         * Highlight start time and, once the target goes out of view, the start of its forced
         * fade; 0 means no forced fade yet.
         */
        long targetStartNanos;
        long targetFadeStartNanos;
    }

    // ------------------------------------------------------------------
    // MaLiLib multi-bind highlight and search target focus
    // ------------------------------------------------------------------

    private static void refreshMaLiLibIds(Object screen) {
        // Rebuilds the id cache from scratch; a bridge failure leaves it empty.
        PolishState state = ps(screen);
        // Cleared first so ids from an earlier refresh do not linger.
        state.maLiLibActionIds.clear();
        try {
            for (Object bind : KeybindOverlayMaLiLibBridge.binds(screen)) {
                String id = String.valueOf(invoke(bind, "actionId"));
                if (id != null && !id.isBlank()) {
                    state.maLiLibActionIds.add(normalize(id));
                }
            }
        } catch (Throwable ignored) {
        }
    }

    public static int keyBorderColor(int color, Object screen, List<?> binds) {
        // Keys with two or more binds take the highlight colour, keeping the input colour's alpha,
        // while the multi-bind highlight is on. With the ignore option on and the bridge
        // available, binds whose id is cached are not counted: three binds with two cached give
        // one countable bind and no highlight.
        if (screen == null || binds == null || binds.size() < 2) {
            return color;
        }
        try {
            Object qol = qolState(screen);
            // With the highlight option off every key keeps its colour.
            if (!boolField(qol, "highlightMultiBound", false)) {
                return color;
            }
            PolishState state = ps(screen);
            // Without the ignore option, or without the bridge, any key with two or more binds is
            // highlighted.
            if (!state.ignoreMaLiLibMultiBound
                || !KeybindOverlayMaLiLibBridge.isAvailable(screen)) {
                int highlight = intField(
                    qol, "highlightColor", 0xff5a5f
                ) & 0x00ffffff;
                return (color & 0xff000000) | highlight;
            }
            // An empty cache triggers a refresh, so ids missing at opening are picked up later.
            if (state.maLiLibActionIds.isEmpty()) {
                refreshMaLiLibIds(screen);
            }
            // Binds whose id cannot be read count as countable, since an empty id is not in the
            // cache.
            int countable = 0;
            for (Object bind : binds) {
                String actionId = "";
                try {
                    actionId = String.valueOf(invoke(bind, "actionId"));
                } catch (Throwable ignored) {
                }
                if (!state.maLiLibActionIds.contains(normalize(actionId))) {
                    countable++;
                }
            }
            if (countable < 2) {
                // All but at most one binding belong to MaLiLib: no multi-bind highlight.
                return color;
            }
            int highlight = intField(
                qol, "highlightColor", 0xff5a5f
            ) & 0x00ffffff;
            return (color & 0xff000000) | highlight;
        } catch (Throwable ignored) {
            return color;
        }
    }

    private static boolean shouldShowIgnoreMaLiLib(Object screen) {
        // The ignore toggle is offered only when the bridge is available and the multi-bind
        // highlight is on.
        try {
            return screen != null
                && KeybindOverlayMaLiLibBridge.isAvailable(screen)
                && boolField(
                    qolState(screen), "highlightMultiBound", false);
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static void drawSpaceSwitchHint(
        Object screen,
        Object drawContext,
        PolishState state
    ) {
        // The hint shows only until dismissed, while interactive, and only with the keyboard view
        // at rest.
        if (state.spaceHintDismissed
            || !overlayInteractive(screen)
            || floatScreenField(screen, "slideTarget", 0f) > 0.1f
            || floatScreenField(screen, "slideProgress", 0f) > 0.03f) {
            return;
        }

        try {
            // Anchors under the special-view button rectangle reported by the screen.
            Object rects = invoke(screen, "topButtonRects", 0);
            int buttonX = recordInt(rects, "specialX");
            int buttonY = recordInt(rects, "specialY");
            int buttonW = recordInt(rects, "specialW");
            int buttonH = recordInt(rects, "specialH");
            String text = "Space also switches views";
            float scale = 0.72f;
            // The box is the scaled text width plus 8: text 120 px wide becomes 86, giving a 94 px
            // box.
            int textW = Math.round(textWidth(screen, text) * scale);
            int boxW = textW + 8;
            int boxH = 13;
            // Centred under the button but kept 4 px inside both screen edges.
            int x = clamp(
                buttonX + (buttonW - boxW) / 2,
                4,
                Math.max(4, screenW(screen) - boxW - 4)
            );
            int y = buttonY + buttonH + 2;
            Palette p = palette(screen);
            drawPanel(screen, drawContext, x, y, boxW, boxH,
                withAlpha(p.panelDark, 0.88f),
                withAlpha(p.accentBorder, 0.38f), 4);
            // The text is drawn at 0.72 scale inside the 13 px box.
            drawTextScaled(screen, drawContext, text, x + 4, y + 3,
                withAlpha(p.textSoft, 0.90f), scale);
        } catch (Throwable ignored) {
        }
    }

    private static void beginSearchTarget(Object screen, Object result) {
        // Records which result to highlight and when; keyboard targets also reset the flash time
        // and zoom toward the key.
        if (screen == null || result == null) {
            return;
        }
        try {
            PolishState state = ps(screen);
            state.targetLocation = recordInt(result, "location");
            state.targetIndex = recordInt(result, "index");
            state.targetCode = resultString(result, "code");
            state.targetStartNanos = System.nanoTime();
            // Zero marks that no forced fade has started.
            state.targetFadeStartNanos = 0L;
            state.targetActive = true;

            // For keyboard targets the search state's own flash is cleared so only this highlight
            // shows.
            if (state.targetLocation == 0) {
                try {
                    Object searchState = state(screen);
                    field(searchState, "lastNormalFlashUntil")
                        .setLong(searchState, 0L);
                } catch (Throwable ignored) {
                }
                Object keyCap = findKeyCap(screen, state.targetCode);
                if (keyCap != null) {
                    focusKeyboardTarget(screen, keyCap);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    private static Object findKeyCap(Object screen, String code) {
        // Linear search of the screen's key caps by code; returns null when none matches or the
        // list cannot be read.
        try {
            Object values = field(screen, "keyCaps").get(screen);
            if (!(values instanceof Iterable<?> items)) {
                return null;
            }
            for (Object item : items) {
                if (code.equals(resultString(item, "code"))) {
                    return item;
                }
            }
            return null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static void focusKeyboardTarget(Object screen, Object keyCap) {
        try {
            // Center the key on screen at the current zoom, clamped to 0.92..1.20.
            float scale = clamp(
                floatScreenField(screen, "scale", 1f),
                0.92f,
                1.20f
            );
            // With an 854 by 480 screen, a key centred at 400, 200 and scale 1, the target offset
            // is 27, 59.2: horizontally centred and at 54 percent of the height.
            double centerX = ((Number) invoke(keyCap, "x")).doubleValue()
                + ((Number) invoke(keyCap, "w")).doubleValue() * 0.5;
            double centerY = ((Number) invoke(keyCap, "y")).doubleValue()
                + ((Number) invoke(keyCap, "h")).doubleValue() * 0.5;

            // Sets a zoom target and starts the zoom animation in KeybindOverlayQol's state.
            Object qol = qolState(screen);
            setFloat(qol, "targetScale", scale);
            setDouble(
                qol, "targetX", screenW(screen) * 0.5 - centerX * scale);
            setDouble(
                qol, "targetY", screenH(screen) * 0.54 - centerY * scale);
            setBool(qol, "transformInitialized", true);
            setBool(qol, "zoomAnimating", true);
            setBool(qol, "specialReset", false);
        } catch (Throwable ignored) {
        }
    }

    private static void drawSearchTargetHighlight(
        Object screen,
        Object drawContext,
        PolishState state
    ) {
        // Finds the target's on-screen rectangle each frame; once it is out of view, a 180 ms fade
        // starts, and the target ends when alpha falls to 0.001 or below.
        if (!state.targetActive || screen == null || drawContext == null) {
            return;
        }
        try {
            boolean visible = true;
            int x = 0;
            int y = 0;
            int w = 0;
            int h = 0;
            int radius = 7;

            // Keyboard target: hidden once the view slides toward the special side or the key
            // cannot be found.
            if (state.targetLocation == 0) {
                if (floatScreenField(screen, "slideTarget", 0f) > 0.1f) {
                    visible = false;
                }
                Object keyCap = findKeyCap(screen, state.targetCode);
                if (keyCap == null) {
                    visible = false;
                } else {
                    float scale = floatScreenField(screen, "scale", 1f);
                    double offsetX = doubleField(screen, "keyboardX", 0.0);
                    double offsetY = doubleField(screen, "keyboardY", 0.0);
                    // The key's layout position is scaled, offset by keyboardX and keyboardY, and
                    // moved up by the slide.
                    int slideY = Math.round(
                        -floatScreenField(screen, "slideProgress", 0f)
                            * screenH(screen));
                    x = (int)Math.round(offsetX + ((Number)invoke(keyCap, "x")).doubleValue() * scale);
                    y = (int)Math.round(offsetY + ((Number)invoke(keyCap, "y")).doubleValue() * scale) + slideY;
                    w = Math.max(2, (int)Math.round(((Number)invoke(keyCap, "w")).doubleValue() * scale));
                    h = Math.max(2, (int)Math.round(((Number)invoke(keyCap, "h")).doubleValue() * scale));
                    try {
                        // keyRadius is called with the smaller side; if it fails the radius stays
                        // 7.
                        radius = ((Number)invoke(screen, "keyRadius", Math.min(w, h))).intValue();
                    } catch (Throwable ignored) {
                    }
                    // A rectangle entirely off screen counts as out of view.
                    if (x + w < 0 || y + h < 0 || x > screenW(screen) || y > screenH(screen)) {
                        visible = false;
                    }
                }
            } else {
                // Special-view targets need the special view slid in and the tab that holds the
                // row selected.
                int expectedSpecialTab = state.targetLocation == 2 ? 1 : 0;
                Object searchState = state(screen);
                if (floatScreenField(screen, "slideTarget", 0f) < 0.9f
                    || intField(searchState, "specialTab", 0) != expectedSpecialTab) {
                    visible = false;
                }
                // The list top follows the slide: on a 480 px screen at slideProgress 1 the list
                // starts at 110, so row 3 with scroll 0 sits at y 212.
                int slide = 50 + Math.round((1f - floatScreenField(screen, "slideProgress", 0f))
                    * screenH(screen));
                int panelW = Math.max(40, screenW(screen) - 20);
                int panelH = Math.max(40, screenH(screen) - 60);
                int listTop = slide + 60;
                int scroll = intScreenField(screen, "specialScroll", 0);
                x = 18 + 8;
                // Rows are 34 px apart and 31 px tall, moved up by the special list's scroll.
                y = listTop + state.targetIndex * 34 - scroll;
                w = Math.max(20, panelW - 16 - 16);
                h = 31;
                radius = 7;
                // A row outside the visible list area counts as out of view.
                int clipTop = slide + 57;
                int clipBottom = clipTop + Math.max(1, panelH - 58);
                if (y + h <= clipTop || y >= clipBottom) {
                    visible = false;
                }
            }

            long now = System.nanoTime();
            // The fade start is set only once, so the 180 ms fade runs to the end even if the
            // target comes back into view.
            if (!visible && state.targetFadeStartNanos == 0L) {
                state.targetFadeStartNanos = now;
            }
            float alpha = targetAlpha(state, now);
            // When alpha has faded out the target is cleared and no further lookups happen.
            if (alpha <= 0.001f) {
                state.targetActive = false;
                return;
            }

            Palette p = palette(screen);
            drawPanel(screen, drawContext, x, y, w, h,
                withAlpha(p.accentBorder, 0.20f * alpha),
                withAlpha(p.accentBorder, 0.90f * alpha),
                Math.max(0, radius));
        } catch (Throwable ignored) {
        }
    }

    private static float targetAlpha(PolishState state, long now) {
        // With a forced fade, alpha falls from 1 to 0 over 180 ms.
        if (state.targetFadeStartNanos > 0L) {
            return 1f - smooth01((now - state.targetFadeStartNanos) / 180_000_000f);
        }
        // Otherwise: fade in over 220 ms, hold until 1.55 s, fade out over 330 ms. At 1.715 s the
        // fade is halfway, giving alpha 0.5.
        long age = now - state.targetStartNanos;
        if (age < 220_000_000L) {
            return smooth01(age / 220_000_000f);
        }
        if (age < 1_550_000_000L) {
            return 1f;
        }
        return 1f - smooth01((age - 1_550_000_000L) / 330_000_000f);
    }


    // ------------------------------------------------------------------
    // Boolean preferences
    // ------------------------------------------------------------------

    private static boolean loadBooleanPreference(String key, boolean fallback) {
        try {
            String value = loadProps().getProperty(key);
            return value == null ? fallback : Boolean.parseBoolean(value);
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    private static void saveBooleanPreference(String key, boolean value) {
        // Writes one key through KeybindOverlayStability.setProperty.
        KeybindOverlayStability.setProperty(key, Boolean.toString(value));
    }

    // ------------------------------------------------------------------
    // Search style preference, applied to every open screen
    // ------------------------------------------------------------------

    private static boolean loadFullscreenPreference() {
        try {
            return !"compact".equalsIgnoreCase(
                loadProps().getProperty(SEARCH_STYLE_KEY, "fullscreen")
            );
        } catch (Throwable ignored) {
            return true;
        }
    }

    public static void saveFullscreenPreference(boolean fullscreen) {
        // Saves the style, then applies it to every tracked screen; screens created later read it
        // from the file in ps.
        KeybindOverlayStability.setProperty(
            SEARCH_STYLE_KEY,
            fullscreen ? "fullscreen" : "compact"
        );
        // Iterating a synchronized map's values requires holding the map's lock.
        synchronized (STATES) {
            for (PolishState state : STATES.values()) {
                state.fullscreen = fullscreen;
            }
        }
    }

    private static Path configPath() throws Exception {
        // The config path field is looked up once and kept in v4Config; the path is read from it
        // on each call.
        if (v4Config == null) {
            Field config = KeybindOverlayV4Ui.class.getDeclaredField("CONFIG");
            config.setAccessible(true);
            v4Config = config;
        }
        return (Path)v4Config.get(null);
    }

    // ------------------------------------------------------------------
    // Reflection helpers
    // ------------------------------------------------------------------

    private static Method method(String name, Class<?>... parameterTypes) throws Exception {
        // Exact-signature lookup on KeybindOverlayV4Ui; throws NoSuchMethodException if absent.
        Method method = KeybindOverlayV4Ui.class.getDeclaredMethod(name, parameterTypes);
        method.setAccessible(true);
        return method;
    }

    private static Method methodByName(String name, int parameterCount) throws Exception {
        // Matches by name and parameter count only; the first declared match is used.
        for (Method method : KeybindOverlayV4Ui.class.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == parameterCount) {
                method.setAccessible(true);
                return method;
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static Object invoke(Object target, String name, Object... args) throws Exception {
        // Public methods, inherited ones included, are searched before the class's own declared
        // ones; the first with the right name and argument count is called.
        for (Method method : target.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(target, args);
            }
        }
        for (Method method : target.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static void invokeLegacyVoid(String name, Object... args) {
        // Silently does nothing when no method matches or the call throws.
        try {
            for (Method method : KeybindOverlayV4Ui.class.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                    method.setAccessible(true);
                    method.invoke(null, args);
                    return;
                }
            }
        } catch (Throwable ignored) {
        }
    }

    private static boolean invokeLegacyBoolean(String name, Object... args) throws Exception {
        // Throws when no method matches; a non-Boolean or null result counts as false.
        for (Method method : KeybindOverlayV4Ui.class.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return Boolean.TRUE.equals(method.invoke(null, args));
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static boolean invokeLegacyBooleanSafe(String name, Object... args) {
        // Never throws: any failure, including a missing method, counts as not handled.
        try {
            return invokeLegacyBoolean(name, args);
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static Field field(Object target, String name) throws Exception {
        // Walks up the class chain so fields declared in superclasses are found.
        Class<?> type = target.getClass();
        while (type != null) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                type = type.getSuperclass();
            }
        }
        throw new NoSuchFieldException(name);
    }

    private static int intField(Object target, String name, int fallback) {
        // Missing fields, null values or non-numeric values all return the fallback, as do the
        // other getters below.
        try {
            return ((Number) field(target, name).get(target)).intValue();
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    private static float floatField(Object target, String name, float fallback) {
        try {
            return ((Number) field(target, name).get(target)).floatValue();
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    private static double doubleField(Object target, String name, double fallback) {
        try {
            return ((Number) field(target, name).get(target)).doubleValue();
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    private static long longField(Object target, String name, long fallback) {
        try {
            return ((Number) field(target, name).get(target)).longValue();
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    private static boolean boolField(Object target, String name, boolean fallback) {
        // getBoolean works only on primitive boolean fields; anything else returns the fallback.
        try {
            return field(target, name).getBoolean(target);
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    private static String stringField(Object target, String name, String fallback) {
        // A null field value returns the fallback.
        try {
            Object value = field(target, name).get(target);
            return value == null ? fallback : String.valueOf(value);
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    private static void setInt(Object target, String name, int value) {
        // Setters ignore a missing field or a wrong type, leaving the target unchanged.
        try {
            field(target, name).setInt(target, value);
        } catch (Throwable ignored) {
        }
    }

    private static void setFloat(Object target, String name, float value) {
        try {
            field(target, name).setFloat(target, value);
        } catch (Throwable ignored) {
        }
    }

    private static void setDouble(Object target, String name, double value) {
        try {
            field(target, name).setDouble(target, value);
        } catch (Throwable ignored) {
        }
    }

    private static void setBool(Object target, String name, boolean value) {
        try {
            field(target, name).setBoolean(target, value);
        } catch (Throwable ignored) {
        }
    }

    private static void setString(Object target, String name, String value) {
        try {
            field(target, name).set(target, value);
        } catch (Throwable ignored) {
        }
    }

    // ------------------------------------------------------------------
    // General guards and math
    // ------------------------------------------------------------------

    private static int screenW(Object screen) {
        // Width and height come from field_22789 and field_22790, with 1 when missing; geometry
        // clamps them again.
        return intField(screen, "field_22789", 1);
    }

    private static int screenH(Object screen) {
        return intField(screen, "field_22790", 1);
    }

    private static int recordInt(Object record, String name) throws Exception {
        // Reads a numeric record component through its declared accessor.
        Method accessor = record.getClass().getDeclaredMethod(name);
        accessor.setAccessible(true);
        return ((Number) accessor.invoke(record)).intValue();
    }

    private static String resultString(Object result, String name) {
        // Returns "" when the accessor is missing or fails.
        try {
            Method method = result.getClass().getDeclaredMethod(name);
            method.setAccessible(true);
            return String.valueOf(method.invoke(result));
        } catch (Throwable ignored) {
            return "";
        }
    }
    private static String normalize(String value) {
        // Trims and lower-cases; null becomes "".
        return value == null ? "" : value.trim().toLowerCase();
    }

    private static boolean inside(double mx, double my, int x, int y, int w, int h) {
        // Half-open box: x 10 with width 5 covers 10 up to but not including 15.
        return mx >= x && my >= y && mx < x + w && my < y + h;
    }

    private static int withAlpha(int color, float alpha) {
        // Scales the colour's existing alpha rather than replacing it: alpha 255 at 0.5 gives 128,
        // and a colour with alpha 0 stays invisible.
        int a = clamp(
            Math.round(((color >>> 24) & 255) * clamp01(alpha)), 0, 255
        );
        return (a << 24) | (color & 0x00ffffff);
    }

    private static float smooth01(float value) {
        // Smoothstep on the clamped input: 0.25 gives 0.156 and 0.5 gives 0.5.
        float x = clamp01(value);
        return x * x * (3f - 2f * x);
    }

    private static float smoother01(float value) {
        // Quintic ease with flat ends; 0.25 gives about 0.10.
        float x = clamp01(value);
        return x * x * x * (x * (x * 6f - 15f) + 10f);
    }

    private static float clamp01(float value) {
        return Math.max(0f, Math.min(1f, value));
    }

    private static int lerp(int a, int b, float t) {
        // Linear blend rounded to the nearest integer; t outside 0..1 extrapolates.
        return Math.round(a + (b - a) * t);
    }

    private static int lerpColor(int a, int b, float t) {
        // Blends each of the four channels, alpha included, with t clamped to 0..1.
        float amount = clamp01(t);
        int aa = lerp((a >>> 24) & 255, (b >>> 24) & 255, amount);
        int ar = lerp((a >>> 16) & 255, (b >>> 16) & 255, amount);
        int ag = lerp((a >>> 8) & 255, (b >>> 8) & 255, amount);
        int ab = lerp(a & 255, b & 255, amount);
        return (aa << 24) | (ar << 16) | (ag << 8) | ab;
    }
    private static int clamp(int value, int min, int max) {
        // If max is below min the result is min.
        return Math.max(min, Math.min(max, value));
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    private static float maxScroll(int count, int viewportHeight) {
        // Content is the top pad, every row and the bottom pad, less the view: 10 results in a 200
        // px view give 7 + 300 + 12 - 200 = 119; short lists give 0.
        return Math.max(0f, RESULT_TOP_PAD + count * ROW_H + RESULT_BOTTOM_PAD - viewportHeight);
    }

    private static void clampScroll(PolishState state, int count, int viewportHeight) {
        // Clamps both the drawn and the target scroll, so a shrinking result list cannot leave the
        // view past its end.
        float max = maxScroll(count, viewportHeight);
        state.scrollTarget = clamp(state.scrollTarget, 0f, max);
        state.scroll = clamp(state.scroll, 0f, max);
    }
}
