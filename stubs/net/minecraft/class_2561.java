// Stand-in for Minecraft's Text (not the real game): a translatable or literal text, resolved
// against the language files that the game and the mods ship (assets/*/lang/en_us.json).
package net.minecraft;

public interface class_2561 {
    String getString();

    static class_2561 method_43471(String key) {
        return () -> Language.translate(key);
    }

    static class_2561 method_30163(String literal) {
        return () -> literal;
    }
}
