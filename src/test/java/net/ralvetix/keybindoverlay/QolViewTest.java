package net.ralvetix.keybindoverlay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.class_11908;
import org.junit.jupiter.api.Test;

class QolViewTest {
    private static final int ESCAPE = 256;

    @Test
    void wheelZoomStaysWithinBoundsAndKeepsTheKeyUnderThePointer() throws Exception {
        KeybindOverlayScreen screen = readyScreen();
        call(screen, "ensureKeyCapCache");
        KeybindOverlayScreen.KeyCap p = cap(screen, "KeyP");
        double x = get(screen, "keyboardX", Double.class) + p.x() + p.w() * 0.3;
        double y = get(screen, "keyboardY", Double.class) + p.y() + p.h() * 0.7;
        KeybindOverlayQol.State state = KeybindOverlayQol.state(screen);

        for (float[] run : new float[][] { { 1, 2.2F }, { -1, 0.6F } }) {
            for (int i = 0; i < 40; i++) {
                assertTrue(KeybindOverlayQol.handleSmoothScroll(screen, x, y, run[0]));
            }
            assertEquals(run[1], state.targetScale, 1e-6);
            for (int i = 0; i < 40; i++) {
                state.lastViewNanos -= 100_000_000L;
                KeybindOverlayQol.beforeRender(screen);
            }
            assertEquals(run[1], get(screen, "scale", Float.class), 1e-6);
            assertFalse(state.zoomAnimating);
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
        assertTrue(KeybindOverlayQol.handleKeyEvent(screen, new class_11908(ESCAPE, 1, 0)));
        assertFalse(get(screen, "hexSubmenuOpen", Boolean.class));
        assertEquals(2, get(screen, "phase", Integer.class));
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
        return type.cast(field.get(screen));
    }

    private static void set(Object screen, String name, Object value) throws Exception {
        Field field = KeybindOverlayScreen.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(screen, value);
    }
}
