package net.ralvetix.keybindoverlay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The settings panels through the stand-in client (1280x720, where they draw at scale 0.7 from 10,46). */
class QolSettingsTest {
    private static final String OPEN = "key f12\nwait 2000\nclick 35 27\n" + at("click", 113, 96) + at("click", 320, 100);

    /** A command at settings coordinates (main panel at 18,50). */
    private static String at(String command, double x, double y) {
        return command + " " + Math.round(10 + 0.7 * (x - 18)) + " " + Math.round(46 + 0.7 * (y - 50)) + "\n";
    }

    /** The theme panel's swatch of the nth colour: accent, theme, secondary, highlight. */
    private static String swatch(int row) {
        return at("click", 469, 141 + 44 * row);
    }

    private static String run(Path dir, String script) {
        return StandInClient.run(dir, (script + "wait 100\n").split("\n"));
    }

    /** The texts of the nth `text` command, as "x y text". */
    private static List<String> frame(String output, int index) {
        List<String> texts = new ArrayList<>();
        int seen = -1;
        for (String line : output.split("\n")) {
            if (line.equals("> text")) {
                seen++;
            } else if (seen == index && line.startsWith("text ") && !line.equals("text end")) {
                texts.add(line.substring(5));
            }
        }
        return texts;
    }

    private static boolean shows(List<String> frame, String text) {
        return frame.stream().anyMatch(line -> line.endsWith(" " + text));
    }

    private static Properties config(Path dir) throws IOException {
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(dir.resolve("config/keybind_overlay_helper.properties"))) {
            properties.load(reader);
        }
        return properties;
    }

    private static int brightness(Path png) throws IOException {
        BufferedImage image = ImageIO.read(png.toFile());
        int rgb = image.getRGB(1240, 680);
        return ((rgb >> 16) & 255) + ((rgb >> 8) & 255) + (rgb & 255);
    }

    @Test
    void settingsPanelsChangeTheOverlayAndComeBackAfterARestart(@TempDir Path dir) throws IOException {
        String output = run(dir, OPEN + "wait 100\ntext\nshot dark.png\n" + at("click", 548, 95) + "wait 100\nshot light.png\n"
                // Highlight: R typed in the picker, then the picker dragged to its top-left (white).
                + swatch(3) + at("click", 716, 199) + "key delete\ntype 12\nwait 100\ntext\n"
                + at("drag", 749, 128).trim() + at("", 685, 80) + "wait 100\ntext\n"
                + "key escape\nwait 100\ntext\nkey escape\nwait 100\ntext\n"
                + at("click", 113, 131) + at("click", 320, 100) + at("click", 320, 135) + "wait 100\ntext\n"
                + at("click", 113, 96) + at("click", 320, 135) + "wait 100\ntext\n"
                + "key escape\nwait 100\ntext\nkey escape\nwait 100\ntext\n");
        List<String> open = frame(output, 0);
        for (String label : List.of("Settings", "Appearance", "Keyboard", "Theme: Dark", "Rounded: On", "Rounding",
                "Search Bar Style", "Dark", "Light", "Custom", "Accent color", "Theme color", "Secondary color",
                "Highlight color", "#FF5A5F", "Reset Themes")) {
            assertTrue(shows(open, label), label);
        }
        assertTrue(brightness(dir.resolve("light.png")) > brightness(dir.resolve("dark.png")) + 100);
        List<String> picker = frame(output, 1);
        // The picker's title beside the theme panel's label.
        assertTrue(picker.stream().filter(line -> line.endsWith(" Highlight color")).count() > 1);
        assertTrue(shows(picker, "12") && shows(picker, "#0C5A5F"));
        assertTrue(shows(frame(output, 2), "#FFFFFF"));
        // Escape folds one layer at a time: the picker, the theme panel, then (below) the category and the settings.
        assertEquals(1, frame(output, 3).stream().filter(line -> line.endsWith(" Highlight color")).count());
        assertTrue(!shows(frame(output, 4), "Accent color") && shows(frame(output, 4), "Rounded: On"));
        List<String> keyboard = frame(output, 5);
        assertTrue(shows(keyboard, "Layout: Dvorak") && shows(keyboard, "Highlight Multi-Bound: Off"));
        // Dvorak relabels KeyW as ",".
        String keyW = open.stream().filter(line -> line.endsWith(" W")).findFirst().orElseThrow();
        assertTrue(keyboard.contains(keyW.substring(0, keyW.length() - 1) + ","));
        // The keys right of the letters carry Dvorak letters too: the semicolon key reads "S".
        String semicolon = open.stream().filter(line -> line.endsWith(" ;")).findFirst().orElseThrow();
        assertTrue(keyboard.contains(semicolon.substring(0, semicolon.length() - 1) + "S"));
        assertTrue(shows(frame(output, 6), "Rounded: Off") && !shows(frame(output, 6), "Rounding"));
        assertTrue(shows(frame(output, 7), "Settings") && !shows(frame(output, 7), "Rounded: Off"));
        assertTrue(!shows(frame(output, 8), "Settings"));

        assertEquals("false", config(dir).getProperty("highlightMultiBound"));
        List<String> restored = frame(run(dir, OPEN + "wait 100\ntext\n"), 0);
        assertTrue(shows(restored, "Theme: Light") && shows(restored, "Rounded: Off") && shows(restored, "#FFFFFF")
                && restored.contains(keyW.substring(0, keyW.length() - 1) + ","));
    }

    @Test
    void eachColourTargetChangesAloneInTheCurrentProfile(@TempDir Path dir) throws IOException {
        run(dir, OPEN
                + swatch(0) + at("click", 716, 199) + "key delete\nkey 1\n"
                + at("click", 510, 185) + "key 2\nkey escape\n"
                + swatch(2) + "key a\n"
                + swatch(3) + at("click", 774, 199) + "key delete\nkey 3\n");
        Properties saved = config(dir);
        assertEquals("01FFA7", saved.getProperty("themeProfile.dark.accent"));
        assertEquals("26070B", saved.getProperty("themeProfile.dark.theme"));
        assertEquals("A0133A", saved.getProperty("themeProfile.dark.secondary"));
        assertEquals("FF035F", saved.getProperty("highlightColor"));
        assertEquals("0", saved.getProperty("themeMode"));
        assertEquals("000C3B", saved.getProperty("themeProfile.custom.theme"));
        assertEquals("5DFFA7", saved.getProperty("themeProfile.light.accent"));
    }

    @Test
    void hexAndRgbInputFollowTheirRules(@TempDir Path dir) throws IOException {
        String output = run(dir, OPEN
                // RGB: past 255 the draft restarts with the new digit; Backspace drops the last.
                + swatch(0) + at("click", 716, 199) + "key delete\nkey 2\nkey 5\nkey 6\nkey 3\nkey backspace\nkey 4\n"
                // HEX: the picked digit moves with the arrows; Backspace zeroes it and moves left.
                + swatch(1) + "key right\nkey right\nkey f\nkey backspace\nkey ctrl+c\n"
                + swatch(3) + "key ctrl+v\n"
                // The rounding slider's left end, and the Appearance panel scrolled in a short window.
                + at("drag", 300, 178).trim() + at("", 231, 178) + "resize 1280 300\nwait 300\n"
                + at("scroll", 320, 200).trim() + " -3\nwait 100\ntext\n");
        Properties saved = config(dir);
        assertEquals("40FFA7", saved.getProperty("themeProfile.dark.accent"));
        assertEquals("06F00B", saved.getProperty("themeProfile.dark.theme"));
        assertEquals("06F00B", saved.getProperty("highlightColor"));
        assertEquals(0.75F, Float.parseFloat(saved.getProperty("roundingAmount")), 1e-4);
        // 3 notches of 18 px, at 0.7: "Search Bar Style" (y 278) moves up 38 px from y 206.
        assertTrue(frame(output, 0).contains("157 168 Search Bar Style"));
    }
}
