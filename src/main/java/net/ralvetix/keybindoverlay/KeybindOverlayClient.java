/*
 * Registers a client key binding that defaults to F12 and watches for it three ways. The first
 * drains the binding's presses at the end of each client tick. The second is a GLFW key callback
 * that a background thread installs on the client window, and the third polls GLFW key states each
 * tick until that callback is in place. Every path funnels into toggleOverlayDebounced, which
 * drops repeats within 180 ms and hands toggleOverlay to client.execute. toggleOverlay opens a
 * KeybindOverlayScreen over the current screen or asks an open one to close with its animation.
 * State lives in static fields read by the tick handler, the installer thread and the callback.
 */
package net.ralvetix.keybindoverlay;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_11908;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_437;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWKeyCallback;
import org.lwjgl.glfw.GLFWKeyCallbackI;

public class KeybindOverlayClient implements ClientModInitializer {
    public static final String MOD_ID = "keybind_overlay_helper";
    public static final String KEY_ID = "key." + MOD_ID + ".show_keybinds_final_v11_perf_settings";

    /**
     * Local copies of GLFW action, key and modifier codes, equal to the GLFW constants of the same
     * names.
     */
    private static final int GLFW_PRESS = 1;
    private static final int GLFW_KEY_UNKNOWN = -1;
    private static final int GLFW_KEY_F12 = 301;
    private static final int GLFW_KEY_SPACE = 32;
    private static final int GLFW_KEY_APOSTROPHE = 39;
    private static final int GLFW_KEY_COMMA = 44;
    private static final int GLFW_KEY_MINUS = 45;
    private static final int GLFW_KEY_PERIOD = 46;
    private static final int GLFW_KEY_SLASH = 47;
    private static final int GLFW_KEY_0 = 48;
    private static final int GLFW_KEY_9 = 57;
    private static final int GLFW_KEY_SEMICOLON = 59;
    private static final int GLFW_KEY_EQUAL = 61;
    private static final int GLFW_KEY_A = 65;
    private static final int GLFW_KEY_Z = 90;
    private static final int GLFW_KEY_LEFT_BRACKET = 91;
    private static final int GLFW_KEY_BACKSLASH = 92;
    private static final int GLFW_KEY_RIGHT_BRACKET = 93;
    private static final int GLFW_KEY_GRAVE_ACCENT = 96;
    private static final int GLFW_KEY_ESCAPE = 256;
    private static final int GLFW_KEY_ENTER = 257;
    private static final int GLFW_KEY_TAB = 258;
    private static final int GLFW_KEY_BACKSPACE = 259;
    private static final int GLFW_KEY_INSERT = 260;
    private static final int GLFW_KEY_DELETE = 261;
    private static final int GLFW_KEY_RIGHT = 262;
    private static final int GLFW_KEY_LEFT = 263;
    private static final int GLFW_KEY_DOWN = 264;
    private static final int GLFW_KEY_UP = 265;
    private static final int GLFW_KEY_PAGE_UP = 266;
    private static final int GLFW_KEY_PAGE_DOWN = 267;
    private static final int GLFW_KEY_HOME = 268;
    private static final int GLFW_KEY_END = 269;
    private static final int GLFW_KEY_CAPS_LOCK = 280;
    private static final int GLFW_KEY_SCROLL_LOCK = 281;
    private static final int GLFW_KEY_NUM_LOCK = 282;
    private static final int GLFW_KEY_PRINT_SCREEN = 283;
    private static final int GLFW_KEY_PAUSE = 284;
    private static final int GLFW_KEY_F1 = 290;
    private static final int GLFW_KEY_F25 = 314;
    private static final int GLFW_KEY_KP_0 = 320;
    private static final int GLFW_KEY_KP_9 = 329;
    private static final int GLFW_KEY_KP_DECIMAL = 330;
    private static final int GLFW_KEY_KP_DIVIDE = 331;
    private static final int GLFW_KEY_KP_MULTIPLY = 332;
    private static final int GLFW_KEY_KP_SUBTRACT = 333;
    private static final int GLFW_KEY_KP_ADD = 334;
    private static final int GLFW_KEY_KP_ENTER = 335;
    private static final int GLFW_KEY_KP_EQUAL = 336;
    private static final int GLFW_KEY_LEFT_SHIFT = 340;
    private static final int GLFW_KEY_LEFT_CONTROL = 341;
    private static final int GLFW_KEY_LEFT_ALT = 342;
    private static final int GLFW_KEY_LEFT_SUPER = 343;
    private static final int GLFW_KEY_RIGHT_SHIFT = 344;
    private static final int GLFW_KEY_RIGHT_CONTROL = 345;
    private static final int GLFW_KEY_RIGHT_ALT = 346;
    private static final int GLFW_KEY_RIGHT_SUPER = 347;
    private static final int GLFW_KEY_MENU = 348;

    private static final int GLFW_MOD_SHIFT = 0x0001;
    private static final int GLFW_MOD_CONTROL = 0x0002;
    private static final int GLFW_MOD_ALT = 0x0004;
    private static final int GLFW_MOD_SUPER = 0x0008;

    /**
     * Result of KeyBindingHelper.registerKeyBinding; while it is null, matching falls back to
     * plain F12.
     */
    public static class_304 openOverlayKey;
    /**
     * Last polled down state per key code, indexed directly by code; length 349 covers every code
     * from space (32) to menu (348) scanned by the poller.
     */
    private static final boolean[] keyWasDown = new boolean[GLFW_KEY_MENU + 1];
    /**
     * Flags that stop a repeated initialisation from registering the tick handler or starting the
     * installer twice; keyCallbackInstalled is also read by the installer thread and the poller.
     */
    private static volatile boolean tickRegistered = false;
    private static volatile boolean tickSeen = false;
    private static volatile boolean keyCallbackInstalled = false;
    private static volatile boolean keyCallbackAttempted = false;
    private static long lastToggleNanos = 0L;
    /**
     * Callback that was on the window before this one; every event not consumed here is forwarded
     * to it.
     */
    private static GLFWKeyCallback previousKeyCallback;
    private static GLFWKeyCallbackI overlayKeyCallback;

    /**
     * GLFW key codes mapped to the translation-key strings compared with the binding's bound key
     * in keyMatchesOverlayBinding.
     */
    private static final Map<Integer, String> KEY_TRANSLATIONS = buildKeyTranslationMap();

    @Override
    public void onInitializeClient() {
        openOverlayKey = KeyBindingHelper.registerKeyBinding(new class_304(
                KEY_ID,
                GLFW_KEY_F12,
                class_304.class_11900.field_62556
        ));

        debug("registered overlay keybind id=" + KEY_ID + " bound=" + boundKeyTranslationSafe());
        registerClientTickPoller();
        startKeyCallbackInstaller();
    }

    private static void registerClientTickPoller() {
        if (tickRegistered) {
            return;
        }
        tickRegistered = true;

        try {
            ClientTickEvents.END_CLIENT_TICK.register(KeybindOverlayClient::handleClientTick);
            debug("client tick key poller registered");
        } catch (Throwable t) {
            debug("client tick key poller failed: " + t.getClass().getSimpleName() + ": " + t.getMessage());
        }
    }

    private static void startKeyCallbackInstaller() {
        if (keyCallbackAttempted) {
            return;
        }
        keyCallbackAttempted = true;

        // Waits in the background until the client window exists, then hooks the GLFW key callback
        Thread installer = new Thread(() -> {
            try {
                // After a 1.5 s delay it makes up to 160 tries at least 25 ms apart, so it gives
                // up no sooner than about 5.5 s after start.
                Thread.sleep(1500L);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
                return;
            }

            for (int i = 0; i < 160 && !keyCallbackInstalled; i++) {
                try {
                    class_310 client = class_310.method_1551();
                    if (client != null && client.method_22683() != null) {
                        // installKeyCallback can return without installing when the window had no
                        // earlier callback; the loop then sleeps and tries again.
                        installKeyCallback(client);
                        if (keyCallbackInstalled) {
                            return;
                        }
                    }
                    Thread.sleep(25L);
                } catch (InterruptedException ignored) {
                    Thread.currentThread().interrupt();
                    break;
                } catch (Throwable t) {
                    try {
                        Thread.sleep(75L);
                    } catch (InterruptedException interrupted) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }

            if (!keyCallbackInstalled) {
                debug("old callback fallback was not installed; client tick poller is still active");
            }
        }, "KeybindOverlayHelper-callback-installer");
        // As a daemon, this thread never keeps the JVM running at shutdown.
        installer.setDaemon(true);
        installer.start();
    }

    private static void installKeyCallback(class_310 client) {
        if (keyCallbackInstalled || client == null || client.method_22683() == null) {
            return;
        }

        // targetWindow is the handle GLFW receives; events for any other window go straight to the
        // previous callback.
        final long targetWindow = client.method_22683().method_4490();
        overlayKeyCallback = (window, key, scancode, action, mods) -> {
            boolean handled = false;
            // A matching press is consumed: it toggles and is not forwarded, so the previous
            // callback never sees it. Releases, repeats and other keys always pass through.
            if (window == targetWindow && action == GLFW_PRESS && keyMatchesOverlayBinding(key, mods)) {
                toggleOverlayDebounced(client, "glfw-callback");
                handled = true;
            }

            if (!handled && previousKeyCallback != null) {
                previousKeyCallback.invoke(window, key, scancode, action, mods);
            }
        };

        // glfwSetKeyCallback returns the callback it replaced. When there was none, this callback
        // is removed again and keyCallbackInstalled stays false, so the installer retries and tick
        // polling stays active.
        GLFWKeyCallback previous = GLFW.glfwSetKeyCallback(targetWindow, overlayKeyCallback);
        if (previous == null) {
            GLFW.glfwSetKeyCallback(targetWindow, null);
            return;
        }

        previousKeyCallback = previous;
        keyCallbackInstalled = true;
        debug("old callback fallback installed");
    }

    /**
     * Runs at the end of every client tick. A press from the registered binding toggles and skips
     * the GLFW poll for this tick; otherwise the poll runs, unless the callback is installed.
     */
    public static void handleClientTick(class_310 client) {
        if (client == null || openOverlayKey == null) {
            return;
        }

        if (!tickSeen) {
            tickSeen = true;
            debug("client tick active bound=" + boundKeyTranslationSafe());
        }

        if (consumeRegisteredKeyPress()) {
            toggleOverlayDebounced(client, "registered-keybind");
            return;
        }

        pollGlfwKeysOnClientThread(client);
    }

    private static boolean consumeRegisteredKeyPress() {
        boolean pressed = false;
        try {
            // Loops until method_1436 returns false, so several queued presses within one tick
            // collapse into a single toggle.
            while (openOverlayKey.method_1436()) {
                pressed = true;
            }
        } catch (Throwable t) {
            debug("registered keybind poll failed: " + t.getClass().getSimpleName() + ": " + t.getMessage());
        }
        return pressed;
    }

    private static void pollGlfwKeysOnClientThread(class_310 client) {
        if (keyCallbackInstalled) {
            return;
        }

        long window;
        try {
            if (client.method_22683() == null) {
                return;
            }
            window = client.method_22683().method_4490();
        } catch (Throwable t) {
            return;
        }

        // Rebuilds the modifier bits from the left and right modifier keys, since polling gets no
        // mods argument the way the callback does.
        int mods = currentModifiers(window);
        // Checks each code from 32 to 348 every tick and fires on a key that is down now but was
        // up at the last poll. It returns at the first match, so codes above that key keep their
        // old state until the next poll.
        for (int key = GLFW_KEY_SPACE; key <= GLFW_KEY_MENU; key++) {
            boolean down = isKeyDown(window, key);
            boolean wasDown = keyWasDown[key];
            keyWasDown[key] = down;
            if (down && !wasDown && keyMatchesOverlayBinding(key, mods)) {
                toggleOverlayDebounced(client, "client-thread-glfw-poll");
                return;
            }
        }
    }

    /**
     * Any GLFW failure counts as not pressed.
     */
    private static boolean isKeyDown(long window, int key) {
        try {
            return GLFW.glfwGetKey(window, key) == GLFW_PRESS;
        } catch (Throwable t) {
            return false;
        }
    }

    private static int currentModifiers(long window) {
        int mods = 0;
        if (isKeyDown(window, GLFW_KEY_LEFT_SHIFT) || isKeyDown(window, GLFW_KEY_RIGHT_SHIFT)) {
            mods |= GLFW_MOD_SHIFT;
        }
        if (isKeyDown(window, GLFW_KEY_LEFT_CONTROL) || isKeyDown(window, GLFW_KEY_RIGHT_CONTROL)) {
            mods |= GLFW_MOD_CONTROL;
        }
        if (isKeyDown(window, GLFW_KEY_LEFT_ALT) || isKeyDown(window, GLFW_KEY_RIGHT_ALT)) {
            mods |= GLFW_MOD_ALT;
        }
        if (isKeyDown(window, GLFW_KEY_LEFT_SUPER) || isKeyDown(window, GLFW_KEY_RIGHT_SUPER)) {
            mods |= GLFW_MOD_SUPER;
        }
        return mods;
    }

    /**
     * First asks method_1417 about three class_11908 values built from the key and mods, whose
     * second argument is -1, 0 or the key itself; any true result matches and exceptions fall
     * through. Next it compares the code's translation key with the bound string, ignoring mods:
     * code 65 gives "key.keyboard.a". Finally F12 matches when the bound string is null, contains
     * "f12" or equals "<unknown>".
     */
    private static boolean keyMatchesOverlayBinding(int key, int mods) {
        if (openOverlayKey == null) {
            return key == GLFW_KEY_F12;
        }

        try {
            if (openOverlayKey.method_1417(new class_11908(key, GLFW_KEY_UNKNOWN, mods))) {
                return true;
            }
            if (openOverlayKey.method_1417(new class_11908(key, 0, mods))) {
                return true;
            }
            if (openOverlayKey.method_1417(new class_11908(key, key, mods))) {
                return true;
            }
        } catch (Throwable ignored) {
        }

        String bound = boundKeyTranslationSafe();
        String expected = KEY_TRANSLATIONS.get(key);
        if (expected != null && expected.equals(bound)) {
            return true;
        }

        return key == GLFW_KEY_F12 && (bound == null || bound.contains("f12") || bound.equals("<unknown>"));
    }

    private static void toggleOverlayDebounced(class_310 client, String source) {
        long now = System.nanoTime();
        // Accepts at most one toggle per 180 ms from any path, so one press seen by both the tick
        // handler and the poller or callback toggles only once.
        if (now - lastToggleNanos < 180_000_000L) {
            return;
        }
        lastToggleNanos = now;
        debug("toggle requested from " + source + " bound=" + boundKeyTranslationSafe());

        Runnable task = () -> {
            try {
                toggleOverlay(client);
            } catch (Throwable t) {
                debug("toggle failed: " + t.getClass().getSimpleName() + ": " + t.getMessage());
                try {
                    t.printStackTrace(System.out);
                } catch (Throwable ignored) {
                }
            }
        };

        // If client.execute throws, the toggle runs directly on the calling thread.
        try {
            client.execute(task);
        } catch (Throwable failed) {
            task.run();
        }
    }

    public static void toggleOverlay(class_310 client) {
        if (client == null) {
            return;
        }

        // Reads field_1755 as the current class_437. An open KeybindOverlayScreen is asked to
        // close; otherwise the current screen, possibly null, becomes the parent of a new overlay
        // passed to method_1507.
        class_437 current = client.field_1755;
        if (current instanceof KeybindOverlayScreen overlay) {
            debug("closing overlay screen");
            overlay.requestAnimatedClose();
        } else {
            debug("opening overlay screen parent=" + (current == null ? "none" : current.getClass().getName()));
            client.method_1507(new KeybindOverlayScreen(current));
            debug("overlay screen set");
        }
    }

    /**
     * Returns the binding's method_1428 string, "<null>" before registration, or "<error Name>" if
     * the call throws. It never throws, so log lines and matching can use it freely.
     */
    private static String boundKeyTranslationSafe() {
        try {
            return openOverlayKey == null ? "<null>" : openOverlayKey.method_1428();
        } catch (Throwable t) {
            return "<error " + t.getClass().getSimpleName() + ">";
        }
    }

    /**
     * Prints to standard output with a fixed prefix and swallows any failure while printing.
     */
    private static void debug(String message) {
        try {
            System.out.println("[KeybindOverlayHelper] " + message);
        } catch (Throwable ignored) {
        }
    }

    private static Map<Integer, String> buildKeyTranslationMap() {
        Map<Integer, String> map = new HashMap<>();
        map.put(GLFW_KEY_SPACE, "key.keyboard.space");
        map.put(GLFW_KEY_APOSTROPHE, "key.keyboard.apostrophe");
        map.put(GLFW_KEY_COMMA, "key.keyboard.comma");
        map.put(GLFW_KEY_MINUS, "key.keyboard.minus");
        map.put(GLFW_KEY_PERIOD, "key.keyboard.period");
        map.put(GLFW_KEY_SLASH, "key.keyboard.slash");
        map.put(GLFW_KEY_SEMICOLON, "key.keyboard.semicolon");
        map.put(GLFW_KEY_EQUAL, "key.keyboard.equal");
        map.put(GLFW_KEY_LEFT_BRACKET, "key.keyboard.left.bracket");
        map.put(GLFW_KEY_BACKSLASH, "key.keyboard.backslash");
        map.put(GLFW_KEY_RIGHT_BRACKET, "key.keyboard.right.bracket");
        map.put(GLFW_KEY_GRAVE_ACCENT, "key.keyboard.grave.accent");
        map.put(GLFW_KEY_ESCAPE, "key.keyboard.escape");
        map.put(GLFW_KEY_ENTER, "key.keyboard.enter");
        map.put(GLFW_KEY_TAB, "key.keyboard.tab");
        map.put(GLFW_KEY_BACKSPACE, "key.keyboard.backspace");
        map.put(GLFW_KEY_INSERT, "key.keyboard.insert");
        map.put(GLFW_KEY_DELETE, "key.keyboard.delete");
        map.put(GLFW_KEY_RIGHT, "key.keyboard.right");
        map.put(GLFW_KEY_LEFT, "key.keyboard.left");
        map.put(GLFW_KEY_DOWN, "key.keyboard.down");
        map.put(GLFW_KEY_UP, "key.keyboard.up");
        map.put(GLFW_KEY_PAGE_UP, "key.keyboard.page.up");
        map.put(GLFW_KEY_PAGE_DOWN, "key.keyboard.page.down");
        map.put(GLFW_KEY_HOME, "key.keyboard.home");
        map.put(GLFW_KEY_END, "key.keyboard.end");
        map.put(GLFW_KEY_CAPS_LOCK, "key.keyboard.caps.lock");
        map.put(GLFW_KEY_SCROLL_LOCK, "key.keyboard.scroll.lock");
        map.put(GLFW_KEY_NUM_LOCK, "key.keyboard.num.lock");
        map.put(GLFW_KEY_PRINT_SCREEN, "key.keyboard.print.screen");
        map.put(GLFW_KEY_PAUSE, "key.keyboard.pause");
        map.put(GLFW_KEY_KP_DECIMAL, "key.keyboard.keypad.decimal");
        map.put(GLFW_KEY_KP_DIVIDE, "key.keyboard.keypad.divide");
        map.put(GLFW_KEY_KP_MULTIPLY, "key.keyboard.keypad.multiply");
        map.put(GLFW_KEY_KP_SUBTRACT, "key.keyboard.keypad.subtract");
        map.put(GLFW_KEY_KP_ADD, "key.keyboard.keypad.add");
        map.put(GLFW_KEY_KP_ENTER, "key.keyboard.keypad.enter");
        map.put(GLFW_KEY_KP_EQUAL, "key.keyboard.keypad.equal");
        map.put(GLFW_KEY_LEFT_SHIFT, "key.keyboard.left.shift");
        map.put(GLFW_KEY_LEFT_CONTROL, "key.keyboard.left.control");
        map.put(GLFW_KEY_LEFT_ALT, "key.keyboard.left.alt");
        map.put(GLFW_KEY_LEFT_SUPER, "key.keyboard.left.win");
        map.put(GLFW_KEY_RIGHT_SHIFT, "key.keyboard.right.shift");
        map.put(GLFW_KEY_RIGHT_CONTROL, "key.keyboard.right.control");
        map.put(GLFW_KEY_RIGHT_ALT, "key.keyboard.right.alt");
        map.put(GLFW_KEY_RIGHT_SUPER, "key.keyboard.right.win");
        map.put(GLFW_KEY_MENU, "key.keyboard.menu");

        // Digits and letters reuse their ASCII character: 48 gives "key.keyboard.0" and 65 gives
        // "key.keyboard.a", lowercased with Locale.ROOT so the result does not depend on the
        // default locale.
        for (int k = GLFW_KEY_0; k <= GLFW_KEY_9; k++) {
            map.put(k, "key.keyboard." + (char) k);
        }
        for (int k = GLFW_KEY_A; k <= GLFW_KEY_Z; k++) {
            map.put(k, "key.keyboard." + String.valueOf((char) k).toLowerCase(Locale.ROOT));
        }
        // Covers F1 to F24 because the bound excludes 314; code 301 gives 301 - 290 + 1 = 12, so
        // "key.keyboard.f12".
        for (int k = GLFW_KEY_F1; k < GLFW_KEY_F25; k++) {
            map.put(k, "key.keyboard.f" + (k - GLFW_KEY_F1 + 1));
        }
        // Keypad codes 320 to 329 map to "key.keyboard.keypad.0" through "key.keyboard.keypad.9".
        for (int k = GLFW_KEY_KP_0; k <= GLFW_KEY_KP_9; k++) {
            map.put(k, "key.keyboard.keypad." + (k - GLFW_KEY_KP_0));
        }
        return map;
    }
}
