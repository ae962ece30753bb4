// Part of the stand-in game (not the real game): names of keyboard keys and mouse buttons as
// Minecraft's key bindings save them ("key.keyboard.w", "key.mouse.left") and show them ("W").
package net.minecraft;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class KeyNames {
    private static final Map<Integer, String> KEYBOARD = new HashMap<>();
    private static final Map<String, Integer> CODES = new HashMap<>();

    static {
        // GLFW's world keys 161 and 162, which the game names key.keyboard.world.1 and
        // key.keyboard.world.2, are not listed, so keyCode gives -1 for them and translationKey
        // gives key.keyboard.unknown.
        String[][] named = {
                {"32", "space"}, {"39", "apostrophe"}, {"44", "comma"}, {"45", "minus"}, {"46", "period"},
                {"47", "slash"}, {"59", "semicolon"}, {"61", "equal"}, {"91", "left.bracket"},
                {"92", "backslash"}, {"93", "right.bracket"}, {"96", "grave.accent"}, {"256", "escape"},
                {"257", "enter"}, {"258", "tab"}, {"259", "backspace"}, {"260", "insert"}, {"261", "delete"},
                {"262", "right"}, {"263", "left"}, {"264", "down"}, {"265", "up"}, {"266", "page.up"},
                {"267", "page.down"}, {"268", "home"}, {"269", "end"}, {"280", "caps.lock"},
                {"281", "scroll.lock"}, {"282", "num.lock"}, {"283", "print.screen"}, {"284", "pause"},
                {"330", "keypad.decimal"}, {"331", "keypad.divide"}, {"332", "keypad.multiply"},
                {"333", "keypad.subtract"}, {"334", "keypad.add"}, {"335", "keypad.enter"},
                {"336", "keypad.equal"}, {"340", "left.shift"}, {"341", "left.control"}, {"342", "left.alt"},
                {"343", "left.win"}, {"344", "right.shift"}, {"345", "right.control"}, {"346", "right.alt"},
                {"347", "right.win"}, {"348", "menu"}
        };
        for (String[] entry : named) {
            KEYBOARD.put(Integer.parseInt(entry[0]), entry[1]);
        }
        for (int key = 48; key <= 57; key++) {
            KEYBOARD.put(key, String.valueOf((char) key));
        }
        for (int key = 65; key <= 90; key++) {
            KEYBOARD.put(key, String.valueOf((char) key).toLowerCase(Locale.ROOT));
        }
        for (int key = 290; key <= 314; key++) {
            KEYBOARD.put(key, "f" + (key - 289));
        }
        for (int key = 320; key <= 329; key++) {
            KEYBOARD.put(key, "keypad." + (key - 320));
        }
        KEYBOARD.forEach((code, name) -> CODES.put(name, code));
    }

    private KeyNames() {
    }

    public static String translationKey(int code, boolean mouse) {
        if (mouse) {
            return switch (code) {
                case 0 -> "key.mouse.left";
                case 1 -> "key.mouse.right";
                case 2 -> "key.mouse.middle";
                default -> "key.mouse." + (code + 1);
            };
        }
        String name = KEYBOARD.get(code);
        return name == null ? "key.keyboard.unknown" : "key.keyboard." + name;
    }

    /**
     * The GLFW key code of a name such as "w", "f12" or "left.shift", or -1.
     */
    public static int keyCode(String name) {
        return CODES.getOrDefault(name.toLowerCase(Locale.ROOT), -1);
    }

    /** The name shown for a key: "W", "Left Shift", "F12", "Left Button", "Button 4". */
    public static String displayName(String translationKey) {
        String translated = Language.translate(translationKey);
        if (!translated.equals(translationKey)) {
            return translated;
        }
        if (translationKey.startsWith("key.mouse.")) {
            String button = translationKey.substring("key.mouse.".length());
            return button.matches("\\d+") ? "Button " + button : capitalized(button) + " Button";
        }
        if (translationKey.equals("key.keyboard.unknown")) {
            return "Not Bound";
        }
        return capitalized(translationKey.substring("key.keyboard.".length()));
    }

    private static String capitalized(String name) {
        StringBuilder words = new StringBuilder();
        for (String word : name.split("\\.")) {
            words.append(words.length() == 0 ? "" : " ").append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return words.toString();
    }
}
