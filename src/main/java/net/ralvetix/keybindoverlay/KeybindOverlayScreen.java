package net.ralvetix.keybindoverlay;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_332;
import net.minecraft.class_437;

public class KeybindOverlayScreen extends class_437 {
    /**
     * Key, modifier and button numbers as GLFW defines them.
     */
    private static final int GLFW_KEY_UNKNOWN = -1;
    private static final int GLFW_KEY_ESCAPE = 256;
    private static final int GLFW_KEY_SPACE = 32;
    private static final int GLFW_KEY_BACKSPACE = 259;
    private static final int GLFW_KEY_LEFT = 263;
    private static final int GLFW_KEY_RIGHT = 262;
    private static final int GLFW_KEY_DELETE = 261;
    private static final int GLFW_KEY_0 = 48;
    private static final int GLFW_KEY_9 = 57;
    private static final int GLFW_KEY_A = 65;
    private static final int GLFW_KEY_F = 70;
    private static final int GLFW_KEY_V = 86;
    private static final int GLFW_KEY_C = 67;
    private static final int GLFW_MOD_CONTROL = 2;
    private static final int GLFW_KEY_KP_0 = 320;
    private static final int GLFW_KEY_KP_9 = 329;
    private static final int MOUSE_LEFT = 0;
    private static final int MOUSE_RIGHT = 1;

    private static final float MIN_ZOOM = 0.5F;
    private static final float MAX_ZOOM = 2.2F;
    private static final float READY_BACKGROUND_ALPHA = 0.4F;
    private static final float INTRO_BACKGROUND_ALPHA = 0.2F;
    /**
     * These equal 7/46 and 9/46.
     */
    private static final float GAP_RATIO = 0.1521739F;
    private static final float ROW_GAP_RATIO = 0.19565217F;
    private static final int PANEL_RADIUS = 10;
    private static final int BUTTON_RADIUS = 7;
    private static final int SWATCH_RADIUS = 8;
    private static final int SETTLED_KEY_RADIUS = 2;

    private static final int MODE_DARK = 0;
    private static final int MODE_LIGHT = 1;
    private static final int MODE_CUSTOM = 2;

    private static final int PHASE_HIDDEN = 0;
    private static final int PHASE_INTRO = 1;
    private static final int PHASE_READY = 2;
    private static final int PHASE_EXIT = 3;

    private final class_437 parentScreen;
    private final List<Layout> layouts = List.of(Layout.qwerty(), Layout.dvorak(), Layout.colemak());
    private int layoutIndex = 0;

    private final List<KeyCap> keyCaps = new ArrayList<>();
    private final Map<String, List<BindInfo>> bindsByCode = new HashMap<>();
    private final List<BindInfo> specialBinds = new ArrayList<>();
    private final List<Morph> morphs = new ArrayList<>();
    private final List<Melt> melts = new ArrayList<>();

    private boolean initializedState;
    private int phase = PHASE_INTRO;
    private long phaseStartNanos;
    private float slideProgress;
    private float slideTarget;
    private float scale = 1.0F;
    private double keyboardX;
    private double keyboardY;
    private boolean dragging;
    private double dragStartX;
    private double dragStartY;
    private double keyboardStartX;
    private double keyboardStartY;
    private int specialScroll;
    private KeyCap hovered;
    private boolean settingsPanelOpen;
    private boolean themeSubmenuOpen;
    private boolean hexSubmenuOpen;
    private int hexEditingTarget;
    private int hexSelectedDigit;
    private int rgbEditingChannel = -1;
    private String rgbEditDraft = "";
    private boolean colorPickerDragging;
    private int colorPickerDragPart;
    private float reverseIntroStart;
    private String accentHexDraft = "#7E8FFF";
    private String themeHexDraft = "#151A24";
    private boolean roundedEdges = true;
    private float roundingAmount = 1.35F;
    private boolean roundingSliderDragging;
    private int themeMode = MODE_DARK;
    private int customAccentColor = 0x7E8FFF;
    private int customThemeColor = 0x151A24;
    // 0 = melt the normal keyboard, 1 = split the special screen, 2 = play the intro backwards
    private int closeMode;
    private float openProgress;
    private Method cachedDrawTextMethod;
    private Class<?> cachedDrawTextParamType;

    private long lastSpaceToggleNanos;
    /**
     * Starts far off-screen so nothing counts as hovered before the first frame.
     */
    private double mouseX = -999.0;
    private double mouseY = -999.0;

    private final Map<String, Integer> textWidthCache = new HashMap<>();
    private final Map<String, String> trimCache = new HashMap<>();
    private final Map<String, String> previewNameCache = new HashMap<>();
    private final Map<String, List<String>> splitPreviewWordsCache = new HashMap<>();
    private final Map<String, List<String>> previewLinesCache = new HashMap<>();
    private final Map<String, RoundedSpans> roundedSpanCache = new HashMap<>();
    private final Map<String, List<Point>> circlePolygonCache = new HashMap<>();
    private final Map<String, List<Point>> gearPolygonCache = new HashMap<>();
    private double[] scanlineXs = new double[128];
    private double[] tempPolyXs = new double[160];
    private double[] tempPolyYs = new double[160];

    private boolean keyCapCacheDirty = true;
    private int keybindRevision;
    /**
     * Integer.MIN_VALUE marks that nothing has been cached yet.
     */
    private int cachedKeyCapRevision = Integer.MIN_VALUE;
    private int cachedKeyCapLayoutIndex = Integer.MIN_VALUE;
    private int cachedKeyCapScreenW = Integer.MIN_VALUE;
    private int cachedKeyCapScreenH = Integer.MIN_VALUE;
    private int cachedKeyCapX = Integer.MIN_VALUE;
    private int cachedKeyCapY = Integer.MIN_VALUE;
    private int cachedKeyCapScaleBits;

    private Palette palette = Palette.dark(0x7E8FFF);
    private int lastPaletteThemeMode = Integer.MIN_VALUE;
    private int lastPaletteAccent = Integer.MIN_VALUE;
    private int lastPaletteThemeColor = Integer.MIN_VALUE;

    private static final int[] ACCENTS = {
            0x7E8FFF, 0xBFE2FF, 0xA88CFF, 0xFF8FD8, 0x83F7B5, 0xFFD36E
    };
    private static final int[] CUSTOM_THEMES = {
            0x151A24, 0x22172A, 0x0E2422, 0x2A2014, 0x202028
    };

    private static final String CONFIG_FILE_NAME = "keybind_overlay_helper.properties";
    /**
     * Static, so saved settings are shared by every instance of this screen.
     */
    private static boolean persistentSettingsLoaded;
    private static int savedLayoutIndex;
    private static boolean savedRoundedEdges = true;
    private static float savedRoundingAmount = 1.35F;
    private static int savedThemeMode = MODE_DARK;
    private static int savedAccentColor = 0x7E8FFF;
    private static int savedThemeColor = 0x151A24;

    public KeybindOverlayScreen() {
        this(null);
    }

    public KeybindOverlayScreen(class_437 parentScreen) {
        super(literalText("keybind_overlay_helper.title"));
        this.parentScreen = parentScreen;
        loadPersistentSettings();
        applyPersistentSettings();
        phaseStartNanos = System.nanoTime();
    }

    @Override
    public void method_25419() {
        requestAnimatedClose();
    }

    /**
     * Saves settings before anything else, so they are kept even when the call is ignored. Closing
     * twice, or while hidden, does nothing. Otherwise the close style follows the state: an
     * unfinished intro plays backwards, the special screen splits, and the normal keyboard melts.
     * All menus, editors and drags are cleared so no input edits anything while the exit animation
     * runs.
     */
    public void requestAnimatedClose$legacy() {
        savePersistentSettings();
        if (phase == PHASE_EXIT || phase == PHASE_HIDDEN) return;
        if (phase == PHASE_INTRO) {
            float elapsed = secondsSincePhaseStart();
            // The intro lasts 1 second, so closing 0.3 s in stores 0.3. renderExit then replays it
            // backwards over max(0.1, 0.3) = 0.3 s.
            float introClamped = clamp(elapsed / 1.0F, 0.0F, 1.0F);
            reverseIntroStart = introClamped;
            closeMode = 2;
        } else {
            // The special close is used if the special screen is at least half shown or is sliding
            // there. Both values snap to 1 so the exit draws it at offset 0.
            closeMode = slideProgress >= 0.5F || slideTarget >= 0.5F ? 1 : 0;
            if (closeMode == 1) {
                slideProgress = 1.0F;
                slideTarget = 1.0F;
            } else {
                buildExitMelts();
            }
        }
        dragging = false;
        settingsPanelOpen = false;
        themeSubmenuOpen = false;
        hexSubmenuOpen = false;
        hexEditingTarget = 0;
        rgbEditingChannel = -1;
        rgbEditDraft = "";
        colorPickerDragging = false;
        colorPickerDragPart = 0;
        roundingSliderDragging = false;
        phase = PHASE_EXIT;
        phaseStartNanos = System.nanoTime();
    }

    private void finishClose() {
        KeybindOverlayStability.finishClose(this);
    }

    protected void v54$removedOriginal() {
        refreshKeybinds();
        KeybindOverlayV4Polish.prepareOpening(this);
        resetTransientState();
    }

    @Override
    public boolean method_25421() {
        return KeybindOverlayStability.shouldPause(this);
    }

    @Override
    public boolean method_25422() {
        return true;
    }

    /**
     * A parent that throws while drawing is ignored so the overlay still renders. A null parent,
     * or this screen as its own parent, is skipped.
     */
    private void renderParentBehind(class_332 context, int mouseX, int mouseY, float delta) {
        if (parentScreen != null && parentScreen != this) {
            try {
                parentScreen.method_25394(context, mouseX, mouseY, delta);
            } catch (Throwable ignored) {
            }
            return;
        }
    }

    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
        // Colour 0 has zero alpha, so this draws nothing visible and the parent drawn behind stays
        // visible.
        context.method_25294(0, 0, this.field_22789, this.field_22790, 0);
    }

    public void v54$renderOriginal(class_332 context, int mouseX, int mouseY, float delta) {
        this.mouseX = mouseX;
        this.mouseY = mouseY;
        // The parent gets an off-screen cursor so it shows no hover effects.
        renderParentBehind(context, -1_000_000, -1_000_000, delta);
        // Start positions depend on the screen size, so the first frame does the reset if nothing
        // else did.
        if (!initializedState) resetTransientState();
        updatePalette();
        hovered = null;
        float elapsed = secondsSincePhaseStart();

        if (phase == PHASE_INTRO) {
            renderIntro(context, mouseX, mouseY, elapsed);
            KeybindOverlayV4Safe.drawSearch(this, context, mouseX, mouseY);
            return;
        }
        if (phase == PHASE_EXIT) {
            renderExit(context, mouseX, mouseY, elapsed);
            KeybindOverlayV4Safe.drawSearch(this, context, mouseX, mouseY);
            return;
        }

        // Any phase other than intro and exit is treated as ready from here on.
        phase = PHASE_READY;
        openProgress = 1.0F;
        updateSlide();
        drawBackground(context, READY_BACKGROUND_ALPHA);
        // Progress 0 puts the normal screen at 0 and the special one a full height below. With
        // height 480 and progress 0.25, normal sits at -120 and special at 360.
        int normalY = Math.round(-slideProgress * this.field_22790);
        int specialY = Math.round((1.0F - slideProgress) * this.field_22790);
        if (isScreenVisible(normalY)) drawNormalScreen(context, mouseX, mouseY, normalY, 1.0F);
        if (isScreenVisible(specialY)) drawSpecialScreen(context, mouseX, mouseY, specialY, 1.0F);
        drawSettingsMenus(context, mouseX, mouseY);
        // Tooltips show only while the normal screen is more than half in view.
        if (hovered != null && !hovered.binds().isEmpty() && slideProgress < 0.5F) {
            drawTooltip(context, hovered, mouseX, mouseY);
        }
        KeybindOverlayV4Safe.drawSearch(this, context, mouseX, mouseY);
    }

    /**
     * A screen is drawn only while it is less than one full height away from the top.
     */
    private boolean isScreenVisible(int y) {
        return y > -this.field_22790 && y < this.field_22790;
    }

    /**
     * Escape always comes first. It leaves colour editing if that is open and starts closing only
     * when nothing is being edited. While a colour is being edited, an open RGB channel takes
     * typing keys; otherwise clipboard shortcuts and hex keys do. Every key is consumed.
     */
    public boolean v310$keyPressedLegacy(class_11908 input) {
        int key = input == null ? GLFW_KEY_UNKNOWN : input.comp_4795();
        int modifiers = input == null ? 0 : input.comp_4797();
        if (key == GLFW_KEY_ESCAPE) {
            if (hexEditingTarget != 0 || hexSubmenuOpen) {
                closeColorEditing();
            } else {
                requestAnimatedClose();
            }
            return true;
        }
        if (hexEditingTarget != 0) {
            if (hexSubmenuOpen && rgbEditingChannel >= 0) {
                if (handleRgbTypingKey(key, modifiers)) return true;
            } else {
                if (handleClipboardShortcut(key, modifiers)) return true;
                if (handleHexTypingKey(key)) return true;
            }
        }
        if (key == GLFW_KEY_SPACE && phase == PHASE_READY) {
            long now = System.nanoTime();
            // Debounce so a held space bar doesn't flip screens repeatedly.
            if (now - lastSpaceToggleNanos >= 260_000_000L) {
                lastSpaceToggleNanos = now;
                if (slideTarget < 0.5F) goToSpecial();
                else goToNormal();
            }
            return true;
        }
        return true;
    }

    /**
     * In RGB channel mode only decimal digits are taken. Otherwise only 0-9 and A-F are taken,
     * after uppercasing. Every character is consumed either way.
     */
    public boolean v310$charTypedLegacy(class_11905 input) {
        if (hexEditingTarget != 0 && input != null) {
            int codePoint = input.comp_4793();
            if (codePoint >= 0 && codePoint <= 0x10FFFF) {
                char typed = Character.toUpperCase((char) codePoint);
                if (hexSubmenuOpen && rgbEditingChannel >= 0) {
                    if (typed >= '0' && typed <= '9') {
                        appendRgbDigit(typed);
                        return true;
                    }
                    return true;
                }
                if ((typed >= '0' && typed <= '9') || (typed >= 'A' && typed <= 'F')) {
                    setHexDigit(typed);
                    return true;
                }
            }
            return true;
        }
        return true;
    }

    /**
     * Only left and right buttons act, and only in the ready phase. Open settings menus get the
     * first chance at a click. On the normal screen, any click that misses the buttons starts a
     * keyboard drag.
     */
    public boolean v400$mouseClickedLegacy(class_11909 click, boolean doubled) {
        double mouseX = click.comp_4798();
        double mouseY = click.comp_4799();
        int button = click.method_74245();
        if (button != MOUSE_LEFT && button != MOUSE_RIGHT) return true;
        if (phase != PHASE_READY) return true;

        if (settingsPanelOpen && handleSettingsMenusClick(mouseX, mouseY)) return true;

        if (slideProgress < 0.5F) {
            Rects rects = topButtonRects(0);
            if (inside(mouseX, mouseY, rects.themeX, rects.themeY, rects.themeW, rects.themeH)) {
                settingsPanelOpen = !settingsPanelOpen;
                themeSubmenuOpen = false;
                closeColorEditing();
                return true;
            }
            if (inside(mouseX, mouseY, rects.specialX, rects.specialY, rects.specialW, rects.specialH)) {
                goToSpecial();
                return true;
            }
            keyAt(mouseX, mouseY);
            dragging = true;
            dragStartX = mouseX;
            dragStartY = mouseY;
            keyboardStartX = keyboardX;
            keyboardStartY = keyboardY;
            return true;
        }

        Rects rects = topButtonRects(0);
        if (inside(mouseX, mouseY, rects.themeX, rects.themeY, rects.themeW, rects.themeH)) { settingsPanelOpen = !settingsPanelOpen; themeSubmenuOpen = false; closeColorEditing(); return true; }
        if (inside(mouseX, mouseY, rects.normalX, rects.normalY, rects.normalW, rects.normalH)) { goToNormal(); return true; }
        return true;
    }

    /**
     * Any release saves settings and ends every kind of drag.
     */
    public boolean v310$mouseReleasedLegacy(class_11909 click) {
        savePersistentSettings();
        dragging = false;
        colorPickerDragging = false;
        colorPickerDragPart = 0;
        roundingSliderDragging = false;
        return true;
    }

    /**
     * Order of priority: rounding slider, then colour picker, then keyboard. The picker x of 18 +
     * 150 + 10 + 232 + 10 = 420 and y of 50 are passed as fixed values.
     */
    public boolean v310$mouseDraggedLegacy(class_11909 click, double offsetX, double offsetY) {
        if (roundingSliderDragging && phase == PHASE_READY && settingsPanelOpen && roundedEdges) {
            KeybindOverlayUiTweaks.updateRoundingScreen(this, click.comp_4798());
            return true;
        }
        if (colorPickerDragging && phase == PHASE_READY && hexSubmenuOpen && hexEditingTarget != 0) {
            topButtonRects(0);
            KeybindOverlayUiTweaks.updateColorPickerScreen(this, click.comp_4798(), click.comp_4799(),
                    18 + 150 + 10 + 232 + 10, 50, colorPickerDragPart);
            return true;
        }
        if (dragging && phase == PHASE_READY && slideProgress < 0.5F) {
            // Position comes from the total offset since the press rather than per-event deltas,
            // so rounding error doesn't build up.
            keyboardX = keyboardStartX + click.comp_4798() - dragStartX;
            keyboardY = keyboardStartY + click.comp_4799() - dragStartY;
            clampKeyboardPosition();
        }
        return true;
    }

    /**
     * On the special screen, or while sliding to it, the wheel scrolls. Otherwise each notch zooms
     * by 8%, limited to 0.6 to MAX_ZOOM.
     */
    public boolean v240$mouseScrolledLegacy(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (phase != PHASE_READY) return true;
        if (slideProgress >= 0.5F || slideTarget >= 0.5F) {
            KeybindOverlaySpecialUiFixes.applyScroll(this, verticalAmount);
            return true;
        }
        float old = scale;
        scale = clamp(scale * (verticalAmount > 0 ? 1.08F : 0.92F), 0.6F, MAX_ZOOM);
        double ratio = scale / old;
        // Zoom around the screen centre.
        double cx = this.field_22789 / 2.0;
        double cy = this.field_22790 / 2.0;
        // Zoom around the screen centre. For example, with width 800 (cx 400), x 100 and ratio
        // 1.08, x becomes 400 - 300 * 1.08 = 76.
        keyboardX = cx + (keyboardX - cx) * ratio;
        keyboardY = cy + (keyboardY - cy) * ratio;
        clampKeyboardPosition();
        return true;
    }

    private void resetTransientState() {
        initializedState = true;
        phase = PHASE_INTRO;
        phaseStartNanos = System.nanoTime();
        slideProgress = 0.0F;
        slideTarget = 0.0F;
        scale = 1.0F;
        KeyboardMetrics metrics = keyboardSizeFor(1.0F);
        // Centred horizontally. Vertically it sits 46% of the way into the free space, but never
        // above y 64. With height 480 and keyboard height 200, y = 280 * 0.46 ≈ 129.
        keyboardX = Math.round((this.field_22789 - metrics.w()) / 2.0);
        keyboardY = Math.max(64.0, Math.round((this.field_22790 - metrics.h()) * 0.46));
        dragging = false;
        specialScroll = 0;
        hovered = null;
        settingsPanelOpen = false;
        themeSubmenuOpen = false;
        hexSubmenuOpen = false;
        hexEditingTarget = 0;
        rgbEditingChannel = -1;
        rgbEditDraft = "";
        colorPickerDragging = false;
        colorPickerDragPart = 0;
        roundingSliderDragging = false;
        reverseIntroStart = 0.0F;
        closeMode = 0;
        openProgress = 0.0F;
        buildIntroMorphs();
    }

    private float secondsSincePhaseStart() {
        return (System.nanoTime() - phaseStartNanos) / 1_000_000_000.0F;
    }

    /**
     * Over the 1-second intro, the morph input runs 0 to 1 between t = 0.54 and 0.82, and the
     * chrome input between 0.76 and 0.96.
     */
    private void renderIntro(class_332 context, int mouseX, int mouseY, float seconds) {
        float t = clamp(seconds / 1.0F, 0.0F, 1.0F);
        float morphT = smoothstep((t - 0.54F) / 0.28F);
        float chromeT = smoothstep((t - 0.76F) / 0.20F);
        openProgress = chromeT;
        drawBackground(context, mix(INTRO_BACKGROUND_ALPHA, READY_BACKGROUND_ALPHA, chromeT));
        drawMorphingKeys(context, t, seconds, morphT, chromeT);
        // A cursor far off-screen keeps the fading-in screen free of hover effects.
        if (chromeT > 0.002F) drawNormalScreen(context, -999, -999, 0, chromeT);
        if (t >= 1.0F) { phase = PHASE_READY; openProgress = 1.0F; }
    }

    private void renderExit(class_332 context, int mouseX, int mouseY, float seconds) {
        // Exit lengths are 0.74 s for the special split and 0.67 s for the melt. The reversed
        // intro takes as long as the intro had run, but at least 0.1 s so t never divides by zero.
        float total = closeMode == 1 ? 0.74F : closeMode == 2 ? Math.max(0.1F, reverseIntroStart) : 0.67F;
        float t = clamp(seconds / total, 0.0F, 1.0F);
        if (closeMode == 2) renderIntroReverse(context, t, seconds);
        else if (closeMode == 1) renderSpecialExit(context, t, seconds);
        else {
            float bgFade = 1.0F - smoothstep((t - 0.76F) / 0.22F);
            float chromeFade = 1.0F - smoothstep((t - 0.02F) / 0.18F);
            drawBackground(context, READY_BACKGROUND_ALPHA * bgFade);
            if (chromeFade > 0.002F) drawNormalChromeOnly(context, chromeFade);
            drawMeltingKeys(context, t, seconds);
        }
        if (t >= 1.0F) finishClose();
    }

    private void renderIntroReverse(class_332 context, float t, float seconds) {
        // Runs from the point where the intro was cut off back to 0 as t goes from 0 to 1.
        float introT = reverseIntroStart * (1.0F - t);
        float morphT = smoothstep((introT - 0.54F) / 0.28F);
        float chromeT = smoothstep((introT - 0.76F) / 0.20F);
        openProgress = chromeT;
        drawBackground(context, mix(INTRO_BACKGROUND_ALPHA, READY_BACKGROUND_ALPHA, chromeT));
        drawMorphingKeys(context, introT, seconds, morphT, KeybindOverlayAnimationFixes.reverseMorphFadeArgument(t));
        if (chromeT > 0.002F) drawNormalScreen(context, -999, -999, 0, chromeT);
        KeybindOverlayVisualFixes.completeInterruptedClose(this, chromeT);
    }

    private void renderSpecialExit(class_332 context, float t, float seconds) {
        float bgFade = 1.0F - smoothstep((t - 0.60F) / 0.30F);
        float screenFade = 1.0F - smoothstep((t - 0.03F) / 0.12F);
        drawBackground(context, READY_BACKGROUND_ALPHA * bgFade);
        if (screenFade > 0.002F) drawSpecialScreen(context, -999, -999, 0, screenFade);
        // The split starts at t = 0.02 and stretches over the rest of the exit.
        float splitT = clamp((t - 0.02F) / 0.98F, 0.0F, 1.0F);
        float fade = 1.0F - smoothstep((t - 0.84F) / 0.16F);
        drawSpecialSplitExit(context, splitT, fade);
    }

    private void updateSlide() { KeybindOverlayV4Polish.updateSlide(this); }
    /**
     * Leaving for the special screen also ends any drag and closes the menus and colour editors.
     */
    private void goToSpecial() { KeybindOverlayQol.startSpecialReset(this); slideTarget = 1.0F; dragging = false; settingsPanelOpen = false; themeSubmenuOpen = false; closeColorEditing(); KeybindOverlaySpecialUiFixes.resetScroll(this); }
    private void goToNormal() { slideTarget = 0.0F; dragging = false; settingsPanelOpen = false; themeSubmenuOpen = false; closeColorEditing(); }

    record KeyCap(String code, String label, int x, int y, int w, int h, List<BindInfo> binds) {}

    private record KeyboardMetrics(int keySize, int gap, int rowGap, int w, int h) {}
    private record Rects(int themeX, int themeY, int themeW, int themeH, int layoutX, int layoutY, int layoutW, int layoutH, int specialX, int specialY, int specialW, int specialH, int normalX, int normalY, int normalW, int normalH) {}
    private record RoundedSpans(int[] topInsets, int bottomStart, int[] bottomInsets, int[] outlineInsets) {}
    private record Point(double x, double y) {}
    private record Morph(KeyCap cap, double sx, double sy, double tx, double ty, double c1x, double c1y, double c2x, double c2y, double startW, double startH, float delay, float travel, float phase, int streamIndex) {}
    private record Melt(KeyCap cap, float delay, float travel, double fallDistance, float phase, int streamIndex, int steps) {}
}
