// Stand-in for Mojang's GpuBufferSlice (not the real game): a range of GPU buffer memory; the
// stand-in keeps the floats written into it (a projection matrix, the fog parameters).
package com.mojang.blaze3d.buffers;

public record GpuBufferSlice(float[] contents) {
}
