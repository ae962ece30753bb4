// Stand-in for Mojang's GpuBufferSlice (not the real game): a range of a GPU buffer.
package com.mojang.blaze3d.buffers;

public record GpuBufferSlice(int offset, int length) {
}
