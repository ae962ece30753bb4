// Stand-in for Minecraft's ScreenshotRecorder (not the real game): hands a copy of the render
// target's pixels to the callback.
package net.minecraft;

import java.util.function.Consumer;

public class class_318 {
    public static void method_1663(class_276 framebuffer, Consumer<class_1011> callback) {
        callback.accept(framebuffer.readPixels());
    }
}
