/*
 * Replays a stored image of a screen instead of its live rendering while a hash of the screen's
 * reflected fields and the mouse position matches the hash taken when that image was made.
 * drawIfValid runs first, records a start time and draws the stored texture on a match.
 * afterOriginal follows a live render, times it, counts consecutive identical hashes and, once
 * settled, puts one request in the shared PENDING slot. onGuiRendered consumes it and passes the
 * image from class_318.method_1663 to completeCapture, which registers a texture and swaps it in;
 * generation counters drop stale requests.
 */
package net.ralvetix.keybindoverlay;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1060;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_318;
import net.minecraft.class_332;

public final class KeybindOverlayFrameCache {
    /**
     * Consecutive afterOriginal frames with an unchanged signature needed before a capture is
     * requested; the fourth identical frame in a row is the first that may request one.
     */
    private static final int STABLE_FRAMES_REQUIRED = 4;
    /**
     * Minimum gap between capture requests for one screen: 250,000,000 ns is 250 ms, so at most
     * four requests per second.
     */
    private static final long MIN_CAPTURE_INTERVAL_NANOS = 250_000_000L;
    /**
     * Offset basis and prime of 64-bit FNV hashing, used by mix to fold each reflected value into
     * a signature.
     */
    private static final long FNV_OFFSET = 0xcbf29ce484222325L;
    private static final long FNV_PRIME = 0x00000100000001B3L;

    /**
     * Weak keys let an entry drop once its screen is unreachable; the synchronized wrapper makes
     * computeIfAbsent atomic.
     */
    private static final Map<Object, State> STATES = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Reflection handles per screen class, built once per class on first successful use.
     */
    private static final Map<Class<?>, Access> ACCESS = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Holds at most one capture request across all screens; a newer request replaces an older one
     * not yet read by onGuiRendered.
     */
    private static final AtomicReference<Pending> PENDING = new AtomicReference<>();
    /**
     * Gives each captured texture a distinct name, so a new registration never reuses an earlier
     * name.
     */
    private static final AtomicLong TEXTURE_SEQUENCE = new AtomicLong();

    /**
     * Set by the first logged failure so later failures print nothing for the rest of the process.
     */
    private static volatile boolean failurePrinted;

    private KeybindOverlayFrameCache() {
    }

    /**
     * Returns true only when it drew the cached texture; any false return leaves rendering to the
     * caller.
     */
    public static boolean drawIfValid(Object screen, class_332 drawContext, int mouseX, int mouseY, float delta) {
        if (screen == null || drawContext == null) return false;
        State state = STATES.computeIfAbsent(screen, ignored -> new State());
        // Stored before any early return so afterOriginal can time the live render that follows a
        // miss.
        state.originalStartNanos = System.nanoTime();

        try {
            // If the class lacks any expected field, create throws, nothing is stored, and the
            // catch below turns it into a false return; the lookup is tried again next frame.
            Access access = ACCESS.computeIfAbsent(screen.getClass(), Access::create);
            // The hash includes mouseX and mouseY, so moving the pointer alone misses the cache
            // until a new capture is made.
            long signature = access.signature(screen, mouseX, mouseY);
            state.lastObservedSignature = signature;

            // A non-cacheable screen also loses its settled-frame run, so afterOriginal starts
            // counting again.
            if (!access.isCacheable(screen)) {
                state.resetStability();
                return false;
            }

            Texture texture = state.texture;
            // Miss when nothing has been captured yet or the stored image was taken under a
            // different signature.
            if (texture == null || state.textureSignature != signature) return false;

            int width = access.screenWidth(screen);
            int height = access.screenHeight(screen);
            if (width <= 0 || height <= 0) return false;

            texture.draw(drawContext, width, height);
            state.cachedFrames++;
            // Measured from originalStartNanos, so this covers the whole cached path; debugStats
            // reports it as replay time.
            state.lastReplayNanos = System.nanoTime() - state.originalStartNanos;
            return true;
        } catch (Throwable throwable) {
            disable(screen, throwable);
            return false;
        }
    }

    public static void afterOriginal(Object screen, int mouseX, int mouseY, float delta) {
        if (screen == null) return;
        State state = STATES.computeIfAbsent(screen, ignored -> new State());
        // Clamped at zero because originalStartNanos is 0 if drawIfValid never ran, and nanoTime
        // has an arbitrary origin.
        state.lastOriginalNanos = Math.max(0L, System.nanoTime() - state.originalStartNanos);
        state.originalFrames++;

        try {
            Access access = ACCESS.computeIfAbsent(screen.getClass(), Access::create);
            if (!access.isCacheable(screen)) {
                state.resetStability();
                return;
            }

            long signature = access.signature(screen, mouseX, mouseY);
            // Example: signatures A, A, A, A over four frames give stableFrames 1, 2, 3, 4; a B on
            // the fifth frame resets it to 1.
            if (state.stableSignature == signature) {
                state.stableFrames++;
            } else {
                state.stableSignature = signature;
                state.stableFrames = 1;
            }

            // Nothing to do when the current texture already shows this exact state.
            if (state.texture != null && state.textureSignature == signature) return;
            if (state.captureInFlight || state.stableFrames < STABLE_FRAMES_REQUIRED) return;

            long now = System.nanoTime();
            // Example: after a request at 0 ms, no further request from this screen is made before
            // 250 ms, even if it settles on a new signature.
            if (now - state.lastCaptureRequestNanos < MIN_CAPTURE_INTERVAL_NANOS) return;

            // Bumping the generation makes any earlier request for this screen stale; the Pending
            // carries the new value for onGuiRendered and completeCapture to check.
            state.generation++;
            state.captureInFlight = true;
            state.lastCaptureRequestNanos = now;
            PENDING.set(new Pending(screen, state, signature, state.generation));
        } catch (Throwable throwable) {
            disable(screen, throwable);
        }
    }

    /**
     * Takes and clears the slot, so each request is acted on at most once.
     */
    public static void onGuiRendered() {
        Pending pending = PENDING.getAndSet(null);
        if (pending == null) return;

        State state = pending.state;
        // Drops requests made stale by a later request, a failure or release, whose generation no
        // longer matches.
        if (state.generation != pending.generation || !state.captureInFlight) return;

        try {
            class_310 client = class_310.method_1551();
            if (client == null || client.method_1522() == null) {
                // Clearing the flag lets afterOriginal request again once the throttle gap has
                // passed.
                state.captureInFlight = false;
                return;
            }

            // completeCapture rechecks the generation because the screen may have been released or
            // disabled before the callback runs.
            class_318.method_1663(client.method_1522(),
                    image -> completeCapture(pending, image));
        } catch (Throwable throwable) {
            state.captureInFlight = false;
            logFailure(throwable);
        }
    }

    /**
     * On every path captureInFlight ends false, so later frames can request again.
     */
    private static void completeCapture(Pending pending, class_1011 image) {
        State state = pending.state;
        if (image == null) {
            state.captureInFlight = false;
            return;
        }

        class_1043 texture = null;
        try {
            if (state.generation != pending.generation) {
                // Closed here because no texture will take the image.
                closeQuietly(image);
                state.captureInFlight = false;
                return;
            }

            String textureName = "keybind_overlay_idle_frame_" + TEXTURE_SEQUENCE.incrementAndGet();
            texture = new class_1043(() -> textureName, image);
            texture.method_4524();

            class_310 client = class_310.method_1551();
            class_1060 textureManager = client == null ? null : client.method_1531();
            if (textureManager == null) {
                throw new IllegalStateException("Texture manager unavailable");
            }

            // The id returned here is what Texture.draw uses and Texture.destroy releases.
            class_2960 id = textureManager.method_4617(textureName, texture);
            Texture replacement = new Texture(id, texture);
            Texture old = state.texture;

            // The state switches to the new texture before the old one is destroyed, so
            // state.texture never refers to a released texture.
            state.texture = replacement;
            state.textureSignature = pending.signature;
            state.captureInFlight = false;
            state.successfulCaptures++;

            if (old != null) old.destroy();
        } catch (Throwable throwable) {
            state.captureInFlight = false;
            // Only one is closed: once the image has been passed to the texture, the texture is
            // closed instead of the image.
            if (texture != null) closeQuietly(texture);
            else closeQuietly(image);
            logFailure(throwable);
        }
    }

    /**
     * compareAndSet clears the slot only if it still holds this screen's request, leaving a newer
     * request from another screen in place; destroy bumps the generation so a callback already
     * under way discards its image.
     */
    public static void release(Object screen) {
        if (screen == null) return;
        Pending pending = PENDING.get();
        if (pending != null && pending.screen == screen) PENDING.compareAndSet(pending, null);
        State state = STATES.remove(screen);
        if (state != null) state.destroy();
    }

    /**
     * Times are those of the last frame, converted from nanoseconds to milliseconds; Locale.ROOT
     * keeps a dot as decimal separator, and "warming" means no capture has completed yet.
     */
    public static String debugStats(Object screen) {
        State state = STATES.get(screen);
        if (state == null) return "cache=empty";
        double originalMs = state.lastOriginalNanos / 1_000_000.0;
        double replayMs = state.lastReplayNanos / 1_000_000.0;
        return String.format(Locale.ROOT,
                "cache=%s original=%.3fms replay=%.3fms captures=%d",
                state.texture == null ? "warming" : "ready",
                originalMs, replayMs, state.successfulCaptures);
    }

    /**
     * Raising the generation discards any pending or in-flight capture for this screen, and the
     * reset means capturing needs a fresh run of settled frames.
     */
    private static void disable(Object screen, Throwable throwable) {
        State state = STATES.get(screen);
        if (state != null) {
            state.generation++;
            state.captureInFlight = false;
            state.resetStability();
        }
        logFailure(throwable);
    }

    private static void logFailure(Throwable throwable) {
        if (failurePrinted) return;
        failurePrinted = true;
        System.err.println("[Keybind Overlay v54] Idle frame cache failed; using live renderer: "
                + throwable.getClass().getSimpleName() + ": " + throwable.getMessage());
    }

    /**
     * Swallows close failures so cleanup cannot replace the error being handled.
     */
    private static void closeQuietly(AutoCloseable closeable) {
        try {
            closeable.close();
        } catch (Throwable ignored) {
        }
    }

    /**
     * One FNV-1a style step on a whole long: XOR, then multiply with wraparound. Example: mix(0,
     * 1) is FNV_PRIME; order matters, so mixing 1 then 2 generally differs from 2 then 1.
     */
    private static long mix(long hash, long value) {
        return (hash ^ value) * FNV_PRIME;
    }

    private static final class State {
        Texture texture;
        /**
         * Long.MIN_VALUE marks "no signature yet" for these three fields.
         */
        long textureSignature = Long.MIN_VALUE;
        long stableSignature = Long.MIN_VALUE;
        long lastObservedSignature = Long.MIN_VALUE;
        /**
         * Incremented on each capture request, failure and destroy; a Pending whose generation
         * differs is stale.
         */
        long generation;
        long lastCaptureRequestNanos;
        long originalStartNanos;
        long lastOriginalNanos;
        long lastReplayNanos;
        long originalFrames;
        long cachedFrames;
        long successfulCaptures;
        int stableFrames;
        boolean captureInFlight;

        void resetStability() {
            stableSignature = Long.MIN_VALUE;
            stableFrames = 0;
        }

        /**
         * Bumps the generation before releasing the texture so an outstanding capture cannot
         * install a new one afterwards.
         */
        void destroy() {
            generation++;
            captureInFlight = false;
            if (texture != null) texture.destroy();
            texture = null;
        }
    }

    /**
     * One capture request: the signature the image will be stored under and the generation it must
     * still match.
     */
    private record Pending(Object screen, State state, long signature, long generation) {
    }

    private static final class Texture {
        final class_2960 id;
        final class_1043 texture;

        Texture(class_2960 id, class_1043 texture) {
            this.id = id;
            this.texture = texture;
        }

        void draw(class_332 drawContext, int width, int height) {
            drawContext.method_70845(id, 0, 0, width, height, 0f, 1f, 0f, 1f);
        }

        /**
         * Releases through the texture manager when available; if there is none, or the call
         * throws, the texture is closed directly.
         */
        void destroy() {
            try {
                class_310 client = class_310.method_1551();
                class_1060 textureManager = client == null ? null : client.method_1531();
                if (textureManager != null && id != null) {
                    textureManager.method_4615(id);
                    return;
                }
            } catch (Throwable ignored) {
            }
            closeQuietly(texture);
        }
    }

    /**
     * Reflective handles for one screen class, all resolved in the constructor; one missing field
     * fails the whole construction.
     */
    private static final class Access {
        final Field phase;
        final Field slideProgress;
        final Field slideTarget;
        final Field layoutIndex;
        final Field scale;
        final Field keyboardX;
        final Field keyboardY;
        final Field dragging;
        final Field specialScroll;
        final Field settingsPanelOpen;
        final Field themeSubmenuOpen;
        final Field hexSubmenuOpen;
        final Field hexEditingTarget;
        final Field hexSelectedDigit;
        final Field rgbEditingChannel;
        final Field rgbEditDraft;
        final Field colorPickerDragging;
        final Field colorPickerDragPart;
        final Field roundedEdges;
        final Field roundingAmount;
        final Field roundingSliderDragging;
        final Field themeMode;
        final Field customAccentColor;
        final Field customThemeColor;
        final Field keybindRevision;
        final Field screenWidth;
        final Field screenHeight;

        private Access(Class<?> type) throws ReflectiveOperationException {
            phase = field(type, "phase");
            slideProgress = field(type, "slideProgress");
            slideTarget = field(type, "slideTarget");
            layoutIndex = field(type, "layoutIndex");
            scale = field(type, "scale");
            keyboardX = field(type, "keyboardX");
            keyboardY = field(type, "keyboardY");
            dragging = field(type, "dragging");
            specialScroll = field(type, "specialScroll");
            settingsPanelOpen = field(type, "settingsPanelOpen");
            themeSubmenuOpen = field(type, "themeSubmenuOpen");
            hexSubmenuOpen = field(type, "hexSubmenuOpen");
            hexEditingTarget = field(type, "hexEditingTarget");
            hexSelectedDigit = field(type, "hexSelectedDigit");
            rgbEditingChannel = field(type, "rgbEditingChannel");
            rgbEditDraft = field(type, "rgbEditDraft");
            colorPickerDragging = field(type, "colorPickerDragging");
            colorPickerDragPart = field(type, "colorPickerDragPart");
            roundedEdges = field(type, "roundedEdges");
            roundingAmount = field(type, "roundingAmount");
            roundingSliderDragging = field(type, "roundingSliderDragging");
            themeMode = field(type, "themeMode");
            customAccentColor = field(type, "customAccentColor");
            customThemeColor = field(type, "customThemeColor");
            keybindRevision = field(type, "keybindRevision");
            // Width and height come from these two named fields, found by walking up the
            // superclasses.
            screenWidth = field(type, "field_22789");
            screenHeight = field(type, "field_22790");
        }

        static Access create(Class<?> type) {
            try {
                return new Access(type);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }

        /**
         * Example: slideProgress 0.5 with slideTarget 0.5 passes the equality test but fails the
         * at-rest test, which only accepts values within 0.0001 of 0 or 1.
         */
        boolean isCacheable(Object screen) throws IllegalAccessException {
            if (phase.getInt(screen) != 2) return false;
            float progress = slideProgress.getFloat(screen);
            if (Math.abs(progress - slideTarget.getFloat(screen)) > 0.0001f) return false;
            if (progress > 0.0001f && progress < 0.9999f) return false;
            if (dragging.getBoolean(screen)
                    || colorPickerDragging.getBoolean(screen)
                    || roundingSliderDragging.getBoolean(screen)) return false;
            return screenWidth(screen) > 0 && screenHeight(screen) > 0;
        }

        int screenWidth(Object screen) throws IllegalAccessException {
            return screenWidth.getInt(screen);
        }

        int screenHeight(Object screen) throws IllegalAccessException {
            return screenHeight.getInt(screen);
        }

        /**
         * Values are mixed in a fixed order; floats and doubles by raw bits, so 0.0 and -0.0 give
         * different signatures, booleans as 1 or 0, and rgbEditDraft by its hashCode, or 0 when
         * null.
         */
        long signature(Object screen, int mouseX, int mouseY) throws IllegalAccessException {
            long h = FNV_OFFSET;
            h = mix(h, mouseX);
            h = mix(h, mouseY);
            h = mix(h, screenWidth.getInt(screen));
            h = mix(h, screenHeight.getInt(screen));
            h = mix(h, phase.getInt(screen));
            h = mix(h, Float.floatToRawIntBits(slideProgress.getFloat(screen)));
            h = mix(h, Float.floatToRawIntBits(slideTarget.getFloat(screen)));
            h = mix(h, layoutIndex.getInt(screen));
            h = mix(h, Float.floatToRawIntBits(scale.getFloat(screen)));
            h = mix(h, Double.doubleToRawLongBits(keyboardX.getDouble(screen)));
            h = mix(h, Double.doubleToRawLongBits(keyboardY.getDouble(screen)));
            h = mix(h, dragging.getBoolean(screen) ? 1L : 0L);
            h = mix(h, specialScroll.getInt(screen));
            h = mix(h, settingsPanelOpen.getBoolean(screen) ? 1L : 0L);
            h = mix(h, themeSubmenuOpen.getBoolean(screen) ? 1L : 0L);
            h = mix(h, hexSubmenuOpen.getBoolean(screen) ? 1L : 0L);
            h = mix(h, hexEditingTarget.getInt(screen));
            h = mix(h, hexSelectedDigit.getInt(screen));
            h = mix(h, rgbEditingChannel.getInt(screen));
            Object draft = rgbEditDraft.get(screen);
            h = mix(h, draft == null ? 0L : draft.hashCode());
            h = mix(h, colorPickerDragging.getBoolean(screen) ? 1L : 0L);
            h = mix(h, colorPickerDragPart.getInt(screen));
            h = mix(h, roundedEdges.getBoolean(screen) ? 1L : 0L);
            h = mix(h, Float.floatToRawIntBits(roundingAmount.getFloat(screen)));
            h = mix(h, roundingSliderDragging.getBoolean(screen) ? 1L : 0L);
            h = mix(h, themeMode.getInt(screen));
            h = mix(h, customAccentColor.getInt(screen));
            h = mix(h, customThemeColor.getInt(screen));
            h = mix(h, keybindRevision.getInt(screen));
            return h;
        }

        /**
         * The first declaration found, starting at the class itself, wins; setAccessible allows
         * reading private fields.
         */
        private static Field field(Class<?> type, String name) throws ReflectiveOperationException {
            Class<?> current = type;
            while (current != null) {
                try {
                    Field field = current.getDeclaredField(name);
                    field.setAccessible(true);
                    return field;
                } catch (NoSuchFieldException ignored) {
                    current = current.getSuperclass();
                }
            }
            throw new NoSuchFieldException(type.getName() + "." + name);
        }
    }
}
