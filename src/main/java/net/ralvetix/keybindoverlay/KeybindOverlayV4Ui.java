package net.ralvetix.keybindoverlay;

import java.nio.file.Path;
import java.util.List;

// SKELETON: signatures only, to be filled (issue 6).
final class KeybindOverlayV4Ui {
    static final Path CONFIG = Path.of("config", "keybind_overlay_helper.properties");

    private KeybindOverlayV4Ui() {
    }

    static void beforeRender(Object screen) {
    }

    static void drawSearch(Object screen, Object context, int mouseX, int mouseY) {
    }

    static boolean dispatchMouseClick(Object screen, Object click, boolean doubled) {
        return false;
    }

    static boolean handleKeyEvent(Object screen, Object input) {
        return false;
    }

    static boolean handleCharacterEvent(Object screen, Object input) {
        return false;
    }

    static String specialTitle(Object screen) {
        return "Special keybinds";
    }

    static String specialSubtitle(Object screen) {
        return "Binds that aren't on a keyboard or involve multiple keys";
    }

    static String emptySpecialMessage(Object screen) {
        return "No combo, mouse, or scroll binds found yet.";
    }

    static List<?> selectedSpecialBinds(Object screen, List<?> original) {
        return original;
    }

    static void drawSpecialTabs(Object screen, Object context, int mouseX, int mouseY, int panelY, float alpha) {
    }

    static void drawNormalSearchTarget(Object screen, Object context, Object keyCap, int yOffset, float alpha) {
    }

    static void onOverlayClosed(Object screen) {
    }
}
