/*
 * Checks the penalty: a heavy hit while transformed throws the player out of henshin with an
 * explosion, puts the armour in the inventory, and adds a penalty cooldown effect and an equip
 * lock that refuses henshin for a while. It also checks the exemptions for creative mode and for
 * penaltyEnabled, and the chance settings for action bar lines. The static setting helper, shared
 * with MobSkillServiceTest, edits one JSON key and records its original value in changed, which
 * restoreSettings writes back after each test.
 */
package com.example.generichenshin.service;

import com.example.generichenshin.GameTestBase;
import com.example.generichenshin.compat.KrcCompat;
import com.example.generichenshin.config.HenshinConfig;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The penalty (forced out of henshin with its equip lock) and the transform/penalty lines. */
class PenaltyServiceTest extends GameTestBase {
    private final Map<String, JsonElement> changed = new HashMap<>();

    /** Edits one key of settings.json and reloads it; the settings live on in this JVM, so they are put back after. */
    static void setting(Path gameDir, Map<String, JsonElement> changed, String key, Object value) throws IOException {
        Path file = gameDir.resolve("config/generic_henshin/settings.json");
        JsonObject json = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        // putIfAbsent keeps the first value seen, so several changes to one key still restore the
        // value from before the test.
        changed.putIfAbsent(key, json.get(key));
        // Gson turns the Java value into the matching JSON number, boolean or string.
        json.add(key, new Gson().toJsonTree(value));
        Files.writeString(file, json.toString());
        HenshinConfig.loadSettings();
    }

    private void setting(String key, Object value) throws IOException {
        setting(gameDir, changed, key, value);
    }

    @AfterEach
    void restoreSettings() throws IOException {
        for (Map.Entry<String, JsonElement> e : changed.entrySet()) setting(e.getKey(), e.getValue());
    }

    private static List<String> actionBar(List<String> out) {
        // Keeps only the action bar lines, where the transform and penalty lines appear.
        return out.stream().filter(l -> l.startsWith("[actionbar]")).toList();
    }

    @Test
    void beatenDownThePlayerIsThrownOutOfHenshinAndLockedOut() throws IOException {
        // Chances of 0 and 100 make it certain which lines show.
        setting("transformLineChance", 0);
        setting("penaltyLineChance", 100);
        ServerPlayer player = host.player();
        assertEquals(List.of(), actionBar(run("equip feet kamenridercraft:arcle", "press henshin", "tick 60")));
        assertTrue(KrcCompat.isTransformed(player));

        List<String> out = run("hurt 15");
        assertTrue(player.getDeltaMovement().length() > 1, "knocked back");
        // The status output is added to the same list so the checks below see both.
        out.addAll(run("status"));
        assertPrinted(out, "[explosion]");
        assertPrinted(out, "health 6.0/20.0");
        assertPrinted(out, "inventory: 0: 1 kamenridercraft:kuugahead, 1: 1 kamenridercraft:kuugatorso, 2: 1 kamenridercraft:kuugalegs");
        assertPrinted(out, "effects: generic_henshin:penalty_cooldown 60.0s");
        assertEquals(1, actionBar(out).size(), "penalty line at chance 100");
        assertFalse(KrcCompat.isTransformed(player));

        // the equip lock (20 s from the hit at tick 60) refuses henshin, after it henshin works again
        run("press henshin", "tick 90");
        assertFalse(KrcCompat.isTransformed(player));
        // The lock ends at 60 plus 400 ticks, which is 460; the 60 before plus 90 reach 150, still
        // locked, and these 315 more reach 465, after which henshin works again.
        run("tick 315", "press henshin", "tick 90");
        assertTrue(KrcCompat.isTransformed(player));

        // while the penalty cooldown runs, a hit is plain damage
        assertPrinted(run("hurt 2"), "health 4.0/20.0");
        assertTrue(KrcCompat.isTransformed(player));
    }

    @Test
    void creativeAndTheSwitchSpareTheHenshin() throws IOException {
        ServerPlayer player = host.player();
        run("equip feet kamenridercraft:arcle", "press henshin", "tick 60", "gamemode creative");
        // creative players take only damage that bypasses invulnerability; the event is what such a hit posts
        LivingDamageEvent.Pre hit = NeoForge.EVENT_BUS.post(new LivingDamageEvent.Pre(player, player.damageSources().generic(), 15));
        // The damage stays at 15 and the henshin stays on, so the penalty left this hit alone.
        assertEquals(15, hit.getNewDamage());
        assertTrue(KrcCompat.isTransformed(player));

        setting("penaltyEnabled", false);
        // With the penalty off, the same 15-point hit takes 20 health down to 5 and the henshin
        // stays on.
        assertPrinted(run("gamemode survival", "hurt 15"), "health 5.0/20.0");
        assertTrue(KrcCompat.isTransformed(player));
    }

    @Test
    void linesShowAtChance100AndOnceMoreAfterTheRedisplayDelayButNeverAtChance0() throws IOException {
        setting("transformLineChance", 100);
        setting("penaltyLineChance", 0);
        List<String> line = actionBar(run("equip feet kamenridercraft:arcle", "press henshin", "tick 60"));
        assertEquals(1, line.size());
        assertEquals(List.of(), actionBar(run("tick 39")));
        // After 39 ticks there is no repeat; the 40th tick shows the same line again.
        assertEquals(line, actionBar(run("tick 1")));
        // With penalty chance 0, the forced undo shows no line.
        assertEquals(List.of(), actionBar(run("hurt 15", "tick 45")));
    }
}
