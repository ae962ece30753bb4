package net.ralvetix.keybindoverlay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_11905;
import net.minecraft.class_11908;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The search and the special list's tabs (KeybindOverlayV4Ui). */
class V4UiSearchTest {
    /** The texts of each `text` command in the client's output, as "x y text". */
    private static List<List<String>> frames(String out) {
        List<List<String>> frames = new ArrayList<>();
        for (String line : out.split("\n")) {
            if (line.equals("> text")) {
                frames.add(new ArrayList<>());
            } else if (line.startsWith("text ") && !line.equals("text end")) {
                // Strips the "text " prefix, leaving "x y string". shows then matches a line by
                // its ending, and the restart check compares whole lines, as with "70 75 0
                // results".
                frames.get(frames.size() - 1).add(line.substring(5));
            }
        }
        return frames;
    }

    private static boolean shows(List<String> frame, String text) {
        return frame.stream().anyMatch(line -> line.endsWith(" " + text));
    }

    @Test
    void searchFindsKeysSpecialRowsAndMaLiLibHotkeysAndKeepsItsScopes(@TempDir Path dir) throws IOException {
        String open = "key f12\nwait 1600\nkey ctrl+f\n";
        // Joins the whole script into one string and splits it at newlines into commands, with the
        // MaLiLib hotkeys registered before the overlay opens. The frames in order are: 0 after
        // typing "jump", 1 after its Enter, 2 after "attack" and Enter, 3 after typing "open
        // menu", 4 after its Enter, 5 for "zzz", and 6 after escape. Each new query uses Ctrl+F
        // then Ctrl+A, so the typed text replaces the previous one.
        String out = StandInClient.run(dir, ("malilib Tweakeroo toggleFastPlace G\nmalilib Litematica openMenu M,C\n" + open
                + "type jump\nwait 300\ntext\nkey enter\nwait 600\ntext\n"
                + "key ctrl+f\nkey ctrl+a\ntype attack\nkey enter\nwait 800\ntext\n"
                + "key ctrl+f\nkey ctrl+a\ntype open menu\nwait 300\ntext\nkey enter\nwait 800\ntext\n"
                + "key ctrl+f\nkey ctrl+a\ntype zzz\nwait 300\ntext\nkey escape\nwait 400\nscreen\ntext\n"
                // The Special scope chip of the fullscreen search (1280x720) is switched off, then
                // the settings (gear, Appearance, at scale 0.7) choose the compact search bar.
                + "key ctrl+f\nclick 600 85\nkey escape\nwait 300\nclick 35 27\nclick 77 78\nclick 256 224\nwait 100").split("\n"));
        List<List<String>> frames = frames(out);
        assertTrue(shows(frames.get(0), "1 result") && shows(frames.get(0), "Jump") && shows(frames.get(0), "Space"), out);
        assertTrue(shows(frames.get(1), "Special keybinds") && !shows(frames.get(1), "1 result"), out);
        assertTrue(shows(frames.get(1), "Toggle Fast Place"), "the one-key hotkey is on its key:\n" + out);
        assertTrue(shows(frames.get(2), "Normal keybinds") && shows(frames.get(2), "Attack"), out);
        assertTrue(shows(frames.get(3), "Open Menu") && shows(frames.get(3), "M + C"), out);
        assertTrue(shows(frames.get(4), "MaLiLib hotkeys") && shows(frames.get(4), "Open Menu"), out);
        assertTrue(shows(frames.get(5), "No matching keybinds"), out);
        // Escape leaves the search and keeps the overlay open.
        assertTrue(out.contains("screen " + KeybindOverlayScreen.class.getName()), out);
        assertFalse(shows(frames.get(6), "No matching keybinds"), out);
        assertTrue(Files.readString(dir.resolve("config/keybind_overlay_helper.properties")).contains("searchScopeSpecial=false"));

        // After a restart the Special scope is still off (a mouse bind is not found) and the search
        // opens compact, its count under the bar.
        List<String> again = frames(StandInClient.run(dir, (open + "type attack\nwait 300\ntext").split("\n"))).get(0);
        assertTrue(shows(again, "No matching keybinds") && again.contains("70 75 0 results"), again.toString());
    }

    /** Holds the two fields the search reads from the screen by name. */
    static final class Binds {
        final Map<String, List<KeybindOverlayScreen.BindInfo>> bindsByCode = new HashMap<>();
        final List<KeybindOverlayScreen.BindInfo> specialBinds = new ArrayList<>();

        void key(String action, String id, String key, String code) {
            // Each keyboard bind gets source "Minecraft" and false for both flags. Binds sharing a
            // code pile up in one list in the order they were added.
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
            // Location 0 reports the key code and any other location the row index, giving, for
            // example, "Strafe Left@0:KeyA" or "Attack/Destroy@1:0".
            found.add(result.actionName() + "@" + result.location() + ":" + (result.location() == 0 ? result.code() : result.index()));
        }
        return found;
    }

    @Test
    void everyWordMatchesActionSourceOrKeyIgnoringCase() {
        Binds screen = binds();
        // Every word must match some field of one bind. "  space   jum " gives the words "space"
        // (Jump's key) and "jum" (part of Jump). "jump attack" finds nothing because no bind holds
        // both words.
        assertEquals(List.of("Jump@0:Space"), find(screen, "JUMP"));
        assertEquals(List.of("Jump@0:Space"), find(screen, "  space   jum "));
        assertEquals(List.of("Jump@0:Space"), find(screen, "minecraft jump"));
        assertEquals(List.of(), find(screen, "jump attack"));
        // A word never runs from one field into the next.
        assertEquals(List.of(), find(screen, "jumpminecraft"));
        // Keyboard results come first, then the special list's rows by their index.
        assertEquals(List.of("Strafe Left@0:KeyA", "Attack/Destroy@1:0"), find(screen, "left"));
        // "button" matches only the key names "Left Button" and "Right Button", so both special
        // rows come back in list order, 0 then 1.
        assertEquals(List.of("Attack/Destroy@1:0", "Use Item/Place Block@1:1"), find(screen, "button"));
        assertEquals(List.of(), find(screen, "   "));
    }

    @Test
    void scopesChooseTheListsSearched() {
        Binds screen = binds();
        KeybindOverlayV4Ui.SearchState state = KeybindOverlayV4Ui.state(screen);
        // "left" hits Strafe Left by its action and Attack/Destroy by its key "Left Button".
        // Turning off one scope leaves only the other list's hit.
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
        // The code and modifiers fill the first and third constructor arguments. The return value
        // tells whether the search took the event.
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
        // 70 with modifier 2 is the Ctrl+F the test name refers to. It must focus the field and
        // report the key as taken.
        assertTrue(key(screen, 70, 2));
        assertTrue(state.searchFocused);
        type(screen, "jmp");
        // After "jmp" the caret is at 3, and the two 263 presses bring it to 1. "u" then goes in
        // after "j", giving "jump" with the caret at 2.
        key(screen, 263, 0);
        key(screen, 263, 0);
        type(screen, "u");
        assertEquals("jump", state.query);
        assertEquals(2, state.caret);
        // From "jump" with the caret at 2, 261 removes the "m" after the caret and 259 the "u"
        // before it, leaving "jp".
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
        // "u" matches Jump, "Left Button" and "Use Item/Place Block", giving three results with
        // indices 0 to 2.
        assertEquals(List.of("Jump@0:Space", "Attack/Destroy@1:0", "Use Item/Place Block@1:1"), find(screen, "u"));
        // 264 raises selectedResult from 0 to 1, and two more presses stop at 2, the last result.
        // Three 265 presses then stop at 0, so the index is clamped at both ends.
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
