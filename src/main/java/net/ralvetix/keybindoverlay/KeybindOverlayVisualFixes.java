package net.ralvetix.keybindoverlay;

import net.minecraft.class_332;

// SKELETON: signatures only, to be filled (issue 7).
final class KeybindOverlayVisualFixes {
    private KeybindOverlayVisualFixes() {
    }

    static void drawSettingsIconButton(Object screen, class_332 context, int x, int y, int width, int height, boolean hovered, float alpha) {
    }

    static void drawButton(Object screen, class_332 context, int x, int y, int width, int height, String text, boolean hovered, float alpha) {
    }

    static void completeInterruptedClose(Object screen, float chromeT) {
    }
}
