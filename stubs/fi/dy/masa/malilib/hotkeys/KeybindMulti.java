// Stand-in for MaLiLib's KeybindMulti (not the real library): a hotkey's keys, read from a storage
// string of comma-separated key names ("G", "M,C", "LEFT_CONTROL,mouse.right"); keyboard keys keep
// their GLFW codes, mouse buttons are stored as button - 100.
package fi.dy.masa.malilib.hotkeys;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import net.minecraft.KeyNames;

public final class KeybindMulti {
    private final List<Integer> keys;
    private final String storage;

    private KeybindMulti(List<Integer> keys, String storage) {
        this.keys = keys;
        this.storage = storage;
    }

    public static KeybindMulti fromStorageString(String storage) {
        List<Integer> keys = new ArrayList<>();
        for (String name : storage.split(",")) {
            String key = name.trim().toLowerCase(Locale.ROOT).replace('_', '.');
            int mouse = List.of("mouse.left", "mouse.right", "mouse.middle", "mouse.4", "mouse.5").indexOf(key);
            int code = mouse >= 0 ? mouse - 100 : KeyNames.keyCode(key);
            if (code == -1) {
                throw new IllegalArgumentException("unknown key " + name);
            }
            keys.add(code);
        }
        return new KeybindMulti(List.copyOf(keys), storage.toUpperCase(Locale.ROOT));
    }

    public List<Integer> getKeys() {
        return keys;
    }

    public String getKeysDisplayString() {
        List<String> names = new ArrayList<>();
        for (int key : keys) {
            names.add(KeyNames.displayName(KeyNames.translationKey(key < 0 ? key + 100 : key, key < 0)));
        }
        return String.join(" + ", names);
    }

    public String getStringValue() {
        return storage;
    }
}
