// Part of the stand-in game (not the real game): the en_us translations of every
// assets/<namespace>/lang/en_us.json on the class path, the game's own and the mods'.
package net.minecraft;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

public final class Language {
    private static Map<String, String> translations;

    private Language() {
    }

    public static synchronized String translate(String key) {
        if (translations == null) {
            translations = load();
        }
        return translations.getOrDefault(key, key);
    }

    private static Map<String, String> load() {
        Map<String, String> all = new HashMap<>();
        try {
            ClassLoader loader = Language.class.getClassLoader();
            // Only these two namespaces are read, while the game reads en_us.json from every
            // namespace, so other mods' keys come back untranslated here.
            for (String namespace : new String[]{"minecraft", "keybind_overlay_helper"}) {
                Enumeration<URL> files = loader.getResources("assets/" + namespace + "/lang/en_us.json");
                while (files.hasMoreElements()) {
                    try (Reader reader = new InputStreamReader(files.nextElement().openStream(), StandardCharsets.UTF_8)) {
                        Map<String, String> entries = new Gson().fromJson(reader, new TypeToken<Map<String, String>>() { }.getType());
                        all.putAll(entries);
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("language files unreadable", e);
        }
        return all;
    }
}
