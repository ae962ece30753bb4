package net.ralvetix.keybindoverlay;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

public class KeybindOverlayScreen extends class_437 {

    private final List<Layout> layouts = List.of(Layout.qwerty(), Layout.dvorak(), Layout.colemak());
    /**
     * Index into layouts, so it must stay within 0 to 2.
     */
    private int layoutIndex = 0;

    private final List<KeyCap> keyCaps = new ArrayList<>();
    private final Map<String, List<BindInfo>> bindsByCode = new HashMap<>();
    private final List<BindInfo> specialBinds = new ArrayList<>();

    private int phase = 1;
    private float slideProgress;
    private float slideTarget;
    private float scale = 1.0F;
    private double keyboardX;
    private double keyboardY;
    private int specialScroll;

    private KeyCap hovered;

    private boolean settingsPanelOpen;
    private boolean themeSubmenuOpen;
    private boolean roundedEdges = true;

    private boolean keyCapCacheDirty = true;
    private int keybindRevision = 0;
    /**
     * The MIN_VALUE sentinels, together with keyCapCacheDirty starting true, make the first
     * ensureKeyCapCache call always build the caps.
     */
    private int cachedKeyCapRevision = Integer.MIN_VALUE;
    private int cachedKeyCapLayoutIndex = Integer.MIN_VALUE;
    private int cachedKeyCapScreenW = Integer.MIN_VALUE;
    private int cachedKeyCapScreenH = Integer.MIN_VALUE;
    private int cachedKeyCapX = Integer.MIN_VALUE;
    private int cachedKeyCapY = Integer.MIN_VALUE;
    private int cachedKeyCapScaleBits = 0;

    private Palette palette = Palette.dark(0x7E8FFF);

    private record KeyDef(String code, float u, float gap, boolean arrowStack) {
        KeyDef(String code, float u) {
            this(code, u, 0f, false);
        }

        /**
         * A spacer has an empty code and u 0. It is recognised by gap > 0, which is checked before
         * the width is used.
         */
        KeyDef(float gap) {
            this("", 0f, gap, false);
        }

        /**
         * The ArrowStack code acts only as a marker. ensureKeyCapCache replaces it with two arrow
         * caps and never draws it as a key.
         */
        static KeyDef stackedArrows() {
            return new KeyDef("ArrowStack", 1f, 0f, true);
        }
    }

    record KeyCap(String code, String label, int x, int y, int w, int h, List<BindInfo> binds) {
    }

    private record KeyboardMetrics(int keySize, int gap, int rowGap, int w, int h) {
    }

    private record Rects(int themeX, int themeY, int themeW, int themeH, int layoutX, int layoutY, int layoutW, int layoutH,
                          int specialX, int specialY, int specialW, int specialH,
                          int normalX, int normalY, int normalW, int normalH) {
    }

    private void refreshKeybinds() {
        bindsByCode.clear();
        specialBinds.clear();
        clearTextLayoutCaches();
        // Raising the revision makes the next ensureKeyCapCache rebuild the caps, so they stop
        // pointing at the lists that were just cleared.
        keybindRevision++;
        keyCapCacheDirty = true;

        class_310 mc = class_310.method_1551();
        if (mc == null || mc.field_1690 == null || mc.field_1690.field_1839 == null) {
            debug("refreshKeybinds skipped: no client/options/keybindings");
            // The helper refresh still runs when there is no client, so its state is reset along
            // with the cleared maps.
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
            // A binding that throws is logged and skipped, so one bad entry cannot cut the scan
            // short.
            try {
                BindInfo info = BindInfo.from(binding, drawKeys);
                if (info.unbound()) {
                    unbound++;
                    continue;
                }

                // A binding is not limited to one group. It can land both on a drawn key and in
                // the special list, because these two checks are independent.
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
            // Actions are sorted case-insensitively by name, so the key preview, tooltip and
            // special list all show them in the same order.
            list.sort(Comparator.comparing(BindInfo::actionName, String.CASE_INSENSITIVE_ORDER));
        }
        specialBinds.sort(Comparator.comparing(BindInfo::actionName, String.CASE_INSENSITIVE_ORDER));

        debug("refreshKeybinds total=" + total + " normal=" + drawn + " special=" + special + " unbound=" + unbound
                + " keys=" + bindsByCode.keySet());

        KeybindOverlayV4Safe.refresh(this);
    }

    /**
     * Logging failures are swallowed, so debug output can never break refresh or drawing.
     */
    private static void debug(String message) {
        try {
            System.out.println("[KeybindOverlayHelper] " + message);
        } catch (Throwable ignored) {
        }
    }

    private void drawBackground(class_332 context, float alpha) {
        // A light main background gets a white veil and a dark one gets a black veil, both at 88%
        // of alpha. This is followed by a faint 3.5% wash.
        int tint = Palette.luminance(rgb(palette.bgMain)) > 0.56f ? 0xFFFFFF : 0x000000;
        fill(context, 0, 0, KeybindOverlayUiTweaks.liveWidth(this), KeybindOverlayUiTweaks.liveHeight(this), withAlpha(argb(0xFF, tint), alpha * 0.88f));
        fill(context, 0, 0, KeybindOverlayUiTweaks.liveWidth(this), KeybindOverlayUiTweaks.liveHeight(this), withAlpha(palette.bgWash, alpha * 0.035f));
    }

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
        // The special and normal buttons are right-aligned to the same margin. Only one is drawn
        // at a time, depending on the screen shown.
        int specialX = field_22789 - margin - specialW;
        int specialY = y + 4;

        int normalW = 126;
        int normalX = field_22789 - margin - normalW;

        // The theme button is 34 px tall. The other buttons are 22 px and offset down by 4 so
        // their centres line up with it.
        return new Rects(themeX, y, themeW, themeH,
                layoutX, layoutY, layoutW, h,
                specialX, specialY, specialW, h,
                normalX, y + 4, normalW, 22);
    }

    private void drawNormalChromeOnly(class_332 context, float alpha) {
        Rects rects = topButtonRects(0);

        drawSettingsButton(context, rects.themeX(), rects.themeY(), rects.themeW(), rects.themeH(), false, alpha);
        drawButton(context, rects.specialX(), rects.specialY(), rects.specialW(), rects.specialH(), "Special keybinds", false, alpha);
    }

    private void drawNormalScreen$original(class_332 context, int mouseX, int mouseY, int yOffset, float alpha) {
        drawKeyboard(context, mouseX, mouseY, yOffset, alpha);

        Rects rects = topButtonRects(yOffset);

        boolean themeHover = inside(mouseX, mouseY, rects.themeX(), rects.themeY(), rects.themeW(), rects.themeH());
        drawSettingsButton(context, rects.themeX(), rects.themeY(), rects.themeW(), rects.themeH(), themeHover, alpha);

        boolean specialHover = inside(mouseX, mouseY, rects.specialX(), rects.specialY(), rects.specialW(), rects.specialH());
        drawButton(context, rects.specialX(), rects.specialY(), rects.specialW(), rects.specialH(), "Special keybinds", specialHover, alpha);
    }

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

        drawPanel(context, boxX, boxY, boxW, boxH, withAlpha(palette.panelGlass, alpha), withAlpha(palette.border, alpha), 10);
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
        // Scroll is kept between 0 and the overflow. For example, 20 rows × 34 = 680 with a 300 px
        // viewport gives a maximum of 380.
        specialScroll = clamp(specialScroll, 0, Math.max(0, contentHeight - usableHeight));

        // With nothing to list, the tabs are still drawn, and the return comes before the clip is
        // enabled, so no disable is needed.
        if (KeybindOverlayV4Safe.selectedSpecialBinds(this, specialBinds).isEmpty()) {
            drawText(context, KeybindOverlayV4Safe.emptySpecialMessage(this), boxX + 16, contentStartY + 8, withAlpha(palette.muted, alpha), false);
            KeybindOverlayV4Safe.drawSpecialTabs(this, context, mouseX, mouseY, yOffset, alpha);
            return;
        }

        // Rows are drawn with a margin of 6 rows before and 10 extra after the visible window. The
        // clip trims whatever falls outside.
        int firstIndex = Math.max(0, specialScroll / rowH - 6);
        int visibleCount = usableHeight / rowH + 10;
        int lastIndex = Math.min(KeybindOverlayV4Safe.selectedSpecialBinds(this, specialBinds).size(), firstIndex + visibleCount);

        // Keep the real list viewport separate from the panel/header safe area.
        int clipTop = KeybindOverlaySpecialUiFixes.clipTop(boxY);
        int clipHeight = KeybindOverlaySpecialUiFixes.clipHeight(boxH);
        KeybindOverlayClip.enable(context, boxX + 16, clipTop, contentW, clipHeight);
        for (int i = firstIndex; i < lastIndex; i++) {
            BindInfo bind = KeybindOverlayV4Safe.selectedSpecialBinds(this, specialBinds).get(i);
            int y = contentStartY + i * rowH - specialScroll;
            // Rows more than 8 rows outside the viewport are skipped even inside the index window.
            if (y < contentStartY - rowH * 8 || y > contentStartY + usableHeight + rowH * 8) {
                continue;
            }
            fill(context, boxX + 26, y + rowH - 1, contentW - 20, 1, withAlpha(palette.accentDivider, alpha));
            drawText(context, trim(bind.actionName(), contentW - 280), boxX + 16, y + 8, withAlpha(palette.textSoft, alpha), false);
            String keyText = bind.displayKey();
            String sourceText = bind.source();
            int keyWidth = textWidth(keyText);
            int sourceWidth = textWidth(sourceText);
            drawText(context, sourceText, boxX + boxW - 16 - keyWidth - sourceWidth - 18, y + 8, withAlpha(palette.muted, alpha), false);
            drawText(context, keyText, boxX + boxW - 16 - keyWidth, y + 8, withAlpha(palette.textSoft, alpha), false);
        }
        KeybindOverlayClip.disable(context);

        // The scrollbar appears only when the rows overflow the viewport.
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

    private float specialFxProgress() {
        // The result goes from 0 to 1 as the slide approaches whichever screen is the target.
        boolean targetSpecial = slideTarget > 0.5f;
        return targetSpecial ? slideProgress : 1.0f - slideProgress;
    }

    private void v320$drawKeyboardLegacy(class_332 context, int mouseX, int mouseY, int yOffset, float alpha) {
        ensureKeyCapCache();
        updateHoveredKey(mouseX, mouseY, yOffset);
        for (KeyCap key : keyCaps) {
            drawKey(context, key, yOffset, key == hovered, alpha);
        }
    }

    private void ensureKeyCapCache() {
        int renderX = (int) Math.round(keyboardX);
        int renderY = (int) Math.round(keyboardY);
        // Scale is compared by its raw bits, so any change to the float forces a rebuild. The
        // position is rounded first, so sub-pixel movement of the keyboard reuses the cached caps.
        int scaleBits = Float.floatToIntBits(scale);
        // Reuse the caps only when nothing they were built from has changed: bindings, layout,
        // screen size, position and scale. Every build input must be part of this check.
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

        keyCaps.clear();
        Layout layout = layouts.get(layoutIndex);
        KeyboardMetrics metrics = keyboardSizeFor(scale);
        int keySize = metrics.keySize();
        int gap = metrics.gap();
        int rowGap = metrics.rowGap();

        int y = renderY;
        for (List<KeyDef> row : KEYBOARD) {
            int x = renderX;
            for (KeyDef def : row) {
                if (def.gap() > 0f) {
                    // A spacer moves x by a fraction of a full key pitch. For example, gap 0.5
                    // with keySize 40 and gap 4 moves it 22 px.
                    x += Math.round(def.gap() * (keySize + gap));
                    continue;
                }
                // A key u units wide also covers the gaps it replaces. For example, keySize 40,
                // gap 4 and u 1.5 give 60 + 2 = 62 px.
                int width = Math.round(def.u() * keySize + (def.u() - 1f) * gap);
                if (def.arrowStack()) {
                    // The single ArrowStack slot becomes two half-height caps, ArrowUp and
                    // ArrowDown, in one column.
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

    private void v240$updateHoveredKeyLegacy(int mouseX, int mouseY, int yOffset) {
        hovered = null;
        // Hover is cleared while the slide is past halfway, so keys that are moving off screen do
        // not react to the mouse.
        if (slideProgress >= 0.5f) {
            return;
        }

        // The first cap containing the mouse wins. The caps are expected not to overlap.
        for (KeyCap key : keyCaps) {
            int y = key.y() + yOffset;
            if (inside(mouseX, mouseY, key.x(), y, key.w(), key.h())) {
                hovered = key;
                return;
            }
        }
    }

    private List<KeyCap> arrowStackCaps(Layout layout, int x, int y, int width, int keySize, int gap) {
        // For keySize 40: arrowGap 4, keyHeight 18, blockHeight 40, so the block is not offset.
        // The minimums of 2 and 6 keep tiny keys usable.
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

    private List<BindInfo> bindsFor(KeyCap key) {
        // The live map is preferred over the list captured when the cap was built. The stored list
        // is used only when the code has no current entry.
        List<BindInfo> current = bindsByCode.get(key.code());
        return current != null ? current : key.binds();
    }

    private void drawKey(class_332 context, KeyCap key, int yOffset, boolean selected, float alpha) {
        int y = key.y() + yOffset;
        List<BindInfo> binds = bindsFor(key);
        boolean used = !binds.isEmpty();
        int fill = used ? KeybindOverlayQol.secondaryKeyColor(palette.keyUsed, this) : palette.key;
        if (selected) {
            fill = strongerColor(fill, used ? 1.36f : 1.22f, used ? 0.18f : 0.12f);
        }
        int border = KeybindOverlayQol.keyBorderColor(withAlpha(palette.accentBorder, alpha), this, binds);

        drawPanel(context, key.x(), y, key.w(), key.h(), withAlpha(fill, alpha), border, keyRadius(key.h()));
        KeybindOverlayV4Safe.drawNormalSearchTarget(this, context, key, yOffset, alpha);

        // If the custom renderer draws the key, return before enterKey. Every path after enterKey
        // must reach exit.
        if (KeybindOverlayKeyTextRenderer.draw(this, context, key, binds, y, alpha)) {
            return;
        }

        KeybindOverlayTextScale.enterKey(this, key);
        // A key shorter than 70% of its width counts as a stacked arrow half. It gets a centred
        // label and a small count instead of previews.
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

            int previewStartY = y + Math.max(18, Math.round(key.h() * 0.36f)) + 5;
            int previewLineH = 10;
            // This allows at least one preview line even when the key is too short for one. For h
            // = 40: start offset max(18, 14) + 5 = 23, and 17 / 10 gives 1 line.
            int maxPreviewLines = Math.max(1, Math.max(0, key.h() - (previewStartY - y)) / previewLineH);
            List<String> preview = previewLinesForKey(binds, key.w() - pad * 2, maxPreviewLines);
            // Preview lines are aligned to the bottom, ending 5 px above the key's lower edge.
            int textY = y + key.h() - 5 - preview.size() * previewLineH;
            for (int i = 0; i < preview.size(); i++) {
                drawText(context, preview.get(i), key.x() + pad, textY + i * previewLineH, withAlpha(palette.previewText, alpha), false);
            }
        }
        KeybindOverlayTextScale.exit();
    }

    private void drawTooltip(class_332 context, KeyCap key, int mouseX, int mouseY) {
        int width = 420;
        List<BindInfo> binds = bindsFor(key);
        int height = 32 + binds.size() * 16;
        int x = mouseX + 14;
        int y = mouseY + 14;

        // The tooltip flips to the left of or above the cursor when it would run past the edge.
        // The clamp below then keeps it on screen.
        if (x + width > field_22789 - 8) {
            x = mouseX - 14 - width;
        }
        if (y + height > field_22790 - 8) {
            y = mouseY - 14 - height;
        }

        // Math.max(8, ...) keeps the range valid on screens narrower than the tooltip, pinning it
        // to the 8 px margin.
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

    private void v55$drawSettingsMenusLegacy(class_332 context, int mouseX, int mouseY) {
        if (!settingsPanelOpen || phase != 2) {
            return;
        }

        int x = 18;
        int y = 50;
        int w = 150;
        // The panel is 40 px taller when rounding is on, which makes room for the slider.
        int h = roundedEdges ? 176 : 136;
        int innerPadX = 14;
        int buttonH = 25;
        int gap = 10;

        drawPanel(context, x, y, w, h, palette.panelDark, palette.accentBorder, 10);
        drawText(context, "Settings", x + innerPadX, y + 11, palette.text, true);

        int buttonY = y + 32;
        // Theme stays highlighted while its submenu is open, not only on hover.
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
            // The submenu opens 10 px to the right of the settings panel, aligned with its top.
            drawThemeSubmenu(context, mouseX, mouseY, x + w + 10, y);
        }
    }
}
