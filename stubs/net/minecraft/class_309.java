// Stand-in for Minecraft's Keyboard handler (not the real game): the client's key and character
// callbacks land here. With a screen open, presses and repeats go to the screen's keyPressed and
// characters to its charTyped; with none, a press counts on every key binding bound to the key.
// method_1466 (key handling) is where mixins inject.
package net.minecraft;

import net.fabricmc.loader.impl.StandInMixins;

public class class_309 {
    private static final String NAME = "net.minecraft.class_309";
    private final class_310 client;

    public class_309(class_310 client) {
        this.client = client;
    }

    public void method_1466(long window, int key, int scanCode, int action, int modifiers) {
        if (StandInMixins.fire(NAME, "method_1466", "HEAD", this, window, key, scanCode, action, modifiers)) {
            return;
        }
        if (window == client.method_22683().method_4490()) {
            class_437 screen = client.field_1755;
            class_11908 input = new class_11908(key, scanCode, modifiers);
            if (screen != null) {
                if (action != 0) {
                    screen.method_25404(input);
                }
            } else if (action == 1) {
                for (class_304 binding : client.field_1690.field_1839) {
                    if (binding.method_1417(input)) {
                        binding.press();
                    }
                }
            }
        }
        StandInMixins.fire(NAME, "method_1466", "TAIL", this, window, key, scanCode, action, modifiers);
    }

    public void method_1457(long window, int codePoint, int modifiers) {
        class_437 screen = client.field_1755;
        if (window == client.method_22683().method_4490() && screen != null) {
            screen.method_25400(new class_11905(codePoint, modifiers));
        }
    }
}
