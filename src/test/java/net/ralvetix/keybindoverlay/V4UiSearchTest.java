package net.ralvetix.keybindoverlay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_11905;
import net.minecraft.class_11908;
import org.junit.jupiter.api.Test;

/** The search rules of KeybindOverlayV4Ui: matching, scopes and query editing. */
class V4UiSearchTest {
    /** Holds the two fields the search reads from the screen by name. */
    static final class Binds {
        final Map<String, List<KeybindOverlayScreen.BindInfo>> bindsByCode = new HashMap<>();
        final List<KeybindOverlayScreen.BindInfo> specialBinds = new ArrayList<>();

        void key(String action, String id, String key, String code) {
            bindsByCode.computeIfAbsent(code, c -> new ArrayList<>())
                    .add(new KeybindOverlayScreen.BindInfo(action, id, "Minecraft", key, code, false, false));
        }
    }

    private static Binds binds() {
        Binds screen = new Binds();
        screen.key("Jump", "key.jump", "Space", "Space");
        screen.key("Walk Forward", "key.forward", "W", "KeyW");
        screen.key("Strafe Left", "key.left", "A", "KeyA");
        screen.specialBinds.add(new KeybindOverlayScreen.BindInfo("Attack/Destroy", "key.attack", "Minecraft", "Left Button", "mouse.left", true, false));
        screen.specialBinds.add(new KeybindOverlayScreen.BindInfo("Use Item/Place Block", "key.use", "Minecraft", "Right Button", "mouse.right", true, false));
        return screen;
    }

    private static List<String> find(Object screen, String query) {
        KeybindOverlayV4Ui.SearchState state = KeybindOverlayV4Ui.state(screen);
        state.query = query;
        List<String> found = new ArrayList<>();
        for (KeybindOverlayV4Ui.SearchResult result : KeybindOverlayV4Ui.searchResults(screen, state)) {
            found.add(result.actionName() + "@" + result.location() + ":" + (result.location() == 0 ? result.code() : result.index()));
        }
        return found;
    }

    @Test
    void everyWordMatchesActionSourceOrKeyIgnoringCase() {
        Binds screen = binds();
        assertEquals(List.of("Jump@0:Space"), find(screen, "JUMP"));
        assertEquals(List.of("Jump@0:Space"), find(screen, "  space   jum "));
        assertEquals(List.of("Jump@0:Space"), find(screen, "minecraft jump"));
        assertEquals(List.of(), find(screen, "jump attack"));
        // A word never runs from one field into the next.
        assertEquals(List.of(), find(screen, "jumpminecraft"));
        // Keyboard results come first, then the special list's rows by their index.
        assertEquals(List.of("Strafe Left@0:KeyA", "Attack/Destroy@1:0"), find(screen, "left"));
        assertEquals(List.of("Attack/Destroy@1:0", "Use Item/Place Block@1:1"), find(screen, "button"));
        assertEquals(List.of(), find(screen, "   "));
    }

    @Test
    void scopesChooseTheListsSearched() {
        Binds screen = binds();
        KeybindOverlayV4Ui.SearchState state = KeybindOverlayV4Ui.state(screen);
        state.scopeNormal = false;
        assertEquals(List.of("Attack/Destroy@1:0"), find(screen, "left"));
        state.scopeNormal = true;
        state.scopeSpecial = false;
        assertEquals(List.of("Strafe Left@0:KeyA"), find(screen, "left"));
        // Without MaLiLib its scope changes nothing, hotkeys it put on keys stay keyboard results,
        // and the MaLiLib tab shows the special list.
        screen.key("toggleFastPlace", "malilib:Tweakeroo:toggleFastPlace", "G", "KeyG");
        state.scopeMaLiLib = false;
        state.specialTab = 1;
        assertEquals(List.of("toggleFastPlace@0:KeyG"), find(screen, "fastplace"));
        assertEquals(screen.specialBinds, KeybindOverlayV4Ui.selectedSpecialBinds(screen, screen.specialBinds));
        assertEquals("Special keybinds", KeybindOverlayV4Ui.specialTitle(screen));
    }

    private static boolean key(Object screen, int code, int modifiers) {
        return KeybindOverlayV4Ui.handleKeyEvent$legacy(screen, new class_11908(code, 0, modifiers));
    }

    private static void type(Object screen, String text) {
        for (char c : text.toCharArray()) {
            assertTrue(KeybindOverlayV4Ui.handleCharacterEvent$legacy(screen, new class_11905(c, 0)));
        }
    }

    @Test
    void ctrlFFocusesAndTheFocusedFieldTakesEveryKey() {
        Binds screen = binds();
        KeybindOverlayV4Ui.SearchState state = KeybindOverlayV4Ui.state(screen);
        // Unfocused, keys and characters are left to the screen.
        assertFalse(key(screen, 32, 0));
        assertFalse(KeybindOverlayV4Ui.handleCharacterEvent$legacy(screen, new class_11905('a', 0)));
        assertTrue(key(screen, 70, 2));
        assertTrue(state.searchFocused);
        type(screen, "jmp");
        key(screen, 263, 0);
        key(screen, 263, 0);
        type(screen, "u");
        assertEquals("jump", state.query);
        assertEquals(2, state.caret);
        key(screen, 261, 0);
        key(screen, 259, 0);
        assertEquals("jp", state.query);
        key(screen, 269, 0);
        type(screen, " x");
        assertEquals("jp x", state.query);
        // Ctrl+A selects all: the next character replaces the query, Backspace clears it.
        key(screen, 65, 2);
        type(screen, "W");
        assertEquals("W", state.query);
        key(screen, 65, 2);
        key(screen, 259, 0);
        assertEquals("", state.query);
        // Space and letters are taken while focused, so they do not reach the screen.
        assertTrue(key(screen, 32, 0));
        type(screen, "u");
        assertEquals(List.of("Jump@0:Space", "Attack/Destroy@1:0", "Use Item/Place Block@1:1"), find(screen, "u"));
        assertTrue(key(screen, 264, 0));
        assertEquals(1, state.selectedResult);
        key(screen, 264, 0);
        key(screen, 264, 0);
        assertEquals(2, state.selectedResult);
        key(screen, 265, 0);
        key(screen, 265, 0);
        key(screen, 265, 0);
        assertEquals(0, state.selectedResult);
    }
}
