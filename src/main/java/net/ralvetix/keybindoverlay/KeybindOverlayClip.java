/*
 * Applies a rectangular clip to a draw context in two ways: it records the rectangle with the
 * render hooks, then calls a scissor method that reflection finds on the context's runtime class.
 * Each lookup matches either of two method names with an exact parameter list and is cached in a
 * static field. Calls come in enable/disable pairs, and every exception is swallowed so clipping
 * never stops drawing.
 */
package net.ralvetix.keybindoverlay;

import java.lang.reflect.Method;

import net.ralvetix.keybindoverlay.render.KeybindOverlayRenderHooks;
import net.minecraft.class_332;

public final class KeybindOverlayClip {
    /**
     * Cached reflective handles; a new scan runs whenever the cached method's declaring class is
     * not exactly the context's runtime class.
     */
    private static Method enable;
    private static Method disable;

    private static final int TOP_EXPAND = 0;
    private static final int BOTTOM_EXPAND = 0;

    private KeybindOverlayClip() {
    }

    public static void enable(class_332 context, int x, int y, int width, int height) {
        try {
            // An empty or negative rectangle returns before any hook state changes, so width 0
            // sets no clip at all.
            if (context == null || width <= 0 || height <= 0) return;

            KeybindOverlayRenderHooks.setClip(x, y, width, height);

            if (enable == null || enable.getDeclaringClass() != context.getClass()) {
                Method selected = null;

                for (Method method : context.getClass().getMethods()) {
                    String name = method.getName();
                    if (!name.equals("method_44379") && !name.equals("enableScissor")) continue;
                    if (method.getParameterCount() != 4) continue;

                    Class<?>[] parameters = method.getParameterTypes();
                    if (parameters[0] != int.class
                            || parameters[1] != int.class
                            || parameters[2] != int.class
                            || parameters[3] != int.class) {
                        continue;
                    }

                    method.setAccessible(true);
                    selected = method;
                    break;
                }

                // A scan with no match keeps any earlier cached method rather than clearing it.
                if (selected != null) {
                    KeybindOverlayClip.enable = selected;
                }
            }

            if (enable == null) return;

            // The scissor call takes opposite corners, so x=10, width=30 is passed as x1=10,
            // x2=40.
            enable.invoke(context, x, y, x + width, y + height);
        } catch (Throwable ignored) {
        }
    }

    public static void disable(class_332 context) {
        try {
            if (context == null) return;

            // The hook clip is cleared before the lookup, so it resets even when no disable method
            // is found.
            KeybindOverlayRenderHooks.clearClip();

            if (disable == null || disable.getDeclaringClass() != context.getClass()) {
                Method selected = null;

                for (Method method : context.getClass().getMethods()) {
                    String name = method.getName();
                    if (!name.equals("method_44380") && !name.equals("disableScissor")) continue;
                    if (method.getParameterCount() != 0) continue;

                    method.setAccessible(true);
                    selected = method;
                    break;
                }

                if (selected != null) {
                    KeybindOverlayClip.disable = selected;
                }
            }

            if (disable == null) return;
            disable.invoke(context);
        } catch (Throwable ignored) {
        }
    }
}
