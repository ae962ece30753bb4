/*
 * Exposes a fixed set of OpenGL calls and enum values to the renderer as package-private static
 * methods that take and return only primitives, strings and NIO buffers, so callers never touch
 * the LWJGL classes directly. The static initializer resolves every method handle once, when the
 * class is first used, and any missing class or signature makes class initialization fail as a
 * whole rather than leaving some handles null. Each wrapper forwards its arguments unchanged
 * through one handle and routes any throwable through the shared fail helper. No wrapper checks GL
 * state or calls getError on its own, so GL-level errors surface only when a caller polls
 * getError.
 */
package net.ralvetix.keybindoverlay.render;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

/**
 * The OpenGL entry points used by the renderer.
 *
 * <p>These are looked up reflectively in the LWJGL 3 OpenGL classes ({@code GL11C}/{@code GL13C}/
 * {@code GL15C}/{@code GL20C}/{@code GL30C}/{@code GL31C}/{@code GL33C}) and invoked with
 * {@link MethodHandle#invokeExact}. Any failure is rethrown as an unchecked exception.</p>
 */
final class GlApi {

    /**
     * Integer forms of GL boolean results, e.g. a caller compares getShaderi(shader,
     * COMPILE_STATUS) or getProgrami(program, LINK_STATUS) against GL_FALSE to detect a failed
     * compile or link.
     */
    static final int GL_FALSE = 0;
    static final int GL_TRUE = 1;

    /**
     * Passed as the type argument to attribPointer so each attribute component is read as a 32-bit
     * float.
     */
    static final int FLOAT_TYPE = 0x1406;
    static final int TRIANGLES_ENUM = 0x0004;

    /**
     * ARRAY_BUFFER is the target for bindBuffer, bufferData and bufferSubData; the two usage
     * values are hints passed to bufferData.
     */
    static final int ARRAY_BUFFER = 0x8892;
    static final int DYNAMIC_DRAW = 0x88E8;
    static final int STATIC_DRAW = 0x88E4;

    /**
     * The shader types go to createShader; COMPILE_STATUS and LINK_STATUS are pnames for
     * getShaderi and getProgrami; the binding pnames let a caller read the current program, VAO
     * and array buffer with getInteger before changing them, so they can be restored afterwards.
     */
    static final int VERTEX_SHADER = 0x8B31;
    static final int FRAGMENT_SHADER = 0x8B30;
    static final int COMPILE_STATUS = 0x8B81;
    static final int LINK_STATUS = 0x8B82;
    static final int CURRENT_PROGRAM = 0x8B8D;
    static final int VERTEX_ARRAY_BINDING = 0x85B5;
    static final int ARRAY_BUFFER_BINDING = 0x8894;

    /**
     * Capabilities for enable, disable and isEnabled; GL_SCISSOR_BOX instead returns four integers
     * and must be read with getIntegerv into a buffer with at least four remaining slots.
     */
    static final int BLEND = 0x0BE2;
    static final int DEPTH_TEST = 0x0B71;
    static final int CULL_FACE = 0x0B44;
    static final int SCISSOR_TEST = 0x0C11;
    static final int GL_SCISSOR_BOX = 0x0C10;

    /**
     * Blend factors for blendFuncSeparate; SRC_ALPHA with ONE_MINUS_SRC_ALPHA gives ordinary alpha
     * blending, and ONE is usable as a source or destination factor.
     */
    static final int ONE = 1;
    static final int SRC_ALPHA = 0x0302;
    static final int ONE_MINUS_SRC_ALPHA = 0x0303;

    /**
     * Blend-func query pnames.
     */
    static final int BLEND_SRC_RGB = 0x80C9;
    static final int BLEND_DST_RGB = 0x80C8;
    static final int BLEND_SRC_ALPHA = 0x80CB;
    static final int BLEND_DST_ALPHA = 0x80CA;

    /**
     * GL_TIME_ELAPSED is the target for beginQuery and endQuery; GL_QUERY_RESULT_AVAILABLE is
     * polled with getQueryObjecti so GL_QUERY_RESULT is only read with getQueryObjectui64 once it
     * is ready, since reading it earlier waits for the GPU.
     */
    static final int GL_TIME_ELAPSED = 0x88BF;
    static final int GL_QUERY_RESULT = 0x8866;
    static final int GL_QUERY_RESULT_AVAILABLE = 0x8867;

    /**
     * Mask for clear; only the color buffer is cleared, leaving depth and stencil untouched.
     */
    static final int COLOR_BUFFER_BIT = 0x4000;

    /** {@code glGetError()}: {@code GL_NO_ERROR} means the call succeeded. */
    static final int GL_NO_ERROR = 0;
    /**
     * VIEWPORT, like GL_SCISSOR_BOX, is a four-value pname for getIntegerv; the remaining entries
     * are capabilities, framebuffer targets and binding pnames used when rendering into an
     * offscreen target.
     */
    static final int VIEWPORT = 0x0BA2;
    static final int STENCIL_TEST = 0x0B90;
    static final int GL_RASTERIZER_DISCARD = 0x8C89;
    static final int GL_FRAMEBUFFER = 0x8D40;
    /**
     * checkFramebufferStatus returns this value only when the bound framebuffer is usable; any
     * other result means its attachments are incomplete.
     */
    static final int FRAMEBUFFER_COMPLETE = 0x8CD5;
    static final int COLOR_ATTACHMENT0 = 0x8CE0;
    static final int READ_FRAMEBUFFER = 0x8CA8;
    static final int DRAW_FRAMEBUFFER = 0x8CA9;
    static final int DRAW_FRAMEBUFFER_BINDING = 0x8CA6;
    static final int READ_FRAMEBUFFER_BINDING = 0x8CAA;
    static final int GL_BACK = 0x0405;

    /**
     * Format, internal format and component type for texImage2D and readPixels; with RGBA and
     * UNSIGNED_BYTE each pixel is four bytes.
     */
    static final int RGBA = 0x1908;
    static final int RGBA8 = 0x8058;
    static final int UNSIGNED_BYTE = 0x1401;
    static final int TEXTURE_2D = 0x0DE1;
    static final int TEXTURE0 = 0x84C0;
    /** {@code glGetInteger(GL_ACTIVE_TEXTURE)}: which texture unit is currently active. */
    static final int ACTIVE_TEXTURE = 0x84E0;
    /** {@code glGetInteger} pname: the GL name of the texture bound to {@code GL_TEXTURE_2D}. */
    static final int TEXTURE_BINDING_2D = 0x8069;
    /**
     * Texture parameter pnames and values for texParameteri on TEXTURE_2D.
     */
    static final int TEXTURE_MIN_FILTER = 0x2801;
    static final int TEXTURE_MAG_FILTER = 0x2800;
    static final int TEXTURE_WRAP_S = 0x2802;
    static final int TEXTURE_WRAP_T = 0x2803;
    static final int GL_NEAREST = 0x2600;
    static final int LINEAR = 0x2601;
    static final int CLAMP_TO_EDGE = 0x812F;

    /**
     * Each handle is assigned exactly once in the static initializer; holding them in static final
     * fields lets the JIT treat each handle as a constant at its invokeExact call site.
     */
    private static final MethodHandle createShader;
    private static final MethodHandle shaderSource;
    private static final MethodHandle compileShader;
    private static final MethodHandle getShaderi;
    private static final MethodHandle getShaderInfoLog;
    private static final MethodHandle deleteShader;
    private static final MethodHandle createProgram;
    private static final MethodHandle attachShader;
    private static final MethodHandle linkProgram;
    private static final MethodHandle getProgrami;
    private static final MethodHandle getProgramInfoLog;
    private static final MethodHandle deleteProgram;
    private static final MethodHandle useProgram;
    private static final MethodHandle getUniformLocation;
    private static final MethodHandle uniform2f;

    /**
     * Vertex-array, buffer, query, framebuffer and texture handles bind the single-name LWJGL
     * overloads, which return or take one GL name instead of an array.
     */
    private static final MethodHandle genVertexArrays;
    private static final MethodHandle bindVertexArray;
    private static final MethodHandle deleteVertexArrays;

    private static final MethodHandle genBuffers;
    private static final MethodHandle bindBuffer;
    /**
     * Two handles for the same GL function, told apart only by their MethodType: one allocates a
     * store of a given byte size, the other uploads a buffer's contents.
     */
    private static final MethodHandle bufferDataSize;
    private static final MethodHandle bufferDataBuffer;
    private static final MethodHandle bufferSubData;
    private static final MethodHandle deleteBuffers;

    private static final MethodHandle enableAttrib;
    private static final MethodHandle vertexAttribPointer;
    private static final MethodHandle vertexAttribDivisor;
    private static final MethodHandle drawArraysInstanced;

    private static final MethodHandle enable;
    private static final MethodHandle disable;
    private static final MethodHandle isEnabled;
    private static final MethodHandle getInteger;
    private static final MethodHandle blendFuncSeparate;

    private static final MethodHandle genQueries;
    private static final MethodHandle beginQuery;
    private static final MethodHandle endQuery;
    private static final MethodHandle getQueryObjecti;

    /**
     * The 64-bit query result is returned as a Java long; unsigned values above Long.MAX_VALUE
     * would read as negative, which a nanosecond timing does not reach in practice.
     */
    private static final MethodHandle getQueryObjectui64;
    private static final MethodHandle deleteQueries;

    private static final MethodHandle clearColor;
    private static final MethodHandle clear;

    private static final MethodHandle bindFramebuffer;
    private static final MethodHandle genFramebuffers;
    private static final MethodHandle deleteFramebuffers;
    private static final MethodHandle framebufferTexture2D;
    private static final MethodHandle checkFramebufferStatus;
    private static final MethodHandle viewport;
    private static final MethodHandle colorMask;

    private static final MethodHandle drawBuffer;
    private static final MethodHandle readBuffer;
    private static final MethodHandle scissor;

    /**
     * getError and getIntegerv are kept apart from getInteger because one drains error flags and
     * the other fills a caller-owned buffer with several values.
     */
    private static final MethodHandle getError;
    private static final MethodHandle getIntegerv;

    private static final MethodHandle readPixels;

    private static final MethodHandle drawArrays;
    private static final MethodHandle uniform1i;
    private static final MethodHandle uniform1f;

    private static final MethodHandle genTextures;
    private static final MethodHandle bindTexture;
    private static final MethodHandle texParameteri;
    private static final MethodHandle texImage2D;
    private static final MethodHandle deleteTextures;
    private static final MethodHandle activeTexture;

    static {
        try {
            // A public lookup is enough because only public static methods of public LWJGL classes
            // are resolved.
            MethodHandles.Lookup lookup = MethodHandles.publicLookup();
            // Class.forName resolves through this class's own class loader, so the LWJGL classes
            // must be visible from it; a ClassNotFoundException here lands in the catch below.
            Class<?> gl11 = Class.forName("org.lwjgl.opengl.GL11C");
            Class<?> gl15 = Class.forName("org.lwjgl.opengl.GL15C");
            Class<?> gl20 = Class.forName("org.lwjgl.opengl.GL20C");
            Class<?> gl30 = Class.forName("org.lwjgl.opengl.GL30C");
            Class<?> gl31 = Class.forName("org.lwjgl.opengl.GL31C");
            Class<?> gl33 = Class.forName("org.lwjgl.opengl.GL33C");
            Class<?> gl13 = Class.forName("org.lwjgl.opengl.GL13C");

            // Each MethodType must match the declared LWJGL signature exactly, including reference
            // parameter types such as CharSequence; any mismatch throws NoSuchMethodException and
            // aborts initialization.
            createShader = lookup.findStatic(gl20, "glCreateShader", MethodType.methodType(int.class, int.class));
            shaderSource =
                    lookup.findStatic(gl20, "glShaderSource", MethodType.methodType(void.class, int.class, CharSequence.class));
            compileShader = lookup.findStatic(gl20, "glCompileShader", MethodType.methodType(void.class, int.class));
            getShaderi = lookup.findStatic(gl20, "glGetShaderi", MethodType.methodType(int.class, int.class, int.class));
            getShaderInfoLog = lookup.findStatic(gl20, "glGetShaderInfoLog", MethodType.methodType(String.class, int.class));
            deleteShader = lookup.findStatic(gl20, "glDeleteShader", MethodType.methodType(void.class, int.class));
            createProgram = lookup.findStatic(gl20, "glCreateProgram", MethodType.methodType(int.class));
            attachShader = lookup.findStatic(gl20, "glAttachShader", MethodType.methodType(void.class, int.class, int.class));
            linkProgram = lookup.findStatic(gl20, "glLinkProgram", MethodType.methodType(void.class, int.class));
            getProgrami = lookup.findStatic(gl20, "glGetProgrami", MethodType.methodType(int.class, int.class, int.class));
            getProgramInfoLog =
                    lookup.findStatic(gl20, "glGetProgramInfoLog", MethodType.methodType(String.class, int.class));
            deleteProgram = lookup.findStatic(gl20, "glDeleteProgram", MethodType.methodType(void.class, int.class));
            useProgram = lookup.findStatic(gl20, "glUseProgram", MethodType.methodType(void.class, int.class));
            getUniformLocation =
                    lookup.findStatic(gl20, "glGetUniformLocation", MethodType.methodType(int.class, int.class, CharSequence.class));
            uniform2f = lookup.findStatic(gl20, "glUniform2f", MethodType.methodType(void.class, int.class, float.class, float.class));

            // The no-argument glGenVertexArrays overload returns one new VAO name.
            genVertexArrays = lookup.findStatic(gl30, "glGenVertexArrays", MethodType.methodType(int.class));
            bindVertexArray = lookup.findStatic(gl30, "glBindVertexArray", MethodType.methodType(void.class, int.class));
            deleteVertexArrays =
                    lookup.findStatic(gl30, "glDeleteVertexArrays", MethodType.methodType(void.class, int.class));

            genBuffers = lookup.findStatic(gl15, "glGenBuffers", MethodType.methodType(int.class));
            bindBuffer = lookup.findStatic(gl15, "glBindBuffer", MethodType.methodType(void.class, int.class, int.class));
            // The long-size overload allocates uninitialized storage of that many bytes; the
            // ByteBuffer overload sizes the store from the buffer's remaining bytes and copies
            // them.
            bufferDataSize = lookup.findStatic(gl15, "glBufferData",
                    MethodType.methodType(void.class, int.class, long.class, int.class));
            bufferDataBuffer = lookup.findStatic(gl15, "glBufferData",
                    MethodType.methodType(void.class, int.class, ByteBuffer.class, int.class));
            bufferSubData = lookup.findStatic(gl15, "glBufferSubData",
                    MethodType.methodType(void.class, int.class, long.class, ByteBuffer.class));
            deleteBuffers = lookup.findStatic(gl15, "glDeleteBuffers", MethodType.methodType(void.class, int.class));

            enableAttrib =
                    lookup.findStatic(gl20, "glEnableVertexAttribArray", MethodType.methodType(void.class, int.class));
            // The trailing long is a byte offset into the buffer bound to ARRAY_BUFFER when the
            // attribute is set, not a Java pointer.
            vertexAttribPointer = lookup.findStatic(gl20, "glVertexAttribPointer",
                    MethodType.methodType(void.class, int.class, int.class, int.class, boolean.class, int.class, long.class));
            // Instancing entry points come from later GL versions than the basic attribute calls,
            // hence the GL31C and GL33C classes.
            vertexAttribDivisor = lookup.findStatic(gl33, "glVertexAttribDivisor",
                    MethodType.methodType(void.class, int.class, int.class));
            drawArraysInstanced = lookup.findStatic(gl31, "glDrawArraysInstanced",
                    MethodType.methodType(void.class, int.class, int.class, int.class, int.class));

            enable = lookup.findStatic(gl11, "glEnable", MethodType.methodType(void.class, int.class));
            disable = lookup.findStatic(gl11, "glDisable", MethodType.methodType(void.class, int.class));
            isEnabled = lookup.findStatic(gl11, "glIsEnabled", MethodType.methodType(boolean.class, int.class));
            getInteger = lookup.findStatic(gl11, "glGetInteger", MethodType.methodType(int.class, int.class));
            blendFuncSeparate = lookup.findStatic(gl20, "glBlendFuncSeparate",
                    MethodType.methodType(void.class, int.class, int.class, int.class, int.class));

            genQueries = lookup.findStatic(gl15, "glGenQueries", MethodType.methodType(int.class));
            beginQuery = lookup.findStatic(gl15, "glBeginQuery", MethodType.methodType(void.class, int.class, int.class));
            endQuery = lookup.findStatic(gl15, "glEndQuery", MethodType.methodType(void.class, int.class));
            getQueryObjecti =
                    lookup.findStatic(gl15, "glGetQueryObjecti", MethodType.methodType(int.class, int.class, int.class));

            // The 64-bit query getter is resolved from GL33C; the 32-bit availability getter comes
            // from GL15C.
            getQueryObjectui64 = lookup.findStatic(gl33, "glGetQueryObjectui64",
                    MethodType.methodType(long.class, int.class, int.class));
            deleteQueries = lookup.findStatic(gl15, "glDeleteQueries", MethodType.methodType(void.class, int.class));

            clearColor = lookup.findStatic(gl11, "glClearColor",
                    MethodType.methodType(void.class, float.class, float.class, float.class, float.class));
            clear = lookup.findStatic(gl11, "glClear", MethodType.methodType(void.class, int.class));

            bindFramebuffer =
                    lookup.findStatic(gl30, "glBindFramebuffer", MethodType.methodType(void.class, int.class, int.class));
            genFramebuffers = lookup.findStatic(gl30, "glGenFramebuffers", MethodType.methodType(int.class));
            deleteFramebuffers =
                    lookup.findStatic(gl30, "glDeleteFramebuffers", MethodType.methodType(void.class, int.class));
            framebufferTexture2D = lookup.findStatic(gl30, "glFramebufferTexture2D",
                    MethodType.methodType(void.class, int.class, int.class, int.class, int.class, int.class));
            checkFramebufferStatus =
                    lookup.findStatic(gl30, "glCheckFramebufferStatus", MethodType.methodType(int.class, int.class));
            viewport = lookup.findStatic(gl11, "glViewport",
                    MethodType.methodType(void.class, int.class, int.class, int.class, int.class));
            colorMask = lookup.findStatic(gl11, "glColorMask", MethodType.methodType(void.class, boolean.class,
                    boolean.class, boolean.class, boolean.class));

            drawBuffer = lookup.findStatic(gl11, "glDrawBuffer", MethodType.methodType(void.class, int.class));
            readBuffer = lookup.findStatic(gl11, "glReadBuffer", MethodType.methodType(void.class, int.class));
            scissor = lookup.findStatic(gl11, "glScissor",
                    MethodType.methodType(void.class, int.class, int.class, int.class, int.class));

            getError = lookup.findStatic(gl11, "glGetError", MethodType.methodType(int.class));
            // The IntBuffer overload is resolved so multi-value pnames such as VIEWPORT can be
            // read in one call.
            getIntegerv = lookup.findStatic(gl11, "glGetIntegerv", MethodType.methodType(void.class, int.class, IntBuffer.class));

            readPixels = lookup.findStatic(gl11, "glReadPixels", MethodType.methodType(void.class, int.class, int.class,
                    int.class, int.class, int.class, int.class, ByteBuffer.class));

            drawArrays = lookup.findStatic(gl11, "glDrawArrays", MethodType.methodType(void.class, int.class, int.class, int.class));
            uniform1i = lookup.findStatic(gl20, "glUniform1i", MethodType.methodType(void.class, int.class, int.class));
            uniform1f = lookup.findStatic(gl20, "glUniform1f", MethodType.methodType(void.class, int.class, float.class));

            genTextures = lookup.findStatic(gl11, "glGenTextures", MethodType.methodType(int.class));
            bindTexture = lookup.findStatic(gl11, "glBindTexture", MethodType.methodType(void.class, int.class, int.class));
            texParameteri = lookup.findStatic(gl11, "glTexParameteri",
                    MethodType.methodType(void.class, int.class, int.class, int.class));
            texImage2D = lookup.findStatic(gl11, "glTexImage2D", MethodType.methodType(void.class, int.class, int.class,
                    int.class, int.class,
                    int.class, int.class, int.class, int.class, ByteBuffer.class));
            deleteTextures = lookup.findStatic(gl11, "glDeleteTextures", MethodType.methodType(void.class, int.class));
            activeTexture = lookup.findStatic(gl13, "glActiveTexture", MethodType.methodType(void.class, int.class));
        } catch (Throwable t) {
            // After this, the class cannot be initialized again, and every later access to it
            // throws NoClassDefFoundError.
            throw new ExceptionInInitializerError(t);
        }
    }

    /**
     * Static-only holder; never instantiated.
     */
    private GlApi() {
    }

    /**
     * Returns instead of throwing so each call site can write throw fail(t), which the compiler
     * needs to accept non-void wrappers as always returning or throwing. Runtime exceptions pass
     * through with their own type; checked exceptions and Errors are wrapped in a plain
     * RuntimeException.
     */
    private static RuntimeException fail(Throwable t) {
        return t instanceof RuntimeException re ? re : new RuntimeException(t);
    }

    static int createShader(int type) {
        try {
            // The (int) cast makes the call-site type (int)int match the handle; without it the
            // site would return Object and invokeExact would throw WrongMethodTypeException.
            return (int) createShader.invokeExact(type);
        } catch (Throwable t) {
            throw fail(t);
        }
    }

    static void shaderSource(int shader, CharSequence source) {
        try {
            // Called as a statement, so the call-site return type is void, matching the handle;
            // the argument's static type must be CharSequence exactly, which the parameter
            // declaration guarantees.
            shaderSource.invokeExact(shader, source);
        } catch (Throwable t) {
            throw fail(t);
        }
    }

    static void compileShader(int shader) {
        try {
            compileShader.invokeExact(shader);
        } catch (Throwable t) {
            throw fail(t);
        }
    }

    static int getShaderi(int shader, int pname) {
        try {
            // For COMPILE_STATUS the result is GL_TRUE or GL_FALSE.
            return (int) getShaderi.invokeExact(shader, pname);
        } catch (Throwable t) {
            throw fail(t);
        }
    }

    static String getShaderInfoLog(int shader) {
        try {
            // Typically read after a failed compile to report the driver's error text.
            return (String) getShaderInfoLog.invokeExact(shader);
        } catch (Throwable t) {
            throw fail(t);
        }
    }

    static void deleteShader(int shader) {
        try {
            // GL defers deleting a shader still attached to a program, so it can be deleted right
            // after linking.
            deleteShader.invokeExact(shader);
        } catch (Throwable t) {
            throw fail(t);
        }
    }

    static int createProgram() {
        try {
            // Returns a new program name, or 0 if GL could not create one.
            return (int) createProgram.invokeExact();
        } catch (Throwable t) {
            throw fail(t);
        }
    }

    static void attachShader(int program, int shader) {
        try {
            // Both shaders must be attached before linkProgram for their stages to be part of the
            // linked program.
            attachShader.invokeExact(program, shader);
        } catch (Throwable t) {
            throw fail(t);
        }
    }

    static void linkProgram(int program) {
        try {
            // Link success is not reported here; query getProgrami with LINK_STATUS afterwards.
            linkProgram.invokeExact(program);
        } catch (Throwable t) {
            throw fail(t);
        }
    }

    static int getProgrami(int program, int pname) {
        try {
            // Same pattern as getShaderi, but for program objects.
            return (int) getProgrami.invokeExact(program, pname);
        } catch (Throwable t) {
            throw fail(t);
        }
    }

    static String getProgramInfoLog(int program) {
        try {
            // Holds the linker's messages after a failed link.
            return (String) getProgramInfoLog.invokeExact(program);
        } catch (Throwable t) {
            throw fail(t);
        }
    }

    static void deleteProgram(int program) {
        try {
            // Deleting the currently used program is deferred by GL until it is no longer in use.
            deleteProgram.invokeExact(program);
        } catch (Throwable t) {
            throw fail(t);
        }
    }

    static void useProgram(int program) {
        try {
            // Passing 0 unbinds any program; callers that must leave state unchanged read
            // CURRENT_PROGRAM with getInteger first and restore it afterwards.
            useProgram.invokeExact(program);
        } catch (Throwable t) {
            throw fail(t);
        }
    }

    static int getUniformLocation(int program, CharSequence name) {
        try {
            // Returns -1 when the name is not an active uniform, for example one the compiler
            // removed as unused; uniform calls with location -1 are silently ignored by GL.
            return (int) getUniformLocation.invokeExact(program, name);
        } catch (Throwable t) {
            throw fail(t);
        }
    }

    static void uniform2f(int location, float x, float y) {
        try {
            // Sets the uniform on the program currently in use, so useProgram must come first.
            uniform2f.invokeExact(location, x, y);
        } catch (Throwable t) {
            throw fail(t);
        }
    }

    static int genVertexArray() {
        try {
            // Returns one new VAO name; the object itself is created on first bind.
            return (int) genVertexArrays.invokeExact();
        } catch (Throwable t) {
            throw fail(t);
        }
    }

    static void bindVertexArray(int vao) {
        try {
            // Attribute setup done while a VAO is bound is recorded in it; binding 0 detaches it.
            bindVertexArray.invokeExact(vao);
        } catch (Throwable t) {
            throw fail(t);
        }
    }

    static void deleteVertexArray(int vao) {
        try {
            // Deletes the single VAO name given.
            deleteVertexArrays.invokeExact(vao);
        } catch (Throwable t) {
            throw fail(t);
        }
    }

    static int genBuffer() {
        try {
            // Returns one new buffer name; the buffer has no storage until bufferData.
            return (int) genBuffers.invokeExact();
        } catch (Throwable t) {
            throw fail(t);
        }
    }

    static void bindBuffer(int target, int buffer) {
        try {
            // Binding replaces whatever buffer was bound to the target; read ARRAY_BUFFER_BINDING
            // first to restore it.
            bindBuffer.invokeExact(target, buffer);
        } catch (Throwable t) {
            throw fail(t);
        }
    }

    static void bufferData(int target, long size, int usage) {
        try {
            // Reserves size bytes with undefined contents, e.g. for a DYNAMIC_DRAW buffer later
            // filled with bufferSubData.
            bufferDataSize.invokeExact(target, size, usage);
        } catch (Throwable t) {
            throw fail(t);
        }
    }

    static void bufferData(int target, ByteBuffer data, int usage) {
        try {
            // Replaces the whole store with the buffer's remaining bytes.
            bufferDataBuffer.invokeExact(target, data, usage);
        } catch (Throwable t) {
            throw fail(t);
        }
    }

    static void bufferSubData(int target, long offset, ByteBuffer data) {
        try {
            // offset plus the buffer's remaining bytes must fit in the store from bufferData; e.g.
            // a 64-byte store with offset 48 and 32 bytes remaining overruns by 16 bytes and GL
            // records an error instead of writing.
            bufferSubData.invokeExact(target, offset, data);
        } catch (Throwable t) {
            throw fail(t);
        }
    }

    static void deleteBuffer(int buffer) {
        try {
            // Deletes the single buffer name given.
            deleteBuffers.invokeExact(buffer);
        } catch (Throwable t) {
            throw fail(t);
        }
    }

    static void enableAttrib(int index) {
        try {
            // Enables the attribute index in the currently bound VAO.
            enableAttrib.invokeExact(index);
        } catch (Throwable t) {
            throw fail(t);
        }
    }

    static void attribPointer(int index, int size, int type, boolean normalized, int stride, long pointer) {
        try {
            // stride and pointer are in bytes; e.g. two float positions followed by four float
            // colors gives stride 24, with position at offset 0 and color at offset 8.
            vertexAttribPointer.invokeExact(index, size, type, normalized, stride, pointer);
        } catch (Throwable t) {
            throw fail(t);
        }
    }

    static void attribDivisor(int index, int divisor) {
        try {
            // Divisor 0 advances the attribute per vertex; 1 advances it once per instance,
            // letting one buffer entry describe a whole instanced shape.
            vertexAttribDivisor.invokeExact(index, divisor);
        } catch (Throwable t) {
            throw fail(t);
        }
    }

    static void drawArraysInstanced(int mode, int first, int count, int instanceCount) {
        try {
            // e.g. a quad drawn as two triangles uses mode TRIANGLES_ENUM, first 0, count 6, and
            // instanceCount equal to the number of quads to draw.
            drawArraysInstanced.invokeExact(mode, first, count, instanceCount);
        } catch (Throwable t) {
            throw fail(t);
        }
    }

    static void enable(int cap) {
        try {
            // Changes global GL state; pair with isEnabled beforehand when the previous state must
            // be restored.
            enable.invokeExact(cap);
        } catch (Throwable t) {
            throw fail(t);
        }
    }

    static void disable(int cap) {
        try {
            // Same global-state caveat as enable.
            disable.invokeExact(cap);
        } catch (Throwable t) {
            throw fail(t);
        }
    }

    static boolean isEnabled(int cap) {
        try {
            // Lets callers record a capability's state before toggling it.
            return (boolean) isEnabled.invokeExact(cap);
        } catch (Throwable t) {
            throw fail(t);
        }
    }

    static int getInteger(int pname) {
        try {
            // Only for pnames that yield one value; four-value pnames such as VIEWPORT need
            // getIntegerv.
            return (int) getInteger.invokeExact(pname);
        } catch (Throwable t) {
            throw fail(t);
        }
    }

    static void blendFuncSeparate(int srcRgb, int dstRgb, int srcAlpha, int dstAlpha) {
        try {
            // RGB and alpha factors are set separately, so alpha can blend differently from color.
            blendFuncSeparate.invokeExact(srcRgb, dstRgb, srcAlpha, dstAlpha);
        } catch (Throwable t) {
            throw fail(t);
        }
    }

    static int genQuery() {
        try {
            // Returns one new query name.
            return (int) genQueries.invokeExact();
        } catch (Throwable t) {
            throw fail(t);
        }
    }

    static void beginQuery(int target, int id) {
        try {
            // Only one query may be active per target at a time, so each beginQuery needs a
            // matching endQuery before the next.
            beginQuery.invokeExact(target, id);
        } catch (Throwable t) {
            throw fail(t);
        }
    }

    static void endQuery(int target) {
        try {
            // Ends the active query on the target; its result becomes available later, not at this
            // call.
            endQuery.invokeExact(target);
        } catch (Throwable t) {
            throw fail(t);
        }
    }

    static int getQueryObjecti(int id, int pname) {
        try {
            // With GL_QUERY_RESULT_AVAILABLE this returns nonzero once the result can be read
            // without waiting.
            return (int) getQueryObjecti.invokeExact(id, pname);
        } catch (Throwable t) {
            throw fail(t);
        }
    }

    static long getQueryObjectui64(int id, int pname) {
        try {
            // For a GL_TIME_ELAPSED query the value is in nanoseconds; reading it before it is
            // available blocks until the GPU finishes.
            return (long) getQueryObjectui64.invokeExact(id, pname);
        } catch (Throwable t) {
            throw fail(t);
        }
    }

    static void deleteQuery(int id) {
        try {
            // Deletes the single query name given.
            deleteQueries.invokeExact(id);
        } catch (Throwable t) {
            throw fail(t);
        }
    }

    static void clearColor(float r, float g, float b, float a) {
        try {
            // Only sets the color used by a later clear; nothing is cleared here.
            clearColor.invokeExact(r, g, b, a);
        } catch (Throwable t) {
            throw fail(t);
        }
    }

    static void clear(int mask) {
        try {
            // Clearing respects the scissor box and color mask, so both affect what is actually
            // cleared.
            clear.invokeExact(mask);
        } catch (Throwable t) {
            throw fail(t);
        }
    }

    static void bindFramebuffer(int target, int framebuffer) {
        try {
            // GL_FRAMEBUFFER binds both read and draw targets; 0 selects the default framebuffer.
            bindFramebuffer.invokeExact(target, framebuffer);
        } catch (Throwable t) {
            throw fail(t);
        }
    }

    static int genFramebuffer() {
        try {
            // Returns one new framebuffer name.
            return (int) genFramebuffers.invokeExact();
        } catch (Throwable t) {
            throw fail(t);
        }
    }

    static void deleteFramebuffer(int framebuffer) {
        try {
            // Deletes the single framebuffer name given; attached textures are not deleted with
            // it.
            deleteFramebuffers.invokeExact(framebuffer);
        } catch (Throwable t) {
            throw fail(t);
        }
    }

    static void framebufferTexture2D(int target, int attachment, int textarget, int texture, int level) {
        try {
            // level selects the mip level attached, usually 0 for a texture without mipmaps.
            framebufferTexture2D.invokeExact(target, attachment, textarget, texture, level);
        } catch (Throwable t) {
            throw fail(t);
        }
    }

    static int checkFramebufferStatus(int target) {
        try {
            // Call with the framebuffer bound; compare the result with FRAMEBUFFER_COMPLETE before
            // drawing into it.
            return (int) checkFramebufferStatus.invokeExact(target);
        } catch (Throwable t) {
            throw fail(t);
        }
    }

    static void viewport(int x, int y, int width, int height) {
        try {
            // Maps normalized device coordinates to window pixels; usually set to the render
            // target's size after binding it.
            viewport.invokeExact(x, y, width, height);
        } catch (Throwable t) {
            throw fail(t);
        }
    }

    static void colorMask(boolean r, boolean g, boolean b, boolean a) {
        try {
            // Passing false for a channel stops draws and clears from writing it.
            colorMask.invokeExact(r, g, b, a);
        } catch (Throwable t) {
            throw fail(t);
        }
    }

    static void drawBuffer(int buf) {
        try {
            // GL_BACK for the default framebuffer, COLOR_ATTACHMENT0 for an offscreen one.
            drawBuffer.invokeExact(buf);
        } catch (Throwable t) {
            throw fail(t);
        }
    }

    static void readBuffer(int src) {
        try {
            // Selects the source that readPixels reads from.
            readBuffer.invokeExact(src);
        } catch (Throwable t) {
            throw fail(t);
        }
    }

    static void scissor(int x, int y, int width, int height) {
        try {
            // Coordinates use GL's bottom-left origin and only apply while SCISSOR_TEST is
            // enabled.
            scissor.invokeExact(x, y, width, height);
        } catch (Throwable t) {
            throw fail(t);
        }
    }

    static int getError() {
        try {
            // Returns and clears one recorded error flag per call; callers loop until GL_NO_ERROR
            // to drain them all.
            return (int) getError.invokeExact();
        } catch (Throwable t) {
            throw fail(t);
        }
    }

    static void getIntegerv(int pname, IntBuffer params) {
        try {
            // params must have room for every value the pname returns, e.g. four for VIEWPORT.
            getIntegerv.invokeExact(pname, params);
        } catch (Throwable t) {
            throw fail(t);
        }
    }

    static void readPixels(int x, int y, int width, int height, int format, int type, ByteBuffer pixels) {
        try {
            // With RGBA and UNSIGNED_BYTE, pixels needs width * height * 4 bytes; e.g. a 16 by 8
            // region needs 512 bytes, written with the bottom row first.
            readPixels.invokeExact(x, y, width, height, format, type, pixels);
        } catch (Throwable t) {
            throw fail(t);
        }
    }

    static void drawArrays(int mode, int first, int count) {
        try {
            // Draws count vertices starting at first from the bound VAO, without instancing.
            drawArrays.invokeExact(mode, first, count);
        } catch (Throwable t) {
            throw fail(t);
        }
    }

    static void uniform1i(int location, int value) {
        try {
            // For sampler uniforms the value is a unit index such as 0, not the TEXTURE0 enum.
            uniform1i.invokeExact(location, value);
        } catch (Throwable t) {
            throw fail(t);
        }
    }

    static void uniform1f(int location, float value) {
        try {
            // Applies to the current program, like the other uniform setters.
            uniform1f.invokeExact(location, value);
        } catch (Throwable t) {
            throw fail(t);
        }
    }

    static int genTexture() {
        try {
            // Returns one new texture name; it takes its target on first bindTexture.
            return (int) genTextures.invokeExact();
        } catch (Throwable t) {
            throw fail(t);
        }
    }

    static void bindTexture(int target, int texture) {
        try {
            // Binds to the currently active texture unit, so activeTexture must be set first when
            // several units are used.
            bindTexture.invokeExact(target, texture);
        } catch (Throwable t) {
            throw fail(t);
        }
    }

    static void texParameteri(int target, int pname, int param) {
        try {
            // Applies to the texture bound to target on the active unit.
            texParameteri.invokeExact(target, pname, param);
        } catch (Throwable t) {
            throw fail(t);
        }
    }

    static void texImage2D(int target, int level, int internalFormat, int width, int height, int border, int format,
                           int type, ByteBuffer pixels) {
        try {
            // pixels must hold width * height * 4 bytes for RGBA and UNSIGNED_BYTE data; e.g. 32
            // by 32 needs 4096 bytes.
            texImage2D.invokeExact(target, level, internalFormat, width, height, border, format, type, pixels);
        } catch (Throwable t) {
            throw fail(t);
        }
    }

    static void deleteTexture(int texture) {
        try {
            // Deletes the single texture name given.
            deleteTextures.invokeExact(texture);
        } catch (Throwable t) {
            throw fail(t);
        }
    }

    static void activeTexture(int texture) {
        try {
            // Takes TEXTURE0 plus the unit index, e.g. TEXTURE0 + 2 for unit 2, whereas the
            // matching sampler uniform is set with uniform1i to 2.
            activeTexture.invokeExact(texture);
        } catch (Throwable t) {
            throw fail(t);
        }
    }
}
