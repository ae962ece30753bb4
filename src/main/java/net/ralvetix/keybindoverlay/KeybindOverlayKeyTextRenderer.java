package net.ralvetix.keybindoverlay;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_327;
import net.minecraft.class_332;

public final class KeybindOverlayKeyTextRenderer {
    private static final int WIDTH_CACHE_LIMIT = 2048;
    private static final int FIT_CACHE_LIMIT = 2048;
    private static final int PREVIEW_CACHE_LIMIT = 512;
    private static final HashMap<String, Integer> WIDTH_CACHE = new HashMap<String, Integer>(512);
    private static final HashMap<FitKey, String> FIT_CACHE = new HashMap<FitKey, String>(512);
    private static final IdentityHashMap<List<?>, Map<Long, List<String>>> PREVIEW_CACHE = new IdentityHashMap<List<?>, Map<Long, List<String>>>(128);
    private static final String[] SMALL_COUNTS = new String[100];
    private static class_327 cachedRenderer;

    private static Class<?> contextClass;
    private static MethodHandle getMatrices;
    private static Class<?> matricesClass;
    private static MethodHandle push;
    private static MethodHandle pop;
    private static MethodHandle scale2;
    private static MethodHandle scale3;

    static {
        for (int i = 0; i < SMALL_COUNTS.length; i++) {
            SMALL_COUNTS[i] = Integer.toString(i);
        }
    }

    private KeybindOverlayKeyTextRenderer() {
    }

    public static boolean draw(Object screenObject, Object clipTarget, Object keyObject, List<?> preview, int textOffsetY, float alpha) {
        if (!(screenObject instanceof KeybindOverlayScreen screen) || !(clipTarget instanceof class_332 context) || !(keyObject instanceof KeybindOverlayScreen.KeyCap key)) {
            KeybindOverlayKeyTextClip.end(clipTarget);
            return false;
        }

        Object matrices = null;
        boolean scaled = false;
        try {
            KeybindOverlayKeyTextClip.begin(clipTarget, key.x(), textOffsetY, key.w(), key.h());

            String primary = key.label() == null ? "" : key.label();
            String codeText = key.code() == null ? "" : key.code();
            class_327 renderer = screen.screenTextRenderer();
            if (renderer == null) {
                return false;
            }
            prepareRenderer(renderer);

            KeybindOverlayScreen.Palette palette = screen.palette();
            if (palette == null) {
                return false;
            }
            int keyText = withAlpha(palette.textSoft(), alpha);
            int countColor = withAlpha(palette.keyBoundCount(), alpha);
            int previewColor = withAlpha(palette.previewText(), alpha);
            int shadowText = withAlpha(palette.shadowText(), alpha);
            float ui = screen.scale();

            float textScale = clamp(ui * 0.55f, 0.4f, 0.6f);
            boolean hasBinds = preview != null && !preview.isEmpty();
            boolean vertical = codeText.startsWith("Arrow") && key.h() < key.w() * 0.7f;

            if (Math.abs(textScale - 1f) >= 0.001f) {
                matrices = matrices(context);
                if (matrices == null) {
                    return false;
                }
                scaled = beginScale(matrices, textScale);
                if (!scaled) {
                    return false;
                }
            }

            if (vertical) {
                int nameX = Math.round(key.x() + (key.w() - textWidth(renderer, primary) * KeybindOverlayKeyInfoLayout.scale(renderer, primary, preview, key.w(), key.h(), ui)) / 2f);
                int nameY = Math.round(textOffsetY + (key.h() - 9f * KeybindOverlayKeyInfoLayout.scale(renderer, primary, preview, key.w(), key.h(), ui)) / 2f);
                beginScale(matrices, KeybindOverlayKeyInfoLayout.scale(renderer, primary, preview, key.w(), key.h(), ui) / textScale);
                drawText(context, renderer, primary, nameX, nameY, KeybindOverlayKeyInfoLayout.scale(renderer, primary, preview, key.w(), key.h(), ui), scaled, keyText, shadowText, true);
                pop.invoke(matrices);
                if (hasBinds) {
                    String count = countString(preview.size());
                    int x = Math.round(key.x() + key.w() - KeybindOverlayKeyInfoLayout.horizontalPadding(ui) - textWidth(renderer, count) * KeybindOverlayKeyInfoLayout.scale(renderer, primary, preview, key.w(), key.h(), ui));
                    int y = textOffsetY + KeybindOverlayKeyInfoLayout.horizontalPadding(ui);
                    beginScale(matrices, KeybindOverlayKeyInfoLayout.scale(renderer, primary, preview, key.w(), key.h(), ui) / textScale);
                    drawText(context, renderer, count, x, y, KeybindOverlayKeyInfoLayout.scale(renderer, primary, preview, key.w(), key.h(), ui), scaled, countColor, shadowText, false);
                    pop.invoke(matrices);
                }
                return true;
            }

            int pad = KeybindOverlayKeyInfoLayout.horizontalPadding(ui);
            int top = scaledPad(textScale, 3);
            int lineHeight = Math.max(4, Math.round(9f * textScale));
            String count = hasBinds ? countString(preview.size()) : null;

            beginScale(matrices, KeybindOverlayKeyInfoLayout.scale(renderer, primary, preview, key.w(), key.h(), ui) / textScale);
            drawText(context, renderer, primary, key.x() + pad, textOffsetY + top, KeybindOverlayKeyInfoLayout.scale(renderer, primary, preview, key.w(), key.h(), ui), scaled, keyText, shadowText, true);
            pop.invoke(matrices);

            if (count != null) {
                int x = Math.round(key.x() + key.w() - pad - textWidth(renderer, count) * KeybindOverlayKeyInfoLayout.scale(renderer, primary, preview, key.w(), key.h(), ui));
                beginScale(matrices, KeybindOverlayKeyInfoLayout.scale(renderer, primary, preview, key.w(), key.h(), ui) / textScale);
                drawText(context, renderer, count, x, textOffsetY + top, KeybindOverlayKeyInfoLayout.scale(renderer, primary, preview, key.w(), key.h(), ui), scaled, countColor, shadowText, false);
                pop.invoke(matrices);
            }

            int minPreviewHeight = Math.round(20f * textScale);
            if (hasBinds && key.h() >= minPreviewHeight) {
                int maxPreviewLines = KeybindOverlayQol.previewLineCapacity(key.h(), textScale);
                float previewScale = Math.max(0.01f, textScale);
                int maxWidth = Math.max(1, (int) Math.floor(Math.max(6, key.w() - pad * 2) / previewScale));
                List<String> previewLines = previewLines(screen, renderer, preview, maxWidth, maxPreviewLines);
                int start = textOffsetY + key.h() - top - previewLines.size() * lineHeight;
                if (start < textOffsetY + top + lineHeight) {
                    start = textOffsetY + top + lineHeight;
                }
                int bottom = textOffsetY + key.h() - top - lineHeight;
                for (int i = 0; i < previewLines.size(); i++) {
                    int py = start + i * lineHeight;
                    if (py > bottom) {
                        break;
                    }
                    drawText(context, renderer, previewLines.get(i), key.x() + pad, py, textScale, scaled, previewColor, shadowText, false);
                }
            }
            return true;
        } catch (Throwable ignored) {
            return false;
        } finally {
            if (scaled && matrices != null) {
                try {
                    pop.invoke(matrices);
                } catch (Throwable ignored) {
                }
            }
            KeybindOverlayKeyTextClip.end(clipTarget);
        }
    }

    private static void prepareRenderer(class_327 renderer) {
        if (cachedRenderer != renderer) {
            cachedRenderer = renderer;
            WIDTH_CACHE.clear();
            FIT_CACHE.clear();
            PREVIEW_CACHE.clear();
        }
    }

    private static int scaledPad(float scale, int unscaledGap) {
        return Math.max(1, Math.round(unscaledGap * scale));
    }


    private static List<String> previewLines(Object screen, class_327 renderer, List<?> actions, int maxWidthUnscaled, int maxLines) {
        if (actions == null || actions.isEmpty() || maxLines <= 0) {
            return Collections.emptyList();
        }
        long key = (((long) maxWidthUnscaled) << 32) ^ (maxLines & 0xffffffffL);
        Map<Long, List<String>> byWidth = PREVIEW_CACHE.get(actions);
        if (byWidth != null) {
            List<String> cached = byWidth.get(key);
            if (cached != null) {
                return cached;
            }
        } else {
            if (PREVIEW_CACHE.size() >= PREVIEW_CACHE_LIMIT) {
                PREVIEW_CACHE.clear();
            }
            byWidth = new HashMap<Long, List<String>>(4);
            PREVIEW_CACHE.put(actions, byWidth);
        }

        Object first = actions.get(0);
        String text;
        if (first instanceof KeybindOverlayScreen.BindInfo bind) {
            text = bind.actionName();
        } else {
            text = String.valueOf(first);
        }
        if (text == null || text.isEmpty()) {
            text = String.valueOf(first);
        }

        ArrayList<String> lines = new ArrayList<String>(maxLines);
        for (String line : wrapText(renderer, text, maxWidthUnscaled)) {
            lines.add(line);
            if (lines.size() >= maxLines) {
                break;
            }
        }
        if (actions.size() > 1 && lines.size() < maxLines) {
            String count = "+" + (actions.size() - 1) + " more";
            if (!KeybindOverlayV4Polish.suppressOverflowLine(lines, screen)) lines.add(count);
        }

        List<String> result = List.copyOf(lines);
        if (byWidth.size() >= 8) {
            byWidth.clear();
        }
        byWidth.put(key, result);
        return result;
    }

    private static List<String> wrapText(class_327 renderer, String text, int maxWidth) {
        String safe = text == null ? "" : text.trim();
        ArrayList<String> lines = new ArrayList<String>();
        String current = "";
        int length = safe.length();
        int index = 0;
        while (index < length) {
            while (index < length && isRegexWhitespace(safe.charAt(index))) {
                index++;
            }
            if (index >= length) {
                break;
            }
            int start = index;
            while (index < length && !isRegexWhitespace(safe.charAt(index))) {
                index++;
            }
            String word = safe.substring(start, index);
            String candidate = current.isEmpty() ? word : current + " " + word;
            if (textWidth(renderer, candidate) <= maxWidth || current.isEmpty()) {
                current = candidate;
            } else {
                lines.add(current);
                current = word;
            }
        }
        if (!current.isEmpty()) {
            lines.add(current);
        }
        if (lines.isEmpty()) {
            lines.add("");
        }
        return lines;
    }

    private static boolean isRegexWhitespace(char value) {
        return value == ' '
            || value == '\t'
            || value == '\n'
            || value == '\u000B'
            || value == '\f'
            || value == '\r';
    }

    private static String fitToVisualWidth(class_327 renderer, String text, int maxVisualWidth, float scale) {
        int fontWidth = Math.max(1, (int) Math.floor(maxVisualWidth / Math.max(0.01f, scale)));
        // Fit against the conservative safe text-box width rather than the raw font width.
        int renderWidth = KeybindOverlayKeyTextClip.conservativeWidth(fontWidth, scale);
        return fitToUnscaledWidth(renderer, text, renderWidth);
    }

    private static String fitToUnscaledWidth(class_327 renderer, String text, int maxWidth) {
        if (text == null) {
            return "";
        }
        if (textWidth(renderer, text) <= maxWidth) {
            return text;
        }
        FitKey key = new FitKey(text, maxWidth);
        String cached = FIT_CACHE.get(key);
        if (cached != null) {
            return cached;
        }
        int low = 0;
        int high = text.length();
        while (low < high) {
            int mid = (low + high + 1) >>> 1;
            String part = text.substring(0, mid);
            if (textWidth(renderer, part) <= maxWidth) {
                low = mid;
            } else {
                high = mid - 1;
            }
        }
        String fitted = text.substring(0, low).stripTrailing();
        if (FIT_CACHE.size() >= FIT_CACHE_LIMIT) {
            FIT_CACHE.clear();
        }
        FIT_CACHE.put(key, fitted);
        return fitted;
    }

    private static void drawText(class_332 context, class_327 renderer, String text, int x, int y, float scale, boolean scaled, int color, int shadowColor, boolean shadow) {
        if (text == null || text.isEmpty()) {
            return;
        }
        int ux = scaled ? Math.round(x / scale) : x;
        int uy = scaled ? Math.round(y / scale) : y;
        if (shadow) {
            KeybindOverlayFastDraw.drawText(context, renderer, text, ux + 1, uy + 1, shadowColor);
        }
        KeybindOverlayFastDraw.drawText(context, renderer, text, ux, uy, color);
    }

    private static boolean beginScale(Object matrices, float scale) throws Throwable {
        ensureMatrixMethods(matrices);
        if (push == null || pop == null || (scale2 == null && scale3 == null)) {
            return false;
        }
        push.invoke(matrices);
        boolean ok = false;
        try {
            if (scale2 != null) {
                scale2.invoke(matrices, scale, scale);
            } else {
                scale3.invoke(matrices, scale, scale, 1f);
            }
            ok = true;
            return true;
        } finally {
            if (!ok) {
                try {
                    pop.invoke(matrices);
                } catch (Throwable ignored) {
                }
            }
        }
    }

    private static Object matrices(class_332 context) throws Throwable {
        if (context == null) {
            return null;
        }
        Class<?> klass = context.getClass();
        if (contextClass != klass || getMatrices == null) {
            contextClass = klass;
            Method method = findNoArg(klass, "method_51448", "getMatrices", "matrices");
            if (method == null) {
                getMatrices = null;
                return null;
            }
            method.setAccessible(true);
            getMatrices = MethodHandles.lookup().unreflect(method);
            matricesClass = null;
            push = null;
            pop = null;
            scale2 = null;
            scale3 = null;
        }
        return getMatrices.invoke(context);
    }

    private static void ensureMatrixMethods(Object matrices) throws IllegalAccessException {
        Class<?> klass = matrices.getClass();
        if (matricesClass == klass && push != null && pop != null && (scale2 != null || scale3 != null)) {
            return;
        }
        matricesClass = klass;
        push = unreflect(findNoArg(klass, "method_22903", "push", "pushMatrix"));
        pop = unreflect(findNoArg(klass, "method_22909", "pop", "popMatrix"));
        scale2 = unreflect(findScale(klass, 2));
        scale3 = unreflect(findScale(klass, 3));
    }

    private static MethodHandle unreflect(Method method) throws IllegalAccessException {
        if (method == null) {
            return null;
        }
        method.setAccessible(true);
        return MethodHandles.lookup().unreflect(method);
    }

    private static Method findNoArg(Class<?> owner, String... names) {
        for (String name : names) {
            try {
                Method method = owner.getMethod(name);
                if (method.getParameterCount() == 0) {
                    return method;
                }
            } catch (Throwable ignored) {
            }
            try {
                Method method = owner.getDeclaredMethod(name);
                if (method.getParameterCount() == 0) {
                    return method;
                }
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    private static Method findScale(Class<?> owner, int arity) {
        for (Method method : owner.getMethods()) {
            if (isScaleMethod(method, arity)) {
                return method;
            }
        }
        for (Method method : owner.getDeclaredMethods()) {
            if (isScaleMethod(method, arity)) {
                return method;
            }
        }
        return null;
    }

    private static boolean isScaleMethod(Method method, int arity) {
        String name = method.getName();
        if (!("method_22905".equals(name) || "scale".equals(name) || "scaleMatrix".equals(name))) {
            return false;
        }
        Class<?>[] parameters = method.getParameterTypes();
        if (parameters.length != arity) {
            return false;
        }
        for (Class<?> parameter : parameters) {
            if (parameter != float.class) {
                return false;
            }
        }
        return true;
    }

    private static int textWidth(class_327 renderer, String text) {
        String safe = text == null ? "" : text;
        Integer cached = WIDTH_CACHE.get(safe);
        if (cached != null) {
            return cached;
        }
        int width = renderer.method_1727(safe);
        if (WIDTH_CACHE.size() >= WIDTH_CACHE_LIMIT) {
            WIDTH_CACHE.clear();
        }
        WIDTH_CACHE.put(safe, width);
        return width;
    }

    private static String countString(int value) {
        return value >= 0 && value < SMALL_COUNTS.length ? SMALL_COUNTS[value] : Integer.toString(value);
    }

    private static int withAlpha(int color, float alpha) {
        int rgb = color & 0x00FFFFFF;
        int value = Math.max(0, Math.min(255, Math.round(((color >>> 24) & 0xFF) * alpha)));
        return rgb | (value << 24);
    }

    private static float clamp(float value, float min, float max) {
        return value < min ? min : Math.min(value, max);
    }

    private record FitKey(String text, int width) {
    }
}
