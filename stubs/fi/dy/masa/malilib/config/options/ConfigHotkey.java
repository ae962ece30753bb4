// Stand-in for MaLiLib's ConfigHotkey (not the real library): a named hotkey option and its keybind.
package fi.dy.masa.malilib.config.options;

import fi.dy.masa.malilib.hotkeys.KeybindMulti;

public final class ConfigHotkey {
    private final String name;
    private final KeybindMulti keybind;

    public ConfigHotkey(String name, String defaultStorageString) {
        this.name = name;
        this.keybind = KeybindMulti.fromStorageString(defaultStorageString);
    }

    public String getName() {
        return name;
    }

    /** "toggleFastPlace" gives "Toggle Fast Place". */
    public String getPrettyName() {
        String spaced = name.replaceAll("([a-z0-9])([A-Z])", "$1 $2");
        return spaced.isEmpty() ? spaced : Character.toUpperCase(spaced.charAt(0)) + spaced.substring(1);
    }

    public String getConfigGuiDisplayName() {
        return getPrettyName();
    }

    public String getTranslatedName() {
        return getPrettyName();
    }

    public KeybindMulti getKeybind() {
        return keybind;
    }
}
