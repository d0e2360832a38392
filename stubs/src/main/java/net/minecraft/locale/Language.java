// Stand-in for Minecraft 1.21.1: the English translations from every assets/<ns>/lang/en_us.json on the class path.
package net.minecraft.locale;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.Reader;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

public class Language {
    private static Language instance;
    private final Map<String, String> translations = new HashMap<>();

    public static synchronized Language getInstance() {
        if (instance == null) instance = new Language();
        return instance;
    }

    private Language() {
        try {
            for (URL url : Collections.list(Language.class.getClassLoader().getResources("assets"))) {
                URI uri = url.toURI();
                if ("jar".equals(uri.getScheme())) {
                    try { FileSystems.newFileSystem(uri, Map.of()); } catch (FileSystemAlreadyExistsException ignored) {}
                }
                try (Stream<Path> namespaces = Files.list(Path.of(uri))) {
                    for (Path ns : (Iterable<Path>) namespaces::iterator) {
                        Path file = ns.resolve("lang/en_us.json");
                        if (!Files.isRegularFile(file)) continue;
                        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                            // Stored as written; the game rewrites %d and %f codes in lang values
                            // to %s.
                            json.entrySet().forEach(e -> translations.put(e.getKey(), e.getValue().getAsString()));
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Throws here, where the game's default language logs a failed load and goes on.
            throw new IllegalStateException("Cannot load the lang files", e);
        }
    }

    /** The English text of the key, or the key itself when it has none. */
    public String getOrDefault(String key) {
        return translations.getOrDefault(key, key);
    }
}
