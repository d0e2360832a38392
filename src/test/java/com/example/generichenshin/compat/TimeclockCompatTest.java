/*
 * Starts a time stop through Ohma Zi-O's punch and follows it tick by tick.
 * TimeclockCompat.diagnose must report the time-stop support as usable. A zombie spawned in the
 * air stays at y 70 while the pause runs, and the player keeps ticking. The pause ends on tick
 * 120, after which the zombie falls.
 */
package com.example.generichenshin.compat;

import com.example.generichenshin.GameTestBase;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** A time stop started through TimeclockCompat (Ohma Zi-O's punch): all else stands still until its ticks run out. */
class TimeclockCompatTest extends GameTestBase {

    @Test
    void timeStopFreezesAllButTheWhitelistedHolderAndEndsAfterItsTicks() {
        // The diagnosis has to begin with "timeclock OK." and contain no "false" anywhere.
        String diagnosis = TimeclockCompat.diagnose();
        assertTrue(diagnosis.startsWith("timeclock OK.") && !diagnosis.contains("false"), diagnosis);

        ServerPlayer p = host.player();
        run("equip feet kamenridercraft:ohma_zi_o_driver", "equip head kamenridercraft:ohma_zi_ohead",
                "equip chest kamenridercraft:ohma_zi_otorso", "equip legs kamenridercraft:ohma_zi_olegs", "tick");
        // The zombie appears at y 70, above the ground at 64, so a falling zombie would show in
        // its y. Its id is read from the first printed line, the digits after '#'.
        String spawned = run("spawn zombie 3 70 0").get(0);
        Entity zombie = host.level().getEntity(Integer.parseInt(spawned.replaceAll(".*#(\\d+).*", "$1")));

        // The punch's own tick counts as the first of the 120.
        assertPrinted(run("press punch", "tick"), "[time] PAUSE for 120 ticks by Dev");
        int start = p.tickCount;
        // After 1 + 118 = 119 ticks the pause is still on, the zombie has not moved from y 70, and
        // the player's tickCount has grown by exactly 118.
        run("tick 118");
        assertTrue(TimeclockCompat.isTimePaused(host.level()));
        assertEquals(70.0, zombie.getY(), "a frozen zombie does not fall");
        assertEquals(start + 118, p.tickCount, "the whitelisted holder goes on");

        // The 120th tick prints the end and clears the paused state.
        assertPrinted(run("tick"), "[time] PAUSE ended");
        assertFalse(TimeclockCompat.isTimePaused(host.level()));
        // Within 5 more ticks the reverse effect's name is printed and the zombie has dropped
        // below 70.
        assertPrinted(run("tick 5"), "the_world_time_stop_reverse");
        assertTrue(zombie.getY() < 70.0, "the zombie falls again");
    }
}
