package net.ralvetix.keybindoverlay;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs the stand-in client (net.minecraft.client.main.Main, in stubs/) with the mod, as a child JVM
 * on the test class path, and talks to it through its standard input.
 */
public final class StandInClient {
    private StandInClient() {
    }

    /**
     * Runs the stand-in client in gameDir (created when missing) with the test class path, feeds
     * the commands one a line followed by `quit`, waits for it to end (fails the test on a timeout
     * or a nonzero exit) and returns everything it printed.
     */
    public static String run(Path gameDir, String... commands) {
        long timeoutMillis = 90_000;
        StringBuilder input = new StringBuilder();
        for (String command : commands) {
            input.append(command).append('\n');
            if (command.startsWith("wait ")) {
                timeoutMillis += Long.parseLong(command.substring(5).trim());
            }
        }
        input.append("quit\n");
        try {
            Files.createDirectories(gameDir);
            String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
            Process process = new ProcessBuilder(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                    "-cp", classPath, "net.minecraft.client.main.Main"))
                    .directory(gameDir.toFile()).redirectErrorStream(true).start();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            Thread reader = new Thread(() -> copy(process.getInputStream(), output));
            reader.start();
            try (OutputStream in = process.getOutputStream()) {
                in.write(input.toString().getBytes(StandardCharsets.UTF_8));
            } catch (IOException ended) {
                // The client ended before reading everything; its output tells why.
            }
            boolean ended = process.waitFor(timeoutMillis, TimeUnit.MILLISECONDS);
            if (!ended) {
                process.destroyForcibly().waitFor();
            }
            reader.join();
            String printed = output.toString(StandardCharsets.UTF_8);
            if (!ended) {
                fail("stand-in client timed out after " + timeoutMillis + " ms:\n" + printed);
            }
            if (process.exitValue() != 0) {
                fail("stand-in client exited with " + process.exitValue() + ":\n" + printed);
            }
            return printed;
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("stand-in client could not run", e);
        }
    }

    private static void copy(InputStream from, ByteArrayOutputStream to) {
        try (from) {
            from.transferTo(to);
        } catch (IOException ignored) {
            // The stream closes when the client ends.
        }
    }
}
