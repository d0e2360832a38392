/*
 * Checks the files HenshinConfig owns across restarts of the host. settings.json and
 * weapon_mappings.json live under config/generic_henshin. Remembered forms and form weapons move
 * from that folder into the world's saves/world/generic_henshin on the first start that finds
 * them. Hand edits keep their values and gain the missing keys, while a file that does not parse
 * is left as written. Saves of remembered forms wait for 40 ticks with no change, and quitting
 * writes at once.
 */
package com.example.generichenshin.config;

import com.example.generichenshin.GameTestBase;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.main.GameHost;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** HenshinConfig's files: settings.json, weapon_mappings.json and the per-world remembered forms and form weapons. */
class HenshinConfigFilesTest extends GameTestBase {
    /**
     * config is the game-wide settings folder and world is the per-world data folder of the
     * default save.
     */
    private Path config, world;

    /**
     * JUnit runs the base class's startGame before this method, so gameDir is already set when
     * these paths are built.
     */
    @BeforeEach
    void folders() {
        config = gameDir.resolve("config/generic_henshin");
        world = gameDir.resolve("saves/world/generic_henshin");
    }

    /** Quits the game and starts it again on the same game folder. */
    private void restart(Path dir) throws Exception {
        // Takes the folder as a parameter so that one test can start a host on a different game
        // folder.
        host.stop();
        host = new GameHost(dir);
        host.start();
    }

    @Test
    void aHandWrittenSettingsFileKeepsItsValueAndGetsTheOtherKeysWithComments() throws Exception {
        // A file holding only penaltyThreshold keeps its 10 after the restart, and the getter
        // returns 10. The file also gains a general _comment, per-key comments, and the other keys
        // with their defaults, such as removeFormLock true.
        Files.writeString(config.resolve("settings.json"), "{\"penaltyThreshold\": 10}");
        restart(gameDir);
        JsonObject json = JsonParser.parseString(Files.readString(config.resolve("settings.json"))).getAsJsonObject();
        assertEquals(10, json.get("penaltyThreshold").getAsInt());
        assertEquals(10, HenshinConfig.getPenaltyThreshold());
        assertTrue(json.has("_comment") && json.has("_comment_penaltyThreshold") && json.get("removeFormLock").getAsBoolean(), json::toString);

        // A trailing comma and an extra brace make the JSON fail to parse. After the restart the
        // file is still the same text, byte for byte.
        String typo = "{\"penaltyThreshold\": 12,}}";
        Files.writeString(config.resolve("settings.json"), typo);
        restart(gameDir);
        assertEquals(typo, Files.readString(config.resolve("settings.json")), "a file that does not parse is left for its owner");
    }

    @Test
    void weaponMappingsInTheFileOverrideTheDefaults() throws Exception {
        // The first restart writes the default mappings, which include dragon_rod.
        restart(gameDir);
        assertTrue(Files.readString(config.resolve("weapon_mappings.json")).contains("kamenridercraft:dragon_rod"), "defaults written");
        // Maps the dragon form to titan_sword only and gives pegasus an empty list.
        Files.writeString(config.resolve("weapon_mappings.json"),
                "{\"kamenridercraft:kuuga_dragon\": [\"kamenridercraft:titan_sword\"], \"kamenridercraft:kuuga_pegasus\": []}");
        restart(gameDir);

        // Transforms in the dragon form and waits 61 ticks. The inventory line printed by status
        // then shows the mapped titan_sword and no dragon_rod.
        run("equip feet kamenridercraft:arcle", "give kamenridercraft:kuuga_dragon", "use", "tick", "press henshin", "tick 61");
        String inventory = run("status").stream().filter(l -> l.contains("inventory:")).findFirst().orElseThrow();
        assertTrue(inventory.contains("titan_sword") && !inventory.contains("dragon_rod"), inventory);
        // Pegasus's empty list is ignored, and its default pegasus_bowgun stays.
        assertEquals(List.of("kamenridercraft:pegasus_bowgun"), HenshinConfig.weaponMappings().get("kamenridercraft:kuuga_pegasus"),
                "an empty list keeps the default");
    }

    @Test
    void oldGlobalWorldDataMovesIntoTheWorldOnceAndStaysThere() throws Exception {
        String uuid = host.player().getUUID().toString();
        // Form-weapon keys are the player's uuid, a serial and a form id joined by '|'.
        String key = uuid + "|serial|kamenridercraft:kuuga_dragon";
        Files.writeString(config.resolve("remembered_forms.json"), "{\"" + uuid + "\": [\"kamenridercraft:kuuga_dragon\"]}");
        // One well-formed key and one malformed "bad|key" are written to the old global file.
        Files.writeString(config.resolve("form_weapons.json"), "{\"" + key + "\": \"AAAA\", \"bad|key\": \"AAAA\"}");
        restart(gameDir);

        // After the restart both global files are gone and form_weapons.json sits in the world
        // folder.
        assertFalse(Files.exists(config.resolve("remembered_forms.json")) || Files.exists(config.resolve("form_weapons.json")));
        assertTrue(Files.exists(world.resolve("form_weapons.json")));
        // The remembered dragon form follows the default mighty in the belt's form list.
        assertPrinted(run("equip feet kamenridercraft:arcle", "tick"), "formIds=[kamenridercraft:kuuga_mighty, kamenridercraft:kuuga_dragon]");
        assertEquals("AAAA", HenshinConfig.getFormWeaponB64(key));
        // The malformed key is dropped during the move and reads back as null.
        assertNull(HenshinConfig.getFormWeaponB64("bad|key"), "keys are <uuid>|<serial>|<form>");

        // A global file written after the move stays where it is on the next restart, and its
        // titan form never reaches the world file.
        Files.writeString(config.resolve("remembered_forms.json"), "{\"" + uuid + "\": [\"kamenridercraft:kuuga_titan\"]}");
        restart(gameDir);
        assertTrue(Files.exists(config.resolve("remembered_forms.json")), "only moved once");
        assertFalse(Files.readString(world.resolve("remembered_forms.json")).contains("kuuga_titan"));

        // A fresh game folder has its own world with no remembered forms and no form weapons.
        restart(gameDir.resolve("other"));
        assertPrinted(run("equip feet kamenridercraft:arcle", "tick"), "formIds=[kamenridercraft:kuuga_mighty]");
        assertNull(HenshinConfig.getFormWeaponB64(key), "another world has its own form weapons");
    }

    @Test
    void savesWaitFortyQuietTicksAndStoppingWritesAtOnce() throws Exception {
        Path file = world.resolve("remembered_forms.json");
        // Dragon is used and 20 ticks pass, then titan is used and 39 ticks pass. The second
        // change restarts the 40-tick wait, so there is no file yet.
        run("equip feet kamenridercraft:arcle", "give kamenridercraft:kuuga_dragon", "give kamenridercraft:kuuga_titan",
                "give kamenridercraft:kuuga_pegasus", "select 0", "use", "tick 20", "select 1", "use", "tick 39");
        assertFalse(Files.exists(file), "the second form restarted the wait");
        // The 40th quiet tick writes both forms.
        run("tick");
        assertTrue(Files.readString(file).contains("kuuga_dragon") && Files.readString(file).contains("kuuga_titan"));

        // Quitting one tick after the pegasus form writes it at once, without the 40-tick wait.
        run("select 2", "use", "tick", "quit");
        assertTrue(Files.readString(file).contains("kuuga_pegasus"));
    }
}
