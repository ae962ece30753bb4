// Stand-in for Fabric Loader's FabricLoader (not the real loader): loads the mods on the class path
// as Fabric does (each fabric.mod.json: its mixin configs, then its `client` entrypoints, which get
// onInitializeClient) and answers getAllMods with them, beside minecraft, java, fabricloader and
// malilib (whose stand-in is on the class path).
package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.impl.StandInMixins;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();
    private final List<ModContainer> mods = new CopyOnWriteArrayList<>();

    private FabricLoader() {
        add("minecraft", "Minecraft");
        add("java", "Java");
        add("fabricloader", "Fabric Loader");
        add("malilib", "MaLiLib");
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Collection<ModContainer> getAllMods() {
        return Collections.unmodifiableList(mods);
    }

    /** Adds a mod that is present (the stand-in's MaLiLib-based mods), once. */
    public void add(String id, String name) {
        // Fabric's loader has no public add; its mod list comes only from the mods it finds at
        // launch.
        if (mods.stream().noneMatch(mod -> mod.getMetadata().getId().equals(id))) {
            mods.add(new ModContainer(new ModMetadata(id, name)));
        }
    }

    /** Reads every fabric.mod.json, applies the mixin configs, then runs the client entrypoints. */
    public void loadClientMods(ClassLoader loader) throws Exception {
        List<ClientModInitializer> entrypoints = new ArrayList<>();
        Enumeration<URL> files = loader.getResources("fabric.mod.json");
        while (files.hasMoreElements()) {
            JsonObject json;
            try (Reader reader = new InputStreamReader(files.nextElement().openStream(), StandardCharsets.UTF_8)) {
                json = JsonParser.parseReader(reader).getAsJsonObject();
            }
            String id = json.get("id").getAsString();
            add(id, json.has("name") ? json.get("name").getAsString() : id);
            for (JsonElement config : array(json, "mixins")) {
                JsonObject entry = config.isJsonObject() ? config.getAsJsonObject() : null;
                if (entry == null || !entry.has("environment") || !entry.get("environment").getAsString().equals("server")) {
                    StandInMixins.applyConfig(entry == null ? config.getAsString() : entry.get("config").getAsString(), loader);
                }
            }
            JsonObject points = json.getAsJsonObject("entrypoints");
            for (JsonElement point : points == null ? List.<JsonElement>of() : array(points, "client")) {
                // Only a class name is taken, and an object entry's adapter key is ignored;
                // Fabric's default adapter also accepts Class::field and Class::method references.
                String name = point.isJsonObject() ? point.getAsJsonObject().get("value").getAsString() : point.getAsString();
                entrypoints.add((ClientModInitializer) Class.forName(name, true, loader).getDeclaredConstructor().newInstance());
            }
        }
        for (ClientModInitializer entrypoint : entrypoints) {
            entrypoint.onInitializeClient();
        }
    }

    private static Iterable<JsonElement> array(JsonObject json, String name) {
        return json.has(name) ? json.getAsJsonArray(name) : List.of();
    }

    public static final class ModContainer {
        private final ModMetadata metadata;

        ModContainer(ModMetadata metadata) {
            this.metadata = metadata;
        }

        public ModMetadata getMetadata() {
            return metadata;
        }
    }

    public static final class ModMetadata {
        private final String id;
        private final String name;

        ModMetadata(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }
}
