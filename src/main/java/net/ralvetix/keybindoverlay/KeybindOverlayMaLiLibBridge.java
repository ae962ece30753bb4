/*
 * Reads MaLiLib hotkeys through reflection and turns them into per-UI snapshots that the overlay
 * can query. refresh resolves the keybind manager once, then collects, deduplicates and sorts
 * every category's hotkeys into MaLiLibBind records. It then builds rows of the UI's nested
 * BindInfo type and adds single-key keyboard binds into the UI's bindsByCode map. isAvailable,
 * binds and displayBinds return empty or false results until refresh has run for that UI object.
 */
package net.ralvetix.keybindoverlay;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Optional MaLiLib bridge.  All MaLiLib access is reflective so MaLiLib is
 * not needed at compile time.
 */
public final class KeybindOverlayMaLiLibBridge {
    /**
     * available is false when MaLiLib could not be reached or refresh failed; UNAVAILABLE then
     * carries empty lists.
     */
    private record Snapshot(boolean available, List<MaLiLibBind> binds, List<?> displayBinds) {
        private static final Snapshot UNAVAILABLE = new Snapshot(false, List.of(), List.of());
    }

    private record Access(Object manager, Method getCategories) {}

    private static final String INPUT_EVENT_HANDLER = "fi.dy.masa.malilib.event.InputEventHandler";
    /**
     * Weak keys let a UI object be collected without removing its snapshot by hand; the
     * synchronized wrapper covers refresh and the readers racing on the map.
     */
    private static final Map<Object, Snapshot> SNAPSHOTS = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * access legitimately stays null once MaLiLib is known to be absent, so accessResolved, not a
     * null check, marks that resolution has finished.
     */
    private static volatile Access access;
    private static volatile boolean accessResolved;

    private KeybindOverlayMaLiLibBridge() {}

    /**
     * A null ui is ignored. The snapshot is stored only after injection also succeeds, so if
     * injectSingleKeyboardBinds throws (for example when ui has no bindsByCode field), the
     * snapshot becomes UNAVAILABLE even though binds were collected.
     */
    public static void refresh(Object ui) {
        if (ui == null) return;
        Snapshot snapshot;
        try {
            Access resolved = resolveAccess();
            if (resolved == null) {
                snapshot = Snapshot.UNAVAILABLE;
            } else {
                List<MaLiLibBind> binds = collect(resolved);
                List<?> displayBinds = buildDisplayBinds(ui, binds);
                snapshot = new Snapshot(true, List.copyOf(binds), List.copyOf(displayBinds));
                injectSingleKeyboardBinds(ui, binds);
            }
        } catch (Throwable ignored) {
            snapshot = Snapshot.UNAVAILABLE;
        }
        SNAPSHOTS.put(ui, snapshot);
    }

    public static boolean isAvailable(Object ui) {
        Snapshot snapshot = SNAPSHOTS.get(ui);
        return snapshot != null && snapshot.available();
    }

    public static List<MaLiLibBind> binds(Object ui) {
        Snapshot snapshot = SNAPSHOTS.get(ui);
        return snapshot == null ? List.of() : snapshot.binds();
    }

    public static List<?> displayBinds(Object ui) {
        Snapshot snapshot = SNAPSHOTS.get(ui);
        return snapshot == null ? List.of() : snapshot.displayBinds();
    }

    /**
     * Forces the next refresh to resolve MaLiLib again and drops every stored snapshot.
     */
    static void resetAccessForTests() {
        access = null;
        accessResolved = false;
        SNAPSHOTS.clear();
    }

    /**
     * Only a missing class records a permanent null. Any other failure, such as a null manager or
     * missing method, propagates and leaves accessResolved false, so the next refresh tries again.
     */
    private static Access resolveAccess() throws Exception {
        if (accessResolved) return access;
        synchronized (KeybindOverlayMaLiLibBridge.class) {
            if (accessResolved) return access;
            try {
                // Loading without initialization tests for presence; the static invoke below still
                // initializes the class when MaLiLib is there.
                Class<?> handlerClass = Class.forName(INPUT_EVENT_HANDLER, false, KeybindOverlayMaLiLibBridge.class.getClassLoader());
                Object manager = handlerClass.getMethod("getKeybindManager").invoke(null);
                if (manager == null) throw new IllegalStateException("MaLiLib keybind manager is null");
                Method getCategories = manager.getClass().getMethod("getKeybindCategories");
                access = new Access(manager, getCategories);
            } catch (ClassNotFoundException | NoClassDefFoundError missing) {
                access = null;
            }
            accessResolved = true;
            return access;
        }
    }

    /**
     * A blank mod name falls back to "MaLiLib", and a blank getCategory falls back to the
     * categoryName field. putIfAbsent keeps the first bind for each identity. The result is sorted
     * case-insensitively by source, category, action name and display key.
     */
    private static List<MaLiLibBind> collect(Access access) throws Exception {
        Object categories = access.getCategories().invoke(access.manager());
        if (!(categories instanceof Iterable<?> iterable)) return List.of();
        Map<String, MaLiLibBind> binds = new LinkedHashMap<>();
        for (Object category : iterable) {
            if (category == null) continue;
            String mod = clean(invokeString(category, "getModName"));
            if (mod.isEmpty()) mod = "MaLiLib";
            String categoryName = clean(invokeString(category, "getCategory"));
            if (categoryName.isEmpty()) categoryName = clean(readStringField(category, "categoryName"));
            Object hotkeys = invoke(category, "getHotkeys");
            if (!(hotkeys instanceof Iterable<?> hotkeyIterable)) continue;
            for (Object hotkey : hotkeyIterable) {
                MaLiLibBind bind = readHotkey(hotkey, mod, categoryName);
                if (bind == null) continue;
                binds.putIfAbsent(identity(bind), bind);
            }
        }
        List<MaLiLibBind> sorted = new ArrayList<>(binds.values());
        Comparator<String> order = String.CASE_INSENSITIVE_ORDER;
        sorted.sort(Comparator.comparing(MaLiLibBind::source, order)
                .thenComparing(MaLiLibBind::category, order)
                .thenComparing(MaLiLibBind::actionName, order)
                .thenComparing(MaLiLibBind::displayKey, order));
        return sorted;
    }

    /**
     * Returns null to skip a hotkey with no keybind, no numeric keys or no key text; any
     * reflective failure also skips it. The key text falls back to getStringValue with commas
     * widened, so "A,B" becomes "A + B".
     */
    private static MaLiLibBind readHotkey(Object hotkey, String mod, String category) {
        if (hotkey == null) return null;
        try {
            Object keybind = invoke(hotkey, "getKeybind");
            if (keybind == null) return null;
            List<Integer> keys = integerList(invoke(keybind, "getKeys"));
            if (keys.isEmpty()) return null;
            String keyDisplay = clean(invokeString(keybind, "getKeysDisplayString"));
            if (keyDisplay.isEmpty()) keyDisplay = clean(invokeString(keybind, "getStringValue")).replace(",", " + ");
            if (keyDisplay.isEmpty()) return null;

            String name = firstNonBlank(invokeString(hotkey, "getName"), invokeString(hotkey, "getPrettyName"));
            String display = firstNonBlank(invokeString(hotkey, "getConfigGuiDisplayName"),
                    invokeString(hotkey, "getTranslatedName"),
                    invokeString(hotkey, "getPrettyName"),
                    name);
            if (display.isEmpty()) display = name.isEmpty() ? "MaLiLib hotkey" : name;
            // With a name, mod "modA" and name "toggle" give "malilib:modA:toggle". Without one,
            // the id is built from mod, category and display text instead.
            String action = name.isEmpty() ? "malilib:" + mod + ":" + category + ":" + display : "malilib:" + mod + ":" + name;
            // Negative key codes count as mouse buttons; more than one key marks the bind as
            // multi-key.
            boolean containsMouseButton = keys.stream().anyMatch(key -> key != null && key < 0);
            return new MaLiLibBind(display, action, mod, category, keyDisplay, List.copyOf(keys), containsMouseButton, keys.size() > 1);
        } catch (Throwable skip) {
            return null;
        }
    }

    /**
     * Returns an empty list when the UI class has no BindInfo constructor. Only a single non-mouse
     * key gets a keyboard code, looked up in GLFW_TO_KEYBOARD_CODE. The sixth argument is true for
     * multi-key or mouse binds, and the seventh is always false.
     */
    private static List<?> buildDisplayBinds(Object ui, List<MaLiLibBind> binds) {
        Constructor<?> constructor = bindInfoConstructor(ui.getClass());
        if (constructor == null) return List.of();
        List<Object> rows = new ArrayList<>(binds.size());
        Map<Integer, String> keyboardCodes = keyboardCodes(ui);
        for (MaLiLibBind bind : binds) {
            try {
                String keyboardCode = "";
                if (bind.keys().size() == 1 && !bind.containsMouseButton()) {
                    keyboardCode = keyboardCodes.getOrDefault(bind.keys().get(0), "");
                }
                rows.add(constructor.newInstance(bind.actionName(), bind.actionId(), bind.source(), bind.displayKey(),
                        keyboardCode, bind.multiKey() || bind.containsMouseButton(), false));
            } catch (Throwable skip) {
                // Keep other rows even if one instance cannot be constructed.
            }
        }
        return rows;
    }

    /**
     * Reads the static map from the UI class or a superclass; the cast is unchecked, and any
     * failure yields an empty map.
     */
    private static Map<Integer, String> keyboardCodes(Object ui) {
        try {
            Field field = field(ui.getClass(), "GLFW_TO_KEYBOARD_CODE");
            Object value = field.get(null);
            return value instanceof Map<?, ?> map ? (Map<Integer, String>) map : Map.of();
        } catch (Throwable ignored) {
            return Map.of();
        }
    }

    /**
     * Each single-key, non-mouse bind with a non-blank code is appended to that code's list, and
     * the list is created when absent. Binds already matching by action name, source and display
     * key, ignoring case, are skipped. Each insertion re-sorts the list. A non-map field value, an
     * empty code map or a missing BindInfo returns without changes.
     */
    private static void injectSingleKeyboardBinds(Object ui, List<MaLiLibBind> binds) throws Exception {
        Field field = field(ui.getClass(), "bindsByCode");
        Object value = field.get(ui);
        if (!(value instanceof Map<?, ?> raw)) return;
        @SuppressWarnings("unchecked")
        Map<String, List<Object>> byCode = (Map<String, List<Object>>) raw;
        Map<Integer, String> keyboardCodes = keyboardCodes(ui);
        if (keyboardCodes.isEmpty()) return;
        Constructor<?> constructor = bindInfoConstructor(ui.getClass());
        if (constructor == null) return;
        for (MaLiLibBind bind : binds) {
            if (bind.keys().size() != 1 || bind.containsMouseButton()) continue;
            String code = keyboardCodes.get(bind.keys().get(0));
            if (code == null || code.isBlank()) continue;
            List<Object> list = byCode.computeIfAbsent(code, ignored -> new ArrayList<>());
            if (containsEquivalent(list, bind)) continue;
            list.add(constructor.newInstance(bind.actionName(), bind.actionId(), bind.source(), bind.displayKey(), code, false, false));
            sortBindInfoList(list);
        }
    }

    /**
     * The first nested class whose simple name is BindInfo wins. Its constructor must take five
     * Strings and two booleans, and any lookup failure returns null.
     */
    private static Constructor<?> bindInfoConstructor(Class<?> uiClass) {
        try {
            for (Class<?> nested : uiClass.getDeclaredClasses()) {
                if (!nested.getSimpleName().equals("BindInfo")) continue;
                Constructor<?> constructor = nested.getDeclaredConstructor(String.class, String.class, String.class, String.class, String.class, boolean.class, boolean.class);
                constructor.setAccessible(true);
                return constructor;
            }
            return null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Existing rows are read through their accessor methods; a row whose calls fail compares as
     * blank strings and so rarely matches.
     */
    private static boolean containsEquivalent(List<Object> list, MaLiLibBind bind) {
        for (Object existing : list) {
            if (existing == null) continue;
            String name = clean(invokeString(existing, "actionName"));
            String source = clean(invokeString(existing, "source"));
            String key = clean(invokeString(existing, "displayKey"));
            if (name.equalsIgnoreCase(bind.actionName()) && source.equalsIgnoreCase(bind.source()) && key.equalsIgnoreCase(bind.displayKey())) return true;
        }
        return false;
    }

    /**
     * Orders by action name only, ignoring case; List.sort is stable, so rows with equal names
     * keep their order.
     */
    private static void sortBindInfoList(List<Object> list) {
        list.sort((a, b) -> String.CASE_INSENSITIVE_ORDER.compare(clean(invokeString(a, "actionName")), clean(invokeString(b, "actionName"))));
    }

    /**
     * Keeps only Number entries as ints; anything that is not a Collection yields an empty list.
     */
    private static List<Integer> integerList(Object value) {
        if (!(value instanceof Collection<?> collection)) return List.of();
        List<Integer> out = new ArrayList<>(collection.size());
        for (Object entry : collection) {
            if (entry instanceof Number number) out.add(number.intValue());
        }
        return out;
    }

    /**
     * Joins the trimmed, lowercased source, action id and display key with NUL separators, then
     * the raw key list. For example, "A", "x", "K" and [65] give a, x, k and [65] separated by
     * NULs.
     */
    private static String identity(MaLiLibBind bind) {
        return normalize(bind.source()) + "\0" + normalize(bind.actionId()) + "\0" + normalize(bind.displayKey()) + "\0" + bind.keys();
    }

    /**
     * getMethod finds only public methods, inherited ones included; a null owner yields null
     * instead of throwing.
     */
    private static Object invoke(Object owner, String name) throws Exception {
        if (owner == null) return null;
        Method method = owner.getClass().getMethod(name);
        method.setAccessible(true);
        return method.invoke(owner);
    }

    /**
     * A missing method, a failed call or a null result all become an empty string.
     */
    private static String invokeString(Object owner, String name) {
        try {
            Object value = invoke(owner, name);
            return value == null ? "" : value.toString();
        } catch (Throwable ignored) {
            return "";
        }
    }

    private static String readStringField(Object owner, String fieldName) {
        try {
            Object value = field(owner.getClass(), fieldName).get(owner);
            return value == null ? "" : value.toString();
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Walks declared fields up the superclass chain, so private parent fields are found; Object
     * itself is not searched.
     */
    private static Field field(Class<?> owner, String name) throws NoSuchFieldException {
        Class<?> current = owner;
        while (current != null && current != Object.class) {
            try {
                Field field = current.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
                current = current.getSuperclass();
            }
        }
        throw new NoSuchFieldException(owner.getName() + "." + name);
    }

    /**
     * Returns the first value that is non-blank after trimming, already trimmed, or an empty
     * string.
     */
    private static String firstNonBlank(String... values) {
        for (String value : values) {
            String cleaned = clean(value);
            if (!cleaned.isEmpty()) return cleaned;
        }
        return "";
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }

    private static String normalize(String value) {
        return clean(value).toLowerCase(Locale.ROOT);
    }

    public record MaLiLibBind(String actionName, String actionId, String source, String category, String displayKey,
                              List<Integer> keys, boolean containsMouseButton, boolean multiKey) {}
}
