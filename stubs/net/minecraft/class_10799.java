// Stand-in for Minecraft's RenderPipelines (not the real game): the pipelines GUI elements name.
package net.minecraft;

import com.mojang.blaze3d.pipeline.RenderPipeline;

public class class_10799 {
    public static final RenderPipeline field_56879 = new RenderPipeline("gui");
}
