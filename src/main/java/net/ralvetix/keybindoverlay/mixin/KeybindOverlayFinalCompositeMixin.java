/*
 * Injects at the head of RenderSystem.flipFrame, named directly with remapping off, so that
 * KeybindOverlayRenderHooks.onPreSwapFrame runs at the start of every flipFrame call, before the
 * method's own body. The window and allocator parameters are there only to match the target
 * signature.
 */
package net.ralvetix.keybindoverlay.mixin;

import net.ralvetix.keybindoverlay.render.KeybindOverlayRenderHooks;
import net.minecraft.class_10219;
import net.minecraft.class_1041;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "com.mojang.blaze3d.systems.RenderSystem", remap = false)
public abstract class KeybindOverlayFinalCompositeMixin {
    @Inject(method = "flipFrame", at = @At("HEAD"))
    private static void kom$drawCapturedOverlay(class_1041 window, class_10219 allocator, CallbackInfo ci) {
        KeybindOverlayRenderHooks.onPreSwapFrame();
    }
}
