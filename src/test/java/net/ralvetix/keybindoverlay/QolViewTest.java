package net.ralvetix.keybindoverlay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.Reader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import javax.imageio.ImageIO;

import net.minecraft.class_11908;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class QolViewTest {
    private static final int ESCAPE = 256;

    @Test
    void keyboardViewColoursHoverZoomPanAndSpecialList(@TempDir Path dir) throws Exception {
        List<String> commands = new ArrayList<>(List.of("bind key.jump w", "key f12", "wait 1600",
                "move 290 300", "wait 60", "text", "shot view.png"));
        for (int i = 0; i < 6; i++) {
            commands.add("scroll 290 300 1");
        }
        commands.addAll(List.of("wait 700", "move 291 300", "wait 60", "text",
                "drag 291 300 491 200", "wait 100", "move 490 200", "wait 60", "text",
                "key space", "wait 800", "text", "key space", "wait 900", "text"));
        String out = StandInClient.run(dir, commands.toArray(String[]::new));
        List<List<String>> frames = new ArrayList<>();
        for (String frame : out.split("> text\n")) {
            frames.add(frame.lines().takeWhile(line -> !line.equals("text end")).filter(line -> line.startsWith("text ")).toList());
        }

        // W holds Jump and Walk Forward: its preview shows Jump and "+1 more"; only the tooltip
        // of the key under the pointer lists Walk Forward.
        int[] w = at(frames.get(1), "W");
        assertTrue(has(frames.get(1), "+1 more") && has(frames.get(1), "Walk Forward"), out);
        // Keys with binds are filled with the secondary colour, W gets the highlight border.
        BufferedImage view = ImageIO.read(dir.resolve("view.png").toFile());
        Properties config = new Properties();
        try (Reader reader = Files.newBufferedReader(dir.resolve("config/keybind_overlay_helper.properties"))) {
            config.load(reader);
        }
        int[] q = at(frames.get(1), "Q");
        // Samples a point 20 px right of and 25 px below where Q's label is drawn, taken to lie on
        // Q's fill. Alpha is masked off so the value compares as 0xRRGGBB with the hex strings in
        // the saved config.
        int fill = view.getRGB(q[0] + 20, q[1] + 25) & 0xFFFFFF;
        assertTrue(config.stringPropertyNames().stream().filter(key -> key.endsWith(".secondary"))
                .anyMatch(key -> near(fill, Integer.parseInt(config.getProperty(key), 16))), Integer.toHexString(fill));
        boolean highlight = false;
        // Scans 14 pixels on the row 30 below W's label, from 10 left of it to 3 right of it, for
        // any colour within near's tolerance of 0xFF5A5F.
        for (int x = w[0] - 10; x < w[0] + 4; x++) {
            highlight |= near(view.getRGB(x, w[1] + 30) & 0xFFFFFF, 0xFF5A5F);
        }
        assertTrue(highlight, "no highlight border left of W");

        // Zoomed about the pointer, then panned by the drag: W moves and is still the key under
        // the pointer.
        int[] zoomed = at(frames.get(2), "W");
        assertTrue(zoomed[0] < w[0] - 10 && has(frames.get(2), "Walk Forward"), frames.get(2).toString());
        int[] panned = at(frames.get(3), "W");
        // The drag from (291, 300) to (491, 200) moves the view by +200 in x and -100 in y, so W's
        // label must shift by that much, allowing 2 px of rounding. For example, W at (150, 260)
        // before the drag must be drawn at (350, 160) ± 2 after it.
        assertTrue(Math.abs(panned[0] - zoomed[0] - 200) <= 2 && Math.abs(panned[1] - zoomed[1] + 100) <= 2
                && has(frames.get(3), "Walk Forward"), frames.get(3).toString());
        assertTrue(has(frames.get(4), "Normal keybinds") && has(frames.get(4), "Left Button"), frames.get(4).toString());
        assertTrue(has(frames.get(5), "Special keybinds") && has(frames.get(5), "Walk Back"), frames.get(5).toString());
    }

    @Test
    void searchTakesKeysBeforeTheScreenAndEscapeLeavesItFirst(@TempDir Path dir) {
        String out = StandInClient.run(dir, "key f12", "wait 1600",
                "key ctrl+f", "wait 300", "key space", "wait 800", "text",
                "key escape", "wait 400", "screen", "key space", "wait 800", "text",
                "key escape", "wait 1500", "screen");
        String[] frames = out.split("> text\n");
        // While the search field has focus, the space press must not reach the screen, so no "
        // Normal keybinds" line is drawn. After the first escape leaves the search, the same press
        // switches the view.
        assertFalse(frames[1].contains(" Normal keybinds\n"), frames[1]);
        assertTrue(frames[2].contains(" Normal keybinds\n"), frames[2]);
        assertEquals(List.of("screen " + KeybindOverlayScreen.class.getName(), "screen none"),
                out.lines().filter(line -> line.startsWith("screen ")).toList());
    }

    @Test
    void wheelZoomStaysWithinBoundsAndKeepsTheKeyUnderThePointer() throws Exception {
        KeybindOverlayScreen screen = readyScreen();
        call(screen, "ensureKeyCapCache");
        KeybindOverlayScreen.KeyCap p = cap(screen, "KeyP");
        // Puts the pointer 30% across and 70% down KeyP, in screen coordinates, because cap
        // positions are relative to keyboardX/keyboardY. An off-centre point shows whether zooming
        // keeps that exact spot under the pointer.
        double x = get(screen, "keyboardX", Double.class) + p.x() + p.w() * 0.3;
        double y = get(screen, "keyboardY", Double.class) + p.y() + p.h() * 0.7;
        KeybindOverlayQol.State state = KeybindOverlayQol.state(screen);

        // Each run is {wheel direction, expected bound}. targetScale must rest exactly on 2.2
        // after 40 steps up and on 0.6 after 40 steps down, so it is clamped rather than
        // overshooting.
        for (float[] run : new float[][] { { 1, 2.2F }, { -1, 0.6F } }) {
            for (int i = 0; i < 40; i++) {
                assertTrue(KeybindOverlayQol.handleSmoothScroll(screen, x, y, run[0]));
            }
            assertEquals(run[1], state.targetScale, 1e-6);
            for (int i = 0; i < 40; i++) {
                // Moving lastViewNanos 100 ms into the past makes each beforeRender see 100 ms
                // elapsed, so 40 calls stand for 4 s of animation with no sleeping.
                state.lastViewNanos -= 100_000_000L;
                KeybindOverlayQol.beforeRender(screen);
            }
            assertEquals(run[1], get(screen, "scale", Float.class), 1e-6);
            assertFalse(state.zoomAnimating);
            // Hover is worked out again at the same pointer position, with the fractions cut off
            // by the casts. It must still land on KeyP, so the zoom kept that point on the same
            // cap.
            call(screen, "v240$updateHoveredKeyLegacy", new Class<?>[] { int.class, int.class, int.class },
                    (int) x, (int) y, 0);
            assertEquals("KeyP", ((KeybindOverlayScreen.KeyCap) get(screen, "hovered", Object.class)).code());
        }

        // On the special list the wheel is left to the screen's own scroll.
        set(screen, "slideTarget", 1.0F);
        assertFalse(KeybindOverlayQol.handleSmoothScroll(screen, x, y, 1));
    }

    @Test
    void escapeEndsColourEditingBeforeItCloses() throws Exception {
        KeybindOverlayScreen screen = readyScreen();
        KeybindOverlayQol.State state = KeybindOverlayQol.state(screen);
        state.hexEditing = true;
        set(screen, "hexEditingTarget", 3);
        assertTrue(KeybindOverlayQol.handleKeyEvent(screen, new class_11908(ESCAPE, 1, 0)));
        assertFalse(state.hexEditing);
        assertEquals(0, get(screen, "hexEditingTarget", Integer.class));

        set(screen, "hexSubmenuOpen", true);
        set(screen, "hexEditingTarget", 1);
        // With the submenu open, escape closes it. phase stays at the 2 that readyScreen set, so
        // the event is used up by the submenu.
        assertTrue(KeybindOverlayQol.handleKeyEvent(screen, new class_11908(ESCAPE, 1, 0)));
        assertFalse(get(screen, "hexSubmenuOpen", Boolean.class));
        assertEquals(2, get(screen, "phase", Integer.class));
    }

    private static boolean has(List<String> frame, String text) {
        // The split limit of 4 keeps the drawn string whole even when it has spaces: "text 12 40
        // Walk Forward" gives parts[3] = "Walk Forward".
        return frame.stream().anyMatch(line -> line.split(" ", 4)[3].equals(text));
    }

    /** Where the first text drawn as exactly this string stands. */
    private static int[] at(List<String> frame, String text) {
        for (String line : frame) {
            String[] parts = line.split(" ", 4);
            if (parts[3].equals(text)) {
                return new int[] { Integer.parseInt(parts[1]), Integer.parseInt(parts[2]) };
            }
        }
        throw new AssertionError(text + " not drawn in " + frame);
    }

    private static boolean near(int rgb, int expected) {
        // Checks the blue, green and red bytes in turn, and each must differ by at most 6. So
        // 0x808080 against 0x868080 passes, but against 0x878080 it fails.
        for (int shift = 0; shift < 24; shift += 8) {
            if (Math.abs(((rgb >> shift) & 0xFF) - ((expected >> shift) & 0xFF)) > 6) {
                return false;
            }
        }
        return true;
    }

    private static KeybindOverlayScreen readyScreen() throws Exception {
        KeybindOverlayScreen screen = new KeybindOverlayScreen();
        screen.field_22789 = 1280;
        screen.field_22790 = 720;
        call(screen, "resetTransientState");
        set(screen, "phase", 2);
        return screen;
    }

    private static KeybindOverlayScreen.KeyCap cap(KeybindOverlayScreen screen, String code) throws Exception {
        for (Object cap : (Iterable<?>) get(screen, "keyCaps", Object.class)) {
            if (((KeybindOverlayScreen.KeyCap) cap).code().equals(code)) {
                return (KeybindOverlayScreen.KeyCap) cap;
            }
        }
        throw new AssertionError(code);
    }

    private static Object call(Object screen, String name, Class<?>[] types, Object... args) throws Exception {
        // getDeclaredMethod finds only methods declared on KeybindOverlayScreen itself, private
        // ones included, and setAccessible lets those be invoked. An exception thrown inside
        // arrives wrapped in InvocationTargetException.
        Method method = KeybindOverlayScreen.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(screen, args);
    }

    private static Object call(Object screen, String name) throws Exception {
        return call(screen, name, new Class<?>[0]);
    }

    private static <T> T get(Object screen, String name, Class<T> type) throws Exception {
        Field field = KeybindOverlayScreen.class.getDeclaredField(name);
        field.setAccessible(true);
        // field.get boxes primitive fields, so a double field is read with Double.class. Asking
        // for the wrong class fails with ClassCastException.
        return type.cast(field.get(screen));
    }

    private static void set(Object screen, String name, Object value) throws Exception {
        Field field = KeybindOverlayScreen.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(screen, value);
    }
}
