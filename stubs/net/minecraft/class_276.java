// Stand-in for Minecraft's Framebuffer (not the real game): the window's main render target; the
// stand-in client supplies how its pixels are read.
package net.minecraft;

import java.util.function.Supplier;

public class class_276 {
    private final Supplier<class_1011> reader;

    public class_276(Supplier<class_1011> reader) {
        this.reader = reader;
    }

    public class_1011 readPixels() {
        return reader.get();
    }
}
