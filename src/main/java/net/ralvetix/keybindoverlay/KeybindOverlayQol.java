package net.ralvetix.keybindoverlay;

import java.util.List;

import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_332;

// SKELETON: signatures only, to be filled (issues 4 and 5).
public final class KeybindOverlayQol {
    private KeybindOverlayQol() {
    }

    /**
     * Per-screen state. KeybindOverlayV4Polish reads and writes these fields by name through
     * state(Object). Settings kept in the config file: highlightMultiBound (true/false) and
     * highlightColor (RRGGBB); the secondary colour lives in V4Polish's theme profiles.
     */
    static final class State {
        // Settings panels (issue 5)
        int rootCategory;
        boolean themeOpen;
        boolean hexEditing;
        boolean selectAll;
        int activeSlider;
        float appearanceScroll;
        float keyboardScroll;
        // Key colours and the keyboard view (issue 4)
        int secondaryColor;
        int highlightColor = 0xFF5A5F;
        boolean highlightMultiBound;
        float targetScale = 1.0F;
        double targetX;
        double targetY;
        boolean transformInitialized;
        boolean zoomAnimating;
        boolean specialReset;
    }

    // ---- Keyboard view, input routing, key colours (issue 4) ----

    static Object state(Object screen) {
        return null;
    }

    static void drawKeyboardCanonical(Object screen, class_332 context, int mouseX, int mouseY, int yOffset, float alpha) {
    }

    static void beforeRender(Object screen) {
    }

    static void clampCurrentView(Object screen) {
    }

    static boolean handleSmoothScroll(Object screen, double mouseX, double mouseY, double amount) {
        return false;
    }

    static void startSpecialReset(Object screen) {
    }

    static boolean isKeyboardPointerBlocked(Object screen) {
        return false;
    }

    static boolean handleKeyEvent(Object screen, class_11908 event) {
        return true;
    }

    static boolean handleCharacterEvent(Object screen, class_11905 event) {
        return true;
    }

    static boolean handleMouseDragged(Object screen, class_11909 event, double deltaX, double deltaY) {
        return false;
    }

    static boolean handleMouseRelease(Object screen, class_11909 event) {
        return false;
    }

    static int secondaryKeyColor(int keyUsed, Object screen) {
        return keyUsed;
    }

    static int keyBorderColor(int border, Object screen, List<?> binds) {
        return border;
    }

    static int secondaryColor(Object screen) {
        return 0xFF2A3140;
    }

    static int highlightColor(Object screen) {
        return 0xFFFF5A5F;
    }

    public static float borderWidth(Object screen) {
        return 1.0F;
    }

    static int previewLineCapacity(int keyHeight, float textScale) {
        return 1;
    }

    static void applyPersistentSettings(Object screen) {
    }

    // ---- Settings panels (issue 5) ----

    static void drawSettings(Object screen, Object context, int mouseX, int mouseY) {
    }

    static boolean handleSettingsClick(Object screen, double mouseX, double mouseY) {
        return false;
    }

    static boolean isPointOverSettingsOverlay(Object screen, double mouseX, double mouseY) {
        return false;
    }

    static float overlayRight(Object screen) {
        return 208.0F;
    }

    static float overlayBottom(Object screen) {
        return 161.0F;
    }

    static boolean handleOverlayScroll(Object screen, double mouseX, double mouseY, double amount) {
        return false;
    }

    static int panelHeight(Object screen) {
        return 340;
    }

    static void updateRoundingFromMouse(Object screen, double mouseX) {
    }

    static void setPickerColor(Object screen, int target, int color) {
    }

    static int activeColor(Object screen) {
        return 0;
    }

    static void setRgbChannel(Object screen, int channel, int value) {
    }

    static void onOpenColorPicker(Object screen, int target) {
    }

    static void onCloseColorEditing(Object screen) {
    }

    static void beginInlineHexEdit(Object screen, int target, double mouseX, int fieldX) {
    }

    static void drawHexInlineField(Object screen, class_332 context, int x, int y, int width, int height, String hex, boolean editing) {
    }

    static String colorEditorTitle(Object screen) {
        return "";
    }
}
