/*
 * Builds a four-cornered polygon with its own colour at each corner and hands it to the render
 * state held by a Minecraft draw context. enqueue checks the context type, reads that state
 * through a reflected field cached in drawContextStateField, and passes a new element to it. The
 * constructor turns the framebuffer-pixel clip into a scissor rectangle and into bounds around the
 * corners, dividing both by the scale factors. Later, method_70917 writes the corners in the order
 * top-left, bottom-left, bottom-right, top-right.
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

public final class KeybindOverlayQueuedGradientElement implements class_11244 {
	/**
	 * Shared by every call, and replaced whenever the draw context's class does not inherit the
	 * field's declaring class.
	 */
	private static Field drawContextStateField;

	private final float tlX;
	private final float tlY;
	private final float blX;
	private final float blY;
	private final float brX;
	private final float brY;
	private final float trX;
	private final float trY;
	private final int tlColor;
	private final int blColor;
	private final int brColor;
	private final int trColor;
	private final class_8030 scissor;
	private final class_8030 bounds;

	private KeybindOverlayQueuedGradientElement(
			float tlX,
			float tlY,
			float blX,
			float blY,
			float brX,
			float brY,
			float trX,
			float trY,
			int tlColor,
			int blColor,
			int brColor,
			int trColor,
			float clipMinX,
			float clipMinY,
			float clipMaxX,
			float clipMaxY,
			int framebufferWidth,
			int framebufferHeight,
			float scaleFactorX,
			float scaleFactorY
	) {
		this.tlX = tlX;
		this.tlY = tlY;
		this.blX = blX;
		this.blY = blY;
		this.brX = brX;
		this.brY = brY;
		this.trX = trX;
		this.trY = trY;
		this.tlColor = tlColor;
		this.blColor = blColor;
		this.brColor = brColor;
		this.trColor = trColor;
		// Clamping keeps a zero or negative scale from dividing by zero below; a scale of 0
		// becomes 0.0001, so a clip edge of 1 maps to 10000.
		float safeScaleX = Math.max(0.0001F, scaleFactorX);
		float safeScaleY = Math.max(0.0001F, scaleFactorY);
		this.scissor = makeScissor(clipMinX, clipMinY, clipMaxX, clipMaxY, framebufferWidth, framebufferHeight, safeScaleX, safeScaleY);
		this.bounds = makeBounds(
				tlX,
				tlY,
				blX,
				blY,
				brX,
				brY,
				trX,
				trY,
				clipMinX / safeScaleX,
				clipMinY / safeScaleY,
				clipMaxX / safeScaleX,
				clipMaxY / safeScaleY
		);
	}

	public static void enqueue(
			Object context,
			float tlX,
			float tlY,
			float blX,
			float blY,
			float brX,
			float brY,
			float trX,
			float trY,
			int tlColor,
			int blColor,
			int brColor,
			int trColor,
			float clipMinX,
			float clipMinY,
			float clipMaxX,
			float clipMaxY,
			int framebufferWidth,
			int framebufferHeight,
			float scaleFactorX,
			float scaleFactorY
	) {
		// Any failure, including the type check's IllegalArgumentException and reflection errors,
		// surfaces as one IllegalStateException that carries the cause.
		try {
			if (!(context instanceof class_332 drawContext)) {
				throw new IllegalArgumentException("draw context is not Minecraft DrawContext");
			}

			state(drawContext).method_70919(new KeybindOverlayQueuedGradientElement(
					tlX,
					tlY,
					blX,
					blY,
					brX,
					brY,
					trX,
					trY,
					tlColor,
					blColor,
					brColor,
					trColor,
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
			throw new IllegalStateException("could not queue Keybind Overlay gradient", throwable);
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
		vertex(vertexConsumer, this.tlX, this.tlY, this.tlColor);
		vertex(vertexConsumer, this.blX, this.blY, this.blColor);
		vertex(vertexConsumer, this.brX, this.brY, this.brColor);
		vertex(vertexConsumer, this.trX, this.trY, this.trColor);
	}

	private static void vertex(class_4588 vertexConsumer, float x, float y, int color) {
		vertexConsumer.method_22912(x, y, 0.0F).method_39415(color);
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
		// The half-pixel tolerance treats a clip of 0..1920 on a 1920-pixel-wide framebuffer, with
		// the same on Y, as no clip, so null is returned instead of a rectangle.
		boolean fullFrame = clipMinX <= 0.5F
				&& clipMinY <= 0.5F
				&& clipMaxX >= framebufferWidth - 0.5F
				&& clipMaxY >= framebufferHeight - 0.5F;
		if (fullFrame) {
			return null;
		}

		// Flooring the minimum and ceiling the maximum never shrinks the clip; with scale 2, a
		// clip of 101..301 becomes 50..151, width 101. The max calls keep the origin at zero or
		// above and the width and height at zero or above.
		int minX = Math.max(0, (int) Math.floor(clipMinX / scaleFactorX));
		int minY = Math.max(0, (int) Math.floor(clipMinY / scaleFactorY));
		int maxX = Math.max(minX, (int) Math.ceil(clipMaxX / scaleFactorX));
		int maxY = Math.max(minY, (int) Math.ceil(clipMaxY / scaleFactorY));
		return new class_8030(minX, minY, maxX - minX, maxY - minY);
	}

	private static class_8030 makeBounds(
			float tlX,
			float tlY,
			float blX,
			float blY,
			float brX,
			float brY,
			float trX,
			float trY,
			float clipMinX,
			float clipMinY,
			float clipMaxX,
			float clipMaxY
	) {
		// The box around the four corners is widened by one unit on every side and then cut to the
		// already scaled clip; for corners spanning x 10..20 and a clip max of 15, minX is 9 and
		// maxX is 15, giving left 9 and width 6.
		float quadMinX = Math.min(Math.min(tlX, blX), Math.min(brX, trX));
		float quadMinY = Math.min(Math.min(tlY, blY), Math.min(brY, trY));
		float quadMaxX = Math.max(Math.max(tlX, blX), Math.max(brX, trX));
		float quadMaxY = Math.max(Math.max(tlY, blY), Math.max(brY, trY));
		float minX = Math.max(quadMinX - 1.0F, clipMinX);
		float minY = Math.max(quadMinY - 1.0F, clipMinY);
		float maxX = Math.min(quadMaxX + 1.0F, clipMaxX);
		float maxY = Math.min(quadMaxY + 1.0F, clipMaxY);
		int left = (int) Math.floor(minX);
		int top = (int) Math.floor(minY);
		// Forcing right and bottom at least one past left and top keeps the box at least 1 by 1,
		// even when the clip lies wholly outside the quad.
		int right = Math.max(left + 1, (int) Math.ceil(maxX));
		int bottom = Math.max(top + 1, (int) Math.ceil(maxY));
		return new class_8030(left, top, right - left, bottom - top);
	}

	// The draw context's render state is not exposed, so it is read through reflection.
	private static class_11246 state(class_332 drawContext) throws Exception {
		// The cached field is reused only while it is declared on the context's class or one of
		// its supertypes; otherwise the search starts again from the context's class.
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
		// Walks up the superclass chain, stopping before Object, and makes the first match
		// accessible; if no class declares the name, NoSuchFieldException reaches enqueue.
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
}
