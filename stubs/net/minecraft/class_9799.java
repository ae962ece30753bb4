// Stand-in for Minecraft's BufferAllocator (not the real game): the memory that buffered vertices
// may fill before they are drawn.
package net.minecraft;

public class class_9799 implements AutoCloseable {
    private int capacity;

    public class_9799(int capacity) {
        this.capacity = capacity;
    }

    public int capacity() {
        if (capacity < 0) {
            throw new IllegalStateException("Buffer allocator is closed");
        }
        return capacity;
    }

    @Override
    public void close() {
        capacity = -1;
    }
}
