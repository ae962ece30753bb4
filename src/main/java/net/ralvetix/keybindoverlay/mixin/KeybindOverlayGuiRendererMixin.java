/*
 * Adds a callback at the tail of class_11228's render method, so
 * KeybindOverlayFrameCache.onGuiRendered runs after the rest of that method's body. The
 * GpuBufferSlice parameter is there only to match the target signature.
 */
package net.ralvetix.keybindoverlay.mixin;

import com.mojang.blaze3d.buffers.GpuBufferSlice;

import net.ralvetix.keybindoverlay.KeybindOverlayFrameCache;
import net.minecraft.class_11228;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_11228.class)
public abstract class KeybindOverlayGuiRendererMixin {
    @Inject(method = "render", at = @At("TAIL"))
    private void keybindOverlay$afterGuiRender(GpuBufferSlice slice, CallbackInfo ci) {
        KeybindOverlayFrameCache.onGuiRendered();
    }
}
