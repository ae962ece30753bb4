/*
 * Draws a full-screen overlay that shows a keyboard with each key's bound actions, a scrolling
 * list of binds that cannot be drawn on a key, and settings menus for layout, corner rounding and
 * colours. refreshKeybinds reads the client's bindings into bindsByCode and specialBinds, and the
 * static KEYBOARD rows are walked into KeyCap rectangles that carry those binds for drawing, hit
 * tests and animations. The phase field steers each frame: the intro flies keys in and morphs them
 * into place, the ready phase slides between the keyboard and list screens, and the exit melts the
 * keys, splits the list panel or plays the intro backwards. Most screen overrides, including
 * frame, input and close handling, forward to helper classes that read and change this screen's
 * fields and call its methods. Settings live in static fields that are copied into each new
 * instance and saved through a helper.
 */
package net.ralvetix.keybindoverlay;

import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.ralvetix.keybindoverlay.render.KeybindOverlayBenchmarkRenderer;
import net.ralvetix.keybindoverlay.render.KeybindOverlayRenderHooks;
import org.lwjgl.glfw.GLFW;

/**
 * Each instance holds the state of one opening: the constructor loads and applies saved settings,
 * and the transient fields below are reset by resetTransientState, either from initOriginal or on
 * the first frame when initializedState is still false.
 */
public class KeybindOverlayScreen extends class_437 {
    /**
     * Local GLFW key, modifier and mouse-button codes read by keyPressedLegacy and
     * mouseClickedLegacy; the hex and RGB typing handlers take the same codes from the GLFW class
     * fields instead.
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

    /**
     * MAX_ZOOM caps the wheel zoom in v240$mouseScrolledLegacy, whose lower limit is written there
     * as 0.6.
     */
    private static final float MIN_ZOOM = 0.5F;
    private static final float MAX_ZOOM = 2.2F;
    /**
     * Dimming strengths passed to drawBackground; the intro blends from INTRO to READY as its
     * chrome fades in, so the last intro frame matches the first ready frame.
     */
    private static final float READY_BACKGROUND_ALPHA = 0.4F;
    private static final float INTRO_BACKGROUND_ALPHA = 0.2F;
    /**
     * Gaps as fractions of a key's size: a 46-pixel key gets a column gap of round(7.0) = 7 and a
     * row gap of round(9.0) = 9, and keyboardSizeFor floors both at 2.
     */
    private static final float GAP_RATIO = 0.1521739F;
    private static final float ROW_GAP_RATIO = 0.19565217F;
    /**
     * Corner radii in pixels for panels, buttons and colour swatches; SETTLED_KEY_RADIUS is the
     * radius a flying intro key shrinks to as it lands.
     */
    private static final int PANEL_RADIUS = 10;
    private static final int BUTTON_RADIUS = 7;
    private static final int SWATCH_RADIUS = 8;
    private static final int SETTLED_KEY_RADIUS = 2;

    /**
     * Values of themeMode; updatePaletteLegacy builds the light or custom palette for those two
     * and treats every other value as dark.
     */
    private static final int MODE_DARK = 0;
    private static final int MODE_LIGHT = 1;
    private static final int MODE_CUSTOM = 2;

    /**
     * Values of phase. renderOriginal handles INTRO and EXIT specially and promotes any other
     * value to READY; HIDDEN is otherwise only tested by the close request, which does nothing in
     * it.
     */
    private static final int PHASE_HIDDEN = 0;
    private static final int PHASE_INTRO = 1;
    private static final int PHASE_READY = 2;
    private static final int PHASE_EXIT = 3;

    /**
     * Screen drawn behind the overlay each frame; it may be null, and it is skipped if it is this
     * screen itself.
     */
    private final class_437 parentScreen;
    /**
     * Label sets selectable from the settings panel; layoutIndex indexes this list and is clamped
     * to its size when saved settings are applied.
     */
    private final List<Layout> layouts = List.of(Layout.qwerty(), Layout.dvorak(), Layout.colemak());
    private int layoutIndex = 0;

    /**
     * Key rectangles rebuilt by ensureKeyCapCache; bindsByCode maps a drawn keyboard code such as
     * "KeyW" to its binds sorted by action name, and specialBinds holds the binds listed on the
     * special screen.
     */
    private final List<KeyCap> keyCaps = new ArrayList<>();
    private final Map<String, List<BindInfo>> bindsByCode = new HashMap<>();
    private final List<BindInfo> specialBinds = new ArrayList<>();
    /**
     * Per-key animation plans: morphs are built for the intro by buildIntroMorphs, melts for the
     * keyboard exit by buildExitMelts.
     */
    private final List<Morph> morphs = new ArrayList<>();
    private final List<Melt> melts = new ArrayList<>();

    /**
     * False until resetTransientState runs; renderOriginal performs the reset itself if a frame
     * arrives before initOriginal.
     */
    private boolean initializedState;
    private int phase = PHASE_INTRO;
    /**
     * Origin for secondsSincePhaseStart; each phase change resets it so every animation measures
     * time from its own start.
     */
    private long phaseStartNanos;
    /**
     * 0 shows the keyboard screen and 1 the special screen; goToSpecial and goToNormal set
     * slideTarget and updateSlide moves slideProgress towards it. Tests against 0.5 decide which
     * screen takes input and hover.
     */
    private float slideProgress;
    private float slideTarget;
    /**
     * Keyboard zoom; key caps stay laid out at zoom 1 and are mapped to the screen through
     * keyboardX, keyboardY and this factor.
     */
    private float scale = 1.0F;
    private double keyboardX;
    private double keyboardY;
    /**
     * The press position and keyboard position are recorded when a drag starts, so each drag event
     * places the keyboard by the total pointer offset instead of summing deltas.
     */
    private boolean dragging;
    private double dragStartX;
    private double dragStartY;
    private double keyboardStartX;
    private double keyboardStartY;
    /**
     * Pixel scroll of the special list, clamped on every draw to the content height minus the
     * viewport height.
     */
    private int specialScroll;
    /**
     * Key under the pointer this frame; renderOriginal clears it before drawing and the hover
     * update sets it while the keyboard draws.
     */
    private KeyCap hovered;
    /**
     * Nested menus: the theme submenu opens from the settings panel and the colour editor from the
     * theme submenu, so the handlers below clear the inner flags whenever an outer menu closes.
     */
    private boolean settingsPanelOpen;
    private boolean themeSubmenuOpen;
    private boolean hexSubmenuOpen;
    /**
     * Which colour the hex and RGB editors write: 0 for none, 1 accent, 2 theme;
     * handleHexTypingKey accepts targets up to 4, and currentHexDraft handles those above 2.
     */
    private int hexEditingTarget;
    /**
     * Index 0-5 of the hex digit the next typed character replaces; it is offset by one in the
     * draft string to skip the '#'.
     */
    private int hexSelectedDigit;
    /**
     * -1 when no RGB field has focus, otherwise 0 red, 1 green or 2 blue; rgbEditDraft holds the
     * decimal text typed into that field.
     */
    private int rgbEditingChannel = -1;
    private String rgbEditDraft = "";
    /**
     * colorPickerDragPart is 1 while dragging the saturation/value square and 2 while dragging the
     * hue bar; both are set on click and cleared on release.
     */
    private boolean colorPickerDragging;
    private int colorPickerDragPart;
    /**
     * Intro progress from 0 to 1 at the moment a close interrupted the intro; the reverse
     * animation runs back from there and lasts that many seconds, at least 0.1.
     */
    private float reverseIntroStart;
    /**
     * Text shown in the accent and theme hex fields during editing; applyPersistentSettings and
     * openHexSubmenu reset them from the colours.
     */
    private String accentHexDraft = "#7E8FFF";
    private String themeHexDraft = "#151A24";
    /**
     * roundingAmount scales corner radii; the settings slider maps its track onto 0.75-2.0.
     */
    private boolean roundedEdges = true;
    private float roundingAmount = 1.35F;
    private boolean roundingSliderDragging;
    private int themeMode = MODE_DARK;
    private int customAccentColor = 0x7E8FFF;
    private int customThemeColor = 0x151A24;
    // 0 = melt the normal keyboard, 1 = split the special screen, 2 = play the intro backwards
    private int closeMode;
    /**
     * Chrome fade-in: follows chromeT during the intro and its reverse, is 1 once ready and 0
     * after a reset.
     */
    private float openProgress;
    /**
     * Hold a text-drawing Method and the type of its text argument, the kinds of value
     * findDrawTextMethodIn and convertDrawTextArg work with.
     */
    private Method cachedDrawTextMethod;
    private Class<?> cachedDrawTextParamType;

    private long lastSpaceToggleNanos;
    /**
     * Last pointer position seen by renderOriginal; it starts far off screen so nothing reads as
     * hovered before the first frame.
     */
    private double mouseX = -999.0;
    private double mouseY = -999.0;

    /**
     * Text measurement and layout caches keyed by strings that include any width limit; each is
     * emptied outright once it passes its size cap, and clearTextLayoutCaches empties all but the
     * width cache when binds are refreshed.
     */
    private final Map<String, Integer> textWidthCache = new HashMap<>();
    private final Map<String, String> trimCache = new HashMap<>();
    private final Map<String, String> previewNameCache = new HashMap<>();
    private final Map<String, List<String>> splitPreviewWordsCache = new HashMap<>();
    private final Map<String, List<String>> previewLinesCache = new HashMap<>();
    /**
     * Shape caches keyed by size, or by position and radius rounded to 1/16 pixel.
     */
    private final Map<String, RoundedSpans> roundedSpanCache = new HashMap<>();
    private final Map<String, List<Point>> circlePolygonCache = new HashMap<>();
    private final Map<String, List<Point>> gearPolygonCache = new HashMap<>();
    /**
     * Reusable scratch buffers; ensureTempPolygonCapacity replaces tempPolyXs and tempPolyYs with
     * doubled arrays until a melt polygon fits, so they only grow.
     */
    private double[] scanlineXs = new double[128];
    private double[] tempPolyXs = new double[160];
    private double[] tempPolyYs = new double[160];

    /**
     * Inputs that ensureKeyCapCache compares to decide whether keyCaps are stale; refreshKeybinds
     * bumps keybindRevision and sets the dirty flag, and the MIN_VALUE starts force the first
     * build.
     */
    private boolean keyCapCacheDirty = true;
    private int keybindRevision;
    private int cachedKeyCapRevision = Integer.MIN_VALUE;
    private int cachedKeyCapLayoutIndex = Integer.MIN_VALUE;
    private int cachedKeyCapScreenW = Integer.MIN_VALUE;
    private int cachedKeyCapScreenH = Integer.MIN_VALUE;
    private int cachedKeyCapX = Integer.MIN_VALUE;
    private int cachedKeyCapY = Integer.MIN_VALUE;
    /**
     * The scale is compared by its float bits so the check is exact.
     */
    private int cachedKeyCapScaleBits;

    /**
     * Current colours; updatePaletteLegacy rebuilds this only when the mode, accent or theme
     * colour differs from the last* fields, whose MIN_VALUE starts force a build on the first
     * frame.
     */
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

    /**
     * Resolved under a relative "config" directory by configPath.
     */
    private static final String CONFIG_FILE_NAME = "keybind_overlay_helper.properties";
    /**
     * Static, so the saved values outlive a single instance; applyPersistentSettings copies them
     * into the instance fields with range checks.
     */
    private static boolean persistentSettingsLoaded;
    private static int savedLayoutIndex;
    private static boolean savedRoundedEdges = true;
    private static float savedRoundingAmount = 1.35F;
    private static int savedThemeMode = MODE_DARK;
    private static int savedAccentColor = 0x7E8FFF;
    private static int savedThemeColor = 0x151A24;

    /**
     * Opens with no parent, so renderParentBehind draws nothing behind it.
     */
    public KeybindOverlayScreen() {
        this(null);
    }

    /**
     * Settings are loaded before they are applied so the instance starts with the saved layout,
     * rounding and colours; transient state is reset later, in initOriginal or on the first frame.
     */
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
     * Picks the close animation from the current phase and freezes interaction. During the intro,
     * the elapsed seconds become reverseIntroStart, so 0.4 s into the intro gives a 0.4 s reverse.
     * When ready, a slide at or past halfway selects the split, with the slide pinned on the
     * special screen; otherwise melts are planned from the current keyboard position.
     */
    public void requestAnimatedClose$legacy() {
        // Saving happens before the phase guard, so a repeated request during the exit still
        // writes settings.
        savePersistentSettings();
        if (phase == PHASE_EXIT || phase == PHASE_HIDDEN) return;
        if (phase == PHASE_INTRO) {
            float elapsed = secondsSincePhaseStart();
            reverseIntroStart = clamp(elapsed / 1.0F, 0.0F, 1.0F);
            closeMode = 2;
        } else {
            closeMode = slideProgress >= 0.5F || slideTarget >= 0.5F ? 1 : 0;
            if (closeMode == 1) {
                slideProgress = 1.0F;
                slideTarget = 1.0F;
            } else {
                // Melts read keyboardX and keyboardY at this moment, so they start where the keys
                // were last drawn.
                buildExitMelts();
            }
        }
        // Drags, menus and editors are cleared so no input changes state while the exit plays.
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

    /**
     * Run by renderExit on the frame where the exit animation reaches its end.
     */
    private void finishClose() {
        KeybindOverlayStability.finishClose(this);
    }

    /**
     * Binds are refreshed first because resetTransientState rebuilds the intro morphs, and those
     * read bindsByCode through buildAnimationKeyCaps.
     */
    protected void initOriginal() {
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

    private void renderParentBehind(class_332 context, int mouseX, int mouseY, float delta) {
        // Errors thrown by the parent's drawing are swallowed so a failing parent cannot stop the
        // overlay frame.
        if (parentScreen != null && parentScreen != this) {
            try {
                parentScreen.method_25394(context, mouseX, mouseY, delta);
            } catch (Throwable ignored) {
            }
        }
    }

    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
        // Passes colour 0, whose alpha byte is zero.
        context.method_25294(0, 0, this.field_22789, this.field_22790, 0);
    }

    /**
     * One frame: records the pointer, draws the parent, resets state if needed, refreshes the
     * palette, then branches on phase. Intro and exit draw their animation plus the search layer
     * and return; otherwise the frame counts as ready and draws whichever of the two screens the
     * slide leaves on screen, then menus, the tooltip and the search layer on top.
     */
    public void renderOriginal(class_332 context, int mouseX, int mouseY, float delta) {
        this.mouseX = mouseX;
        this.mouseY = mouseY;
        // The parent gets an off-screen cursor so it shows no hover effects.
        renderParentBehind(context, -1_000_000, -1_000_000, delta);
        // Covers a frame that arrives before initOriginal has run.
        if (!initializedState) resetTransientState();
        updatePalette();
        // hovered is rebuilt while the keyboard draws below, so the tooltip uses this frame's hit
        // rather than the last one.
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

        // Reaching here means the phase was neither intro nor exit, and it is treated as ready
        // from now on.
        phase = PHASE_READY;
        openProgress = 1.0F;
        updateSlide();
        drawBackground(context, READY_BACKGROUND_ALPHA);
        // The two screens are stacked one screen height apart: at slideProgress 0.25 with
        // field_22790 of 400, the keyboard screen sits at y -100 and the special screen at 300.
        int normalY = Math.round(-slideProgress * this.field_22790);
        int specialY = Math.round((1.0F - slideProgress) * this.field_22790);
        if (isScreenVisible(normalY)) drawNormalScreen(context, mouseX, mouseY, normalY, 1.0F);
        if (isScreenVisible(specialY)) drawSpecialScreen(context, mouseX, mouseY, specialY, 1.0F);
        drawSettingsMenus(context, mouseX, mouseY);
        // The tooltip shows only while the keyboard screen is the main one (slide under halfway)
        // and the hovered key has binds.
        if (hovered != null && !hovered.binds().isEmpty() && slideProgress < 0.5F) {
            drawTooltip(context, hovered, mouseX, mouseY);
        }
        KeybindOverlayV4Safe.drawSearch(this, context, mouseX, mouseY);
    }

    private boolean isScreenVisible(int y) {
        // A screen offset by exactly plus or minus the height counts as off screen and is skipped.
        return y > -this.field_22790 && y < this.field_22790;
    }

    /**
     * Order of handling: Escape first, which closes an open colour editor or otherwise starts the
     * close; then typing into a focused editor; then the space toggle. Every path returns true, so
     * each key press is reported as handled.
     */
    public boolean keyPressedLegacy(class_11908 input) {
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
        // With an editor target set, a focused RGB field inside the colour submenu takes the key;
        // otherwise the hex field gets clipboard shortcuts and digit keys. Keys neither handler
        // takes fall through to the space check.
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
                // The direction follows slideTarget, not slideProgress, so a press in the middle
                // of a slide turns it around.
                if (slideTarget < 0.5F) goToSpecial();
                else goToNormal();
            }
            return true;
        }
        return true;
    }

    /**
     * Character input for the editors: the code point is upper-cased through a char cast, digits
     * go to a focused RGB field, and 0-9 or A-F overwrite the selected hex digit. Other characters
     * are swallowed, and every event is reported as handled.
     */
    public boolean charTypedLegacy(class_11905 input) {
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
     * Only left and right buttons act, and only in the ready phase. An open settings panel gets
     * the first chance at the click, then the top buttons of the current screen (the keyboard
     * screen while slideProgress is under 0.5). Any other click on the keyboard screen starts a
     * keyboard drag from that point.
     */
    public boolean mouseClickedLegacy(class_11909 click, boolean doubled) {
        double mouseX = click.comp_4798();
        double mouseY = click.comp_4799();
        int button = click.method_74245();
        if (button != MOUSE_LEFT && button != MOUSE_RIGHT) return true;
        if (phase != PHASE_READY) return true;

        // The settings handler returns false for a click outside its panels, and such a click goes
        // on to the buttons below.
        if (settingsPanelOpen && handleSettingsMenusClick(mouseX, mouseY)) return true;

        if (slideProgress < 0.5F) {
            Rects rects = topButtonRects(0);
            // The settings button toggles the panel and drops the theme submenu and colour editor
            // either way.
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
            // keyAt also rebuilds the key caps if they are stale.
            keyAt(mouseX, mouseY);
            dragging = true;
            dragStartX = mouseX;
            dragStartY = mouseY;
            keyboardStartX = keyboardX;
            keyboardStartY = keyboardY;
            return true;
        }

        // On the special screen only the settings and Normal buttons respond; every other click is
        // consumed.
        Rects rects = topButtonRects(0);
        if (inside(mouseX, mouseY, rects.themeX, rects.themeY, rects.themeW, rects.themeH)) { settingsPanelOpen = !settingsPanelOpen; themeSubmenuOpen = false; closeColorEditing(); return true; }
        if (inside(mouseX, mouseY, rects.normalX, rects.normalY, rects.normalW, rects.normalH)) { goToNormal(); return true; }
        return true;
    }

    public boolean mouseReleasedLegacy(class_11909 click) {
        // Settings are saved on every release, which persists slider and colour changes made
        // during a drag; all drag states end here.
        savePersistentSettings();
        dragging = false;
        colorPickerDragging = false;
        colorPickerDragPart = 0;
        roundingSliderDragging = false;
        return true;
    }

    /**
     * Order of priority: rounding slider, then colour picker, then keyboard. The picker sits at
     * 675,50 beside the theme panel, or at 433,50 in its place.
     */
    public boolean mouseDraggedLegacy(class_11909 click, double offsetX, double offsetY) {
        // The slider drags only while the settings panel is open with rounding on, so turning
        // rounding off during a drag stops it.
        if (roundingSliderDragging && phase == PHASE_READY && settingsPanelOpen && roundedEdges) {
            KeybindOverlayUiTweaks.updateRoundingScreen(this, click.comp_4798());
            return true;
        }
        if (colorPickerDragging && phase == PHASE_READY && hexSubmenuOpen && hexEditingTarget != 0) {
            topButtonRects(0);
            KeybindOverlayUiTweaks.updateColorPickerScreen(this, click.comp_4798(), click.comp_4799(),
                    themeSubmenuOpen ? 675 : 433, 50, colorPickerDragPart);
            return true;
        }
        // The keyboard moves by the pointer's offset from the press: pressed at x 100 with the
        // keyboard at 300 and dragged to 160 gives 360, which is then clamped so part of the
        // keyboard stays on screen.
        if (dragging && phase == PHASE_READY && slideProgress < 0.5F) {
            keyboardX = keyboardStartX + click.comp_4798() - dragStartX;
            keyboardY = keyboardStartY + click.comp_4799() - dragStartY;
            clampKeyboardPosition();
        }
        return true;
    }

    /**
     * While the special screen shows or is the slide target, the wheel scrolls its list; otherwise
     * it zooms the keyboard about the screen centre. One step multiplies the zoom by 1.08 or 0.92,
     * and the keyboard origin scales by the same ratio about the centre so the point under the
     * centre stays put: origin 100 on an 800-wide screen at ratio 1.08 moves to 400 - 300 * 1.08 =
     * 76.
     */
    public boolean v240$mouseScrolledLegacy(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (phase != PHASE_READY) return true;
        if (slideProgress >= 0.5F || slideTarget >= 0.5F) {
            KeybindOverlaySpecialUiFixes.applyScroll(this, verticalAmount);
            return true;
        }
        float old = scale;
        scale = clamp(scale * (verticalAmount > 0 ? 1.08F : 0.92F), 0.6F, MAX_ZOOM);
        // The ratio uses the clamped zoom, so at a limit it is 1 and the keyboard does not move.
        double ratio = scale / old;
        double cx = this.field_22789 / 2.0;
        double cy = this.field_22790 / 2.0;
        keyboardX = cx + (keyboardX - cx) * ratio;
        keyboardY = cy + (keyboardY - cy) * ratio;
        clampKeyboardPosition();
        return true;
    }

    /**
     * Returns to the start of the intro at zoom 1 with the keyboard centred horizontally and
     * placed 46% down the free height but no higher than y 64; a 500-high screen and a 300-high
     * keyboard give max(64, 92) = 92. All menus and edits close, and the intro morphs are rebuilt
     * from the new position.
     */
    private void resetTransientState() {
        initializedState = true;
        phase = PHASE_INTRO;
        phaseStartNanos = System.nanoTime();
        slideProgress = 0.0F;
        slideTarget = 0.0F;
        scale = 1.0F;
        KeyboardMetrics metrics = keyboardSizeFor(1.0F);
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
     * The intro lasts one second. Keys fly in from the start, their solid key colours fade in over
     * t 0.54-0.82 and the buttons over t 0.76-0.96, so at t 0.86 chromeT is smoothstep(0.5) = 0.5.
     * Reaching t 1 switches to the ready phase.
     */
    private void renderIntro(class_332 context, int mouseX, int mouseY, float seconds) {
        float t = clamp(seconds / 1.0F, 0.0F, 1.0F);
        float morphT = smoothstep((t - 0.54F) / 0.28F);
        float chromeT = smoothstep((t - 0.76F) / 0.20F);
        openProgress = chromeT;
        drawBackground(context, mix(INTRO_BACKGROUND_ALPHA, READY_BACKGROUND_ALPHA, chromeT));
        drawMorphingKeys(context, t, seconds, morphT, chromeT);
        // Chrome is drawn with the pointer at -999 so no button shows hover during the intro.
        if (chromeT > 0.002F) drawNormalScreen(context, -999, -999, 0, chromeT);
        if (t >= 1.0F) { phase = PHASE_READY; openProgress = 1.0F; }
    }

    /**
     * Exit lengths: 0.74 s for the split, 0.67 s for the melt, and the interrupted intro's
     * progress in seconds, at least 0.1, for the reverse. finishClose runs on the first frame
     * where t reaches 1.
     */
    private void renderExit(class_332 context, int mouseX, int mouseY, float seconds) {
        float total = closeMode == 1 ? 0.74F : closeMode == 2 ? Math.max(0.1F, reverseIntroStart) : 0.67F;
        float t = clamp(seconds / total, 0.0F, 1.0F);
        if (closeMode == 2) renderIntroReverse(context, t, seconds);
        else if (closeMode == 1) renderSpecialExit(context, t, seconds);
        else {
            // In the melt, the buttons fade over t 0.02-0.20 while the background holds until 0.76
            // and is gone by 0.98.
            float bgFade = 1.0F - smoothstep((t - 0.76F) / 0.22F);
            float chromeFade = 1.0F - smoothstep((t - 0.02F) / 0.18F);
            drawBackground(context, READY_BACKGROUND_ALPHA * bgFade);
            if (chromeFade > 0.002F) drawNormalChromeOnly(context, chromeFade);
            drawMeltingKeys(context, t, seconds);
        }
        if (t >= 1.0F) finishClose();
    }

    /**
     * Plays the intro backwards from where it stopped: with reverseIntroStart 0.9, t 0.5 gives
     * introT 0.45, before both the morph and chrome windows, so only the flying shapes remain.
     */
    private void renderIntroReverse(class_332 context, float t, float seconds) {
        float introT = reverseIntroStart * (1.0F - t);
        float morphT = smoothstep((introT - 0.54F) / 0.28F);
        float chromeT = smoothstep((introT - 0.76F) / 0.20F);
        openProgress = chromeT;
        drawBackground(context, mix(INTRO_BACKGROUND_ALPHA, READY_BACKGROUND_ALPHA, chromeT));
        drawMorphingKeys(context, introT, seconds, morphT, KeybindOverlayAnimationFixes.reverseMorphFadeArgument(t));
        if (chromeT > 0.002F) drawNormalScreen(context, -999, -999, 0, chromeT);
        KeybindOverlayVisualFixes.completeInterruptedClose(this, chromeT);
    }

    /**
     * Split exit: the special screen fades out over t 0.03-0.15 while the split pieces carry the
     * motion, and the background fades over 0.60-0.90.
     */
    private void renderSpecialExit(class_332 context, float t, float seconds) {
        float bgFade = 1.0F - smoothstep((t - 0.60F) / 0.30F);
        float screenFade = 1.0F - smoothstep((t - 0.03F) / 0.12F);
        drawBackground(context, READY_BACKGROUND_ALPHA * bgFade);
        if (screenFade > 0.002F) drawSpecialScreen(context, -999, -999, 0, screenFade);
        float splitT = clamp((t - 0.02F) / 0.98F, 0.0F, 1.0F);
        float fade = 1.0F - smoothstep((t - 0.84F) / 0.16F);
        drawSpecialSplitExit(context, splitT, fade);
    }

    private void updateSlide() { KeybindOverlayV4Polish.updateSlide(this); }
    /**
     * Moving to either screen ends a keyboard drag and closes every menu and editor; moving to the
     * special screen also resets its scroll through the helper.
     */
    private void goToSpecial() { KeybindOverlayQol.startSpecialReset(this); slideTarget = 1.0F; dragging = false; settingsPanelOpen = false; themeSubmenuOpen = false; closeColorEditing(); KeybindOverlaySpecialUiFixes.resetScroll(this); }
    private void goToNormal() { slideTarget = 0.0F; dragging = false; settingsPanelOpen = false; themeSubmenuOpen = false; closeColorEditing(); }

    /**
     * A key rectangle in layout coordinates with its label and the binds captured when it was
     * built; bindsFor prefers the live entry in bindsByCode.
     */
    record KeyCap(String code, String label, int x, int y, int w, int h, List<BindInfo> binds) {}

    /**
     * Pixel sizes for one zoom: w is the widest row and h the rows stacked with row gaps between
     * them.
     */
    private record KeyboardMetrics(int keySize, int gap, int rowGap, int w, int h) {}
    /**
     * Top-bar button rectangles; the special and normal buttons both sit at the right edge because
     * each screen shows only one of them.
     */
    private record Rects(int themeX, int themeY, int themeW, int themeH, int layoutX, int layoutY, int layoutW, int layoutH, int specialX, int specialY, int specialW, int specialH, int normalX, int normalY, int normalW, int normalH) {}
    /**
     * Per-row insets for drawing rounded ends as runs of rectangles, built by roundedSpans.
     */
    private record RoundedSpans(int[] topInsets, int bottomStart, int[] bottomInsets, int[] outlineInsets) {}
    private record Point(double x, double y) {}
    /**
     * Intro flight of one key: start point, target centre, two Bezier control points, starting
     * size, timing as fractions of the intro (delay, travel), a wobble phase and a stream index
     * 0-3.
     */
    private record Morph(KeyCap cap, double sx, double sy, double tx, double ty, double c1x, double c1y, double c2x, double c2y, double startW, double startH, float delay, float travel, float phase, int streamIndex) {}
    /**
     * Exit plan for one key: delay and travel as fractions of the exit, fall distance in pixels,
     * wobble phase, stream index 0-3 and the number of edge segments in its polygon.
     */
    private record Melt(KeyCap cap, float delay, float travel, double fallDistance, float phase, int streamIndex, int steps) {}

    /**
     * Rebuilds the bind tables from the client's bindings. Unbound entries are skipped; a bind
     * whose code is a drawn key goes into bindsByCode and a bind marked special into specialBinds,
     * so a known key with a combination text lands in both. Lists are sorted by action name
     * ignoring case. Caches that depend on binds are invalidated first, so even the early return
     * leaves empty tables and forces a key-cap rebuild.
     */
    private void refreshKeybinds() {
        bindsByCode.clear();
        specialBinds.clear();
        clearTextLayoutCaches();
        keybindRevision++;
        keyCapCacheDirty = true;

        class_310 mc = class_310.method_1551();
        // Without a client, options or binding array the tables stay empty; the helper refresh
        // still runs.
        if (mc == null || mc.field_1690 == null || mc.field_1690.field_1839 == null) {
            debug("refreshKeybinds skipped: no client/options/keybindings");
            KeybindOverlayV4Safe.refresh(this);
            return;
        }

        class_304[] bindings = mc.field_1690.field_1839;
        Set<String> drawKeys = knownKeyboardCodes();

        int total = 0;
        int drawn = 0;
        int special = 0;
        int unbound = 0;

        for (class_304 binding : bindings) {
            total++;
            // A binding that throws while being read is logged and skipped, so one bad entry does
            // not stop the rest.
            try {
                BindInfo info = BindInfo.from(binding, drawKeys);
                if (info.unbound()) {
                    unbound++;
                    continue;
                }

                if (drawKeys.contains(info.code())) {
                    bindsByCode.computeIfAbsent(info.code(), k -> new ArrayList<>()).add(info);
                    drawn++;
                }

                if (info.special()) {
                    specialBinds.add(info);
                    special++;
                }
            } catch (Throwable t) {
                debug("keybind read failed: " + t.getClass().getSimpleName() + ": " + t.getMessage());
            }
        }

        for (List<BindInfo> list : bindsByCode.values()) {
            list.sort(Comparator.comparing(BindInfo::actionName, String.CASE_INSENSITIVE_ORDER));
        }
        specialBinds.sort(Comparator.comparing(BindInfo::actionName, String.CASE_INSENSITIVE_ORDER));

        debug("refreshKeybinds total=" + total + " normal=" + drawn + " special=" + special + " unbound=" + unbound
                + " keys=" + bindsByCode.keySet());

        KeybindOverlayV4Safe.refresh(this);
    }

    /**
     * Writes to standard output and ignores any failure there.
     */
    private static void debug(String message) {
        try {
            System.out.println("[KeybindOverlayHelper] " + message);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Dims with black over dark palettes and white over light ones (background luminance above
     * 0.56) at 88% of alpha, then adds a faint wash; the size comes from the helper's live
     * dimensions.
     */
    private void drawBackground(class_332 context, float alpha) {
        int tint = Palette.luminance(rgb(palette.bgMain)) > 0.56f ? 0xFFFFFF : 0x000000;
        fill(context, 0, 0, KeybindOverlayUiTweaks.liveWidth(this), KeybindOverlayUiTweaks.liveHeight(this), withAlpha(argb(0xFF, tint), alpha * 0.88f));
        fill(context, 0, 0, KeybindOverlayUiTweaks.liveWidth(this), KeybindOverlayUiTweaks.liveHeight(this), withAlpha(palette.bgWash, alpha * 0.035f));
    }

    /**
     * Fixed top-bar geometry: a 34-pixel square settings button at the left margin, and the
     * screen-switch buttons right-aligned 18 pixels from the edge and 4 pixels lower. yOffset
     * moves the bar with its screen as it slides. On an 800-wide screen the special button spans x
     * 650 to 782.
     */
    private Rects topButtonRects(int yOffset) {
        int margin = 18;
        int h = 22;
        int y = 10 + yOffset;

        int themeW = 34;
        int themeH = 34;
        int themeX = margin;

        int layoutX = themeX + themeW + 8;
        int layoutY = y + 4;
        int layoutW = 112;

        int specialW = 132;
        int specialX = field_22789 - margin - specialW;
        int specialY = y + 4;

        int normalW = 126;
        int normalX = field_22789 - margin - normalW;

        return new Rects(themeX, y, themeW, themeH,
                layoutX, layoutY, layoutW, h,
                specialX, specialY, specialW, h,
                normalX, y + 4, normalW, 22);
    }

    /**
     * The keyboard screen's buttons without the keyboard, for the melt exit, where drawMeltingKeys
     * draws the keys.
     */
    private void drawNormalChromeOnly(class_332 context, float alpha) {
        Rects rects = topButtonRects(0);

        drawSettingsButton(context, rects.themeX(), rects.themeY(), rects.themeW(), rects.themeH(), false, alpha);
        drawButton(context, rects.specialX(), rects.specialY(), rects.specialW(), rects.specialH(), "Special keybinds", false, alpha);
    }

    /**
     * Keyboard first, then the buttons on top; hover is tested with the raw pointer against
     * rectangles already shifted by yOffset.
     */
    private void drawNormalScreen$original(class_332 context, int mouseX, int mouseY, int yOffset, float alpha) {
        drawKeyboard(context, mouseX, mouseY, yOffset, alpha);

        Rects rects = topButtonRects(yOffset);

        boolean themeHover = inside(mouseX, mouseY, rects.themeX(), rects.themeY(), rects.themeW(), rects.themeH());
        drawSettingsButton(context, rects.themeX(), rects.themeY(), rects.themeW(), rects.themeH(), themeHover, alpha);

        boolean specialHover = inside(mouseX, mouseY, rects.specialX(), rects.specialY(), rects.specialW(), rects.specialH());
        drawButton(context, rects.specialX(), rects.specialY(), rects.specialW(), rects.specialH(), "Special keybinds", specialHover, alpha);
    }

    /**
     * Draws the special list panel under the top bar: header, accent line, then only the rows near
     * the viewport inside a clip. Rows come from the helper's selectedSpecialBinds, which may
     * narrow specialBinds. Each row is 34 pixels; the scroll is clamped here every frame so a
     * shorter list cannot leave it past the end.
     */
    private void drawSpecialScreen(class_332 context, int mouseX, int mouseY, int yOffset, float alpha) {
        Rects rects = topButtonRects(yOffset);
        boolean themeHover = inside(mouseX, mouseY, rects.themeX(), rects.themeY(), rects.themeW(), rects.themeH());
        drawSettingsButton(context, rects.themeX(), rects.themeY(), rects.themeW(), rects.themeH(), themeHover, alpha);

        boolean hoverNormal = inside(mouseX, mouseY, rects.normalX(), rects.normalY(), rects.normalW(), rects.normalH());
        drawButton(context, rects.normalX(), rects.normalY(), rects.normalW(), rects.normalH(), "Normal keybinds", hoverNormal, alpha);

        int padding = 10;
        int boxX = padding;
        int boxY = 50 + yOffset;
        int boxW = Math.max(40, field_22789 - padding * 2);
        int boxH = Math.max(40, field_22790 - 60);

        drawPanel(context, boxX, boxY, boxW, boxH, withAlpha(palette.panelGlass, alpha), withAlpha(palette.border, alpha), PANEL_RADIUS);
        drawSpecialBoxEffect(context, boxX, boxY, boxW, boxH, alpha);

        drawText(context, KeybindOverlayV4Safe.specialTitle(this), boxX + 16, boxY + 14, withAlpha(palette.text, alpha), true);
        drawText(context, KeybindOverlayV4Safe.specialSubtitle(this), boxX + 16, boxY + 34, withAlpha(palette.muted, alpha), false);
        int lineY = boxY + 56;
        drawAccentLine(context, boxX + 16, lineY, boxW - 32, alpha);

        int display = KeybindOverlayV4Safe.selectedSpecialBinds(this, specialBinds).size();
        int contentStartY = KeybindOverlaySpecialUiFixes.rowTop(boxY);
        int usableHeight = KeybindOverlaySpecialUiFixes.rowViewportHeight(boxH);
        int contentW = boxW - 32;
        int rowH = 34;
        int contentHeight = display * rowH;
        // Twenty rows (680 pixels) in a 400-pixel viewport allow a scroll of 0-280.
        specialScroll = clamp(specialScroll, 0, Math.max(0, contentHeight - usableHeight));

        if (KeybindOverlayV4Safe.selectedSpecialBinds(this, specialBinds).isEmpty()) {
            drawText(context, KeybindOverlayV4Safe.emptySpecialMessage(this), boxX + 16, contentStartY + 8, withAlpha(palette.muted, alpha), false);
            KeybindOverlayV4Safe.drawSpecialTabs(this, context, mouseX, mouseY, yOffset, alpha);
            return;
        }

        // The drawn range starts six rows above the first visible one and spans ten more rows than
        // fit, so rows cut by either edge are drawn and the clip trims them: at scroll 340,
        // drawing starts at row 10 - 6 = 4.
        int firstIndex = Math.max(0, specialScroll / rowH - 6);
        int visibleCount = usableHeight / rowH + 10;
        int lastIndex = Math.min(KeybindOverlayV4Safe.selectedSpecialBinds(this, specialBinds).size(), firstIndex + visibleCount);

        // Keep the real list viewport separate from the panel/header safe area.
        int clipTop = KeybindOverlaySpecialUiFixes.clipTop(boxY);
        int clipHeight = KeybindOverlaySpecialUiFixes.clipHeight(boxH);
        KeybindOverlayClip.enable(context, boxX + 16, clipTop, contentW, clipHeight);
        for (int i = firstIndex; i < lastIndex; i++) {
            BindInfo bind = (BindInfo) KeybindOverlayV4Safe.selectedSpecialBinds(this, specialBinds).get(i);
            int y = contentStartY + i * rowH - specialScroll;
            // Rows far outside the viewport are skipped even inside the index range.
            if (y < contentStartY - rowH * 8 || y > contentStartY + usableHeight + rowH * 8) {
                continue;
            }
            fill(context, boxX + 26, y + rowH - 1, contentW - 20, 1, withAlpha(palette.accentDivider, alpha));
            // The action name gets the content width minus 280 pixels kept for the source and key
            // columns on the right.
            drawText(context, trim(bind.actionName(), contentW - 280), boxX + 16, y + 8, withAlpha(palette.textSoft, alpha), false);
            String keyText = bind.displayKey();
            String sourceText = bind.source();
            int keyWidth = textWidth(keyText);
            int sourceWidth = textWidth(sourceText);
            // The source text is right-aligned 18 pixels left of the key text, which ends 16
            // pixels inside the panel edge.
            drawText(context, sourceText, boxX + boxW - 16 - keyWidth - sourceWidth - 18, y + 8, withAlpha(palette.muted, alpha), false);
            drawText(context, keyText, boxX + boxW - 16 - keyWidth, y + 8, withAlpha(palette.textSoft, alpha), false);
        }
        KeybindOverlayClip.disable(context);

        // The scrollbar shows only when the content is taller than the viewport; its track spans
        // the clip height and the helper sizes and places the thumb.
        if (contentHeight > usableHeight) {
            int barX = boxX + boxW - 10;
            int barH = KeybindOverlaySpecialUiFixes.thumbHeight(usableHeight, clipHeight, contentHeight);
            int barY = KeybindOverlaySpecialUiFixes.thumbY(boxY, usableHeight, clipHeight, barH, specialScroll, contentHeight);
            fill(context, barX, clipTop, 1, clipHeight, withAlpha(palette.border, alpha));
            fill(context, barX - 1, barY, 3, barH, withAlpha(palette.accentBorder, alpha));
        }
        KeybindOverlayV4Safe.drawSpecialTabs(this, context, mouseX, mouseY, yOffset, alpha);
    }

    private void drawSpecialBoxEffect(class_332 context, int boxX, int boxY, int boxW, int boxH, float alpha) {
        // Draws nothing.
    }

    /**
     * Progress towards the current target screen: with slideTarget 0 and slideProgress 0.3 it
     * returns 0.7.
     */
    private float specialFxProgress() {
        boolean targetSpecial = slideTarget > 0.5f;
        return targetSpecial ? slideProgress : 1.0f - slideProgress;
    }

    /**
     * Rebuilds the caps if stale, updates hover, then draws each cap, marking the hovered one as
     * selected.
     */
    private void drawKeyboardLegacy(class_332 context, int mouseX, int mouseY, int yOffset, float alpha) {
        ensureKeyCapCache();
        updateHoveredKey(mouseX, mouseY, yOffset);
        for (KeyCap key : keyCaps) {
            drawKey(context, key, yOffset, key == hovered, alpha);
        }
    }

    /**
     * The caps are canonical: laid out at zoom 1 from the origin. A cap point p shows on screen at
     * (keyboardX, keyboardY) + p * scale; KeybindOverlayQol.drawKeyboardCanonical draws them under
     * that transform, and hover and keyAt map the pointer back through it.
     */
    private void ensureKeyCapCache() {
        // Origin and scale are fixed at 0 and 1, so only the bind revision, layout and screen size
        // can make the cache stale; panning and zooming never rebuild it.
        int renderX = 0;
        int renderY = 0;
        int scaleBits = Float.floatToIntBits(1.0F);
        if (!keyCapCacheDirty
                && cachedKeyCapRevision == keybindRevision
                && cachedKeyCapLayoutIndex == layoutIndex
                && cachedKeyCapScreenW == field_22789
                && cachedKeyCapScreenH == field_22790
                && cachedKeyCapX == renderX
                && cachedKeyCapY == renderY
                && cachedKeyCapScaleBits == scaleBits) {
            return;
        }

        // Rows are walked left to right: a gap entry advances x by its units of key-plus-gap, and
        // a key of u units is u keys wide plus the u - 1 gaps it spans. With a 40-pixel key and
        // 6-pixel gap, the 1.5-unit Tab is round(60 + 3) = 63 wide.
        keyCaps.clear();
        Layout layout = layouts.get(layoutIndex);
        KeyboardMetrics metrics = keyboardSizeFor(1.0F);
        int keySize = metrics.keySize();
        int gap = metrics.gap();
        int rowGap = metrics.rowGap();

        int y = renderY;
        for (List<KeyDef> row : KEYBOARD) {
            int x = renderX;
            for (KeyDef def : row) {
                if (def.gap() > 0f) {
                    x += Math.round(def.gap() * (keySize + gap));
                    continue;
                }
                int width = Math.round(def.u() * keySize + (def.u() - 1f) * gap);
                // The stacked-arrow entry becomes two half-height caps in one column.
                if (def.arrowStack()) {
                    keyCaps.addAll(arrowStackCaps(layout, x, y, width, keySize, gap));
                } else {
                    keyCaps.add(new KeyCap(def.code(), layout.labelFor(def.code()), x, y, width, keySize, bindsByCode.getOrDefault(def.code(), List.of())));
                }
                x += width + gap;
            }
            y += keySize + rowGap;
        }
        cachedKeyCapRevision = keybindRevision;
        cachedKeyCapLayoutIndex = layoutIndex;
        cachedKeyCapScreenW = field_22789;
        cachedKeyCapScreenH = field_22790;
        cachedKeyCapX = renderX;
        cachedKeyCapY = renderY;
        cachedKeyCapScaleBits = scaleBits;
        keyCapCacheDirty = false;
    }

    /**
     * Maps the pointer back into layout coordinates by removing yOffset and the keyboard origin
     * and dividing by the zoom; the first cap containing it wins. Nothing is hovered while the
     * special screen is more than halfway in.
     */
    private void v240$updateHoveredKeyLegacy(int mouseX, int mouseY, int yOffset) {
        hovered = null;
        if (slideProgress >= 0.5f) {
            return;
        }

        for (KeyCap key : keyCaps) {
            if (inside((mouseX - keyboardX) / scale, (mouseY - yOffset - keyboardY) / scale, key.x(), key.y(), key.w(), key.h())) {
                hovered = key;
                return;
            }
        }
    }

    /**
     * Splits one key cell into up and down caps: a gap of 10% (at least 2) between two halves,
     * each at least 6 tall, centred vertically. A 40-pixel cell gives a gap of 4 and halves of 18,
     * filling all 40 pixels.
     */
    private List<KeyCap> arrowStackCaps(Layout layout, int x, int y, int width, int keySize, int gap) {
        int arrowGap = Math.max(2, Math.round(keySize * 0.10f));
        int keyHeight = Math.max(6, (keySize - arrowGap) / 2);
        int blockHeight = keyHeight * 2 + arrowGap;
        int blockY = y + Math.max(0, (keySize - blockHeight) / 2);

        List<KeyCap> caps = new ArrayList<>(2);
        caps.add(new KeyCap("ArrowUp", layout.labelFor("ArrowUp"), x, blockY, width, keyHeight, bindsByCode.getOrDefault("ArrowUp", List.of())));
        caps.add(new KeyCap("ArrowDown", layout.labelFor("ArrowDown"), x, blockY + keyHeight + arrowGap, width, keyHeight, bindsByCode.getOrDefault("ArrowDown", List.of())));
        return caps;
    }

    private void drawKey(class_332 context, KeyCap key, boolean selected, float alpha) {
        drawKey(context, key, 0, selected, alpha);
    }

    /**
     * Prefers the current table entry over the list captured in the cap, so caps built before a
     * refresh still show current binds; a code missing from the table falls back to the captured
     * list.
     */
    private List<BindInfo> bindsFor(KeyCap key) {
        List<BindInfo> current = bindsByCode.get(key.code());
        return current != null ? current : key.binds();
    }

    /**
     * The fill shows whether the key has binds and is brightened when selected. If the text helper
     * draws the key's text, nothing more is done; otherwise this draws the label, the bind count
     * and as many wrapped action-name lines as fit, aligned to the bottom. Both return paths after
     * enterKey call exit.
     */
    private void drawKey(class_332 context, KeyCap key, int yOffset, boolean selected, float alpha) {
        int y = key.y() + yOffset;
        List<BindInfo> binds = bindsFor(key);
        boolean used = !binds.isEmpty();
        int fill = used ? KeybindOverlayQol.secondaryKeyColor(palette.keyUsed, this) : palette.key;
        if (selected) {
            // Selected keys gain saturation and brightness, more when the key has binds: 1.36 and
            // +0.18 against 1.22 and +0.12.
            fill = strongerColor(fill, used ? 1.36f : 1.22f, used ? 0.18f : 0.12f);
        }
        int border = KeybindOverlayQol.keyBorderColor(withAlpha(palette.accentBorder, alpha), this, binds);

        drawPanel(context, key.x(), y, key.w(), key.h(), withAlpha(fill, alpha), border, keyRadius(key.h()));
        KeybindOverlayV4Safe.drawNormalSearchTarget(this, context, key, yOffset, alpha);

        if (KeybindOverlayKeyTextRenderer.draw(this, context, key, binds, y, alpha)) {
            return;
        }

        KeybindOverlayTextScale.enterKey(this, key);
        // An arrow cap counts as short when its height is under 70% of its width, as the stacked
        // arrows are; it gets a centred label and a small count only.
        boolean shortArrowKey = key.code().startsWith("Arrow") && key.h() < key.w() * 0.70f;
        if (shortArrowKey) {
            int labelY = y + Math.max(0, (key.h() - 8) / 2);
            drawCentered(context, key.label(), key.x(), labelY, key.w(), withAlpha(palette.textSoft, alpha), true);
            if (!binds.isEmpty()) {
                String count = String.valueOf(binds.size());
                int cw = textWidth(count);
                drawText(context, count, key.x() + key.w() - cw - 3, y + 2, withAlpha(palette.keyBoundCount, alpha), false);
            }
            KeybindOverlayTextScale.exit();
            return;
        }

        int pad = Math.max(3, Math.round(key.h() * 0.14f));
        int labelY = y + Math.max(3, Math.round(key.h() * 0.12f));
        drawText(context, key.label(), key.x() + pad, labelY, withAlpha(palette.textSoft, alpha), true);

        if (!binds.isEmpty()) {
            String count = String.valueOf(binds.size());
            int cw = textWidth(count);
            drawText(context, count, key.x() + key.w() - cw - pad, y + Math.max(3, Math.round(key.h() * 0.11f)), withAlpha(palette.keyBoundCount, alpha), true);

            // Preview lines stack upward from 5 pixels above the bottom and must stay below the
            // label band: with a 46-pixel key the band ends 18 + 5 = 23 pixels down, leaving 23
            // pixels, so two 10-pixel lines fit.
            int previewStartY = y + Math.max(18, Math.round(key.h() * 0.36f)) + 5;
            int previewLineH = 10;
            int maxPreviewLines = Math.max(1, Math.max(0, key.h() - (previewStartY - y)) / previewLineH);
            List<String> preview = previewLinesForKey(binds, key.w() - pad * 2, maxPreviewLines);
            int textY = y + key.h() - 5 - preview.size() * previewLineH;
            for (int i = 0; i < preview.size(); i++) {
                drawText(context, preview.get(i), key.x() + pad, textY + i * previewLineH, withAlpha(palette.previewText, alpha), false);
            }
        }
        KeybindOverlayTextScale.exit();
    }

    /**
     * A 420-wide panel sized to its rows, placed below and right of the pointer, flipped to the
     * other side when it would cross an edge, then kept 8 pixels inside the screen.
     */
    private void drawTooltip(class_332 context, KeyCap key, int mouseX, int mouseY) {
        int width = 420;
        List<BindInfo> binds = bindsFor(key);
        // 32 pixels of header plus 16 per bind: three binds make it 80 tall.
        int height = 32 + binds.size() * 16;
        int x = mouseX + 14;
        int y = mouseY + 14;

        if (x + width > field_22789 - 8) {
            x = mouseX - 14 - width;
        }
        if (y + height > field_22790 - 8) {
            y = mouseY - 14 - height;
        }

        x = clamp(x, 8, Math.max(8, field_22789 - width - 8));
        y = clamp(y, 8, Math.max(8, field_22790 - height - 8));
        drawPanel(context, x, y, width, height, palette.panelDark, palette.tooltipBorder, 2);

        drawText(context, key.label(), x + 12, y + 10, palette.text, true);
        String count = String.valueOf(binds.size());
        int badgeW = 22 + textWidth(count);
        int badgeX = x + 12 + textWidth(key.label()) + 12;
        drawPanel(context, badgeX, y + 8, badgeW, 14, 0x22FFFFFF, palette.accentBorderSoft, 4);
        drawText(context, count, badgeX + 10, y + 11, palette.textSoft, false);

        int rowY = y + 34;
        for (BindInfo bind : binds) {
            String sourceText = bind.source();
            int sourceWidth = textWidth(sourceText);
            drawText(context, trim(bind.actionName(), width - 130), x + 12, rowY, palette.textSoft, false);
            drawText(context, sourceText, x + width - sourceWidth - 12, rowY, palette.muted, false);
            rowY += 16;
        }
    }

    /**
     * The settings panel sits at 18,50 and is 150 wide: Theme, Layout and Rounded buttons 35
     * pixels apart, plus the rounding slider only while rounding is on, which is why the panel is
     * 176 rather than 136 tall. The theme submenu opens 10 pixels to its right.
     */
    private void drawSettingsMenusLegacy(class_332 context, int mouseX, int mouseY) {
        if (!settingsPanelOpen || phase != PHASE_READY) {
            return;
        }

        int x = 18;
        int y = 50;
        int w = 150;
        int h = roundedEdges ? 176 : 136;
        int innerPadX = 14;
        int buttonH = 25;
        int gap = 10;

        drawPanel(context, x, y, w, h, palette.panelDark, palette.accentBorder, PANEL_RADIUS);
        drawText(context, "Settings", x + innerPadX, y + 11, palette.text, true);

        int buttonY = y + 32;
        // The Theme button stays highlighted while its submenu is open.
        boolean themeHover = inside(mouseX, mouseY, x + innerPadX, buttonY, w - innerPadX * 2, buttonH) || themeSubmenuOpen;
        drawButton(context, x + innerPadX, buttonY, w - innerPadX * 2, buttonH, "Theme", themeHover, 1f);
        buttonY += buttonH + gap;
        drawButton(context, x + innerPadX, buttonY, w - innerPadX * 2, buttonH, "Layout: " + layouts.get(layoutIndex).name(), inside(mouseX, mouseY, x + innerPadX, buttonY, w - innerPadX * 2, buttonH), 1f);
        buttonY += buttonH + gap;
        drawButton(context, x + innerPadX, buttonY, w - innerPadX * 2, buttonH, "Rounded: " + (roundedEdges ? "On" : "Off"), inside(mouseX, mouseY, x + innerPadX, buttonY, w - innerPadX * 2, buttonH), 1f);
        if (roundedEdges) {
            buttonY += buttonH + 10;
            drawRoundingSlider(context, x + innerPadX, buttonY, w - innerPadX * 2, mouseX, mouseY);
        }

        if (themeSubmenuOpen) {
            drawThemeSubmenu(context, mouseX, mouseY, x + w + 10, y);
        }
    }

	/**
	 * The handle maps roundingAmount 0.75-2.0 onto the track, so 1.35 sits at t 0.48.
	 */
	private void drawRoundingSlider(class_332 context, int x, int y, int width, int mouseX, int mouseY) {
		drawText(context, "Rounding", x, y, palette.muted, false);
		int sliderY = y + 18;
		int sliderX = x + 3;
		int sliderWidth = Math.max(20, width - 6);
		float t = clamp((roundingAmount - 0.75f) / 1.25f, 0f, 1f);
		int handleX = sliderX + Math.round(t * sliderWidth);
		boolean hovered = inside(mouseX, mouseY, sliderX - 3, sliderY - 7, sliderWidth + 6, 14);
		fill(context, sliderX, sliderY, sliderWidth, 2, palette.border);
		drawPanel(context, handleX - 4, sliderY - 5, 8, 12, hovered || roundingSliderDragging ? palette.keyBoundCount : palette.accentBorder, palette.accentBorder, 4);
	}

	/**
	 * Inverse of the slider drawing with the same geometry written out: the track starts at x 35
	 * and is 116 wide, so a pointer at 93 gives 0.75 + 0.5 * 1.25 = 1.375. The intro morphs are
	 * rebuilt and the value saved on every update.
	 */
	private void updateRoundingFromMouseLegacy(double mouseX) {
		int x = 18;
		int y = 50;
		int width = 150;
		int padding = 14;
		int sliderX = x + padding + 3;
		int sliderWidth = Math.max(20, width - padding * 2 - 6);
		roundingAmount = 0.75f + clamp((float) ((mouseX - sliderX) / Math.max(1.0, sliderWidth)), 0f, 1f) * 1.25f;
		buildIntroMorphs();
		savePersistentSettings();
	}

	/**
	 * Two rows, each a swatch that opens the colour editor and a hex field edited inline, then
	 * Dark, Light and Custom buttons with the active mode highlighted. The inline field shows as
	 * editing only while the full editor is closed. The editor opens 10 pixels right of this
	 * 232-wide panel.
	 */
	private void drawThemeSubmenu(class_332 context, int mouseX, int mouseY, int x, int y) {
		int width = 232;
		int height = 164;
		drawPanel(context, x, y, width, height, palette.panelDark, palette.accentBorder, PANEL_RADIUS);
		drawText(context, "Theme", x + 11, y + 11, palette.text, true);

		drawText(context, "Accent color", x + 11, y + 31, palette.muted, false);
		int accentSwatchX = x + 11;
		int accentSwatchY = y + 46;
		boolean hoverAccent = inside(mouseX, mouseY, accentSwatchX, accentSwatchY, 50, 25);
		boolean accentEditing = hexEditingTarget == 1 && !hexSubmenuOpen;
		drawSwatch(context, accentSwatchX, accentSwatchY, 50, 25, customAccentColor, hoverAccent);
		drawHexInlineField(context, accentSwatchX + 59, accentSwatchY, 95, 25, hex(customAccentColor), accentEditing);

		drawText(context, "Theme color", x + 11, y + 80, palette.muted, false);
		int themeSwatchX = x + 11;
		int themeSwatchY = y + 95;
		boolean hoverTheme = inside(mouseX, mouseY, themeSwatchX, themeSwatchY, 50, 25);
		boolean themeEditing = hexEditingTarget == 2 && !hexSubmenuOpen;
		drawSwatch(context, themeSwatchX, themeSwatchY, 50, 25, customThemeColor, hoverTheme);
		drawHexInlineField(context, themeSwatchX + 59, themeSwatchY, 95, 25, hex(customThemeColor), themeEditing);

		int presetY = y + 134;
		drawButton(context, x + 11, presetY, 62, 20, "Dark", themeMode == MODE_DARK || inside(mouseX, mouseY, x + 11, presetY, 62, 20), 1.0f);
		drawButton(context, x + 84, presetY, 62, 20, "Light", themeMode == MODE_LIGHT || inside(mouseX, mouseY, x + 84, presetY, 62, 20), 1.0f);
		drawButton(context, x + 157, presetY, 64, 20, "Custom", themeMode == MODE_CUSTOM || inside(mouseX, mouseY, x + 157, presetY, 64, 20), 1.0f);

		if (hexSubmenuOpen) drawHexSubmenu(context, mouseX, mouseY, x + width + 10, y);
	}

	private void drawHexInlineField(class_332 context, int x, int y, int width, int height, String hex, boolean editing) {
		KeybindOverlayQol.drawHexInlineField(this, context, x, y, width, height, hex, editing);
	}

	/**
	 * Colour editor: a 128x96 saturation/value square with its cursor at (saturation, 1 - value),
	 * a hue bar with 0 at the top and 360 at the bottom, a preview swatch and RGB fields. A value
	 * of 0.25 puts the cursor round(0.75 * 95) = 71 pixels down.
	 */
	private void drawHexSubmenu(class_332 context, int mouseX, int mouseY, int x, int y) {
		int width = 214;
		int height = 172;
		drawPanel(context, x, y, width, height, palette.panelDark, palette.accentBorder, PANEL_RADIUS);
		String targetName = KeybindOverlayQol.colorEditorTitle(this);
		drawText(context, targetName, x + 10, y + 10, palette.text, true);

		int color = activeColor();
		float[] hsv = KeybindOverlayUiTweaks.pickerHsv(this, color);
		int svX = x + 10;
		int svY = y + 30;
		int svW = 128;
		int svH = 96;
		drawSaturationValueSquare(context, svX, svY, svW, svH, hsv[0]);
		int cursorX = svX + Math.round(hsv[1] * (svW - 1));
		int cursorY = svY + Math.round((1f - hsv[2]) * (svH - 1));
		drawColorDot(context, cursorX, cursorY, 4);

		int hueX = x + 148;
		int hueY = svY;
		int hueW = 14;
		int hueH = svH;
		drawHueSlider(context, hueX, hueY, hueW, hueH);
		int hueCursorY = hueY + Math.round((hsv[0] / 360f) * (hueH - 1));
		drawColorDot(context, hueX + hueW / 2, hueCursorY, 3);

		drawSwatch(context, x + 172, svY, 30, 30, color, false);
		drawRgbFields(context, x, y, color);
	}

	/**
	 * Three 41-wide fields 58 pixels apart, each showing one 8-bit channel of the colour.
	 */
	private void drawRgbFields(class_332 context, int x, int y, int color) {
		int row = y + 137;
		drawText(context, "R", x + 10, row + 8, palette.muted, false);
		drawRgbField(context, x + 21, row, 41, 24, 0, (color >> 16) & 0xFF);
		drawText(context, "G", x + 68, row + 8, palette.muted, false);
		drawRgbField(context, x + 79, row, 41, 24, 1, (color >> 8) & 0xFF);
		drawText(context, "B", x + 126, row + 8, palette.muted, false);
		drawRgbField(context, x + 137, row, 41, 24, 2, color & 0xFF);
	}

	/**
	 * The focused field shows its draft, if any, with a caret just right of the centred text.
	 */
	private void drawRgbField(class_332 context, int x, int y, int width, int height, int channel, int value) {
		boolean editing = hexSubmenuOpen && rgbEditingChannel == channel;
		drawPanel(context, x, y, width, height, editing ? palette.buttonHover : palette.button, editing ? palette.accentBorder : palette.border, 8);
		String text = editing && rgbEditDraft.length() > 0 ? rgbEditDraft : String.valueOf(value);
		drawCentered(context, text, x, y + 8, width, palette.textSoft, false);
		if (editing) {
			int caretX = x + (width + textWidth(text)) / 2 + 2;
			fill(context, caretX, y + 6, 1, height - 11, palette.keyBoundCount);
		}
	}

	/**
	 * Uses the same geometry as the drawing. Open submenus get the click first; outside the
	 * settings panel it returns false so the caller can try the screen buttons, and inside it the
	 * click is consumed even on empty space. Layout steps through the list and wraps, so index 2
	 * of 3 goes to 0.
	 */
	private boolean handleSettingsMenusClickLegacy(double mouseX, double mouseY) {
		int x = 18;
		int y = 50;
		int width = 150;
		int height = roundedEdges ? 176 : 136;
		int padding = 14;
		int rowH = 25;
		int gap = 10;
		int rowY = y + 32;
		if (themeSubmenuOpen && handleThemeSubmenuClick(mouseX, mouseY, x + width + 10, y)) return true;
		if (!inside(mouseX, mouseY, x, y, width, height)) return false;
		if (inside(mouseX, mouseY, x + padding, rowY, width - padding * 2, rowH)) {
			themeSubmenuOpen = !themeSubmenuOpen;
			// Closing the theme submenu also closes the colour editor, which exists only inside
			// it.
			if (!themeSubmenuOpen) {
				hexSubmenuOpen = false;
				hexEditingTarget = 0;
			}
			return true;
		}
		if (inside(mouseX, mouseY, x + padding, rowY + rowH + gap, width - padding * 2, rowH)) {
			layoutIndex = (layoutIndex + 1) % layouts.size();
			savePersistentSettings();
			return true;
		}
		int roundingRowY = rowY + (rowH + gap) * 2;
		if (inside(mouseX, mouseY, x + padding, roundingRowY, width - padding * 2, rowH)) {
			// Turning rounding off ends a slider drag because the slider is no longer drawn.
			roundedEdges = !roundedEdges;
			roundingSliderDragging = false;
			buildIntroMorphs();
			savePersistentSettings();
			return true;
		}
		// The slider's hit area starts 8 pixels below the Rounded row and is 26 tall, covering its
		// label and track.
		if (roundedEdges && inside(mouseX, mouseY, x + padding, roundingRowY + rowH + 8, width - padding * 2, 26)) {
			roundingSliderDragging = true;
			updateRoundingFromMouse(mouseX);
			return true;
		}
		return true;
	}

	/**
	 * Same layout as drawThemeSubmenu. Swatches open the colour editor, hex fields start inline
	 * editing through the helper with the pointer and field x, and editing the theme colour either
	 * way switches to custom mode. Preset buttons close any editing and save.
	 */
	private boolean handleThemeSubmenuClick(double mouseX, double mouseY, int x, int y) {
		if (hexSubmenuOpen && handleHexSubmenuClick(mouseX, mouseY, x + 232 + 10, y)) return true;
		if (!inside(mouseX, mouseY, x, y, 232, 164)) return false;
		if (inside(mouseX, mouseY, x + 11, y + 46, 50, 25)) {
			openHexSubmenu(1);
			return true;
		}
		if (inside(mouseX, mouseY, x + 70, y + 46, 95, 25)) {
			startInlineHexEdit(1, mouseX, x + 70);
			return true;
		}
		if (inside(mouseX, mouseY, x + 11, y + 95, 50, 25)) {
			openHexSubmenu(2);
			themeMode = MODE_CUSTOM;
			return true;
		}
		if (inside(mouseX, mouseY, x + 70, y + 95, 95, 25)) {
			startInlineHexEdit(2, mouseX, x + 70);
			themeMode = MODE_CUSTOM;
			return true;
		}
		int presetY = y + 134;
		if (inside(mouseX, mouseY, x + 11, presetY, 62, 20)) {
			themeMode = MODE_DARK;
			closeColorEditing();
			savePersistentSettings();
			return true;
		}
		if (inside(mouseX, mouseY, x + 84, presetY, 62, 20)) {
			themeMode = MODE_LIGHT;
			closeColorEditing();
			savePersistentSettings();
			return true;
		}
		if (inside(mouseX, mouseY, x + 157, presetY, 64, 20)) {
			themeMode = MODE_CUSTOM;
			closeColorEditing();
			savePersistentSettings();
			return true;
		}
		return true;
	}

	/**
	 * Seeds the target's draft from its current colour, selects the first digit and leaves no RGB
	 * field focused.
	 */
	private void openHexSubmenu(int target) {
		KeybindOverlayQol.onOpenColorPicker(this, target);
		hexSubmenuOpen = true;
		hexEditingTarget = target;
		hexSelectedDigit = 0;
		rgbEditingChannel = -1;
		rgbEditDraft = "";
		String value = hex(target == 1 ? customAccentColor : customThemeColor);
		if (target == 1) accentHexDraft = value;
		else themeHexDraft = value;
	}

	private void startInlineHexEdit(int target, double mouseX, int fieldX) {
		KeybindOverlayQol.beginInlineHexEdit(this, target, mouseX, fieldX);
	}

	/**
	 * Handles only Ctrl+V and Ctrl+C; any other key returns false so typing continues.
	 */
	private boolean handleClipboardShortcut(int keyCode, int modifiers) {
		if ((modifiers & GLFW.GLFW_MOD_CONTROL) == 0) return false;
		if (keyCode == GLFW.GLFW_KEY_V) {
			pasteHexFromClipboard();
			return true;
		}
		if (keyCode == GLFW.GLFW_KEY_C) {
			copyCurrentHexToClipboard();
			return true;
		}
		return false;
	}

	/**
	 * Normalises the clipboard text and, if it is a valid colour, stores it as the draft, applies
	 * it through the helper and selects the last digit. Invalid text changes nothing, and any
	 * failure is ignored.
	 */
	private void pasteHexFromClipboard() {
		try {
			class_310 client = class_310.method_1551();
			if (client == null || client.method_22683() == null) return;
			String clipboard = GLFW.glfwGetClipboardString(client.method_22683().method_4490());
			clipboard = normalizeHexString(clipboard);
			if (clipboard == null) return;
			setCurrentHexDraft(clipboard);
			int parsed = parseHexDraft(clipboard, activeColor());
			KeybindOverlayQol.setPickerColor(this, hexEditingTarget, parsed);
			hexSelectedDigit = 5;
		} catch (Throwable ignored) {
		}
	}

	/**
	 * Copies the draft, or for targets above 2 the live colour, as #RRGGBB.
	 */
	private void copyCurrentHexToClipboard() {
		try {
			class_310 client = class_310.method_1551();
			if (client == null || client.method_22683() == null) return;
			GLFW.glfwSetClipboardString(client.method_22683().method_4490(), currentHexDraft());
		} catch (Throwable ignored) {
		}
	}

	// Accepts "#RGB", "RGB", "#RRGGBB" or "RRGGBB"; returns "#RRGGBB" or null.
	private String normalizeHexString(String value) {
		if (value == null) return null;
		value = value.trim();
		if (value.startsWith("#")) value = value.substring(1);
		// The short form doubles each digit: "#1aF" becomes "11aaFF" and then "#11AAFF".
		if (value.length() == 3) value = "" + value.charAt(0) + value.charAt(0) + value.charAt(1) + value.charAt(1) + value.charAt(2) + value.charAt(2);
		if (!value.matches("[0-9A-Fa-f]{6}")) return null;
		return "#" + value.toUpperCase(Locale.ROOT);
	}

	/**
	 * Arrow keys move the selected digit within 0-5; Backspace and Delete write 0 at the selected
	 * digit, which advances the selection, and Backspace then steps it back, so repeated Backspace
	 * keeps zeroing one digit while Delete moves right. Hex keys overwrite the digit. Targets
	 * outside 1-4 return false.
	 */
	private boolean handleHexTypingKey(int keyCode) {
		if (hexEditingTarget < 1 || hexEditingTarget > 4) return false;
		if (keyCode == GLFW.GLFW_KEY_LEFT) {
			hexSelectedDigit = clamp(hexSelectedDigit - 1, 0, 5);
			return true;
		}
		if (keyCode == GLFW.GLFW_KEY_RIGHT) {
			hexSelectedDigit = clamp(hexSelectedDigit + 1, 0, 5);
			return true;
		}
		if (keyCode == GLFW.GLFW_KEY_BACKSPACE || keyCode == GLFW.GLFW_KEY_DELETE) {
			setHexDigit('0');
			if (keyCode == GLFW.GLFW_KEY_BACKSPACE) hexSelectedDigit = clamp(hexSelectedDigit - 1, 0, 5);
			return true;
		}
		char hexDigit = hexCharForKey(keyCode);
		if (hexDigit != 0) {
			setHexDigit(hexDigit);
			return true;
		}
		return false;
	}

	/**
	 * Number-row, keypad and A-F key codes become hex characters; 0 means the key is not a hex
	 * digit. The F key gives 'A' + 5 = 'F'.
	 */
	private char hexCharForKey(int keyCode) {
		if (keyCode >= GLFW.GLFW_KEY_0 && keyCode <= GLFW.GLFW_KEY_9) return (char) ('0' + keyCode - GLFW.GLFW_KEY_0);
		if (keyCode >= GLFW.GLFW_KEY_KP_0 && keyCode <= GLFW.GLFW_KEY_KP_9) return (char) ('0' + keyCode - GLFW.GLFW_KEY_KP_0);
		if (keyCode >= GLFW.GLFW_KEY_A && keyCode <= GLFW.GLFW_KEY_F) return (char) ('A' + keyCode - GLFW.GLFW_KEY_A);
		return 0;
	}

	/**
	 * A click in the square, or on the hue bar with 3 pixels of slack each side, starts a drag and
	 * applies at once; a click on an RGB field focuses it; anywhere else in the panel unfocuses
	 * the RGB field.
	 */
	private boolean handleHexSubmenuClick(double mouseX, double mouseY, int x, int y) {
		if (!inside(mouseX, mouseY, x, y, 214, 172)) return false;
		int svX = x + 10;
		int svY = y + 30;
		int svW = 128;
		int svH = 96;
		int hueX = x + 148;
		int hueY = svY;
		int hueW = 14;
		int hueH = svH;
		if (inside(mouseX, mouseY, svX, svY, svW, svH)) {
			rgbEditingChannel = -1;
			rgbEditDraft = "";
			colorPickerDragging = true;
			colorPickerDragPart = 1;
			updateColorPickerFromMouse(mouseX, mouseY, x, y, 1);
			return true;
		}
		if (inside(mouseX, mouseY, hueX - 3, hueY, hueW + 6, hueH)) {
			rgbEditingChannel = -1;
			rgbEditDraft = "";
			colorPickerDragging = true;
			colorPickerDragPart = 2;
			updateColorPickerFromMouse(mouseX, mouseY, x, y, 2);
			return true;
		}
		int row = y + 137;
		if (inside(mouseX, mouseY, x + 21, row, 41, 24)) {
			beginRgbEdit(0);
			return true;
		}
		if (inside(mouseX, mouseY, x + 79, row, 41, 24)) {
			beginRgbEdit(1);
			return true;
		}
		if (inside(mouseX, mouseY, x + 137, row, 41, 24)) {
			beginRgbEdit(2);
			return true;
		}
		rgbEditingChannel = -1;
		rgbEditDraft = "";
		return true;
	}

	// part 1 drags the saturation/value square, part 2 the hue slider
	private void updateColorPickerFromMouseLegacy(double mouseX, double mouseY, int x, int y, int part) {
		int color = activeColor();
		float[] hsv = rgbToHsv(color);
		int svX = x + 10;
		int svY = y + 30;
		int svW = 128;
		int svH = 96;
		int hueX = x + 148;
		int hueY = svY;
		int hueH = svH;
		// In the square, x gives saturation and y gives value with 1 at the top; on the hue bar, y
		// maps 0-1 onto 0-360. A pointer 19 pixels down the 96-tall square gives value 1 - 19/95 =
		// 0.8.
		if (part == 1) {
			hsv[1] = clamp((float) ((mouseX - svX) / Math.max(1.0, svW - 1.0)), 0f, 1f);
			hsv[2] = clamp(1f - (float) ((mouseY - svY) / Math.max(1.0, svH - 1.0)), 0f, 1f);
		} else if (part == 2) {
			hsv[0] = clamp((float) ((mouseY - hueY) / Math.max(1.0, hueH - 1.0)), 0f, 1f) * 360f;
		}
		int newColor = hsvToRgb(hsv[0], hsv[1], hsv[2]);
		rgbEditingChannel = -1;
		rgbEditDraft = "";
		// Writing the theme colour also switches to custom mode; any other target writes the
		// accent.
		if (hexEditingTarget == 2) {
			customThemeColor = newColor;
			themeMode = MODE_CUSTOM;
			themeHexDraft = hex(newColor);
		} else {
			customAccentColor = newColor;
			accentHexDraft = hex(newColor);
		}
	}

	private int activeColor() {
		return KeybindOverlayQol.activeColor(this);
	}

	private void closeColorEditing() {
		KeybindOverlayQol.onCloseColorEditing(this);
		hexSubmenuOpen = false;
		hexEditingTarget = 0;
		rgbEditingChannel = -1;
		rgbEditDraft = "";
		colorPickerDragging = false;
		colorPickerDragPart = 0;
	}

	/**
	 * The draft starts as the channel's current value, so the field shows it before anything is
	 * typed.
	 */
	private void beginRgbEdit(int channel) {
		rgbEditingChannel = clamp(channel, 0, 2);
		rgbEditDraft = String.valueOf(rgbChannel(activeColor(), rgbEditingChannel));
	}

	/**
	 * Left and Right cycle the focused channel with wraparound, so Left from red goes to blue;
	 * Backspace drops the last digit and writes 0 when one digit is left; Delete writes 0; digit
	 * keys append. Ctrl+V and Ctrl+C paste and copy the channel.
	 */
	private boolean handleRgbTypingKey(int keyCode, int modifiers) {
		if (rgbEditingChannel < 0) return false;
		if ((modifiers & GLFW.GLFW_MOD_CONTROL) != 0) {
			if (keyCode == GLFW.GLFW_KEY_V) {
				pasteRgbFromClipboard();
				return true;
			}
			if (keyCode == GLFW.GLFW_KEY_C) {
				copyCurrentRgbToClipboard();
				return true;
			}
		}
		if (keyCode == GLFW.GLFW_KEY_LEFT) {
			beginRgbEdit((rgbEditingChannel + 2) % 3);
			return true;
		}
		if (keyCode == GLFW.GLFW_KEY_RIGHT) {
			beginRgbEdit((rgbEditingChannel + 1) % 3);
			return true;
		}
		if (keyCode == GLFW.GLFW_KEY_BACKSPACE) {
			if (rgbEditDraft.length() <= 1) setRgbDraft("0");
			else setRgbDraft(rgbEditDraft.substring(0, rgbEditDraft.length() - 1));
			return true;
		}
		if (keyCode == GLFW.GLFW_KEY_DELETE) {
			setRgbDraft("0");
			return true;
		}
		int digit = digitForKey(keyCode);
		if (digit >= 0) {
			appendRgbDigit((char) ('0' + digit));
			return true;
		}
		return false;
	}

	private int digitForKey(int keyCode) {
		if (keyCode >= GLFW.GLFW_KEY_0 && keyCode <= GLFW.GLFW_KEY_9) return keyCode - GLFW.GLFW_KEY_0;
		if (keyCode >= GLFW.GLFW_KEY_KP_0 && keyCode <= GLFW.GLFW_KEY_KP_9) return keyCode - GLFW.GLFW_KEY_KP_0;
		return -1;
	}

	// Typing past three digits or above 255 restarts the draft with the new digit.
	private void appendRgbDigit(char digit) {
		String draft = rgbEditDraft == null ? "" : rgbEditDraft;
		if (draft.equals("0")) draft = "";
		String next = draft + digit;
		// A draft of 25 followed by 6 would be 256, so it restarts as 6.
		if (next.length() > 3 || parseRgbDraft(next) > 255) next = String.valueOf(digit);
		setRgbDraft(next);
	}

	/**
	 * Keeps only the last three digits, clamps to 0-255 and writes the channel at once, so the
	 * draft always shows the value just applied: "1234" keeps "234" and applies 234.
	 */
	private void setRgbDraft(String draft) {
		draft = draft == null ? "0" : draft.replaceAll("[^0-9]", "");
		if (draft.isEmpty()) draft = "0";
		if (draft.length() > 3) draft = draft.substring(draft.length() - 3);
		int value = clamp(parseRgbDraft(draft), 0, 255);
		rgbEditDraft = String.valueOf(value);
		setRgbChannel(rgbEditingChannel, value);
	}

	/**
	 * Text that is not a number, such as an empty string, reads as 0.
	 */
	private int parseRgbDraft(String draft) {
		try {
			return Integer.parseInt(draft);
		} catch (NumberFormatException ignored) {
			return 0;
		}
	}

	/**
	 * Any channel other than 0 or 1 reads blue.
	 */
	private int rgbChannel(int color, int channel) {
		return switch (channel) {
			case 0 -> (color >> 16) & 0xFF;
			case 1 -> (color >> 8) & 0xFF;
			default -> color & 0xFF;
		};
	}

	private void setRgbChannel(int channel, int value) {
		KeybindOverlayQol.setRgbChannel(this, channel, value);
	}

	/**
	 * Strips non-digits from the clipboard, so "R: 128" becomes 128; text with no digits changes
	 * nothing.
	 */
	private void pasteRgbFromClipboard() {
		try {
			class_310 client = class_310.method_1551();
			if (client == null || client.method_22683() == null) return;
			String clipboard = GLFW.glfwGetClipboardString(client.method_22683().method_4490());
			if (clipboard == null) return;
			clipboard = clipboard.replaceAll("[^0-9]", "");
			if (clipboard.isEmpty()) return;
			setRgbDraft(clipboard);
		} catch (Throwable ignored) {
		}
	}

	private void copyCurrentRgbToClipboard() {
		try {
			class_310 client = class_310.method_1551();
			if (client == null || client.method_22683() == null) return;
			GLFW.glfwSetClipboardString(client.method_22683().method_4490(), String.valueOf(rgbChannel(activeColor(), rgbEditingChannel)));
		} catch (Throwable ignored) {
		}
	}

    /**
     * Panel bounds for the split exit, a centre point and the crack as points from top to bottom.
     */
    private record SpecialScene(double x, double y, double w, double h,
                                double cx, double cy, List<Point> crack) {}

    /**
     * Small seeded pseudo-random generator kept in one int; the fixed seeds used below make each
     * animation's randomness repeat identically every time it is built.
     */
    private static final class Mulberry {
        private int state;

        /**
         * Only the low 32 bits of the seed are kept.
         */
        Mulberry(long seed) { this.state = (int) seed; }

        double nextDouble() {
            int t = state += 0x6D2B79F5;
            t = (t ^ (t >>> 15)) * (t | 1);
            t ^= t + ((t ^ (t >>> 7)) * (t | 61));
            // Treat the result as unsigned so the value lands in [0, 1).
            return ((t ^ (t >>> 14)) & 0xFFFFFFFFL) / 4294967296.0;
        }

        float nextFloat() { return (float) nextDouble(); }

        /**
         * The result is clamped to 0..bound-1, so for bound 4 it is one of 0-3.
         */
        int nextInt(int bound) { return Math.max(0, Math.min(bound - 1, (int) Math.floor(nextDouble() * bound))); }
    }

    /**
     * Replaces the selected digit in the draft, re-parses it and applies the colour, then advances
     * the selection, stopping at the last digit. 'F' at digit 2 of "#151A24" gives "#15FA24".
     */
    private void setHexDigit(char c) {
        char[] chars = currentHexDraft().toCharArray();
        chars[1 + clamp(hexSelectedDigit, 0, 5)] = Character.toUpperCase(c);
        String next = new String(chars);
        setCurrentHexDraft(next);
        int parsed = parseHexDraft(next, activeColor());
        KeybindOverlayQol.setPickerColor(this, hexEditingTarget, parsed);
        hexSelectedDigit = clamp(hexSelectedDigit + 1, 0, 5);
    }

    // Highlight (3) and secondary (4) keep no draft: each digit is written to the colour at once.
    private String currentHexDraft() {
        return hexEditingTarget > 2 ? hex(activeColor()) : hexEditingTarget == 2 ? themeHexDraft : accentHexDraft;
    }

    /**
     * Targets 3 and above keep no draft, so the write is dropped and the colour itself holds the
     * value.
     */
    private void setCurrentHexDraft(String value) {
        if (hexEditingTarget == 2) themeHexDraft = value;
        else if (hexEditingTarget < 3) accentHexDraft = value;
    }

        /**
         * Anything other than '#' plus exactly six hex digits yields the fallback, masked to RGB.
         */
        private int parseHexDraft(String value, int fallback) {
        if (value == null || !value.matches("#[0-9A-Fa-f]{6}")) return fallback & 0xFFFFFF;
        try {
            return Integer.parseInt(value.substring(1), 16) & 0xFFFFFF;
        } catch (NumberFormatException ignored) {
            return fallback & 0xFFFFFF;
        }
    }

private void drawSaturationValueSquare(class_332 ctx, int x, int y, int w, int h, float hue) {
        KeybindOverlayFastDraw.drawSaturationValueSquare(this, ctx, x, y, w, h, hue);
    }

/**
 * One 1-pixel row per hue step from 0 at the top to 360 at the bottom, then a panel with fill 0
 * drawn over it for the border.
 */
private void drawHueSlider(class_332 ctx, int x, int y, int w, int h) {
        for (int row = 0; row < h; row++) {
            float hue = row * 360f / Math.max(1f, h - 1f);
            fill(ctx, x, y + row, w, 1, 0xFF000000 | hsvToRgb(hue, 1f, 1f));
        }
        drawPanel(ctx, x, y, w, h, 0, palette.accentBorderSoft, 4);
    }

/**
 * A ring marker: a circle in the text colour with an opaque black one two pixels smaller on top.
 */
private void drawColorDot(class_332 ctx, int x, int y, int size) {
        List<Point> out = circlePolygon(x, y, size + 2f, 20);
        List<Point> in = circlePolygon(x, y, size, 20);
        drawPolygon(ctx, out, palette.text);
        drawPolygon(ctx, in, 0xFF000000);
    }

/**
 * The colour is forced opaque; a selected swatch gets the stronger border and a faint inner panel.
 */
private void drawSwatch(class_332 ctx, int x, int y, int w, int h, int color, boolean selected) {
        drawPanel(ctx, x, y, w, h, 0xFF000000 | color, selected ? palette.accentBorder : palette.accentBorderSoft, SWATCH_RADIUS);
        if (selected && w > 6 && h > 6) drawPanel(ctx, x + 2, y + 2, w - 4, h - 4, withAlpha(0xFFFFFF, 0.06f), palette.accentBorderSoft, 6);
    }

    /**
     * Plans each key's flight from off screen to its place, with a fixed seed so the same layout
     * gives the same animation. The start shape keeps the cap's area but is stretched by a ratio
     * of 5.2 + 0.85 * aspect, limited to 5-11: a 40x40 cap (ratio 6.05) starts about 98 wide and
     * 16 tall. The entry edge is weighted by where the key sits on screen.
     */
    private void buildIntroMorphs() {
        morphs.clear();
        Mulberry rng = new Mulberry(925381L);
        List<KeyCap> caps = buildAnimationKeyCaps();
        KeyboardMetrics m = keyboardSizeFor(scale);
        double finalCenterX = keyboardX + m.w * 0.5;
        double finalCenterY = keyboardY + m.h * 0.5;

        for (int i = 0; i < caps.size(); i++) {
            KeyCap cap = caps.get(i);
            int edge = chooseEdgeForKey(cap, rng);
            double finalArea = Math.max(1.0, cap.w() * cap.h());
            double aspect = Math.max(0.50, cap.w() / Math.max(1.0, cap.h()));
            double ratio = clampDouble(5.20 + aspect * 0.85, 5.0, 11.0);
            double startWidth = Math.sqrt(finalArea * ratio);
            double startHeight = finalArea / startWidth;
            // The start point lies 90-260 pixels beyond the chosen edge, at a random spot in the
            // middle band of the key's span along that edge.
            double startDistance = 90.0 + rng.nextDouble() * 170.0;

            double sx;
            double sy;
            if (edge == 0) {
                sx = -startDistance - startWidth * 0.35;
                sy = cap.y() + cap.h() * (0.30 + rng.nextDouble() * 0.40);
            } else if (edge == 1) {
                sx = field_22789 + startDistance + startWidth * 0.35;
                sy = cap.y() + cap.h() * (0.30 + rng.nextDouble() * 0.40);
            } else if (edge == 2) {
                sx = cap.x() + cap.w() * (0.28 + rng.nextDouble() * 0.44);
                sy = -startDistance - startHeight * 0.50;
            } else {
                sx = cap.x() + cap.w() * (0.28 + rng.nextDouble() * 0.44);
                sy = field_22790 + startDistance + startHeight * 0.50;
            }

            double tx = cap.x() + cap.w() * 0.5;
            double ty = cap.y() + cap.h() * 0.5;
            double dx = tx - sx;
            double dy = ty - sy;
            double len = Math.max(1.0, Math.hypot(dx, dy));
            // The control points are pushed sideways along the flight line's perpendicular by
            // 38-130 pixels, less for top and bottom edges, to a random side, so paths curve; the
            // first control point also leans towards the keyboard centre.
            double perpX = -dy / len;
            double perpY = dx / len;
            double side = rng.nextDouble() < 0.5 ? -1.0 : 1.0;
            double curve = side * (38.0 + rng.nextDouble() * 92.0) * (edge >= 2 ? 0.72 : 1.0);
            double t1 = 0.44 + rng.nextDouble() * 0.14;
            double t2 = 0.76 + rng.nextDouble() * 0.10;
            double c1x = mix(sx, finalCenterX, t1) + perpX * curve;
            double c1y = mix(sy, finalCenterY, t1) + perpY * curve + (ty - finalCenterY) * 0.16;
            double c2x = mix(sx, tx, t2) - perpX * curve * 0.28;
            double c2y = mix(sy, ty, t2) - perpY * curve * 0.28;

            // Delay up to 0.18 and travel 0.58-0.72 of the intro, so every key has landed by t
            // 0.9.
            morphs.add(new Morph(cap, sx, sy, tx, ty, c1x, c1y, c2x, c2y, startWidth, startHeight,
                rng.nextFloat() * 0.18f, 0.58f + rng.nextFloat() * 0.14f, rng.nextFloat() * (float) (Math.PI * 2), rng.nextInt(4)));
        }
    }

    /**
     * Same row walk as ensureKeyCapCache but in screen coordinates at the current keyboard
     * position and zoom, so the animations line up with the drawn keyboard.
     */
    private List<KeyCap> buildAnimationKeyCaps() {
        List<KeyCap> caps = new ArrayList<>();
        Layout layout = layouts.get(layoutIndex);
        KeyboardMetrics m = keyboardSizeFor(scale);
        int keySize = m.keySize(), gap = m.gap(), rowGap = m.rowGap();
        int y = (int) Math.round(keyboardY);
        for (List<KeyDef> row : KEYBOARD) {
            int x = (int) Math.round(keyboardX);
            for (KeyDef def : row) {
                if (def.gap() > 0f) {
                    x += Math.round(def.gap() * (keySize + gap));
                    continue;
                }
                int w = Math.round(def.u() * keySize + (def.u() - 1f) * gap);
                if (def.arrowStack()) caps.addAll(arrowStackCaps(layout, x, y, w, keySize, gap));
                else {
                    List<BindInfo> binds = bindsByCode.getOrDefault(def.code(), List.of());
                    caps.add(new KeyCap(def.code(), layout.labelFor(def.code()), x, y, w, keySize, binds));
                }
                x += w + gap;
            }
            y += keySize + rowGap;
        }
        return caps;
    }

    /**
     * Each key's local progress runs 0-1 over its own window; it follows its Bezier path eased by
     * smootherstep, then from local 0.56 settles towards its target size, position and small
     * radius. Alpha ramps in over the first 5%, the whole cloud fades from p 0.82, and opacity 1
     * scales alpha to 28%. Past local 0.58 a second shape in the key colours fades in, scaled by
     * morphT, and the streak line shows until local 0.82.
     */
    private void drawMorphingKeys(class_332 ctx, float p, float phaseAge, float morphT, float opacity) {
        float gasFade = 1f - smoothstep((p - 0.82f) / 0.16f);
        float flatTail = 1f - opacity * 0.72f;
        for (Morph m : morphs) {
            float local = clamp((p - m.delay) / m.travel, 0f, 1f);
            if (local <= 0f) continue;
            float move = smootherstep(local);
            float settle = smoothstep((local - 0.56f) / 0.40f);
            double px = cubicCoord(m.sx, m.c1x, m.c2x, m.tx, move);
            double py = cubicCoord(m.sy, m.c1y, m.c2y, m.ty, move);
            // A breathing wobble of up to 1.6 pixels that dies away as the key settles.
            double breath = Math.sin(phaseAge * 8.0 + m.phase) * (1.0 - settle) * 1.6;
            double w = mix(m.startW, m.cap.w(), settle);
            double h = mix(m.startH, m.cap.h(), settle);
            double x = mix(px, m.tx, settle * 0.80f) + breath;
            double y = mix(py, m.ty, settle * 0.80f) + breath * 0.40;
            // The radius starts at half the height, a pill shape, and ends at SETTLED_KEY_RADIUS.
            int radius = Math.max(1, (int) Math.round(mix(h * 0.5, SETTLED_KEY_RADIUS, settle)));
            float a = smoothstep(local / 0.05f) * gasFade * flatTail;
            if (a <= 0.003f) continue;
            float vectorSettle = smoothstep((local - 0.58f) / 0.34f);

            // The ghost shape fades from 68% to 34% of alpha as the key settles while its border
            // thins from 2.4 to 1.
            drawRotatedRoundedPolygonRect(ctx, x, y, w, h, radius,
                withAlpha(KeybindOverlayV4Polish.openingKeyFill(this, m.cap), a * mix(0.68f, 0.34f, vectorSettle)),
                withAlpha(KeybindOverlayV4Polish.openingKeyBorder(this, m.cap), a * mix(0.70f, 0.32f, vectorSettle)),
                mix(2.4f, 1.0f, vectorSettle), 0.0);

            // The key colours appear only past 4% settle and are scaled by morphT, so they stay
            // hidden until the intro's morph window.
            if (vectorSettle > 0.04f) {
                int vectorFill = bindsFor(m.cap).isEmpty() ? palette.key : KeybindOverlayQol.secondaryKeyColor(palette.keyUsed, this);
                float vectorA = vectorSettle * a * morphT;
                drawRotatedRoundedPolygonRect(ctx, x, y, w, h, radius,
                    withAlpha(vectorFill, vectorA * 0.85f),
                    KeybindOverlayQol.keyBorderColor(withAlpha(palette.accentBorder, vectorA), this, bindsFor(m.cap)),
                    1f, 0.0);
            }

            if (local < 0.82f) {
                drawRotatedLine(ctx, x, y, w * 0.36, 0.0,
                    withAlpha(palette.text, a * (1f - vectorSettle) * 0.34f),
                    Math.max(1f, (float) h * 0.11f));
            }
        }
    }

    /**
     * Fixed seed again; every key falls the same distance, from the keyboard's top to 150 pixels
     * below the screen bottom. Edge segments follow width within 10-28, so a 110-wide key gets 20.
     */
    private void buildExitMelts() {
        melts.clear();
        List<KeyCap> caps = buildAnimationKeyCaps();
        Mulberry rng = new Mulberry(381942L);
        double flow = Math.max(1.0, field_22790 - keyboardY + 150.0);
        for (int i = 0; i < caps.size(); i++) {
            KeyCap cap = caps.get(i);
            int steps = Math.max(10, Math.min(28, (int) Math.round(cap.w() / 5.5)));
            // Delays under 0.045 of the exit and travel of 0.92-1.08; the stream index is the key
            // index plus 0-3, taken mod 4.
            melts.add(new Melt(cap, rng.nextFloat() * 0.045f, 0.92f + rng.nextFloat() * 0.16f,
                flow, rng.nextFloat() * (float) (Math.PI * 2), (i + rng.nextInt(4)) % 4, steps));
        }
    }

    /**
     * Keys whose delay has not passed are drawn as normal keys and finished ones vanish. In
     * between, a solid shell fades while a lighter outline shape fades in, a highlight line
     * shrinks on top, and the key text fades over the first 20% of the melt.
     */
    private void drawMeltingKeys(class_332 ctx, float p, float phaseAge) {
        float flatExit = 1f - smoothstep((p - 0.02f) / 0.14f);
        for (Melt melt : melts) {
            float local = clamp((p - melt.delay) / melt.travel, 0f, 1f);
            if (local <= 0f) {
                drawKey(ctx, melt.cap, false, 1f);
                continue;
            }
            if (local >= 1f) continue;
            // a fades the whole key over the last 14% of its melt; settle hands the look from the
            // shell to the lighter shape between 5% and 29%.
            float a = 1f - smoothstep((local - 0.86f) / 0.14f);
            float settle = smoothstep((local - 0.05f) / 0.24f);

            int baseFill = bindsFor(melt.cap).isEmpty() ? palette.key : KeybindOverlayQol.secondaryKeyColor(palette.keyUsed, this);
            float shellA = a * (1f - settle * 0.42f);
            float vectorA = a * settle;
            if (shellA > 0.003f) {
                drawMeltingKeyShape(ctx, melt, local, phaseAge,
                    withAlpha(baseFill, shellA * 0.88f),
                    KeybindOverlayQol.keyBorderColor(withAlpha(palette.accentBorder, shellA), this, bindsFor(melt.cap)), 1f);
            }
            if (vectorA > 0.003f) {
                drawMeltingKeyShape(ctx, melt, local, phaseAge,
                    withAlpha(KeybindOverlayV4Polish.openingKeyFill(this, melt.cap), vectorA * 0.34f),
                    withAlpha(KeybindOverlayV4Polish.openingKeyBorder(this, melt.cap), vectorA * 0.40f),
                    1f);
                // The highlight is faint (at most 18%) and gone by local 0.84; it narrows from 30%
                // to 14% of the key width as it falls with the top edge.
                float bevelFade = vectorA * (1f - smoothstep((local - 0.62f) / 0.22f)) * 0.18f;
                if (bevelFade > 0.01f) {
                    double y = melt.cap.y() + exitTopFallFor(melt, local) + melt.cap.h() * 0.28;
                    drawRotatedLine(ctx, melt.cap.x() + melt.cap.w() * 0.5, y,
                        Math.max(6.0, melt.cap.w() * mix(0.30, 0.14, smoothstep((local - 0.34f) / 0.42f))), 0.0,
                        withAlpha(palette.text, bevelFade),
                        Math.max(1f, Math.min(3f, melt.cap.h() * 0.055f)));
                }
            }

            float textFade = flatExit * (1f - smoothstep(local / 0.20f)) * a;
            if (textFade > 0.01f) drawKeyTextOnly(ctx, melt.cap, textFade);
        }
    }

    /**
     * The top edge waits until 9% of the melt and then falls as local^1.72; halfway through its
     * window it has dropped about 30% of fallDistance.
     */
    private double exitTopFallFor(Melt melt, float p) {
        float topStart = 0.09f;
        float local = clamp((p - topStart) / Math.max(0.001f, 1f - topStart), 0f, 1f);
        return melt.fallDistance * Math.pow(local, 1.72);
    }

    /**
     * The bottom edge starts a little sooner and falls faster (power 1.96 after 3.5%), so the key
     * stretches downward; shapes wholly off screen are skipped.
     */
    private void drawMeltingKeyShape(class_332 ctx, Melt melt, float p, float phaseAge,
                                                int fill, int border, float topScale) {
        KeyCap cap = melt.cap;
        double topOffset = exitTopFallFor(melt, p);
        float local = clamp((p - 0.035f) / 0.965f, 0f, 1f);
        double bottomOffset = melt.fallDistance * Math.pow(local, 1.96);
        double y0 = cap.y() + topOffset;
        double y1 = cap.y() + cap.h() + bottomOffset;
        double stretchedH = Math.max(2.0, y1 - y0);
        if (cap.x() + cap.w() < 0 || cap.x() >= field_22789 || y1 < 0 || y0 >= field_22790) return;

        int count = writeMeltingKeyPolygon(melt, p, phaseAge, cap.x(), y0, cap.w(), stretchedH);
        KeybindOverlayBenchmarkRenderer.meltMesh(ctx, tempPolyXs, tempPolyYs, count, fill, border, topScale);
    }

    /**
     * Fills tempPolyXs and tempPolyYs with the outline: the top edge left to right, then the
     * bottom right to left, steps + 1 points each. The top gets a gentle wave, a drip bump across
     * 55-88% of its width and a slight belly; the bottom gets a larger wave and a tail hanging
     * deepest in the middle, up to 20% of the cap height. The return value is the point count.
     */
    private int writeMeltingKeyPolygon(Melt melt, float p, float phaseAge,
                                              double x, double y, double w, double h) {
        int steps = melt.steps;
        int needed = steps * 2 + 2;
        ensureTempPolygonCapacity(needed);
        int c = 0;
        double centerFlow = smoothstep(p / 0.42f) * 0.34;
        double wind = Math.sin(phaseAge * 2.4 + melt.phase) * melt.cap.h() * 0.02 * p;
        double crisp = smootherstep(p);

        for (int i = 0; i <= steps; i++) {
            double f = i / (double) steps;
            double wave = Math.sin(f * Math.PI * 2.0 + melt.phase + phaseAge * 2.4) * 0.035 * Math.sin(Math.PI * f) * w;
            double drip = f > 0.55 && f < 0.88 ? Math.sin(((f - 0.55) / 0.33) * Math.PI) * h * 0.025 * crisp : 0.0;
            double belly = centerFlow * w * (0.50 - Math.abs(f - 0.5));
            tempPolyXs[c] = x + w * f + wave * 0.30 + wind;
            tempPolyYs[c] = y + drip + belly * 0.04;
            c++;
        }

        for (int i = steps; i >= 0; i--) {
            double f = i / (double) steps;
            double edge = 1.0 - Math.abs(f - 0.5) * 2.0;
            double wave = Math.sin(f * Math.PI * 4.0 + melt.phase * 1.3 + phaseAge * 3.0) * 0.045 * edge * w;
            double tail = Math.pow(Math.max(0.0, edge), 0.62) * melt.cap.h() * 0.20 * crisp;
            tempPolyXs[c] = x + w * f + wave + wind * 0.50;
            tempPolyYs[c] = y + h + tail;
            c++;
        }
        return c;
    }

    /**
     * Text is drawn at the key's resting position, even while its shape falls.
     */
    private void drawKeyTextOnly(class_332 ctx, KeyCap cap, float alpha) {
        KeybindOverlayKeyTextRenderer.draw(this, ctx, cap, bindsFor(cap), cap.y(), alpha);
    }

    /**
     * Splits the special panel along a crack: the helper moves two rigid halves apart, and the
     * crack line is drawn over them, fading out over p 0.02-0.24.
     */
    private void drawSpecialSplitExit(class_332 ctx, float p, float strength) {
        if (strength <= 0.002f) return;
        int insetX = 10;
        int insetY = 50;
        int sceneW = Math.max(40, field_22789 - insetX * 2);
        int sceneH = Math.max(40, field_22790 - 60);
        SpecialScene scene = makeSpecialScene(insetX, insetY, sceneW, sceneH);
        float open = clamp((p - 0.02f) / (1f - 0.02f), 0f, 1f);
        float age = secondsSincePhaseStart();
        drawSpecialRigidPiece(ctx, scene, -1, open, strength, age);
        drawSpecialRigidPiece(ctx, scene, 1, open, strength, age);
        float crackDraw = clamp((p - 0.02f) / 0.22f, 0f, 1f);
        float gapFade = 1f - smoothstep((p - 0.02f) / 0.22f);
        // The crack is drawn at no more than 46% alpha, further scaled by strength.
        float gap = gapFade * 0.46f;
        if (gap > 0.004f) drawSpecialCrackLine(ctx, scene, gap * strength, crackDraw);
    }

    /**
     * Nine crack points from top to bottom, drifting from 45% to 58% of the width, with jitter
     * largest mid-height and zero at both ends, kept within 34-66%. The fixed seed gives the same
     * crack every time.
     */
    private SpecialScene makeSpecialScene(int x, int y, int w, int h) {
        Mulberry rng = new Mulberry(928176L);
        List<Point> crack = new ArrayList<>();
        int count = 8;
        for (int i = 0; i <= count; i++) {
            double f = i / (double) count;
            double jitter = Math.sin(f * Math.PI) * (rng.nextDouble() - 0.5) * 0.075;
            double cx = x + w * clampDouble(0.45 + f * 0.13 + jitter, 0.34, 0.66);
            crack.add(new Point(cx, y + h * f));
        }
        return new SpecialScene(x, y, w, h, x + w * 0.50, y + h * 0.52, crack);
    }


	/**
	 * Offset and tilt of one half at eased progress: it drifts 13% of the width towards its own
	 * side, rises slightly, falls on a quadratic and tilts outward. At eased 1 the offset carries
	 * the centre to field_22790 plus 0.95 of the panel height.
	 */
	private Transform specialFallTransform(SpecialScene scene, int side, float eased) {
		double baseYOffset = -scene.h * 0.018D;
		double driftX = side * scene.w * 0.130D;
		double startYOffset = -scene.h * 0.065D;
		double fallY = (field_22790 + scene.h * 0.95D) - scene.cy - startYOffset - baseYOffset;
		double x = driftX * eased;
		double y = baseYOffset + startYOffset * eased + fallY * eased * eased;
		double angle = side * (0.055D * eased + 0.018D * eased * eased);
		return new Transform(x, y, angle);
	}

	private void drawSpecialRigidPiece(class_332 graphics, SpecialScene scene, int side, float open, float strength, float age) {
		KeybindOverlayAnimationFixes.drawSpecialRigidPiece(this, graphics, scene, side, open, strength, age);
	}

	/**
	 * Outline of one half with a softened crack edge: each crack segment becomes a quadratic
	 * pulled away from the crack (left half leftward, right half rightward) by 0.6% of the width
	 * plus 1.2% times stretch, bowed slightly, and the bottom gets a dripping cubic tail.
	 */
	private List<Point> specialFluidPiecePolygon(SpecialScene scene, int side, double stretch, float time) {
		double x = scene.x;
		double y = scene.y;
		double w = scene.w;
		double h = scene.h;
		List<Point> crack = scene.crack;
		double bow = h * 0.020D * stretch;
		double tail = h * 0.024D * stretch;
		double sway = Math.sin(time * 4.0D + side * 1.7D) * h * 0.005D * stretch;
		List<Point> poly = new ArrayList<>();

		if (side < 0) {
			poly.add(new Point(x, y));
			poly.add(crack.get(0));
			for (int i = 1; i < crack.size(); i++) {
				Point a = crack.get(i - 1);
				Point b = crack.get(i);
				double t = i / (double) (crack.size() - 1);
				double mx = (a.x + b.x) * 0.5D - w * (0.006D + 0.012D * stretch) + Math.sin(i * 1.7D + time * 2.7D) * w * 0.0032D * stretch;
				double my = (a.y + b.y) * 0.5D + bow * Math.sin(t * Math.PI) * 0.38D;
				addQuadraticPoints(poly, a, new Point(mx, my), new Point(b.x - w * 0.010D * stretch, b.y + bow * Math.sin(t * Math.PI)), 6);
			}
			// The left half then runs from the crack's bottom back to its bottom-left corner along
			// a cubic tail and closes at the top-left.
			Point tail1 = poly.get(poly.size() - 1);
			addCubicPoints(poly,
					tail1,
					new Point(x + w * 0.24D, y + h + tail + sway + h * 0.075D),
					new Point(x + w * 0.08D, y + h + tail * 1.35D + h * 0.034D),
					new Point(x, y + h + tail + sway),
					12);
			poly.add(new Point(x, y));
		} else {
			// The right half starts at the crack top, runs to the top-right corner and down the
			// right side, curves back to the crack bottom, then climbs the crack in reverse.
			poly.add(crack.get(0));
			poly.add(new Point(x + w, y));
			poly.add(new Point(x + w, y + h + tail - sway));
			addCubicPoints(poly,
					poly.get(poly.size() - 1),
					new Point(x + w * 0.92D, y + h + tail * 1.35D + h * 0.034D),
					new Point(x + w * 0.76D, y + h + tail - sway + h * 0.075D),
					new Point(crack.get(crack.size() - 1).x, crack.get(crack.size() - 1).y + bow * 0.36D),
					12);
			for (int i = crack.size() - 2; i >= 0; i--) {
				Point a = crack.get(i + 1);
				Point b = crack.get(i);
				double t = i / (double) (crack.size() - 1);
				double mx = (a.x + b.x) * 0.5D + w * (0.006D + 0.012D * stretch) + Math.sin(i * 1.9D + time * 2.9D) * w * 0.0032D * stretch;
				double my = (a.y + b.y) * 0.5D + bow * Math.sin(t * Math.PI) * 0.38D;
				addQuadraticPoints(poly, a, new Point(mx, my), new Point(b.x + w * 0.010D * stretch, b.y + bow * Math.sin(t * Math.PI)), 6);
			}
		}

		return poly;
	}

	/**
	 * Smooths the crack with five points per segment whose midpoints wiggle as progress changes;
	 * the line is 2.8 wide at the start and thins to 0.8 by progress 0.55.
	 */
	private void drawSpecialCrackLine(class_332 graphics, SpecialScene scene, float fade, float progress) {
		List<Point> line = new ArrayList<>();
		List<Point> crack = scene.crack;
		line.add(crack.get(0));
		for (int i = 1; i < crack.size(); i++) {
			Point a = crack.get(i - 1);
			Point b = crack.get(i);
			double mx = (a.x + b.x) * 0.5D + Math.sin(i * 1.7D + progress * 3.0D) * scene.w * 0.006D;
			double my = (a.y + b.y) * 0.5D;
			addQuadraticPoints(line, a, new Point(mx, my), b, 5);
		}
		float width = 0.80F + 2.0F * (1.0F - smoothstep(progress / 0.55F));
		drawPolyline(graphics, line, false, withAlpha(palette.text, fade), width);
	}

	/**
	 * Key size comes from the screen at zoom 1, times the zoom, never below 14; gaps follow the
	 * ratios. h is the rows of keys plus the gaps between them: six rows of 40-pixel keys with
	 * 8-pixel row gaps give 6 * 40 + 5 * 8 = 280.
	 */
	private KeyboardMetrics keyboardSizeFor(float scale) {
		int keySize = Math.max(14, Math.round(baseKeySize() * scale));
		int gap = Math.max(2, Math.round(keySize * GAP_RATIO));
		int rowGap = Math.max(2, Math.round(keySize * ROW_GAP_RATIO));
		int w = 0;
		for (List<KeyDef> row : KEYBOARD) {
			w = Math.max(w, rowWidthFor(row, keySize, gap));
		}
		int h = KEYBOARD.size() * keySize + (KEYBOARD.size() - 1) * rowGap;
		return new KeyboardMetrics(keySize, gap, rowGap, w, h);
	}

	/**
	 * The largest key that fits both 90% of the width across the widest row and the height minus
	 * 220 pixels, clamped to 22-180; row widths are counted in key units including the gap ratio.
	 */
	private int baseKeySize() {
		float maxRowUnits = 0.0F;
		for (List<KeyDef> row : KEYBOARD) {
			maxRowUnits = Math.max(maxRowUnits, rowWidthFactor(row, 1.0F, GAP_RATIO));
		}
		float verticalUnits = KEYBOARD.size() + (KEYBOARD.size() - 1) * ROW_GAP_RATIO;
		float horizontalMax = field_22789 * 0.90F / Math.max(1.0F, maxRowUnits);
		float verticalMax = Math.max(22.0F, (field_22790 - 220.0F) / Math.max(1.0F, verticalUnits));
		return Math.round(clamp(Math.min(horizontalMax, verticalMax), 22.0F, 180.0F));
	}

	/**
	 * Pixel width of a row, rounded per key as the cap builders round, so sizes agree; the gap
	 * after the last key is removed.
	 */
	private static int rowWidthFor(List<KeyDef> row, int keySize, int gap) {
		int w = 0;
		boolean hasKeyW = false;
		for (KeyDef key : row) {
			if (key.gap() > 0.0F) {
				w += Math.round(key.gap() * (keySize + gap));
				continue;
			}
			w += Math.round(key.u() * keySize + (key.u() - 1.0F) * gap) + gap;
			hasKeyW = true;
		}
		return hasKeyW ? w - gap : w;
	}

	/**
	 * Same sum as rowWidthFor without rounding; with a key size of 1 it measures a row in key
	 * units.
	 */
	private static float rowWidthFactor(List<KeyDef> row, float keySize, float gap) {
		float w = 0.0F;
		boolean hasKeyW = false;
		for (KeyDef key : row) {
			if (key.gap() > 0.0F) {
				w += key.gap() * (keySize + gap);
				continue;
			}
			w += key.u() * keySize + (key.u() - 1.0F) * gap + gap;
			hasKeyW = true;
		}
		return hasKeyW ? w - gap : w;
	}

	/**
	 * Keeps at least 22 pixels of the keyboard on screen on each side: a 600-wide keyboard may
	 * move left to x -578 and right to the width minus 22.
	 */
	private void clampKeyboardPosition() {
		KeyboardMetrics metrics = keyboardSizeFor(this.scale);
		float visible = 22.0F;
		this.keyboardX = clamp((float) this.keyboardX, visible - metrics.w, field_22789 - visible);
		this.keyboardY = clamp((float) this.keyboardY, visible - metrics.h, field_22790 - visible);
	}

	/**
	 * Copies the static saved values into this instance with range checks, regenerates the hex
	 * drafts from the colours, then lets the helper apply its own settings.
	 */
	private void applyPersistentSettings() {
		this.layoutIndex = clamp(savedLayoutIndex, 0, Math.max(0, this.layouts.size() - 1));
		this.roundedEdges = savedRoundedEdges;
		this.roundingAmount = clamp(savedRoundingAmount, 0.0F, 2.0F);
		this.themeMode = clamp(savedThemeMode, MODE_DARK, MODE_CUSTOM);
		this.customAccentColor = savedAccentColor & 0xFFFFFF;
		this.customThemeColor = savedThemeColor & 0xFFFFFF;
		this.accentHexDraft = hex(this.customAccentColor);
		this.themeHexDraft = hex(this.customThemeColor);
		KeybindOverlayQol.applyPersistentSettings(this);
	}

	private static synchronized void loadPersistentSettings() {
		KeybindOverlayStability.loadPersistentSettings();
	}

	private void savePersistentSettings() {
		KeybindOverlayStability.savePersistentSettings(this);
	}

	/**
	 * A relative path, resolved against the working directory.
	 */
	private static Path configPath() {
		return Path.of("config", CONFIG_FILE_NAME);
	}

	/**
	 * A missing key parses the fallback's own text; text that fails to parse also gives the
	 * fallback.
	 */
	private static int parseIntProperty(Properties props, String key, int fallback) {
		try {
			return Integer.parseInt(props.getProperty(key, String.valueOf(fallback)).trim());
		} catch (Throwable ignored) {
			return fallback;
		}
	}

	private static float parseFloatProperty(Properties props, String key, float fallback) {
		try {
			return Float.parseFloat(props.getProperty(key, String.valueOf(fallback)).trim());
		} catch (Throwable ignored) {
			return fallback;
		}
	}

	/**
	 * Accepts hex with or without '#', so "#ABCDEF" and "abcdef" give the same value; a missing or
	 * unparsable value gives the fallback, masked to RGB.
	 */
	private static int parseColorProperty(Properties props, String key, int fallback) {
		String value = props.getProperty(key);
		if (value == null) {
			return fallback & 0xFFFFFF;
		}
		value = value.trim();
		if (value.startsWith("#")) {
			value = value.substring(1);
		}
		try {
			return Integer.parseInt(value, 16) & 0xFFFFFF;
		} catch (Throwable ignored) {
			return fallback & 0xFFFFFF;
		}
	}

	/**
	 * Rebuilds the palette only when an input changed since the last build.
	 */
	private void updatePaletteLegacy() {
		int accent = this.customAccentColor & 0xFFFFFF;
		int customTheme = this.customThemeColor & 0xFFFFFF;
		if (this.themeMode == this.lastPaletteThemeMode
				&& accent == this.lastPaletteAccent
				&& customTheme == this.lastPaletteThemeColor) {
			return;
		}
		this.lastPaletteThemeMode = this.themeMode;
		this.lastPaletteAccent = accent;
		this.lastPaletteThemeColor = customTheme;
		if (this.themeMode == MODE_LIGHT) {
			this.palette = Palette.light(accent);
		} else if (this.themeMode == MODE_CUSTOM) {
			this.palette = Palette.custom(customTheme, accent);
		} else {
			this.palette = Palette.dark(accent);
		}
	}

	/**
	 * The radius grows with roundingAmount but is capped at 20% of the key and floored at 2, and
	 * is 0 with rounding off: a 40-pixel key at 1.35 gives min(8, round(5.4)) = 5.
	 */
	private int keyRadius(int keySize) {
		return this.roundedEdges
				? Math.max(2, Math.min(Math.round(keySize * 0.20F), Math.round(keySize * 0.10F * this.roundingAmount)))
				: 0;
	}

	/**
	 * Four opaque colours chosen by index mod 4, each a blend of palette colours; floorMod keeps
	 * negative indexes in 0-3.
	 */
	private int streamCore(int cycle) {
		int phase = Math.floorMod(cycle, 4);
		int panel = rgb(this.palette.panel);
		int glass = rgb(this.palette.panelGlass);
		int used = rgb(this.palette.keyUsed);
		int bound = rgb(this.palette.keyBoundCount);

		return switch (phase) {
			case 0 -> argb(0xFF, mixRgb(panel, 0xE4EBF7, 0.32F));
			case 1 -> argb(0xFF, mixRgb(used, 0x000000, 0.16F));
			case 2 -> argb(0xFF, mixRgb(glass, bound, 0.12F));
			default -> argb(0xFF, mixRgb(panel, used, 0.40F));
		};
	}

	/**
	 * Same cycle as streamCore for glow colours, each the glow blended with another palette
	 * colour.
	 */
	private int streamGlow(int cycle) {
		int phase = Math.floorMod(cycle, 4);
		int glow = rgb(this.palette.glow);

		return switch (phase) {
			case 0 -> argb(0xFF, glow);
			case 1 -> argb(0xFF, mixRgb(glow, rgb(this.palette.text), 0.10F));
			case 2 -> argb(0xFF, mixRgb(glow, rgb(this.palette.keyBoundCount), 0.18F));
			default -> argb(0xFF, mixRgb(glow, rgb(this.palette.border), 0.22F));
		};
	}

	/**
	 * Rotates the points about (cx, cy) by an angle in radians into a new list.
	 */
	private List<Point> rotatePolygon(List<Point> poly, double cx, double cy, double angle) {
		double c = Math.cos(angle);
		double s = Math.sin(angle);
		List<Point> out = new ArrayList<>(poly.size());
		for (Point p : poly) {
			double x = p.x - cx;
			double y = p.y - cy;
			out.add(new Point(cx + x * c - y * s, cy + x * s + y * c));
		}
		return out;
	}

	/**
	 * Rotates about (cx, cy) and then shifts by (dx, dy).
	 */
	private List<Point> transformPolygon(List<Point> poly, double cx, double cy, double dx, double dy, double angle) {
		double c = Math.cos(angle);
		double s = Math.sin(angle);
		List<Point> out = new ArrayList<>(poly.size());
		for (Point p : poly) {
			double x = p.x - cx;
			double y = p.y - cy;
			out.add(new Point(cx + dx + x * c - y * s, cy + dy + x * s + y * c));
		}
		return out;
	}

	/**
	 * Appends steps points along a quadratic Bezier, leaving out t 0 so joined segments do not
	 * repeat their shared point.
	 */
	private void addQuadraticPoints(List<Point> out, Point p0, Point ctrl, Point p2, int steps) {
		for (int i = 1; i <= steps; i++) {
			double t = i / (double) steps;
			double u = 1.0D - t;
			out.add(new Point(
					u * u * p0.x + 2.0D * u * t * ctrl.x + t * t * p2.x,
					u * u * p0.y + 2.0D * u * t * ctrl.y + t * t * p2.y));
		}
	}

	/**
	 * Appends steps points along a cubic Bezier, likewise leaving out t 0.
	 */
	private void addCubicPoints(List<Point> out, Point p0, Point c1, Point c2, Point p3, int steps) {
		for (int i = 1; i <= steps; i++) {
			double t = i / (double) steps;
			double u = 1.0D - t;
			double x = u * u * u * p0.x + 3.0D * u * u * t * c1.x + 3.0D * u * t * t * c2.x + t * t * t * p3.x;
			double y = u * u * u * p0.y + 3.0D * u * u * t * c1.y + 3.0D * u * t * t * c2.y + t * t * t * p3.y;
			out.add(new Point(x, y));
		}
	}

	/**
	 * Weighted pick of the entry edge (0 left, 1 right, 2 top, 3 bottom) from the key's centre as
	 * a fraction of the screen: a key at the far right weighs 1 for the right edge and 0.05 for
	 * the left. If the loop runs out, the result is 0.
	 */
	private int chooseEdgeForKey(KeyCap cap, Mulberry rng) {
		double x = cap.x() + cap.w() * 0.5D;
		double y = cap.y() + cap.h() * 0.5D;
		double nx = x / Math.max(1.0D, field_22789);
		double ny = y / Math.max(1.0D, field_22790);
		double[] weights = new double[] {
				1.05D - nx,
				nx,
				1.05D - ny,
				ny
		};
		double total = 0.0D;
		for (double w : weights) {
			total += w;
		}

		double pick = rng.nextDouble() * total;
		for (int i = 0; i < weights.length; i++) {
			pick -= weights[i];
			if (pick <= 0.0D) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * With rounding off, a plain rectangle replaces the blob; centerSink is passed as the blob's
	 * wobble phase.
	 */
	private void drawLiquidBlob(class_332 graphics, int x, int y, int w, int h, int fill, int outline, float fade,
			float centerSink) {
		if (w <= 0 || h <= 0 || fade <= 0.002F) {
			return;
		}

		if (!this.roundedEdges) {
			drawPolygon(graphics, rectanglePolygon(x, y, w, h), fill);
			drawPolyline(graphics, rectanglePolygon(x, y, w, h), true, outline, 1.0F);
			return;
		}

		List<Point> poly = liquidBlobPolygon(x, y, w, h, centerSink, false);
		drawPolygon(graphics, poly, fill);
		drawPolyline(graphics, poly, true, outline, 1.0F);
	}

	/**
	 * With rounding off, a plain rectangle replaces the falling blob; stretch is passed as its
	 * wobble phase.
	 */
	private void drawFallingBlob(class_332 graphics, int x, int y, int w, int h, int fill, int outline,
			float fade, float stretch) {
		if (w <= 0 || h <= 0 || fade <= 0.002F) {
			return;
		}

		if (!this.roundedEdges) {
			drawPolygon(graphics, rectanglePolygon(x, y, w, h), fill);
			drawPolyline(graphics, rectanglePolygon(x, y, w, h), true, outline, 1.0F);
			return;
		}

		List<Point> poly = fallingBlobPolygon(x, y, w, h, stretch);
		drawPolygon(graphics, poly, fill);
		drawPolyline(graphics, poly, true, outline, 1.0F);
	}

	/**
	 * With rounding off, a plain rectangle replaces the wavy split piece.
	 */
	private void drawSplitPiece(class_332 graphics, int x, int y, int w, int h, int fill, int outline,
			int side, float drift) {
		if (w <= 0 || h <= 0) {
			return;
		}

		if (!this.roundedEdges) {
			List<Point> poly = rectanglePolygon(x, y, w, h);
			drawPolygon(graphics, poly, fill);
			drawPolyline(graphics, poly, true, outline, 1.0F);
			return;
		}

		List<Point> poly = splitPiecePolygon(x, y, w, h, side, drift);
		drawPolygon(graphics, poly, fill);
		drawPolyline(graphics, poly, true, outline, 1.0F);
	}

	/**
	 * Scales by roundingAmount and limits to half the shorter side: radius 10 at 1.35 in a 16-high
	 * box gives min(14, 8) = 8.
	 */
	private int scaledRadius(int radius, int w, int h) {
		if (!this.roundedEdges) {
			return 0;
		}
		radius = Math.max(0, radius);
		return Math.max(0, Math.min(Math.round(radius * this.roundingAmount), Math.min(w, h) / 2));
	}

	private void drawFastRoundedFill(class_332 graphics, int x, int y, int w, int h, int radius, int color) {
		KeybindOverlayFastDraw.drawRoundedFillCached(graphics, x, y, w, h, radius, color);
	}

	// Fills consecutive rows that share the same inset as a single rectangle.
	private void fillInsetRuns(class_332 graphics, int x, int y, int w, int color, int[] insets, int rowOffset) {
		// Insets {3, 3, 1, 0, 0} become three fills: two rows at 3, one at 1 and two at 0.
		for (int i = 0; i < insets.length;) {
			int inset = insets[i];
			int j = i + 1;
			while (j < insets.length && insets[j] == inset) {
				j++;
			}
			int runW = w - inset * 2;
			if (runW > 0) {
				fill(graphics, x + inset, y + rowOffset + i, runW, j - i, color);
			}
			i = j;
		}
	}

	/**
	 * Cached per "WxH" key and computed once per size; the cache empties past 512 entries. Fill
	 * insets come from a circle of radius w, top rows downward and bottom rows upward from
	 * bottomStart, and outline insets come from the same circle for w rows.
	 */
	private RoundedSpans roundedSpans(int w, int h) {
		String key = w + "x" + h;
		RoundedSpans cached = this.roundedSpanCache.get(key);
		if (cached != null) {
			return cached;
		}

		int cornerRows = Math.min(w, h);
		int[] top = new int[cornerRows];
		for (int i = 0; i < cornerRows; i++) {
			top[i] = roundedFillInset(w, i, true);
		}

		int bottomStart = Math.max(w, h - w);
		int bottomRows = Math.max(0, h - bottomStart);
		int[] bottom = new int[bottomRows];
		for (int i = 0; i < bottomRows; i++) {
			bottom[i] = roundedFillInset(w, i, false);
		}

		int[] insets = new int[w];
		for (int i = 0; i < w; i++) {
			double cy = w - i - 0.5D;
			// Outline insets use floor where fill insets use ceil, so the outline sits on or
			// outside the fill's edge.
			insets[i] = (int) Math.floor(w - Math.sqrt(Math.max(0.0D, w * w - cy * cy)));
		}

		RoundedSpans spans = new RoundedSpans(top, bottomStart, bottom, insets);
		if (this.roundedSpanCache.size() > 512) {
			this.roundedSpanCache.clear();
		}
		this.roundedSpanCache.put(key, spans);
		return spans;
	}

	/**
	 * Inset of a row on a circle of radius w, measured at the row's centre (hence 0.5) and rounded
	 * up so the fill stays inside the curve: for w 4 and top row 0, cy is 3.5, sqrt(16 - 12.25) is
	 * about 1.94 and the inset is ceil(2.06) = 3.
	 */
	private int roundedFillInset(int w, int row, boolean fromTop) {
		double cy = fromTop ? w - row - 0.5D : row + 0.5D;
		return (int) Math.ceil(w - Math.sqrt(Math.max(0.0D, w * w - cy * cy)));
	}

	private void drawFastRoundedOutline(class_332 graphics, int x, int y, int w, int h, int radius, int color) {
		KeybindOverlayFastDraw.drawRoundedOutlineCached(graphics, x, y, w, h, radius, color);
	}

	/**
	 * Two steps per pixel of radius, between 10 and 48.
	 */
	private int polygonStepsForRadius(int radius) {
		return Math.max(10, Math.min(48, radius * 2));
	}

	private record Transform(double x, double y, double angle) {
	}


    /**
     * Corners from the top-left, clockwise on screen.
     */
    private List<Point> rectanglePolygon(double x, double y, double width, double height) {
        List<Point> points = new ArrayList<>(4);
        points.add(new Point(x, y));
        points.add(new Point(x + width, y));
        points.add(new Point(x + width, y + height));
        points.add(new Point(x, y + height));
        return points;
    }

    /**
     * The radius is limited to half the shorter side, and 0.5 or below gives a plain rectangle.
     */
    private List<Point> roundedRectPolygon(double x, double y, double width, double height, double radius, int segments) {
        List<Point> points = new ArrayList<>(segments * 4 + 8);
        double clampedRadius = Math.max(0.0, Math.min(radius, Math.min(width, height) * 0.5));
        if (clampedRadius <= 0.5) {
            return this.rectanglePolygon(x, y, width, height);
        }
        // Corners in clockwise order, starting at the top right
        this.addArc(points, x + width - clampedRadius, y + clampedRadius, clampedRadius, -Math.PI / 2.0, 0.0, segments);
        this.addArc(points, x + width - clampedRadius, y + height - clampedRadius, clampedRadius, 0.0, Math.PI / 2.0, segments);
        this.addArc(points, x + clampedRadius, y + height - clampedRadius, clampedRadius, Math.PI / 2.0, Math.PI, segments);
        this.addArc(points, x + clampedRadius, y + clampedRadius, clampedRadius, Math.PI, Math.PI * 1.5, segments);
        return points;
    }

    /**
     * Adds points from the start to the end angle with at least 2 steps; y grows downward, so
     * rising angles turn clockwise on screen.
     */
    private void addArc(List<Point> points, double centerX, double centerY, double radius, double startAngle, double endAngle, int segments) {
        int steps = Math.max(2, segments);
        for (int step = 0; step <= steps; step++) {
            double angle = startAngle + (endAngle - startAngle) * ((double) step / steps);
            double px = centerX + Math.cos(angle) * radius;
            double py = centerY + Math.sin(angle) * radius;
            // Skip points that coincide with the previous one
            Point last;
            if (points.isEmpty() || !(Math.abs((last = points.get(points.size() - 1)).x() - px) < 0.001)
                    || !(Math.abs(last.y() - py) < 0.001)) {
                points.add(new Point(px, py));
            }
        }
    }

    /**
     * Outline from a left edge top to bottom and a right edge back up. The half-width follows a
     * rounded profile (82-100% of half the width) or a pinched one (62-100%), plus a small wobble,
     * clamped to 12-104%. Segments run 32-96, about one per two pixels of the longer side.
     */
    private List<Point> liquidBlobPolygon(int x, int y, int width, int height, float phase, boolean pinched) {
        int segments = Math.max(32, Math.min(96, Math.max(width, height) / 2));
        List<Point> points = new ArrayList<>(segments * 2 + 2);
        double centerX = x + width * 0.5;
        // Left edge, top to bottom
        for (int step = 0; step <= segments; step++) {
            double t = (double) step / segments;
            double offset = (t - 0.5) * 2.0;
            double roundness = Math.sqrt(Math.max(0.0, 1.0 - offset * offset));
            double wobble = Math.sin(phase + t * Math.PI * 2.0) * 0.035 * (1.0 - Math.abs(offset));
            double halfWidth = width * 0.5 * clamp((float) (pinched ? 0.62 + 0.38 * Math.sin(Math.PI * t) + wobble
                    : 0.82 + 0.18 * roundness + wobble), 0.12F, 1.04F);
            points.add(new Point(centerX - halfWidth, y + height * t));
        }
        // Right edge, bottom to top
        for (int step = segments; step >= 0; step--) {
            double t = (double) step / segments;
            double offset = (t - 0.5) * 2.0;
            double roundness = Math.sqrt(Math.max(0.0, 1.0 - offset * offset));
            double wobble = Math.sin(phase + t * Math.PI * 2.0 + Math.PI) * 0.035 * (1.0 - Math.abs(offset));
            double halfWidth = width * 0.5 * clamp((float) (pinched ? 0.62 + 0.38 * Math.sin(Math.PI * t) + wobble
                    : 0.82 + 0.18 * roundness + wobble), 0.12F, 1.04F);
            points.add(new Point(centerX + halfWidth, y + height * t));
        }
        return points;
    }

    /**
     * The half-width swells with sin(pi t)^0.54 from 44% to about 102% of half the width and
     * narrows by up to another 10% over the bottom 30%, with a wobble whose strength follows the
     * swell.
     */
    private List<Point> fallingBlobPolygon(int x, int y, int width, int height, float phase) {
        int segments = Math.max(36, Math.min(110, Math.max(height, width) / 2));
        List<Point> points = new ArrayList<>(segments * 2 + 2);
        double centerX = x + width * 0.5;
        for (int step = 0; step <= segments; step++) {
            double t = (double) step / segments;
            double bulge = Math.sin(Math.PI * t);
            double wobble = Math.sin(phase + t * 8.0) * 0.045 * bulge;
            double halfWidth = width * 0.5 * clamp((float) (0.44 + 0.58 * Math.pow(Math.max(0.0, bulge), 0.54) + wobble
                    - (t > 0.7 ? (t - 0.7) / 0.3 * 0.1 : 0.0)), 0.1F, 1.05F);
            points.add(new Point(centerX - halfWidth, y + height * t));
        }
        for (int step = segments; step >= 0; step--) {
            double t = (double) step / segments;
            double bulge = Math.sin(Math.PI * t);
            double wobble = Math.sin(phase + t * 8.0 + Math.PI) * 0.045 * bulge;
            double halfWidth = width * 0.5 * clamp((float) (0.44 + 0.58 * Math.pow(Math.max(0.0, bulge), 0.54) + wobble
                    - (t > 0.7 ? (t - 0.7) / 0.3 * 0.1 : 0.0)), 0.1F, 1.05F);
            points.add(new Point(centerX + halfWidth, y + height * t));
        }
        return points;
    }

    /**
     * One half of a split panel with rounded outer corners and a wavy inner edge: the wave is 8
     * pixels and calms to 6 by progress 1, the edge sags by up to 2% of the height, and past
     * progress 0.7 it also pulls inward by up to 8 pixels while the corner radius grows, capped at
     * 16.
     */
    private List<Point> splitPiecePolygon(int x, int y, int width, int height, int side, float progress) {
        int segments = Math.max(36, Math.min(120, height / 5));
        double settle = smootherstep(clamp((progress - 0.7F) / 0.3F, 0.0F, 1.0F));
        List<Point> points = new ArrayList<>(segments + 24);
        double cornerRadius = Math.min(16.0, Math.min(width, height) * 0.035 + 8.0 * settle);
        if (side < 0) {
            // Left piece: wavy cut along its right edge
            this.addArc(points, x + cornerRadius, y + cornerRadius, cornerRadius, Math.PI, Math.PI * 1.5, 16);
            points.add(new Point(x + width, y));
            for (int step = 0; step <= segments; step++) {
                double t = (double) step / segments;
                double wave = Math.sin(t * Math.PI * 5.0 + progress * 3.0F) * 8.0 * (1.0 - progress * 0.25);
                double sag = Math.sin(t * Math.PI) * height * 0.02 * progress;
                double edgeX = x + width + wave - settle * 8.0 * Math.sin(t * Math.PI);
                points.add(new Point(edgeX, y + height * t + sag));
            }
            this.addArc(points, x + cornerRadius, y + height - cornerRadius, cornerRadius, Math.PI / 2.0, Math.PI, 16);
        } else {
            // Right piece: wavy cut along its left edge
            this.addArc(points, x + width - cornerRadius, y + cornerRadius, cornerRadius, -Math.PI / 2.0, 0.0, 16);
            this.addArc(points, x + width - cornerRadius, y + height - cornerRadius, cornerRadius, 0.0, Math.PI / 2.0, 16);
            for (int step = segments; step >= 0; step--) {
                double t = (double) step / segments;
                double wave = Math.sin(t * Math.PI * 5.0 + progress * 3.0F) * 8.0 * (1.0 - progress * 0.25);
                double sag = Math.sin(t * Math.PI) * height * 0.02 * progress;
                double edgeX = x + wave + settle * 8.0 * Math.sin(t * Math.PI);
                points.add(new Point(edgeX, y + height * t + sag));
            }
        }
        return points;
    }

    /**
     * Doubles from the current length until it fits, so 160 needing 200 becomes 320; the new
     * arrays start empty.
     */
    private void ensureTempPolygonCapacity(int required) {
        if (this.tempPolyXs.length >= required && this.tempPolyYs.length >= required) {
            return;
        }
        int length;
        for (length = this.tempPolyXs.length; length < required; length *= 2) {}
        this.tempPolyXs = new double[length];
        this.tempPolyYs = new double[length];
    }

    /**
     * Cached by centre and radius rounded to 1/16 pixel plus the segment count, emptied past 192
     * entries. Points start at angle 0, the rightmost point.
     */
    private List<Point> circlePolygon(double centerX, double centerY, double radius, int segments) {
        String key = Math.round(centerX * 16.0) + ":" + Math.round(centerY * 16.0) + ":" + Math.round(radius * 16.0) + ":" + segments;
        List<Point> cached = this.circlePolygonCache.get(key);
        if (cached != null) {
            return cached;
        }
        List<Point> points = new ArrayList<>(segments);
        for (int step = 0; step < segments; step++) {
            double angle = step * Math.PI * 2.0 / segments;
            points.add(new Point(centerX + Math.cos(angle) * radius, centerY + Math.sin(angle) * radius));
        }
        if (this.circlePolygonCache.size() > 192) this.circlePolygonCache.clear();
        this.circlePolygonCache.put(key, points);
        return points;
    }

    /**
     * Starts at the top (angle -pi/2); each point's radius is the base circle plus toothDepth
     * times a raised-cosine bump flattened by the 0.58 power, giving rounded teeth, with at least
     * 18 points per tooth. Cached like circles, emptied past 64 entries.
     */
    private List<Point> roundedGearPolygon(double centerX, double centerY, double radius, double toothDepth, int teeth, int minSegments) {
        String key = Math.round(centerX * 16.0) + ":" + Math.round(centerY * 16.0) + ":" + Math.round(radius * 16.0) + ":"
                + Math.round(toothDepth * 16.0) + ":" + teeth + ":" + minSegments;
        List<Point> cached = this.gearPolygonCache.get(key);
        if (cached != null) {
            return cached;
        }
        int segments = Math.max(teeth * 18, minSegments);
        double baseRadius = Math.max(1.0, radius - toothDepth);
        List<Point> points = new ArrayList<>(segments);
        for (int step = 0; step < segments; step++) {
            double angle = -Math.PI / 2.0 + step * Math.PI * 2.0 / segments;
            // Smooth tooth profile raised from the base circle
            double pointRadius = baseRadius + toothDepth * Math.pow(0.5 + 0.5 * Math.cos(teeth * angle), 0.58);
            points.add(new Point(centerX + Math.cos(angle) * pointRadius, centerY + Math.sin(angle) * pointRadius));
        }
        if (this.gearPolygonCache.size() > 64) this.gearPolygonCache.clear();
        this.gearPolygonCache.put(key, points);
        return points;
    }

    /**
     * Hue in degrees 0-360, saturation and value 0-1; a grey has hue 0. Pure red gives {0, 1, 1},
     * and red-dominant hues that come out negative are moved into 300-360.
     */
    private float[] rgbToHsv(int rgb) {
        float red = (rgb >> 16 & 0xff) / 255.0F;
        float green = (rgb >> 8 & 0xff) / 255.0F;
        float blue = (rgb & 0xff) / 255.0F;
        float max = Math.max(red, Math.max(green, blue));
        float delta = max - Math.min(red, Math.min(green, blue));
        float hue;
        if (delta == 0.0F) {
            hue = 0.0F;
        } else if (max == red) {
            hue = 60.0F * ((green - blue) / delta % 6.0F);
        } else if (max == green) {
            hue = 60.0F * ((blue - red) / delta + 2.0F);
        } else {
            hue = 60.0F * ((red - green) / delta + 4.0F);
        }
        if (hue < 0.0F) {
            hue += 360.0F;
        }
        float saturation = max == 0.0F ? 0.0F : delta / max;
        return new float[]{hue, saturation, max};
    }

    /**
     * Hue wraps first, so -30 is treated as 330 and 390 as 30; the result is RGB without alpha.
     */
    private int hsvToRgb(float hue, float saturation, float value) {
        float wrappedHue = (hue % 360.0F + 360.0F) % 360.0F;
        float chroma = value * saturation;
        float secondary = chroma * (1.0F - Math.abs(wrappedHue / 60.0F % 2.0F - 1.0F));
        float match = value - chroma;
        float red;
        float green;
        float blue;
        if (wrappedHue < 60.0F) {
            red = chroma;
            green = secondary;
            blue = 0.0F;
        } else if (wrappedHue < 120.0F) {
            red = secondary;
            green = chroma;
            blue = 0.0F;
        } else if (wrappedHue < 180.0F) {
            red = 0.0F;
            green = chroma;
            blue = secondary;
        } else if (wrappedHue < 240.0F) {
            red = 0.0F;
            green = secondary;
            blue = chroma;
        } else if (wrappedHue < 300.0F) {
            red = secondary;
            green = 0.0F;
            blue = chroma;
        } else {
            red = chroma;
            green = 0.0F;
            blue = secondary;
        }
        // Each channel is rounded and clamped to 0-255 before packing.
        return clamp(Math.round((red + match) * 255.0F), 0, 255) << 16 | clamp(Math.round((green + match) * 255.0F), 0, 255) << 8
                | clamp(Math.round((blue + match) * 255.0F), 0, 255);
    }

    private void drawLine(class_332 context, Point from, Point to, int color, float thickness) {
        this.drawLine(context, from.x(), from.y(), to.x(), to.y(), color, thickness);
    }

    private void drawLine(class_332 context, double x1, double y1, double x2, double y2, int color, float thickness) {
        KeybindOverlayTurboDraw.drawLine(context, x1, y1, x2, y2, color, thickness);
    }

    private void drawSettingsButton(class_332 context, int x, int y, int width, int height, boolean hovered, float transition) {
        KeybindOverlayVisualFixes.drawSettingsIconButton(this, context, x, y, width, height, hovered, transition);
    }

    private void drawButton(class_332 context, int x, int y, int width, int height, String text, boolean hovered, float transition) {
        KeybindOverlayVisualFixes.drawButton(this, context, x, y, width, height, text, hovered, transition);
    }

    private void drawAccentLine(class_332 context, int x, int y, int width, float transition) {
        this.fill(context, x, y, width, 1, withAlpha(this.palette.accentDivider, transition));
    }

    /**
     * Null text draws as empty; the shadow is the same string one pixel down and right in the
     * palette's shadow colour, drawn first so the text covers it. Nothing is drawn without a
     * renderer.
     */
    private void drawText(class_332 context, String text, int x, int y, int color, boolean shadow) {
        class_327 renderer = this.textRenderer();
        if (renderer != null && context != null) {
            String safeText = text == null ? "" : text;
            if (shadow) {
                this.drawTextCompat(context, renderer, safeText, x + 1, y + 1, this.palette.shadowText);
            }
            this.drawTextCompat(context, renderer, safeText, x, y, color);
        }
    }

    /**
     * The text-scale helper draws the text when it reports success; otherwise the plain fast path
     * draws it.
     */
    private void drawTextCompat(class_332 context, class_327 renderer, String text, int x, int y, int color) {
        if (KeybindOverlayTextScale.drawScaled(context, renderer, text, x, y, color)) {
            return;
        }
        KeybindOverlayFastDraw.drawText(context, renderer, text, x, y, color);
    }

    /**
     * Public methods are searched first, then declared ones.
     */
    private Method findDrawTextMethod(class_332 context, class_327 renderer) {
        Method method = this.findDrawTextMethodIn(context.getClass().getMethods(), renderer);
        if (method != null) {
            return method;
        }
        return this.findDrawTextMethodIn(context.getClass().getDeclaredMethods(), renderer);
    }

    // Looks for a (renderer, text, int, int, int, boolean) draw method; a String overload wins, otherwise the first object-typed one
    private Method findDrawTextMethodIn(Method[] methods, class_327 renderer) {
        Method fallback = null;
        for (Method candidate : methods) {
            Class<?>[] parameterTypes = candidate.getParameterTypes();
            if (parameterTypes.length == 6 && (parameterTypes[0].isAssignableFrom(renderer.getClass())
                    || parameterTypes[0].getName().equals("net.minecraft.class_327")) && parameterTypes[2] == int.class
                    && parameterTypes[3] == int.class && parameterTypes[4] == int.class
                    && parameterTypes[5] == boolean.class) {
                Class<?> textType = parameterTypes[1];
                if (textType.isAssignableFrom(String.class)) {
                    return candidate;
                }
                String name = textType.getName();
                if (name.equals("net.minecraft.class_2561")) {
                    if (fallback == null) {
                        fallback = candidate;
                    }
                } else if (name.equals("net.minecraft.class_5481")) {
                    if (fallback == null) {
                        fallback = candidate;
                    }
                } else if (!textType.isPrimitive() && fallback == null) {
                    fallback = candidate;
                }
            }
        }
        return fallback;
    }

    /**
     * A String parameter gets the text as is; otherwise the text is wrapped by literalText and, if
     * the parameter cannot take that, converted through a no-argument method on it. Null means
     * nothing fits.
     */
    private Object convertDrawTextArg(Class<?> type, String text) {
        if (type.isAssignableFrom(String.class)) {
            return text;
        }
        class_2561 literal = literalText(text);
        if (literal == null) {
            return null;
        }
        if (type.isInstance(literal)) {
            return literal;
        }
        return this.orderedText(literal, type);
    }

    // Finds a no-arg method on the text object that converts it to the requested type
    private Object orderedText(Object text, Class<?> type) {
        try {
            // The first converter whose result fits the type wins; any exception gives null.
            for (Method method : text.getClass().getMethods()) {
                if (method.getParameterCount() == 0 && type.isAssignableFrom(method.getReturnType())) {
                    method.setAccessible(true);
                    Object result = method.invoke(text);
                    if (type.isInstance(result)) {
                        return result;
                    }
                }
            }
            return null;
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Trims to 8 pixels less than the width, then centres what remains.
     */
    private void drawCentered(class_332 context, String text, int x, int y, int width, int color, boolean shadow) {
        String trimmed = this.trim(text, width - 8);
        this.drawText(context, trimmed, x + (width - this.textWidth(trimmed)) / 2, y, color, shadow);
    }

    /**
     * Cached per string; without a renderer each character counts 6 pixels, and that estimate is
     * cached too.
     */
    private int textWidth(String text) {
        String safeText = text == null ? "" : text;
        Integer cached = this.textWidthCache.get(safeText);
        if (cached != null) {
            return cached;
        }
        class_327 renderer = this.textRenderer();
        int width = renderer == null ? safeText.length() * 6 : renderer.method_1727(safeText);
        if (this.textWidthCache.size() > 2048) this.textWidthCache.clear();
        this.textWidthCache.put(safeText, width);
        return width;
    }

    /**
     * Reads the renderer from the client on each call; null when the client is missing or the read
     * throws.
     */
    private class_327 textRenderer() {
        try {
            class_310 client = class_310.method_1551();
            return client == null ? null : client.field_1772;
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Cached per width and text. With 6-pixel characters, "Inventory" (54 pixels) at a limit of 40
     * leaves room for 3 characters beside the 18-pixel ellipsis, giving "Inv...".
     */
    private String trim(String text, int maxWidth) {
        if (text == null) {
            return "";
        }
        if (maxWidth <= 0) {
            return "";
        }
        String key = maxWidth + "|" + text;
        String cached = this.trimCache.get(key);
        if (cached != null) {
            return cached;
        }
        String result;
        if (this.textWidth(text) <= maxWidth) {
            result = text;
        } else {
            String ellipsis = "...";
            // Binary search for the longest prefix that fits together with the ellipsis
            int low = 0;
            int high = text.length();
            while (low < high) {
                // The upper midpoint makes low move on each success so the loop ends; if even the
                // ellipsis alone is too wide, low stays 0 and the result is "...".
                int mid = low + high + 1 >>> 1;
                if (this.textWidth(text.substring(0, mid) + ellipsis) <= maxWidth) {
                    low = mid;
                } else {
                    high = mid - 1;
                }
            }
            result = text.substring(0, Math.max(0, low)) + ellipsis;
        }
        if (this.trimCache.size() > 2048) this.trimCache.clear();
        this.trimCache.put(key, result);
        return result;
    }

    /**
     * Keyed by width, line limit and action names. Each bind's short name is wrapped into lines,
     * bind after bind, until maxLines is reached, and each line is trimmed to fit. No binds or no
     * room gives an empty list.
     */
    private List<String> previewLinesForKey(List<BindInfo> binds, int maxWidth, int maxLines) {
        if (binds != null && !binds.isEmpty() && maxLines > 0) {
            StringBuilder builder = new StringBuilder();
            builder.append(maxWidth).append('|').append(maxLines).append('|');
            for (BindInfo info : binds) {
                builder.append(info.actionName()).append(';');
            }
            String key = builder.toString();
            List<String> cached = this.previewLinesCache.get(key);
            if (cached != null) {
                return cached;
            }
            List<String> lines = new ArrayList<>();
            for (BindInfo info : binds) {
                for (String word : this.splitPreviewWords(this.previewName(info.actionName()), maxWidth)) {
                    if (lines.size() >= maxLines) {
                        this.previewLinesCache.put(key, lines);
                        return lines;
                    }
                    lines.add(this.trim(word, maxWidth));
                }
            }
            if (this.previewLinesCache.size() > 1024) this.previewLinesCache.clear();
            this.previewLinesCache.put(key, lines);
            return lines;
        }
        return List.of();
    }

    /**
     * Greedy word wrap: words join while the line fits, a word that would overflow starts a new
     * line, and a single word wider than maxWidth stays alone on its line. Blank text gives no
     * lines.
     */
    private List<String> splitPreviewWords(String text, int maxWidth) {
        String clean = text == null ? "" : text.trim();
        String key = maxWidth + "|" + clean;
        List<String> cached = this.splitPreviewWordsCache.get(key);
        if (cached != null)
            return cached;

        String[] words = clean.split("\\s+");
        List<String> lines = new ArrayList<>();
        String line = "";

        for (String word : words) {
            if (word.isBlank())
                continue;
            String candidate = line.isBlank() ? word : line + " " + word;
            if (this.textWidth(candidate) > maxWidth && !line.isBlank()) {
                lines.add(line);
                line = word;
            } else
                line = candidate;
        }
        if (!line.isBlank())
            lines.add(line);
        if (this.splitPreviewWordsCache.size() > 1024) this.splitPreviewWordsCache.clear();
        this.splitPreviewWordsCache.put(key, lines);
        return lines;
    }

    /**
     * Shortens movement names to a direction word, hotbar or inventory slot names to their digit,
     * and strips "key." and "bind." from the rest: "Hotbar Slot 3" becomes "3".
     */
    private String previewName(String actionName) {
        String clean = actionName == null ? "" : actionName.trim();
        String cached = this.previewNameCache.get(clean);
        if (cached != null)return cached;
        String lowerCase = clean.toLowerCase(Locale.ROOT);
        String result;
        if (lowerCase.equals("walk forward"))
            result = "Forward";
        else if (lowerCase.equals("walk back"))
            result = "Back";
        else if (lowerCase.equals("strafe left"))
            result = "Left";
        else if (lowerCase.equals("strafe right"))
            result = "Right";
        else {
            String digit = this.hotbarSlotDigit(lowerCase);
            result = digit != null ? digit : clean.replace("key.", "").replace("bind.", "").trim();
        }
        if (this.previewNameCache.size() > 1024) this.previewNameCache.clear();
        this.previewNameCache.put(clean, result);
        return result;
    }

    /**
     * First digit after "slot", only when the name also contains "hotbar" or "inventory".
     */
    private String hotbarSlotDigit(String action) {
        int slotIndex = action.indexOf("slot");
        if (slotIndex < 0 || !(action.contains("hotbar") || action.contains("inventory"))) return null;
        for (int i = slotIndex + 4; i < action.length(); i++) {
            char value = action.charAt(i);
            if (value >= '0' && value <= '9') return String.valueOf(value);
        }
        return null;
    }

    /**
     * Same inverse mapping as the hover test but without a yOffset; the first cap containing the
     * point wins.
     */
    private KeyCap keyAt(double mouseX, double mouseY) {
        ensureKeyCapCache();
        for (KeyCap keyCap : keyCaps) {
            if (inside((mouseX - keyboardX) / scale, (mouseY - keyboardY) / scale, keyCap.x(), keyCap.y(), keyCap.w(), keyCap.h())) return keyCap;
        }
        return null;
    }

    /**
     * textWidthCache is not cleared here.
     */
    private void clearTextLayoutCaches() {
        this.trimCache.clear();
        this.previewNameCache.clear();
        this.splitPreviewWordsCache.clear();
        this.previewLinesCache.clear();
    }

    @FunctionalInterface
    private interface SupplierWithThrowable<T> {
        T get() throws Throwable;
    }
    /**
     * Multiplies the existing alpha byte by alphaMul clamped to 0-1 and rounds, keeping RGB: alpha
     * 200 at 0.5 gives 100.
     */
    private static int withAlpha(int argb, float alphaMul) { return (argb & 0x00ffffff) | (Math.round(((argb >>> 24) & 0xff) * clamp(alphaMul, 0.0f, 1.0f)) << 24); }
    private static int rgb(int color) { return color & 0x00ffffff; }
    private static int argb(int alpha, int rgb) { return ((alpha & 0xff) << 24) | (rgb & 0x00ffffff); }
    /**
     * Linear blend per channel with rounding; alpha bytes are ignored and the result has none.
     */
    private static int mixRgb(int a, int b, float amount) {
        float t = clamp(amount, 0.0f, 1.0f);
        int ar = (a >> 16) & 0xff;
        int ag = (a >> 8) & 0xff;
        int ab = a & 0xff;
        int br = (b >> 16) & 0xff;
        int bg = (b >> 8) & 0xff;
        int bb = b & 0xff;
        return (Math.round(ar + (br - ar) * t) << 16) | (Math.round(ag + (bg - ag) * t) << 8) | Math.round(ab + (bb - ab) * t);
    }
    /**
     * Multiplies saturation and adds 0.06, adds to value, and keeps the original alpha.
     */
    private int strongerColor(int argb, float satBoost, float valueBoost) {
        float[] hsv = rgbToHsv(rgb(argb));
        hsv[1] = clamp(hsv[1] * satBoost + 0.06f, 0.0f, 1.0f);
        hsv[2] = clamp(hsv[2] + valueBoost, 0.0f, 1.0f);
        return argb(((argb >>> 24) & 0xff), hsvToRgb(hsv[0], hsv[1], hsv[2]));
    }
    /**
     * Upper-case #RRGGBB with the alpha dropped.
     */
    private static String hex(int argb) { return String.format("#%06X", argb & 0x00ffffff); }

    // Usually picks a horizontal edge by which side of the key cap's centre lies, otherwise a vertical one.
    private static int chooseEdge(KeyCap cap, Random random) {
        double centerX = cap.x() + cap.w() * 0.5;
        double centerY = cap.y() + cap.h() * 0.5;
        // The split points 800 and 450 are fixed numbers, not taken from the screen size.
        if (random.nextFloat() < 0.55F) return centerX < 800.0 ? 0 : 1;
        return centerY < 450.0 ? 2 : 3;
    }

    // Point on a cubic Bezier curve through start, two control points and end.
    private static Point cubic(double startX, double startY, double control1X, double control1Y, double control2X, double control2Y, double endX, double endY, float p) {
        return new Point(cubicCoord(startX, control1X, control2X, endX, p), cubicCoord(startY, control1Y, control2Y, endY, p));
    }

    /**
     * Bernstein form: p 0 gives a, p 1 gives d, and p 0.5 gives (a + 3b + 3c + d) / 8.
     */
    private static double cubicCoord(double a, double b, double c, double d, float p) {
        double m = 1.0 - p;
        return m * m * m * a + 3.0 * m * m * p * b + 3.0 * m * p * p * c + p * p * p * d;
    }

    /**
     * Inclusive on every edge, so a w-wide box accepts points from x to x + w.
     */
    private static boolean inside(double mouseX, double mouseY, int x, int y, int w, int h) {
        return mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h;
    }

    private static int clamp(int value, int min, int max) { return Math.max(min, Math.min(max, value)); }
    private static float clamp(float value, float min, float max) { return Math.max(min, Math.min(max, value)); }
    private static float mix(float a, float b, float t) { return a + (b - a) * clamp(t, 0f, 1f); }
    private static double mix(double a, double b, double t) { return a + (b - a) * Math.max(0.0, Math.min(1.0, t)); }
    private static double clampDouble(double value, double min, double max) { return Math.max(min, Math.min(max, value)); }
    /**
     * Clamping first makes inputs outside 0-1 flat at 0 or 1, which is what lets (t - start) /
     * length act as a time window throughout the animations.
     */
    private static float smoothstep(float value) { float x = clamp(value, 0f, 1f); return x * x * (3f - 2f * x); }
    /**
     * Like smoothstep, but with zero first and second derivatives at both ends.
     */
    private static float smootherstep(float value) {
        float x = clamp(value, 0f, 1f);
        return x * x * x * (x * (x * 6f - 15f) + 10f);
    }

    /**
     * GLFW key code to the code names used by KEYBOARD; letters are keyed by their char value,
     * which GLFW uses as the key code for A-Z.
     */
    private static final Map<Integer, String> GLFW_TO_KEYBOARD_CODE = buildGlfwKeyboardCodeMap();

    private static Map<Integer, String> buildGlfwKeyboardCodeMap() {
        Map<Integer, String> map = new HashMap<>();
        map.put(GLFW.GLFW_KEY_ESCAPE, "Escape");
        for (int i = 1; i <= 12; i++) map.put(GLFW.GLFW_KEY_F1 + i - 1, "F" + i);
        map.put(GLFW.GLFW_KEY_GRAVE_ACCENT, "Backquote");
        for (int i = 0; i <= 9; i++) map.put(GLFW.GLFW_KEY_0 + i, "Digit" + i);
        map.put(GLFW.GLFW_KEY_MINUS, "Minus");
        map.put(GLFW.GLFW_KEY_EQUAL, "Equal");
        map.put(GLFW.GLFW_KEY_BACKSPACE, "Backspace");
        map.put(GLFW.GLFW_KEY_TAB, "Tab");
        for (char c = 'A'; c <= 'Z'; c++) map.put((int) c, "Key" + c);
        map.put(GLFW.GLFW_KEY_LEFT_BRACKET, "BracketLeft");
        map.put(GLFW.GLFW_KEY_RIGHT_BRACKET, "BracketRight");
        map.put(GLFW.GLFW_KEY_BACKSLASH, "Backslash");
        map.put(GLFW.GLFW_KEY_CAPS_LOCK, "CapsLock");
        map.put(GLFW.GLFW_KEY_SEMICOLON, "Semicolon");
        map.put(GLFW.GLFW_KEY_APOSTROPHE, "Quote");
        map.put(GLFW.GLFW_KEY_ENTER, "Enter");
        map.put(GLFW.GLFW_KEY_LEFT_SHIFT, "ShiftLeft");
        map.put(GLFW.GLFW_KEY_RIGHT_SHIFT, "ShiftRight");
        map.put(GLFW.GLFW_KEY_COMMA, "Comma");
        map.put(GLFW.GLFW_KEY_PERIOD, "Period");
        map.put(GLFW.GLFW_KEY_SLASH, "Slash");
        map.put(GLFW.GLFW_KEY_LEFT_CONTROL, "ControlLeft");
        map.put(GLFW.GLFW_KEY_LEFT_ALT, "AltLeft");
        map.put(GLFW.GLFW_KEY_SPACE, "Space");
        map.put(GLFW.GLFW_KEY_RIGHT_ALT, "AltRight");
        map.put(GLFW.GLFW_KEY_RIGHT_CONTROL, "ControlRight");
        map.put(GLFW.GLFW_KEY_LEFT, "ArrowLeft");
        map.put(GLFW.GLFW_KEY_UP, "ArrowUp");
        map.put(GLFW.GLFW_KEY_DOWN, "ArrowDown");
        map.put(GLFW.GLFW_KEY_RIGHT, "ArrowRight");
        return map;
    }

    /**
     * Every real key code in KEYBOARD plus ArrowUp and ArrowDown for the stacked entry; gap
     * entries have an empty code and are skipped.
     */
    private static Set<String> knownKeyboardCodes() {
        Set<String> codes = new HashSet<>();
        for (List<KeyDef> row : KEYBOARD) {
            for (KeyDef def : row) {
                if (def.arrowStack()) {
                    codes.add("ArrowUp");
                    codes.add("ArrowDown");
                } else if (def.code() != null && !def.code().isEmpty()) {
                    codes.add(def.code());
                }
            }
        }
        return codes;
    }

    /**
     * Calls the static method_43471 by reflection with the string (empty for null); any failure or
     * return of another type gives null.
     */
    private static class_2561 literalText(String value) {
        try {
            Object result = class_2561.class.getMethod("method_43471", String.class).invoke(null, value == null ? "" : value);
            return result instanceof class_2561 ? (class_2561) result : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Tries getString, then method_10851, then any other no-argument String method; last,
     * toString, unless it is the default class-name-plus-'@' form, which gives an empty string.
     */
    private static String safeText(class_2561 text) {
        if (text == null) return "";
        for (String methodName : new String[] { "getString", "method_10851" }) {
            try {
                Object value = text.getClass().getMethod(methodName).invoke(text);
                if (value != null) return String.valueOf(value);
            } catch (Throwable ignored) {}
        }
        try {
            for (Method method : text.getClass().getMethods()) {
                if (method.getParameterCount() == 0 && method.getReturnType() == String.class && !method.getName().equals("toString")) {
                    method.setAccessible(true);
                    Object value = method.invoke(text);
                    if (value != null) return String.valueOf(value);
                }
            }
        } catch (Throwable ignored) {}
        String fallback = String.valueOf(text);
        return fallback == null || fallback.startsWith(text.getClass().getName() + "@") ? "" : fallback;
    }

    /**
     * One row entry: a key u units wide, a blank gap of gap units with an empty code, or the
     * stacked up and down arrows.
     */
    private record KeyDef(String code, float u, float gap, boolean arrowStack) {
        KeyDef(String code, float u) { this(code, u, 0.0f, false); }
        KeyDef(float gap) { this("", 0.0f, gap, false); }
        static KeyDef stackedArrows() { return new KeyDef("ArrowStack", 1.0f, 0.0f, true); }
    }

    /**
     * Six rows with widths in key units; the widest rows total 15 units. The function row
     * separates groups of four with quarter-unit gaps, and the bottom row puts a 0.75-unit gap
     * before the arrows. Drawn codes, sizing, hit tests and animations all walk this list.
     */
    private static final List<List<KeyDef>> KEYBOARD = List.of(
            List.of(new KeyDef("Escape", 1), new KeyDef(0.5f), new KeyDef("F1", 1), new KeyDef("F2", 1), new KeyDef("F3", 1), new KeyDef("F4", 1), new KeyDef(0.25f), new KeyDef("F5", 1), new KeyDef("F6", 1), new KeyDef("F7", 1), new KeyDef("F8", 1), new KeyDef(0.25f), new KeyDef("F9", 1), new KeyDef("F10", 1), new KeyDef("F11", 1), new KeyDef("F12", 1)),
            List.of(new KeyDef("Backquote", 1), new KeyDef("Digit1", 1), new KeyDef("Digit2", 1), new KeyDef("Digit3", 1), new KeyDef("Digit4", 1), new KeyDef("Digit5", 1), new KeyDef("Digit6", 1), new KeyDef("Digit7", 1), new KeyDef("Digit8", 1), new KeyDef("Digit9", 1), new KeyDef("Digit0", 1), new KeyDef("Minus", 1), new KeyDef("Equal", 1), new KeyDef("Backspace", 2)),
            List.of(new KeyDef("Tab", 1.5f), new KeyDef("KeyQ", 1), new KeyDef("KeyW", 1), new KeyDef("KeyE", 1), new KeyDef("KeyR", 1), new KeyDef("KeyT", 1), new KeyDef("KeyY", 1), new KeyDef("KeyU", 1), new KeyDef("KeyI", 1), new KeyDef("KeyO", 1), new KeyDef("KeyP", 1), new KeyDef("BracketLeft", 1), new KeyDef("BracketRight", 1), new KeyDef("Backslash", 1.5f)),
            List.of(new KeyDef("CapsLock", 1.75f), new KeyDef("KeyA", 1), new KeyDef("KeyS", 1), new KeyDef("KeyD", 1), new KeyDef("KeyF", 1), new KeyDef("KeyG", 1), new KeyDef("KeyH", 1), new KeyDef("KeyJ", 1), new KeyDef("KeyK", 1), new KeyDef("KeyL", 1), new KeyDef("Semicolon", 1), new KeyDef("Quote", 1), new KeyDef("Enter", 2.25f)),
            List.of(new KeyDef("ShiftLeft", 2.25f), new KeyDef("KeyZ", 1), new KeyDef("KeyX", 1), new KeyDef("KeyC", 1), new KeyDef("KeyV", 1), new KeyDef("KeyB", 1), new KeyDef("KeyN", 1), new KeyDef("KeyM", 1), new KeyDef("Comma", 1), new KeyDef("Period", 1), new KeyDef("Slash", 1), new KeyDef("ShiftRight", 2.75f)),
            List.of(new KeyDef("ControlLeft", 1.25f), new KeyDef("AltLeft", 1.25f), new KeyDef("Space", 6.25f), new KeyDef("AltRight", 1.25f), new KeyDef("ControlRight", 1.25f), new KeyDef(0.75f), new KeyDef("ArrowLeft", 1), KeyDef.stackedArrows(), new KeyDef("ArrowRight", 1))
    );


    /**
     * Every colour in ARGB form. make derives them all from a background and an accent: light
     * palettes get dark text and lighter panels, dark ones light text and darker panels, and
     * borders and dividers are the accent at different alphas.
     */
    record Palette(int text, int textSoft, int muted, int panel, int panelDark, int panelGlass, int border, int borderHover, int accentBorder, int accentBorderSoft, int accentDivider,
                   int button, int buttonHover, int key, int keyHover, int keyUsed, int keyBoundCount, int tooltipBorder, int previewText, int shadowText,
                   int bgMain, int bgAccentA, int bgAccentB, int bgWash, int glow) {
        static Palette dark(int accent) { return make(0x06070B, accent, false); }
        static Palette light(int accent) { return make(0xEEF2F7, accent, true); }
        /**
         * Light text rules apply when the background's luminance is above 0.56.
         */
        static Palette custom(int bg, int accent) { return make(bg & 0x00ffffff, accent, luminance(bg) > 0.56f); }
        static Palette make(int bg, int accent, boolean light) {
            bg &= 0x00ffffff; accent &= 0x00ffffff;
            int text = light ? 0x172034 : 0xF8FAFF;
            int textSoft = light ? 0x22314A : 0xE3EBF7;
            int muted = light ? 0x5B6F91 : 0xA9B7CE;
            int panel = light ? mixRgb(bg, 0xffffff, 0.36f) : mixRgb(bg, 0xffffff, 0.13f);
            int panelDark = light ? mixRgb(bg, 0xffffff, 0.52f) : mixRgb(bg, 0x000000, 0.22f);
            int panelGlass = light ? mixRgb(bg, 0xffffff, 0.26f) : mixRgb(bg, 0xffffff, 0.10f);
            int button = light ? mixRgb(bg, 0xffffff, 0.30f) : mixRgb(bg, 0xffffff, 0.08f);
            int buttonHover = light ? mixRgb(button, 0xffffff, 0.12f) : mixRgb(button, 0xffffff, 0.18f);
            int key = light ? mixRgb(bg, 0xffffff, 0.22f) : mixRgb(bg, 0xffffff, 0.08f);
            int keyHover = light ? mixRgb(key, 0xffffff, 0.14f) : mixRgb(key, 0xffffff, 0.18f);
            int keyUsed = light ? mixRgb(key, accent, 0.22f) : mixRgb(key, accent, 0.30f);
            int border = accent;
            int borderSoft = accent;
            int divider = accent;
            int glow = mixRgb(bg, light ? 0x000000 : 0xffffff, 0.14f);
            int mainBg = mixRgb(bg, accent, 0.10f);
            return new Palette(argb(255, text), argb(240, textSoft), argb(176, muted), argb(light ? 216 : 198, panel), argb(light ? 244 : 238, panelDark), argb(light ? 210 : 164, panelGlass),
                    argb(255, border), argb(255, border), argb(255, border), argb(216, borderSoft), argb(255, divider),
                    argb(light ? 98 : 54, button), argb(light ? 144 : 104, buttonHover), argb(255, key), argb(255, keyHover), argb(255, keyUsed), argb(255, accent), argb(240, accent),
                    argb(216, text), light ? 0x90FFFFFF : 0xAA000000,
                    argb(255, bg), argb(24, bg), argb(20, bg), argb(48, mainBg), argb(114, glow));
        }
        /**
         * Channels on 0-1 weighted towards green, with no gamma step: white gives 1.0 and pure
         * green 0.7152.
         */
        static float luminance(int color) { float r=((color>>16)&255)/255f,g=((color>>8)&255)/255f,b=(color&255)/255f; return 0.2126f*r+0.7152f*g+0.0722f*b; }
    }

    /**
     * One binding as shown: readable action name, id, source label, key text, keyboard code,
     * whether it belongs on the special list, and whether it is unbound.
     */
    record BindInfo(String actionName, String actionId, String source, String displayKey, String code, boolean special, boolean unbound) {
        /**
         * A bind is special when its code is not a drawn key, when its text looks like a
         * combination, scroll or mouse binding, or when its raw key starts with "key.mouse.".
         */
        static BindInfo from(class_304 binding, Set<String> codes) {
            String actionId = binding.method_1431();
            String actionName = friendlyActionName(safeText(literalText(actionId)), actionId);
            String key = safeText(binding.method_16007());
            String rawKey = binding.method_1428();
            // Unbound is detected from the display text "Not Bound" in any case, or from "unknown"
            // in the raw key.
            boolean unbound = key.equalsIgnoreCase("Not Bound") || rawKey.contains("unknown") || rawKey.contains("unknown_key");
            String code = codeFromTranslation(rawKey, key);
            boolean known = codes.contains(code);
            boolean combo = looksLikeCombo(key, rawKey);
            boolean special = !known || combo || rawKey.toLowerCase(Locale.ROOT).startsWith("key.mouse.");
            return new BindInfo(actionName, actionId, KeybindOverlayV4Polish.resolveSource(actionId), key, code, special, unbound);
        }

        /**
         * Uses the translated text unless it is blank or equal to the id. Values ending in
         * .forward, .back, .left or .right get movement names, key.hotbar.N gives "Hotbar Slot N",
         * and anything else loses "key." and "bind.", splits on dots, spaces and underscores and
         * is title-cased: "key.swap_hands" becomes "Swap Hands".
         */
        private static String friendlyActionName(String translated, String actionId) {
            String value = translated == null || translated.isBlank() || translated.equals(actionId) ? actionId : translated;
            if (value == null) return "";
            String lower = value.toLowerCase(Locale.ROOT);
            if (lower.equals("key.forward") || lower.endsWith(".forward")) return "Walk Forward";
            if (lower.equals("key.back") || lower.endsWith(".back")) return "Walk Back";
            if (lower.equals("key.left") || lower.endsWith(".left")) return "Strafe Left";
            if (lower.equals("key.right") || lower.endsWith(".right")) return "Strafe Right";
            Matcher hotbar = Pattern.compile("key\\.hotbar\\.(\\d)", Pattern.CASE_INSENSITIVE).matcher(value);
            if (hotbar.find()) return "Hotbar Slot " + hotbar.group(1);
            String cleaned = value.replace("key.", "").replace("bind.", "").replace('_', ' ');
            String[] parts = cleaned.split("[. ]+");
            StringBuilder builder = new StringBuilder();
            for (String part : parts) {
                if (part.isBlank()) continue;
                if (!builder.isEmpty()) builder.append(' ');
                builder.append(Character.toUpperCase(part.charAt(0))).append(part.length() > 1 ? part.substring(1) : "");
            }
            return builder.isEmpty() ? value : builder.toString();
        }

        /**
         * True when the combined key and raw text contains '+', "scroll" or "mouse", ignoring
         * case.
         */
        private static boolean looksLikeCombo(String key, String raw) {
            String text = ((key == null ? "" : key) + " " + (raw == null ? "" : raw)).toLowerCase(Locale.ROOT);
            return text.contains("+") || text.contains("scroll") || text.contains("mouse");
        }

        /**
         * Label from a substring of the id; otherwise the capitalised segment after the first dot
         * ("foo.bar.x" gives "Bar"), or "Mod".
         */
        private static String guessSource(String id) {
            String normalized = id == null ? "" : id.toLowerCase(Locale.ROOT);
            if (normalized.contains("keybind_overlay_helper")) return "Keybind Overlay";
            if (normalized.contains("litematica")) return "Litematica";
            if (normalized.contains("malilib")) return "MaLiLib";
            if (normalized.contains("tweakeroo")) return "Tweakeroo";
            if (normalized.contains("sodium")) return "Sodium";
            if (normalized.contains("replay")) return "Replay";
            if (normalized.contains("iris")) return "Iris";
            if (normalized.contains("minecraft") || normalized.startsWith("key.")) return "Minecraft";
            int dot = normalized.indexOf('.');
            if (dot > 0 && dot + 1 < id.length()) {
                String after = id.substring(dot + 1);
                int second = after.indexOf('.');
                if (second > 0) after = after.substring(0, second);
                return after.isBlank() ? "Mod" : Character.toUpperCase(after.charAt(0)) + after.substring(1);
            }
            return "Mod";
        }
    }

    /**
     * Prefers the raw key: the token after "key.keyboard.", cut at a space, comma, semicolon or
     * bracket, goes through keyboardCode, so "key.keyboard.left.shift" gives ShiftLeft. Without
     * that prefix the display text, or the raw text if the display is blank, is matched instead.
     */
    private static String codeFromTranslation(String raw, String display) {
        String value = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
        int index = value.indexOf("key.keyboard.");
        if (index >= 0) {
            String token = value.substring(index + "key.keyboard.".length()).replace('}', ' ').replace(']', ' ').replace('\'', ' ').replace('"', ' ').trim();
            token = token.split("[ ,;)]")[0];
            return keyboardCode(token);
        }
        return codeFromDisplay(display == null || display.isBlank() ? raw : display);
    }

    /**
     * Single letters and digits map directly and dashes count as dots; F-keys such as "f5" pass
     * through upper-cased; any other token is tried as display text, and unknown tokens come back
     * upper-cased.
     */
    private static String keyboardCode(String token) {
        String value = token.replace('-', '.').toLowerCase(Locale.ROOT);
        if (value.length() == 1) {
            char c = value.charAt(0);
            if (c >= 'a' && c <= 'z') return "Key" + Character.toUpperCase(c);
            if (c >= '0' && c <= '9') return "Digit" + c;
        }
        return switch (value) {
            case "escape" -> "Escape";
            case "space" -> "Space";
            case "tab" -> "Tab";
            case "enter" -> "Enter";
            case "backspace" -> "Backspace";
            case "left.shift" -> "ShiftLeft";
            case "right.shift" -> "ShiftRight";
            case "left.control" -> "ControlLeft";
            case "right.control" -> "ControlRight";
            case "left.alt" -> "AltLeft";
            case "right.alt" -> "AltRight";
            case "caps.lock" -> "CapsLock";
            case "grave.accent", "grave" -> "Backquote";
            case "minus" -> "Minus";
            case "equal" -> "Equal";
            case "left.bracket" -> "BracketLeft";
            case "right.bracket" -> "BracketRight";
            case "backslash" -> "Backslash";
            case "semicolon" -> "Semicolon";
            case "apostrophe" -> "Quote";
            case "comma" -> "Comma";
            case "period" -> "Period";
            case "slash" -> "Slash";
            case "up" -> "ArrowUp";
            case "down" -> "ArrowDown";
            case "left" -> "ArrowLeft";
            case "right" -> "ArrowRight";
            default -> value.matches("f[0-9]{1,2}") ? value.toUpperCase(Locale.ROOT) : codeFromDisplay(value);
        };
    }

    /**
     * Trims and upper-cases, then maps single characters, common key names and arrow glyphs;
     * unknown names are returned upper-cased.
     */
    private static String codeFromDisplay(String raw) {
        if (raw == null) return "";
        String display = raw.trim().toUpperCase(Locale.ROOT);
        if (display.length() == 1) {
            char c = display.charAt(0);
            if (c >= 'A' && c <= 'Z') return "Key" + c;
            if (c >= '0' && c <= '9') return "Digit" + c;
        }
        return switch (display) {
            case "ESC", "ESCAPE" -> "Escape";
            case "SPACE", "SPACEBAR" -> "Space";
            case "TAB" -> "Tab";
            case "ENTER", "RETURN" -> "Enter";
            case "BACK", "BACKSPACE" -> "Backspace";
            case "SHIFT", "LEFT SHIFT" -> "ShiftLeft";
            case "RIGHT SHIFT" -> "ShiftRight";
            case "CTRL", "CONTROL", "LEFT CONTROL", "LEFT CTRL" -> "ControlLeft";
            case "RIGHT CONTROL", "RIGHT CTRL" -> "ControlRight";
            case "ALT", "LEFT ALT" -> "AltLeft";
            case "RIGHT ALT" -> "AltRight";
            case "CAPS", "CAPS LOCK" -> "CapsLock";
            case "`", "GRAVE" -> "Backquote";
            case "-" -> "Minus";
            case "=" -> "Equal";
            case "[" -> "BracketLeft";
            case "]" -> "BracketRight";
            case "\\" -> "Backslash";
            case ";" -> "Semicolon";
            case "'" -> "Quote";
            case "," -> "Comma";
            case "." -> "Period";
            case "/" -> "Slash";
            case "↑", "UP", "ARROW UP" -> "ArrowUp";
            case "↓", "DOWN", "ARROW DOWN" -> "ArrowDown";
            case "←", "LEFT", "ARROW LEFT" -> "ArrowLeft";
            case "→", "RIGHT", "ARROW RIGHT" -> "ArrowRight";
            default -> display;
        };
    }

    /**
     * Maps common action ids, exact or by suffix, to a keyboard code; key.hotbar.N gives DigitN
     * and anything else an empty string.
     */
    private static String defaultCodeForAction(String actionId) {
        String lower = actionId == null ? "" : actionId.toLowerCase(Locale.ROOT);
        if (lower.equals("key.forward") || lower.endsWith(".forward")) return "KeyW";
        if (lower.equals("key.back") || lower.endsWith(".back")) return "KeyS";
        if (lower.equals("key.left") || lower.endsWith(".left")) return "KeyA";
        if (lower.equals("key.right") || lower.endsWith(".right")) return "KeyD";
        if (lower.equals("key.jump") || lower.endsWith(".jump")) return "Space";
        if (lower.equals("key.sneak") || lower.endsWith(".sneak")) return "ShiftLeft";
        if (lower.equals("key.sprint") || lower.endsWith(".sprint")) return "ControlLeft";
        if (lower.equals("key.inventory") || lower.endsWith(".inventory")) return "KeyE";
        if (lower.equals("key.drop") || lower.endsWith(".drop")) return "KeyQ";
        if (lower.equals("key.swapoffhand") || lower.endsWith(".swapoffhand")) return "KeyF";
        if (lower.equals("key.chat") || lower.endsWith(".chat")) return "KeyT";
        if (lower.equals("key.command") || lower.endsWith(".command")) return "Slash";
        if (lower.equals("key.toggleperspective") || lower.endsWith(".toggleperspective")) return "F5";
        if (lower.equals("key.debug") || lower.endsWith(".debug")) return "F3";
        Matcher hotbar = Pattern.compile("key\\.hotbar\\.(\\d)", Pattern.CASE_INSENSITIVE).matcher(lower);
        if (hotbar.find()) return "Digit" + hotbar.group(1);
        return "";
    }

    /**
     * Delegates unchanged. This has the same effect as drawNormalScreenDirect.
     */
    private void drawNormalScreen(class_332 context, int mouseX, int mouseY, int yOffset, float alpha) {
        drawNormalScreen$original(context, mouseX, mouseY, yOffset, alpha);
    }

    // Accessors used by the helper classes that render and drive this screen.
    final float scale() { return scale; }

    final Palette palette() { return palette; }

    final class_327 screenTextRenderer() { return textRenderer(); }

    final void drawNormalScreenDirect(class_332 context, int mouseX, int mouseY, int yOffset, float alpha) {
        drawNormalScreen$original(context, mouseX, mouseY, yOffset, alpha);
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        KeybindOverlayStability.renderFrame(this, context, mouseX, mouseY, delta);
    }

    protected void method_25426() {
        KeybindOverlayStability.handleScreenInit(this);
    }

    /**
     * The drawing primitives from here on forward to KeybindOverlayRenderHooks.
     */
    private void drawPanel(class_332 context, int x, int y, int width, int height, int fillColor, int borderColor, int radius) {
        KeybindOverlayRenderHooks.drawPanelRequired(this, context, x, y, width, height, fillColor, borderColor, radius);
    }

    private void drawRotatedRoundedPolygonRect(class_332 context, double centerX, double centerY, double width, double height, double radius,
            int fillColor, int borderColor, float borderWidth, double angle) {
        KeybindOverlayRenderHooks.drawRotatedRoundedRectRequired(this, context, centerX, centerY, width, height, radius, fillColor, borderColor, borderWidth, angle);
    }

    private void fill(class_332 context, int x, int y, int width, int height, int color) {
        KeybindOverlayRenderHooks.drawFillRequired(context, x, y, width, height, color);
    }

    private void drawRotatedLine(class_332 context, double x, double y, double length, double angle, int color, float thickness) {
        KeybindOverlayRenderHooks.drawRotatedLineRequired(context, x, y, length, angle, color, thickness);
    }

    private void drawPolygon(class_332 context, List points, int color) {
        KeybindOverlayRenderHooks.drawPolygonListRequired(context, points, color);
    }

    private void drawPolygon(class_332 context, double[] xs, double[] ys, int count, int color) {
        KeybindOverlayRenderHooks.drawPolygonArrayRequired(context, xs, ys, count, color);
    }

    private void drawPolyline(class_332 context, List points, boolean closed, int color, float thickness) {
        KeybindOverlayRenderHooks.drawPolylineListRequired(context, points, closed, color, thickness);
    }

    private void drawPolyline(class_332 context, double[] xs, double[] ys, int count, boolean closed, int color, float thickness) {
        KeybindOverlayRenderHooks.drawPolylineArrayRequired(context, xs, ys, count, closed, color, thickness);
    }

    private void drawSettingsMenus(class_332 context, int mouseX, int mouseY) {
        KeybindOverlayUiTweaks.drawSettingsMenus(this, context, mouseX, mouseY);
    }

    private boolean handleSettingsMenusClick(double mouseX, double mouseY) {
        return KeybindOverlayUiTweaks.handleSettingsClick(this, mouseX, mouseY);
    }

    private void updateRoundingFromMouse(double mouseX) {
        KeybindOverlayUiTweaks.updateRounding(this, mouseX);
    }

    private void updateColorPickerFromMouse(double mouseX, double mouseY, int x, int y, int part) {
        KeybindOverlayUiTweaks.updateColorPicker(this, mouseX, mouseY, x, y, part);
    }

    private void updateHoveredKey(int mouseX, int mouseY, int yOffset) {
        KeybindOverlayUiTweaks.updateHoveredKey(this, mouseX, mouseY, yOffset);
    }

    /**
     * These input overrides forward to helper classes, which receive this screen and the event.
     */
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        return KeybindOverlayUiTweaks.handleMouseScrolled(this, mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    private void drawKeyboard(class_332 context, int mouseX, int mouseY, int yOffset, float alpha) {
        KeybindOverlayQol.drawKeyboardCanonical(this, context, mouseX, mouseY, yOffset, alpha);
    }

    public boolean method_25404(class_11908 event) {
        return KeybindOverlayQol.handleKeyEvent(this, event);
    }

    public boolean method_25400(class_11905 event) {
        return KeybindOverlayQol.handleCharacterEvent(this, event);
    }

    public boolean method_25403(class_11909 event, double deltaX, double deltaY) {
        return KeybindOverlayQol.handleMouseDragged(this, event, deltaX, deltaY);
    }

    public boolean method_25406(class_11909 event) {
        return KeybindOverlayQol.handleMouseRelease(this, event);
    }

    public boolean method_25402(class_11909 event, boolean doubleClick) {
        return KeybindOverlayV4Safe.dispatchMouseClick(this, event, doubleClick);
    }

    /**
     * Public close entry; method_25419 routes here.
     */
    public void requestAnimatedClose() {
        KeybindOverlayV4Polish.requestAnimatedClose(this);
    }

    private void updatePalette() {
        KeybindOverlayV4Polish.updatePalette(this);
    }

    public void method_25393() {
        KeybindOverlayStability.tickOverlay(this);
    }

    /**
     * Labels for one layout keyed by code; codes missing from the map fall back to QWERTY labels,
     * which is why QWERTY is an empty map.
     */
    private record Layout(String name, Map<String, String> labels) {
        String labelFor(String code) { return labels.getOrDefault(code, qwertyLabel(code)); }
        static Layout qwerty() { return new Layout("QWERTY", Map.of()); }
        static Layout dvorak() {
            return new Layout("Dvorak", Map.ofEntries(
                    Map.entry("KeyQ", "'"), Map.entry("KeyW", ","), Map.entry("KeyE", "."), Map.entry("KeyR", "P"), Map.entry("KeyT", "Y"), Map.entry("KeyY", "F"), Map.entry("KeyU", "G"), Map.entry("KeyI", "C"), Map.entry("KeyO", "R"), Map.entry("KeyP", "L"),
                    Map.entry("KeyA", "A"), Map.entry("KeyS", "O"), Map.entry("KeyD", "E"), Map.entry("KeyF", "U"), Map.entry("KeyG", "I"), Map.entry("KeyH", "D"), Map.entry("KeyJ", "H"), Map.entry("KeyK", "T"), Map.entry("KeyL", "N"), Map.entry("KeyZ", ";"),
                    Map.entry("KeyX", "Q"), Map.entry("KeyC", "J"), Map.entry("KeyV", "K"), Map.entry("KeyB", "X"), Map.entry("KeyN", "B"), Map.entry("KeyM", "M"), Map.entry("Minus", "["), Map.entry("Equal", "]"), Map.entry("BracketLeft", "/"),
                    Map.entry("BracketRight", "="), Map.entry("Semicolon", "S"), Map.entry("Quote", "-"), Map.entry("Comma", "W"), Map.entry("Period", "V"), Map.entry("Slash", "Z")));
        }
        static Layout colemak() {
            return new Layout("Colemak", Map.ofEntries(
                    Map.entry("KeyQ", "Q"), Map.entry("KeyW", "W"), Map.entry("KeyE", "F"), Map.entry("KeyR", "P"), Map.entry("KeyT", "G"), Map.entry("KeyY", "J"), Map.entry("KeyU", "L"), Map.entry("KeyI", "U"), Map.entry("KeyO", "Y"), Map.entry("KeyP", ";"),
                    Map.entry("KeyA", "A"), Map.entry("KeyS", "R"), Map.entry("KeyD", "S"), Map.entry("KeyF", "T"), Map.entry("KeyG", "D"), Map.entry("KeyH", "H"), Map.entry("KeyJ", "N"), Map.entry("KeyK", "E"), Map.entry("KeyL", "I"), Map.entry("Semicolon", "O"),
                    Map.entry("KeyZ", "Z"), Map.entry("KeyX", "X"), Map.entry("KeyC", "C"), Map.entry("KeyV", "V"), Map.entry("KeyB", "B"), Map.entry("KeyN", "K"), Map.entry("KeyM", "M")));
        }
        /**
         * Strips the Key and Digit prefixes ("KeyW" gives "W", "Digit7" gives "7"), shortens
         * modifier and symbol names, uses glyphs for arrows, and returns other codes unchanged,
         * such as "F5" or "Space".
         */
        private static String qwertyLabel(String code) {
            if (code.startsWith("Key")) return code.substring(3);
            if (code.startsWith("Digit")) return code.substring(5);
            return switch (code) {
                case "Escape" -> "Esc"; case "CapsLock" -> "Caps"; case "ShiftLeft", "ShiftRight" -> "Shift"; case "ControlLeft", "ControlRight" -> "Ctrl";
                case "AltLeft", "AltRight" -> "Alt"; case "Backspace" -> "Back"; case "Backquote" -> "`"; case "Minus" -> "-"; case "Equal" -> "=";
                case "BracketLeft" -> "["; case "BracketRight" -> "]"; case "Backslash" -> "\\"; case "Semicolon" -> ";"; case "Quote" -> "'"; case "Comma" -> ",";
                case "Period" -> "."; case "Slash" -> "/"; case "ArrowUp" -> "↑"; case "ArrowDown" -> "↓"; case "ArrowLeft" -> "←"; case "ArrowRight" -> "→"; default -> code;
            };
        }
    }
}
