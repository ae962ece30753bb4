package net.ralvetix.keybindoverlay;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A close that interrupts the intro. */
class VisualFixesTest {
    private static final String OVERLAY = "screen " + KeybindOverlayScreen.class.getName();

    /**
     * Closed 0.3 s into the intro, the overlay plays those 0.3 s backwards, ends the close once
     * and goes back to the screen it was opened over; the next press opens a fresh overlay.
     */
    @Test
    void closeDuringIntroReversesItAndReturnsToParent(@TempDir Path gameDir) {
        String out = StandInClient.run(gameDir, "key f12", "wait 300", "key f12", "screen", "wait 900", "screen",
                "key f12", "wait 1500", "screen");
        assertEquals(List.of(OVERLAY, "screen none", OVERLAY), out.lines().filter(line -> line.startsWith("screen ")).toList(), out);
    }
}
