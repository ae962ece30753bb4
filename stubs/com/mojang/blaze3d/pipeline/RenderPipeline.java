// Stand-in for Mojang's RenderPipeline (not the real game): names how GUI vertices are drawn.
package com.mojang.blaze3d.pipeline;

public class RenderPipeline {
    private final String name;

    public RenderPipeline(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
