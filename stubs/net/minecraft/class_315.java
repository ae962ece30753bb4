// Stand-in for Minecraft's GameOptions (not the real game): holds every key binding, vanilla and
// registered by mods.
package net.minecraft;

public class class_315 {
    public class_304[] field_1839;

    public class_315(class_304[] keys) {
        this.field_1839 = keys;
    }
}
