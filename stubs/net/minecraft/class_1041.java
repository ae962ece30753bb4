// Stand-in for Minecraft's Window (not the real game): the GLFW window handle and the GUI-scaled size.
package net.minecraft;

/**
 * Takes an existing handle and fixed sizes, where Minecraft's Window creates its own GLFW window.
 */
public final class class_1041 {
    private final long handle;
    private int framebufferWidth;
    private int framebufferHeight;
    private int guiScale;

    public class_1041(long handle, int framebufferWidth, int framebufferHeight, int guiScale) {
        this.handle = handle;
        this.guiScale = Math.max(1, guiScale);
        setFramebufferSize(framebufferWidth, framebufferHeight);
    }

    public long method_4490() {
        return handle;
    }

    public int method_4486() {
        return (int) Math.ceil(framebufferWidth / (double) guiScale);
    }

    public int method_4502() {
        return (int) Math.ceil(framebufferHeight / (double) guiScale);
    }

    public int framebufferWidth() {
        return framebufferWidth;
    }

    public int framebufferHeight() {
        return framebufferHeight;
    }

    public int guiScale() {
        return guiScale;
    }

    public void setFramebufferSize(int width, int height) {
        framebufferWidth = Math.max(1, width);
        framebufferHeight = Math.max(1, height);
    }
}
