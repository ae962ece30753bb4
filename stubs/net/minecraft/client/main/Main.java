// Stand-in for Minecraft's client launcher (not the real game): a small client that runs a mod the
// way the game does. It opens a GLFW window with a GL 3.3 core context, installs its own key, char,
// mouse button, cursor and scroll callbacks, holds the vanilla key bindings plus those mods
// register, loads the mods on the class path (FabricLoader), and runs 20 ticks a second and the
// frame loop: screen render, GuiRenderer pass (the software raster shown in the window), flipFrame.
// It takes commands on standard input, one a line (see README.md), echoing each as "> command".
// The game directory is the working directory.
package net.minecraft.client.main;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.systems.RenderSystem;
import fi.dy.masa.malilib.config.options.ConfigHotkey;
import fi.dy.masa.malilib.event.InputEventHandler;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import javax.imageio.ImageIO;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.KeyNames;
import net.minecraft.class_1011;
import net.minecraft.class_1041;
import net.minecraft.class_11246;
import net.minecraft.class_11228;
import net.minecraft.class_11909;
import net.minecraft.class_276;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_309;
import net.minecraft.class_310;
import net.minecraft.class_315;
import net.minecraft.class_332;
import net.minecraft.class_437;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWCharModsCallback;
import org.lwjgl.glfw.GLFWCursorPosCallback;
import org.lwjgl.glfw.GLFWErrorCallback;
import org.lwjgl.glfw.GLFWKeyCallback;
import org.lwjgl.glfw.GLFWKeyCallbackI;
import org.lwjgl.glfw.GLFWMouseButtonCallback;
import org.lwjgl.glfw.GLFWScrollCallback;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL33C;

public final class Main {
    private static final long TICK_NANOS = 50_000_000L;
    private static final long FRAME_NANOS = 33_000_000L;
    private static final int BACKGROUND = 0x35465A;
    private static final List<String> GL_TEXT = new ArrayList<>();

    private final LinkedBlockingQueue<String> commands = new LinkedBlockingQueue<>();
    private final long handle;
    private final class_1041 window;
    private final class_310 client;
    private final class_309 keyboard;
    private final class_11228 guiRenderer;
    private GuiRaster raster;
    private class_11246 frameState;
    private List<String> frameText = new ArrayList<>();
    private List<String> lastText = List.of();
    private double mouseX;
    private double mouseY;
    private int heldButton = -1;
    private File pendingShot;
    private long nextTick;
    private long waitUntil;
    private boolean quit;

    private Main(int width, int height, int guiScale) throws Exception {
        GLFWErrorCallback.createPrint(System.err).set();
        if (!GLFW.glfwInit()) {
            throw new IllegalStateException("GLFW could not start (no display?)");
        }
        GLFW.glfwDefaultWindowHints();
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_FORWARD_COMPAT, GLFW.GLFW_TRUE);
        handle = GLFW.glfwCreateWindow(width, height, "Minecraft (stand-in)", 0L, 0L);
        if (handle == 0L) {
            throw new IllegalStateException("GLFW could not open a window with a GL 3.3 core context");
        }
        GLFW.glfwMakeContextCurrent(handle);
        GL.createCapabilities();
        GLFW.glfwSwapInterval(0);
        int[] w = new int[1];
        int[] h = new int[1];
        GLFW.glfwGetFramebufferSize(handle, w, h);
        window = new class_1041(handle, w[0], h[0], guiScale);

        FabricLoader.getInstance().loadClientMods(Main.class.getClassLoader());
        List<class_304> keys = new ArrayList<>(vanillaKeys());
        keys.addAll(class_304.registered());
        client = new class_310(window, new class_315(keys.toArray(new class_304[0])),
                new class_276(() -> image(GlDraw.readPixels(window.framebufferWidth(), window.framebufferHeight()), frameText)));
        keyboard = new class_309(client);
        guiRenderer = new class_11228(this::guiPass);
        RenderSystem.setBeforeSwap(flipped -> writePendingShot());

        GLFW.glfwSetKeyCallback(handle, keyboard::method_1466);
        GLFW.glfwSetCharModsCallback(handle, keyboard::method_1457);
        GLFW.glfwSetCursorPosCallback(handle, (win, x, y) -> onCursor(x, y));
        GLFW.glfwSetMouseButtonCallback(handle, (win, button, action, mods) -> onMouseButton(button, action));
        GLFW.glfwSetScrollCallback(handle, (win, dx, dy) -> onScroll(dx, dy));
        GLFW.glfwSetFramebufferSizeCallback(handle, (win, fw, fh) -> onResize(fw, fh));
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        int width = 1280;
        int height = 720;
        int guiScale = 1;
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--width" -> width = Integer.parseInt(args[i + 1]);
                case "--height" -> height = Integer.parseInt(args[i + 1]);
                case "--guiScale" -> guiScale = Integer.parseInt(args[i + 1]);
                default -> throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        Main main = new Main(width, height, guiScale);
        int status = 0;
        try {
            main.run();
        } catch (Throwable crash) {
            System.out.flush();
            System.err.println("---- Minecraft (stand-in) crashed ----");
            crash.printStackTrace();
            status = 1;
        }
        System.out.flush();
        GLFW.glfwDestroyWindow(main.handle);
        GLFW.glfwTerminate();
        System.exit(status);
    }

    /** Texts the GL text path (class_327.method_27521) draws in this frame, at GUI x, y. */
    public static void recordText(float x, float y, String text) {
        GL_TEXT.add(String.format(Locale.ROOT, "%d %d %s", Math.round(x), Math.round(y), text));
    }

    private static List<class_304> vanillaKeys() {
        class_304.class_11900 movement = class_304.class_11900.field_62555;
        class_304.class_11900 gameplay = category("gameplay");
        class_304.class_11900 inventory = category("inventory");
        class_304.class_11900 multiplayer = category("multiplayer");
        class_304.class_11900 misc = class_304.class_11900.field_62556;
        List<class_304> keys = new ArrayList<>(List.of(
                new class_304("key.attack", 0, true, gameplay),
                new class_304("key.use", 1, true, gameplay),
                new class_304("key.forward", 87, movement),
                new class_304("key.left", 65, movement),
                new class_304("key.back", 83, movement),
                new class_304("key.right", 68, movement),
                new class_304("key.jump", 32, movement),
                new class_304("key.sneak", 340, movement),
                new class_304("key.sprint", 341, movement),
                new class_304("key.drop", 81, inventory),
                new class_304("key.inventory", 69, inventory),
                new class_304("key.chat", 84, multiplayer),
                new class_304("key.playerlist", 258, multiplayer),
                new class_304("key.pickItem", 2, true, gameplay),
                new class_304("key.command", 47, multiplayer),
                new class_304("key.socialInteractions", 80, multiplayer),
                new class_304("key.screenshot", 291, misc),
                new class_304("key.togglePerspective", 294, misc),
                new class_304("key.smoothCamera", -1, misc),
                new class_304("key.fullscreen", 300, misc),
                new class_304("key.spectatorOutlines", -1, misc),
                new class_304("key.swapOffhand", 70, inventory),
                new class_304("key.saveToolbarActivator", 67, category("creative")),
                new class_304("key.loadToolbarActivator", 88, category("creative")),
                new class_304("key.advancements", 76, misc)));
        for (int slot = 1; slot <= 9; slot++) {
            keys.add(new class_304("key.hotbar." + slot, 48 + slot, inventory));
        }
        return keys;
    }

    private static class_304.class_11900 category(String name) {
        return new class_304.class_11900(new class_2960("minecraft", name));
    }

    private void run() throws Exception {
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    commands.add(line);
                }
            } catch (Exception ignored) {
            }
            commands.add("quit");
        }, "stand-in command reader");
        reader.setDaemon(true);
        reader.start();
        nextTick = System.nanoTime();
        while (!quit && !GLFW.glfwWindowShouldClose(handle)) {
            long frameStart = System.nanoTime();
            String command = frameStart >= waitUntil ? commands.poll() : null;
            if (command != null && !command.isBlank()) {
                System.out.println("> " + command);
                command(command.strip());
                System.out.flush();
            }
            frame();
            long rest = FRAME_NANOS - (System.nanoTime() - frameStart);
            if (rest > 0 && (commands.isEmpty() || System.nanoTime() < waitUntil)) {
                TimeUnit.NANOSECONDS.sleep(rest);
            }
        }
    }

    /** Runs the ticks that are due, then renders one frame. */
    private void frame() {
        int behind = 0;
        while (System.nanoTime() >= nextTick) {
            tick();
            nextTick += TICK_NANOS;
            if (++behind >= 10) {
                nextTick = System.nanoTime() + TICK_NANOS;
            }
        }
        float delta = Math.max(0, Math.min(1, 1 - (nextTick - System.nanoTime()) / (float) TICK_NANOS));
        GL_TEXT.clear();
        frameText = new ArrayList<>();
        frameState = new class_11246();
        class_437 screen = client.field_1755;
        if (screen != null) {
            class_332 context = new class_332(frameState, client.field_1772);
            screen.method_25394(context, (int) (mouseX / scale()), (int) (mouseY / scale()), delta);
        }
        guiRenderer.render(new GpuBufferSlice(new float[0]));
        RenderSystem.flipFrame(window, null);
        frameText.addAll(GL_TEXT);
        lastText = frameText;
    }

    private void tick() {
        client.runTasks();
        for (ClientTickEvents.EndTick listener : ClientTickEvents.END_CLIENT_TICK.listeners()) {
            listener.onEndTick(client);
        }
        if (client.field_1755 != null) {
            client.field_1755.method_25393();
        }
    }

    /** The GuiRenderer pass: the frame's GUI state rasterised and shown in the window's framebuffer. */
    private void guiPass() {
        int width = window.framebufferWidth();
        int height = window.framebufferHeight();
        if (raster == null || raster.width != width || raster.height != height) {
            raster = new GuiRaster(width, height, (float) scale());
        }
        raster.render(frameState, client.method_1531(), BACKGROUND, frameText);
        GL33C.glBindFramebuffer(GL33C.GL_FRAMEBUFFER, 0);
        GL33C.glViewport(0, 0, width, height);
        GlDraw.showImage(raster.pixels, width, height);
    }

    private double scale() {
        return window.framebufferWidth() / (double) window.method_4486();
    }

    private void writePendingShot() {
        if (pendingShot == null) {
            return;
        }
        File file = pendingShot;
        pendingShot = null;
        int width = window.framebufferWidth();
        int height = window.framebufferHeight();
        GL33C.glBindFramebuffer(GL33C.GL_READ_FRAMEBUFFER, 0);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, width, height, GlDraw.readPixels(width, height), 0, width);
        try {
            if (file.getAbsoluteFile().getParentFile() != null) {
                file.getAbsoluteFile().getParentFile().mkdirs();
            }
            ImageIO.write(image, "png", file);
            System.out.println("shot " + file.getPath());
        } catch (Exception e) {
            System.out.println("error shot " + file.getPath() + ": " + e);
        }
    }

    private static class_1011 image(int[] argb, List<String> texts) {
        int width = class_310.method_1551().method_22683().framebufferWidth();
        class_1011 image = new class_1011(width, argb.length / width);
        image.setTexts(texts);
        for (int i = 0; i < argb.length; i++) {
            image.method_61941(i % width, i / width, argb[i]);
        }
        return image;
    }

    private void command(String line) throws Exception {
        String[] words = line.split("\\s+");
        switch (words[0]) {
            case "key" -> key(words[1]);
            case "type" -> type(line.substring(line.indexOf(' ') + 1));
            case "move" -> moveTo(gui(words[1]), gui(words[2]));
            case "click" -> {
                moveTo(gui(words[1]), gui(words[2]));
                int button = words.length > 3 && words[3].equals("right") ? 1 : 0;
                button(button, GLFW.GLFW_PRESS);
                button(button, GLFW.GLFW_RELEASE);
            }
            case "drag" -> {
                moveTo(gui(words[1]), gui(words[2]));
                button(0, GLFW.GLFW_PRESS);
                for (int step = 1; step <= 8; step++) {
                    frame();
                    moveTo(gui(words[1]) + (gui(words[3]) - gui(words[1])) * step / 8, gui(words[2]) + (gui(words[4]) - gui(words[2])) * step / 8);
                }
                frame();
                button(0, GLFW.GLFW_RELEASE);
            }
            case "scroll" -> {
                moveTo(gui(words[1]), gui(words[2]));
                GLFWScrollCallback scroll = GLFW.glfwSetScrollCallback(handle, null);
                GLFW.glfwSetScrollCallback(handle, scroll);
                scroll.invoke(handle, 0, Double.parseDouble(words[3]));
            }
            case "wait" -> waitUntil = System.nanoTime() + Long.parseLong(words[1]) * 1_000_000L;
            case "screen" -> System.out.println("screen " + (client.field_1755 == null ? "none" : client.field_1755.getClass().getName()));
            case "text" -> {
                for (String text : lastText) {
                    System.out.println("text " + text);
                }
                System.out.println("text end");
            }
            case "shot" -> pendingShot = new File(words[1]);
            case "resize" -> resize(Integer.parseInt(words[1]), Integer.parseInt(words[2]));
            case "bind" -> bind(words[1], words[2]);
            case "malilib" -> {
                FabricLoader.getInstance().add(words[1].toLowerCase(Locale.ROOT), words[1]);
                InputEventHandler.getKeybindManager().addHotkeysForCategory(words[1], "Hotkeys", List.of(new ConfigHotkey(words[2], words[3])));
            }
            case "quit" -> quit = true;
            default -> System.out.println("error unknown command: " + line);
        }
    }

    private double gui(String value) {
        return Double.parseDouble(value) * scale();
    }

    /** A press and release through the installed key callback, modifiers held around it ("ctrl+f"). */
    private void key(String name) {
        String[] parts = name.toLowerCase(Locale.ROOT).split("\\+");
        int key = keyCode(parts[parts.length - 1]);
        int mods = 0;
        for (int i = 0; i < parts.length - 1; i++) {
            int[] modifier = modifier(parts[i]);
            keyEvent(modifier[0], GLFW.GLFW_PRESS, mods);
            mods |= modifier[1];
        }
        keyEvent(key, GLFW.GLFW_PRESS, mods);
        keyEvent(key, GLFW.GLFW_RELEASE, mods);
        for (int i = parts.length - 2; i >= 0; i--) {
            int[] modifier = modifier(parts[i]);
            keyEvent(modifier[0], GLFW.GLFW_RELEASE, mods);
            mods &= ~modifier[1];
        }
    }

    private void type(String text) {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            boolean upper = Character.isUpperCase(c);
            int key = KeyNames.keyCode(c == ' ' ? "space" : String.valueOf(Character.toLowerCase(c)));
            int mods = upper ? GLFW.GLFW_MOD_SHIFT : 0;
            if (upper) {
                keyEvent(GLFW.GLFW_KEY_LEFT_SHIFT, GLFW.GLFW_PRESS, 0);
            }
            if (key != -1) {
                keyEvent(key, GLFW.GLFW_PRESS, mods);
            }
            GLFWCharModsCallback chars = GLFW.glfwSetCharModsCallback(handle, null);
            GLFW.glfwSetCharModsCallback(handle, chars);
            chars.invoke(handle, c, mods);
            if (key != -1) {
                keyEvent(key, GLFW.GLFW_RELEASE, mods);
            }
            if (upper) {
                keyEvent(GLFW.GLFW_KEY_LEFT_SHIFT, GLFW.GLFW_RELEASE, mods);
            }
        }
    }

    private static int keyCode(String name) {
        String key = switch (name) {
            case "esc" -> "escape";
            case "return" -> "enter";
            case "del" -> "delete";
            case "ctrl", "control" -> "left.control";
            case "shift" -> "left.shift";
            case "alt" -> "left.alt";
            default -> name.replace('_', '.');
        };
        int code = KeyNames.keyCode(key);
        if (code == -1) {
            throw new IllegalArgumentException("unknown key " + name);
        }
        return code;
    }

    private static int[] modifier(String name) {
        return switch (name) {
            case "ctrl", "control" -> new int[]{GLFW.GLFW_KEY_LEFT_CONTROL, GLFW.GLFW_MOD_CONTROL};
            case "shift" -> new int[]{GLFW.GLFW_KEY_LEFT_SHIFT, GLFW.GLFW_MOD_SHIFT};
            case "alt" -> new int[]{GLFW.GLFW_KEY_LEFT_ALT, GLFW.GLFW_MOD_ALT};
            case "super" -> new int[]{GLFW.GLFW_KEY_LEFT_SUPER, GLFW.GLFW_MOD_SUPER};
            default -> throw new IllegalArgumentException("unknown modifier " + name);
        };
    }

    /** Delivers a key event to whatever key callback is installed now (a mod may have wrapped the client's). */
    private void keyEvent(int key, int action, int mods) {
        GLFWKeyCallback current = GLFW.glfwSetKeyCallback(handle, (GLFWKeyCallbackI) null);
        GLFWKeyCallback raced = GLFW.glfwSetKeyCallback(handle, current);
        if (raced != null) {
            GLFW.glfwSetKeyCallback(handle, raced);
            current = raced;
        }
        if (current != null) {
            current.invoke(handle, key, GLFW.glfwGetKeyScancode(key), action, mods);
        }
    }

    /** Mouse input goes through the installed GLFW callbacks, as real input would. */
    private void moveTo(double x, double y) {
        GLFWCursorPosCallback cursor = GLFW.glfwSetCursorPosCallback(handle, null);
        GLFW.glfwSetCursorPosCallback(handle, cursor);
        cursor.invoke(handle, x, y);
    }

    private void button(int button, int action) {
        GLFWMouseButtonCallback buttons = GLFW.glfwSetMouseButtonCallback(handle, null);
        GLFW.glfwSetMouseButtonCallback(handle, buttons);
        buttons.invoke(handle, button, action, 0);
    }

    private void onCursor(double x, double y) {
        double dx = x - mouseX;
        double dy = y - mouseY;
        mouseX = x;
        mouseY = y;
        class_437 screen = client.field_1755;
        if (screen != null && heldButton >= 0) {
            screen.method_25403(click(heldButton), dx / scale(), dy / scale());
        }
    }

    private void onMouseButton(int button, int action) {
        class_437 screen = client.field_1755;
        if (action == GLFW.GLFW_PRESS) {
            heldButton = button;
            if (screen != null) {
                screen.method_25402(click(button), false);
            } else {
                for (class_304 binding : client.field_1690.field_1839) {
                    if (binding.matchesMouse(button)) {
                        binding.press();
                    }
                }
            }
        } else if (action == GLFW.GLFW_RELEASE) {
            heldButton = -1;
            if (screen != null) {
                screen.method_25406(click(button));
            }
        }
    }

    private void onScroll(double horizontal, double vertical) {
        class_437 screen = client.field_1755;
        if (screen != null) {
            screen.method_25401(mouseX / scale(), mouseY / scale(), horizontal, vertical);
        }
    }

    private class_11909 click(int button) {
        return new class_11909(mouseX / scale(), mouseY / scale(), button);
    }

    private void onResize(int width, int height) {
        window.setFramebufferSize(width, height);
        if (client != null && client.field_1755 != null) {
            client.field_1755.init(window.method_4486(), window.method_4502());
        }
    }

    private void resize(int width, int height) throws InterruptedException {
        GLFW.glfwSetWindowSize(handle, width, height);
        long deadline = System.nanoTime() + 2_000_000_000L;
        while (System.nanoTime() < deadline && (window.framebufferWidth() != width || window.framebufferHeight() != height)) {
            GLFW.glfwPollEvents();
            Thread.sleep(10);
        }
        if (window.framebufferWidth() != width || window.framebufferHeight() != height) {
            onResize(width, height);
        }
    }

    /** Rebinds a key binding as the controls screen would: KEY is a key name or mouse.left|right|middle|4|5. */
    private void bind(String id, String keyName) {
        for (class_304 binding : client.field_1690.field_1839) {
            if (binding.method_1431().equals(id)) {
                String key = keyName.toLowerCase(Locale.ROOT);
                int mouse = List.of("mouse.left", "mouse.right", "mouse.middle", "mouse.4", "mouse.5").indexOf(key);
                binding.bind(mouse >= 0 ? mouse : keyCode(key), mouse >= 0);
                return;
            }
        }
        System.out.println("error no key binding " + id);
    }
}
