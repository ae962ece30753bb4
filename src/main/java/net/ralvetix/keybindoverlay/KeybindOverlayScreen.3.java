package net.ralvetix.keybindoverlay;

import java.util.List;
import java.util.Locale;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

import org.lwjgl.glfw.GLFW;

public class KeybindOverlayScreen extends class_437 {
	private final List<Layout> layouts = List.of(Layout.qwerty(), Layout.dvorak(), Layout.colemak());
	private int layoutIndex = 0;
	private boolean themeSubmenuOpen;
	private boolean hexSubmenuOpen;

	/**
	 * 0 is none, 1 is the accent colour, 2 is the theme colour.
	 */
	private int hexEditingTarget;
	private int hexSelectedDigit;
	/**
	 * -1 means no RGB channel is being typed.
	 */
	private int rgbEditingChannel = -1;
	private String rgbEditDraft = "";
	private boolean colorPickerDragging;
	/**
	 * 1 is the saturation/value square, 2 is the hue slider, 0 is none.
	 */
	private int colorPickerDragPart;

	private String accentHexDraft = "#7E8FFF";
	private String themeHexDraft = "#151A24";

	private boolean roundedEdges = true;
	private float roundingAmount = 1.35f;
	private boolean roundingSliderDragging;
	/**
	 * 0 is Dark, 1 is Light, 2 is Custom, matching the preset buttons.
	 */
	private int themeMode = 0;
	private int customAccentColor = 0x7E8FFF;
	private int customThemeColor = 0x151A24;
	private Palette palette = Palette.dark(0x7E8FFF);

	private void drawRoundingSlider(class_332 context, int x, int y, int width, int mouseX, int mouseY) {
		drawText(context, "Rounding", x, y, palette.muted, false);
		int sliderY = y + 18;
		int sliderX = x + 3;
		int sliderWidth = Math.max(20, width - 6);
		// Maps roundingAmount from 0.75..2.0 onto 0..1. The default 1.35 gives t = 0.48, and with
		// a 116 px track the handle sits 56 px from the left end.
		float t = clamp((roundingAmount - 0.75f) / 1.25f, 0f, 1f);
		int handleX = sliderX + Math.round(t * sliderWidth);
		boolean hovered = inside(mouseX, mouseY, sliderX - 3, sliderY - 7, sliderWidth + 6, 14);
		fill(context, sliderX, sliderY, sliderWidth, 2, palette.border);
		drawPanel(context, handleX - 4, sliderY - 5, 8, 12, hovered || roundingSliderDragging ? palette.keyBoundCount : palette.accentBorder, palette.accentBorder, 4);
	}

	private void v55$updateRoundingFromMouseLegacy(double mouseX) {
		int x = 18;
		int y = 50;
		int width = 150;
		int padding = 14;
		int sliderX = x + padding + 3;
		int sliderWidth = Math.max(20, width - padding * 2 - 6);
		// This is the inverse of the handle mapping. The constants repeat the settings panel
		// layout: sliderX = 18 + 14 + 3 = 35 and sliderWidth = 150 - 28 - 6 = 116. So mouseX 93
		// gives 0.75 + 0.5 * 1.25 = 1.375. These constants must move if the panel moves.
		roundingAmount = 0.75f + clamp((float) ((mouseX - sliderX) / Math.max(1.0, sliderWidth)), 0f, 1f) * 1.25f;
		buildIntroMorphs();
		savePersistentSettings();
	}

	private void drawThemeSubmenu(class_332 context, int mouseX, int mouseY, int x, int y) {
		int width = 232;
		int height = 164;
		drawPanel(context, x, y, width, height, palette.panelDark, palette.accentBorder, 10);
		drawText(context, "Theme", x + 11, y + 11, palette.text, true);

		drawText(context, "Accent color", x + 11, y + 31, palette.muted, false);
		int accentSwatchX = x + 11;
		int accentSwatchY = y + 46;
		boolean hoverAccent = inside(mouseX, mouseY, accentSwatchX, accentSwatchY, 50, 25);
		// The inline field shows as editing only while the picker is closed.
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
		drawButton(context, x + 11, presetY, 62, 20, "Dark", themeMode == 0 || inside(mouseX, mouseY, x + 11, presetY, 62, 20), 1.0f);
		drawButton(context, x + 84, presetY, 62, 20, "Light", themeMode == 1 || inside(mouseX, mouseY, x + 84, presetY, 62, 20), 1.0f);
		drawButton(context, x + 157, presetY, 64, 20, "Custom", themeMode == 2 || inside(mouseX, mouseY, x + 157, presetY, 64, 20), 1.0f);

		if (hexSubmenuOpen) drawHexSubmenu(context, mouseX, mouseY, x + width + 10, y);
	}

	private void drawHexInlineField(class_332 context, int x, int y, int width, int height, String hex, boolean editing) {
		KeybindOverlayQol.drawHexInlineField(this, context, x, y, width, height, hex, editing);
	}

	private void drawHexSubmenu(class_332 context, int mouseX, int mouseY, int x, int y) {
		int width = 214;
		int height = 172;
		drawPanel(context, x, y, width, height, palette.panelDark, palette.accentBorder, 10);
		String targetName = KeybindOverlayQol.colorEditorTitle(this);
		drawText(context, targetName, x + 10, y + 10, palette.text, true);

		int color = activeColor();
		float[] hsv = KeybindOverlayUiTweaks.pickerHsv(this, color);
		int svX = x + 10;
		int svY = y + 30;
		int svW = 128;
		int svH = 96;
		drawSaturationValueSquare(context, svX, svY, svW, svH, hsv[0]);
		// Uses size - 1 so saturation 1 lands on the last column, not one past the square. Value
		// is inverted, so bright colours are at the top.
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

	private void drawRgbFields(class_332 context, int x, int y, int color) {
		int row = y + 137;
		drawText(context, "R", x + 10, row + 8, palette.muted, false);
		drawRgbField(context, x + 21, row, 41, 24, 0, (color >> 16) & 0xFF);
		drawText(context, "G", x + 68, row + 8, palette.muted, false);
		drawRgbField(context, x + 79, row, 41, 24, 1, (color >> 8) & 0xFF);
		drawText(context, "B", x + 126, row + 8, palette.muted, false);
		drawRgbField(context, x + 137, row, 41, 24, 2, color & 0xFF);
	}

	private void drawRgbField(class_332 context, int x, int y, int width, int height, int channel, int value) {
		boolean editing = hexSubmenuOpen && rgbEditingChannel == channel;
		drawPanel(context, x, y, width, height, editing ? palette.buttonHover : palette.button, editing ? palette.accentBorder : palette.border, 8);
		// An empty draft shows the channel's actual value instead.
		String text = editing && rgbEditDraft.length() > 0 ? rgbEditDraft : String.valueOf(value);
		drawCentered(context, text, x, y + 8, width, palette.textSoft, false);
		if (editing) {
			// Places the caret just past the centred text.
			int caretX = x + (width + textWidth(text)) / 2 + 2;
			fill(context, caretX, y + 6, 1, height - 11, palette.keyBoundCount);
		}
	}

	private boolean v55$handleSettingsMenusClickLegacy(double mouseX, double mouseY) {
		int x = 18;
		int y = 50;
		int width = 150;
		// The panel is taller only while the rounding slider row is shown.
		int height = roundedEdges ? 176 : 136;
		int padding = 14;
		int rowH = 25;
		int gap = 10;
		int rowY = y + 32;
		// The theme submenu sits outside this panel, to its right, so it is hit-tested before the
		// bounds check below. Otherwise the check would reject every submenu click.
		if (themeSubmenuOpen && handleThemeSubmenuClick(mouseX, mouseY, x + width + 10, y)) return true;
		if (!inside(mouseX, mouseY, x, y, width, height)) return false;
		if (inside(mouseX, mouseY, x + padding, rowY, width - padding * 2, rowH)) {
			// Closing the theme submenu also closes the picker and clears the edit target, so no
			// inline edit outlives it.
			themeSubmenuOpen = !themeSubmenuOpen;
			if (!themeSubmenuOpen) {
				hexSubmenuOpen = false;
				hexEditingTarget = 0;
			}
			return true;
		}
		if (inside(mouseX, mouseY, x + padding, rowY + rowH + gap, width - padding * 2, rowH)) {
			// Cycles through the layouts and wraps from the last back to 0.
			layoutIndex = (layoutIndex + 1) % layouts.size();
			savePersistentSettings();
			return true;
		}
		int roundingRowY = rowY + (rowH + gap) * 2;
		if (inside(mouseX, mouseY, x + padding, roundingRowY, width - padding * 2, rowH)) {
			roundedEdges = !roundedEdges;
			roundingSliderDragging = false;
			buildIntroMorphs();
			savePersistentSettings();
			return true;
		}
		// The slider hit row starts 8 px below the rounding toggle row and is 26 px tall.
		if (roundedEdges && inside(mouseX, mouseY, x + padding, roundingRowY + rowH + 8, width - padding * 2, 26)) {
			roundingSliderDragging = true;
			updateRoundingFromMouse(mouseX);
			return true;
		}
		// Any click inside the panel is consumed, even when it misses every control.
		return true;
	}

	private boolean handleThemeSubmenuClick(double mouseX, double mouseY, int x, int y) {
		// The hex picker is drawn at the theme submenu's x + 232 + 10. That must match
		// drawThemeSubmenu's width and its offset for the picker.
		if (hexSubmenuOpen && handleHexSubmenuClick(mouseX, mouseY, x + 232 + 10, y)) return true;
		if (!inside(mouseX, mouseY, x, y, 232, 164)) return false;
		if (inside(mouseX, mouseY, x + 11, y + 46, 50, 25)) {
			openHexSubmenu(1);
			return true;
		}
		// x + 70 equals the swatch x + 11 plus the 59 px gap used when drawing.
		if (inside(mouseX, mouseY, x + 70, y + 46, 95, 25)) {
			startInlineHexEdit(1, mouseX, x + 70);
			return true;
		}
		// Editing the theme colour switches to custom mode. Editing the accent colour does not.
		if (inside(mouseX, mouseY, x + 11, y + 95, 50, 25)) {
			openHexSubmenu(2);
			themeMode = 2;
			return true;
		}
		if (inside(mouseX, mouseY, x + 70, y + 95, 95, 25)) {
			startInlineHexEdit(2, mouseX, x + 70);
			themeMode = 2;
			return true;
		}
		int presetY = y + 134;
		if (inside(mouseX, mouseY, x + 11, presetY, 62, 20)) {
			themeMode = 0;
			closeColorEditing();
			savePersistentSettings();
			return true;
		}
		if (inside(mouseX, mouseY, x + 84, presetY, 62, 20)) {
			themeMode = 1;
			closeColorEditing();
			savePersistentSettings();
			return true;
		}
		if (inside(mouseX, mouseY, x + 157, presetY, 64, 20)) {
			themeMode = 2;
			closeColorEditing();
			savePersistentSettings();
			return true;
		}
		return true;
	}

	private void openHexSubmenu(int target) {
		KeybindOverlayQol.onOpenColorPicker(this, target);
		hexSubmenuOpen = true;
		hexEditingTarget = target;
		hexSelectedDigit = 0;
		rgbEditingChannel = -1;
		rgbEditDraft = "";
		// The hex draft is reset from the stored colour each time the picker opens.
		String value = hex(target == 1 ? customAccentColor : customThemeColor);
		if (target == 1) accentHexDraft = value;
		else themeHexDraft = value;
	}

	private void startInlineHexEdit(int target, double mouseX, int fieldX) {
		KeybindOverlayQol.beginInlineHexEdit(this, target, mouseX, fieldX);
	}

	private boolean handleClipboardShortcut(int keyCode, int modifiers) {
		// Without Control the key returns false so other handlers still see it.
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

	private void pasteHexFromClipboard() {
		// Clipboard failures are swallowed so a keypress never throws out of the screen.
		try {
			class_310 client = class_310.method_1551();
			// The clipboard needs both the client and its window handle.
			if (client == null || client.method_22683() == null) return;
			String clipboard = GLFW.glfwGetClipboardString(client.method_22683().method_4490());
			clipboard = normalizeHexString(clipboard);
			if (clipboard == null) return;
			setCurrentHexDraft(clipboard);
			// Text that fails to parse falls back to the colour currently stored for that target.
			int parsed = parseHexDraft(clipboard, hexEditingTarget == 2 ? customThemeColor : customAccentColor);
			// Any target other than 2, including 0, writes the accent colour.
			if (hexEditingTarget == 2) {
				customThemeColor = parsed;
				themeMode = 2;
			} else {
				customAccentColor = parsed;
			}
			savePersistentSettings();
			// After a paste the selected digit moves to the last of the six.
			hexSelectedDigit = 5;
		} catch (Throwable ignored) {
		}
	}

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
		// Expands shorthand, so "F0A" becomes "FF00AA".
		if (value.length() == 3) value = "" + value.charAt(0) + value.charAt(0) + value.charAt(1) + value.charAt(1) + value.charAt(2) + value.charAt(2);
		// The whole string must be six hex digits. Any other length, such as eight digits, returns
		// null and the paste is ignored.
		if (!value.matches("[0-9A-Fa-f]{6}")) return null;
		// Locale.ROOT keeps the upper-casing independent of the user's locale.
		return "#" + value.toUpperCase(Locale.ROOT);
	}

	private boolean handleHexTypingKey(int keyCode) {
		if (hexEditingTarget != 1 && hexEditingTarget != 2) return false;
		if (keyCode == GLFW.GLFW_KEY_LEFT) {
			// Six hex digits, so the selection stays within 0..5.
			hexSelectedDigit = clamp(hexSelectedDigit - 1, 0, 5);
			return true;
		}
		if (keyCode == GLFW.GLFW_KEY_RIGHT) {
			hexSelectedDigit = clamp(hexSelectedDigit + 1, 0, 5);
			return true;
		}
		if (keyCode == GLFW.GLFW_KEY_BACKSPACE || keyCode == GLFW.GLFW_KEY_DELETE) {
			// Both keys zero the selected digit. Backspace also moves left, while Delete stays in
			// place.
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

	private char hexCharForKey(int keyCode) {
		// Relies on GLFW key codes being consecutive for 0-9, keypad 0-9 and A-F.
		if (keyCode >= GLFW.GLFW_KEY_0 && keyCode <= GLFW.GLFW_KEY_9) return (char) ('0' + keyCode - GLFW.GLFW_KEY_0);
		if (keyCode >= GLFW.GLFW_KEY_KP_0 && keyCode <= GLFW.GLFW_KEY_KP_9) return (char) ('0' + keyCode - GLFW.GLFW_KEY_KP_0);
		if (keyCode >= GLFW.GLFW_KEY_A && keyCode <= GLFW.GLFW_KEY_F) return (char) ('A' + keyCode - GLFW.GLFW_KEY_A);
		// 0 means the key is not a hex digit.
		return 0;
	}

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
		// The hue hit area is 3 px wider on each side than the bar, for easier grabbing.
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
		// A click elsewhere in the picker ends RGB typing but is still consumed.
		rgbEditingChannel = -1;
		rgbEditDraft = "";
		return true;
	}

	// part 1 drags the saturation/value square, part 2 the hue slider
	private void v55$updateColorPickerFromMouseLegacy(double mouseX, double mouseY, int x, int y, int part) {
		int color = activeColor();
		float[] hsv = rgbToHsv(color);
		int svX = x + 10;
		int svY = y + 30;
		int svW = 128;
		int svH = 96;
		int hueX = x + 148;
		int hueY = svY;
		int hueH = svH;
		if (part == 1) {
			// Divides by size - 1, matching the cursor mapping, so the last pixel column gives
			// saturation 1. Math.max keeps a one-pixel square from dividing by zero.
			hsv[1] = clamp((float) ((mouseX - svX) / Math.max(1.0, svW - 1.0)), 0f, 1f);
			hsv[2] = clamp(1f - (float) ((mouseY - svY) / Math.max(1.0, svH - 1.0)), 0f, 1f);
		} else if (part == 2) {
			// Top of the slider is hue 0 and bottom is 360. A click halfway down a 96 px bar, at
			// 47.5 px, gives 180.
			hsv[0] = clamp((float) ((mouseY - hueY) / Math.max(1.0, hueH - 1.0)), 0f, 1f) * 360f;
		}
		int newColor = hsvToRgb(hsv[0], hsv[1], hsv[2]);
		rgbEditingChannel = -1;
		rgbEditDraft = "";
		// Same routing as paste: only target 2 edits the theme colour and forces custom mode.
		if (hexEditingTarget == 2) {
			customThemeColor = newColor;
			themeMode = 2;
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

	private void beginRgbEdit(int channel) {
		rgbEditingChannel = clamp(channel, 0, 2);
		rgbEditDraft = String.valueOf(rgbChannel(activeColor(), rgbEditingChannel));
	}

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
			// Adding 2 mod 3 moves left with wrap-around, so 0 goes to 2.
			beginRgbEdit((rgbEditingChannel + 2) % 3);
			return true;
		}
		if (keyCode == GLFW.GLFW_KEY_RIGHT) {
			beginRgbEdit((rgbEditingChannel + 1) % 3);
			return true;
		}
		if (keyCode == GLFW.GLFW_KEY_BACKSPACE) {
			// Deleting the last remaining digit leaves "0", never an empty draft.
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
		// A lone "0" is replaced, so typing 5 gives "5", not "05".
		if (draft.equals("0")) draft = "";
		String next = draft + digit;
		// Keeps the field in 0..255. "25" then 6 gives 256, which restarts as "6". "255" then 1 is
		// four digits and restarts as "1".
		if (next.length() > 3 || parseRgbDraft(next) > 255) next = String.valueOf(digit);
		setRgbDraft(next);
	}

	private void setRgbDraft(String draft) {
		draft = draft == null ? "0" : draft.replaceAll("[^0-9]", "");
		if (draft.isEmpty()) draft = "0";
		// Keeps only the last three digits, then clamps. "1234" becomes 234, and "999" becomes
		// 255.
		if (draft.length() > 3) draft = draft.substring(draft.length() - 3);
		int value = clamp(parseRgbDraft(draft), 0, 255);
		rgbEditDraft = String.valueOf(value);
		// Every draft change writes the channel at once. There is no separate confirm step.
		setRgbChannel(rgbEditingChannel, value);
	}

	private int parseRgbDraft(String draft) {
		try {
			return Integer.parseInt(draft);
		} catch (NumberFormatException ignored) {
			return 0;
		}
	}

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

	private void pasteRgbFromClipboard() {
		try {
			class_310 client = class_310.method_1551();
			if (client == null || client.method_22683() == null) return;
			String clipboard = GLFW.glfwGetClipboardString(client.method_22683().method_4490());
			if (clipboard == null) return;
			// Non-digits are dropped before the draft is set, so "12, 34" becomes "1234" and then
			// 234.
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
}
