/*
 * Spawns zombies with equipment given on the spawn line and searches the printed output for the
 * Mob Champions tag. The tag appears only when a worn armour slot holds a KRC item; a KRC weapon,
 * a vanilla item or no equipment leaves it out. Turning the setting off in settings.json and
 * restarting the host stops the tag on the same spawn.
 */
package com.example.generichenshin.compat;

import com.example.generichenshin.GameTestBase;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.main.GameHost;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Monsters that join the world wearing KRC armour get the Mob Champions tag, unless settings.json turns it off. */
class MobChampionTagTest extends GameTestBase {
    /**
     * The tag is looked for anywhere in the spawn line's printed output, not on the entity itself.
     */
    private static final String TAG = "gh_lj_mc_equipped";

    /**
     * Joins every printed line, so the tag counts wherever it was printed.
     */
    private boolean tagged(String spawnLine) {
        return String.join("\n", run(spawnLine)).contains(TAG);
    }

    @Test
    void krcArmourTagsTheMonsterWhileTheSettingIsOn() throws Exception {
        assertTrue(tagged("spawn zombie 2 64 0 head=kamenridercraft:faizhead"));
        assertTrue(tagged("spawn zombie 3 64 0 feet=kamenridercraft:faiz_driver"));
        assertFalse(tagged("spawn zombie 4 64 0"));
        assertFalse(tagged("spawn zombie 5 64 0 head=minecraft:dirt"), "not a KRC item");
        assertFalse(tagged("spawn zombie 6 64 0 mainhand=kamenridercraft:titan_sword"), "a KRC weapon is no armour");

        // Flips the setting by replacing its exact text in the file, so it depends on the key
        // being written as "mobChampionArmorProtectEnabled": true. The restart that follows makes
        // the new host read the changed file.
        Path settings = gameDir.resolve("config/generic_henshin/settings.json");
        Files.writeString(settings, Files.readString(settings).replace(
                "\"mobChampionArmorProtectEnabled\": true", "\"mobChampionArmorProtectEnabled\": false"));
        host.stop();
        host = new GameHost(gameDir);
        host.start();
        assertFalse(tagged("spawn zombie 2 64 0 head=kamenridercraft:faizhead"));
    }
}
