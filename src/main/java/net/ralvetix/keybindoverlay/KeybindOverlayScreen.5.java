package net.ralvetix.keybindoverlay;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import net.minecraft.class_332;
import net.minecraft.class_437;

public class KeybindOverlayScreen extends class_437 {
	private final List<Layout> layouts = List.of(Layout.qwerty(), Layout.dvorak(), Layout.colemak());

	private int layoutIndex = 0;

	private float scale = 1.0F;
	private double keyboardX;
	private double keyboardY;
	private String accentHexDraft = "#7E8FFF";
	private String themeHexDraft = "#151A24";
	private boolean roundedEdges = true;
	private float roundingAmount = 1.35F;
	private int themeMode = 0;
	private int customAccentColor = 0x7E8FFF;
	private int customThemeColor = 0x151A24;
	private final Map<String, RoundedSpans> roundedSpanCache = new HashMap<>();
	private Palette palette = Palette.dark(0x7E8FFF);
	private int lastPaletteThemeMode = Integer.MIN_VALUE;
	private int lastPaletteAccent = Integer.MIN_VALUE;
	private int lastPaletteThemeColor = Integer.MIN_VALUE;

	private static int savedLayoutIndex = 0;
	private static boolean savedRoundedEdges = true;
	private static float savedRoundingAmount = 1.35F;
	private static int savedThemeMode = 0;
	private static int savedAccentColor = 0x7E8FFF;
	private static int savedThemeColor = 0x151A24;

	private record KeyDef(String code, float u, float gap, boolean arrowStack) {
		KeyDef(String code, float u) {
			this(code, u, 0.0F, false);
		}

		KeyDef(float gap) {
			this("", 0.0F, gap, false);
		}

		static KeyDef stackedArrows() {
			return new KeyDef("ArrowStack", 1.0F, 0.0F, true);
		}
	}

	record KeyCap(String code, String label, int x, int y, int w, int h, List<BindInfo> binds) {
	}

	private record KeyboardMetrics(int keySize, int gap, int rowGap, int w, int h) {
	}

	private record RoundedSpans(int[] topInsets, int bottomStart, int[] bottomInsets, int[] outlineInsets) {
	}

	private record Point(double x, double y) {
	}

	// Seeded Mulberry32 pseudo-random generator.
	private static final class Mulberry {
		private int state;

		Mulberry(long seed) {
			this.state = (int) seed;
		}

		double nextDouble() {
			int t = this.state = this.state + 0x6D2B79F5;
			t = (t ^ (t >>> 15)) * (t | 1);
			t ^= t + (t ^ (t >>> 7)) * (t | 61);
			return ((t ^ (t >>> 14)) & 0xFFFFFFFFL) / 4294967296.0;
		}

		float nextFloat() {
			return (float) nextDouble();
		}

		int nextInt(int bound) {
			return Math.max(0, Math.min(bound - 1, (int) Math.floor(nextDouble() * bound)));
		}
	}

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

	private void drawSpecialRigidPiece(class_332 graphics, SpecialScene scene, int side, float fade, float time, float progress) {
		KeybindOverlayAnimationFixes.drawSpecialRigidPiece(this, graphics, scene, side, fade, time, progress);
	}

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
			Point tail1 = poly.get(poly.size() - 1);
			addCubicPoints(poly,
					tail1,
					new Point(x + w * 0.24D, y + h + tail + sway + h * 0.075D),
					new Point(x + w * 0.08D, y + h + tail * 1.35D + h * 0.034D),
					new Point(x, y + h + tail + sway),
					12);
			poly.add(new Point(x, y));
		} else {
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

	private void drawSpecialCrackLine(class_332 graphics, SpecialScene scene, float fade, float time) {
		List<Point> line = new ArrayList<>();
		List<Point> crack = scene.crack;
		line.add(crack.get(0));
		for (int i = 1; i < crack.size(); i++) {
			Point a = crack.get(i - 1);
			Point b = crack.get(i);
			double mx = (a.x + b.x) * 0.5D + Math.sin(i * 1.7D + time * 3.0D) * scene.w * 0.006D;
			double my = (a.y + b.y) * 0.5D;
			addQuadraticPoints(line, a, new Point(mx, my), b, 5);
		}
		float width = 0.80F + 2.0F * (1.0F - smoothstep(time / 0.55F));
		drawPolyline(graphics, line, false, withAlpha(palette.text, fade), width);
	}

	private KeyboardMetrics keyboardSizeFor(float scale) {
		int keySize = Math.max(14, Math.round(baseKeySize() * scale));
		int gap = Math.max(2, Math.round(keySize * 0.1521739F));
		int rowGap = Math.max(2, Math.round(keySize * 0.19565217F));
		int w = 0;
		for (List<KeyDef> row : KEYBOARD) {
			w = Math.max(w, rowWidthFor(row, keySize, gap));
		}
		int h = KEYBOARD.size() * keySize + (KEYBOARD.size() - 1) * rowGap;
		return new KeyboardMetrics(keySize, gap, rowGap, w, h);
	}

	private int baseKeySize() {
		float maxRowUnits = 0.0F;
		for (List<KeyDef> row : KEYBOARD) {
			maxRowUnits = Math.max(maxRowUnits, rowWidthFactor(row, 1.0F, 0.1521739F));
		}
		float verticalUnits = KEYBOARD.size() + (KEYBOARD.size() - 1) * 0.19565217F;
		float horizontalMax = field_22789 * 0.90F / Math.max(1.0F, maxRowUnits);
		float verticalMax = Math.max(22.0F, (field_22790 - 220.0F) / Math.max(1.0F, verticalUnits));
		return Math.round(clamp(Math.min(horizontalMax, verticalMax), 22.0F, 180.0F));
	}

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

	private void clampKeyboardPosition() {
		KeyboardMetrics metrics = keyboardSizeFor(this.scale);
		float visible = 22.0F;
		this.keyboardX = clamp((float) this.keyboardX, visible - metrics.w, field_22789 - visible);
		this.keyboardY = clamp((float) this.keyboardY, visible - metrics.h, field_22790 - visible);
	}

	private void applyPersistentSettings() {
		this.layoutIndex = clamp(savedLayoutIndex, 0, Math.max(0, this.layouts.size() - 1));
		this.roundedEdges = savedRoundedEdges;
		this.roundingAmount = clamp(savedRoundingAmount, 0.0F, 2.0F);
		this.themeMode = clamp(savedThemeMode, 0, 2);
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

	private static Path configPath() {
		return Path.of("config", "keybind_overlay_helper.properties");
	}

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

	private void updatePalette$dev6() {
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
		if (this.themeMode == 1) {
			this.palette = Palette.light(accent);
		} else if (this.themeMode == 2) {
			this.palette = Palette.custom(customTheme, accent);
		} else {
			this.palette = Palette.dark(accent);
		}
	}

	private int keyRadius(int keySize) {
		return this.roundedEdges
				? Math.max(2, Math.min(Math.round(keySize * 0.20F), Math.round(keySize * 0.10F * this.roundingAmount)))
				: 0;
	}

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

	private void addQuadraticPoints(List<Point> out, Point p0, Point ctrl, Point p2, int steps) {
		for (int i = 1; i <= steps; i++) {
			double t = i / (double) steps;
			double u = 1.0D - t;
			out.add(new Point(
					u * u * p0.x + 2.0D * u * t * ctrl.x + t * t * p2.x,
					u * u * p0.y + 2.0D * u * t * ctrl.y + t * t * p2.y));
		}
	}

	private void addCubicPoints(List<Point> out, Point p0, Point c1, Point c2, Point p3, int steps) {
		for (int i = 1; i <= steps; i++) {
			double t = i / (double) steps;
			double u = 1.0D - t;
			double x = u * u * u * p0.x + 3.0D * u * u * t * c1.x + 3.0D * u * t * t * c2.x + t * t * t * p3.x;
			double y = u * u * u * p0.y + 3.0D * u * u * t * c1.y + 3.0D * u * t * t * c2.y + t * t * t * p3.y;
			out.add(new Point(x, y));
		}
	}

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

	private int scaledRadius(int radius, int w, int h) {
		if (!this.roundedEdges) {
			return 0;
		}
		radius = Math.max(0, radius);
		int amounted = Math.round(radius * this.roundingAmount);
		return Math.max(0, Math.min(amounted, Math.min(w, h) / 2));
	}

	private void drawFastRoundedFill(class_332 graphics, int x, int y, int w, int h, int radius, int color) {
		KeybindOverlayFastDraw.drawRoundedFillCached(graphics, x, y, w, h, radius, color);
	}

	// Fills consecutive rows that share the same inset as a single rectangle.
	private void fillInsetRuns(class_332 graphics, int x, int y, int w, int color, int[] insets, int rowOffset) {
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
			insets[i] = (int) Math.floor(w - Math.sqrt(Math.max(0.0D, w * w - cy * cy)));
		}

		RoundedSpans spans = new RoundedSpans(top, bottomStart, bottom, insets);
		if (this.roundedSpanCache.size() > 512) {
			this.roundedSpanCache.clear();
		}
		this.roundedSpanCache.put(key, spans);
		return spans;
	}

	private int roundedFillInset(int w, int row, boolean fromTop) {
		double cy = fromTop ? w - row - 0.5D : row + 0.5D;
		return (int) Math.ceil(w - Math.sqrt(Math.max(0.0D, w * w - cy * cy)));
	}

	private void drawFastRoundedOutline(class_332 graphics, int x, int y, int w, int h, int radius, int color) {
		KeybindOverlayFastDraw.drawRoundedOutlineCached(graphics, x, y, w, h, radius, color);
	}

	private int polygonStepsForRadius(int radius) {
		return Math.max(10, Math.min(48, radius * 2));
	}

	private record Transform(double x, double y, double angle) {
	}

	private record SpecialScene(double x, double y, double w, double h, double cx, double cy, List<Point> crack) {
	}

}
