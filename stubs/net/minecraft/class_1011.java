// Stand-in for Minecraft's NativeImage (not the real game): an ARGB pixel image in memory. An
// image read back from the window also keeps the texts drawn into it ("x y string", GUI
// coordinates), so that the stand-in's `text` command still lists them when the image is drawn.
package net.minecraft;

import java.util.List;

public class class_1011 implements AutoCloseable {
    private final int width;
    private final int height;
    private int[] pixels;
    private List<String> texts = List.of();

    public class_1011(int width, int height) {
        this.width = width;
        this.height = height;
        this.pixels = new int[Math.max(0, width) * Math.max(0, height)];
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    public List<String> texts() {
        return texts;
    }

    public void setTexts(List<String> texts) {
        this.texts = List.copyOf(texts);
    }

    public void method_61941(int x, int y, int argb) {
        check(x, y);
        pixels[y * width + x] = argb;
    }

    public int getColorArgb(int x, int y) {
        check(x, y);
        return pixels[y * width + x];
    }

    private void check(int x, int y) {
        if (pixels == null) {
            throw new IllegalStateException("Image is not allocated.");
        }
        if (x < 0 || y < 0 || x >= width || y >= height) {
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside of image bounds (" + width + ", " + height + ")");
        }
    }

    @Override
    public void close() {
        pixels = null;
    }
}
