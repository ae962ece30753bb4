// Stand-in for Minecraft's NativeImageBackedTexture (not the real game): a texture that holds its
// image in memory; upload marks the image as the one the GUI renderer samples.
package net.minecraft;

import java.util.function.Supplier;

public class class_1043 implements AutoCloseable {
    private final String name;
    private class_1011 image;
    private boolean uploaded;

    public class_1043(String name, int width, int height, boolean useMipmaps) {
        this(() -> name, new class_1011(width, height));
    }

    public class_1043(Supplier<String> name, class_1011 image) {
        this.name = name.get();
        this.image = image;
    }

    public class_1011 method_4525() {
        return image;
    }

    public void method_4524() {
        if (image == null) {
            throw new IllegalStateException("Texture " + name + " has no image");
        }
        uploaded = true;
    }

    public boolean uploaded() {
        return uploaded;
    }

    @Override
    public void close() {
        if (image != null) {
            image.close();
            image = null;
        }
        uploaded = false;
    }
}
