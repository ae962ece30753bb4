/*
 * Scales overlay text around keycaps using reflection, with per-thread state set between enterKey
 * and exit. enterKey reads a float field named scale from the screen, derives the text scale and
 * records the active keycap bounds. drawScaled then finds a matrix stack on the context, pushes
 * it, scales it, draws through KeybindOverlayFastDraw at coordinates divided by the scale, and
 * pops it. Positions are re-anchored inside the keycap so shrunk or grown text keeps its left,
 * centred or right alignment. Reflected methods and fields are cached in static fields and looked
 * up again when the receiver's class changes.
 */
package net.ralvetix.keybindoverlay;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import net.minecraft.class_327;
import net.minecraft.class_332;

/**
 * Reflection-based text scaling for the keybind overlay.
 *
 * The scale applies only while drawing text between enter/enterKey and exit.
 */
public final class KeybindOverlayTextScale {
    /**
     * Per-thread state; the default of 1.0 makes drawScaled draw nothing outside an enter/exit
     * pair.
     */
    private static final ThreadLocal<Float> SCALE = ThreadLocal.withInitial(() -> 1.0f);
    private static final ThreadLocal<Object> SCREEN = new ThreadLocal<>();
    private static final ThreadLocal<KeyBounds> ACTIVE_KEY = new ThreadLocal<>();

    /**
     * Reflection caches shared by all threads; getMatrices is tied to the context class, and push,
     * pop and the two scale methods are resolved from the object it returns.
     */
    private static Method getMatrices;
    private static Method push;
    private static Method pop;
    private static Method scale2;
    private static Method scale3;
    private static Method textWidthMethod;

    /**
     * scaleField is cached per screen class, and the cap accessors per keycap class, which
     * capClass tracks.
     */
    private static Field scaleField;
    private static Method capX;
    private static Method capY;
    private static Method capW;
    private static Method capH;
    private static Class<?> capClass;

    /**
     * System.nanoTime of the last printed debug message, used to rate-limit output.
     */
    private static long lastDebug;

    private KeybindOverlayTextScale() {}

    public static void enter(Object screen) {
        enterKey(screen, null);
    }

    public static void enterKey(Object screen, Object keyCap) {
        SCREEN.set(screen);
        // A keycap without public x, y, w and h accessors yields null bounds, and drawScaled then
        // searches the screen's keyCaps list instead.
        ACTIVE_KEY.set(boundsQuiet(keyCap));
        float screenScale = 1.0f;
        try {
            if (screen != null) {
                // Looks the field up again when the screen class differs from the class the cached
                // field was declared on.
                if (scaleField == null || scaleField.getDeclaringClass() != screen.getClass()) {
                    scaleField = findField(screen.getClass(), "scale");
                    if (scaleField != null) scaleField.setAccessible(true);
                }
                if (scaleField != null) screenScale = scaleField.getFloat(screen);
            }
        } catch (Throwable ignored) {
        }
        // Example: a screen scale of 1.0 gives 0.80, 2.0 gives 1.6 clamped to 1.45, and 0.5 gives
        // 0.40 raised to 0.42; with no readable field the scale is 0.80.
        SCALE.set(clamp(screenScale * 0.80f, 0.42f, 1.45f));
    }

    /**
     * Must follow each enter or enterKey on the same thread, so later draws on that thread are
     * unscaled and the thread no longer holds the screen.
     */
    public static void exit() {
        SCALE.set(1.0f);
        SCREEN.remove();
        ACTIVE_KEY.remove();
    }

    /**
     * Returns true only when it drew the text itself; false means nothing was drawn, because the
     * scale is within 0.001 of 1, no matrix stack with push, pop and a scale method was found, or
     * a reflective call failed.
     */
    public static boolean drawScaled(class_332 context, class_327 renderer, String text, int x, int y, int color) {
        float scale = SCALE.get();
        if (Math.abs(scale - 1.0f) < 0.001f) return false;
        try {
            Object matrices = matrices(context);
            if (matrices == null) return false;
            String safeText = text == null ? "" : text;
            int width = Math.max(1, textWidth(renderer, safeText));
            // Fixed line height, used only to keep the text inside the key vertically.
            int height = 9;
            KeyBounds bounds = ACTIVE_KEY.get();
            // Without an explicit keycap, the key is guessed from the text position.
            if (bounds == null) bounds = findKeyForText(SCREEN.get(), x, y);

            int finalX = x;
            int finalY = y;
            if (bounds != null) {
                finalX = scaledXForKey(bounds, safeText, width, x, scale);
                finalY = scaledYForKey(bounds, y, height, scale);
            }

            // The matrix is scaled about the origin, so the draw position is divided by the scale:
            // finalX 100 at scale 0.8 is drawn at 125, which lands back on 100 on screen.
            push.invoke(matrices);
            try {
                if (scale2 != null) {
                    scale2.invoke(matrices, scale, scale);
                } else if (scale3 != null) {
                    scale3.invoke(matrices, scale, scale, 1.0f);
                } else {
                    // The finally block still runs pop before this return, so push and pop stay
                    // balanced.
                    return false;
                }
                KeybindOverlayFastDraw.drawText(context, renderer, safeText,
                        Math.round(finalX / scale),
                        Math.round(finalY / scale),
                        color);
            } finally {
                pop.invoke(matrices);
            }
            return true;
        } catch (Throwable t) {
            debugOnce("text scale failed: " + t.getClass().getSimpleName() + ": " + t.getMessage());
            return false;
        }
    }

    /**
     * Text that is a 1 to 3 digit number, or starts at or right of the key centre, keeps its
     * scaled distance to the right edge. Text whose midpoint is within max(4, w/10) of the centre
     * is recentred, and anything else keeps its scaled offset from the left edge. Example: key x
     * 10, w 40, text "12" of width 12 at x 36, scale 0.8 gives round(50 - 11.2) = 39, then clamped
     * to 12..38, so 38.
     */
    private static int scaledXForKey(KeyBounds bounds, String text, int width, int x, float scale) {
        int left = bounds.x;
        int right = bounds.x + bounds.w;
        int cx = left + bounds.w / 2;
        boolean small = isSmallNumber(text);
        boolean centered = x + width / 2 >= cx - Math.max(4, bounds.w / 10) && x + width / 2 <= cx + Math.max(4, bounds.w / 10);

        int scaled;
        if (small || x >= cx) {
            // Right-aligned text: small numbers and text starting right of the centre.
            scaled = Math.round(right - (right - x) * scale);
        } else if (centered) {
            // Text centred on the keycap stays centred.
            scaled = Math.round(cx - width * scale / 2.0f);
        } else {
            // Left-aligned labels.
            scaled = Math.round(left + (x - left) * scale);
        }

        // Keep the scaled glyphs fully inside the keycap.
        int minX = left + Math.max(1, Math.round(2 * scale));
        // When the scaled text is wider than the key allows, maxX falls below minX and the text is
        // pinned to the left margin.
        int maxX = Math.round(right - width * scale - Math.max(1, Math.round(2 * scale)));
        if (maxX < minX) return minX;
        return clamp(scaled, minX, maxX);
    }

    /**
     * Text starting in the lower half keeps its scaled distance to the bottom edge, otherwise to
     * the top. Example: key y 0, h 20, y 12 at scale 0.8 gives round(20 - 6.4) = 14, clamped to
     * maxY round(20 - 7.2 - 1) = 12.
     */
    private static int scaledYForKey(KeyBounds bounds, int y, int textHeight, float scale) {
        int top = bounds.y;
        int bottom = bounds.y + bounds.h;
        int scaled;
        if (y >= top + bounds.h / 2) {
            // Rows in the lower half stay anchored to the bottom edge.
            scaled = Math.round(bottom - (bottom - y) * scale);
        } else {
            scaled = Math.round(top + (y - top) * scale);
        }
        int minY = top + 1;
        int maxY = Math.round(bottom - textHeight * scale - 1);
        if (maxY < minY) return minY;
        return clamp(scaled, minY, maxY);
    }

    /**
     * True for 1 to 3 characters that all pass Character.isDigit, which also accepts non-ASCII
     * digits.
     */
    private static boolean isSmallNumber(String text) {
        if (text == null || text.length() == 0 || text.length() > 3) return false;
        for (int i = 0; i < text.length(); i++) {
            if (!Character.isDigit(text.charAt(i))) return false;
        }
        return true;
    }

    private static Object matrices(class_332 context) throws Exception {
        if (context == null) return null;
        // When the context class changes, the stack methods are cleared so they are looked up
        // again on the new stack type.
        if (getMatrices == null || getMatrices.getDeclaringClass() != context.getClass()) {
            Method found = null;
            for (Method method : context.getClass().getMethods()) {
                // Takes the first public no-arg method with one of the listed names, in getMethods
                // order.
                if (method.getParameterCount() != 0) continue;
                String name = method.getName();
                if (name.equals("method_51448") || name.equals("getMatrices") || name.equals("matrices")) {
                    found = method;
                    break;
                }
            }
            if (found == null) return null;
            found.setAccessible(true);
            getMatrices = found;
            push = null;
            pop = null;
            scale2 = null;
            scale3 = null;
        }
        Object matrices = getMatrices.invoke(context);
        if (matrices == null) return null;

        // The lookup runs again while any piece is missing, so a type lacking them is searched and
        // logged, rate-limited, on every draw.
        if (push == null || pop == null || (scale2 == null && scale3 == null)) {
            Class<?> type = matrices.getClass();
            push = findNoArg(type, "method_22903", "push", "pushMatrix");
            pop = findNoArg(type, "method_22909", "pop", "popMatrix");
            scale2 = findScale2(type);
            scale3 = findScale3(type);
            if (push != null) push.setAccessible(true);
            if (pop != null) pop.setAccessible(true);
            if (scale2 != null) scale2.setAccessible(true);
            if (scale3 != null) scale3.setAccessible(true);
            if (push == null || pop == null || (scale2 == null && scale3 == null)) {
                debugOnce("text scale matrix methods missing on " + type.getName());
            }
        }
        // Null tells drawScaled to give up unless push, pop and a 2- or 3-float scale are all
        // available.
        return push != null && pop != null && (scale2 != null || scale3 != null) ? matrices : null;
    }

    /**
     * Falls back to 6 pixels per character when there is no renderer, no width method with a
     * single String parameter, or the call fails; null text gives 0.
     */
    private static int textWidth(class_327 renderer, String text) {
        if (renderer == null || text == null) return text == null ? 0 : text.length() * 6;
        try {
            if (textWidthMethod == null || textWidthMethod.getDeclaringClass() != renderer.getClass()) {
                textWidthMethod = null;
                for (Method method : renderer.getClass().getMethods()) {
                    String name = method.getName();
                    if ((name.equals("method_1727") || name.equals("getWidth"))
                            && method.getParameterCount() == 1
                            && method.getParameterTypes()[0] == String.class) {
                        method.setAccessible(true);
                        textWidthMethod = method;
                        break;
                    }
                }
            }
            if (textWidthMethod != null) return ((Number) textWidthMethod.invoke(renderer, text)).intValue();
        } catch (Throwable ignored) {
        }
        return text.length() * 6;
    }

    /**
     * A key qualifies only if the point lies within 10 px horizontally and 18 px vertically of its
     * rectangle, which makes dx and dy zero. The score then reduces to the distance from y to the
     * key's vertical midpoint, so the key nearest vertically wins, and the earlier key in list
     * order is kept on ties. Any reflective failure yields null.
     */
    private static KeyBounds findKeyForText(Object screen, int x, int y) {
        try {
            if (screen == null) return null;
            Field field = findField(screen.getClass(), "keyCaps");
            if (field == null) return null;
            field.setAccessible(true);
            Object value = field.get(screen);
            // Only a List value is searched; any other type gives null.
            if (!(value instanceof List<?> list)) return null;
            KeyBounds best = null;
            int bestScore = Integer.MAX_VALUE;
            for (Object cap : list) {
                KeyBounds bounds = boundsQuiet(cap);
                if (bounds == null) continue;
                int dx = 0;
                if (x < bounds.x - 10) dx = bounds.x - 10 - x;
                else if (x > bounds.x + bounds.w + 10) dx = x - (bounds.x + bounds.w + 10);
                int dy = 0;
                if (y < bounds.y - 18) dy = bounds.y - 18 - y;
                else if (y > bounds.y + bounds.h + 18) dy = y - (bounds.y + bounds.h + 18);
                int score = dx * 4 + dy * 8 + Math.abs((bounds.y + bounds.h / 2) - y);
                if (dx == 0 && dy == 0 && score < bestScore) {
                    bestScore = score;
                    best = bounds;
                }
            }
            return best;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Turns any reflective failure, such as a cap type without the accessors, into null.
     */
    private static KeyBounds boundsQuiet(Object cap) {
        try {
            return bounds(cap);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static KeyBounds bounds(Object cap) throws Exception {
        if (cap == null) return null;
        Class<?> type = cap.getClass();
        // Accessors are cached for the last cap type seen, and a different type triggers a fresh
        // lookup. getMethod finds only public no-arg methods named x, y, w and h.
        if (capClass != type) {
            capClass = type;
            capX = type.getMethod("x");
            capY = type.getMethod("y");
            capW = type.getMethod("w");
            capH = type.getMethod("h");
            capX.setAccessible(true);
            capY.setAccessible(true);
            capW.setAccessible(true);
            capH.setAccessible(true);
        }
        return new KeyBounds(
                ((Number) capX.invoke(cap)).intValue(),
                ((Number) capY.invoke(cap)).intValue(),
                ((Number) capW.invoke(cap)).intValue(),
                ((Number) capH.invoke(cap)).intValue()
        );
    }

    /**
     * Keycap rectangle in the same coordinates as the draw position: x and y are the top-left
     * corner, w and h the size.
     */
    private static final class KeyBounds {
        final int x;
        final int y;
        final int w;
        final int h;

        KeyBounds(int x, int y, int w, int h) {
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
        }
    }

    /**
     * Public methods, inherited ones included, are checked before declared methods of any
     * visibility; the first no-arg method with a listed name wins.
     */
    private static Method findNoArg(Class<?> type, String... names) {
        for (Method method : type.getMethods()) {
            if (method.getParameterCount() != 0) continue;
            for (String name : names) if (method.getName().equals(name)) return method;
        }
        for (Method method : type.getDeclaredMethods()) {
            if (method.getParameterCount() != 0) continue;
            for (String name : names) if (method.getName().equals(name)) return method;
        }
        return null;
    }

    /**
     * Matches a scale method taking exactly two floats; findScale3 does the same for three, and
     * drawScaled prefers this two-argument form.
     */
    private static Method findScale2(Class<?> type) {
        for (Method method : allMethods(type)) {
            if (!(method.getName().equals("method_22905") || method.getName().equals("scale"))) continue;
            Class<?>[] params = method.getParameterTypes();
            if (params.length == 2 && params[0] == float.class && params[1] == float.class) return method;
        }
        return null;
    }

    private static Method findScale3(Class<?> type) {
        for (Method method : allMethods(type)) {
            if (!(method.getName().equals("method_22905") || method.getName().equals("scale"))) continue;
            Class<?>[] params = method.getParameterTypes();
            if (params.length == 3 && params[0] == float.class && params[1] == float.class && params[2] == float.class) return method;
        }
        return null;
    }

    /**
     * Public methods come first, then declared ones; a method in both lists appears twice, which
     * causes no harm because callers return the first match.
     */
    private static Method[] allMethods(Class<?> type) {
        Method[] publicMethods = type.getMethods();
        Method[] declared = type.getDeclaredMethods();
        Method[] result = new Method[publicMethods.length + declared.length];
        System.arraycopy(publicMethods, 0, result, 0, publicMethods.length);
        System.arraycopy(declared, 0, result, publicMethods.length, declared.length);
        return result;
    }

    /**
     * Searches the class and then each superclass for a declared field of any visibility,
     * returning null when none has that name.
     */
    private static Field findField(Class<?> type, String name) {
        Class<?> current = type;
        while (current != null) {
            try {
                return current.getDeclaredField(name);
            } catch (Throwable ignored) {
                current = current.getSuperclass();
            }
        }
        return null;
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Prints at most one message per two seconds; messages in between are dropped.
     */
    private static void debugOnce(String message) {
        long now = System.nanoTime();
        if (now - lastDebug > 2_000_000_000L) {
            lastDebug = now;
            System.out.println("[KeybindOverlayTextScale] " + message);
        }
    }
}
