package net.ralvetix.keybindoverlay;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_437;

public class KeybindOverlayScreen extends class_437 {
    private final Map<String, Integer> textWidthCache = new HashMap<>();
    private final Map<String, String> trimCache = new HashMap<>();
    private final Map<String, String> previewNameCache = new HashMap<>();
    private final Map<String, List<String>> splitPreviewWordsCache = new HashMap<>();
    private final Map<String, List<String>> previewLinesCache = new HashMap<>();
    private final Map<String, List<Point>> circlePolygonCache = new HashMap<>();
    private final Map<String, List<Point>> gearPolygonCache = new HashMap<>();
    private double[] tempPolyXs = new double[160];
    private double[] tempPolyYs = new double[160];
    private Palette palette = Palette.dark(0x7E8FFF);

    private record Point(double x, double y) {}

    private List<Point> rectanglePolygon(double x, double y, double width, double height) {
        List<Point> points = new ArrayList<>(4);
        points.add(new Point(x, y));
        points.add(new Point(x + width, y));
        points.add(new Point(x + width, y + height));
        points.add(new Point(x, y + height));
        return points;
    }

    private List<Point> roundedRectPolygon(double x, double y, double width, double height, double radius, int segments) {
        List<Point> points = new ArrayList<>(segments * 4 + 8);
        // The radius is capped at half the shorter side, so opposite corner arcs can meet but
        // never cross.
        double clampedRadius = Math.max(0.0, Math.min(radius, Math.min(width, height) * 0.5));
        // A radius of half a pixel or less would produce a visually square corner, so a plain
        // four-point rectangle is used.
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

    private void addArc(List<Point> points, double centerX, double centerY, double radius, double startAngle, double endAngle, int segments) {
        // Each arc emits steps + 1 points, both end angles included, so a corner gets at least 3
        // points.
        int steps = Math.max(2, segments);
        for (int step = 0; step <= steps; step++) {
            double angle = startAngle + (endAngle - startAngle) * ((double) step / steps);
            double px = centerX + Math.cos(angle) * radius;
            double py = centerY + Math.sin(angle) * radius;
            // Skip points that coincide with the previous one
            Point last;
            // When the radius is exactly half a side, one arc ends where the next begins; this
            // drops that duplicate point.
            if (points.isEmpty() || !(Math.abs((last = points.get(points.size() - 1)).x() - px) < 0.001)
                    || !(Math.abs(last.y() - py) < 0.001)) {
                points.add(new Point(px, py));
            }
        }
    }

    private List<Point> liquidBlobPolygon(int x, int y, int width, int height, float phase, boolean pinched) {
        // About one segment per two pixels of the larger side, kept between 32 and 96, e.g. a 100
        // wide blob gets 50.
        int segments = Math.max(32, Math.min(96, Math.max(width, height) / 2));
        List<Point> points = new ArrayList<>(segments * 2 + 2);
        double centerX = x + width * 0.5;
        // Left edge, top to bottom
        for (int step = 0; step <= segments; step++) {
            double t = (double) step / segments;
            double offset = (t - 0.5) * 2.0;
            double roundness = Math.sqrt(Math.max(0.0, 1.0 - offset * offset));
            // The wobble fades to zero at the top and bottom, so both ends stay centered.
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
            // The extra π flips the wobble sign, so when the left edge moves out the right edge
            // moves in and the blob sways sideways.
            double wobble = Math.sin(phase + t * Math.PI * 2.0 + Math.PI) * 0.035 * (1.0 - Math.abs(offset));
            double halfWidth = width * 0.5 * clamp((float) (pinched ? 0.62 + 0.38 * Math.sin(Math.PI * t) + wobble
                    : 0.82 + 0.18 * roundness + wobble), 0.12F, 1.04F);
            points.add(new Point(centerX + halfWidth, y + height * t));
        }
        return points;
    }

    private List<Point> fallingBlobPolygon(int x, int y, int width, int height, float phase) {
        int segments = Math.max(36, Math.min(110, Math.max(height, width) / 2));
        List<Point> points = new ArrayList<>(segments * 2 + 2);
        double centerX = x + width * 0.5;
        for (int step = 0; step <= segments; step++) {
            double t = (double) step / segments;
            double bulge = Math.sin(Math.PI * t);
            double wobble = Math.sin(phase + t * 8.0) * 0.045 * bulge;
            // With bulge 0 at both ends the half width there is 0.44 of half the width; past t =
            // 0.7 the width tapers by up to 0.1 more toward the bottom.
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

    private List<Point> splitPiecePolygon(int x, int y, int width, int height, int side, float progress) {
        int segments = Math.max(36, Math.min(120, height / 5));
        // settle stays 0 until progress reaches 0.7, then eases smoothly up to 1 at progress 1.
        double settle = smootherstep(clamp((progress - 0.7F) / 0.3F, 0.0F, 1.0F));
        List<Point> points = new ArrayList<>(segments + 24);
        // Corners round more as the piece settles but never exceed a radius of 16.
        double cornerRadius = Math.min(16.0, Math.min(width, height) * 0.035 + 8.0 * settle);
        if (side < 0) {
            // Left piece: wavy cut along its right edge
            this.addArc(points, x + cornerRadius, y + cornerRadius, cornerRadius, Math.PI, Math.PI * 1.5, 16);
            points.add(new Point(x + width, y));
            for (int step = 0; step <= segments; step++) {
                double t = (double) step / segments;
                double wave = Math.sin(t * Math.PI * 5.0 + progress * 3.0F) * 8.0 * (1.0 - progress * 0.25);
                double sag = Math.sin(t * Math.PI) * height * 0.02 * progress;
                // Settling pulls the cut edge up to 8 pixels back toward the piece, most at the
                // vertical middle.
                double edgeX = x + width + wave - settle * 8.0 * Math.sin(t * Math.PI);
                points.add(new Point(edgeX, y + height * t + sag));
            }
            this.addArc(points, x + cornerRadius, y + height - cornerRadius, cornerRadius, Math.PI / 2.0, Math.PI, 16);
        } else {
            // Right piece: wavy cut along its left edge
            this.addArc(points, x + width - cornerRadius, y + cornerRadius, cornerRadius, -Math.PI / 2.0, 0.0, 16);
            this.addArc(points, x + width - cornerRadius, y + height - cornerRadius, cornerRadius, 0.0, Math.PI / 2.0, 16);
            // The right piece walks its cut bottom to top so the outline closes after the two
            // right-hand corner arcs.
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

    private void ensureTempPolygonCapacity(int required) {
        if (this.tempPolyXs.length >= required && this.tempPolyYs.length >= required) {
            return;
        }
        int length;
        // Grows by doubling from the current length, e.g. 160 becomes 320 for a need of 200. Both
        // arrays get the same length and their old contents are discarded.
        for (length = this.tempPolyXs.length; length < required; length *= 2) {}
        this.tempPolyXs = new double[length];
        this.tempPolyYs = new double[length];
    }

    private List<Point> circlePolygon(double centerX, double centerY, double radius, int segments) {
        // The key rounds to 1/16 pixel, so centers or radii closer than about 1/32 pixel reuse the
        // same points. The cached list is returned directly and must not be modified.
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
        // The whole cache is dropped once it passes 192 entries, not just the oldest ones.
        if (this.circlePolygonCache.size() > 192) this.circlePolygonCache.clear();
        this.circlePolygonCache.put(key, points);
        return points;
    }

    private List<Point> roundedGearPolygon(double centerX, double centerY, double radius, double toothDepth, int teeth, int minSegments) {
        String key = Math.round(centerX * 16.0) + ":" + Math.round(centerY * 16.0) + ":" + Math.round(radius * 16.0) + ":"
                + Math.round(toothDepth * 16.0) + ":" + teeth + ":" + minSegments;
        List<Point> cached = this.gearPolygonCache.get(key);
        if (cached != null) {
            return cached;
        }
        // At least 18 points per tooth, so a 6-tooth gear gets 108 points unless minSegments asks
        // for more.
        int segments = Math.max(teeth * 18, minSegments);
        // The base circle never shrinks below radius 1, even when toothDepth reaches or exceeds
        // radius.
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
            // Java's % keeps the sign, so this can be negative; it is brought into 0 to 360 below.
            // Pure red 0xFF0000 gives hue 0, saturation 1, value 1.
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

    private int hsvToRgb(float hue, float saturation, float value) {
        // Wraps any hue into 0 to 360, e.g. -30 becomes 330.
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
        // Each channel is clamped to 0 to 255 and the result carries no alpha bits.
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
        // A one-pixel-high divider whose alpha follows the transition.
        this.fill(context, x, y, width, 1, withAlpha(this.palette.accentDivider, transition));
    }

    private void drawText(class_332 context, String text, int x, int y, int color, boolean shadow) {
        class_327 renderer = this.textRenderer();
        if (renderer != null && context != null) {
            String safeText = text == null ? "" : text;
            if (shadow) {
                // The shadow is drawn first and one pixel down and right so the main text lands on
                // top of it.
                this.drawTextCompat(context, renderer, safeText, x + 1, y + 1, this.palette.shadowText);
            }
            this.drawTextCompat(context, renderer, safeText, x, y, color);
        }
    }

    private void drawTextCompat(class_332 context, class_327 renderer, String text, int x, int y, int color) {
        // Scaled drawing takes precedence; the plain draw runs only when it reports that it did
        // not draw.
        if (KeybindOverlayTextScale.drawScaled(context, renderer, text, x, y, color)) {
            return;
        }
        KeybindOverlayFastDraw.drawText(context, renderer, text, x, y, color);
    }

    private Method findDrawTextMethod(class_332 context, class_327 renderer) {
        // Public methods, inherited ones included, are tried first; declared methods add
        // non-public ones of the context class itself.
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
            // The first parameter also matches by class name, for when assignability to the
            // renderer's runtime class fails.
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

    private Object convertDrawTextArg(Class<?> type, String text) {
        if (type.isAssignableFrom(String.class)) {
            return text;
        }
        class_2561 literal = literalText(text);
        if (literal == null) {
            return null;
        }
        // Returns null when neither the string, the literal text nor a converted form fits the
        // parameter type.
        if (type.isInstance(literal)) {
            return literal;
        }
        Object ordered = this.orderedText(literal, type);
        if (ordered != null) {
            return ordered;
        }
        return null;
    }

    // Finds a no-arg method on the text object that converts it to the requested type
    private Object orderedText(Object text, Class<?> type) {
        try {
            // The first no-argument method whose return type fits wins, and getMethods gives no
            // fixed order. Any failure yields null.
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

    private void drawCentered(class_332 context, String text, int x, int y, int width, int color, boolean shadow) {
        // Trimming to width - 8 leaves at least 4 pixels on each side; centering uses the trimmed
        // width.
        String trimmed = this.trim(text, width - 8);
        this.drawText(context, trimmed, x + (width - this.textWidth(trimmed)) / 2, y, color, shadow);
    }

    private int textWidth(String text) {
        String safeText = text == null ? "" : text;
        Integer cached = this.textWidthCache.get(safeText);
        if (cached != null) {
            return cached;
        }
        class_327 renderer = this.textRenderer();
        // Without a renderer the width is estimated at 6 pixels per character.
        int width = renderer == null ? safeText.length() * 6 : renderer.method_1727(safeText);
        if (this.textWidthCache.size() > 2048) this.textWidthCache.clear();
        this.textWidthCache.put(safeText, width);
        return width;
    }

    private class_327 textRenderer() {
        try {
            class_310 client = class_310.method_1551();
            return client == null ? null : client.field_1772;
        } catch (Throwable e) {
            return null;
        }
    }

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
                // Rounding mid up keeps low rising when the prefix fits, so the loop always ends;
                // low only ever holds a length whose prefix plus ellipsis fits, or 0.
                int mid = low + high + 1 >>> 1;
                if (this.textWidth(text.substring(0, mid) + ellipsis) <= maxWidth) {
                    low = mid;
                } else {
                    high = mid - 1;
                }
            }
            // When not even one character fits, the result is the bare ellipsis, even if the
            // ellipsis alone is wider than maxWidth.
            result = text.substring(0, Math.max(0, low)) + ellipsis;
        }
        if (this.trimCache.size() > 2048) this.trimCache.clear();
        this.trimCache.put(key, result);
        return result;
    }

    private List<String> previewLinesForKey(List<BindInfo> binds, int maxWidth, int maxLines) {
        // Null or empty binds, or a line limit of zero or less, give an empty immutable list.
        if (binds != null && !binds.isEmpty() && maxLines > 0) {
            StringBuilder builder = new StringBuilder();
            // The key holds width, line limit and every action name in order, so binds with the
            // same names share one entry.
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
                        // This early return stores the list without the size check below, and the
                        // same list instance is handed to every later caller with this key, so
                        // callers must not modify it.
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

    private List<String> splitPreviewWords(String text, int maxWidth) {
        String clean = text == null ? "" : text.trim();
        String key = maxWidth + "|" + clean;
        List<String> cached = this.splitPreviewWordsCache.get(key);
        if (cached != null)
            return cached;

        // A blank input splits to one empty word, which is skipped, so the result is an empty
        // list.
        String[] words = clean.split("\\s+");
        List<String> lines = new ArrayList<>();
        String line = "";

        for (String word : words) {
            if (word.isBlank())
                continue;
            String candidate = line.isBlank() ? word : line + " " + word;
            // A single word wider than maxWidth still gets its own line, because a blank line
            // never splits; the caller trims it to width.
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

    private String previewName(String actionName) {
        String clean = actionName == null ? "" : actionName.trim();
        // Names that differ only in surrounding spaces share one cache entry.
        String cached = this.previewNameCache.get(clean);
        if (cached != null)return cached;
        String lowerCase = clean.toLowerCase(Locale.ROOT);
        String result;
        // Movement actions get fixed short labels; other names become a hotbar digit when one is
        // found, otherwise lose their prefixes.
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
}
