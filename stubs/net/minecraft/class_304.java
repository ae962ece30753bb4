// Stand-in for Minecraft's KeyBinding (not the real game): an action bound to one keyboard key or
// mouse button, counting presses until the game reads them.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/**
 * Construction registers nothing here; a binding joins the static list only through register.
 * Minecraft's KeyBinding records every new binding in its static tables from its constructor.
 */
public class class_304 {
    private static final List<class_304> REGISTERED = new ArrayList<>();

    private final String id;
    private final int defaultCode;
    private final boolean defaultMouse;
    private final class_11900 category;
    private int boundCode;
    private boolean boundMouse;
    private int timesPressed;

    public class_304(String id, int code, class_11900 category) {
        this(id, code, false, category);
    }

    public class_304(String id, int code, boolean mouse, class_11900 category) {
        this.id = id;
        this.defaultCode = code;
        this.defaultMouse = mouse;
        this.category = category;
        this.boundCode = code;
        this.boundMouse = mouse;
    }

    public static void register(class_304 binding) {
        REGISTERED.add(binding);
    }

    public static List<class_304> registered() {
        return REGISTERED;
    }

    public String method_1431() {
        return id;
    }

    public class_11900 category() {
        return category;
    }

    public class_2561 method_16007() {
        String translation = method_1428();
        return () -> KeyNames.displayName(translation);
    }

    public String method_1428() {
        return KeyNames.translationKey(boundCode, boundMouse);
    }

    public boolean method_1436() {
        if (timesPressed == 0) {
            return false;
        }
        timesPressed--;
        return true;
    }

    public boolean method_1417(class_11908 input) {
        return !boundMouse && boundCode != -1 && input.comp_4795() == boundCode;
    }

    public boolean matchesMouse(int button) {
        return boundMouse && boundCode == button;
    }

    public void press() {
        timesPressed++;
    }

    public void bind(int code, boolean mouse) {
        boundCode = code;
        boundMouse = mouse;
    }

    public void reset() {
        bind(defaultCode, defaultMouse);
    }

    public record class_11900(class_2960 comp_4879) {
        public static final class_11900 field_62555 = new class_11900(new class_2960("minecraft", "movement"));
        public static final class_11900 field_62556 = new class_11900(new class_2960("minecraft", "misc"));
    }
}
