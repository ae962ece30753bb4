/*
 * Watches key presses in class_309's method_1466 and toggles the overlay when the pressed key and
 * modifiers match the overlay binding. Both the match test and the toggle are found by reflection
 * on KeybindOverlayClient, and the Method objects are cached in static fields after the first
 * successful lookup. If the match lookup fails, only F12 counts as a match. If the debounced
 * toggle fails, a plain toggleOverlay call is tried instead, throttled by a local timestamp to one
 * per 180 ms.
 */
package net.ralvetix.keybindoverlay.mixin;

import java.lang.reflect.Method;

import net.minecraft.class_309;
import net.minecraft.class_310;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_309.class)
public class KeybindOverlayKeyboardMixin {
    private static Method keyMatchesMethod;
    private static Method toggleDebouncedMethod;
    /**
     * Time of the last fallback toggle; it is read and written only when the debounced method
     * could not be called.
     */
    private static long localLastToggleNanos;

    @Inject(method = "method_1466", at = @At("HEAD"))
    private void keybind_overlay_helper$onKey(long window, int key, int scanCode, int action, int modifiers, CallbackInfo ci) {
        // Only the initial press counts; repeat and release actions are ignored, so holding the
        // key does not toggle repeatedly.
        if (action != GLFW.GLFW_PRESS) {
            return;
        }
        if (!keybind_overlay_helper$matches(key, modifiers)) {
            return;
        }
        class_310 client = class_310.method_1551();
        if (client == null) {
            return;
        }
        try {
            Method method = toggleDebouncedMethod;
            if (method == null) {
                Class<?> overlayClass = Class.forName("net.ralvetix.keybindoverlay.KeybindOverlayClient");
                method = overlayClass.getDeclaredMethod("toggleOverlayDebounced", class_310.class, String.class);
                method.setAccessible(true);
                toggleDebouncedMethod = method;
            }
            method.invoke(null, client, "keyboard-mixin");
        } catch (Throwable ignored) {
            // Any failure lands here, including an exception thrown inside toggleOverlayDebounced
            // itself, which arrives wrapped by invoke.
            long now = System.nanoTime();
            // Example: a fallback attempted 100 ms (100_000_000 ns) after the previous one is
            // dropped, while one at 200 ms goes ahead. The timestamp is updated before the call,
            // so even a fallback that throws still starts the window.
            if (now - localLastToggleNanos < 180_000_000L) {
                return;
            }
            localLastToggleNanos = now;
            try {
                Class<?> overlayClass = Class.forName("net.ralvetix.keybindoverlay.KeybindOverlayClient");
                overlayClass.getMethod("toggleOverlay", class_310.class).invoke(null, client);
            } catch (Throwable ignoredToggle) {
            }
        }
    }

    private static boolean keybind_overlay_helper$matches(int key, int modifiers) {
        try {
            Method method = keyMatchesMethod;
            if (method == null) {
                Class<?> overlayClass = Class.forName("net.ralvetix.keybindoverlay.KeybindOverlayClient");
                method = overlayClass.getDeclaredMethod("keyMatchesOverlayBinding", int.class, int.class);
                method.setAccessible(true);
                keyMatchesMethod = method;
            }
            return Boolean.TRUE.equals(method.invoke(null, key, modifiers));
        } catch (Throwable ignored) {
            // With the binding check unavailable, F12 with any modifiers counts as a match.
            return key == GLFW.GLFW_KEY_F12;
        }
    }
}
