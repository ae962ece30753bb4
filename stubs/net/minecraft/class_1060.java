// Stand-in for Minecraft's TextureManager (not the real game): the dynamic textures by identifier.
package net.minecraft;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Holds only the dynamic textures registered through it and loads nothing from resources, unlike
 * Minecraft's TextureManager.
 */
public class class_1060 {
    private final Map<class_2960, class_1043> textures = new HashMap<>();
    private final Map<String, Integer> counters = new HashMap<>();

    public class_2960 method_4617(String prefix, class_1043 texture) {
        int next = counters.merge(prefix, 1, Integer::sum);
        class_2960 id = new class_2960("minecraft", "dynamic/" + prefix.toLowerCase(Locale.ROOT) + "_" + next);
        textures.put(id, texture);
        return id;
    }

    public void method_4615(class_2960 id) {
        class_1043 texture = textures.remove(id);
        if (texture != null) {
            texture.close();
        }
    }

    public class_1043 get(class_2960 id) {
        return textures.get(id);
    }
}
