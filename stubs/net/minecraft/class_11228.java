// Stand-in for Minecraft's GuiRenderer (not the real game): draws the frame's GUI render state into
// the window's framebuffer (the stand-in client supplies the pass: its software raster). render is
// where mixins inject.
package net.minecraft;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import net.fabricmc.loader.impl.StandInMixins;

public class class_11228 {
    private static final String NAME = "net.minecraft.class_11228";
    private final Runnable pass;

    public class_11228(Runnable pass) {
        this.pass = pass;
    }

    public void render(GpuBufferSlice fog) {
        if (StandInMixins.fire(NAME, "render", "HEAD", this, fog)) {
            return;
        }
        pass.run();
        StandInMixins.fire(NAME, "render", "TAIL", this, fog);
    }
}
