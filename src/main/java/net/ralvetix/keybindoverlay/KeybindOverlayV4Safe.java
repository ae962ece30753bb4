/*
 * Wraps every call into KeybindOverlayV4Ui and KeybindOverlayMaLiLibBridge so that any Throwable
 * is caught and turns off only that layer, and only for the overlay instance involved.
 * Per-instance flags live in a State held in a synchronized weak map. Any entry point creates it
 * on demand, and onOverlayClosed drops it. While uiDisabled is set, UI entry points return early
 * or return a fixed default. A bridge install is requested by refresh and carried out by a later
 * beforeRender once the instance's phase field reads 2, at most once per request. Each kind of
 * failure is printed to standard error at most once per State.
 */
package net.ralvetix.keybindoverlay;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Guarded entry points for the optional search UI and the MaLiLib bridge.  State
 * is kept per overlay: a failure disables only the failing optional layer for
 * that overlay and lets the base render/input path continue.
 */
public final class KeybindOverlayV4Safe {
    /**
     * Weak keys let a State disappear once its overlay is no longer reachable, even if
     * onOverlayClosed never runs. The synchronized wrapper makes each map call, including
     * computeIfAbsent, atomic.
     */
    private static final Map<Object, State> STATES = Collections.synchronizedMap(new WeakHashMap<>());

    private KeybindOverlayV4Safe() {
    }

    /**
     * Flags for one overlay. Within this class, uiDisabled is only ever set to true. bridgePending
     * with bridgeAttempted false means a requested bridge install has not run yet. The two
     * reported flags limit standard-error output to one message per failure kind.
     */
    private static final class State {
        boolean uiDisabled;
        boolean bridgePending;
        boolean bridgeAttempted;
        boolean reportedUiFailure;
        boolean reportedBridgeFailure;
    }

    private static State state(Object instance) {
        return STATES.computeIfAbsent(instance, ignored -> new State());
    }

    /**
     * Reads a field named phase from the instance or any superclass. The overlay counts as ready
     * only when that field holds a Number whose int value is 2. A null instance, a missing field,
     * a non-number or any reflection error all count as not ready.
     */
    private static boolean ready(Object instance) {
        if (instance == null) {
            return false;
        }
        try {
            Field phaseField = findField(instance.getClass(), "phase");
            Object value = phaseField.get(instance);
            return value instanceof Number number && number.intValue() == 2;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Walks from the given class up through each superclass and returns the first declared field
     * with this name after making it accessible, so private fields declared on a parent class are
     * found too. Throws when no class in the chain declares it.
     */
    private static Field findField(Class<?> type, String name) throws NoSuchFieldException {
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
        throw new NoSuchFieldException(name);
    }

    /**
     * Null instances are ignored rather than given a State. The disable flag is set on every
     * failure, but only the first failure is reported, so a UI call that throws on every frame
     * logs a single line.
     */
    private static void uiFailure(Object instance, Throwable failure) {
        if (instance == null) {
            return;
        }
        State state = state(instance);
        state.uiDisabled = true;
        if (!state.reportedUiFailure) {
            state.reportedUiFailure = true;
            report("optional 4.0 UI disabled for this overlay; 3.2.1 fallback remains active", failure);
        }
    }

    /**
     * Marks the bridge as tried and no longer pending, so beforeRender will not retry it until
     * refresh asks again. As with the UI, only the first failure is reported.
     */
    private static void bridgeFailure(Object instance, Throwable failure) {
        if (instance == null) {
            return;
        }
        State state = state(instance);
        state.bridgeAttempted = true;
        state.bridgePending = false;
        if (!state.reportedBridgeFailure) {
            state.reportedBridgeFailure = true;
            report("MaLiLib integration unavailable; base overlay remains active", failure);
        }
    }

    /**
     * Builds the detail from the exception's simple class name and message. For example, an
     * IllegalStateException with message bad gives " (IllegalStateException: bad)", one with a
     * null message gives " (IllegalStateException)", and a null failure adds no detail.
     */
    private static void report(String message, Throwable failure) {
        try {
            String detail = failure == null ? "" : " (" + failure.getClass().getSimpleName()
                + (failure.getMessage() == null ? "" : ": " + failure.getMessage()) + ")";
            System.err.println("[KeybindOverlay] " + message + detail);
        } catch (Throwable ignored) {
            // Diagnostic output must never mask the render/input fallback.
        }
    }

    public static void refresh(Object instance) {
        if (instance == null) {
            return;
        }
        // Defer the bridge installation to the next render once the overlay is ready.
        State state = state(instance);
        // Resetting bridgeAttempted re-arms a bridge that was already tried or that failed, so
        // each refresh allows exactly one more install attempt.
        state.bridgePending = true;
        state.bridgeAttempted = false;
    }

    public static void beforeRender(Object instance) {
        // This call comes before the null check, so it is reached with the instance as given, even
        // when that is null.
        KeybindOverlayStability.retryOptionalLayers(instance);
        if (instance == null) {
            return;
        }

        State state = state(instance);
        // The UI hook and the bridge are guarded separately: a UI failure here still lets the
        // bridge step below run in the same call.
        if (!state.uiDisabled) {
            try {
                KeybindOverlayV4Ui.beforeRender(instance);
            } catch (Throwable throwable) {
                uiFailure(instance, throwable);
            }
        }

        // Both flags are updated before the call, so a bridge refresh that throws is not repeated
        // on the next render. Until ready returns true, the request simply stays pending.
        if (state.bridgePending && !state.bridgeAttempted && ready(instance)) {
            state.bridgeAttempted = true;
            state.bridgePending = false;
            try {
                KeybindOverlayMaLiLibBridge.refresh(instance);
            } catch (Throwable throwable) {
                bridgeFailure(instance, throwable);
            }
        }
    }

    /**
     * Each entry point from here on follows one pattern. When the UI is disabled it returns a
     * neutral result straight away. Otherwise it delegates, and on any Throwable it disables the
     * UI for this overlay and returns that same neutral result.
     */
    public static void drawSearch(Object instance, Object context, int mouseX, int mouseY) {
        if (state(instance).uiDisabled) {
            return;
        }
        try {
            KeybindOverlayV4Ui.drawSearch(instance, context, mouseX, mouseY);
        } catch (Throwable throwable) {
            uiFailure(instance, throwable);
        }
    }

    /**
     * Returning false tells the caller the click was not consumed, both when the UI is off and
     * after a failure.
     */
    public static boolean dispatchMouseClick(Object instance, Object click, boolean doubled) {
        if (state(instance).uiDisabled) {
            return false;
        }
        try {
            return KeybindOverlayV4Ui.dispatchMouseClick(instance, click, doubled);
        } catch (Throwable throwable) {
            uiFailure(instance, throwable);
            return false;
        }
    }

    public static boolean handleKeyEvent(Object instance, Object input) {
        if (state(instance).uiDisabled) {
            return false;
        }
        try {
            return KeybindOverlayV4Ui.handleKeyEvent(instance, input);
        } catch (Throwable throwable) {
            uiFailure(instance, throwable);
            return false;
        }
    }

    public static boolean handleCharacterEvent(Object instance, Object input) {
        if (state(instance).uiDisabled) {
            return false;
        }
        try {
            return KeybindOverlayV4Ui.handleCharacterEvent(instance, input);
        } catch (Throwable throwable) {
            uiFailure(instance, throwable);
            return false;
        }
    }

    public static String specialTitle(Object instance) {
        if (state(instance).uiDisabled) {
            // The fixed strings are the base overlay's text, used both when disabled and on failure.
            return "Special keybinds";
        }
        try {
            return KeybindOverlayV4Ui.specialTitle(instance);
        } catch (Throwable throwable) {
            uiFailure(instance, throwable);
            return "Special keybinds";
        }
    }

    public static String specialSubtitle(Object instance) {
        if (state(instance).uiDisabled) {
            return "Binds that aren't on a keyboard or involve multiple keys";
        }
        try {
            return KeybindOverlayV4Ui.specialSubtitle(instance);
        } catch (Throwable throwable) {
            uiFailure(instance, throwable);
            return "Binds that aren't on a keyboard or involve multiple keys";
        }
    }

    public static String emptySpecialMessage(Object instance) {
        if (state(instance).uiDisabled) {
            return "No combo, mouse, or scroll binds found yet.";
        }
        try {
            return KeybindOverlayV4Ui.emptySpecialMessage(instance);
        } catch (Throwable throwable) {
            uiFailure(instance, throwable);
            return "No combo, mouse, or scroll binds found yet.";
        }
    }

    /**
     * Null is never returned: a null result from the UI falls back to original, and a null
     * original becomes an immutable empty list.
     */
    public static List<?> selectedSpecialBinds(Object instance, List<?> original) {
        if (state(instance).uiDisabled) {
            return original == null ? List.of() : original;
        }
        try {
            List<?> selected = KeybindOverlayV4Ui.selectedSpecialBinds(instance, original);
            return selected == null ? (original == null ? List.of() : original) : selected;
        } catch (Throwable throwable) {
            uiFailure(instance, throwable);
            return original == null ? List.of() : original;
        }
    }

    public static void drawSpecialTabs(Object instance, Object context, int mouseX, int mouseY, int width, float alpha) {
        if (state(instance).uiDisabled) {
            return;
        }
        try {
            KeybindOverlayV4Ui.drawSpecialTabs(instance, context, mouseX, mouseY, width, alpha);
        } catch (Throwable throwable) {
            uiFailure(instance, throwable);
        }
    }

    public static void drawNormalSearchTarget(Object instance, Object context, Object targetInfo,
                                              int targetIndex, float alpha) {
        if (state(instance).uiDisabled) {
            return;
        }
        try {
            KeybindOverlayV4Ui.drawNormalSearchTarget(instance, context, targetInfo, targetIndex, alpha);
        } catch (Throwable throwable) {
            uiFailure(instance, throwable);
        }
    }

    /**
     * Cleanup is skipped when the UI is already disabled. Failures here are neither reported nor
     * used to disable anything.
     */
    public static void onOverlayClosed(Object instance) {
        if (instance == null) {
            return;
        }
        if (!state(instance).uiDisabled) {
            try {
                KeybindOverlayV4Ui.onOverlayClosed(instance);
            } catch (Throwable ignored) {
                // Best-effort close cleanup must not prevent the core close
                // path from finishing.
            }
        }
        // Removing the State means a later entry point for the same instance starts from fresh
        // flags, with the UI enabled and no bridge request pending.
        STATES.remove(instance);
    }
}
