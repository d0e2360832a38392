/*
 * Supplies per-rider transformation timing: each name maps to an animation id and two durations in
 * seconds, which are also exposed as game ticks. The first lookup seeds built-in entries, then
 * overlays the riders read from the shared config file, or from a legacy file when the main one
 * has none. It then writes the merged map back and deletes the legacy file. Later calls read the
 * in-memory map without touching disk.
 */
package com.example.generichenshin.config;

import com.example.generichenshin.GenericHenshinMod;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

public final class HenshinTimingConfig {

    /**
     * Immutable timing record; seconds are stored, and ticks are derived at 20 per second on each
     * call.
     */
    public static final class RiderTiming {
        private final String animationId;
        private final double armorAppearSeconds;
        private final double lockSeconds;

        RiderTiming(String animationId, double armorAppearSeconds, double lockSeconds) {
            this.animationId = animationId;
            this.armorAppearSeconds = armorAppearSeconds;
            this.lockSeconds = lockSeconds;
        }

        public String animationId() {
            return animationId;
        }

        public int armorAppearTick() {
            // Rounded to the nearest tick: 2.2 s gives 44.000000000000004, which rounds to 44, and
            // 0.5 s gives 10.
            return (int) Math.round(armorAppearSeconds * 20.0);
        }

        /**
         * For example, the 4.25 s default lock becomes 85 ticks.
         */
        public int lockTicks() {
            return (int) Math.round(lockSeconds * 20.0);
        }

        public double armorAppearSeconds() {
            return armorAppearSeconds;
        }

        public double lockSeconds() {
            return lockSeconds;
        }
    }

    /**
     * These seed RIDERS on load, and the first four also serve defaultFor.
     */
    private static final RiderTiming KUUGA_DEFAULT = new RiderTiming("kuuga.henshin", 3.0, 4.25);
    private static final RiderTiming AGITO_DEFAULT = new RiderTiming("agito_henshin1", 0.5, 1.0);
    private static final RiderTiming DECADE_DEFAULT = new RiderTiming("decade_henshin", 2.2, 4.25);
    private static final RiderTiming BLADE_DEFAULT = new RiderTiming("blade_henshin", 1.6, 2.4);
    private static final RiderTiming FAIZ_DEFAULT = new RiderTiming("faiz_henshin", 2.1, 2.8);
    private static final RiderTiming KABUTO_DEFAULT = new RiderTiming("kabuto_henshin", 0.8, 1.2);
    private static final RiderTiming RYUKI_DEFAULT = new RiderTiming("ryuki_henshin", 2.0, 2.8);

    /**
     * Insertion-ordered, so the saved JSON and the startup log list built-ins first and file-only
     * riders after; it is filled only inside ensureLoaded.
     */
    private static final Map<String, RiderTiming> RIDERS = new LinkedHashMap<>();
    /**
     * volatile lets the unsynchronized fast path in ensureLoaded see a finished load.
     */
    private static volatile boolean loaded;
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private HenshinTimingConfig() {}

    /**
     * Keys are stored lowercased, so "Kuuga" misses the map and goes to defaultFor, which
     * lowercases it and returns the built-in default rather than any file value.
     */
    public static RiderTiming rider(String name) {
        ensureLoaded();
        RiderTiming t = RIDERS.get(name);
        return t != null ? t : defaultFor(name);
    }

    public static Map<String, RiderTiming> all() {
        ensureLoaded();
        // Returns a copy, so callers cannot change the shared map.
        return new LinkedHashMap<>(RIDERS);
    }

    private static RiderTiming defaultFor(String name) {
        return switch (name.toLowerCase()) {
            case "kuuga" -> KUUGA_DEFAULT;
            case "agito" -> AGITO_DEFAULT;
            case "decade" -> DECADE_DEFAULT;
            case "blade" -> BLADE_DEFAULT;
            // Any other name gets a new record with an empty animation id and zero times.
            default -> new RiderTiming("", 0, 0);
        };
    }

    private static void ensureLoaded() {
        // The second check inside the lock stops a thread that was waiting from loading again.
        if (loaded) return;
        synchronized (HenshinTimingConfig.class) {
            if (loaded) return;

            // Built-ins go in first, so file entries with the same key replace them.
            RIDERS.put("kuuga", KUUGA_DEFAULT);
            RIDERS.put("agito", AGITO_DEFAULT);
            RIDERS.put("decade", DECADE_DEFAULT);
            RIDERS.put("blade", BLADE_DEFAULT);
            RIDERS.put("faiz", FAIZ_DEFAULT);
            RIDERS.put("kabuto", KABUTO_DEFAULT);
            RIDERS.put("ryuki", RYUKI_DEFAULT);
            RIDERS.put("ichigo", new RiderTiming("kamenrider_ichigo_henshin", 3.5, 4.25));
            RIDERS.put("zi_o", new RiderTiming("zio_henshin", 3.0, 3.25));

            Path legacyPath = ConfigFileIO.legacyTimingPath();
            JsonObject root = ConfigFileIO.load();

            JsonObject existingRiders = null;
            if (root.has("riders") && root.get("riders").isJsonObject()) {
                existingRiders = root.getAsJsonObject("riders");
            }

            // The legacy file is read only when the main file lacks a non-empty riders object.
            if (existingRiders == null || existingRiders.size() == 0) {
                JsonObject legacyRoot = ConfigFileIO.loadLegacy(legacyPath);
                if (legacyRoot != null && legacyRoot.has("riders") && legacyRoot.get("riders").isJsonObject()) {
                    existingRiders = legacyRoot.getAsJsonObject("riders");
                    GenericHenshinMod.LOGGER.info("HenshinTimingConfig: migrating legacy {} into {}", legacyPath, ConfigFileIO.path());
                }
            }
            if (existingRiders == null || existingRiders.size() == 0) {
                existingRiders = new JsonObject();
            }
            for (var entry : existingRiders.entrySet()) {
                // Keys differing only in case collapse into one, and the later entry wins;
                // "amazons" is always dropped and non-object values are ignored.
                String key = entry.getKey().toLowerCase();
                if (key.equals("amazons")) continue;
                if (entry.getValue().isJsonObject()) {
                    JsonObject j = entry.getValue().getAsJsonObject();
                    // 文件里的值（含手改的内置骑士）覆盖默认值
                    double appear = j.has("armor_appear_seconds") ? j.get("armor_appear_seconds").getAsDouble() : 0;
                    double lock = j.has("lock_seconds") ? j.get("lock_seconds").getAsDouble() : 0;
                    String animId = j.has("animation_id") && !j.get("animation_id").isJsonNull()
                            ? j.get("animation_id").getAsString() : "";
                    // Missing or non-positive times become 0, and a missing or JSON-null
                    // animation_id becomes ""; for example {"lock_seconds": -1} stores a lock of
                    // 0.
                    RIDERS.put(key, new RiderTiming(animId, appear > 0 ? appear : 0, lock > 0 ? lock : 0));
                }
            }

            // Rebuilt from the merged map, so built-ins missing from the file are written back and
            // a skipped "amazons" entry drops out; other root keys are kept.
            JsonObject ridersJson = new JsonObject();
            for (var e : RIDERS.entrySet()) {
                RiderTiming rt = e.getValue();
                JsonObject rj = new JsonObject();
                rj.addProperty("animation_id", rt.animationId());
                rj.addProperty("armor_appear_seconds", rt.armorAppearSeconds());
                rj.addProperty("lock_seconds", rt.lockSeconds());
                ridersJson.add(e.getKey(), rj);
            }
            root.add("riders", ridersJson);
            ConfigFileIO.save(root);

            // The legacy file is deleted whenever it exists, even if its data went unused because
            // the main file had riders.
            if (Files.exists(legacyPath)) {
                ConfigFileIO.deleteLegacy(legacyPath);
            }

            // Set only after the map is merged and saved, so a fast-path reader never sees a
            // half-filled map.
            loaded = true;

            for (var e : RIDERS.entrySet()) {
                RiderTiming rt = e.getValue();
                GenericHenshinMod.LOGGER.info("HenshinTimingConfig[{}]: anim={}, armor@{}s ({}t), lock {}s ({}t)",
                        e.getKey(), rt.animationId(), rt.armorAppearSeconds(), rt.armorAppearTick(),
                        rt.lockSeconds(), rt.lockTicks());
            }
        }
    }
}
