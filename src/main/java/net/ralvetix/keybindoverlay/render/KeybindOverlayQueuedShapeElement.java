/*
 * Builds a rotated rectangle with optionally rounded corners, a fill colour and an optional
 * border, and hands it to the render state held by a Minecraft draw context. enqueue checks the
 * context, reads that state through a reflected field cached in drawContextStateField, and passes
 * a new element. The constructor clamps sizes, precomputes the rotation's cosine and sine, and
 * derives the scissor and bounds from the framebuffer-pixel clip. method_70917 chooses fill,
 * border ring or both, and writes every piece as quads built from rectangleCorners or from the
 * 24-point outline made by perimeter, all rotated about cx, cy.
 */
package net.ralvetix.keybindoverlay.render;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.lang.reflect.Field;

import net.minecraft.class_10799;
import net.minecraft.class_11231;
import net.minecraft.class_11244;
import net.minecraft.class_11246;
import net.minecraft.class_332;
import net.minecraft.class_4588;
import net.minecraft.class_8030;

public final class KeybindOverlayQueuedShapeElement implements class_11244 {
	/**
	 * Each corner arc gets six points including both ends, so an outline has 24 points and
	 * neighbouring arcs are joined by straight edges.
	 */
	private static final int CORNER_SEGMENTS = 6;
	private static final int PERIMETER_POINTS = CORNER_SEGMENTS * 4;
	private static Field drawContextStateField;

	private final float cx;
	private final float cy;
	private final float halfW;
	private final float halfH;
	private final float rotation;
	private final float cosRotation;
	private final float sinRotation;
	private final float radius;
	private final float border;
	private final int fill;
	private final int borderColor;
	private final class_8030 scissor;
	private final class_8030 bounds;

	private KeybindOverlayQueuedShapeElement(
			float cx,
			float cy,
			float halfWidth,
			float halfHeight,
			float rotation,
			float radius,
			float border,
			int fill,
			int borderColor,
			float clipMinX,
			float clipMinY,
			float clipMaxX,
			float clipMaxY,
			int framebufferWidth,
			int framebufferHeight,
			float scaleFactorX,
			float scaleFactorY
	) {
		this.cx = cx;
		this.cy = cy;
		// Half sizes are kept at least 0.001, so zero or negative sizes still give a tiny shape;
		// radius and border are floored at zero.
		this.halfW = Math.max(0.001F, halfWidth);
		this.halfH = Math.max(0.001F, halfHeight);
		this.rotation = rotation;
		this.cosRotation = (float) Math.cos(rotation);
		this.sinRotation = (float) Math.sin(rotation);
		this.radius = Math.max(0.0F, radius);
		this.border = Math.max(0.0F, border);
		this.fill = fill;
		this.borderColor = borderColor;
		float safeScaleX = Math.max(0.0001F, scaleFactorX);
		float safeScaleY = Math.max(0.0001F, scaleFactorY);
		this.scissor = makeScissor(clipMinX, clipMinY, clipMaxX, clipMaxY, framebufferWidth, framebufferHeight, safeScaleX, safeScaleY);
		this.bounds = makeBounds(cx, cy, this.halfW, this.halfH, rotation, clipMinX / safeScaleX, clipMinY / safeScaleY, clipMaxX / safeScaleX, clipMaxY / safeScaleY);
	}

	public static void enqueue(
			Object context,
			float cx,
			float cy,
			float halfWidth,
			float halfHeight,
			float rotation,
			float radius,
			float border,
			int fill,
			int borderColor,
			float clipMinX,
			float clipMinY,
			float clipMaxX,
			float clipMaxY,
			int framebufferWidth,
			int framebufferHeight,
			float scaleFactorX,
			float scaleFactorY
	) {
		// Any failure, including the context type check, is rethrown as one IllegalStateException
		// with the cause attached.
		try {
			if (!(context instanceof class_332 drawContext)) {
				throw new IllegalArgumentException("draw context is not Minecraft DrawContext");
			}

			state(drawContext).method_70919(new KeybindOverlayQueuedShapeElement(
					cx,
					cy,
					halfWidth,
					halfHeight,
					rotation,
					radius,
					border,
					fill,
					borderColor,
					clipMinX,
					clipMinY,
					clipMaxX,
					clipMaxY,
					framebufferWidth,
					framebufferHeight,
					scaleFactorX,
					scaleFactorY
			));
		} catch (Throwable throwable) {
			throw new IllegalStateException("could not queue Keybind Overlay shape", throwable);
		}
	}

	@Override
	public RenderPipeline comp_4055() {
		return class_10799.field_56879;
	}

	@Override
	public class_11231 comp_4056() {
		return class_11231.method_70899();
	}

	@Override
	public class_8030 comp_4069() {
		return this.scissor;
	}

	@Override
	public class_8030 comp_4274() {
		return this.bounds;
	}

	@Override
	public void method_70917(class_4588 vertexConsumer) {
		// A colour with zero alpha, or a border of 0.001 or less, is skipped; if neither part
		// remains, nothing is written.
		boolean drawFill = alpha(this.fill) != 0;
		boolean drawBorder = this.border > 0.001F && alpha(this.borderColor) != 0;
		if (!drawFill && !drawBorder) {
			return;
		}

		// Inner half sizes are what the border leaves inside, and the outer radius is capped at
		// the smaller half size; for halfW 10, halfH 8, radius 12 and border 2, the outer radius
		// is 8 and the inner one 6.
		float innerHalfW = this.halfW - this.border;
		float innerHalfH = this.halfH - this.border;
		float maxRadius = Math.min(this.radius, Math.min(this.halfW, this.halfH));

		if (drawBorder) {
			if (innerHalfW > 0.001F && innerHalfH > 0.001F) {
				float innerRadius = Math.max(0.0F, maxRadius - this.border);
				this.emitRoundedRing(vertexConsumer, this.halfW, this.halfH, maxRadius, innerHalfW, innerHalfH, innerRadius, this.borderColor);
			} else {
				// When the border leaves no inside, for example halfH 4 with border 5, the whole
				// shape is filled with the border colour and the fill is not drawn at all.
				this.emitRoundedFill(vertexConsumer, this.halfW, this.halfH, maxRadius, this.borderColor);
			}
		}

		// The fill is written after the ring and goes inside it, or covers the whole shape when
		// there is no border.
		if (drawFill) {
			if (drawBorder && innerHalfW > 0.001F && innerHalfH > 0.001F) {
				this.emitRoundedFill(vertexConsumer, innerHalfW, innerHalfH, Math.max(0.0F, maxRadius - this.border), this.fill);
			} else if (!drawBorder) {
				this.emitRoundedFill(vertexConsumer, this.halfW, this.halfH, maxRadius, this.fill);
			}
		}
	}

	private void emitRoundedFill(class_4588 vertexConsumer, float halfW, float halfH, float radius, int color) {
		// A radius of 0.001 or less needs no arcs, so a single quad from the four rotated corners
		// is written.
		if (radius <= 0.001F) {
			float[] corners = this.rectangleCorners(halfW, halfH);
			emitQuad(vertexConsumer, corners[0], corners[1], corners[2], corners[3], corners[4], corners[5], corners[6], corners[7], color);
			return;
		}

		float[] px = new float[PERIMETER_POINTS];
		float[] py = new float[PERIMETER_POINTS];
		int count = this.perimeter(px, py, halfW, halfH, radius);
		// Fan around the centre; each triangle is sent as a quad with a repeated vertex.
		for (int i = 0; i < count; i++) {
			int next = (i + 1) % count;
			emitQuad(vertexConsumer, this.cx, this.cy, px[next], py[next], px[i], py[i], px[i], py[i], color);
		}
	}

	private void emitRoundedRing(class_4588 vertexConsumer, float outerHalfW, float outerHalfH, float outerRadius, float innerHalfW, float innerHalfH, float innerRadius, int color) {
		// Points pair up by index: outer and inner points i and next form one quad, and each
		// perimeter call returns 24, so the pairs line up. When only the inner radius is zero, its
		// six points per corner collapse onto the corner and the quads join that point to the
		// outer arc.
		if (outerRadius <= 0.001F && innerRadius <= 0.001F) {
			this.emitRectangularRing(vertexConsumer, outerHalfW, outerHalfH, innerHalfW, innerHalfH, color);
			return;
		}

		float[] outerX = new float[PERIMETER_POINTS];
		float[] outerY = new float[PERIMETER_POINTS];
		float[] innerX = new float[PERIMETER_POINTS];
		float[] innerY = new float[PERIMETER_POINTS];
		int outerCount = this.perimeter(outerX, outerY, outerHalfW, outerHalfH, outerRadius);
		int innerCount = this.perimeter(innerX, innerY, innerHalfW, innerHalfH, innerRadius);
		int count = Math.min(outerCount, innerCount);
		for (int i = 0; i < count; i++) {
			int next = (i + 1) % count;
			emitQuad(vertexConsumer, outerX[i], outerY[i], innerX[i], innerY[i], innerX[next], innerY[next], outerX[next], outerY[next], color);
		}
	}

	private void emitRectangularRing(class_4588 vertexConsumer, float outerHalfW, float outerHalfH, float innerHalfW, float innerHalfH, int color) {
		float[] outer = this.rectangleCorners(outerHalfW, outerHalfH);
		float[] inner = this.rectangleCorners(innerHalfW, innerHalfH);
		// One quad per side runs from outer corner i to the next outer corner and back along the
		// inner edge; the mask wraps next from 3 to 0.
		for (int i = 0; i < 4; i++) {
			int next = (i + 1) & 3;
			emitQuad(
					vertexConsumer,
					outer[i * 2],
					outer[i * 2 + 1],
					outer[next * 2],
					outer[next * 2 + 1],
					inner[next * 2],
					inner[next * 2 + 1],
					inner[i * 2],
					inner[i * 2 + 1],
					color
			);
		}
	}

	private float[] rectangleCorners(float halfW, float halfH) {
		// Corners are stored as x, y pairs in the order (-halfW,-halfH), (-halfW,halfH),
		// (halfW,halfH), (halfW,-halfH), each rotated and moved by transform.
		float[] corners = new float[8];
		this.transform(-halfW, -halfH, corners, 0);
		this.transform(-halfW, halfH, corners, 2);
		this.transform(halfW, halfH, corners, 4);
		this.transform(halfW, -halfH, corners, 6);
		return corners;
	}

	private int perimeter(float[] xs, float[] ys, float halfW, float halfH, float radius) {
		// The radius is clamped to 0..min(halfW, halfH) so arc centres never pass the middle. Arcs
		// start at the (+halfW, -halfH) corner and continue through (+,+) and (-,+) to (-,-), each
		// sweeping a further 90 degrees; the arrays must hold at least PERIMETER_POINTS entries.
		float r = Math.max(0.0F, Math.min(radius, Math.min(halfW, halfH)));
		int index = 0;
		index = appendCorner(xs, ys, index, halfW - r, -halfH + r, r, -90.0F, 0.0F);
		index = appendCorner(xs, ys, index, halfW - r, halfH - r, r, 0.0F, 90.0F);
		index = appendCorner(xs, ys, index, -halfW + r, halfH - r, r, 90.0F, 180.0F);
		index = appendCorner(xs, ys, index, -halfW + r, -halfH + r, r, 180.0F, 270.0F);
		return index;
	}

	private int appendCorner(float[] xs, float[] ys, int index, float centerX, float centerY, float radius, float startDegrees, float endDegrees) {
		for (int segment = 0; segment < CORNER_SEGMENTS; segment++) {
			// Alpha steps through 0, 0.2 up to 1, so the arc from -90 to 0 degrees samples -90,
			// -72, -54, -36, -18 and 0; each point is then rotated and moved as in transform.
			float alpha = segment / (float) (CORNER_SEGMENTS - 1);
			float degrees = startDegrees + (endDegrees - startDegrees) * alpha;
			double radians = Math.toRadians(degrees);
			float localX = centerX + (float) Math.cos(radians) * radius;
			float localY = centerY + (float) Math.sin(radians) * radius;
			xs[index] = this.cx + localX * this.cosRotation - localY * this.sinRotation;
			ys[index] = this.cy + localX * this.sinRotation + localY * this.cosRotation;
			index++;
		}
		return index;
	}

	private void transform(float localX, float localY, float[] out, int index) {
		// Rotates the local point by the stored angle and moves it to cx, cy; with a rotation of
		// π/2, local (1, 0) lands at (cx, cy + 1).
		out[index] = this.cx + localX * this.cosRotation - localY * this.sinRotation;
		out[index + 1] = this.cy + localX * this.sinRotation + localY * this.cosRotation;
	}

	private static void emitQuad(class_4588 vertexConsumer, float x0, float y0, float x1, float y1, float x2, float y2, float x3, float y3, int color) {
		vertexConsumer.method_22912(x0, y0, 0.0F).method_39415(color);
		vertexConsumer.method_22912(x1, y1, 0.0F).method_39415(color);
		vertexConsumer.method_22912(x2, y2, 0.0F).method_39415(color);
		vertexConsumer.method_22912(x3, y3, 0.0F).method_39415(color);
	}

	private static class_8030 makeScissor(
			float clipMinX,
			float clipMinY,
			float clipMaxX,
			float clipMaxY,
			int framebufferWidth,
			int framebufferHeight,
			float scaleFactorX,
			float scaleFactorY
	) {
		// A clip within half a pixel of the whole framebuffer gives null. Otherwise the clip is
		// divided by the scale, floored at the minimum and ceiled at the maximum.
		boolean fullFrame = clipMinX <= 0.5F
				&& clipMinY <= 0.5F
				&& clipMaxX >= framebufferWidth - 0.5F
				&& clipMaxY >= framebufferHeight - 0.5F;
		if (fullFrame) {
			return null;
		}

		int minX = Math.max(0, (int) Math.floor(clipMinX / scaleFactorX));
		int minY = Math.max(0, (int) Math.floor(clipMinY / scaleFactorY));
		int maxX = Math.max(minX, (int) Math.ceil(clipMaxX / scaleFactorX));
		int maxY = Math.max(minY, (int) Math.ceil(clipMaxY / scaleFactorY));
		return new class_8030(minX, minY, maxX - minX, maxY - minY);
	}

	private static class_8030 makeBounds(
			float cx,
			float cy,
			float halfW,
			float halfH,
			float rotation,
			float clipMinX,
			float clipMinY,
			float clipMaxX,
			float clipMaxY
	) {
		float cos = (float) Math.cos(rotation);
		float sin = (float) Math.sin(rotation);
		// These are the half extents of the rotated rectangle's axis-aligned box; for halfW 10,
		// halfH 4 and a rotation of π/2, extentX is 4 and extentY is 10. The border lies inside
		// the half sizes and rounding only trims corners, so this box covers everything drawn; it
		// is widened by one unit, cut to the clip and kept at least 1 by 1.
		float extentX = Math.abs(cos) * halfW + Math.abs(sin) * halfH;
		float extentY = Math.abs(sin) * halfW + Math.abs(cos) * halfH;
		float minX = Math.max(cx - extentX - 1.0F, clipMinX);
		float minY = Math.max(cy - extentY - 1.0F, clipMinY);
		float maxX = Math.min(cx + extentX + 1.0F, clipMaxX);
		float maxY = Math.min(cy + extentY + 1.0F, clipMaxY);
		int left = (int) Math.floor(minX);
		int top = (int) Math.floor(minY);
		int right = Math.max(left + 1, (int) Math.ceil(maxX));
		int bottom = Math.max(top + 1, (int) Math.ceil(maxY));
		return new class_8030(left, top, right - left, bottom - top);
	}

	// The draw context's render state is not exposed, so it is read through reflection.
	private static class_11246 state(class_332 drawContext) throws Exception {
		// The cached field is looked up again only when the context's class does not inherit its
		// declaring class.
		if (drawContextStateField == null || !drawContextStateField.getDeclaringClass().isAssignableFrom(drawContext.getClass())) {
			drawContextStateField = findField(drawContext.getClass(), "field_59826");
		}
		Object state = drawContextStateField.get(drawContext);
		if (!(state instanceof class_11246 renderState)) {
			throw new IllegalStateException("DrawContext.state has unexpected type");
		}
		return renderState;
	}

	private static Field findField(Class<?> type, String name) throws Exception {
		Class<?> current = type;
		// The first class up the chain, stopping before Object, that declares the name wins;
		// otherwise NoSuchFieldException is thrown.
		while (current != null && current != Object.class) {
			try {
				Field field = current.getDeclaredField(name);
				field.setAccessible(true);
				return field;
			} catch (NoSuchFieldException ignored) {
				current = current.getSuperclass();
			}
		}
		throw new NoSuchFieldException(name);
	}

	private static int alpha(int color) {
		// Takes the top byte of the colour; 0x80FFFFFF gives 128.
		return color >>> 24 & 255;
	}
}
