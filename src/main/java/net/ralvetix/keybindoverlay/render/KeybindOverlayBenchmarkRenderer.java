/*
 * Collects GUI drawing calls made between beginFrame and endFrame into a per-frame capture, then
 * later draws the parts that need raw OpenGL. Shapes become 19-float instance records in a direct
 * buffer; outside a group they are also handed to KeybindOverlayQueuedShapeElement, and gradients,
 * cogs and melt meshes go to their own queued element classes. Text is kept as commands. Between
 * beginOverlayGroup and endOverlayGroup, shapes, gradients and text are recorded as ordered group
 * commands instead. onPreSwapFrame renders those commands into an offscreen texture and composites
 * it with the group alpha. All state is static and shared, so calls must run as beginFrame,
 * submissions, endFrame, onPreSwapFrame, and any failure routed through fail makes later guarded
 * calls throw.
 */
package net.ralvetix.keybindoverlay.render;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.ralvetix.keybindoverlay.KeybindOverlayQol;

/** Captures KOM shapes, gradients and text during a GUI frame and renders overlay groups with raw GL. */
public final class KeybindOverlayBenchmarkRenderer {
    /**
     * Each shape instance holds 19 floats: center x/y, half width/height, angle, corner radius,
     * border width, fill RGBA, stroke RGBA and clip left/top/right/bottom. This is the order
     * appendRect writes them in and the order ensureInitialized declares the vertex attributes in.
     */
    private static final int FLOATS_PER_INSTANCE = 19;
    /**
     * 19 floats of 4 bytes give a 76-byte stride, used both for buffer offsets and as the
     * attribute stride.
     */
    private static final int STRIDE = FLOATS_PER_INSTANCE * Float.BYTES;
    /**
     * Starting capacity is counted in instances, not bytes: 65536 instances times 76 bytes is
     * 4,980,736 bytes of direct memory.
     */
    private static final int INITIAL_CAPACITY = 1024 * 64;
    /**
     * Unit quad of two triangles, six vertices of two floats each, spanning -1 to 1 on both axes;
     * every shape instance is drawn from it.
     */
    private static final ByteBuffer QUAD = ByteBuffer.allocateDirect(12 * Float.BYTES).order(ByteOrder.nativeOrder());

    /**
     * Out-parameters for the GLFW framebuffer size query in readDimensions.
     */
    private static final IntBuffer WIDTH_BUFFER = ByteBuffer.allocateDirect(Integer.BYTES).order(ByteOrder.nativeOrder()).asIntBuffer();
    private static final IntBuffer HEIGHT_BUFFER = ByteBuffer.allocateDirect(Integer.BYTES).order(ByteOrder.nativeOrder()).asIntBuffer();
    /**
     * Scratch buffer for the four viewport integers that the render paths save and restore.
     */
    private static final IntBuffer VIEWPORT_BUFFER = ByteBuffer.allocateDirect(4 * Integer.BYTES).order(ByteOrder.nativeOrder()).asIntBuffer();
    /**
     * Written during capture, flipped by endFrame and replaced by a larger copy in ensureCapacity.
     * Other code must therefore always read it through this field rather than keep its own
     * reference.
     */
    private static ByteBuffer captureBuffer = allocate(INITIAL_CAPACITY);
    private static int captureCapacity = INITIAL_CAPACITY;
    /**
     * Count of instances written since beginFrame; it is also the index the next appendRect call
     * writes to.
     */
    private static int capturedInstances;
    /**
     * Instance count frozen by endFrame for the finished frame.
     */
    private static int readyInstances;
    /**
     * Text submitted outside a group collects here and is copied to READY_TEXT at endFrame, so the
     * next capture can start without disturbing text still waiting to be drawn.
     */
    private static final ArrayList<TextCommand> CAPTURE_TEXT = new ArrayList<>();
    private static final ArrayList<TextCommand> READY_TEXT = new ArrayList<>();
    private static int framebufferWidth;
    private static int framebufferHeight;
    private static int guiWidth;
    private static int guiHeight;
    private static float guiScaleX = 1.0f;
    private static float guiScaleY = 1.0f;
    /**
     * True only between beginFrame and endFrame, or until fail clears it; requireCapture rejects
     * drawing calls while it is false.
     */
    private static boolean capturing;
    private static boolean frameReady;
    private static boolean rendererLogged;
    /**
     * Once fail sets this, requireHealthy throws on every guarded call; nothing in this class
     * clears it again.
     */
    private static boolean fatal;
    private static Throwable fatalCause;
    /**
     * Draw context from beginFrame, forwarded to the queued element classes and dropped at
     * endFrame and release.
     */
    private static Object activeDrawContext;
    /**
     * Ordered draw list of the current group. Each entry points at an instance index in the
     * capture buffer, at GROUP_GRADIENTS or at GROUP_TEXT, so the three lists are always cleared
     * together.
     */
    private static final ArrayList<GroupCommand> GROUP_COMMANDS = new ArrayList<>();
    private static final ArrayList<GradientCommand> GROUP_GRADIENTS = new ArrayList<>();
    private static final ArrayList<TextCommand> GROUP_TEXT = new ArrayList<>();
    private static boolean groupCapturing;
    private static boolean groupReady;
    /**
     * Capture instance index at which the current group began.
     */
    private static int groupStartInstance;
    private static int groupInstanceCount;
    /**
     * Opacity used when the group texture is composited, clamped to 0..1 in beginOverlayGroup.
     */
    private static float groupAlpha = 1.0f;
    /**
     * Offscreen framebuffer and texture sized to the window framebuffer; ensureGroupTarget
     * recreates them when that size changes.
     */
    private static int groupFramebuffer;
    private static int groupTexture;
    private static int groupTargetWidth;
    private static int groupTargetHeight;
    private static int compositeProgram;
    private static int compositeVao;
    private static int compositeVbo;
    private static int compositeTextureUniform;
    private static int compositeAlphaUniform;
    private static int gradientProgram;
    private static int gradientVao;
    private static int gradientVbo;
    private static int gradientScreenUniform;
    private static boolean groupGpuInitialized;
    private static final ByteBuffer GROUP_QUAD = ByteBuffer.allocateDirect(12 * Float.BYTES).order(ByteOrder.nativeOrder());
    /**
     * Six gradient vertices of six floats each (x, y, r, g, b, a), 144 bytes, refilled for each
     * gradient draw.
     */
    private static final ByteBuffer GRADIENT_VERTICES = ByteBuffer.allocateDirect(6 * 6 * Float.BYTES).order(ByteOrder.nativeOrder());
    /**
     * Clip rectangle in GUI units set by setClip. currentClip turns it into a framebuffer-space
     * box for each submission, using that call's matrix.
     */
    private static boolean clipEnabled;
    private static int clipX;
    private static int clipY;
    private static int clipW;
    private static int clipH;

    /**
     * GL objects for the instanced shape program, created lazily by ensureInitialized; zero means
     * not created yet.
     */
    private static int program;
    private static int vao;
    private static int quadVbo;
    private static int instanceVbo;
    private static int screenUniform;
    private static boolean initialized;

    /**
     * Reflective handles resolved once and cached in static fields; the class and member names
     * used to find them are taken exactly as written.
     */
    private static Method minecraftGetInstance, minecraftGetWindow, windowGetHandle;
    private static Method glfwGetFramebufferSize;
    private static Field screenWidthField, screenHeightField;
    private static Method getMatrices;
    private static Method matrixM00, matrixM01, matrixM10, matrixM11, matrixM20, matrixM21;
    private static Class<?> pointClass;
    private static Method pointXAccessor, pointYAccessor;
    private static Field minecraftTextRendererField;
    private static Constructor<?> bufferAllocatorConstructor;
    private static Method bufferAllocatorClose;
    private static Method vertexConsumerProviderImmediate;
    private static Method immediateDraw;
    private static Method textDraw;
    private static Object normalTextLayer;
    private static Constructor<?> matrix4fConstructor;
    private static Method matrix4fIdentity;
    private static Method matrix4fM00, matrix4fM01, matrix4fM10, matrix4fM11, matrix4fM30, matrix4fM31;
    private static Constructor<?> projection2Constructor;
    private static Method projection2Set;
    private static Object textProjection;
    private static Method renderSystemBackupProjection;
    private static Method renderSystemSetProjection;
    private static Method renderSystemRestoreProjection;
    private static Method renderSystemGetModelViewStack;
    private static Method renderSystemEnableTextScissor;
    private static Method renderSystemDisableTextScissor;
    private static Method renderSystemGetTextScissorState;
    private static Method scissorStateIsEnabled;
    private static Method scissorStateGetX;
    private static Method scissorStateGetY;
    private static Method scissorStateGetWidth;
    private static Method scissorStateGetHeight;
    private static Object orthographicProjectionType;
    private static Method modelViewPush;
    private static Method modelViewPop;
    private static Method modelViewIdentity;
    /**
     * Found on the screen's class chain by readSlideProgress; the value it reads each frame feeds
     * specialTextScale.
     */
    private static Field slideProgressField;
    private static float currentSlideProgress;
    /**
     * Screen from the latest beginFrame, passed to KeybindOverlayQol.borderWidth when a panel with
     * a visible stroke is captured.
     */
    private static Object currentScreen;

    private KeybindOverlayBenchmarkRenderer() {
    }

    /**
     * Starts a capture frame: resolves reflection, reads the framebuffer and GUI sizes, and resets
     * every capture list, counter, clip and group flag. Errors go through fail, which marks the
     * renderer fatal and rethrows.
     */
    public static void beginFrame(Object screen, Object drawContext) {
        requireHealthy();
        try {
            ensureReflection(screen, drawContext);
            readDimensions(screen);
            currentSlideProgress = readSlideProgress(screen);
            currentScreen = screen;
            // clear resets the position to zero, so new instances overwrite the previous frame's
            // data from the start.
            captureBuffer.clear();
            capturedInstances = 0;
            CAPTURE_TEXT.clear();
            capturing = true;
            frameReady = false;
            activeDrawContext = drawContext;
            clipEnabled = false;
            groupCapturing = false;
            groupReady = false;
            groupStartInstance = 0;
            groupInstanceCount = 0;
            groupAlpha = 1.0f;
            GROUP_COMMANDS.clear();
            GROUP_GRADIENTS.clear();
            GROUP_TEXT.clear();
        } catch (Throwable t) {
            fail("begin capture", t);
        }
    }

    /**
     * Hands the capture over to the ready state. Without a matching beginFrame it does nothing.
     */
    public static void endFrame() {
        requireHealthy();
        if (!capturing) return;
        capturing = false;
        readyInstances = capturedInstances;
        READY_TEXT.clear();
        // The list contents are copied so the next beginFrame can clear CAPTURE_TEXT without
        // losing text still to be drawn.
        READY_TEXT.addAll(CAPTURE_TEXT);
        // Flip sets the limit to the bytes written, so readers see exactly capturedInstances times
        // 76 bytes.
        captureBuffer.flip();
        frameReady = false;
        // The group is drawn at the next onPreSwapFrame only when it recorded at least one
        // command.
        groupReady = !GROUP_COMMANDS.isEmpty();
        activeDrawContext = null;
    }

    /**
     * Drops captured and pending work without touching any GL objects; the fatal flag is left as
     * it is.
     */
    public static void release() {
        capturing = false;
        frameReady = false;
        readyInstances = 0;
        capturedInstances = 0;
        CAPTURE_TEXT.clear();
        READY_TEXT.clear();
        GROUP_COMMANDS.clear();
        GROUP_GRADIENTS.clear();
        GROUP_TEXT.clear();
        groupCapturing = false;
        groupReady = false;
        activeDrawContext = null;
    }

    /**
     * Frees each GL object this class created, swallowing errors per object so one failed delete
     * does not stop the rest. It then zeroes the handles and init flags, so the next render lazily
     * recreates them.
     */
    public static void closeGpu() {
        release();
        try { if (program != 0) GlApi.deleteProgram(program); } catch (Throwable ignored) {}
        try { if (quadVbo != 0) GlApi.deleteBuffer(quadVbo); } catch (Throwable ignored) {}
        try { if (instanceVbo != 0) GlApi.deleteBuffer(instanceVbo); } catch (Throwable ignored) {}
        try { if (vao != 0) GlApi.deleteVertexArray(vao); } catch (Throwable ignored) {}
        try { if (groupFramebuffer != 0) GlApi.deleteFramebuffer(groupFramebuffer); } catch (Throwable ignored) {}
        try { if (groupTexture != 0) GlApi.deleteTexture(groupTexture); } catch (Throwable ignored) {}
        try { if (compositeProgram != 0) GlApi.deleteProgram(compositeProgram); } catch (Throwable ignored) {}
        try { if (gradientProgram != 0) GlApi.deleteProgram(gradientProgram); } catch (Throwable ignored) {}
        try { if (compositeVbo != 0) GlApi.deleteBuffer(compositeVbo); } catch (Throwable ignored) {}
        try { if (gradientVbo != 0) GlApi.deleteBuffer(gradientVbo); } catch (Throwable ignored) {}
        try { if (compositeVao != 0) GlApi.deleteVertexArray(compositeVao); } catch (Throwable ignored) {}
        try { if (gradientVao != 0) GlApi.deleteVertexArray(gradientVao); } catch (Throwable ignored) {}
        instanceVbo = quadVbo = vao = program = 0;
        groupTargetHeight = groupTargetWidth = groupTexture = groupFramebuffer = 0;
        compositeAlphaUniform = compositeTextureUniform = compositeVbo = compositeVao = compositeProgram = 0;
        gradientScreenUniform = gradientVbo = gradientVao = gradientProgram = 0;
        initialized = false;
        groupGpuInitialized = false;
    }

    /**
     * Runs the deferred drawing for the finished frame. Ungrouped text comes first, into whatever
     * framebuffer is bound for drawing, then the overlay group composite.
     */
    public static void onPreSwapFrame() {
        // Text captured outside an overlay group is drawn over the finished frame, once.
        if (!READY_TEXT.isEmpty()) {
            try {
                renderMinecraftText(READY_TEXT, GlApi.getInteger(GlApi.DRAW_FRAMEBUFFER_BINDING));
            } catch (Throwable t) {
                fail("overlay text", t);
            } finally {
                // Cleared in finally, so a failing text pass is not retried on the next swap; fail
                // has already rethrown by then.
                READY_TEXT.clear();
            }
        }
        if (!groupReady) return;
        try {
            renderOverlayGroup();
        } catch (Throwable t) {
            fail("settings opacity group", t);
        } finally {
            // Cleared in finally for the same reason, so the group is drawn at most once per
            // endFrame.
            groupReady = false;
        }
    }

    /**
     * Opens the overlay group; it needs an active capture and throws if a group is already open.
     * Because the group lists are cleared here, a second group in the same frame replaces the
     * first one's commands.
     */
    public static void beginOverlayGroup(float alpha) {
        requireCapture();
        if (groupCapturing) throw new IllegalStateException("nested overlay group");
        groupCapturing = true;
        groupStartInstance = capturedInstances;
        groupInstanceCount = 0;
        // Example: 1.4 becomes 1.0 and -0.2 becomes 0.0.
        groupAlpha = Math.max(0.0f, Math.min(1.0f, alpha));
        GROUP_COMMANDS.clear();
        GROUP_GRADIENTS.clear();
        GROUP_TEXT.clear();
    }

    /**
     * Closes the group, deriving its instance count from how far capturedInstances moved since
     * beginOverlayGroup. With no open group it returns quietly.
     */
    public static void endOverlayGroup() {
        if (!groupCapturing) return;
        groupCapturing = false;
        groupInstanceCount = capturedInstances - groupStartInstance;
    }

    public static boolean isOverlayGroupCapturing() {
        return groupCapturing;
    }

    public static boolean isCapturing() {
        return capturing;
    }

    /**
     * Stores a clip in GUI units for later submissions. A zero or negative width or height
     * disables clipping rather than clipping everything away.
     */
    public static void setClip(int x, int y, int width, int height) {
        requireCapture();
        clipEnabled = width > 0 && height > 0;
        clipX = x;
        clipY = y;
        clipW = Math.max(0, width);
        clipH = Math.max(0, height);
    }

    /**
     * Outside a capture frame this does nothing rather than throwing.
     */
    public static void clearClip() {
        if (!capturing) return;
        clipEnabled = false;
    }

    /**
     * Captures a filled, optionally stroked rounded rectangle given by its top-left corner. It is
     * skipped when either size is not positive or both colors have zero alpha, and
     * KeybindOverlayQol supplies the border width only when the stroke alpha is nonzero. Example:
     * x 10, y 20, width 40, height 16 gives center (30, 28) and half sizes 20 and 8.
     */
    public static void panel(Object drawContext, int x, int y, int width, int height, int fill, int stroke, float radius) {
        requireCapture();
        // Because && binds tighter than ||, the alpha test skips the panel only when both alphas
        // are zero.
        if (width <= 0 || height <= 0 || ((fill >>> 24) & 0xff) == 0 && ((stroke >>> 24) & 0xff) == 0) return;
        appendRect(matrix(drawContext), x + width * 0.5f, y + height * 0.5f, width * 0.5f, height * 0.5f, 0.0f,
                Math.max(0.0f, radius), ((stroke >>> 24) & 0xff) == 0 ? 0.0f : KeybindOverlayQol.borderWidth(currentScreen),
                fill, stroke);
    }

    /**
     * Plain rectangle with no radius, no border and a zero stroke color; fully transparent fills
     * are dropped early.
     */
    public static void fill(Object drawContext, int x, int y, int width, int height, int color) {
        requireCapture();
        if (width <= 0 || height <= 0 || ((color >>> 24) & 0xff) == 0) return;
        appendRect(matrix(drawContext), x + width * 0.5f, y + height * 0.5f, width * 0.5f, height * 0.5f, 0.0f, 0.0f, 0.0f, color, 0);
    }

    /**
     * Captures a rectangle given by its center and full size, rotated by angle in radians on top
     * of the current matrix rotation. A visible stroke is kept at least 0.35 GUI units wide, while
     * an invisible one gets width zero. Unlike panel, transparent colors are not filtered here.
     */
    public static void rotated(Object drawContext, double x, double y, double width, double height, double radius, int fill, int stroke, float strokeWidth, double angle) {
        requireCapture();
        if (width <= 0.0 || height <= 0.0) return;
        appendRect(matrix(drawContext), (float) x, (float) y, (float) width * 0.5f, (float) height * 0.5f,
                (float) angle, Math.max(0.0f, (float) radius), ((stroke >>> 24) & 0xff) == 0 ? 0.0f : Math.max(0.35f, strokeWidth), fill, stroke);
    }

    /**
     * Draws a line as a rotated rectangle centered on (x, y). Length becomes the width and
     * thickness (at least 0.75) the height, and half the thickness as corner radius rounds the
     * ends. Example: thickness 2 gives height 2 and radius 1, so the caps are semicircles.
     */
    public static void rotatedLine(Object drawContext, double x, double y, double length, double angle, int color, float thickness) {
        requireCapture();
        if (length <= 0.001 || ((color >>> 24) & 0xff) == 0) return;
        rotated(drawContext, x, y, length, Math.max(0.75, thickness), Math.max(0.25, thickness * 0.5), color, 0, 0.0f, angle);
    }

    /**
     * Builds a cog from two sets of quads and hands them, transformed to GUI-space points, to
     * KeybindOverlayQueuedCogElement instead of the instance buffer. Each outline point is pushed
     * radially out and in by half the ring width, joining neighbours into a band, and a 40-segment
     * annulus between innerRadius and holeRadius is added. It throws if an overlay group is open.
     */
    public static void cog(Object drawContext, double[] pointsX, double[] pointsY, int count, double centerX, double centerY, float ringWidth,
                           double innerRadius, double holeRadius, int color) {
        requireCapture();
        if (groupCapturing) throw new IllegalStateException("cog cannot be captured by overlay group");
        if (pointsX == null || pointsY == null || count < 3 || ((color >>> 24) & 0xff) == 0) return;
        // Mismatched array lengths are tolerated by using the smallest of count and the two
        // lengths.
        int pointCount = Math.min(count, Math.min(pointsX.length, pointsY.length));
        int holeSegments = 40;
        // Each quad takes four vertices of two floats, so the array holds 8 floats per outline
        // point plus 8 per hole segment; 12 points give (12 + 40) * 8 = 416 floats.
        float[] vertices = new float[(pointCount + holeSegments) * 8];
        int vertexIndex = 0;
        Matrix m = matrix(drawContext);
        // The ring is at least one GUI unit thick: a ringWidth of 0.4 still gives a half ring of
        // 0.5.
        double halfRing = Math.max(0.5, ringWidth * 0.5);
        for (int index = 0; index < pointCount; index++) {
            // The modulo wraps the last point back to the first, closing the band.
            int next = (index + 1) % pointCount;
            double angle1 = Math.atan2(pointsY[index] - centerY, pointsX[index] - centerX);
            double angle2 = Math.atan2(pointsY[next] - centerY, pointsX[next] - centerX);
            double radius1 = Math.hypot(pointsX[index] - centerX, pointsY[index] - centerY);
            double radius2 = Math.hypot(pointsX[next] - centerX, pointsY[next] - centerY);
            Point outer1 = transform(m, centerX + Math.cos(angle1) * (radius1 + halfRing), centerY + Math.sin(angle1) * (radius1 + halfRing));
            // Inner radii are floored at 0.01, so a ring wider than a point's distance from the
            // center does not pass through the center.
            Point inner1 = transform(m, centerX + Math.cos(angle1) * Math.max(0.01, radius1 - halfRing), centerY + Math.sin(angle1) * Math.max(0.01, radius1 - halfRing));
            Point inner2 = transform(m, centerX + Math.cos(angle2) * Math.max(0.01, radius2 - halfRing), centerY + Math.sin(angle2) * Math.max(0.01, radius2 - halfRing));
            Point outer2 = transform(m, centerX + Math.cos(angle2) * (radius2 + halfRing), centerY + Math.sin(angle2) * (radius2 + halfRing));
            vertexIndex = putQuad(vertices, vertexIndex, outer1, inner1, inner2, outer2);
        }
        double outer = Math.max(0.01, innerRadius);
        // The hole radius is kept strictly inside the outer radius: holeRadius 8 with innerRadius
        // 6 becomes 5.99.
        double hole = Math.max(0.01, Math.min(holeRadius, outer - 0.01));
        for (int index = 0; index < holeSegments; index++) {
            // Segments start at the top (minus half pi) and advance by 2*pi/40 each.
            double angle1 = -Math.PI * 0.5 + Math.PI * 2.0 * index / holeSegments;
            double angle2 = -Math.PI * 0.5 + Math.PI * 2.0 * (index + 1) / holeSegments;
            Point outer1 = transform(m, centerX + Math.cos(angle1) * outer, centerY + Math.sin(angle1) * outer);
            Point hole1 = transform(m, centerX + Math.cos(angle1) * hole, centerY + Math.sin(angle1) * hole);
            Point hole2 = transform(m, centerX + Math.cos(angle2) * hole, centerY + Math.sin(angle2) * hole);
            Point outer2 = transform(m, centerX + Math.cos(angle2) * outer, centerY + Math.sin(angle2) * outer);
            vertexIndex = putQuad(vertices, vertexIndex, outer1, hole1, hole2, outer2);
        }
        // The clip is computed with the same matrix and passed in framebuffer pixels, together
        // with the sizes and scales the queue receives.
        Clip clip = currentClip(m);
        KeybindOverlayQueuedCogElement.enqueue(activeDrawContext, vertices, color,
                clip.left, clip.top, clip.right, clip.bottom, framebufferWidth, framebufferHeight, guiScaleX, guiScaleY);
    }

    /**
     * Splits a melt shape into fill and stroke quads via KeybindOverlayMeltMeshGeometry,
     * transforms them to GUI space and queues each nonempty set with its color. Fewer than 6
     * points draw nothing, and an open overlay group makes it throw. Each color is skipped
     * separately when its alpha is zero, and the stroke also when strokeWidth is not positive.
     */
    public static void meltMesh(Object drawContext, double[] xs, double[] ys, int count, int fill, int stroke, float strokeWidth) {
        requireCapture();
        if (groupCapturing) throw new IllegalStateException("melt mesh cannot be captured by overlay group");
        if (xs == null || ys == null || count < 6) return;
        Matrix matrix = matrix(drawContext);
        Clip clip = currentClip(matrix);
        if (((fill >>> 24) & 0xff) != 0) {
            float[] fillQuads = KeybindOverlayMeltMeshGeometry.fillQuads(xs, ys, count);
            transformQuadsInPlace(fillQuads, matrix);
            if (fillQuads.length != 0) {
                KeybindOverlayQueuedCogElement.enqueue(activeDrawContext, fillQuads, fill,
                        clip.left, clip.top, clip.right, clip.bottom, framebufferWidth, framebufferHeight, guiScaleX, guiScaleY);
            }
        }
        if (((stroke >>> 24) & 0xff) != 0 && strokeWidth > 0.0f) {
            float[] strokeQuads = KeybindOverlayMeltMeshGeometry.strokeQuads(xs, ys, count, strokeWidth);
            transformQuadsInPlace(strokeQuads, matrix);
            if (strokeQuads.length != 0) {
                KeybindOverlayQueuedCogElement.enqueue(activeDrawContext, strokeQuads, stroke,
                        clip.left, clip.top, clip.right, clip.bottom, framebufferWidth, framebufferHeight, guiScaleX, guiScaleY);
            }
        }
    }

    /**
     * Applies the 2D affine part of the matrix to packed x,y pairs in place, with m20 and m21 as
     * the translation. Example: a pure translation by 5 in x maps (1, 2) to (6, 2).
     */
    private static void transformQuadsInPlace(float[] quads, Matrix matrix) {
        for (int index = 0; index < quads.length; index += 2) {
            float lx = quads[index];
            float ly = quads[index + 1];
            quads[index] = matrix.m00 * lx + matrix.m10 * ly + matrix.m20;
            quads[index + 1] = matrix.m01 * lx + matrix.m11 * ly + matrix.m21;
        }
    }

    /**
     * Same affine transform as transformQuadsInPlace, applied to one point with the inputs
     * narrowed to float.
     */
    private static Point transform(Matrix m, double x, double y) {
        return new Point(m.m00 * (float) x + m.m10 * (float) y + m.m20, m.m01 * (float) x + m.m11 * (float) y + m.m21);
    }

    /**
     * Writes four points as eight consecutive floats and returns the next free index, so calls can
     * be chained.
     */
    private static int putQuad(float[] vertices, int index, Point first, Point second, Point third, Point fourth) {
        vertices[index++] = (float) first.x; vertices[index++] = (float) first.y;
        vertices[index++] = (float) second.x; vertices[index++] = (float) second.y;
        vertices[index++] = (float) third.x; vertices[index++] = (float) third.y;
        vertices[index++] = (float) fourth.x; vertices[index++] = (float) fourth.y;
        return index;
    }

    /**
     * Turns one segment into a rotated rounded rectangle on its midpoint, with the length as width
     * and the angle from atan2. Segments shorter than 0.001 or fully transparent are dropped.
     * Example: (0,0) to (10,0) gives center (5,0), width 10 and angle 0.
     */
    private static void segment(Object drawContext, double x1, double y1, double x2, double y2, int color, float thickness) {
        double dx = x2 - x1;
        double dy = y2 - y1;
        double length = Math.hypot(dx, dy);
        if (length <= 0.001 || ((color >>> 24) & 0xff) == 0) return;
        rotated(drawContext, (x1 + x2) * 0.5, (y1 + y2) * 0.5, length,
                Math.max(0.75, thickness), Math.max(0.25, thickness * 0.5), color, 0, 0.0f, Math.atan2(dy, dx));
    }

    /**
     * Joins consecutive points with segments, using no more points than the shorter array holds.
     * Closing adds a last segment back to the first point only when at least three points are
     * used, so a closed two-point line is not drawn twice.
     */
    public static void polylineArray(Object drawContext, double[] xs, double[] ys, int count, boolean closed, int color, float thickness) {
        requireCapture();
        if (xs == null || ys == null) return;
        int limit = Math.min(count, Math.min(xs.length, ys.length));
        for (int i = 1; i < limit; i++) {
            segment(drawContext, xs[i - 1], ys[i - 1], xs[i], ys[i], color, thickness);
        }
        if (closed && limit > 2) {
            segment(drawContext, xs[limit - 1], ys[limit - 1], xs[0], ys[0], color, thickness);
        }
    }

    /**
     * List variant that reads each element's x() and y() through point. A null element or a failed
     * lookup goes through fail, which marks the renderer fatal.
     */
    public static void polylineList(Object drawContext, List<?> points, boolean closed, int color, float thickness) {
        requireCapture();
        if (points == null || points.size() < 2) return;
        try {
            Point previous = point(points.get(0));
            for (int i = 1; i < points.size(); i++) {
                Point current = point(points.get(i));
                segment(drawContext, previous.x, previous.y, current.x, current.y, color, thickness);
                previous = current;
            }
            if (closed && points.size() > 2) {
                // The first point is read again because previous now holds the last one.
                Point first = point(points.get(0));
                segment(drawContext, previous.x, previous.y, first.x, first.y, color, thickness);
            }
        } catch (Throwable t) {
            fail("polyline capture", t);
        }
    }

    /**
     * Fills a polygon given as coordinate arrays; fewer than three points or a transparent color
     * draws nothing.
     */
    public static void polygonArray(Object drawContext, double[] xs, double[] ys, int count, int color) {
        requireCapture();
        if (xs == null || ys == null || count < 3 || ((color >>> 24) & 0xff) == 0) return;
        fillPolygonScanlines(drawContext, xs, ys, Math.min(count, Math.min(xs.length, ys.length)), color);
    }

    /**
     * Copies the list points into arrays first, so one scanline filler serves both input forms.
     */
    public static void polygonList(Object drawContext, List<?> points, int color) {
        requireCapture();
        if (points == null || points.size() < 3 || ((color >>> 24) & 0xff) == 0) return;
        try {
            int count = points.size();
            double[] xs = new double[count];
            double[] ys = new double[count];
            for (int i = 0; i < count; i++) {
                Point point = point(points.get(i));
                xs[i] = point.x;
                ys[i] = point.y;
            }
            fillPolygonScanlines(drawContext, xs, ys, count, color);
        } catch (Throwable t) {
            fail("polygon capture", t);
        }
    }

    /**
     * Fills with the even-odd rule one GUI row at a time. For each row, the edges crossing its
     * center line are intersected, the x values sorted, and each pair bounds a span drawn as a
     * one-row rectangle. Any non-finite coordinate makes the whole polygon draw nothing.
     */
    private static void fillPolygonScanlines(Object drawContext, double[] xs, double[] ys, int count, int color) {
        double minY = Double.POSITIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < count; i++) {
            if (!Double.isFinite(xs[i]) || !Double.isFinite(ys[i])) return;
            minY = Math.min(minY, ys[i]);
            maxY = Math.max(maxY, ys[i]);
        }
        int firstY = (int) Math.floor(minY);
        // Rows run from the floor of the top to the ceiling of the bottom, so y 2.3 to 5.1 covers
        // rows 2, 3 and 4.
        int lastYExclusive = (int) Math.ceil(maxY);
        if (lastYExclusive <= firstY) return;
        // Heights over 4096 rows throw; from polygonList this passes through fail, while from
        // polygonArray it reaches the caller directly.
        if (lastYExclusive - firstY > 4096) throw new IllegalArgumentException("polygon height exceeds 4096 rows");
        // The node array doubles whenever a row has more crossings than it can hold.
        double[] nodes = new double[Math.max(4, count)];
        Matrix m = matrix(drawContext);
        for (int y = firstY; y < lastYExclusive; y++) {
            // Sampling at the row center keeps integer vertex coordinates off the scan line, and
            // the strict comparison on both edge ends skips horizontal edges.
            double scanY = y + 0.5;
            int nodeCount = 0;
            for (int i = 0, j = count - 1; i < count; j = i++) {
                if ((ys[j] > scanY) != (ys[i] > scanY)) {
                    // Linear interpolation along edge j to i; the crossing test above guarantees
                    // ys[i] and ys[j] differ, so the divisor is never zero.
                    double x = xs[j] + (scanY - ys[j]) * (xs[i] - xs[j]) / (ys[i] - ys[j]);
                    if (nodeCount == nodes.length) nodes = Arrays.copyOf(nodes, nodes.length * 2);
                    nodes[nodeCount++] = x;
                }
            }
            if (nodeCount < 2) continue;
            Arrays.sort(nodes, 0, nodeCount);
            for (int i = 0; i + 1 < nodeCount; i += 2) {
                double startX = nodes[i];
                double endX = nodes[i + 1];
                if (endX <= startX) continue;
                // Spans are widened outward to whole units: a span from 3.4 to 7.2 is drawn from 3
                // to 8.
                float drawStartX = (float) Math.floor(startX);
                float drawEndX = (float) Math.ceil(endX);
                // A half height of 0.55 makes each row 1.1 units tall, so neighbouring rows
                // overlap by 0.1 and leave no gap; the half width is at least 0.5.
                appendRect(m, (drawStartX + drawEndX) * 0.5f, y + 0.5f,
                        Math.max(0.5f, (drawEndX - drawStartX) * 0.5f), 0.55f, 0.0f, 0.0f, 0.0f, color, 0);
            }
        }
    }

    /**
     * Draws a color-picker square as two stacked gradients. The first runs from white on the left
     * edge to the fully saturated hue on the right; the second lies over it, going from
     * transparent at the top to opaque black at the bottom. Hue is given in degrees, so 180 maps
     * to 0.5 and gives cyan.
     */
    public static void saturationSquare(Object drawContext, int x, int y, int width, int height, float hue) {
        requireCapture();
        if (width <= 0 || height <= 0) return;
        int pure = hsv(hue / 360.0f, 1.0f, 1.0f);
        gradientQuad(drawContext, x, y, width, height, 0xffffffff, 0xffffffff, pure, pure);
        gradientQuad(drawContext, x, y, width, height, 0x00000000, 0xff000000, 0xff000000, 0x00000000);
    }

    /**
     * Draws a vertical hue strip as six gradients, one per 60-degree sector, from red at the top
     * through yellow, green, cyan, blue and magenta back to red. Example: height 60 gives six
     * 10-row bands. Each band is at least one row tall even when rounding makes its edges meet.
     */
    public static void hueSlider(Object drawContext, int x, int y, int width, int height) {
        requireCapture();
        if (width <= 0 || height <= 0) return;
        for (int segment = 0; segment < 6; segment++) {
            float start = segment / 6.0f;
            float end = (segment + 1) / 6.0f;
            int y0 = y + Math.round(height * start);
            int y1 = y + Math.round(height * end);
            int colorStart = hsv(start, 1.0f, 1.0f);
            int colorEnd = hsv(end, 1.0f, 1.0f);
            gradientQuad(drawContext, x, y0, width, Math.max(1, y1 - y0), colorStart, colorEnd, colorEnd, colorStart);
        }
    }

    /**
     * Transforms the four corners by the current matrix. Inside a group it records a gradient
     * command in framebuffer pixels; otherwise it queues a gradient element in GUI units, passing
     * the framebuffer size and scales alongside. Corner colors follow the argument order:
     * top-left, bottom-left, bottom-right, top-right.
     */
    private static void gradientQuad(Object drawContext, int x, int y, int width, int height,
                                     int topLeft, int bottomLeft, int bottomRight, int topRight) {
        Matrix m = matrix(drawContext);
        float localX0 = x;
        float localY0 = y;
        float localX1 = x + width;
        float localY1 = y + height;
        float tlX = m.m00 * localX0 + m.m10 * localY0 + m.m20;
        float tlY = m.m01 * localX0 + m.m11 * localY0 + m.m21;
        float blX = m.m00 * localX0 + m.m10 * localY1 + m.m20;
        float blY = m.m01 * localX0 + m.m11 * localY1 + m.m21;
        float brX = m.m00 * localX1 + m.m10 * localY1 + m.m20;
        float brY = m.m01 * localX1 + m.m11 * localY1 + m.m21;
        float trX = m.m00 * localX1 + m.m10 * localY0 + m.m20;
        float trY = m.m01 * localX1 + m.m11 * localY0 + m.m21;
        Clip clip = currentClip(m);
        if (groupCapturing) {
            GradientCommand command = new GradientCommand(tlX * guiScaleX, tlY * guiScaleY, blX * guiScaleX, blY * guiScaleY,
                    brX * guiScaleX, brY * guiScaleY, trX * guiScaleX, trY * guiScaleY, topLeft, bottomLeft,
                    bottomRight, topRight, clip);
            // The command's position in GROUP_GRADIENTS is stored so renderOverlayGroup can find
            // it, while GROUP_COMMANDS keeps the draw order.
            int index = GROUP_GRADIENTS.size();
            GROUP_GRADIENTS.add(command);
            GROUP_COMMANDS.add(new GroupCommand(GroupCommand.GRADIENT, index));
        } else {
            KeybindOverlayQueuedGradientElement.enqueue(activeDrawContext, tlX, tlY, blX, blY, brX, brY, trX, trY,
                    topLeft, bottomLeft, bottomRight, topRight,
                    clip.left, clip.top, clip.right, clip.bottom, framebufferWidth, framebufferHeight, guiScaleX, guiScaleY);
        }
    }

    /**
     * Converts HSV in 0..1 to opaque packed ARGB. Hue wraps by dropping its integer part, and the
     * sector picks which channel gets the chroma c and which gets the intermediate x. Example: hue
     * 0.5 gives sector 3 with c 1 and x 1, so green and blue are full and the result is
     * 0xff00ffff.
     */
    private static int hsv(float hue, float saturation, float value) {
        float h = hue - (float) Math.floor(hue);
        float s = Math.max(0.0f, Math.min(1.0f, saturation));
        float v = Math.max(0.0f, Math.min(1.0f, value));
        float c = v * s;
        float sector = h * 6.0f;
        // For sector 1.5, 1.5 % 2 is 1.5, so x is c times 0.5.
        float x = c * (1.0f - Math.abs(sector % 2.0f - 1.0f));
        float r = 0.0f;
        float g = 0.0f;
        float b = 0.0f;
        if (sector < 1.0f) { r = c; g = x; } else if (sector < 2.0f) { r = x; g = c; }
        else if (sector < 3.0f) { g = c; b = x; } else if (sector < 4.0f) { g = x; b = c; }
        else if (sector < 5.0f) { r = x; b = c; } else { r = c; b = x; }
        // Adding match lifts all channels to the value level; at full saturation and value it is
        // zero.
        float match = v - c;
        int red = Math.round((r + match) * 255.0f);
        int green = Math.round((g + match) * 255.0f);
        int blue = Math.round((b + match) * 255.0f);
        return 0xff000000 | (red << 16) | (green << 8) | blue;
    }

    /**
     * Records text in GUI units together with the matrix, the clip and a scale from
     * specialTextScale; nothing is drawn until onPreSwapFrame. A zero alpha is made fully opaque,
     * so 0x00ff0000 becomes 0xffff0000. Each line of a multi-line string becomes its own command.
     */
    public static void text(Object drawContext, String text, int x, int y, int color) {
        requireCapture();
        if (text == null || text.isEmpty()) return;
        if (((color >>> 24) & 0xff) == 0) color |= 0xff000000;
        Matrix matrix = matrix(drawContext);
        Clip clip = currentClip(matrix);
        float textScale = specialTextScale(x, y);
        // The -1 limit keeps trailing empty strings. Empty lines get no command but still advance
        // the line index, so in "a\n\nb" the b lands two lines down.
        String[] lines = text.split("\n", -1);
        // Line spacing is 9 units at scale 1 and round(7.38) = 7 at scale 0.82, and never drops
        // below 7.
        int lineAdvance = Math.max(7, Math.round(9.0f * textScale));
        for (int line = 0; line < lines.length; line++) {
            if (lines[line].isEmpty()) continue;
            TextCommand command = new TextCommand(lines[line], x, y + line * lineAdvance, color, matrix, clip, textScale);
            if (groupCapturing) {
                int commandIndex = GROUP_TEXT.size();
                GROUP_TEXT.add(command);
                GROUP_COMMANDS.add(new GroupCommand(GroupCommand.TEXT, commandIndex));
            } else {
                CAPTURE_TEXT.add(command);
            }
        }
    }

    /**
     * Turns a local-space rectangle into one instance record. The center goes through the full
     * matrix, the column lengths give separate x and y scales for the half sizes, and the column
     * angle is added to angleOffset. Radius and border use the smaller scale. Outside a group the
     * shape is also queued in GUI units. Example: a matrix scaling by 2 and a GUI scale of 2 turn
     * a half width of 10 into 40 framebuffer pixels.
     */
    private static void appendRect(Matrix m, float localCenterX, float localCenterY, float halfWidthDesign, float halfHeightDesign,
                                   float angleOffset, float radiusDesign, float borderDesign, int fill, int stroke) {
        // Grows the buffer before writing, since put needs room for all 19 floats.
        ensureCapacity(capturedInstances + 1);
        float localCenterOriginX = m.m00 * localCenterX + m.m10 * localCenterY + m.m20;
        float localCenterOriginY = m.m01 * localCenterX + m.m11 * localCenterY + m.m21;
        float sx = (float) Math.hypot(m.m00, m.m01);
        float sy = (float) Math.hypot(m.m10, m.m11);
        float rotation = (float) Math.atan2(m.m01, m.m00);
        float minScale = Math.max(0.0001f, Math.min(sx, sy));
        float centerX = localCenterOriginX * guiScaleX;
        float centerY = localCenterOriginY * guiScaleY;
        float halfWidth = Math.max(0.01f, halfWidthDesign * sx * guiScaleX);
        float halfHeight = Math.max(0.01f, halfHeightDesign * sy * guiScaleY);
        float rectAngle = rotation + angleOffset;
        // Example: radius 4, minScale 1 and GUI scales 2 and 1.5 give 6 framebuffer pixels, using
        // the smaller GUI scale.
        float radius = Math.max(0.0f, radiusDesign * minScale * Math.min(guiScaleX, guiScaleY));
        float border = Math.max(0.0f, borderDesign * minScale);
        float scaledBorder = border * Math.min(guiScaleX, guiScaleY);
        // Square-cornered borders are kept at least one framebuffer pixel wide.
        if (borderDesign > 0.0f && radiusDesign <= 0.001f && scaledBorder < 1.0f) {
            // Example: a border of 0.3 at GUI scale 2 would be 0.6 pixels, so it becomes 1 pixel
            // and the GUI-unit border handed to the queued element becomes 0.5.
            scaledBorder = 1.0f;
            border = 1.0f / Math.max(0.0001f, Math.min(guiScaleX, guiScaleY));
        }
        Clip clip = currentClip(m);
        float clipLeft = clip.left;
        float clipTop = clip.top;
        float clipRight = clip.right;
        float clipBottom = clip.bottom;
        if (groupCapturing) {
            // In a group, the command stores the index of the record about to be written, tying
            // the two together.
            GROUP_COMMANDS.add(new GroupCommand(GroupCommand.SHAPE, capturedInstances));
        } else {
            KeybindOverlayQueuedShapeElement.enqueue(activeDrawContext, localCenterOriginX,
                    localCenterOriginY, Math.max(0.01f, halfWidthDesign * sx), Math.max(0.01f, halfHeightDesign * sy),
                    rectAngle, Math.max(0.0f, radiusDesign * minScale), border, fill, stroke,
                    clipLeft, clipTop, clipRight, clipBottom, framebufferWidth, framebufferHeight, guiScaleX, guiScaleY);
        }
        // The write order must match the attribute offsets set in ensureInitialized; changing one
        // without the other misreads every field after the change.
        put(centerX); put(centerY); put(halfWidth); put(halfHeight); put(rectAngle); put(radius); put(scaledBorder);
        putColor(fill); putColor(stroke);
        put(clipLeft); put(clipTop); put(clipRight); put(clipBottom);
        // Incremented last, so the index stored in the group command above refers to this record.
        capturedInstances++;
    }

    /**
     * Maps the GUI-space clip through the matrix and returns the axis-aligned box around its four
     * corners, in framebuffer pixels. With clipping off, the box covers the whole framebuffer and
     * enabled is false. A rotated clip therefore becomes its bounding box, which is larger than
     * the rotated rectangle.
     */
    private static Clip currentClip(Matrix m) {
        if (!clipEnabled) return new Clip(0.0f, 0.0f, framebufferWidth, framebufferHeight, false);
        float left = clipX;
        float top = clipY;
        float right = clipX + clipW;
        float bottom = clipY + clipH;

        float p0x = m.m00 * left + m.m10 * top + m.m20;
        float p0y = m.m01 * left + m.m11 * top + m.m21;
        float p1x = m.m00 * right + m.m10 * top + m.m20;
        float p1y = m.m01 * right + m.m11 * top + m.m21;
        float p2x = m.m00 * right + m.m10 * bottom + m.m20;
        float p2y = m.m01 * right + m.m11 * bottom + m.m21;
        float p3x = m.m00 * left + m.m10 * bottom + m.m20;
        float p3y = m.m01 * left + m.m11 * bottom + m.m21;
        return new Clip(Math.min(Math.min(p0x, p1x), Math.min(p2x, p3x)) * guiScaleX,
                Math.min(Math.min(p0y, p1y), Math.min(p2y, p3y)) * guiScaleY,
                Math.max(Math.max(p0x, p1x), Math.max(p2x, p3x)) * guiScaleX,
                Math.max(Math.max(p0y, p1y), Math.max(p2y, p3y)) * guiScaleY, true);
    }

    /**
     * Draws text commands into the given framebuffer with the text renderer found by reflection.
     * It saves the framebuffer bindings, viewport, render-type scissor, projection and model-view.
     * A GUI-sized projection and an identity model-view let each command's own matrix place the
     * text. Everything is restored in finally, each step guarded so later restores still run.
     */
    private static void renderMinecraftText(List<TextCommand> texts, int targetFramebuffer) throws Exception {
        ensureTextReflection();
        ensureTextProjectionReflection();
        Object minecraft = minecraftGetInstance.invoke(null);
        Object textRenderer = minecraftTextRendererField.get(minecraft);
        // A fresh allocator is created for each call and closed in finally.
        Object allocator = bufferAllocatorConstructor.newInstance(1024 * 1024);
        Object vertexConsumers = null;
        int oldDraw = GlApi.getInteger(GlApi.DRAW_FRAMEBUFFER_BINDING);
        int oldRead = GlApi.getInteger(GlApi.READ_FRAMEBUFFER_BINDING);
        VIEWPORT_BUFFER.clear();
        GlApi.getIntegerv(GlApi.VIEWPORT, VIEWPORT_BUFFER);
        int oldViewportX = VIEWPORT_BUFFER.get(0);
        int oldViewportY = VIEWPORT_BUFFER.get(1);
        int oldViewportW = VIEWPORT_BUFFER.get(2);
        int oldViewportH = VIEWPORT_BUFFER.get(3);
        // Scissor values are read only when the scissor is enabled, since restoring a disabled one
        // does not need them.
        Object oldScissor = renderSystemGetTextScissorState.invoke(null);
        boolean oldScissorEnabled = (boolean) scissorStateIsEnabled.invoke(oldScissor);
        int oldScissorX = oldScissorEnabled ? (int) scissorStateGetX.invoke(oldScissor) : 0;
        int oldScissorY = oldScissorEnabled ? (int) scissorStateGetY.invoke(oldScissor) : 0;
        int oldScissorW = oldScissorEnabled ? (int) scissorStateGetWidth.invoke(oldScissor) : 0;
        int oldScissorH = oldScissorEnabled ? (int) scissorStateGetHeight.invoke(oldScissor) : 0;
        Object modelViewStack = null;
        boolean projectionBackedUp = false;
        boolean modelViewPushed = false;
        Clip currentClip = null;
        boolean flushNeeded = false;
        try {
            vertexConsumers = vertexConsumerProviderImmediate.invoke(null, allocator);
            GlApi.bindFramebuffer(GlApi.GL_FRAMEBUFFER, targetFramebuffer);
            GlApi.viewport(0, 0, framebufferWidth, framebufferHeight);
            renderSystemBackupProjection.invoke(null);
            projectionBackedUp = true;
            // The projection spans guiWidth by guiHeight, so text matrices work in GUI units
            // rather than pixels.
            Object projection = projection2Set.invoke(textProjection, (float) guiWidth, (float) guiHeight);
            renderSystemSetProjection.invoke(null, projection, orthographicProjectionType);
            modelViewStack = renderSystemGetModelViewStack.invoke(null);
            prepareModelViewMethods(modelViewStack.getClass());
            modelViewPush.invoke(modelViewStack);
            modelViewPushed = true;
            modelViewIdentity.invoke(modelViewStack);
            for (TextCommand command : texts) {
                // Batched text is flushed before a clip change, so each batch draws under the
                // scissor that belongs to it. Clip record equality lets consecutive commands with
                // the same box share one batch.
                if (!command.clip.equals(currentClip)) {
                    if (flushNeeded) {
                        immediateDraw.invoke(vertexConsumers);
                        flushNeeded = false;
                    }
                    applyTextClip(command.clip);
                    currentClip = command.clip;
                }
                // Text is drawn at 0,0 and positioned entirely by the per-command matrix.
                Object textMatrix = newMinecraftMatrix(command);
                textDraw.invoke(textRenderer, command.text, 0.0f, 0.0f, command.color, false,
                        textMatrix, vertexConsumers, normalTextLayer, 0, 0xf000f0);
                flushNeeded = true;
            }
            // A final flush draws whatever the loop left batched.
            if (flushNeeded) immediateDraw.invoke(vertexConsumers);
        } finally {
            if (modelViewPushed) {
                try { modelViewPop.invoke(modelViewStack); } catch (Throwable ignored) {}
            }
            if (projectionBackedUp) {
                try { renderSystemRestoreProjection.invoke(null); } catch (Throwable ignored) {}
            }
            try {
                if (oldScissorEnabled) {
                    renderSystemEnableTextScissor.invoke(null, oldScissorX, oldScissorY, oldScissorW, oldScissorH);
                } else {
                    renderSystemDisableTextScissor.invoke(null);
                }
            } catch (Throwable ignored) {}
            try { GlApi.bindFramebuffer(GlApi.DRAW_FRAMEBUFFER, oldDraw); } catch (Throwable ignored) {}
            try { GlApi.bindFramebuffer(GlApi.READ_FRAMEBUFFER, oldRead); } catch (Throwable ignored) {}
            try { GlApi.viewport(oldViewportX, oldViewportY, oldViewportW, oldViewportH); } catch (Throwable ignored) {}
            try { bufferAllocatorClose.invoke(allocator); } catch (Throwable ignored) {}
        }
    }

    /**
     * Applies a framebuffer-space clip to the render-type scissor, turning it off for a null or
     * disabled clip. Coordinates are rounded, limited to the framebuffer and flipped to a
     * bottom-left origin. With height 1080 and a clip from 100 to 300, the scissor starts at 780
     * with height 200.
     */
    private static void applyTextClip(Clip clip) throws Exception {
        if (clip == null || !clip.enabled) {
            renderSystemDisableTextScissor.invoke(null);
            return;
        }
        int left = Math.max(0, Math.round(clip.left));
        int top = Math.max(0, Math.round(clip.top));
        int right = Math.min(framebufferWidth, Math.round(clip.right));
        int bottom = Math.min(framebufferHeight, Math.round(clip.bottom));
        int width = Math.max(0, right - left);
        int height = Math.max(0, bottom - top);
        renderSystemEnableTextScissor.invoke(null, left, Math.max(0, framebufferHeight - bottom), width, height);
    }

    /**
     * Builds a 4x4 matrix whose 2x2 linear part is the command's matrix scaled by the text scale,
     * and whose translation is the already transformed command position. Example: an identity
     * matrix, scale 0.82 and position (20, 60) give m00 and m11 of 0.82 and a translation of (20,
     * 60).
     */
    private static Object newMinecraftMatrix(TextCommand command) throws Exception {
        Matrix m = command.matrix;
        float scale = command.scale;
        float x = m.m00 * command.x + m.m10 * command.y + m.m20;
        float y = m.m01 * command.x + m.m11 * command.y + m.m21;
        Object matrix = matrix4fConstructor.newInstance();
        matrix4fIdentity.invoke(matrix);
        matrix4fM00.invoke(matrix, m.m00 * scale);
        matrix4fM01.invoke(matrix, m.m01 * scale);
        matrix4fM10.invoke(matrix, m.m10 * scale);
        matrix4fM11.invoke(matrix, m.m11 * scale);
        matrix4fM30.invoke(matrix, x);
        matrix4fM31.invoke(matrix, y);
        return matrix;
    }

    /**
     * Resolves the text classes, fields and methods once; a non-null textDraw marks the lookup as
     * done.
     */
    private static void ensureTextReflection() throws Exception {
        if (textDraw != null) return;
        Class<?> minecraftClass = Class.forName("net.minecraft.class_310");
        Class<?> textRendererClass = Class.forName("net.minecraft.class_327");
        Class<?> providerClass = Class.forName("net.minecraft.class_4597");
        Class<?> immediateClass = Class.forName("net.minecraft.class_4597$class_4598");
        Class<?> allocatorClass = Class.forName("net.minecraft.class_9799");
        Class<?> textLayerClass = Class.forName("net.minecraft.class_327$class_6415");
        Class<?> matrixClass = Class.forName("org.joml.Matrix4f");
        minecraftTextRendererField = minecraftClass.getField("field_1772");
        bufferAllocatorConstructor = allocatorClass.getConstructor(int.class);
        bufferAllocatorClose = allocatorClass.getMethod("close");
        vertexConsumerProviderImmediate = providerClass.getMethod("method_22991", allocatorClass);
        immediateDraw = immediateClass.getMethod("method_22993");
        normalTextLayer = textLayerClass.getField("field_33993").get(null);
        textDraw = textRendererClass.getMethod("method_27521", String.class, float.class, float.class, int.class,
                boolean.class, matrixClass, providerClass, textLayerClass, int.class, int.class);
        matrix4fConstructor = matrixClass.getConstructor();
        matrix4fIdentity = matrixClass.getMethod("identity");
        matrix4fM00 = matrixClass.getMethod("m00", float.class);
        matrix4fM01 = matrixClass.getMethod("m01", float.class);
        matrix4fM10 = matrixClass.getMethod("m10", float.class);
        matrix4fM11 = matrixClass.getMethod("m11", float.class);
        matrix4fM30 = matrixClass.getMethod("m30", float.class);
        matrix4fM31 = matrixClass.getMethod("m31", float.class);
    }

    /**
     * Resolves projection and scissor access once; a non-null textProjection marks it as done. The
     * projection object is created a single time and reused, being set to the GUI size on each
     * call.
     */
    private static void ensureTextProjectionReflection() throws Exception {
        if (textProjection != null) return;
        Class<?> projection2Class = Class.forName("net.minecraft.class_11278");
        projection2Constructor = projection2Class.getConstructor(String.class, float.class, float.class, boolean.class);
        projection2Set = projection2Class.getMethod("method_71092", float.class, float.class);
        textProjection = projection2Constructor.newInstance("KOM native text", -1000.0f, 1000.0f, true);

        Class<?> renderSystemClass = Class.forName("com.mojang.blaze3d.systems.RenderSystem");
        Class<?> gpuBufferSliceClass = Class.forName("com.mojang.blaze3d.buffers.GpuBufferSlice");
        Class<?> projectionTypeClass = Class.forName("net.minecraft.class_10366");
        renderSystemBackupProjection = renderSystemClass.getMethod("backupProjectionMatrix");
        renderSystemSetProjection = renderSystemClass.getMethod("setProjectionMatrix", gpuBufferSliceClass, projectionTypeClass);
        renderSystemRestoreProjection = renderSystemClass.getMethod("restoreProjectionMatrix");
        renderSystemGetModelViewStack = renderSystemClass.getMethod("getModelViewStack");
        renderSystemEnableTextScissor = renderSystemClass.getMethod("enableScissorForRenderTypeDraws",
                int.class, int.class, int.class, int.class);
        renderSystemDisableTextScissor = renderSystemClass.getMethod("disableScissorForRenderTypeDraws");
        renderSystemGetTextScissorState = renderSystemClass.getMethod("getScissorStateForRenderTypeDraws");
        Class<?> scissorStateClass = Class.forName("net.minecraft.class_11219");
        scissorStateIsEnabled = scissorStateClass.getMethod("method_72091");
        scissorStateGetX = scissorStateClass.getMethod("method_72092");
        scissorStateGetY = scissorStateClass.getMethod("method_72093");
        scissorStateGetWidth = scissorStateClass.getMethod("method_72094");
        scissorStateGetHeight = scissorStateClass.getMethod("method_72095");
        orthographicProjectionType = projectionTypeClass.getField("field_54954").get(null);
    }

    /**
     * Re-resolves push, pop and identity only when the stack's runtime class is not assignable to
     * the class that declared the cached push method, so an unchanged stack type reuses them.
     */
    private static void prepareModelViewMethods(Class<?> actualType) throws Exception {
        if (modelViewPush != null && modelViewPush.getDeclaringClass().isAssignableFrom(actualType)) return;
        modelViewPush = actualType.getMethod("pushMatrix");
        modelViewPop = actualType.getMethod("popMatrix");
        modelViewIdentity = actualType.getMethod("identity");
    }

    /**
     * Returns 0.82 for text inside the sliding panel and 1 elsewhere. The panel top sits 50 units
     * down, pushed lower by the unfinished part of the slide, and its height is guiHeight minus 60
     * but at least 40. Example: slide 1 and guiHeight 240 place it from 50 to 230, so text with x
     * from 10 to guiWidth-10 and y from 54 to 230 is shrunk.
     */
    private static float specialTextScale(int globalX, int globalY) {
        int panelTop = 50 + Math.round((1.0f - currentSlideProgress) * guiHeight);
        int panelBottom = panelTop + Math.max(40, guiHeight - 60);
        return globalX >= 10 && globalX <= guiWidth - 10 && globalY >= panelTop + 4 && globalY <= panelBottom
                ? 0.82f : 1.0f;
    }

    /**
     * Looks for a declared field named slideProgress up the screen's class chain and caches the
     * first one found. Any failure returns 0, including reading the cached field on a screen of
     * another class. A slide of 0 puts the panel top below the GUI, so no on-screen text gets the
     * smaller scale.
     */
    private static float readSlideProgress(Object screen) {
        try {
            // A field that was never found is searched for again each frame, since the cache stays
            // null.
            if (slideProgressField == null) {
                Class<?> type = screen.getClass();
                while (type != null && type != Object.class) {
                    try {
                        slideProgressField = type.getDeclaredField("slideProgress");
                        slideProgressField.setAccessible(true);
                        break;
                    } catch (NoSuchFieldException ignored) {
                        type = type.getSuperclass();
                    }
                }
            }
            return slideProgressField == null ? 0.0f : slideProgressField.getFloat(screen);
        } catch (Throwable ignored) {
            return 0.0f;
        }
    }

    /**
     * Renders the overlay group: clears the offscreen target to transparent and replays
     * GROUP_COMMANDS into it in order. It then draws the texture over the draw framebuffer that
     * was bound on entry, with the group alpha as uAlpha. All GL state it touches is saved first
     * and restored in finally.
     */
    private static void renderOverlayGroup() throws Exception {
        ensureInitialized();
        ensureGroupGpu();

        int oldProgram = GlApi.getInteger(GlApi.CURRENT_PROGRAM);
        int oldVao = GlApi.getInteger(GlApi.VERTEX_ARRAY_BINDING);
        int oldArray = GlApi.getInteger(GlApi.ARRAY_BUFFER_BINDING);
        int oldDraw = GlApi.getInteger(GlApi.DRAW_FRAMEBUFFER_BINDING);
        int oldRead = GlApi.getInteger(GlApi.READ_FRAMEBUFFER_BINDING);
        int oldTextureUnit = GlApi.getInteger(GlApi.ACTIVE_TEXTURE);
        int oldTexture = GlApi.getInteger(GlApi.TEXTURE_BINDING_2D);
        VIEWPORT_BUFFER.clear();
        GlApi.getIntegerv(GlApi.VIEWPORT, VIEWPORT_BUFFER);
        int oldViewportX = VIEWPORT_BUFFER.get(0), oldViewportY = VIEWPORT_BUFFER.get(1);
        int oldViewportW = VIEWPORT_BUFFER.get(2), oldViewportH = VIEWPORT_BUFFER.get(3);
        boolean oldBlend = GlApi.isEnabled(GlApi.BLEND);
        boolean oldDepth = GlApi.isEnabled(GlApi.DEPTH_TEST);
        boolean oldCull = GlApi.isEnabled(GlApi.CULL_FACE);
        boolean oldScissor = GlApi.isEnabled(GlApi.SCISSOR_TEST);
        boolean oldStencil = GlApi.isEnabled(GlApi.STENCIL_TEST);
        boolean oldRasterizerDiscard = GlApi.isEnabled(GlApi.GL_RASTERIZER_DISCARD);
        int oldBlendSrcColor = GlApi.getInteger(GlApi.BLEND_SRC_RGB);
        int oldBlendDstColor = GlApi.getInteger(GlApi.BLEND_DST_RGB);
        int oldBlendSrcAlpha = GlApi.getInteger(GlApi.BLEND_SRC_ALPHA);
        int oldBlendDstAlpha = GlApi.getInteger(GlApi.BLEND_DST_ALPHA);
        try {
            ensureGroupTarget();
            GlApi.bindFramebuffer(GlApi.GL_FRAMEBUFFER, groupFramebuffer);
            GlApi.viewport(0, 0, framebufferWidth, framebufferHeight);
            GlApi.colorMask(true, true, true, true);
            GlApi.clearColor(0.0f, 0.0f, 0.0f, 0.0f);
            GlApi.clear(GlApi.COLOR_BUFFER_BIT);
            // Inside the target, color blends by source alpha and alpha by ONE,
            // ONE_MINUS_SRC_ALPHA. Starting from a transparent clear, the texture therefore holds
            // color already multiplied by alpha.
            prepareGroupBlend();

            int index = 0;
            while (index < GROUP_COMMANDS.size()) {
                GroupCommand command = GROUP_COMMANDS.get(index);
                if (command.type == GroupCommand.SHAPE) {
                    // Consecutive shape commands with consecutive instances are drawn in one call.
                    int start = command.index;
                    // Example: SHAPE 5, SHAPE 6, GRADIENT, SHAPE 7 draws instances 5 and 6 in one
                    // call, then the gradient, then instance 7 alone.
                    int count = 1;
                    while (index + count < GROUP_COMMANDS.size()) {
                        GroupCommand next = GROUP_COMMANDS.get(index + count);
                        if (next.type != GroupCommand.SHAPE || next.index != start + count) break;
                        count++;
                    }
                    renderShapeRangeRaw(start, count);
                    index += count;
                } else if (command.type == GroupCommand.GRADIENT) {
                    renderGradientRaw(GROUP_GRADIENTS.get(command.index));
                    index++;
                } else if (command.type == GroupCommand.TEXT) {
                    // Runs of text commands are gathered and drawn together. The text pass changes
                    // GL state, so the group blend is set again afterwards.
                    ArrayList<TextCommand> texts = new ArrayList<>();
                    while (index < GROUP_COMMANDS.size() && GROUP_COMMANDS.get(index).type == GroupCommand.TEXT) {
                        GroupCommand textCommand = GROUP_COMMANDS.get(index++);
                        texts.add(GROUP_TEXT.get(textCommand.index));
                    }
                    if (!texts.isEmpty()) renderMinecraftText(texts, groupFramebuffer);
                    prepareGroupBlend();
                } else {
                    throw new IllegalStateException("unknown group command " + command.type);
                }
            }

            // The composite goes to the draw framebuffer bound on entry, using the saved viewport.
            GlApi.bindFramebuffer(GlApi.DRAW_FRAMEBUFFER, oldDraw);
            GlApi.viewport(oldViewportX, oldViewportY, oldViewportW, oldViewportH);
            GlApi.disable(GlApi.DEPTH_TEST);
            GlApi.disable(GlApi.CULL_FACE);
            GlApi.disable(GlApi.SCISSOR_TEST);
            GlApi.disable(GlApi.STENCIL_TEST);
            GlApi.disable(GlApi.GL_RASTERIZER_DISCARD);
            GlApi.enable(GlApi.BLEND);
            // The source color factor is ONE because the group texture already holds premultiplied
            // color.
            GlApi.blendFuncSeparate(GlApi.ONE, GlApi.ONE_MINUS_SRC_ALPHA, GlApi.ONE, GlApi.ONE_MINUS_SRC_ALPHA);
            GlApi.activeTexture(GlApi.TEXTURE0);
            GlApi.bindTexture(GlApi.TEXTURE_2D, groupTexture);
            GlApi.useProgram(compositeProgram);
            GlApi.uniform1i(compositeTextureUniform, 0);
            GlApi.uniform1f(compositeAlphaUniform, groupAlpha);
            GlApi.bindVertexArray(compositeVao);
            GlApi.drawArrays(GlApi.TRIANGLES_ENUM, 0, 6);
        } finally {
            try { GlApi.useProgram(oldProgram); } catch (Throwable ignored) {}
            try { GlApi.bindVertexArray(oldVao); } catch (Throwable ignored) {}
            try { GlApi.bindBuffer(GlApi.ARRAY_BUFFER, oldArray); } catch (Throwable ignored) {}
            try { GlApi.activeTexture(oldTextureUnit); } catch (Throwable ignored) {}
            try { GlApi.bindTexture(GlApi.TEXTURE_2D, oldTexture); } catch (Throwable ignored) {}
            try { GlApi.blendFuncSeparate(oldBlendSrcColor, oldBlendDstColor, oldBlendSrcAlpha, oldBlendDstAlpha); } catch (Throwable ignored) {}
            try { setEnabled(GlApi.BLEND, oldBlend); } catch (Throwable ignored) {}
            try { setEnabled(GlApi.DEPTH_TEST, oldDepth); } catch (Throwable ignored) {}
            try { setEnabled(GlApi.CULL_FACE, oldCull); } catch (Throwable ignored) {}
            try { setEnabled(GlApi.SCISSOR_TEST, oldScissor); } catch (Throwable ignored) {}
            try { setEnabled(GlApi.STENCIL_TEST, oldStencil); } catch (Throwable ignored) {}
            try { setEnabled(GlApi.GL_RASTERIZER_DISCARD, oldRasterizerDiscard); } catch (Throwable ignored) {}
            try { GlApi.bindFramebuffer(GlApi.DRAW_FRAMEBUFFER, oldDraw); } catch (Throwable ignored) {}
            try { GlApi.bindFramebuffer(GlApi.READ_FRAMEBUFFER, oldRead); } catch (Throwable ignored) {}
            try { GlApi.viewport(oldViewportX, oldViewportY, oldViewportW, oldViewportH); } catch (Throwable ignored) {}
            try { GlApi.colorMask(true, true, true, true); } catch (Throwable ignored) {}
        }
    }

    /**
     * Blend and capability state used while drawing into the group target; it is applied again
     * after every text run.
     */
    private static void prepareGroupBlend() {
        GlApi.enable(GlApi.BLEND);
        GlApi.blendFuncSeparate(GlApi.SRC_ALPHA, GlApi.ONE_MINUS_SRC_ALPHA, GlApi.ONE, GlApi.ONE_MINUS_SRC_ALPHA);
        GlApi.disable(GlApi.DEPTH_TEST);
        GlApi.disable(GlApi.CULL_FACE);
        GlApi.disable(GlApi.STENCIL_TEST);
        GlApi.disable(GlApi.GL_RASTERIZER_DISCARD);
    }

    /**
     * Uploads records firstInstance through firstInstance+count-1 to the start of the instance
     * buffer, then draws the six-vertex quad count times. Scissor is turned off, since the records
     * carry their own clip values. Example: start 5 and count 2 upload bytes 380 to 532 of the
     * capture buffer.
     */
    private static void renderShapeRangeRaw(int firstInstance, int count) {
        if (count <= 0) return;
        GlApi.disable(GlApi.SCISSOR_TEST);
        GlApi.useProgram(program);
        GlApi.uniform2f(screenUniform, framebufferWidth, framebufferHeight);
        GlApi.bindVertexArray(vao);
        GlApi.bindBuffer(GlApi.ARRAY_BUFFER, instanceVbo);
        // Working on a duplicate leaves the capture buffer's position and limit untouched. The
        // duplicate and slice start out big-endian, so the order is set again.
        ByteBuffer data = captureBuffer.duplicate().order(ByteOrder.nativeOrder());
        data.position(firstInstance * STRIDE);
        data.limit((firstInstance + count) * STRIDE);
        GlApi.bufferSubData(GlApi.ARRAY_BUFFER, 0, data.slice().order(ByteOrder.nativeOrder()));
        GlApi.drawArraysInstanced(GlApi.TRIANGLES_ENUM, 0, 6, count);
    }

    /**
     * Draws one gradient as two triangles, top-left/bottom-left/bottom-right and
     * top-left/bottom-right/top-right, with per-vertex colors, after setting the scissor to its
     * clip.
     */
    private static void renderGradientRaw(GradientCommand command) {
        applyGroupClip(command.clip);
        GRADIENT_VERTICES.clear();
        putGradientVertex(command.tlX, command.tlY, command.topLeft);
        putGradientVertex(command.blX, command.blY, command.bottomLeft);
        putGradientVertex(command.brX, command.brY, command.bottomRight);
        putGradientVertex(command.tlX, command.tlY, command.topLeft);
        putGradientVertex(command.brX, command.brY, command.bottomRight);
        putGradientVertex(command.trX, command.trY, command.topRight);
        GRADIENT_VERTICES.flip();
        GlApi.useProgram(gradientProgram);
        GlApi.uniform2f(gradientScreenUniform, framebufferWidth, framebufferHeight);
        GlApi.bindVertexArray(gradientVao);
        GlApi.bindBuffer(GlApi.ARRAY_BUFFER, gradientVbo);
        GlApi.bufferSubData(GlApi.ARRAY_BUFFER, 0, GRADIENT_VERTICES);
        GlApi.drawArrays(GlApi.TRIANGLES_ENUM, 0, 6);
    }

    /**
     * Appends one vertex as its position followed by RGBA floats unpacked from ARGB; 0x80ff0000
     * gives (1, 0, 0, 0.502).
     */
    private static void putGradientVertex(float x, float y, int color) {
        GRADIENT_VERTICES.putFloat(x).putFloat(y)
                .putFloat(((color >>> 16) & 0xff) / 255.0f).putFloat(((color >>> 8) & 0xff) / 255.0f)
                .putFloat((color & 0xff) / 255.0f).putFloat((color >>> 24) / 255.0f);
    }

    /**
     * Converts a framebuffer-space clip to a GL scissor, widening fractional edges outward and
     * flipping y. A clip that ends up empty still enables the scissor, with zero size, so the draw
     * produces nothing instead of drawing unclipped.
     */
    private static void applyGroupClip(Clip clip) {
        if (clip == null || !clip.enabled) {
            GlApi.disable(GlApi.SCISSOR_TEST);
            return;
        }
        int left = Math.max(0, (int) Math.floor(clip.left));
        int right = Math.min(framebufferWidth, (int) Math.ceil(clip.right));
        int top = Math.max(0, (int) Math.floor(clip.top));
        int bottom = Math.min(framebufferHeight, (int) Math.ceil(clip.bottom));
        if (right <= left || bottom <= top) {
            GlApi.enable(GlApi.SCISSOR_TEST);
            GlApi.scissor(0, 0, 0, 0);
            return;
        }
        GlApi.enable(GlApi.SCISSOR_TEST);
        GlApi.scissor(left, framebufferHeight - bottom, right - left, bottom - top);
    }

    /**
     * Keeps one RGBA8 texture framebuffer matching the window framebuffer size; a resize deletes
     * and recreates both. An incomplete framebuffer throws with its status in hex.
     */
    private static void ensureGroupTarget() {
        if (groupFramebuffer != 0 && groupTexture != 0 && groupTargetWidth == framebufferWidth
                && groupTargetHeight == framebufferHeight) return;
        if (groupFramebuffer != 0) GlApi.deleteFramebuffer(groupFramebuffer);
        if (groupTexture != 0) GlApi.deleteTexture(groupTexture);
        groupTargetWidth = framebufferWidth;
        groupTargetHeight = framebufferHeight;
        groupTexture = GlApi.genTexture();
        GlApi.activeTexture(GlApi.TEXTURE0);
        GlApi.bindTexture(GlApi.TEXTURE_2D, groupTexture);
        GlApi.texParameteri(GlApi.TEXTURE_2D, GlApi.TEXTURE_MIN_FILTER, GlApi.LINEAR);
        GlApi.texParameteri(GlApi.TEXTURE_2D, GlApi.TEXTURE_MAG_FILTER, GlApi.LINEAR);
        GlApi.texParameteri(GlApi.TEXTURE_2D, GlApi.TEXTURE_WRAP_S, GlApi.CLAMP_TO_EDGE);
        GlApi.texParameteri(GlApi.TEXTURE_2D, GlApi.TEXTURE_WRAP_T, GlApi.CLAMP_TO_EDGE);
        GlApi.texImage2D(GlApi.TEXTURE_2D, 0, GlApi.RGBA8, framebufferWidth, framebufferHeight, 0,
                GlApi.RGBA, GlApi.UNSIGNED_BYTE, null);
        groupFramebuffer = GlApi.genFramebuffer();
        GlApi.bindFramebuffer(GlApi.GL_FRAMEBUFFER, groupFramebuffer);
        GlApi.framebufferTexture2D(GlApi.GL_FRAMEBUFFER, GlApi.COLOR_ATTACHMENT0, GlApi.TEXTURE_2D, groupTexture, 0);
        int status = GlApi.checkFramebufferStatus(GlApi.GL_FRAMEBUFFER);
        if (status != GlApi.FRAMEBUFFER_COMPLETE) {
            throw new IllegalStateException("settings group framebuffer incomplete: 0x" + Integer.toHexString(status));
        }
    }

    /**
     * Creates the composite and gradient programs and their vertex arrays once, then restores the
     * program, vertex array and array buffer bindings it changed.
     */
    private static void ensureGroupGpu() throws Exception {
        if (groupGpuInitialized) return;
        int oldVao = GlApi.getInteger(GlApi.VERTEX_ARRAY_BINDING);
        int oldArray = GlApi.getInteger(GlApi.ARRAY_BUFFER_BINDING);
        int oldProgram = GlApi.getInteger(GlApi.CURRENT_PROGRAM);
        try {
            compositeProgram = linkProgram("/assets/keybind_overlay_helper/shaders/group_composite.vert",
                    "/assets/keybind_overlay_helper/shaders/group_composite.frag");
            compositeTextureUniform = GlApi.getUniformLocation(compositeProgram, "uTexture");
            compositeAlphaUniform = GlApi.getUniformLocation(compositeProgram, "uAlpha");
            compositeVao = GlApi.genVertexArray();
            compositeVbo = GlApi.genBuffer();
            GlApi.bindVertexArray(compositeVao);
            GlApi.bindBuffer(GlApi.ARRAY_BUFFER, compositeVbo);
            GROUP_QUAD.clear();
            // Full-screen quad in clip space for the composite pass.
            for (float value : new float[]{-1, -1, 1, -1, 1, 1, -1, -1, 1, 1, -1, 1}) GROUP_QUAD.putFloat(value);
            GROUP_QUAD.flip();
            GlApi.bufferData(GlApi.ARRAY_BUFFER, GROUP_QUAD, GlApi.STATIC_DRAW);
            GlApi.enableAttrib(0);
            GlApi.attribPointer(0, 2, GlApi.FLOAT_TYPE, false, 2 * Float.BYTES, 0);

            gradientProgram = linkProgram("/assets/keybind_overlay_helper/shaders/group_gradient.vert",
                    "/assets/keybind_overlay_helper/shaders/group_gradient.frag");
            gradientScreenUniform = GlApi.getUniformLocation(gradientProgram, "uScreen");
            gradientVao = GlApi.genVertexArray();
            gradientVbo = GlApi.genBuffer();
            GlApi.bindVertexArray(gradientVao);
            GlApi.bindBuffer(GlApi.ARRAY_BUFFER, gradientVbo);
            // The gradient buffer is sized for exactly six vertices and refilled for each draw
            // with bufferSubData.
            GlApi.bufferData(GlApi.ARRAY_BUFFER, GRADIENT_VERTICES.capacity(), GlApi.DYNAMIC_DRAW);
            GlApi.enableAttrib(0);
            // Stride of 24 bytes: attribute 0 is the position at offset 0 and attribute 1 the RGBA
            // color at offset 8.
            GlApi.attribPointer(0, 2, GlApi.FLOAT_TYPE, false, 6 * Float.BYTES, 0);
            GlApi.enableAttrib(1);
            GlApi.attribPointer(1, 4, GlApi.FLOAT_TYPE, false, 6 * Float.BYTES, 2 * Float.BYTES);
            groupGpuInitialized = true;
        } finally {
            try { GlApi.useProgram(oldProgram); } catch (Throwable ignored) {}
            try { GlApi.bindVertexArray(oldVao); } catch (Throwable ignored) {}
            try { GlApi.bindBuffer(GlApi.ARRAY_BUFFER, oldArray); } catch (Throwable ignored) {}
        }
    }

    /**
     * Compiles and links a program from two classpath resources. The shader objects are deleted in
     * finally whether linking succeeds or not, which standard GL permits because attached shaders
     * persist until the program goes. A link failure deletes the program and throws with its info
     * log.
     */
    private static int linkProgram(String vertexResource, String fragmentResource) throws Exception {
        int vertexShader = compile(GlApi.VERTEX_SHADER, read(vertexResource));
        int fragmentShader = compile(GlApi.FRAGMENT_SHADER, read(fragmentResource));
        try {
            int created = GlApi.createProgram();
            GlApi.attachShader(created, vertexShader);
            GlApi.attachShader(created, fragmentShader);
            GlApi.linkProgram(created);
            if (GlApi.getProgrami(created, GlApi.LINK_STATUS) == GlApi.GL_FALSE) {
                String log = GlApi.getProgramInfoLog(created);
                GlApi.deleteProgram(created);
                throw new IllegalStateException("Program link: " + log);
            }
            return created;
        } finally {
            GlApi.deleteShader(vertexShader);
            GlApi.deleteShader(fragmentShader);
        }
    }

    /**
     * Draws all ready instances directly to the back buffer of the default framebuffer with
     * straight alpha blending, saving and restoring the GL state it changes.
     */
    private static void renderCaptured() {
        int oldProgram = GlApi.getInteger(GlApi.CURRENT_PROGRAM);
        int oldVao = GlApi.getInteger(GlApi.VERTEX_ARRAY_BINDING);
        int oldArray = GlApi.getInteger(GlApi.ARRAY_BUFFER_BINDING);
        int oldDraw = GlApi.getInteger(GlApi.DRAW_FRAMEBUFFER_BINDING);
        int oldRead = GlApi.getInteger(GlApi.READ_FRAMEBUFFER_BINDING);
        VIEWPORT_BUFFER.clear();
        GlApi.getIntegerv(GlApi.VIEWPORT, VIEWPORT_BUFFER);
        int oldViewportX = VIEWPORT_BUFFER.get(0), oldViewportY = VIEWPORT_BUFFER.get(1);
        int oldViewportW = VIEWPORT_BUFFER.get(2), oldViewportH = VIEWPORT_BUFFER.get(3);
        boolean oldBlend = GlApi.isEnabled(GlApi.BLEND);
        boolean oldDepth = GlApi.isEnabled(GlApi.DEPTH_TEST);
        boolean oldCull = GlApi.isEnabled(GlApi.CULL_FACE);
        boolean oldScissor = GlApi.isEnabled(GlApi.SCISSOR_TEST);
        boolean oldStencil = GlApi.isEnabled(GlApi.STENCIL_TEST);
        boolean oldRasterizerDiscard = GlApi.isEnabled(GlApi.GL_RASTERIZER_DISCARD);
        int oldBlendSrcColor = GlApi.getInteger(GlApi.BLEND_SRC_RGB);
        int oldBlendDstColor = GlApi.getInteger(GlApi.BLEND_DST_RGB);
        int oldBlendSrcAlpha = GlApi.getInteger(GlApi.BLEND_SRC_ALPHA);
        int oldBlendDstAlpha = GlApi.getInteger(GlApi.BLEND_DST_ALPHA);
        try {
            // 0 is the default framebuffer.
            GlApi.bindFramebuffer(GlApi.GL_FRAMEBUFFER, 0);
            GlApi.viewport(0, 0, framebufferWidth, framebufferHeight);
            GlApi.colorMask(true, true, true, true);
            GlApi.drawBuffer(GlApi.GL_BACK);
            GlApi.enable(GlApi.BLEND);
            GlApi.blendFuncSeparate(GlApi.SRC_ALPHA, GlApi.ONE_MINUS_SRC_ALPHA, GlApi.SRC_ALPHA, GlApi.ONE_MINUS_SRC_ALPHA);
            GlApi.disable(GlApi.DEPTH_TEST);
            GlApi.disable(GlApi.CULL_FACE);
            GlApi.disable(GlApi.SCISSOR_TEST);
            GlApi.disable(GlApi.STENCIL_TEST);
            GlApi.disable(GlApi.GL_RASTERIZER_DISCARD);
            GlApi.useProgram(program);
            GlApi.uniform2f(screenUniform, framebufferWidth, framebufferHeight);
            GlApi.bindVertexArray(vao);
            GlApi.bindBuffer(GlApi.ARRAY_BUFFER, instanceVbo);
            ByteBuffer upload = captureBuffer.duplicate().order(ByteOrder.nativeOrder());
            // Only readyInstances records are uploaded, counted in 76-byte strides.
            upload.position(0); upload.limit(readyInstances * STRIDE);
            GlApi.bufferSubData(GlApi.ARRAY_BUFFER, 0, upload);
            GlApi.drawArraysInstanced(GlApi.TRIANGLES_ENUM, 0, 6, readyInstances);
        } finally {
            try { GlApi.useProgram(oldProgram); } catch (Throwable ignored) {}
            try { GlApi.bindVertexArray(oldVao); } catch (Throwable ignored) {}
            try { GlApi.bindBuffer(GlApi.ARRAY_BUFFER, oldArray); } catch (Throwable ignored) {}
            try { GlApi.blendFuncSeparate(oldBlendSrcColor, oldBlendDstColor, oldBlendSrcAlpha, oldBlendDstAlpha); } catch (Throwable ignored) {}
            try { setEnabled(GlApi.BLEND, oldBlend); } catch (Throwable ignored) {}
            try { setEnabled(GlApi.DEPTH_TEST, oldDepth); } catch (Throwable ignored) {}
            try { setEnabled(GlApi.CULL_FACE, oldCull); } catch (Throwable ignored) {}
            try { setEnabled(GlApi.SCISSOR_TEST, oldScissor); } catch (Throwable ignored) {}
            try { setEnabled(GlApi.STENCIL_TEST, oldStencil); } catch (Throwable ignored) {}
            try { setEnabled(GlApi.GL_RASTERIZER_DISCARD, oldRasterizerDiscard); } catch (Throwable ignored) {}
            try { GlApi.bindFramebuffer(GlApi.DRAW_FRAMEBUFFER, oldDraw); } catch (Throwable ignored) {}
            try { GlApi.bindFramebuffer(GlApi.READ_FRAMEBUFFER, oldRead); } catch (Throwable ignored) {}
            try { GlApi.viewport(oldViewportX, oldViewportY, oldViewportW, oldViewportH); } catch (Throwable ignored) {}
            try { GlApi.colorMask(true, true, true, true); } catch (Throwable ignored) {}
        }
    }

    /**
     * Builds the instanced shape program, the shared unit quad and the instance buffer once. The
     * instance buffer is sized for the current capture capacity, and after this has run
     * ensureCapacity reallocates it on growth.
     */
    private static void ensureInitialized() throws Exception {
        if (initialized) return;
        int oldVao = GlApi.getInteger(GlApi.VERTEX_ARRAY_BINDING);
        int oldArray = GlApi.getInteger(GlApi.ARRAY_BUFFER_BINDING);
        int oldProgram = GlApi.getInteger(GlApi.CURRENT_PROGRAM);
        try {
            int vertex = compile(GlApi.VERTEX_SHADER, read("/assets/keybind_overlay_helper/shaders/rounded_instanced.vert"));
            int fragment = compile(GlApi.FRAGMENT_SHADER, read("/assets/keybind_overlay_helper/shaders/rounded_instanced.frag"));
            try {
                program = GlApi.createProgram();
                GlApi.attachShader(program, vertex); GlApi.attachShader(program, fragment); GlApi.linkProgram(program);
                if (GlApi.getProgrami(program, GlApi.LINK_STATUS) == GlApi.GL_FALSE) {
                    throw new IllegalStateException("Program link: " + GlApi.getProgramInfoLog(program));
                }
            } finally {
                GlApi.deleteShader(vertex); GlApi.deleteShader(fragment);
            }
            screenUniform = GlApi.getUniformLocation(program, "uScreen");
            vao = GlApi.genVertexArray(); quadVbo = GlApi.genBuffer(); instanceVbo = GlApi.genBuffer();
            GlApi.bindVertexArray(vao); GlApi.bindBuffer(GlApi.ARRAY_BUFFER, quadVbo);
            QUAD.clear(); for (float v : new float[]{-1,-1,1,-1,1,1,-1,-1,1,1,-1,1}) QUAD.putFloat(v);
            QUAD.flip(); GlApi.bufferData(GlApi.ARRAY_BUFFER, QUAD, GlApi.STATIC_DRAW);
            GlApi.enableAttrib(0); GlApi.attribPointer(0, 2, GlApi.FLOAT_TYPE, false, 2 * Float.BYTES, 0);
            GlApi.bindBuffer(GlApi.ARRAY_BUFFER, instanceVbo);
            GlApi.bufferData(GlApi.ARRAY_BUFFER, (long) captureCapacity * STRIDE, GlApi.DYNAMIC_DRAW);
            // Byte offsets: center 0, half size 8, angle 16, radius 20, border 24, fill 28, stroke
            // 44, clip 60, ending at 76, the stride. These must stay in step with appendRect's
            // write order.
            int o = 0; attrib(1, 2, o); o += 2*4; attrib(2, 2, o); o += 2*4; attrib(3, 1, o); o += 4; attrib(4, 1, o); o += 4; attrib(5, 1, o); o += 4; attrib(6, 4, o); o += 4*4; attrib(7, 4, o); o += 4*4; attrib(8, 4, o);
            initialized = true;
        } finally {
            try { GlApi.useProgram(oldProgram); } catch (Throwable ignored) {}
            try { GlApi.bindVertexArray(oldVao); } catch (Throwable ignored) {}
            try { GlApi.bindBuffer(GlApi.ARRAY_BUFFER, oldArray); } catch (Throwable ignored) {}
        }
    }

    /**
     * Declares one float attribute read from the instance buffer; divisor 1 advances it once per
     * instance rather than once per vertex.
     */
    private static void attrib(int index, int size, int offset) {
        GlApi.enableAttrib(index);
        GlApi.attribPointer(index, size, GlApi.FLOAT_TYPE, false, STRIDE, offset);
        GlApi.attribDivisor(index, 1);
    }

    /**
     * Compiles one shader; on failure it deletes the shader and throws with the info log.
     */
    private static int compile(int type, String source) {
        int shader = GlApi.createShader(type);
        GlApi.shaderSource(shader, source); GlApi.compileShader(shader);
        if (GlApi.getShaderi(shader, GlApi.COMPILE_STATUS) == GlApi.GL_FALSE) {
            String log = GlApi.getShaderInfoLog(shader); GlApi.deleteShader(shader);
            throw new IllegalStateException(log);
        }
        return shader;
    }

    /**
     * Reads a shader source from the classpath as UTF-8; a missing resource throws.
     */
    private static String read(String path) throws Exception {
        try (InputStream input = KeybindOverlayBenchmarkRenderer.class.getResourceAsStream(path)) {
            if (input == null) throw new IllegalStateException("Missing " + path);
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Reads the six 2D affine entries of the draw context's matrix by reflection, returning the
     * identity for a null context. The accessors are looked up again when the returned object's
     * class is not assignable to the class they came from.
     */
    private static Matrix matrix(Object drawContext) {
        try {
            if (drawContext == null) return Matrix.IDENTITY;
            // The getter is resolved from the first context class seen and reused afterwards.
            if (getMatrices == null) getMatrices = drawContext.getClass().getMethod("method_51448");
            Object jomlMatrix = getMatrices.invoke(drawContext);
            if (matrixM00 == null || !matrixM00.getDeclaringClass().isAssignableFrom(jomlMatrix.getClass())) {
                Class<?> matrixClass = jomlMatrix.getClass();
                matrixM00 = matrixClass.getMethod("m00"); matrixM01 = matrixClass.getMethod("m01");
                matrixM10 = matrixClass.getMethod("m10"); matrixM11 = matrixClass.getMethod("m11");
                matrixM20 = matrixClass.getMethod("m20"); matrixM21 = matrixClass.getMethod("m21");
            }
            return new Matrix(num(matrixM00.invoke(jomlMatrix)), num(matrixM01.invoke(jomlMatrix)),
                    num(matrixM10.invoke(jomlMatrix)), num(matrixM11.invoke(jomlMatrix)),
                    num(matrixM20.invoke(jomlMatrix)), num(matrixM21.invoke(jomlMatrix)));
        } catch (Throwable t) {
            fail("matrix capture", t);
            return Matrix.IDENTITY;
        }
    }

    /**
     * Resolves the game and GLFW handles once. It walks the screen's class chain for whichever
     * size fields are still missing. Calling matrix here makes accessor problems surface at
     * beginFrame rather than mid-capture.
     */
    private static void ensureReflection(Object screen, Object drawContext) throws Exception {
        if (minecraftGetInstance == null) {
            Class<?> minecraft = Class.forName("net.minecraft.class_310");
            minecraftGetInstance = minecraft.getMethod("method_1551");
            minecraftGetWindow = minecraft.getMethod("method_22683");
            windowGetHandle = Class.forName("net.minecraft.class_1041").getMethod("method_4490");
            glfwGetFramebufferSize = Class.forName("org.lwjgl.glfw.GLFW").getMethod("glfwGetFramebufferSize",
                    long.class, IntBuffer.class, IntBuffer.class);
        }
        if (screenWidthField == null || screenHeightField == null) {
            for (Class<?> type = screen.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
                if (screenWidthField == null) try { screenWidthField = type.getDeclaredField("field_22789"); screenWidthField.setAccessible(true); } catch (NoSuchFieldException ignored) {}
                if (screenHeightField == null) try { screenHeightField = type.getDeclaredField("field_22790"); screenHeightField.setAccessible(true); } catch (NoSuchFieldException ignored) {}
            }
        }
        // matrix reports its own failures through fail.
        matrix(drawContext);
    }

    /**
     * Reads the window framebuffer size from GLFW and the screen's GUI size, each at least 1, and
     * derives a scale per axis. Example: a 1920 by 1080 framebuffer with a 960 by 540 GUI gives
     * scale 2 on both axes. Without the size fields the GUI size falls back to the framebuffer
     * size, giving scale 1.
     */
    private static void readDimensions(Object screen) throws Exception {
        Object minecraft = minecraftGetInstance.invoke(null);
        Object window = minecraftGetWindow.invoke(minecraft);
        long handle = ((Number) windowGetHandle.invoke(window)).longValue();
        WIDTH_BUFFER.clear(); HEIGHT_BUFFER.clear();
        glfwGetFramebufferSize.invoke(null, handle, WIDTH_BUFFER, HEIGHT_BUFFER);
        framebufferWidth = Math.max(1, WIDTH_BUFFER.get(0));
        framebufferHeight = Math.max(1, HEIGHT_BUFFER.get(0));
        guiWidth = Math.max(1, screenWidthField == null ? framebufferWidth : screenWidthField.getInt(screen));
        guiHeight = Math.max(1, screenHeightField == null ? framebufferHeight : screenHeightField.getInt(screen));
        guiScaleX = framebufferWidth / (float) guiWidth;
        guiScaleY = framebufferHeight / (float) guiHeight;
    }

    /**
     * Reads a point through x() and y() methods declared on its runtime class, caching them while
     * successive points share that class; both results must be Numbers. A null point throws
     * IllegalArgumentException.
     */
    private static Point point(Object value) throws Exception {
        if (value == null) throw new IllegalArgumentException("null polygon point");
        Class<?> type = value.getClass();
        if (pointClass != type || pointXAccessor == null || pointYAccessor == null) {
            pointXAccessor = type.getDeclaredMethod("x");
            pointYAccessor = type.getDeclaredMethod("y");
            pointXAccessor.setAccessible(true);
            pointYAccessor.setAccessible(true);
            pointClass = type;
        }
        return new Point(((Number) pointXAccessor.invoke(value)).doubleValue(),
                ((Number) pointYAccessor.invoke(value)).doubleValue());
    }

    /**
     * Grows the capture buffer by doubling until it fits, then copies the bytes written so far so
     * writing continues where it stopped. Example: needing 65537 instances doubles 65536 to
     * 131072. Once the GPU instance buffer exists it is resized too, keeping the previous array
     * buffer binding.
     */
    private static void ensureCapacity(int requiredInstances) {
        if (requiredInstances <= captureCapacity) return;
        int newCapacity = captureCapacity;
        while (newCapacity < requiredInstances) newCapacity *= 2;
        ByteBuffer replacement = allocate(newCapacity);
        // Flip exposes exactly the bytes already written, for the copy.
        captureBuffer.flip();
        replacement.put(captureBuffer);
        captureBuffer = replacement;
        captureCapacity = newCapacity;
        if (initialized) {
            int oldArray = GlApi.getInteger(GlApi.ARRAY_BUFFER_BINDING);
            try {
                GlApi.bindBuffer(GlApi.ARRAY_BUFFER, instanceVbo);
                GlApi.bufferData(GlApi.ARRAY_BUFFER, (long) newCapacity * STRIDE, GlApi.DYNAMIC_DRAW);
            } finally {
                GlApi.bindBuffer(GlApi.ARRAY_BUFFER, oldArray);
            }
        }
    }

    /**
     * The argument counts instances; the byte size is that count times the 76-byte stride.
     */
    private static ByteBuffer allocate(int instances) {
        return ByteBuffer.allocateDirect(instances * STRIDE).order(ByteOrder.nativeOrder());
    }

    /**
     * Writes at the buffer's current position, so ensureCapacity must have made room first.
     */
    private static void put(float value) { captureBuffer.putFloat(value); }

    /**
     * Writes ARGB as four floats in R, G, B, A order; the unsigned shift keeps alpha in 0 to 255.
     */
    private static void putColor(int color) {
        put(((color >>> 16) & 0xff) / 255.0f); put(((color >>> 8) & 0xff) / 255.0f);
        put((color & 0xff) / 255.0f); put((color >>> 24) / 255.0f);
    }

    private static float num(Object value) { return ((Number) value).floatValue(); }

    /**
     * Restores a capability to a saved on or off state.
     */
    private static void setEnabled(int capability, boolean enabled) {
        if (enabled) GlApi.enable(capability); else GlApi.disable(capability);
    }

    /**
     * Guard used by each public drawing entry point: throws when the renderer is fatal or no
     * capture frame is open.
     */
    private static void requireCapture() {
        requireHealthy();
        if (!capturing) throw new IllegalStateException("KOM visual submitted outside capture frame");
    }

    private static void requireHealthy() {
        if (fatal) throw new IllegalStateException("KOM benchmark compositor failed; no legacy fallback exists", fatalCause);
    }

    /**
     * Marks the renderer fatal, stops capture and logs the stage and stack trace to standard
     * output. It then always throws, wrapping non-runtime throwables in IllegalStateException, so
     * callers in catch blocks never continue past it.
     */
    private static void fail(String stage, Throwable t) {
        fatal = true; fatalCause = t; capturing = false; frameReady = false;
        System.out.println("[KOM 2.0.2] FATAL " + stage + " failure; legacy fallback does not exist: "
                + t.getClass().getSimpleName() + ": " + t.getMessage());
        t.printStackTrace(System.out);
        throw t instanceof RuntimeException runtime ? runtime : new IllegalStateException("KOM " + stage + " failed", t);
    }

    /**
     * 2D affine transform: m00, m01 and m10, m11 are the two linear columns, and m20, m21 the
     * translation.
     */
    private record Matrix(float m00, float m01, float m10, float m11, float m20, float m21) {
        static final Matrix IDENTITY = new Matrix(1, 0, 0, 1, 0, 0);
    }

    private record Point(double x, double y) {
    }

    /**
     * Box in framebuffer pixels; record equality lets renderMinecraftText tell when consecutive
     * texts share a clip.
     */
    private record Clip(float left, float top, float right, float bottom, boolean enabled) {}

    /**
     * The position is in GUI units before the matrix is applied; scale is the factor from
     * specialTextScale.
     */
    private record TextCommand(String text, int x, int y, int color, Matrix matrix, Clip clip, float scale) {}

    /**
     * Corner positions in framebuffer pixels, the ARGB corner colors and the clip in effect at
     * capture.
     */
    private record GradientCommand(float tlX, float tlY, float blX, float blY, float brX, float brY,
                                   float trX, float trY, int topLeft, int bottomLeft, int bottomRight,
                                   int topRight, Clip clip) {}

    /**
     * type selects the list that index refers to: SHAPE an instance index in the capture buffer,
     * GRADIENT an index in GROUP_GRADIENTS, TEXT one in GROUP_TEXT.
     */
    private record GroupCommand(int type, int index) {
        static final int SHAPE = 1, GRADIENT = 2, TEXT = 3;
    }
}
