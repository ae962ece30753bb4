// Stand-in for MaLiLib's KeybindCategory (not the real library): one mod's hotkeys under a category.
package fi.dy.masa.malilib.hotkeys;

import fi.dy.masa.malilib.config.options.ConfigHotkey;
import java.util.List;

public final class KeybindCategory {
    private final String modName;
    private final String categoryName;
    private final List<ConfigHotkey> hotkeys;

    public KeybindCategory(String modName, String categoryName, List<ConfigHotkey> hotkeys) {
        this.modName = modName;
        this.categoryName = categoryName;
        this.hotkeys = hotkeys;
    }

    public String getModName() {
        return modName;
    }

    public String getCategory() {
        return categoryName;
    }

    public List<ConfigHotkey> getHotkeys() {
        return hotkeys;
    }
}
