package net.ralvetix.keybindoverlay;

import java.util.Properties;

import net.minecraft.class_332;

// SKELETON: signatures only, to be filled (issue 3).
final class KeybindOverlayStability {
    private KeybindOverlayStability() {
    }

    static void renderFrame(KeybindOverlayScreen screen, class_332 context, int mouseX, int mouseY, float delta) {
        screen.v54$renderOriginal(context, mouseX, mouseY, delta);
    }

    static void handleScreenInit(Object screen) {
        if (screen instanceof KeybindOverlayScreen overlay) {
            overlay.v54$removedOriginal();
        }
    }

    static void tickOverlay(Object screen) {
    }

    static boolean shouldPause(Object screen) {
        return false;
    }

    static void finishClose(Object screen) {
    }

    static void loadPersistentSettings() {
    }

    static void savePersistentSettings(Object screen) {
    }

    static Properties readPropertiesStrict() throws Exception {
        return new Properties();
    }

    static void mergeProperties(Properties properties) throws Exception {
    }

    static void setProperty(String key, String value) {
    }

    static void retryOptionalLayers(Object screen) {
    }
}
