/*
 * Reads and writes the henshin timing JSON in the config directory's generic_henshin folder, and
 * provides helpers to read and delete the older file at the config root. Reads never throw: a
 * missing, unreadable or malformed file becomes null or an empty object, and write or delete
 * errors are logged and swallowed.
 */
package com.example.generichenshin.config;

import com.example.generichenshin.GenericHenshinMod;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.fml.loading.FMLPaths;

/**
 * 变身时序配置文件读写：<code>config/generic_henshin/henshin_timing.json</code>；
 * 旧版文件在 <code>config/henshin_timing.json</code>，由 {@link HenshinTimingConfig} 迁移后删除。
 */
public final class ConfigFileIO {
    /**
     * Pretty printing writes the saved file indented over several lines.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private ConfigFileIO() {}

    public static Path path() {
        return FMLPaths.CONFIGDIR.get().resolve("generic_henshin").resolve("henshin_timing.json");
    }

    public static Path legacyTimingPath() {
        return FMLPaths.CONFIGDIR.get().resolve("henshin_timing.json");
    }

    /** 时序配置 JSON 根对象；缺失或损坏 → 空对象。 */
    public static JsonObject load() {
        JsonObject root = loadLegacy(path());
        // Falls back to a fresh empty object, so callers always get an object to read keys from.
        return root != null ? root : new JsonObject();
    }

    /** 读取一个 JSON 对象文件；缺失或损坏 → null。 */
    public static JsonObject loadLegacy(Path file) {
        if (!Files.exists(file)) {
            return null;
        }
        try {
            // getAsJsonObject throws when the root is an array or a primitive; that
            // RuntimeException is caught like a parse error, so such a file also yields null.
            return JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException | RuntimeException e) {
            GenericHenshinMod.LOGGER.warn("Failed to read {}: {}", file, e.toString());
            return null;
        }
    }

    public static void save(JsonObject root) {
        try {
            // Creates the generic_henshin folder first, so the write also works when the folder
            // does not exist yet.
            Files.createDirectories(path().getParent());
            Files.writeString(path(), GSON.toJson(root), StandardCharsets.UTF_8);
        } catch (IOException e) {
            GenericHenshinMod.LOGGER.warn("Failed to save {}: {}", path(), e.toString());
        }
    }

    public static void deleteLegacy(Path file) {
        try {
            Files.deleteIfExists(file);
        } catch (IOException e) {
            GenericHenshinMod.LOGGER.warn("Failed to delete {}: {}", file, e.toString());
        }
    }
}
