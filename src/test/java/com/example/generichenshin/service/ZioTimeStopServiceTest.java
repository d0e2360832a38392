/*
 * Drives a game session through text commands and checks printed lines, player data and the
 * ability meter. Plain Zi-O's punch is only rider_punch. Trinity's punch pauses time for 120 ticks
 * at 100 meter each (300 to 200 to 100) and sets no KRC ability cooldown. After the second pause
 * ends, a 20 s timestop_cooldown blocks punches until 400 ticks pass.
 */
package com.example.generichenshin.service;

import com.example.generichenshin.GameTestBase;
import com.example.generichenshin.compat.KrcCompat;
import com.kelco.kamenridercraft.attachments.AttachmentTypes;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Zi-O Trinity's punch stops time: two charges, then a lock counted from the end of the second stop. */
class ZioTimeStopServiceTest extends GameTestBase {

    @Test
    void trinityStopsTimeTwiceThenLocks() {
        ServerPlayer p = host.player();
        run("equip feet kamenridercraft:ziku_driver_zi_o", "press henshin", "tick 120");
        List<String> out = run("press punch", "tick");
        assertFalse(printed(out, "[time]"), "plain Zi-O has no time stop");
        assertEquals("rider_punch", p.getData(AttachmentTypes.USED_ABILITY.get()));

        // Forty ticks run out rider_punch's 40-tick cooldown from the stub table before the watch
        // is used.
        run("tick 40", "attribute kamenridercraft:ability_meter 50",
                "give kamenridercraft:zi_o_trinity_ridewatch", "use", "tick");
        assertFalse(printed(run("press punch", "tick", "press punch", "tick"), "[time]"), "too little energy");
        run("attribute kamenridercraft:ability_meter 300"); // the refused presses kept both charges
        assertPrinted(run("press punch", "tick"), "[time] PAUSE for 120 ticks by Dev");
        assertEquals(200, KrcCompat.getAbilityMeter(p));
        assertEquals(0, KrcCompat.getAbilityCooldown(p));
        out = run("press punch", "tick");
        assertFalse(printed(out, "[time]"), "not again while time stands still");
        assertEquals(200, KrcCompat.getAbilityMeter(p));

        out = run("tick 120");
        assertPrinted(out, "[time] PAUSE ended");
        assertFalse(printed(out, "timestop_cooldown"), "one charge left");
        assertPrinted(run("press punch", "tick"), "[time] PAUSE for 120 ticks");
        assertEquals(100, KrcCompat.getAbilityMeter(p));
        // The second pause ends within these ticks, and the lock then starts at 20 s, which is 400
        // ticks.
        assertPrinted(run("tick 125"), "[effect+] generic_henshin:timestop_cooldown 20s");

        out = run("press punch", "tick");
        assertFalse(printed(out, "[time]"), "locked");
        assertEquals(100, KrcCompat.getAbilityMeter(p), "no generic punch either");
        assertEquals("", p.getData(AttachmentTypes.USED_ABILITY.get()));
        p.tickCount = 0; // a respawned player's entity counts its ticks from zero: the lock still ends on time
        // Running the full 400 ticks of the 20 s lock clears it even though the tick count was
        // reset.
        assertPrinted(run("tick 400", "press punch", "tick"), "[time] PAUSE for 120 ticks");
    }
}
