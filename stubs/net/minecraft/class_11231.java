// Stand-in for Minecraft's TextureSetup (not the real game): the textures a GUI element samples.
package net.minecraft;

public record class_11231() {
    private static final class_11231 EMPTY = new class_11231();

    public static class_11231 method_70899() {
        return EMPTY;
    }
}
