/*
 * Checks bullet time started by the Kabuto punch and by the Faiz Axel item. It starts with a
 * printed [time] line, hurt is ignored while it runs, and damage lands again once it ends. The
 * punch tests also check the ability meter and cooldown, and how the enable switch and length in
 * settings.json change the result. The settings are edited by plain text replacement and reloaded,
 * and the test undoes its edits in a finally block.
 */
package com.example.generichenshin.service;

import com.example.generichenshin.GameTestBase;
import com.example.generichenshin.compat.KrcCompat;
import com.example.generichenshin.config.HenshinConfig;
import com.kelco.kamenridercraft.attachments.AttachmentTypes;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Kabuto's clock-up punch and Faiz Axel start bullet time, during which the player takes no damage. */
class KabutoBulletServiceTest extends GameTestBase {

    private ServerPlayer transform(String belt) {
        // Equips the belt and gives the henshin 120 ticks to finish before the test acts.
        run("equip feet kamenridercraft:" + belt, "press henshin", "tick 120");
        return host.player();
    }

    private void setting(String from, String to) throws Exception {
        Path file = gameDir.resolve("config/generic_henshin/settings.json");
        // A plain text replacement: from must match the file exactly, spacing included, or nothing
        // changes; the reload then makes the edit live.
        Files.writeString(file, Files.readString(file).replace(from, to));
        HenshinConfig.loadSettings();
    }

    @Test
    void clockUpIgnoresDamageOnlyDuringBulletTime() {
        ServerPlayer p = transform("kabuto_rider_belt");
        // A punch while transformed as Kabuto starts 140 ticks of bullet time.
        assertPrinted(run("press punch", "tick"), "[time] BULLET for 140 ticks by Dev");
        assertEquals(250, KrcCompat.getAbilityMeter(p), "clock up costs 50");
        run("tick");
        assertEquals(0, KrcCompat.getAbilityCooldown(p), "cooldown cleared the next tick");
        assertPrinted(run("hurt 5"), "not hurt");
        assertPrinted(run("tick 140"), "[time] BULLET ended");
        // After the 140 ticks damage applies again: 20 health minus 5 leaves 15.
        assertPrinted(run("hurt 5"), "[hurt] Dev -5.0 (15.0 left)");

        List<String> refused = run("attribute kamenridercraft:ability_meter 80", "press punch", "tick");
        assertFalse(printed(refused, "[time]"), "KRC refuses clock up below its cost");
        assertEquals(80, KrcCompat.getAbilityMeter(p), "and it costs nothing");
    }

    @Test
    void durationAndEnableSwitchComeFromTheSettings() throws Exception {
        ServerPlayer p = transform("kabuto_rider_belt");
        String on = "\"kabutoBulletEnabled\": true", off = "\"kabutoBulletEnabled\": false";
        String full = "\"kabutoBulletDurationTicks\": 140", shorter = "\"kabutoBulletDurationTicks\": 30";
        // The setting calls replace exact strings, so the finally block swaps back the same pairs
        // it swapped in.
        try {
            setting(full, shorter);
            assertPrinted(run("press punch", "tick"), "[time] BULLET for 30 ticks");
            // 30 ticks later the shortened bullet time is over, and the hit lands.
            assertPrinted(run("tick 30", "hurt 5"), "[hurt] Dev -5.0");

            setting(on, off);
            List<String> out = run("press punch", "tick", "hurt 5");
            assertFalse(printed(out, "[time]"));
            assertEquals("rider_punch", p.getData(AttachmentTypes.USED_ABILITY.get()), "the generic punch instead");
            assertPrinted(out, "[hurt] Dev -5.0");
        } finally { // the settings are static: later tests in this JVM get the defaults back
            setting(off, on);
            setting(shorter, full);
        }
    }

    @Test
    void faizAxelStartsBulletTimeByItself() {
        transform("faiz_driver");
        // Using the Axel item starts 200 ticks of bullet time without the punch key.
        assertPrinted(run("give kamenridercraft:faiz_axel", "use", "tick"), "[time] BULLET for 200 ticks by Dev");
        assertPrinted(run("hurt 5"), "not hurt");
        // On tick 200 bullet time ends, so the next hit deals damage.
        assertPrinted(run("tick 200", "hurt 5"), "[hurt] Dev -5.0");
    }
}
