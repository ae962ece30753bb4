package net.ralvetix.keybindoverlay;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.ralvetix.keybindoverlay.render.KeybindOverlayBenchmarkRenderer;
import net.minecraft.class_332;
import net.minecraft.class_437;

public class KeybindOverlayScreen extends class_437 {
    private record KeyDef(String code, float u, float gap, boolean arrowStack) {
        KeyDef(String code, float u) { this(code, u, 0f, false); }
        KeyDef(float gap) { this("", 0f, gap, false); }
        static KeyDef stackedArrows() { return new KeyDef("ArrowStack", 1f, 0f, true); }
    }

    record KeyCap(String code, String label, int x, int y, int w, int h, List<BindInfo> binds) {}

    private final List<Layout> layouts = List.of(Layout.qwerty(), Layout.dvorak(), Layout.colemak());
    private int layoutIndex = 0;
    private final Map<String, List<BindInfo>> bindsByCode = new HashMap<>();

    private float scale = 1f;
    private double keyboardX, keyboardY;

    private final List<Morph> morphs = new ArrayList<>();
    private final List<Melt> melts = new ArrayList<>();

    private int hexEditingTarget;
    private int hexSelectedDigit;
    private String accentHexDraft = "#7E8FFF";
    private String themeHexDraft = "#151A24";
    private int themeMode;
    private int customAccentColor = 0x7e8fff;
    private int customThemeColor = 0x151a24;

    // Reusable temporary polygon buffers for fast batched key-melt polygons.
    private double[] tempPolyXs = new double[160];
    private double[] tempPolyYs = new double[160];

    private Palette palette = Palette.dark(0x7e8fff);

    private record KeyboardMetrics(int keySize, int gap, int rowGap, int w, int h) {}
    private record Point(double x, double y) {}

    private record Morph(KeyCap cap, double sx, double sy, double tx, double ty,
                         double c1x, double c1y, double c2x, double c2y,
                         double startW, double startH, float delay, float travel,
                         float phase, int streamIndex) {}

    private record Melt(KeyCap cap, float delay, float travel, double fallDistance, float phase,
                        int streamIndex, int steps) {}

    private record SpecialScene(double x, double y, double w, double h,
                                double cx, double cy, List<Point> crack) {}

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
         * The clamp keeps a rounded product of nextDouble and bound within 0 to bound-1. A bound
         * of 0 or less returns 0.
         */
        int nextInt(int bound) { return Math.max(0, Math.min(bound - 1, (int) Math.floor(nextDouble() * bound))); }
    }

    private void setHexDigit(char c) {
        char[] chars = currentHexDraft().toCharArray();
        // Index 0 holds '#' and digits sit at 1 to 6, so the draft must be 7 characters.
        chars[1 + clamp(hexSelectedDigit, 0, 5)] = Character.toUpperCase(c);
        String next = new String(chars);
        setCurrentHexDraft(next);
        // A draft that fails to parse keeps the previous colour.
        int parsed = parseHexDraft(next, hexEditingTarget == 2 ? customThemeColor : customAccentColor);
        if (hexEditingTarget == 2) {
            customThemeColor = parsed;
            // Editing the theme colour switches the theme mode to 2.
            themeMode = 2;
        } else {
            customAccentColor = parsed;
        }
        savePersistentSettings();
        // The cursor advances but stays on the last digit.
        hexSelectedDigit = clamp(hexSelectedDigit + 1, 0, 5);
    }

    private String currentHexDraft() {
        return hexEditingTarget == 2 ? themeHexDraft : accentHexDraft;
    }

    private void setCurrentHexDraft(String value) {
        if (hexEditingTarget == 2) themeHexDraft = value;
        else accentHexDraft = value;
    }

        private int parseHexDraft(String value, int fallback) {
        // The result is masked to 24 bits, so "#7E8FFF" gives 0x7E8FFF.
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

private void drawHueSlider(class_332 ctx, int x, int y, int w, int h) {
        for (int row = 0; row < h; row++) {
            // The last row reaches hue 360. The floor of 1 avoids dividing by zero when h is 1.
            float hue = row * 360f / Math.max(1f, h - 1f);
            fill(ctx, x, y + row, w, 1, 0xFF000000 | hsvToRgb(hue, 1f, 1f));
        }
        drawPanel(ctx, x, y, w, h, 0, palette.accentBorderSoft, 4);
    }

private void drawColorDot(class_332 ctx, int x, int y, int size) {
        List<Point> out = circlePolygon(x, y, size + 2f, 20);
        List<Point> in = circlePolygon(x, y, size, 20);
        // The outer ring is drawn first so the black inner disc covers its centre.
        drawPolygon(ctx, out, palette.text);
        drawPolygon(ctx, in, 0xFF000000);
    }

private void drawSwatch(class_332 ctx, int x, int y, int w, int h, int color, boolean selected) {
        drawPanel(ctx, x, y, w, h, 0xFF000000 | color, selected ? palette.accentBorder : palette.accentBorderSoft, 8);
        if (selected && w > 6 && h > 6) drawPanel(ctx, x + 2, y + 2, w - 4, h - 4, withAlpha(0xFFFFFF, 0.06f), palette.accentBorderSoft, Math.max(0, 6));
    }

    /**
     * Fixed seed: each opening plays the same flight paths. Values come from one stream in draw
     * order, so adding or reordering a draw shifts every later key.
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
            // The start shape keeps the key's area but stretches it into a bar. For a 40x40 key,
            // area is 1600, aspect 1 and ratio 6.05, so it starts about 98.4 wide and 16.3 tall.
            double finalArea = Math.max(1.0, cap.w() * cap.h());
            double aspect = Math.max(0.50, cap.w() / Math.max(1.0, cap.h()));
            double ratio = clampDouble(5.20 + aspect * 0.85, 5.0, 11.0);
            double startWidth = Math.sqrt(finalArea * ratio);
            double startHeight = finalArea / startWidth;
            double startDistance = 90.0 + rng.nextDouble() * 170.0;

            double sx;
            double sy;
            // Edge 0 starts off the left side, 1 off the right, 2 above the top and 3 below the
            // bottom. The start distance pushes it fully off-screen.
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
            double perpX = -dy / len;
            double perpY = dx / len;
            double side = rng.nextDouble() < 0.5 ? -1.0 : 1.0;
            // The bend is perpendicular to the straight path, on a random side. Entries from the
            // top or bottom bend 28% less.
            double curve = side * (38.0 + rng.nextDouble() * 92.0) * (edge >= 2 ? 0.72 : 1.0);
            double t1 = 0.44 + rng.nextDouble() * 0.14;
            double t2 = 0.76 + rng.nextDouble() * 0.10;
            // The first control point pulls toward the keyboard centre. The second bends slightly
            // back so the curve lands straight on the key.
            double c1x = mix(sx, finalCenterX, t1) + perpX * curve;
            double c1y = mix(sy, finalCenterY, t1) + perpY * curve + (ty - finalCenterY) * 0.16;
            double c2x = mix(sx, tx, t2) - perpX * curve * 0.28;
            double c2y = mix(sy, ty, t2) - perpY * curve * 0.28;

            // Delay is below 0.18 and travel below 0.72, so every morph reaches local 1 by p =
            // 0.90.
            morphs.add(new Morph(cap, sx, sy, tx, ty, c1x, c1y, c2x, c2y, startWidth, startHeight,
                rng.nextFloat() * 0.18f, 0.58f + rng.nextFloat() * 0.14f, rng.nextFloat() * (float) (Math.PI * 2), rng.nextInt(4)));
        }
    }

    private List<KeyCap> buildAnimationKeyCaps() {
        List<KeyCap> caps = new ArrayList<>();
        Layout layout = layouts.get(layoutIndex);
        KeyboardMetrics m = keyboardSizeFor(scale);
        int keySize = m.keySize(), gap = m.gap(), rowGap = m.rowGap();
        int y = (int) Math.round(keyboardY);
        for (List<KeyDef> row : KEYBOARD) {
            int x = (int) Math.round(keyboardX);
            for (KeyDef def : row) {
                // Spacer entries only advance x by gap*(keySize+gap) and add no cap.
                if (def.gap() > 0f) {
                    x += Math.round(def.gap() * (keySize + gap));
                    continue;
                }
                // A key u units wide also spans the u-1 inner gaps. With keySize 40, gap 4 and u
                // 1.5, that is 60 + 2 = 62.
                int w = Math.round(def.u() * keySize + (def.u() - 1f) * gap);
                // The stacked arrow slot expands into several caps that share one slot width.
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

    private void drawMorphingKeys(class_332 ctx, float p, float phaseAge, float scaleFactor, float opacity) {
        // Everything fades out between p 0.82 and 0.98, even morphs that are still moving.
        float gasFade = 1f - smoothstep((p - 0.82f) / 0.16f);
        // At full opacity only 28% of the morph alpha remains.
        float flatTail = 1f - opacity * 0.72f;
        for (Morph m : morphs) {
            float local = clamp((p - m.delay) / m.travel, 0f, 1f);
            if (local <= 0f) continue;
            float move = smootherstep(local);
            // Settling runs from local 0.56 to 0.96. Over that span size, position and corner
            // radius blend from flight shape to key.
            float settle = smoothstep((local - 0.56f) / 0.40f);
            double px = cubicCoord(m.sx, m.c1x, m.c2x, m.tx, move);
            double py = cubicCoord(m.sy, m.c1y, m.c2y, m.ty, move);
            double breath = Math.sin(phaseAge * 8.0 + m.phase) * (1.0 - settle) * 1.6;
            double w = mix(m.startW, m.cap.w(), settle);
            double h = mix(m.startH, m.cap.h(), settle);
            double x = mix(px, m.tx, settle * 0.80f) + breath;
            double y = mix(py, m.ty, settle * 0.80f) + breath * 0.40;
            // The radius shrinks from half the height, a pill end, to 2. It is never below 1.
            int radius = Math.max(1, (int) Math.round(mix(h * 0.5, 2.0, settle)));
            // Alpha ramps in over the first 5% of each key's own progress.
            float a = smoothstep(local / 0.05f) * gasFade * flatTail;
            if (a <= 0.003f) continue;
            float vectorSettle = smoothstep((local - 0.58f) / 0.34f);

            drawRotatedRoundedPolygonRect(ctx, x, y, w, h, radius,
                withAlpha(KeybindOverlayV4Polish.openingKeyFill(this, m.cap), a * mix(0.68f, 0.34f, vectorSettle)),
                withAlpha(KeybindOverlayV4Polish.openingKeyBorder(this, m.cap), a * mix(0.70f, 0.32f, vectorSettle)),
                mix(2.4f, 1.0f, vectorSettle), 0.0);

            if (vectorSettle > 0.04f) {
                int vectorFill = bindsFor(m.cap).isEmpty() ? palette.key : KeybindOverlayQol.secondaryKeyColor(palette.keyUsed, this);
                float vectorA = vectorSettle * a * scaleFactor;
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

    private void buildExitMelts() {
        melts.clear();
        List<KeyCap> caps = buildAnimationKeyCaps();
        Mulberry rng = new Mulberry(381942L);
        // Fall distance runs from the keyboard top to 150 below the screen bottom, so even the top
        // row leaves the screen. The floor of 1 keeps it positive on tiny screens.
        double flow = Math.max(1.0, field_22790 - keyboardY + 150.0);
        for (int i = 0; i < caps.size(); i++) {
            KeyCap cap = caps.get(i);
            // More outline points on wider keys. Width 62 gives 11, and the range is 10 to 28.
            int steps = Math.max(10, Math.min(28, (int) Math.round(cap.w() / 5.5)));
            // Travel can exceed 1, so a key with delay + travel > 1 has not finished at p = 1. The
            // stream index is always 0 to 3.
            melts.add(new Melt(cap, rng.nextFloat() * 0.045f, 0.92f + rng.nextFloat() * 0.16f,
                flow, rng.nextFloat() * (float) (Math.PI * 2), (i + rng.nextInt(4)) % 4, steps));
        }
    }

    private void drawMeltingKeys(class_332 ctx, float p, float phaseAge) {
        float flatExit = 1f - smoothstep((p - 0.02f) / 0.14f);
        for (Melt melt : melts) {
            float local = clamp((p - melt.delay) / melt.travel, 0f, 1f);
            // Before its own delay a key is drawn as a normal static key.
            if (local <= 0f) {
                drawKey(ctx, melt.cap, false, 1f);
                continue;
            }
            if (local >= 1f) continue;
            // The melt fades out over the last 14% of local progress and is not drawn at all at
            // local 1.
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

    private double exitTopFallFor(Melt melt, float p) {
        // The top edge holds still for the first 9%, then accelerates down. At local 0.5 it has
        // fallen about 30% of the distance.
        float topStart = 0.09f;
        float local = clamp((p - topStart) / Math.max(0.001f, 1f - topStart), 0f, 1f);
        return melt.fallDistance * Math.pow(local, 1.72);
    }

    private void drawMeltingKeyShape(class_332 ctx, Melt melt, float p, float phaseAge,
                                                int fill, int border, float topScale) {
        KeyCap cap = melt.cap;
        double topOffset = exitTopFallFor(melt, p);
        // The bottom starts sooner, at 3.5%, with a steeper curve. Both edges reach the full fall
        // distance at p = 1.
        float local = clamp((p - 0.035f) / 0.965f, 0f, 1f);
        double bottomOffset = melt.fallDistance * Math.pow(local, 1.96);
        double y0 = cap.y() + topOffset;
        double y1 = cap.y() + cap.h() + bottomOffset;
        // The minimum height of 2 keeps the outline non-degenerate if the top edge passes the
        // bottom.
        double stretchedH = Math.max(2.0, y1 - y0);
        // Keys fully off-screen are skipped before any points are written.
        if (cap.x() + cap.w() < 0 || cap.x() >= field_22789 || y1 < 0 || y0 >= field_22790) return;

        int count = writeMeltingKeyPolygon(melt, p, phaseAge, cap.x(), y0, cap.w(), stretchedH);
        KeybindOverlayBenchmarkRenderer.meltMesh(ctx, tempPolyXs, tempPolyYs, count, fill, border, topScale);
    }

    private int writeMeltingKeyPolygon(Melt melt, float p, float phaseAge,
                                              double x, double y, double w, double h) {
        int steps = melt.steps;
        // Top edge is steps+1 points left to right, then bottom edge steps+1 points right to left.
        // Together they form one closed outline. Steps of 28 need 58 slots.
        int needed = steps * 2 + 2;
        ensureTempPolygonCapacity(needed);
        int c = 0;
        double centerFlow = smoothstep(p / 0.42f) * 0.34;
        double wind = Math.sin(phaseAge * 2.4 + melt.phase) * melt.cap.h() * 0.02 * p;
        double crisp = smootherstep(p);

        for (int i = 0; i <= steps; i++) {
            double f = i / (double) steps;
            // The sin(pi*f) factor pins the top corners, so the ripple only moves the middle.
            double wave = Math.sin(f * Math.PI * 2.0 + melt.phase + phaseAge * 2.4) * 0.035 * Math.sin(Math.PI * f) * w;
            // The drip dent appears only between 55% and 88% of the width.
            double drip = f > 0.55 && f < 0.88 ? Math.sin(((f - 0.55) / 0.33) * Math.PI) * h * 0.025 * crisp : 0.0;
            double belly = centerFlow * w * (0.50 - Math.abs(f - 0.5));
            tempPolyXs[c] = x + w * f + wave * 0.30 + wind;
            tempPolyYs[c] = y + drip + belly * 0.04;
            c++;
        }

        for (int i = steps; i >= 0; i--) {
            double f = i / (double) steps;
            // Edge is 1 at the centre and 0 at both ends, so the tail and ripple vanish at the
            // bottom corners.
            double edge = 1.0 - Math.abs(f - 0.5) * 2.0;
            double wave = Math.sin(f * Math.PI * 4.0 + melt.phase * 1.3 + phaseAge * 3.0) * 0.045 * edge * w;
            double tail = Math.pow(Math.max(0.0, edge), 0.62) * melt.cap.h() * 0.20 * crisp;
            tempPolyXs[c] = x + w * f + wave + wind * 0.50;
            tempPolyYs[c] = y + h + tail;
            c++;
        }
        return c;
    }

    private void drawKeyTextOnly(class_332 ctx, KeyCap cap, float alpha) {
        KeybindOverlayKeyTextRenderer.draw(this, ctx, cap, bindsFor(cap), cap.y(), alpha);
    }

    private void drawSpecialSplitExit(class_332 ctx, float p, float strength) {
        if (strength <= 0.002f) return;
        int insetX = 10;
        int insetY = 50;
        int scenW = Math.max(40, field_22789 - insetX * 2);
        int scenH = Math.max(40, field_22790 - 60);
        // The fixed seed rebuilds the same crack every frame.
        SpecialScene scene = makeSpecialScene(insetX, insetY, scenW, scenH);
        float open = clamp((p - 0.02f) / (1f - 0.02f), 0f, 1f);
        float age = secondsSincePhaseStart();
        drawSpecialRigidPiece(ctx, scene, -1, open, strength, age);
        drawSpecialRigidPiece(ctx, scene, 1, open, strength, age);
        float crackDraw = clamp((p - 0.02f) / 0.22f, 0f, 1f);
        // The crack line fades out over p 0.02 to 0.24, while the pieces keep opening.
        float gapFade = 1f - smoothstep((p - 0.02f) / 0.22f);
        float gap = gapFade * 0.46f;
        if (gap > 0.004f) drawSpecialCrackLine(ctx, scene, gap * strength, crackDraw);
    }

    private SpecialScene makeSpecialScene(int x, int y, int w, int h) {
        Mulberry rng = new Mulberry(928176L);
        List<Point> crack = new ArrayList<>();
        int count = 8;
        for (int i = 0; i <= count; i++) {
            double f = i / (double) count;
            double ww = Math.sin(f * Math.PI) * (rng.nextDouble() - 0.5) * 0.075;
            // Crack x stays between 34% and 66% of the scene width. The jitter is zero at the top
            // and bottom points.
            double cx = x + w * clampDouble(0.45 + f * 0.13 + ww, 0.34, 0.66);
            crack.add(new Point(cx, y + h * f));
        }
        return new SpecialScene(x, y, w, h, x + w * 0.50, y + h * 0.52, crack);
    }

}
