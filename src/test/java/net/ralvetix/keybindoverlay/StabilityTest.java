package net.ralvetix.keybindoverlay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The overlay's frame, its close and its settings file, through the stand-in client. */
class StabilityTest {
    private static final String OVERLAY = "screen " + KeybindOverlayScreen.class.getName();

    /**
     * Keys show their binds, mouse binds are on the special list, and a resize keeps the overlay
     * without its intro (which draws no key text in its first 0.76 s).
     */
    @Test
    void frameDrawsBindsAndSurvivesResize(@TempDir Path gameDir) {
        String out = StandInClient.run(gameDir, "key f12", "wait 1500", "text",
                "resize 1000 600", "wait 150", "text", "screen", "key space", "wait 900", "text");
        List<List<String>> texts = texts(out);
        assertTrue(has(texts.get(0), "W") && has(texts.get(0), "Walk Forward") && has(texts.get(0), "Hotbar Slot 1"), out);
        assertTrue(has(texts.get(1), "W") && has(texts.get(1), "Walk Forward"), "intro replayed after resize:\n" + out);
        assertTrue(out.contains(OVERLAY), out);
        assertTrue(has(texts.get(2), "Attack"), "no mouse bind on the special list:\n" + out);
    }

    /** The close plays out and the client goes back to the screen the overlay was opened over. */
    @Test
    void closeReturnsToParentOnce(@TempDir Path gameDir) {
        String out = StandInClient.run(gameDir, "key f12", "wait 1500", "key f12", "screen", "wait 250", "key f12",
                "wait 1200", "screen", "key f12", "wait 300", "screen");
        assertEquals(List.of(OVERLAY, "screen none", OVERLAY), out.lines().filter(line -> line.startsWith("screen ")).toList(), out);
    }

    /**
     * Settings load from the file (a bad value opens with its default) and are written back
     * beside the keys of the other layers.
     */
    @Test
    void settingsRoundTripKeepsOtherKeys(@TempDir Path gameDir) throws IOException {
        Path config = gameDir.resolve("config/keybind_overlay_helper.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "layoutIndex=1\nroundingAmount=round\nsearchStyle=compact\nhighlightColor=00FF00\n");
        String out = StandInClient.run(gameDir, "key f12", "wait 1500", "text", "key f12", "wait 1200");
        // Dvorak puts "'" on the top letter row, in line with "P".
        String rowOfP = texts(out).get(0).stream().filter(line -> line.endsWith(" P")).findFirst().orElseThrow().split(" ")[2];
        assertTrue(texts(out).get(0).stream().anyMatch(line -> line.matches("text -?\\d+ " + rowOfP + " '")), "Dvorak not loaded:\n" + out);
        Properties saved = new Properties();
        try (Reader reader = Files.newBufferedReader(config)) {
            saved.load(reader);
        }
        assertEquals("1", saved.getProperty("layoutIndex"));
        assertEquals("1.35", saved.getProperty("roundingAmount"));
        assertEquals("compact", saved.getProperty("searchStyle"));
        assertEquals("00FF00", saved.getProperty("highlightColor"));
        assertTrue(saved.containsKey("themeMode") && saved.containsKey("themeProfile.dark.accent"), saved.toString());
    }

    private static boolean has(List<String> texts, String text) {
        return texts.stream().anyMatch(line -> line.matches("text -?\\d+ -?\\d+ " + java.util.regex.Pattern.quote(text)));
    }

    /** The lines of each `text` command, in order. */
    private static List<List<String>> texts(String out) {
        List<List<String>> blocks = new ArrayList<>();
        for (String line : out.lines().toList()) {
            if (line.equals("> text")) blocks.add(new ArrayList<>());
            else if (line.startsWith("text ") && !blocks.isEmpty()) blocks.get(blocks.size() - 1).add(line);
        }
        return blocks;
    }
}
