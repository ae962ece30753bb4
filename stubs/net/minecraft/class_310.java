// Stand-in for Minecraft's client (not the real game): the window, options, font, textures and the
// current screen; tasks handed to execute run on the client thread at the next tick.
package net.minecraft;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

public class class_310 implements Executor {
    private static class_310 instance;

    public class_437 field_1755;
    public class_315 field_1690;
    public final class_327 field_1772 = new class_327();
    private final class_1041 window;
    private final class_1060 textureManager = new class_1060();
    private final class_276 framebuffer;
    private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private Thread clientThread;

    public class_310(class_1041 window, class_315 options, class_276 framebuffer) {
        this.window = window;
        this.field_1690 = options;
        this.framebuffer = framebuffer;
        this.clientThread = Thread.currentThread();
        instance = this;
    }

    public static class_310 method_1551() {
        return instance;
    }

    public class_1041 method_22683() {
        return window;
    }

    public class_1060 method_1531() {
        return textureManager;
    }

    public class_276 method_1522() {
        return framebuffer;
    }

    /**
     * Shows the screen (null closes the current one) and initialises it at the window's scaled size.
     */
    public void method_1507(class_437 screen) {
        class_437 old = field_1755;
        if (old != null && old != screen) {
            old.removed();
        }
        field_1755 = screen;
        if (screen != null) {
            screen.init(window.method_4486(), window.method_4502());
        }
    }

    @Override
    public void execute(Runnable task) {
        if (Thread.currentThread() == clientThread) {
            task.run();
        } else {
            tasks.add(task);
        }
    }

    public void runTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
    }
}
