// Stand-in for MaLiLib's InputEventHandler (not the real library): its keybind manager, holding the
// hotkeys that MaLiLib-based mods register, by mod and category.
package fi.dy.masa.malilib.event;

import fi.dy.masa.malilib.config.options.ConfigHotkey;
import fi.dy.masa.malilib.hotkeys.KeybindCategory;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class InputEventHandler {
    private static final InputEventHandler INSTANCE = new InputEventHandler();
    private final List<KeybindCategory> categories = new CopyOnWriteArrayList<>();

    private InputEventHandler() {
    }

    public static InputEventHandler getKeybindManager() {
        return INSTANCE;
    }

    /** Adds the hotkeys to the mod's category of that name (made on first use). */
    public void addHotkeysForCategory(String modName, String keyCategory, List<ConfigHotkey> hotkeys) {
        for (KeybindCategory category : categories) {
            if (category.getModName().equals(modName) && category.getCategory().equals(keyCategory)) {
                category.getHotkeys().addAll(hotkeys);
                return;
            }
        }
        categories.add(new KeybindCategory(modName, keyCategory, new CopyOnWriteArrayList<>(hotkeys)));
    }

    public List<KeybindCategory> getKeybindCategories() {
        return new ArrayList<>(categories);
    }
}
