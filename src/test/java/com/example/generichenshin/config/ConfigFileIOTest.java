/*
 * Edits the timing file and settings.json inside the temporary game folder, restarting the host so
 * that files are read again. Timing values are read once per JVM, so only the first test
 * transforms.
 */
package com.example.generichenshin.config;

import com.example.generichenshin.GameTestBase;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.main.GameHost;
import net.minecraft.world.entity.EquipmentSlot;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The timing file and settings.json as a user edits them. The timing config is read once per game (JVM):
 * only the first test here makes a henshin.
 */
class ConfigFileIOTest extends GameTestBase {

    /**
     * Stops the host and starts a new one on the same folder, so settings.json is read again from
     * disk.
     */
    private void restart() throws Exception {
        host.stop();
        host = new GameHost(gameDir);
        host.start();
    }

    @Test
    void riderAddedToTheLegacyTimingFileIsMovedAndGetsATimedHenshin() throws Exception {
        // Writes a legacy timing file at the old config root with two riders, ooo and ichigo.
        Path legacy = gameDir.resolve("config/henshin_timing.json");
        Files.writeString(legacy, "{\"riders\": {\"ooo\": {\"animation_id\": \"ooo_henshin\","
                + " \"armor_appear_seconds\": 0.5, \"lock_seconds\": 1.0}, \"ichigo\": {\"animation_id\":"
                + " \"kamenrider_ichigo_henshin\", \"armor_appear_seconds\": 1.0, \"lock_seconds\": 2.0}}}");
        // armor_appear_seconds 0.5 is 10 ticks at 20 per second. After the press and 9 ticks the
        // head is still empty, and the 10th tick puts the armour on. lock_seconds 1.0 ends the
        // animation within the next 10 ticks, 20 in all.
        assertPrinted(run("equip feet kamenridercraft:ooodriver", "press henshin", "tick 9"), "animationName=ooo_henshin");
        assertTrue(host.player().getItemBySlot(EquipmentSlot.HEAD).isEmpty());
        run("tick");
        assertFalse(host.player().getItemBySlot(EquipmentSlot.HEAD).isEmpty(), "armour at 0.5 s");
        assertPrinted(run("tick 10"), "StopPlayerAnimationPacket");

        assertFalse(Files.exists(legacy));
        String moved = Files.readString(gameDir.resolve("config/generic_henshin/henshin_timing.json"));
        assertTrue(moved.contains("\"ooo\"") && moved.contains("\"kuuga\""), moved);
        // Ichigo's edited lock_seconds of 2.0 gives 2 × 20 = 40 lock ticks.
        assertEquals(40, HenshinTimingConfig.rider("ichigo").lockTicks(), "a built-in rider's timing as edited");
    }

    @Test
    void handEditOfSettingsSurvivesARestartAndApplies() throws Exception {
        Path settings = gameDir.resolve("config/generic_henshin/settings.json");
        // The replace depends on the exact text "switchCooldownTicks": 40. The restart must keep
        // the hand-edited 7 in the file.
        Files.writeString(settings, Files.readString(settings).replace("\"switchCooldownTicks\": 40", "\"switchCooldownTicks\": 7"));
        restart();
        assertTrue(Files.readString(settings).contains("\"switchCooldownTicks\": 7"));

        // The two next commands are 7 ticks apart. Two "Form:" lines show that the second switch
        // was allowed after the edited cooldown.
        List<String> out = run("equip feet kamenridercraft:arcle", "give kamenridercraft:kuuga_titan", "use", "tick",
                "/generic_henshin next", "tick 7", "/generic_henshin next");
        assertEquals(2, out.stream().filter(l -> l.startsWith("[actionbar] Form:")).count(), () -> String.join("\n", out));
    }
}
