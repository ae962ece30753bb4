package net.ralvetix.keybindoverlay;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.ralvetix.keybindoverlay.render.KeybindOverlayRenderHooks;
import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_304;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_437;

public class KeybindOverlayScreen extends class_437 {
    private float scale = 1.0f;
    private Palette palette = Palette.dark(0x7E8FFF);

    /**
     * One entry per binding: a readable action name, the raw id, the source name, the shown key,
     * the canonical code, and the special and unbound flags used for placement.
     */
    record BindInfo(String actionName, String actionId, String source, String displayKey, String code, boolean special, boolean unbound) {
        static BindInfo from(class_304 binding, Set<String> codes) {
            String actionId = binding.method_1431();
            String actionName = friendlyActionName(safeText(literalText(actionId)), actionId);
            String key = safeText(binding.method_16007());
            String rawKey = binding.method_1428();
            // Unbound is decided from either the display text or the raw name, so it still holds
            // when one of them is localized or empty.
            boolean unbound = key.equalsIgnoreCase("Not Bound") || rawKey.contains("unknown") || rawKey.contains("unknown_key");
            // The code must be worked out before the membership check below. The codes set holds
            // canonical names such as "KeyW" or "ShiftLeft".
            String code = codeFromTranslation(rawKey, key);
            boolean known = codes.contains(code);
            boolean combo = looksLikeCombo(key, rawKey);
            // A binding is special when its code is not in the given set, when the key or raw text
            // looks like a combo, scroll or mouse input, or when the raw name starts with
            // "key.mouse.". Such bindings cannot sit on a single keyboard key.
            boolean special = !known || combo || rawKey.toLowerCase(Locale.ROOT).startsWith("key.mouse.");
            return new BindInfo(actionName, actionId, KeybindOverlayV4Polish.resolveSource(actionId), key, code, special, unbound);
        }

        private static String friendlyActionName(String translated, String actionId) {
            // Falls back to the raw id when there is no translation, or when the translation just
            // echoes the id.
            String value = translated == null || translated.isBlank() || translated.equals(actionId) ? actionId : translated;
            if (value == null) return "";
            String lower = value.toLowerCase(Locale.ROOT);
            // Suffix matches run before the hotbar and generic rules. Any id ending in ".forward",
            // ".back", ".left" or ".right" gets a movement name, for example "key.mod.forward"
            // becomes "Walk Forward".
            if (lower.equals("key.forward") || lower.endsWith(".forward")) return "Walk Forward";
            if (lower.equals("key.back") || lower.endsWith(".back")) return "Walk Back";
            if (lower.equals("key.left") || lower.endsWith(".left")) return "Strafe Left";
            if (lower.equals("key.right") || lower.endsWith(".right")) return "Strafe Right";
            // Captures one digit, so "key.hotbar.3" becomes "Hotbar Slot 3".
            Matcher hotbar = Pattern.compile("key\\.hotbar\\.(\\d)", Pattern.CASE_INSENSITIVE).matcher(value);
            if (hotbar.find()) return "Hotbar Slot " + hotbar.group(1);
            // "key." and "bind." are removed wherever they occur, and underscores become spaces.
            // For example, "key.sodium.toggle_fog" becomes "Sodium Toggle Fog". Only the first
            // letter of each word is changed.
            String cleaned = value.replace("key.", "").replace("bind.", "").replace('_', ' ');
            String[] parts = cleaned.split("[. ]+");
            StringBuilder builder = new StringBuilder();
            for (String part : parts) {
                if (part.isBlank()) continue;
                if (!builder.isEmpty()) builder.append(' ');
                builder.append(Character.toUpperCase(part.charAt(0))).append(part.length() > 1 ? part.substring(1) : "");
            }
            // If every part was blank, the uncleaned value is kept, so the result is never empty
            // unless the input was.
            return builder.isEmpty() ? value : builder.toString();
        }

        private static boolean looksLikeCombo(String key, String raw) {
            // Null-tolerant. "+" catches shown combos such as "Ctrl + X", and any mention of
            // scroll or mouse counts as a combo too.
            String text = ((key == null ? "" : key) + " " + (raw == null ? "" : raw)).toLowerCase(Locale.ROOT);
            return text.contains("+") || text.contains("scroll") || text.contains("mouse");
        }

        /**
         * Order matters. Named mods are checked before the "minecraft" and "key." fallback, which
         * would otherwise claim ids that only start with "key.".
         */
        private static String guessSource(String id) {
            String normalized = id == null ? "" : id.toLowerCase(Locale.ROOT);
            if (normalized.contains("keybind_overlay_helper")) return "Keybind Overlay";
            if (normalized.contains("litematica")) return "Litematica";
            if (normalized.contains("malilib")) return "MaLiLib";
            if (normalized.contains("tweakeroo")) return "Tweakeroo";
            if (normalized.contains("sodium")) return "Sodium";
            if (normalized.contains("replay")) return "Replay";
            if (normalized.contains("iris")) return "Iris";
            if (normalized.contains("minecraft") || normalized.startsWith("key.")) return "Minecraft";
            // Otherwise the segment after the first dot is capitalized, for example "foo.bar.baz"
            // gives "Bar". If there is no usable dot, the result is "Mod".
            int dot = normalized.indexOf('.');
            if (dot > 0 && dot + 1 < id.length()) {
                String after = id.substring(dot + 1);
                int second = after.indexOf('.');
                if (second > 0) after = after.substring(0, second);
                return after.isBlank() ? "Mod" : Character.toUpperCase(after.charAt(0)) + after.substring(1);
            }
            return "Mod";
        }
    }

    private static String codeFromTranslation(String raw, String display) {
        String value = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
        // For example, "key.keyboard.left.shift" yields "left.shift", which the switch maps to
        // "ShiftLeft".
        int index = value.indexOf("key.keyboard.");
        if (index >= 0) {
            // Quote, brace and bracket characters become spaces, so a name taken from serialized
            // text still parses. For example, `key.keyboard.w"}` gives "w" here, then "KeyW".
            String token = value.substring(index + "key.keyboard.".length()).replace('}', ' ').replace(']', ' ').replace('\'', ' ').replace('"', ' ').trim();
            // The token stops at the first space, comma, semicolon or parenthesis. Only the key
            // name directly after the prefix is kept.
            token = token.split("[ ,;)]")[0];
            return keyboardCode(token);
        }
        // Without a keyboard prefix, the display text decides the code. The raw name is used only
        // when the display text is null or blank.
        return codeFromDisplay(display == null || display.isBlank() ? raw : display);
    }

    private static String keyboardCode(String token) {
        // '-' is folded into '.', so "left-shift" and "left.shift" map to the same code.
        String value = token.replace('-', '.').toLowerCase(Locale.ROOT);
        if (value.length() == 1) {
            char c = value.charAt(0);
            if (c >= 'a' && c <= 'z') return "Key" + Character.toUpperCase(c);
            if (c >= '0' && c <= '9') return "Digit" + c;
        }
        return switch (value) {
            case "escape" -> "Escape";
            case "space" -> "Space";
            case "tab" -> "Tab";
            case "enter" -> "Enter";
            case "backspace" -> "Backspace";
            case "left.shift" -> "ShiftLeft";
            case "right.shift" -> "ShiftRight";
            case "left.control" -> "ControlLeft";
            case "right.control" -> "ControlRight";
            case "left.alt" -> "AltLeft";
            case "right.alt" -> "AltRight";
            case "caps.lock" -> "CapsLock";
            case "grave.accent", "grave" -> "Backquote";
            case "minus" -> "Minus";
            case "equal" -> "Equal";
            case "left.bracket" -> "BracketLeft";
            case "right.bracket" -> "BracketRight";
            case "backslash" -> "Backslash";
            case "semicolon" -> "Semicolon";
            case "apostrophe" -> "Quote";
            case "comma" -> "Comma";
            case "period" -> "Period";
            case "slash" -> "Slash";
            case "up" -> "ArrowUp";
            case "down" -> "ArrowDown";
            case "left" -> "ArrowLeft";
            case "right" -> "ArrowRight";
            // "f1" to "f99" become "F1" to "F99". Any other token goes through the display
            // mapping, so an unknown token comes back uppercased, for example "keypad.1" becomes
            // "KEYPAD.1".
            default -> value.matches("f[0-9]{1,2}") ? value.toUpperCase(Locale.ROOT) : codeFromDisplay(value);
        };
    }

    /**
     * Returns "" for null and the trimmed, uppercased text for anything unmatched. Its code names
     * must stay identical to keyboardCode's and to the names Layout.qwertyLabel understands.
     */
    private static String codeFromDisplay(String raw) {
        if (raw == null) return "";
        String display = raw.trim().toUpperCase(Locale.ROOT);
        if (display.length() == 1) {
            char c = display.charAt(0);
            if (c >= 'A' && c <= 'Z') return "Key" + c;
            if (c >= '0' && c <= '9') return "Digit" + c;
        }
        return switch (display) {
            case "ESC", "ESCAPE" -> "Escape";
            case "SPACE", "SPACEBAR" -> "Space";
            case "TAB" -> "Tab";
            case "ENTER", "RETURN" -> "Enter";
            case "BACK", "BACKSPACE" -> "Backspace";
            case "SHIFT", "LEFT SHIFT" -> "ShiftLeft";
            case "RIGHT SHIFT" -> "ShiftRight";
            case "CTRL", "CONTROL", "LEFT CONTROL", "LEFT CTRL" -> "ControlLeft";
            case "RIGHT CONTROL", "RIGHT CTRL" -> "ControlRight";
            case "ALT", "LEFT ALT" -> "AltLeft";
            case "RIGHT ALT" -> "AltRight";
            case "CAPS", "CAPS LOCK" -> "CapsLock";
            case "`", "GRAVE" -> "Backquote";
            case "-" -> "Minus";
            case "=" -> "Equal";
            case "[" -> "BracketLeft";
            case "]" -> "BracketRight";
            case "\\" -> "Backslash";
            case ";" -> "Semicolon";
            case "'" -> "Quote";
            case "," -> "Comma";
            case "." -> "Period";
            case "/" -> "Slash";
            case "↑", "UP", "ARROW UP" -> "ArrowUp";
            case "↓", "DOWN", "ARROW DOWN" -> "ArrowDown";
            case "←", "LEFT", "ARROW LEFT" -> "ArrowLeft";
            case "→", "RIGHT", "ARROW RIGHT" -> "ArrowRight";
            default -> display.matches("F[0-9]{1,2}") ? display : display;
        };
    }

    /**
     * Uses the same suffix rule as friendlyActionName and returns "" for actions with no default.
     * For example, "key.hotbar.1" gives "Digit1".
     */
    private static String defaultCodeForAction(String actionId) {
        String lower = actionId == null ? "" : actionId.toLowerCase(Locale.ROOT);
        if (lower.equals("key.forward") || lower.endsWith(".forward")) return "KeyW";
        if (lower.equals("key.back") || lower.endsWith(".back")) return "KeyS";
        if (lower.equals("key.left") || lower.endsWith(".left")) return "KeyA";
        if (lower.equals("key.right") || lower.endsWith(".right")) return "KeyD";
        if (lower.equals("key.jump") || lower.endsWith(".jump")) return "Space";
        if (lower.equals("key.sneak") || lower.endsWith(".sneak")) return "ShiftLeft";
        if (lower.equals("key.sprint") || lower.endsWith(".sprint")) return "ControlLeft";
        if (lower.equals("key.inventory") || lower.endsWith(".inventory")) return "KeyE";
        if (lower.equals("key.drop") || lower.endsWith(".drop")) return "KeyQ";
        if (lower.equals("key.swapoffhand") || lower.endsWith(".swapoffhand")) return "KeyF";
        if (lower.equals("key.chat") || lower.endsWith(".chat")) return "KeyT";
        if (lower.equals("key.command") || lower.endsWith(".command")) return "Slash";
        if (lower.equals("key.toggleperspective") || lower.endsWith(".toggleperspective")) return "F5";
        if (lower.equals("key.debug") || lower.endsWith(".debug")) return "F3";
        Matcher hotbar = Pattern.compile("key\\.hotbar\\.(\\d)", Pattern.CASE_INSENSITIVE).matcher(lower);
        if (hotbar.find()) return "Digit" + hotbar.group(1);
        return "";
    }

    /**
     * Delegates unchanged. This has the same effect as v49DrawNormalScreenOriginal.
     */
    private void drawNormalScreen(class_332 context, int mouseX, int mouseY, int width, float delta) {
        drawNormalScreen$original(context, mouseX, mouseY, width, delta);
    }

    // Accessors used by the helper classes that render and drive this screen.
    final float v49Scale() { return scale; }

    final Palette v49Palette() { return palette; }

    final class_327 v49TextRenderer() { return textRenderer(); }

    /**
     * Lets the helper classes reach the same drawing that drawNormalScreen performs.
     */
    final void v49DrawNormalScreenOriginal(class_332 context, int mouseX, int mouseY, int width, float delta) {
        drawNormalScreen$original(context, mouseX, mouseY, width, delta);
    }

    /**
     * All per-frame work is handed to KeybindOverlayStability. The screen itself holds only the
     * scale and the palette.
     */
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        KeybindOverlayStability.renderFrame(this, context, mouseX, mouseY, delta);
    }

    protected void method_25426() {
        KeybindOverlayStability.handleScreenInit(this);
    }

    private void drawPanel(class_332 context, int x, int y, int width, int height, int radius, int fillColor, int borderColor) {
        KeybindOverlayRenderHooks.drawPanelRequired(this, context, x, y, width, height, radius, fillColor, borderColor);
    }

    private void drawRotatedRoundedPolygonRect(class_332 context, double centerX, double centerY, double width, double height, double radius,
            int fillColor, int borderColor, float borderWidth, double angle) {
        KeybindOverlayRenderHooks.drawRotatedRoundedRectRequired(this, context, centerX, centerY, width, height, radius, fillColor, borderColor, borderWidth, angle);
    }

    private void fill(class_332 context, int x1, int y1, int x2, int y2, int color) {
        KeybindOverlayRenderHooks.drawFillRequired(context, x1, y1, x2, y2, color);
    }

    private void drawRotatedLine(class_332 context, double x1, double y1, double x2, double y2, int color, float thickness) {
        KeybindOverlayRenderHooks.drawRotatedLineRequired(context, x1, y1, x2, y2, color, thickness);
    }

    private void drawPolygon(class_332 context, List points, int color) {
        KeybindOverlayRenderHooks.drawPolygonListRequired(context, points, color);
    }

    private void drawPolygon(class_332 context, double[] xs, double[] ys, int count, int color) {
        KeybindOverlayRenderHooks.drawPolygonArrayRequired(context, xs, ys, count, color);
    }

    private void drawPolyline(class_332 context, List points, boolean closed, int color, float thickness) {
        KeybindOverlayRenderHooks.drawPolylineListRequired(context, points, closed, color, thickness);
    }

    private void drawPolyline(class_332 context, double[] xs, double[] ys, int count, boolean closed, int color, float thickness) {
        KeybindOverlayRenderHooks.drawPolylineArrayRequired(context, xs, ys, count, closed, color, thickness);
    }

    private void drawSettingsMenus(class_332 context, int mouseX, int mouseY) {
        KeybindOverlayUiTweaks.drawSettingsMenus(this, context, mouseX, mouseY);
    }

    private boolean handleSettingsMenusClick(double mouseX, double mouseY) {
        return KeybindOverlayUiTweaks.handleSettingsClick(this, mouseX, mouseY);
    }

    private void updateRoundingFromMouse(double mouseX) {
        KeybindOverlayUiTweaks.updateRounding(this, mouseX);
    }

    private void updateColorPickerFromMouse(double mouseX, double mouseY, int x, int y, int size) {
        KeybindOverlayUiTweaks.updateColorPicker(this, mouseX, mouseY, x, y, size);
    }

    private void updateHoveredKey(int mouseX, int mouseY, int width) {
        KeybindOverlayUiTweaks.updateHoveredKey(this, mouseX, mouseY, width);
    }

    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        return KeybindOverlayUiTweaks.handleMouseScrolled(this, mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    private void drawKeyboard(class_332 context, int mouseX, int mouseY, int width, float delta) {
        KeybindOverlayQol.drawKeyboardCanonical(this, context, mouseX, mouseY, width, delta);
    }

    public boolean method_25404(class_11908 event) {
        return KeybindOverlayQol.handleKeyEvent(this, event);
    }

    public boolean method_25400(class_11905 event) {
        return KeybindOverlayQol.handleCharacterEvent(this, event);
    }

    public boolean method_25403(class_11909 event, double deltaX, double deltaY) {
        return KeybindOverlayQol.handleMouseDragged(this, event, deltaX, deltaY);
    }

    public boolean method_25406(class_11909 event) {
        return KeybindOverlayQol.handleMouseRelease(this, event);
    }

    public boolean method_25402(class_11909 event, boolean doubleClick) {
        return KeybindOverlayV4Safe.dispatchMouseClick(this, event, doubleClick);
    }

    public void requestAnimatedClose() {
        KeybindOverlayV4Polish.requestAnimatedClose(this);
    }

    private void updatePalette() {
        KeybindOverlayV4Polish.updatePalette(this);
    }

    public void method_25393() {
        KeybindOverlayStability.tickOverlay(this);
    }

    /**
     * Maps canonical codes to the label printed on a key. Codes missing from the map fall back to
     * qwertyLabel, so a Dvorak "Space" key still reads "Space". Map.ofEntries rejects duplicate
     * keys when the layout is built.
     */
    private record Layout(String name, Map<String, String> labels) {
        String labelFor(String code) { return labels.getOrDefault(code, qwertyLabel(code)); }
        static Layout qwerty() { return new Layout("QWERTY", Map.of()); }
        static Layout dvorak() {
            return new Layout("Dvorak", Map.ofEntries(
                    Map.entry("KeyQ", "'"), Map.entry("KeyW", ","), Map.entry("KeyE", "."), Map.entry("KeyR", "P"), Map.entry("KeyT", "Y"), Map.entry("KeyY", "F"), Map.entry("KeyU", "G"), Map.entry("KeyI", "C"), Map.entry("KeyO", "R"), Map.entry("KeyP", "L"),
                    Map.entry("KeyA", "A"), Map.entry("KeyS", "O"), Map.entry("KeyD", "E"), Map.entry("KeyF", "U"), Map.entry("KeyG", "I"), Map.entry("KeyH", "D"), Map.entry("KeyJ", "H"), Map.entry("KeyK", "T"), Map.entry("KeyL", "N"), Map.entry("KeyZ", ";"),
                    Map.entry("KeyX", "Q"), Map.entry("KeyC", "J"), Map.entry("KeyV", "K"), Map.entry("KeyB", "X"), Map.entry("KeyN", "B"), Map.entry("KeyM", "M"), Map.entry("Minus", "["), Map.entry("Equal", "]"), Map.entry("BracketLeft", "/")));
        }
        static Layout colemak() {
            return new Layout("Colemak", Map.ofEntries(
                    Map.entry("KeyQ", "Q"), Map.entry("KeyW", "W"), Map.entry("KeyE", "F"), Map.entry("KeyR", "P"), Map.entry("KeyT", "G"), Map.entry("KeyY", "J"), Map.entry("KeyU", "L"), Map.entry("KeyI", "U"), Map.entry("KeyO", "Y"), Map.entry("KeyP", ";"),
                    Map.entry("KeyA", "A"), Map.entry("KeyS", "R"), Map.entry("KeyD", "S"), Map.entry("KeyF", "T"), Map.entry("KeyG", "D"), Map.entry("KeyH", "H"), Map.entry("KeyJ", "N"), Map.entry("KeyK", "E"), Map.entry("KeyL", "I"), Map.entry("Semicolon", "O"),
                    Map.entry("KeyZ", "Z"), Map.entry("KeyX", "X"), Map.entry("KeyC", "C"), Map.entry("KeyV", "V"), Map.entry("KeyB", "B"), Map.entry("KeyN", "K"), Map.entry("KeyM", "M")));
        }
        /**
         * Strips the "Key" and "Digit" prefixes, so "KeyW" gives "W" and "Digit7" gives "7".
         * Unknown codes are shown unchanged. The code must not be null.
         */
        private static String qwertyLabel(String code) {
            if (code.startsWith("Key")) return code.substring(3);
            if (code.startsWith("Digit")) return code.substring(5);
            return switch (code) {
                case "Escape" -> "Esc"; case "CapsLock" -> "Caps"; case "ShiftLeft", "ShiftRight" -> "Shift"; case "ControlLeft", "ControlRight" -> "Ctrl";
                case "AltLeft", "AltRight" -> "Alt"; case "Backspace" -> "Back"; case "Backquote" -> "`"; case "Minus" -> "-"; case "Equal" -> "=";
                case "BracketLeft" -> "["; case "BracketRight" -> "]"; case "Backslash" -> "\\"; case "Semicolon" -> ";"; case "Quote" -> "'"; case "Comma" -> ",";
                case "Period" -> "."; case "Slash" -> "/"; case "ArrowUp" -> "↑"; case "ArrowDown" -> "↓"; case "ArrowLeft" -> "←"; case "ArrowRight" -> "→"; default -> code;
            };
        }
    }
}
