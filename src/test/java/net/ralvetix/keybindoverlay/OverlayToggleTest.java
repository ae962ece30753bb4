package net.ralvetix.keybindoverlay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The overlay key opens and closes the overlay in the stand-in client. */
class OverlayToggleTest {
    private static final String OVERLAY = "screen " + KeybindOverlayScreen.class.getName();

    @Test
    void overlayKeyTogglesOncePerPressAndFollowsTheBinding(@TempDir Path gameDir) {
        String out = StandInClient.run(gameDir,
                "key f12", "wait 1600", "screen", "text",
                "key f12", "wait 100", "screen", "wait 1400", "screen",
                "key f12", "wait 1600", "key escape", "wait 1500", "screen",
                "bind " + KeybindOverlayClient.KEY_ID + " f10",
                "key f12", "wait 400", "screen",
                "key f10", "wait 400", "screen");

        assertEquals(List.of(OVERLAY, OVERLAY, "screen none", "screen none", "screen none", OVERLAY), lines(out, "screen "), out);
        List<String> texts = lines(out, "text ");
        assertTrue(texts.stream().anyMatch(text -> text.matches("text \\d+ \\d+ W")), "no W key label:\n" + out);
        assertTrue(texts.stream().anyMatch(text -> text.contains("Jump")), "no bound action:\n" + out);
        // One toggle per press although the registered binding, the GLFW key hook and the
        // keyboard mixin all see the key; Escape closes without a toggle, F12 no longer toggles.
        assertEquals(4, lines(out, "[KeybindOverlayHelper] toggle requested from").size(), out);
        assertEquals(3, lines(out, "[KeybindOverlayHelper] opening overlay screen").size(), out);
    }

    private static List<String> lines(String out, String prefix) {
        return out.lines().filter(line -> line.startsWith(prefix)).toList();
    }
}
