package net.ralvetix.keybindoverlay;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import net.minecraft.class_2561;
import net.minecraft.class_437;
import org.lwjgl.glfw.GLFW;

public class KeybindOverlayScreen extends class_437 {
    private final List<KeyCap> keyCaps = new ArrayList<>();
    private final Map<String, String> trimCache = new HashMap<>();
    private final Map<String, String> previewNameCache = new HashMap<>();
    private final Map<String, List<String>> splitPreviewWordsCache = new HashMap<>();
    private final Map<String, List<String>> previewLinesCache = new HashMap<>();

    private String hotbarSlotDigit(String action) {
        int slotIndex = action.indexOf("slot");
        // Both "slot" and either "hotbar" or "inventory" must appear, case-sensitively. Only the
        // first digit after the first "slot" is returned, so "hotbar slot 10" gives "1".
        if (slotIndex < 0 || !(action.contains("hotbar") || action.contains("inventory"))) return null;
        for (int i = slotIndex + 4; i < action.length(); i++) {
            char value = action.charAt(i);
            if (value >= '0' && value <= '9') return String.valueOf(value);
        }
        return null;
    }

    private KeyCap keyAt(double mouseX, double mouseY) {
        ensureKeyCapCache();
        for (KeyCap keyCap : keyCaps) {
            // Edges are inclusive and the first cap in list order wins, so a point on a shared
            // border goes to the earlier cap.
            if (inside(mouseX, mouseY, keyCap.x(), keyCap.y(), keyCap.w(), keyCap.h())) return keyCap;
        }
        return null;
    }

    private void clearTextLayoutCaches() {
        this.trimCache.clear();
        this.previewNameCache.clear();
        this.splitPreviewWordsCache.clear();
        this.previewLinesCache.clear();
    }

    @FunctionalInterface
    private interface SupplierWithThrowable<T> {
        T get() throws Throwable;
    }
    /**
     * Scales the existing alpha rather than replacing it. For example, 0x80FFFFFF with 0.5 gives
     * alpha round(128 × 0.5) = 64, which is 0x40FFFFFF.
     */
    private static int withAlpha(int argb, float alphaMul) { return (argb & 0x00ffffff) | (Math.round(((argb >>> 24) & 0xff) * clamp(alphaMul, 0.0f, 1.0f)) << 24); }
    private static int rgb(int color) { return color & 0x00ffffff; }
    /**
     * Inputs are masked, so an alpha of 256 wraps to 0 instead of saturating.
     */
    private static int argb(int alpha, int rgb) { return ((alpha & 0xff) << 24) | (rgb & 0x00ffffff); }
    private static int mixRgb(int a, int b, float amount) {
        float t = clamp(amount, 0.0f, 1.0f);
        int ar = (a >> 16) & 0xff;
        int ag = (a >> 8) & 0xff;
        int ab = a & 0xff;
        int br = (b >> 16) & 0xff;
        int bg = (b >> 8) & 0xff;
        int bb = b & 0xff;
        // The input alpha is ignored and the result has alpha 0. Black and white at 0.5 give
        // round(127.5) = 128 per channel, which is 0x808080.
        return (Math.round(ar + (br - ar) * t) << 16) | (Math.round(ag + (bg - ag) * t) << 8) | Math.round(ab + (bb - ab) * t);
    }
    private int strongerColor(int argb, float satBoost, float valueBoost) {
        float[] hsv = rgbToHsv(rgb(argb));
        // The +0.06 gives even a grey input some saturation. The original alpha is kept.
        hsv[1] = clamp(hsv[1] * satBoost + 0.06f, 0.0f, 1.0f);
        hsv[2] = clamp(hsv[2] + valueBoost, 0.0f, 1.0f);
        return argb(((argb >>> 24) & 0xff), hsvToRgb(hsv[0], hsv[1], hsv[2]));
    }
    /**
     * Alpha is dropped, so only six hex digits are produced.
     */
    private static String hex(int argb) { return String.format("#%06X", argb & 0x00ffffff); }

    // Usually picks a horizontal edge by which side of the key cap's centre lies, otherwise a vertical one.
    private static int chooseEdge(KeyCap cap, Random random) {
        double centerX = cap.x() + cap.w() * 0.5;
        double centerY = cap.y() + cap.h() * 0.5;
        double leftSpace = centerX;
        double rightSpace = Math.max(1.0, 10000.0 - centerX);
        if (random.nextFloat() < 0.55F) return centerX < 800.0 ? 0 : 1;
        return centerY < 450.0 ? 2 : 3;
    }

    // Point on a cubic Bezier curve through start, two control points and end.
    private static Point cubic(double startX, double startY, double control1X, double control1Y, double control2X, double control2Y, double endX, double endY, float p) {
        return new Point(cubicCoord(startX, control1X, control2X, endX, p), cubicCoord(startY, control1Y, control2Y, endY, p));
    }

    private static double cubicCoord(double a, double b, double c, double d, float p) {
        double m = 1.0 - p;
        // At p = 0 this returns a and at p = 1 it returns d. The control points b and c pull the
        // curve but are not passed through.
        return m * m * m * a + 3.0 * m * m * p * b + 3.0 * m * p * p * c + p * p * p * d;
    }

    private static boolean inside(double mouseX, double mouseY, int x, int y, int w, int h) {
        return mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h;
    }

    private static int clamp(int value, int min, int max) { return Math.max(min, Math.min(max, value)); }
    private static float clamp(float value, float min, float max) { return Math.max(min, Math.min(max, value)); }
    private static float mix(float a, float b, float t) { return a + (b - a) * clamp(t, 0f, 1f); }
    private static double mix(double a, double b, double t) { return a + (b - a) * Math.max(0.0, Math.min(1.0, t)); }
    private static double clampDouble(double value, double min, double max) { return Math.max(min, Math.min(max, value)); }
    private static float smoothstep(float value) { float x = clamp(value, 0f, 1f); return x * x * (3f - 2f * x); }
    private static float smootherstep(float value) {
        float x = clamp(value, 0f, 1f);
        // Equals 6x^5 - 15x^4 + 10x^3, with zero first and second derivatives at both ends. At 0.5
        // it gives 0.5.
        return x * x * x * (x * (x * 6f - 15f) + 10f);
    }

    private static final Map<Integer, String> GLFW_TO_KEYBOARD_CODE = buildGlfwKeyboardCodeMap();

    private static Map<Integer, String> buildGlfwKeyboardCodeMap() {
        Map<Integer, String> map = new HashMap<>();
        map.put(GLFW.GLFW_KEY_ESCAPE, "Escape");
        // Relies on GLFW_KEY_F1 to GLFW_KEY_F12 being consecutive codes, which they are. The same
        // holds for GLFW_KEY_0 to GLFW_KEY_9 below.
        for (int i = 1; i <= 12; i++) map.put(GLFW.GLFW_KEY_F1 + i - 1, "F" + i);
        map.put(GLFW.GLFW_KEY_GRAVE_ACCENT, "Backquote");
        for (int i = 0; i <= 9; i++) map.put(GLFW.GLFW_KEY_0 + i, "Digit" + i);
        map.put(GLFW.GLFW_KEY_MINUS, "Minus");
        map.put(GLFW.GLFW_KEY_EQUAL, "Equal");
        map.put(GLFW.GLFW_KEY_BACKSPACE, "Backspace");
        map.put(GLFW.GLFW_KEY_TAB, "Tab");
        // GLFW letter key codes equal the uppercase ASCII values, so 'A' maps to GLFW_KEY_A.
        for (char c = 'A'; c <= 'Z'; c++) map.put((int) c, "Key" + c);
        map.put(GLFW.GLFW_KEY_LEFT_BRACKET, "BracketLeft");
        map.put(GLFW.GLFW_KEY_RIGHT_BRACKET, "BracketRight");
        map.put(GLFW.GLFW_KEY_BACKSLASH, "Backslash");
        map.put(GLFW.GLFW_KEY_CAPS_LOCK, "CapsLock");
        map.put(GLFW.GLFW_KEY_SEMICOLON, "Semicolon");
        map.put(GLFW.GLFW_KEY_APOSTROPHE, "Quote");
        map.put(GLFW.GLFW_KEY_ENTER, "Enter");
        map.put(GLFW.GLFW_KEY_LEFT_SHIFT, "ShiftLeft");
        map.put(GLFW.GLFW_KEY_RIGHT_SHIFT, "ShiftRight");
        map.put(GLFW.GLFW_KEY_COMMA, "Comma");
        map.put(GLFW.GLFW_KEY_PERIOD, "Period");
        map.put(GLFW.GLFW_KEY_SLASH, "Slash");
        map.put(GLFW.GLFW_KEY_LEFT_CONTROL, "ControlLeft");
        map.put(GLFW.GLFW_KEY_LEFT_ALT, "AltLeft");
        map.put(GLFW.GLFW_KEY_SPACE, "Space");
        map.put(GLFW.GLFW_KEY_RIGHT_ALT, "AltRight");
        map.put(GLFW.GLFW_KEY_RIGHT_CONTROL, "ControlRight");
        map.put(GLFW.GLFW_KEY_LEFT, "ArrowLeft");
        map.put(GLFW.GLFW_KEY_UP, "ArrowUp");
        map.put(GLFW.GLFW_KEY_DOWN, "ArrowDown");
        map.put(GLFW.GLFW_KEY_RIGHT, "ArrowRight");
        return map;
    }

    /**
     * KEYBOARD is declared after GLFW_TO_KEYBOARD_CODE. If this ran during static initialization
     * before KEYBOARD was set, the loop would hit null.
     */
    private static Set<String> knownKeyboardCodes() {
        Set<String> codes = new HashSet<>();
        for (List<KeyDef> row : KEYBOARD) {
            for (KeyDef def : row) {
                // The stacked cell's own code "ArrowStack" is never added. Only the two arrows it
                // holds count as known codes.
                if (def.arrowStack()) {
                    codes.add("ArrowUp");
                    codes.add("ArrowDown");
                } else if (def.code() != null && !def.code().isEmpty()) {
                    codes.add(def.code());
                }
            }
        }
        return codes;
    }

    private static class_2561 literalText(String value) {
        try {
            // Any lookup or invocation failure gives null rather than an exception, so callers
            // must handle null. A null value is passed as an empty string.
            Object result = class_2561.class.getMethod("method_43471", String.class).invoke(null, value == null ? "" : value);
            return result instanceof class_2561 ? (class_2561) result : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Never returns null. The named methods are tried first, then any public no-argument String
     * method other than toString, and the first non-null result wins. getMethods gives no fixed
     * order, so which of several such methods wins is not set.
     */
    private static String safeText(class_2561 text) {
        if (text == null) return "";
        for (String methodName : new String[] { "getString", "method_10851" }) {
            try {
                Object value = text.getClass().getMethod(methodName).invoke(text);
                if (value != null) return String.valueOf(value);
            } catch (Throwable ignored) {}
        }
        try {
            for (Method method : text.getClass().getMethods()) {
                if (method.getParameterCount() == 0 && method.getReturnType() == String.class && !method.getName().equals("toString")) {
                    method.setAccessible(true);
                    Object value = method.invoke(text);
                    if (value != null) return String.valueOf(value);
                }
            }
        } catch (Throwable ignored) {}
        String fallback = String.valueOf(text);
        // The plain toString result is used only when it is not the default "ClassName@hash" form,
        // which would otherwise show as text.
        return fallback == null || fallback.startsWith(text.getClass().getName() + "@") ? "" : fallback;
    }

    private record KeyDef(String code, float u, float gap, boolean arrowStack) {
        /**
         * A key of width u with no gap in front of it.
         */
        KeyDef(String code, float u) { this(code, u, 0.0f, false); }
        /**
         * A spacer with an empty code, zero width and only a gap.
         */
        KeyDef(float gap) { this("", 0.0f, gap, false); }
        /**
         * Takes one key unit and is marked arrowStack, so it is treated as the up and down arrows.
         */
        static KeyDef stackedArrows() { return new KeyDef("ArrowStack", 1.0f, 0.0f, true); }
    }

    /**
     * Widths are in key units. Each main row adds up to 15 units, for example 1.5 + 12 + 1.5 on
     * the Tab row and 4 × 1.25 + 6.25 + 0.75 + 3 on the bottom row. The function row adds up to
     * 14.
     */
    private static final List<List<KeyDef>> KEYBOARD = List.of(
            List.of(new KeyDef("Escape", 1), new KeyDef(0.5f), new KeyDef("F1", 1), new KeyDef("F2", 1), new KeyDef("F3", 1), new KeyDef("F4", 1), new KeyDef(0.25f), new KeyDef("F5", 1), new KeyDef("F6", 1), new KeyDef("F7", 1), new KeyDef("F8", 1), new KeyDef(0.25f), new KeyDef("F9", 1), new KeyDef("F10", 1), new KeyDef("F11", 1), new KeyDef("F12", 1)),
            List.of(new KeyDef("Backquote", 1), new KeyDef("Digit1", 1), new KeyDef("Digit2", 1), new KeyDef("Digit3", 1), new KeyDef("Digit4", 1), new KeyDef("Digit5", 1), new KeyDef("Digit6", 1), new KeyDef("Digit7", 1), new KeyDef("Digit8", 1), new KeyDef("Digit9", 1), new KeyDef("Digit0", 1), new KeyDef("Minus", 1), new KeyDef("Equal", 1), new KeyDef("Backspace", 2)),
            List.of(new KeyDef("Tab", 1.5f), new KeyDef("KeyQ", 1), new KeyDef("KeyW", 1), new KeyDef("KeyE", 1), new KeyDef("KeyR", 1), new KeyDef("KeyT", 1), new KeyDef("KeyY", 1), new KeyDef("KeyU", 1), new KeyDef("KeyI", 1), new KeyDef("KeyO", 1), new KeyDef("KeyP", 1), new KeyDef("BracketLeft", 1), new KeyDef("BracketRight", 1), new KeyDef("Backslash", 1.5f)),
            List.of(new KeyDef("CapsLock", 1.75f), new KeyDef("KeyA", 1), new KeyDef("KeyS", 1), new KeyDef("KeyD", 1), new KeyDef("KeyF", 1), new KeyDef("KeyG", 1), new KeyDef("KeyH", 1), new KeyDef("KeyJ", 1), new KeyDef("KeyK", 1), new KeyDef("KeyL", 1), new KeyDef("Semicolon", 1), new KeyDef("Quote", 1), new KeyDef("Enter", 2.25f)),
            List.of(new KeyDef("ShiftLeft", 2.25f), new KeyDef("KeyZ", 1), new KeyDef("KeyX", 1), new KeyDef("KeyC", 1), new KeyDef("KeyV", 1), new KeyDef("KeyB", 1), new KeyDef("KeyN", 1), new KeyDef("KeyM", 1), new KeyDef("Comma", 1), new KeyDef("Period", 1), new KeyDef("Slash", 1), new KeyDef("ShiftRight", 2.75f)),
            List.of(new KeyDef("ControlLeft", 1.25f), new KeyDef("AltLeft", 1.25f), new KeyDef("Space", 6.25f), new KeyDef("AltRight", 1.25f), new KeyDef("ControlRight", 1.25f), new KeyDef(0.75f), new KeyDef("ArrowLeft", 1), KeyDef.stackedArrows(), new KeyDef("ArrowRight", 1))
    );

    record KeyCap(String code, String label, int x, int y, int w, int h, List<BindInfo> binds) {}

    private record Point(double x, double y) {}

    private record Morph(KeyCap cap, double sx, double sy, double tx, double ty, double c1x, double c1y, double c2x, double c2y, double startW, double startH, float delay, float travel, float phase, int streamIndex) {}

    private record Melt(KeyCap cap, float delay, float travel, double fallDistance, float phase, int streamIndex, int steps) {}

    private record Rects(int themeX, int themeY, int themeW, int themeH, int layoutX, int layoutY, int layoutW, int layoutH, int specialX, int specialY, int specialW, int specialH, int normalX, int normalY, int normalW, int normalH) {}

    private record SpecialScene(double x, double y, double w, double h, double cx, double cy, List<Point> crack) {}

    private record KeyboardMetrics(int keySize, int gap, int rowGap, int w, int h) {}

    private record RoundedSpans(int[] topInsets, int bottomStart, int[] bottomInsets, int[] outlineInsets) {}

    private record Transform(double x, double y, double angle) {}

    // Small seeded pseudo-random generator (mulberry32).
    private static final class Mulberry {
        private int state;
        /**
         * Only the low 32 bits of the seed are kept, so seeds that differ only above bit 31 give
         * the same sequence.
         */
        Mulberry(long seed) { state = (int) seed; }
        double nextDouble() {
            int t = state += 0x6D2B79F5;
            t = (t ^ (t >>> 15)) * (t | 1);
            t = (t + ((t ^ (t >>> 7)) * (t | 61))) ^ t;
            // The unsigned 32-bit result divided by 2^32 is always in [0, 1).
            return Integer.toUnsignedLong(t ^ (t >>> 14)) / 4294967296.0;
        }
        float nextFloat() { return (float) nextDouble(); }
        /**
         * The clamp keeps the result in 0..bound-1 even if the float product rounds up to bound. A
         * bound of 0 or less yields 0.
         */
        int nextInt(int bound) { return Math.max(0, Math.min(bound - 1, (int) Math.floor(nextDouble() * bound))); }
    }

    record Palette(int text, int textSoft, int muted, int panel, int panelDark, int panelGlass, int border, int borderHover, int accentBorder, int accentBorderSoft, int accentDivider,
                   int button, int buttonHover, int key, int keyHover, int keyUsed, int keyBoundCount, int tooltipBorder, int previewText, int shadowText,
                   int bgMain, int bgAccentA, int bgAccentB, int bgWash, int glow) {
        static Palette dark(int accent) { return make(0x06070B, accent, false); }
        static Palette light(int accent) { return make(0xEEF2F7, accent, true); }
        /**
         * Backgrounds with luminance above 0.56 get the light text set. For example, 0xEEF2F7
         * comes to about 0.95.
         */
        static Palette custom(int bg, int accent) { return make(bg & 0x00ffffff, accent, luminance(bg) > 0.56f); }
        static Palette make(int bg, int accent, boolean light) {
            // Alpha is stripped so that mixRgb and argb work on RGB only.
            bg &= 0x00ffffff; accent &= 0x00ffffff;
            int text = light ? 0x172034 : 0xF8FAFF;
            int textSoft = light ? 0x22314A : 0xE3EBF7;
            int muted = light ? 0x5B6F91 : 0xA9B7CE;
            int panel = light ? mixRgb(bg, 0xffffff, 0.36f) : mixRgb(bg, 0xffffff, 0.13f);
            int panelDark = light ? mixRgb(bg, 0xffffff, 0.52f) : mixRgb(bg, 0x000000, 0.22f);
            int panelGlass = light ? mixRgb(bg, 0xffffff, 0.26f) : mixRgb(bg, 0xffffff, 0.10f);
            int button = light ? mixRgb(bg, 0xffffff, 0.30f) : mixRgb(bg, 0xffffff, 0.08f);
            int buttonHover = light ? mixRgb(button, 0xffffff, 0.12f) : mixRgb(button, 0xffffff, 0.18f);
            int key = light ? mixRgb(bg, 0xffffff, 0.22f) : mixRgb(bg, 0xffffff, 0.08f);
            int keyHover = light ? mixRgb(key, 0xffffff, 0.14f) : mixRgb(key, 0xffffff, 0.18f);
            int keyUsed = light ? mixRgb(key, accent, 0.22f) : mixRgb(key, accent, 0.30f);
            int border = accent;
            int borderSoft = accent;
            int divider = accent;
            // Glow darkens a light background and lightens a dark one.
            int glow = mixRgb(bg, light ? 0x000000 : 0xffffff, 0.14f);
            int mainBg = mixRgb(bg, accent, 0.10f);
            return new Palette(argb(255, text), argb(240, textSoft), argb(176, muted), argb(light ? 216 : 198, panel), argb(light ? 244 : 238, panelDark), argb(light ? 210 : 164, panelGlass),
                    argb(255, border), argb(255, border), argb(255, border), argb(216, borderSoft), argb(255, divider),
                    argb(light ? 98 : 54, button), argb(light ? 144 : 104, buttonHover), argb(255, key), argb(255, keyHover), argb(255, keyUsed), argb(255, accent), argb(240, accent),
                    argb(216, text), light ? 0x90FFFFFF : 0xAA000000,
                    argb(255, bg), argb(24, bg), argb(20, bg), argb(48, mainBg), argb(114, glow));
        }
        /**
         * Uses the Rec. 709 luma weights on 0..1 channels, so the result is in 0..1.
         */
        static float luminance(int color) { float r=((color>>16)&255)/255f,g=((color>>8)&255)/255f,b=(color&255)/255f; return 0.2126f*r+0.7152f*g+0.0722f*b; }
    }
}
