package net.ralvetix.keybindoverlay;

import java.lang.reflect.Method;
import java.util.List;

import net.minecraft.class_332;
import net.ralvetix.keybindoverlay.render.KeybindOverlayRenderHooks;

/**
 * The screen's settings gear, its text buttons, and the end of a close that interrupted the intro.
 */
final class KeybindOverlayVisualFixes {
    /**
     * BUTTON_RADIUS of the screen.
     */
    private static final int BUTTON_RADIUS = 7;
    private static Method pointX;
    private static Method pointY;

    private KeybindOverlayVisualFixes() {
    }

    /**
     * A button without text, and on it the screen's rounded gear: its outline drawn as a cog ring
     * around a small hub.
     */
    static void drawSettingsIconButton(Object screen, class_332 context, int x, int y, int width, int height, boolean hovered, float alpha) {
        if (alpha <= 0.002F) return;
        drawButton(screen, context, x, y, width, height, null, hovered, alpha);
        double centerX = x + width / 2.0;
        double centerY = y + height / 2.0;
        double radius = Math.min(width, height) * 0.3;
        List<?> gear = (List<?>) KeybindOverlayStability.callScreen(screen, "roundedGearPolygon", centerX, centerY, radius, radius * 0.3, 8, 0);
        double[] xs = new double[gear.size()];
        double[] ys = new double[gear.size()];
        try {
            if (pointX == null) {
                pointX = gear.get(0).getClass().getDeclaredMethod("x");
                pointY = gear.get(0).getClass().getDeclaredMethod("y");
                pointX.setAccessible(true);
                pointY.setAccessible(true);
            }
            for (int i = 0; i < xs.length; i++) {
                xs[i] = (Double) pointX.invoke(gear.get(i));
                ys[i] = (Double) pointY.invoke(gear.get(i));
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        KeybindOverlayScreen.Palette palette = (KeybindOverlayScreen.Palette) KeybindOverlayStability.screenValue(screen, "palette");
        // The renderer strokes the outline with the seventh argument as the ring width and fills
        // the hub between the last two radii.
        KeybindOverlayRenderHooks.drawCogRequired(context, xs, ys, xs.length, centerX, centerY, 2.0F, radius * 0.42, radius * 0.2,
                withAlpha(hovered ? palette.text() : palette.textSoft(), alpha));
    }

    static void drawButton(Object screen, class_332 context, int x, int y, int width, int height, String text, boolean hovered, float alpha) {
        if (alpha <= 0.002F) return;
        KeybindOverlayScreen.Palette palette = (KeybindOverlayScreen.Palette) KeybindOverlayStability.screenValue(screen, "palette");
        KeybindOverlayRenderHooks.drawPanelRequired(screen, context, x, y, width, height,
                withAlpha(hovered ? palette.buttonHover() : palette.button(), alpha),
                withAlpha(hovered ? palette.accentBorder() : palette.accentBorderSoft(), alpha), BUTTON_RADIUS);
        if (text != null) {
            KeybindOverlayStability.callScreen(screen, "drawCentered", context, text, x, y + (height - 8) / 2, width,
                    withAlpha(hovered ? palette.text() : palette.textSoft(), alpha), false);
        }
    }

    /**
     * Called on every frame of the reversed intro. Once it has run back to the start (it lasts as
     * long as the intro had run, at least 0.1 s) and the chrome is gone, the close ends; renderExit
     * may end it again in the same frame, which does nothing.
     */
    static void completeInterruptedClose(Object screen, float chromeT) {
        long start = (Long) KeybindOverlayStability.screenValue(screen, "phaseStartNanos");
        float total = Math.max(0.1F, (Float) KeybindOverlayStability.screenValue(screen, "reverseIntroStart"));
        if (chromeT <= 0.002F && (System.nanoTime() - start) / 1_000_000_000.0F >= total) {
            KeybindOverlayStability.finishClose(screen);
        }
    }

    private static int withAlpha(int argb, float alpha) {
        return (argb & 0x00FFFFFF) | Math.round(((argb >>> 24) & 0xFF) * Math.max(0.0F, Math.min(1.0F, alpha))) << 24;
    }
}
